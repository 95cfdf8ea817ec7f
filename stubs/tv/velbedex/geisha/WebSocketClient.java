/*
 * Stand-in for tv.velbedex.geisha.WebSocketClient, the maker's WebSocket client, which no registry
 * serves. It hands on to Java-WebSocket: every connect() opens a fresh socket, wss:// URLs use the
 * JVM's default trust (javax.net.ssl.trustStore), disconnect() starts the close without
 * waiting for it, and send() drops a message when the socket is not open.
 */
package tv.velbedex.geisha;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient {

	public interface Listener {

		void onConnected();

		void onMessage(String message);

		void onMessage(byte[] bytes);

		void onDisconnected(int code, String reason);

		void onError(Exception e);

	}

	private final URI url;
	private final Map<String, String> headers = new HashMap<String, String>();
	private final Listener listener;
	@Nullable
	private volatile org.java_websocket.client.WebSocketClient socket;

	public WebSocketClient(URI url, URI origin, String userAgent, Listener listener) {
		this.url = url;
		this.listener = listener;
		headers.put("Origin", origin.toString());
		headers.put("User-Agent", userAgent);
	}

	public synchronized void connect() {
		org.java_websocket.client.WebSocketClient newSocket = new org.java_websocket.client.WebSocketClient(url, headers) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				listener.onConnected();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				listener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				listener.onDisconnected(code, reason);
			}

			@Override
			public void onError(Exception e) {
				listener.onError(e);
			}
		};
		socket = newSocket;
		newSocket.connect();
	}

	public void disconnect() {
		org.java_websocket.client.WebSocketClient current = socket;
		if (current != null) {
			current.close();
		}
	}

	public void send(String message) {
		org.java_websocket.client.WebSocketClient current = socket;
		try {
			if (current != null) {
				current.send(message);
			}
		} catch (WebsocketNotConnectedException e) {
			// dropped: the socket is not open
		}
	}

	public boolean isConnected() {
		org.java_websocket.client.WebSocketClient current = socket;
		return current != null && current.isOpen();
	}

}
