package daemon.android;

import com.experitest.cloudagent.api.AgentManagementService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices that the local adb clients see, by serial number.
 */
public class ADBState {

	private final Map<String, ARDevice> mDevices = new LinkedHashMap<String, ARDevice>();

	public synchronized void addDevice(String sn, ARDevice.RemotePurpose purpose, AgentManagementService service,
									   String remoteAddress, int remotePort) {
		mDevices.put(sn, new ARDevice(sn, remoteAddress, remotePort));
	}

	public synchronized ARDevice getDevice(String sn) {
		return mDevices.get(sn);
	}

	public synchronized void removeDevice(String sn) {
		mDevices.remove(sn);
	}

	public synchronized int getDevicesCount() {
		return mDevices.size();
	}

	/**
	 * A copy, so that callers may remove devices while they iterate.
	 */
	public synchronized List<ARDevice> getDevices() {
		return new ArrayList<ARDevice>(mDevices.values());
	}
}
