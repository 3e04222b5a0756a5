/*
 * Stand-in for the agent client library, written from its callers in this project: creates the
 * clients of an agent's REST service.
 */
package com.experitest.cloudagent.api;

public class AgentManagementClientFactory {

	public static AgentManagementService create(String host, int port, int timeoutMs, boolean secured) {
		return new AgentManagementService(host, port, timeoutMs, secured);
	}

	public static IosDevicesService createIosService(String host, int port, int timeoutMs, boolean secured) {
		return new IosDevicesService(host, port, timeoutMs, secured);
	}
}
