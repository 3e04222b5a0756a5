package daemon;

import daemon.android.ADBForwarderHandler;
import daemon.ios.forwarder.IosForwarderHandler;

import java.io.IOException;

import utils.Utils;

/**
 * Starts forwarding the given devices of an agent, and stops it when the process ends.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: Main <android|ios> <agent-host> <agent-port> <secured> <udid>[,<udid>...] [agent-path]");
			System.exit(1);
		}
		final ForwarderHandler handler = args[0].equals("ios") ? IosForwarderHandler.getInstance()
			: ADBForwarderHandler.getInstance();
		if (handler instanceof ADBForwarderHandler && System.getProperty("os.name").startsWith("Linux")) {
			// The handler kills the local adb server itself only on Windows and macOS.
			try {
				new ProcessBuilder(Utils.getAdbPath(), "kill-server").inheritIO().start().waitFor();
			} catch (IOException e) {
				// no local adb, so no server to kill
			}
		}
		Runtime.getRuntime().addShutdownHook(new Thread(handler::stop));
		for (String udid : args[4].split(",")) {
			handler.start(udid, args[1], Integer.parseInt(args[2]), args.length > 5 ? args[5] : null,
				Boolean.parseBoolean(args[3]));
		}
	}
}
