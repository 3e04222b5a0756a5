/*
 * Stand-in for the agent client library, written from its callers in this project: a client of the
 * agent's REST service over HTTP, or HTTPS for a secured agent.
 */
package com.experitest.cloudagent.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AgentManagementService {

	private final String baseUrl;

	private final int timeoutMs;

	AgentManagementService(String host, int port, int timeoutMs, boolean secured) {
		this.baseUrl = (secured ? "https://" : "http://") + host + ":" + port;
		this.timeoutMs = timeoutMs;
	}

	/**
	 * @return the body of the agent's answer to a GET of the path, or null when it is not 200 OK
	 */
	protected byte[] get(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
