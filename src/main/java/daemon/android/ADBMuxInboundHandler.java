/*
 * Answers one local adb client's host requests itself and, for a request that names a device,
 * turns that connection into a byte relay to the device's agent. Until forward connects, requests
 * arrive as whole frames from the frame decoder. After that, mRemote is set, the decoder is
 * removed and every later message is relayed raw. Status replies close the connection once they
 * are written, and a close on either side closes the other after its pending writes flush.
 */
package daemon.android;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

/**
 * Serves one local adb client connection: host requests are answered from the state, a request for a
 * device opens a connection to that device's agent, and from then on the bytes are relayed both ways.
 */
public class ADBMuxInboundHandler extends SimpleChannelUpstreamHandler {

	private static final Logger mLog = Logger.getLogger(ADBMuxInboundHandler.class);

	private final ClientSocketChannelFactory mClientFactory;

	private final ADBState mState;

	private final ADB32ProtocolParser mParser;

	/**
	 * Null while the client still talks to this handler; once forward sets it, every message from
	 * the client goes straight to the agent.
	 */
	private volatile Channel mRemote;

	public ADBMuxInboundHandler(ClientSocketChannelFactory clientFactory, ADBState state, ADB32ProtocolParser parser) {
		mClientFactory = clientFactory;
		mState = state;
		mParser = parser;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		ChannelBuffer message = (ChannelBuffer) e.getMessage();
		Channel local = e.getChannel();
		if (mRemote != null) {
			relay(message, mRemote, "adb -> agent");
			return;
		}
		String request = mParser.getRequest(message);
		String sn = mParser.getSerial(request);
		mLog.debug("adb request: " + request);
		if (request.equals("host:version")) {
			reply(local, mParser.okay(mParser.getVersion()));
		} else if (request.equals("host:devices") || request.equals("host:devices-l")) {
			reply(local, mParser.okay(listDevices()));
		} else if (request.equals("host:track-devices")) {
			// Unlike reply, this leaves the connection open after the list is written.
			local.write(mParser.okay(listDevices()));
		} else if (sn == null) {
			reply(local, mParser.fail("unknown host service"));
		} else {
			forward(ctx, local, message, sn);
		}
	}

	private void forward(ChannelHandlerContext ctx, final Channel local, ChannelBuffer request, String sn) {
		List<ARDevice> devices = mState.getDevices();
		// A bare "any" picks a device only when exactly one is held; with none or several, "any"
		// is looked up as a serial and fails unless a device has that serial.
		ARDevice device = "any".equals(sn) && devices.size() == 1 ? devices.get(0) : mState.getDevice(sn);
		if (device == null) {
			reply(local, mParser.fail("device '" + sn + "' not found"));
			return;
		}
		// Any status other than "device" fails with that status, so offline gives "FAIL000edevice
		// offline" (14 bytes of message).
		if (!device.getStatus().equals("device")) {
			reply(local, mParser.fail("device " + device.getStatus()));
			return;
		}
		ClientBootstrap bootstrap = new ClientBootstrap(mClientFactory);
		bootstrap.getPipeline().addLast("relay", new SimpleChannelUpstreamHandler() {
			@Override
			public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
				relay((ChannelBuffer) e.getMessage(), local, "agent -> adb");
			}

			@Override
			public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
				closeOnFlush(local);
			}
		});
		// The connect is waited for here, so the failure reply or the relay below starts only once
		// the outcome is known.
		ChannelFuture connect = bootstrap.connect(
			new InetSocketAddress(device.getRemoteAddress(), device.getRemotePort())).awaitUninterruptibly();
		if (!connect.isSuccess()) {
			mLog.error("Could not reach the agent of device " + device.getSerialNumber(), connect.getCause());
			reply(local, mParser.fail("device offline"));
			return;
		}
		mRemote = connect.getChannel();
		// With the decoder gone, later bytes from the client reach messageReceived raw instead of
		// being cut as adb requests, which the relay needs once the device's own protocol runs.
		ctx.getPipeline().remove(ADBForwarderHandler.FRAME_DECODER_HANDLER_NAME);
		// The request frame, length prefix included, is sent on so the agent's adb answers the
		// same request the client made.
		relay(request, mRemote, "adb -> agent");
	}

	private String listDevices() {
		StringBuilder list = new StringBuilder();
		for (ARDevice device : mState.getDevices()) {
			// Each line is serial, tab, status and newline; one online SN1 gives "SN1\tdevice\n",
			// 11 bytes, so the reply starts "OKAY000b".
			list.append(device.getSerialNumber()).append('\t').append(device.getStatus()).append('\n');
		}
		return list.toString();
	}

	private static void relay(ChannelBuffer data, Channel to, String direction) {
		if (ADBForwarderHandler.logTraffic) {
			mLog.info(direction + ": " + data.toString(StandardCharsets.ISO_8859_1));
		}
		to.write(data);
	}

	private static void reply(Channel channel, ChannelBuffer data) {
		// Every host-service answer ends the connection once it has been written.
		channel.write(data).addListener(ChannelFutureListener.CLOSE);
	}

	private static void closeOnFlush(Channel channel) {
		if (channel.isConnected()) {
			// An empty write queued behind pending data lets that data flush before the close.
			reply(channel, ChannelBuffers.EMPTY_BUFFER);
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		if (mRemote != null) {
			// When the client leaves, the agent connection is closed too; the agent side's close
			// handler in forward does the reverse.
			closeOnFlush(mRemote);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		mLog.debug("adb connection error", e.getCause());
		e.getChannel().close();
	}
}
