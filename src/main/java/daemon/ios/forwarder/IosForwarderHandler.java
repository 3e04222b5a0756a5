/*
 * Sets up iOS remote debugging through an agent. start() asks the agent to start its iOS debug
 * server, makes sure the device's plist exists in the local lockdown folder, unloads the system
 * usbmuxd daemon and binds a RIDLocalThreadForwarder to the usbmuxd socket path, forwarding to the
 * agent. stop() undoes these steps in reverse: it stops the agent service, closes the forwarder
 * and reloads usbmuxd. The service client and forwarder fields carry state from start() to stop().
 */
package daemon.ios.forwarder;

import com.experitest.cloudagent.api.AgentManagementClientFactory;
import com.experitest.cloudagent.api.IosDevicesService;

import daemon.ForwarderHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class IosForwarderHandler implements ForwarderHandler {
		private static Logger _log = Logger.getLogger(IosForwarderHandler.class);
		protected static volatile IosForwarderHandler mInstance;
	private RIDLocalThreadForwarder forwarder;
	IosDevicesService iosDevicesService = null;
    public static IosForwarderHandler getInstance() {
        if (mInstance == null) {
            synchronized (IosForwarderHandler.class) {
                if (mInstance == null) {
                    mInstance = new IosForwarderHandler();
                }
            }
        }

        return mInstance;
    }
	@Override
	public void start(String udid, String remoteAddress, int remotePort, String remotePath, boolean isSecured) {
		try {
		
			iosDevicesService = AgentManagementClientFactory.createIosService(remoteAddress, remotePort, 30000, isSecured);
			boolean success = iosDevicesService.startIosDebugServer();
			if (!success) {
				String msg = "Could not start iOS debug server on agent";
				_log.error(msg);
				throw new RuntimeException(msg);
			}
			// The path is built from udid, so it is checked to stay inside the lockdown folder; a
			// udid such as "../x" resolves outside it and is rejected.
			File plistFile = new File("//private//var//db/lockdown/" + udid+".plist");
			if (!isInsideFolder(new File("//private//var//db/lockdown/"), plistFile)) {
				throw new IllegalArgumentException("Invalid device id: " + udid);
			}
			// A plist already on disk is kept. Otherwise the agent's copy for this udid is written
			// there, and any missing parent folders are created.
			if (!plistFile.exists()) {
				byte[] file = iosDevicesService.getPlistFileById(udid);
				FileUtils.copyInputStreamToFile(new ByteArrayInputStream(file), plistFile);
			}
			// usbmuxd is unloaded before the bind because the forwarder binds the same socket
			// path, and the unload deletes that file.
			unloadUsbmuxd();
			forwarder = new RIDLocalThreadForwarder(udid);
			try {
				forwarder.bind(new AFUNIXSocketAddress(new File("/var/run/usbmuxd")), 
						new InetSocketAddress(InetAddress.getByName(remoteAddress), remotePort), remotePath, isSecured);
			} catch (IOException e) {
				// A bind failure stops the agent service and reloads usbmuxd before the exception
				// is rethrown. The outer catch then wraps every failure in a RuntimeException
				// naming the udid.
				stop();
				throw e;
			}
			_log.info("iOS forwarding started for udid " + udid + " on agent " + remoteAddress + ":" + remotePort);
		} catch (Exception e) {
			String msg = String.format("Failed to add device=%s to remote debug",udid); 
			_log.error(msg, e);
			throw new RuntimeException(msg); 
		}
	}
	/**
	 * Each step runs even if an earlier one fails: agent errors are logged as warnings and usbmuxd
	 * reload problems as errors. Fields that start() never set are skipped.
	 */
	@Override
	public void stop() {
		_log.info("iOS forwarding stopped");
			if (iosDevicesService != null) {
				try {
					iosDevicesService.stopIosDebugService();
				} catch (Exception e) {
					_log.warn("Failed to stop stopIosDebugService", e);
				}
			}
		if (forwarder != null) {
			forwarder.close();
		}
		
		try {
			if (!loadUsbmuxd()) {
				_log.error("could not start usbmuxd");
			}
		} catch (Exception e) {
			_log.error("Got exception on iOS debug service", e);
		}
		
	}
	/**
	 * Compares canonical paths after adding a trailing separator, so /a/lockdown/x counts as
	 * inside /a/lockdown but /a/lockdownX/x does not.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}
	public static boolean unloadUsbmuxd() {
	    final ProcessBuilder pb = new ProcessBuilder("launchctl", "unload", "-w", "/System/Library/LaunchDaemons/com.apple.usbmuxd.plist");
	    try{
	        Process process = pb.start();
	        int errCode = process.waitFor();
	        if(errCode != 0){
	            // Non-zero exit code means usbmuxd could not be unloaded
	            return false;
	        } else{
	            // If the exit has no error, then usbmuxd is gone so delete the socket file
	            return new File("/var/run/usbmuxd").delete();
	        }
	    }catch(IOException | InterruptedException e){
	    	_log.error("Failed to un load usbmuxd", e);
	        return false;
	    }
	}
	public static boolean loadUsbmuxd() {

	    // Any socket file at that path, including one bound by the forwarder, is removed before
	    // launchctl loads the daemon. The result is true only when launchctl exits with code 0.
	    new File("/var/run/usbmuxd").delete();
	    final ProcessBuilder pb = new ProcessBuilder("launchctl", "load", "-w", "/System/Library/LaunchDaemons/com.apple.usbmuxd.plist");
	    try{
	    	Process process = pb.start();
	        int errCode = process.waitFor();
	        if(errCode != 0){
	            return false;
	        }
	        return true;
	    }catch(IOException | InterruptedException e){
	        _log.error("Failed to load usbmuxd", e);
	        return false;
	    }
	}
	/**
	 * Binds a forwarder for a fixed udid to a fixed agent on port 80 with path /agent1, without
	 * any of the start() steps.
	 */
	public static void main(String[] args) throws IOException {
		RIDLocalThreadForwarder forwarder = new RIDLocalThreadForwarder("c14b2d0170b06d41275699945ba26c265793267b");
		

		
		forwarder.bind(new AFUNIXSocketAddress(new File("/var/run/usbmuxd")), new InetSocketAddress(
				InetAddress.getByName("agent-host.example"), 80), "/agent1", false);
	}
}
