/*
 * Stand-in for the agent client library: the socket factories of the agent reach a host by name, so
 * every other form of createSocket comes down to createSocket(host, port).
 */
package com.experitest.cloudagent.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public abstract class TargetSocketFactory extends SocketFactory {

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return createSocket(host.getHostAddress(), port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
		throws IOException {
		return createSocket(address.getHostAddress(), port);
	}
}
