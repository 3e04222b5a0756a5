package daemon.ios.forwarder;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * One local usbmuxd client paired with its connection to the agent's usbmuxd. Until a Connect, usbmuxd
 * messages from the agent show the client only the forwarder's udids, whose DeviceID is recorded; after it
 * the bytes pass as they are. Either side closing closes both.
 */
class RIDSession {

	private static final Logger _log = Logger.getLogger(RIDSession.class);

	private static final int HEADER_LENGTH = 16;

	private static final int PLIST_MESSAGE = 8;

	private final RIDLocalThreadForwarder forwarder;

	private final Socket local;

	private final Socket remote;

	private volatile boolean connected;

	RIDSession(RIDLocalThreadForwarder forwarder, Socket local, Socket remote) {
		this.forwarder = forwarder;
		this.local = local;
		this.remote = remote;
	}

	void execute() {
		forwarder.execute(() -> pump(local, remote, false));
		forwarder.execute(() -> pump(remote, local, true));
	}

	private void pump(Socket from, Socket to, boolean fromAgent) {
		try (Socket in = from; Socket out = to) {
			DataInputStream input = new DataInputStream(in.getInputStream());
			OutputStream output = out.getOutputStream();
			while (!connected) {
				byte[] header = new byte[HEADER_LENGTH];
				input.readFully(header);
				ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				byte[] payload = new byte[fields.getInt(0) - HEADER_LENGTH];
				input.readFully(payload);
				if (fields.getInt(8) == PLIST_MESSAGE) {
					NSDictionary message = (NSDictionary) PropertyListParser.parse(payload);
					if (fromAgent) {
						if (!filter(message)) {
							continue;
						}
						payload = message.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
						fields.putInt(0, HEADER_LENGTH + payload.length);
					} else if ("Connect".equals(String.valueOf(message.get("MessageType")))) {
						connected = true;
					}
				}
				output.write(header);
				output.write(payload);
				output.flush();
			}
			IOUtils.copy(input, output, 16384);
		} catch (Exception e) {
			_log.debug("usbmuxd session ended: " + e.getMessage());
		}
	}

	/**
	 * Keeps in a message from the agent only the forwarder's devices and records their DeviceID.
	 * @return false when nothing of the message is left for the client
	 */
	boolean filter(NSDictionary message) {
		Map<String, Integer> udids = forwarder.getUDIDs();
		NSArray list = (NSArray) message.get("DeviceList");
		if (list != null) {
			message.put("DeviceList", new NSArray(Arrays.stream(list.getArray())
				.filter(device -> record((NSDictionary) device, udids)).toArray(NSObject[]::new)));
			return true;
		}
		String type = String.valueOf(message.get("MessageType"));
		if ("Attached".equals(type)) {
			return record(message, udids);
		}
		if ("Detached".equals(type)) {
			return udids.containsValue(((NSNumber) message.get("DeviceID")).intValue());
		}
		return true;
	}

	private static boolean record(NSDictionary device, Map<String, Integer> udids) {
		NSDictionary properties = (NSDictionary) device.get("Properties");
		String udid = properties == null ? null : String.valueOf(properties.get("SerialNumber"));
		if (!udids.containsKey(udid)) {
			return false;
		}
		udids.put(udid, ((NSNumber) device.get("DeviceID")).intValue());
		return true;
	}
}
