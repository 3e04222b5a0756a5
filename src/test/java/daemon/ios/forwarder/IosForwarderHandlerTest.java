/*
 * Checks the iOS forwarder against an in-process agent that knows U1, U2 and "../U3", talking to
 * the local usbmuxd socket as a client would. The first two tests drive the shared handler
 * instance through start and stop, and they delete the pairing records they create under
 * /private/var/db/lockdown. The third calls RIDSession.filter directly, with no sockets, to check
 * which usbmuxd messages from the agent reach the client and which DeviceIDs get recorded.
 */
package daemon.ios.forwarder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.DataInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

import agent.AgentStandIn;

public class IosForwarderHandlerTest {

	private static final File LOCKDOWN = new File("/private/var/db/lockdown");

	private static int agentPort;

	@BeforeClass
	public static void startAgent() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			agentPort = free.getLocalPort();
		}
		AgentStandIn.main(new String[] {String.valueOf(agentPort), "U1", "U2", "../U3"});
	}

	private static NSDictionary usbmuxd(AFUNIXSocket socket, String type) throws Exception {
		// The request goes out with tag 1. The reply's first header field is its little-endian
		// total length, so the other 12 header bytes are skipped and length - 16 bytes of plist
		// are parsed.
		AgentStandIn.send(socket, 1, Map.of("MessageType", type, "DeviceID", 1));
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int length = Integer.reverseBytes(in.readInt());
		in.skipNBytes(12);
		return (NSDictionary) PropertyListParser.parse(in.readNBytes(length - 16));
	}

	@Test
	public void clientSeesOnlyTheGrabbedDeviceThroughTheAgent() throws Exception {
		File record = new File(LOCKDOWN, "U1.plist");
		record.delete();
		IosForwarderHandler handler = IosForwarderHandler.getInstance();
		// A directory where the usbmuxd socket goes makes the first start fail, and that failed
		// start must leave no agent usbmuxd listening on port 27015.
		new File("/var/run/usbmuxd").mkdir();
		assertThrows(RuntimeException.class, () -> handler.start("U1", "127.0.0.1", agentPort, null, false));
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 27015));
		handler.start("U1", "127.0.0.1", agentPort, null, false);
		try {
			// With the record deleted beforehand, start must write one that holds the udid.
			assertTrue(Files.readString(record.toPath()).contains("<string>U1</string>"));
			AFUNIXSocketAddress usbmuxd = AFUNIXSocketAddress.of(new File("/var/run/usbmuxd"));
			try (AFUNIXSocket socket = AFUNIXSocket.connectTo(usbmuxd)) {
				NSArray devices = (NSArray) usbmuxd(socket, "ListDevices").get("DeviceList");
				// The agent lists three devices, yet the client sees U1 alone.
				assertEquals(1, devices.count());
				assertEquals("U1", ((NSDictionary) ((NSDictionary) devices.objectAtIndex(0)).get("Properties"))
					.get("SerialNumber").toJavaObject());
			}
			try (AFUNIXSocket socket = AFUNIXSocket.connectTo(usbmuxd)) {
				assertEquals("Result", usbmuxd(socket, "Connect").get("MessageType").toJavaObject());
				// After a Connect the agent's usbmuxd echoes bytes, so the same 4 bytes coming
				// back, 0xff included, show the raw pass-through.
				socket.getOutputStream().write(new byte[] {0, 1, 2, (byte) 0xff});
				assertEquals(ByteBuffer.wrap(new byte[] {0, 1, 2, (byte) 0xff}),
					ByteBuffer.wrap(socket.getInputStream().readNBytes(4)));
			}
			handler.iosDevicesService.stopIosDebugService();
			try (AFUNIXSocket socket = AFUNIXSocket.connectTo(usbmuxd)) {
				// With the agent's usbmuxd stopped, a new client connection must end with read
				// giving -1; the timeout makes a hang fail the test instead.
				socket.setSoTimeout(5000);
				assertEquals(-1, socket.getInputStream().read());
			}
		} finally {
			handler.stop();
			record.delete();
		}
	}

	@Test
	public void pairingRecordIsKeptAndStaysInsideTheLockdownFolder() throws Exception {
		File record = new File(LOCKDOWN, "U2.plist");
		LOCKDOWN.mkdirs();
		Files.writeString(record.toPath(), "kept");
		IosForwarderHandler handler = IosForwarderHandler.getInstance();
		try {
			handler.start("U2", "127.0.0.1", agentPort, null, false);
			// An existing record is left as it is.
			assertEquals("kept", Files.readString(record.toPath()));
			handler.start("../U3", "127.0.0.1", agentPort, null, false);
			fail("a udid outside the lockdown folder was taken");
		} catch (RuntimeException expected) {
			// "../U3" would resolve into the folder's parent, so no record may appear there.
			assertFalse(new File(LOCKDOWN.getParentFile(), "U3.plist").exists());
		} finally {
			handler.stop();
			record.delete();
		}
	}

	@Test
	public void sessionShowsOnlyTheForwardersUdidsAndRecordsTheirDeviceId() throws Exception {
		RIDLocalThreadForwarder forwarder = new RIDLocalThreadForwarder("U1");
		// filter reads only the forwarder's udids, so the session needs no sockets here.
		RIDSession session = new RIDSession(forwarder, null, null);
		NSDictionary list = message(Map.of("DeviceList", List.of(device(7, "U2"), device(5, "U1"))));
		assertTrue(session.filter(list));
		// Of U2 (DeviceID 7) and U1 (5), only U1 stays, and 5 is recorded for it.
		assertEquals(1, ((NSArray) list.get("DeviceList")).count());
		Map<String, Integer> udids = forwarder.getUDIDs();
		assertEquals(Integer.valueOf(5), udids.get("U1"));
		assertFalse(session.filter(message(device(7, "U2"))));
		// A Detached passes only for a DeviceID recorded for a forwarder udid: 7 isn't recorded, 5
		// is.
		assertFalse(session.filter(message(Map.of("MessageType", "Detached", "DeviceID", 7))));
		assertTrue(session.filter(message(Map.of("MessageType", "Detached", "DeviceID", 5))));
		// The udid map accepts new DeviceIDs for its keys but no new udids.
		assertThrows(UnsupportedOperationException.class, () -> udids.put("U2", 7));
	}

	private static Map<String, Object> device(int id, String udid) {
		return Map.of("MessageType", "Attached", "DeviceID", id, "Properties", Map.of("SerialNumber", udid));
	}

	private static NSDictionary message(Map<String, Object> message) {
		return (NSDictionary) NSObject.fromJavaObject(message);
	}
}
