package daemon.android;

/**
 * One device grabbed from an agent for remote work. It starts online; its status is named as adb names it.
 */
public class ARDevice {

	public enum RemotePurpose {
		DEBUG
	}

	private final String serialNumber;

	private final String remoteAddress;

	private final int remotePort;

	private volatile String status = "device";

	public ARDevice(String serialNumber, String remoteAddress, int remotePort) {
		this.serialNumber = serialNumber;
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
	}

	public void setOnline() {
		status = "device";
	}

	public void setOffline() {
		status = "offline";
	}

	public void setUnauthorized() {
		status = "unauthorized";
	}

	public String getStatus() {
		return status;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}
}
