package daemon.ios.common;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * A local listener whose connections are forwarded to a remote address through the agent.
 */
public interface ForwardingServer {

	void bind(SocketAddress localAddress, SocketAddress remoteAddress, String agentPath, boolean isAgentSecured)
		throws IOException;

	void close();

	boolean isAlive();
}
