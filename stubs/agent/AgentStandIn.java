/*
 * Stand-in for the agent machine, for trying and testing the daemon; not the real agent. One port
 * serves adb ("sh -c" shells), the iOS debug REST calls, CONNECT and the WebSocket tunnel; its usbmuxd
 * (port 27015) lists its devices and echoes a Connect. Usage: AgentStandIn <port> [--tls] <serial>...
 */
package agent;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import daemon.android.ADB32ProtocolParser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.jboss.netty.buffer.ChannelBuffer;

public class AgentStandIn {

	interface Handler {
		void handle(Socket socket) throws Exception;
	}

	private static final int USBMUXD_PORT = 27015;

	private final List<String> devices;

	private ServerSocket usbmuxd;

	AgentStandIn(List<String> devices) {
		this.devices = devices;
	}

	public static void main(String[] args) throws IOException {
		boolean tls = args.length > 1 && args[1].equals("--tls");
		int port = Integer.parseInt(args[0]);
		AgentStandIn agent = new AgentStandIn(Arrays.asList(args).subList(tls ? 2 : 1, args.length));
		serve(tls ? SSLServerSocketFactory.getDefault().createServerSocket(port) : new ServerSocket(port), agent::handle);
	}

	static void serve(ServerSocket server, Handler handler) {
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> {
						try (socket) {
							handler.handle(socket);
						} catch (Exception e) {
							// the peer went away
						}
					}).start();
				} catch (IOException e) {
					// closed
				}
			}
		}).start();
	}

	void handle(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		OutputStream out = socket.getOutputStream();
		in.mark(4);
		boolean adb = new String(in.readNBytes(4), StandardCharsets.US_ASCII).matches("[0-9a-fA-F]{4}");
		in.reset();
		if (adb) {
			adb(in, out);
			return;
		}
		String head = "";
		for (int c; !head.endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
			head += (char) c;
		}
		String target = head.split(" ")[1];
		if (head.startsWith("CONNECT ")) {
			out.write(ascii("HTTP/1.1 200 Connection established\r\n\r\n"));
			relay(in, out, socket, connect(target), false);
		} else if (head.toLowerCase().contains("upgrade: websocket")) {
			Socket to = connect(target.substring(target.indexOf("/tows/") + 6));
			String key = head.replaceAll("(?s).*Sec-WebSocket-Key: *([^\r]*).*", "$1");
			byte[] accept = MessageDigest.getInstance("SHA-1").digest(ascii(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
			out.write(ascii("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(accept) + "\r\n\r\n"));
			relay(in, out, socket, to, true);
		} else {
			http(target, out);
		}
	}

	private static Socket connect(String target) throws IOException {
		int colon = target.lastIndexOf(':');
		return new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
	}

	/**
	 * Copies between a client and a target until either ends, as raw bytes or as binary WebSocket frames.
	 */
	private static void relay(DataInputStream in, OutputStream out, Socket client, Socket target, boolean frames)
		throws IOException {
		new Thread(() -> {
			try (client; InputStream from = target.getInputStream()) {
				byte[] buffer = new byte[16384];
				for (int n; (n = from.read(buffer)) > 0; ) {
					if (frames) {
						out.write(n < 126 ? new byte[] {(byte) 0x82, (byte) n} : new byte[] {(byte) 0x82, 126, (byte) (n >> 8), (byte) n});
					}
					out.write(buffer, 0, n);
				}
			} catch (IOException e) {
				// either side closed
			}
		}).start();
		try (target; OutputStream to = target.getOutputStream()) {
			if (!frames) {
				in.transferTo(to);
				return;
			}
			for (int opcode; (opcode = in.readUnsignedByte() & 0x0f) != 8; ) {
				int length = in.readUnsignedByte() & 0x7f;
				length = length == 126 ? in.readUnsignedShort() : length == 127 ? (int) in.readLong() : length;
				byte[] mask = in.readNBytes(4);
				byte[] data = in.readNBytes(length);
				for (int i = 0; i < length; i++) {
					data[i] ^= mask[i % 4];
				}
				to.write(data);
			}
		}
	}

	private void http(String path, OutputStream out) throws IOException {
		String status = "200", body = "";
		if (path.equals("/ios/debug/start")) {
			startUsbmuxd();
		} else if (path.equals("/ios/debug/stop")) {
			stopUsbmuxd();
		} else if (path.startsWith("/ios/plist/") && devices.contains(path.substring(11))) {
			body = NSObject.fromJavaObject(Map.of("UDID", path.substring(11))).toXMLPropertyList();
		} else {
			status = "404";
		}
		out.write(ascii("HTTP/1.1 " + status + " \r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body));
	}

	private void adb(DataInputStream in, OutputStream out) throws Exception {
		ADB32ProtocolParser parser = new ADB32ProtocolParser("adb");
		while (true) {
			String request = new String(in.readNBytes(Integer.parseInt(new String(in.readNBytes(4)), 16)));
			String sn = parser.getSerial(request);
			if (request.startsWith("shell:")) {
				out.write(ascii("OKAY"));
				// Commands run through sh -c on this machine rather than on a device, where an adb
				// daemon would run them.
				Process shell = new ProcessBuilder("sh", "-c", request.substring(6)).redirectErrorStream(true).start();
				shell.getOutputStream().close();
				shell.getInputStream().transferTo(out);
				return;
			}
			boolean found = sn == null || sn.equals("any") || devices.contains(sn);
			if (found && request.startsWith("host:t")) {
				// a transport stays open for the service request that follows; tport adds an 8-byte id
				out.write(ascii(request.startsWith("host:tport:") ? "OKAY\1\0\0\0\0\0\0\0" : "OKAY"));
				continue;
			}
			// ":features" gets an empty list here, whereas a real adb server answers with the
			// device's feature names.
			ChannelBuffer reply = !found ? parser.fail("device '" + sn + "' not found")
				: request.endsWith(":features") ? parser.okay("") : request.endsWith(":get-state") ? parser.okay("device")
				: parser.fail("unknown host service");
			reply.readBytes(out, reply.readableBytes());
			return;
		}
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	private synchronized void startUsbmuxd() throws IOException {
		if (usbmuxd == null) {
			usbmuxd = new ServerSocket(USBMUXD_PORT);
			serve(usbmuxd, this::usbmuxd);
		}
	}

	private synchronized void stopUsbmuxd() throws IOException {
		if (usbmuxd != null) {
			usbmuxd.close();
			usbmuxd = null;
		}
	}

	/**
	 * Answers usbmuxd plist messages: ListDevices and Listen with the devices, a Connect by echoing bytes.
	 */
	private void usbmuxd(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		List<Object> attached = new ArrayList<Object>();
		for (int i = 0; i < devices.size(); i++) {
			attached.add(Map.of("MessageType", "Attached", "DeviceID", i + 1, "Properties", Map.of("DeviceID", i + 1,
				"SerialNumber", devices.get(i), "ConnectionType", "USB", "ProductID", 0x12a8, "LocationID", i + 1)));
		}
		while (true) {
			ByteBuffer header = ByteBuffer.wrap(in.readNBytes(16)).order(ByteOrder.LITTLE_ENDIAN);
			Object type = ((NSDictionary) PropertyListParser.parse(in.readNBytes(header.getInt(0) - 16)))
				.get("MessageType").toJavaObject();
			if (type.equals("ListDevices")) {
				send(socket, header.getInt(12), Map.of("DeviceList", attached));
				continue;
			}
			boolean known = type.equals("Listen") || type.equals("Connect");
			// Every message other than ListDevices, Listen or Connect gets a Result with Number 1
			// here, although real usbmuxd answers more message types.
			send(socket, header.getInt(12), Map.of("MessageType", "Result", "Number", known ? 0 : 1));
			for (int i = 0; type.equals("Listen") && i < attached.size(); i++) {
				send(socket, 0, attached.get(i));
			}
			if (type.equals("Connect")) {
				// After a Connect the client's bytes are echoed back, whereas real usbmuxd would
				// relay them to a port on the device.
				in.transferTo(socket.getOutputStream());
				return;
			}
		}
	}

	/**
	 * Sends one usbmuxd plist message.
	 */
	public static void send(Socket socket, int tag, Object message) throws IOException {
		byte[] payload = NSObject.fromJavaObject(message).toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
		socket.getOutputStream().write(ByteBuffer.allocate(16 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
			.putInt(16 + payload.length).putInt(1).putInt(8).putInt(tag).put(payload).array());
	}
}
