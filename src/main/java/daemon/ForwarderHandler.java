package daemon;

/**
 * Makes one remote device look local: start forwarding it from the agent, stop forwarding all.
 */
public interface ForwarderHandler {

	void start(String udid, String remoteAddress, int remotePort, String remotePath, boolean isSecured);

	void stop();
}
