/*
 * Exercises the Android forwarder end to end against an in-process agent on a free port that
 * serves SN1 and SN2, with only SN1 started. The tests speak the adb smart-socket protocol to the
 * forwarder's local server port and compare the raw reply bytes. They share one handler instance
 * and its state, so the status test restores SN1 in a finally block and the port test leaves SN1
 * started again. The decoder and version tests need no agent.
 */
package daemon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import agent.AgentStandIn;

public class ADBForwarderHandlerTest {

	private static int agentPort;

	private static ADBForwarderHandler handler = ADBForwarderHandler.getInstance();

	@BeforeClass
	public static void startAgentAndDevice() throws Exception {
		// Binding port 0 and closing the socket yields a port that is free at that moment, which
		// the agent then binds.
		try (ServerSocket free = new ServerSocket(0)) {
			agentPort = free.getLocalPort();
		}
		AgentStandIn.main(new String[] {String.valueOf(agentPort), "SN1", "SN2"});
		// A running local adb server is killed first, since it would hold the adb server port that
		// the forwarder listens on.
		adb("kill-server");
		handler.start("SN1", "127.0.0.1", agentPort, null, false);
	}

	@AfterClass
	public static void stopDevices() throws Exception {
		handler.stop();
		adb("kill-server");
	}

	private static void adb(String command) throws InterruptedException {
		try {
			new ProcessBuilder("adb", command).inheritIO().start().waitFor();
		} catch (java.io.IOException e) {
			// no local adb: no server to kill
		}
	}

	/** Sends each request once the reply to the one before has begun, and returns all that comes back. */
	private static String adbClient(String... requests) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", ADBForwarderHandler.ADB_SERVER_PORT)) {
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			StringBuilder replies = new StringBuilder();
			for (String request : requests) {
				out.write((String.format("%04x", request.length()) + request).getBytes(StandardCharsets.US_ASCII));
				// Reading the first 4 bytes of each reply before sending the next request keeps
				// the requests in step with the transport switch; the rest is read until the
				// server closes.
				replies.append(new String(in.readNBytes(4), StandardCharsets.ISO_8859_1));
			}
			return replies + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	public void shellCommandRunsOnTheAgent() throws Exception {
		// A tport request gets OKAY plus an 8-byte transport id ahead of the shell's own OKAY and
		// output.
		assertEquals("OKAY\1\0\0\0\0\0\0\0OKAYhi\n", adbClient("host:tport:serial:SN1", "shell:echo hi"));
		assertEquals("OKAY\1\0\0\0\0\0\0\0OKAYagent\n", adbClient("host:tport:any", "shell:echo agent"));
	}

	@Test
	public void requestsFailByDeviceStatusAndName() throws Exception {
		try {
			handler.updateStatus("SN1", "offline");
			// The 12 bytes of "SN1\toffline\n" give the length 000c.
			assertEquals("OKAY000cSN1\toffline\n", adbClient("host:devices"));
			assertEquals("FAIL000edevice offline", adbClient("host-serial:SN1:features"));
			handler.updateStatus("SN1", "unauthorized");
			assertEquals("FAIL0013device unauthorized", adbClient("host:transport:SN1"));
		} finally {
			// Restored in finally so that later asserts and other tests, which share the handler,
			// don't see SN1 offline or unauthorized.
			handler.updateStatus("SN1", "ready");
		}
		assertEquals("OKAY0000", adbClient("host-serial:SN1:features"));
		// SN2 exists on the agent but was never started, so the forwarder doesn't know it.
		assertEquals("FAIL0016device 'SN2' not found", adbClient("host:tport:serial:SN2"));
		assertEquals("FAIL0014unknown host service", adbClient("host:kill"));
	}

	@Test
	public void startRefusesAndStopReleasesThePort() throws Exception {
		// A null udid and an already started SN1 must both be refused with a RuntimeException.
		for (String udid : new String[] {null, "SN1"}) {
			try {
				handler.start(udid, "127.0.0.1", agentPort, null, false);
				fail("started " + udid + " twice");
			} catch (RuntimeException expected) {
			}
		}
		handler.stop();
		adb("kill-server");
		Thread.sleep(1000); // the closed listener lets go of the port at Netty's next select
		// Holding the adb server port here makes start fail, and the failed start must leave SN1
		// not grabbed.
		try (ServerSocket taken = new ServerSocket(ADBForwarderHandler.ADB_SERVER_PORT)) {
			handler.start("SN1", "127.0.0.1", agentPort, null, false);
			fail("started with port 5037 taken");
		} catch (RuntimeException expected) {
		}
		assertFalse(handler.isDeviceGrabbed("SN1"));
		handler.start("SN1", "127.0.0.1", agentPort, null, false);
		assertEquals("OKAY000bSN1\tdevice\n", adbClient("host:devices"));
	}

	@Test
	public void decoderCutsOneRequestAtATime() {
		DecoderEmbedder<ChannelBuffer> decoder = new DecoderEmbedder<ChannelBuffer>(new ADBFrameDecoderHandler());
		// The split input checks that a frame is produced only once all 0x0c = 12 bytes after its
		// length digits are there, and that the bytes past it wait for the next frame.
		decoder.offer(ChannelBuffers.copiedBuffer("000chost:ver", StandardCharsets.US_ASCII));
		assertNull(decoder.poll());
		decoder.offer(ChannelBuffers.copiedBuffer("sion0006shell", StandardCharsets.US_ASCII));
		assertEquals("000chost:version", decoder.poll().toString(StandardCharsets.US_ASCII));
		assertNull(decoder.poll());
		decoder.offer(ChannelBuffers.copiedBuffer(":", StandardCharsets.US_ASCII));
		assertEquals("0006shell:", decoder.poll().toString(StandardCharsets.US_ASCII));
	}

	@Test
	public void versionIsTheLocalAdbs() throws Exception {
		File adb = File.createTempFile("adb", ".sh");
		adb.deleteOnExit();
		Files.writeString(adb.toPath(), "#!/bin/sh\necho Android Debug Bridge version 1.0.39\n");
		adb.setExecutable(true);
		// "1.0.39" gives 39 = 0x27, and an adb that can't be run falls back to 32 = 0x20.
		assertEquals("0027", new ADB32ProtocolParser(adb.getPath()).getVersion());
		assertEquals("0020", new ADB32ProtocolParser("/nonexistent/adb").getVersion());
	}
}
