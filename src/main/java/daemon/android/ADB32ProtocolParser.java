package daemon.android;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * The rules of the adb smart-socket protocol: requests and replies carry 4 hex digits of length.
 */
public class ADB32ProtocolParser {

	private static final Logger mLog = Logger.getLogger(ADB32ProtocolParser.class);

	private static final Pattern VERSION = Pattern.compile("version 1\\.0\\.(\\d+)");

	private final String mAdbPath;

	private String mVersion;

	public ADB32ProtocolParser(String adbPath) {
		mAdbPath = adbPath;
	}

	/**
	 * The server version that the local adb client expects, so that it never restarts its own server:
	 * the one that "adb version" prints, 32 when adb can't be run.
	 */
	public synchronized String getVersion() {
		if (mVersion == null) {
			int version = 32;
			try {
				Process p = new ProcessBuilder(mAdbPath, "version").redirectErrorStream(true).start();
				Matcher m = VERSION.matcher(IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8));
				if (m.find()) {
					version = Integer.parseInt(m.group(1));
				}
			} catch (Exception e) {
				mLog.warn("Could not read the adb version, answering " + version, e);
			}
			mVersion = String.format("%04x", version);
		}
		return mVersion;
	}

	public String getRequest(ChannelBuffer frame) {
		return frame.toString(4, frame.readableBytes() - 4, StandardCharsets.UTF_8);
	}

	public ChannelBuffer okay(String payload) {
		return reply("OKAY", payload);
	}

	public ChannelBuffer fail(String message) {
		return reply("FAIL", message);
	}

	private ChannelBuffer reply(String status, String payload) {
		byte[] data = payload.getBytes(StandardCharsets.UTF_8);
		return ChannelBuffers.wrappedBuffer((status + String.format("%04x", data.length)).getBytes(StandardCharsets.UTF_8),
			data);
	}

	/**
	 * The serial that a request is for, "any" for the only device, null when it names no device.
	 */
	public String getSerial(String request) {
		if (request.startsWith("host:transport:")) {
			return request.substring("host:transport:".length());
		}
		if (request.startsWith("host:tport:serial:")) {
			return request.substring("host:tport:serial:".length());
		}
		if (request.startsWith("host-serial:") && request.lastIndexOf(':') > "host-serial:".length()) {
			return request.substring("host-serial:".length(), request.lastIndexOf(':'));
		}
		if (request.equals("host:transport-any") || request.equals("host:tport:any")
			|| request.equals("host:features")) {
			return "any";
		}
		return null;
	}
}
