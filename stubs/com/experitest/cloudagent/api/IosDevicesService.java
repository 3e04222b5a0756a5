/*
 * Stand-in for the agent client library, written from its callers in this project: the agent's iOS
 * debug service and the pairing records of its devices.
 */
package com.experitest.cloudagent.api;

import java.io.IOException;

public class IosDevicesService extends AgentManagementService {

	IosDevicesService(String host, int port, int timeoutMs, boolean secured) {
		super(host, port, timeoutMs, secured);
	}

	public boolean startIosDebugServer() throws IOException {
		return get("/ios/debug/start") != null;
	}

	public byte[] getPlistFileById(String udid) throws IOException {
		byte[] plist = get("/ios/plist/" + udid);
		if (plist == null) {
			throw new IOException("The agent has no pairing record for " + udid);
		}
		return plist;
	}

	public void stopIosDebugService() throws IOException {
		if (get("/ios/debug/stop") == null) {
			throw new IOException("The agent did not stop its iOS debug server");
		}
	}
}
