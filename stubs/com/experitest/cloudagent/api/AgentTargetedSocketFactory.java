/*
 * Stand-in for the agent client library, written from its callers in this project: sockets to a host
 * as the agent sees it, through an HTTP CONNECT to the agent (TLS for a secured agent).
 */
package com.experitest.cloudagent.api;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

public class AgentTargetedSocketFactory extends TargetSocketFactory {

	private final String agentHost;

	private final int agentPort;

	private final boolean secured;

	public AgentTargetedSocketFactory(String agentHost, int agentPort, boolean secured) {
		this.agentHost = agentHost;
		this.agentPort = agentPort;
		this.secured = secured;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		Socket socket = secured ? SSLSocketFactory.getDefault().createSocket(agentHost, agentPort)
			: new Socket(agentHost, agentPort);
		String target = host + ":" + port;
		socket.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n")
			.getBytes(StandardCharsets.US_ASCII));
		InputStream in = socket.getInputStream();
		StringBuilder head = new StringBuilder();
		while (head.indexOf("\r\n\r\n") < 0) {
			int c = in.read();
			if (c < 0) {
				socket.close();
				throw new EOFException("The agent closed the CONNECT to " + target);
			}
			head.append((char) c);
		}
		if (!head.toString().matches("HTTP/1\\.[01] 200[\\s\\S]*")) {
			socket.close();
			throw new IOException("The agent refused the CONNECT to " + target + ": " + head.toString().trim());
		}
		return socket;
	}
}
