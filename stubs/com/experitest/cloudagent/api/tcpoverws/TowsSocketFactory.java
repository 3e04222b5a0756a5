/*
 * Stand-in for the agent client library, written from its callers in this project: sockets to a host
 * as the agent sees it, whose bytes travel as binary WebSocket frames through the agent
 * (ws, or wss for a secured agent, at <agent path>/tows/<host>:<port>).
 */
package com.experitest.cloudagent.api.tcpoverws;

import com.experitest.cloudagent.api.TargetSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;

public class TowsSocketFactory extends TargetSocketFactory {

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private final String agentUri;

	public TowsSocketFactory(URI uri, boolean secured) {
		this.agentUri = (secured ? "wss" : "ws") + uri.toString().substring(uri.getScheme().length());
	}

	public TowsSocketFactory(String agentHost, int agentPort, boolean secured) {
		this(URI.create("http://" + agentHost + ":" + agentPort), secured);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		TunnelSocket socket = new TunnelSocket();
		try {
			socket.webSocket = CLIENT.newWebSocketBuilder()
				.buildAsync(URI.create(agentUri + "/tows/" + host + ":" + port), socket).get();
		} catch (Exception e) {
			throw new IOException("Could not open a tunnel to " + host + ":" + port + " through " + agentUri, e);
		}
		return socket;
	}

	private static class TunnelSocket extends Socket implements WebSocket.Listener {

		private static final ByteBuffer EOF = ByteBuffer.allocate(0);

		private final BlockingQueue<ByteBuffer> received = new LinkedBlockingQueue<ByteBuffer>();

		private ByteBuffer current = ByteBuffer.allocate(0);

		private WebSocket webSocket;

		@Override
		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
			received.add(ByteBuffer.allocate(data.remaining()).put(data).flip());
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			received.add(EOF);
			return null;
		}

		@Override
		public void onError(WebSocket webSocket, Throwable error) {
			received.add(EOF);
		}

		@Override
		public InputStream getInputStream() {
			return new InputStream() {
				@Override
				public int read() throws IOException {
					byte[] one = new byte[1];
					return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					try {
						while (current != EOF && !current.hasRemaining()) {
							current = received.take();
						}
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
					if (current == EOF) {
						return -1;
					}
					int n = Math.min(len, current.remaining());
					current.get(b, off, n);
					return n;
				}
			};
		}

		@Override
		public OutputStream getOutputStream() {
			return new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					write(new byte[] {(byte) b}, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					try {
						webSocket.sendBinary(ByteBuffer.wrap(b, off, len), true).join();
					} catch (Exception e) {
						throw new IOException("The tunnel is closed", e);
					}
				}
			};
		}

		@Override
		public synchronized void close() {
			received.add(EOF);
			webSocket.abort();
		}
	}
}
