package daemon.android;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Cuts one adb request at a time: 4 hex digits of length, then that many bytes. The frame is passed on whole.
 */
public class ADBFrameDecoderHandler extends FrameDecoder {

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		if (buffer.readableBytes() < 4) {
			return null;
		}
		int length = Integer.parseInt(buffer.toString(buffer.readerIndex(), 4, StandardCharsets.US_ASCII), 16);
		if (buffer.readableBytes() < 4 + length) {
			return null;
		}
		return buffer.readBytes(4 + length);
	}
}
