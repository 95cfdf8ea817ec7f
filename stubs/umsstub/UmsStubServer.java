/*
 * Stand-in UMS server, for runs and tests on this machine; the real UMS service can't be had here.
 * A WebSocket server over TLS (Java-WebSocket) serving /1/velbedex, one UMS session per socket,
 * and /1/subscribe, many sessions on subchannels of one tunnel socket. It answers from the channel
 * data file beside it (channels.json) and from what the clients send, and prints what it hears.
 */
package umsstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UmsStubServer extends WebSocketServer {

	private static final Logger logger = LoggerFactory.getLogger(UmsStubServer.class);

	/**
	 * Every line the server prints, for tests to read.
	 */
	public final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	private final Map<String, JsonObject> channels = new HashMap<String, JsonObject>();
	private final Set<Session> viewers = ConcurrentHashMap.newKeySet();
	private final long startedAtUnixTs = System.currentTimeMillis() / 1000;
	private final long pingMillis;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private int lastSubchannelId;

	public UmsStubServer(int port, String keyStore, JsonObject channelData, long pingMillis) throws Exception {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		for (JsonElement channel : channelData.getAsJsonArray("channels")) {
			channels.put(key(channel.getAsJsonObject()), channel.getAsJsonObject());
		}
		this.pingMillis = pingMillis;
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
		setReuseAddr(true);
	}

	/**
	 * Options: --port (443), --keystore (target/tls/ums.p12), --channels (the data file beside this
	 * class), --ping-millis (5000).
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		String channels = options.get("--channels");
		UmsStubServer server = new UmsStubServer(
				Integer.parseInt(options.getOrDefault("--port", "443")),
				options.getOrDefault("--keystore", "target/tls/ums.p12"),
				channels == null ? bundledChannels() : readJson(new FileInputStream(channels)),
				Long.parseLong(options.getOrDefault("--ping-millis", "5000")));
		server.start();
	}

	public static JsonObject bundledChannels() throws Exception {
		return readJson(UmsStubServer.class.getResourceAsStream("channels.json"));
	}

	private static JsonObject readJson(InputStream in) throws Exception {
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	/**
	 * What is known of one client socket: the host it asked for and the ping it was last sent. A
	 * /1/velbedex socket carries one session, a /1/subscribe socket one per subchannel.
	 */
	private static final class Peer {
		final WebSocket socket;
		final String host;
		@Nullable
		final Session direct;
		final Map<Integer, Session> subchannels = new ConcurrentHashMap<Integer, Session>();
		volatile long lastPing;

		Peer(WebSocket socket, String host, boolean subscribe) {
			this.socket = socket;
			this.host = host;
			this.direct = subscribe ? null : new Session(this, null);
		}
	}

	/**
	 * One UMS session: a /1/velbedex socket, or a subchannel of a tunnel whose messages go out
	 * wrapped in subscribeMessage.
	 */
	private static final class Session {
		final Peer peer;
		@Nullable
		final Integer subchannelId;
		@Nullable
		volatile String channel;

		Session(Peer peer, @Nullable Integer subchannelId) {
			this.peer = peer;
			this.subchannelId = subchannelId;
		}

		void send(JsonObject message) {
			if (!peer.socket.isOpen()) {
				return;
			}
			if (subchannelId == null) {
				peer.socket.send(message.toString());
			} else {
				JsonObject wrapped = new JsonObject();
				wrapped.addProperty("subchannelId", subchannelId);
				wrapped.add("messageData", message);
				peer.socket.send(envelope("subscribeMessage", wrapped).toString());
			}
		}

		String name() {
			return subchannelId == null ? peer.host : peer.host + " subchannel " + subchannelId;
		}
	}

	private static JsonObject envelope(String cmd, JsonElement arg) {
		JsonObject message = new JsonObject();
		message.addProperty("cmd", cmd);
		JsonArray args = new JsonArray();
		args.add(arg);
		message.add("args", args);
		return message;
	}

	private static String key(JsonObject connectOrChannel) {
		return connectOrChannel.get("application").getAsString() + "/" + connectOrChannel.get("media").getAsString();
	}

	private void print(String format, Object... args) {
		String line = String.format(Locale.US, format, args);
		logger.info(line);
		heard.add(line);
	}

	@Override
	public void onStart() {
		print("stand-in UMS listening on %s", getAddress());
		timer.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				for (WebSocket socket : getConnections()) {
					Peer peer = socket.getAttachment();
					if (peer != null && socket.isOpen()) {
						peer.lastPing = System.currentTimeMillis();
						socket.send(envelope("ping", new JsonPrimitive(peer.lastPing)).toString());
					}
				}
			}
		}, pingMillis, pingMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onOpen(WebSocket socket, ClientHandshake handshake) {
		String path = handshake.getResourceDescriptor();
		String host = handshake.getFieldValue("Host").replaceFirst(":[0-9]+$", "");
		print("socket opened: %s%s (Origin %s, User-Agent %s)", host, path,
				handshake.getFieldValue("Origin"), handshake.getFieldValue("User-Agent"));
		if (path.equals("/1/velbedex") || path.equals("/1/subscribe")) {
			socket.setAttachment(new Peer(socket, host, path.equals("/1/subscribe")));
		} else {
			socket.close(1008, "unknown path " + path);
		}
	}

	@Override
	public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
		Peer peer = socket.getAttachment();
		if (peer != null) {
			print("socket closed: %s", peer.host);
			if (peer.direct != null) {
				leave(peer.direct);
			}
			for (Session session : peer.subchannels.values()) {
				leave(session);
			}
		}
	}

	@Override
	public void onError(@Nullable WebSocket socket, Exception e) {
		logger.warn("socket error", e);
	}

	@Override
	public synchronized void onMessage(WebSocket socket, String text) {
		Peer peer = socket.getAttachment();
		JsonObject message = JsonParser.parseString(text).getAsJsonObject();
		if (peer.direct != null) {
			onUmsMessage(peer.direct, message);
		} else {
			onTunnelMessage(peer, message);
		}
	}

	private static JsonElement arg(JsonObject message) {
		JsonArray args = message.getAsJsonArray("args");
		return args == null || args.isEmpty() ? new JsonObject() : args.get(0);
	}

	private void onUmsMessage(Session session, JsonObject message) {
		String cmd = message.get("cmd").getAsString();
		switch (cmd) {
			case "connect":
				connect(session, arg(message).getAsJsonObject());
				break;
			case "pong":
				checkPong(session.peer, arg(message).getAsLong());
				break;
			case "playing":
			case "seek":
			case "stats":
				print("%s %s from %s", cmd, message.get("args"), session.name());
				break;
			default:
				print("unknown message from %s: %s", session.name(), message);
		}
	}

	private void checkPong(Peer peer, long timestamp) {
		print(timestamp == peer.lastPing ? "pong %d from %s, as pinged" : "pong %d from %s, NOT as pinged",
				timestamp, peer.host);
	}

	private void onTunnelMessage(Peer peer, JsonObject message) {
		String cmd = message.get("cmd").getAsString();
		JsonObject arg = arg(message).isJsonObject() ? arg(message).getAsJsonObject() : new JsonObject();
		JsonObject response = new JsonObject();
		response.add("requestId", arg.get("requestId"));
		JsonObject data = new JsonObject();
		response.add("data", data);
		switch (cmd) {
			case "pong":
				checkPong(peer, arg(message).getAsLong());
				return;
			case "subscribe":
				JsonElement connect = arg.get("connect");
				if (connect == null || !connect.isJsonObject()) {
					response.addProperty("success", false);
					data.addProperty("errorCode", "invalidRequest");
					data.addProperty("reason", "subscribe carries no connect");
					peer.socket.send(envelope("subscribe", response).toString());
					return;
				}
				Session session = new Session(peer, ++lastSubchannelId);
				peer.subchannels.put(session.subchannelId, session);
				print("subscribe: subchannel %d opened on %s", session.subchannelId, peer.host);
				response.addProperty("success", true);
				data.addProperty("subchannelId", session.subchannelId);
				peer.socket.send(envelope("subscribe", response).toString());
				connect(session, connect.getAsJsonObject());
				return;
			case "subscribeMessage":
				Session target = peer.subchannels.get(arg.get("subchannelId").getAsInt());
				if (target == null) {
					print("subscribeMessage for an unknown subchannel: %s", message);
				} else {
					onUmsMessage(target, arg.getAsJsonObject("messageData"));
				}
				return;
			case "unsubscribe":
				Session closed = peer.subchannels.remove(arg.get("subchannelId").getAsInt());
				response.addProperty("success", closed != null);
				data.add("subchannelId", arg.get("subchannelId"));
				if (closed == null) {
					data.addProperty("errorCode", "unknownSubchannel");
					data.addProperty("reason", "no such subchannel");
				} else {
					print("unsubscribe: subchannel %d closed on %s", closed.subchannelId, peer.host);
					leave(closed);
				}
				peer.socket.send(envelope("unsubscribe", response).toString());
				return;
			default:
				print("unknown tunnel message from %s: %s", peer.host, message);
		}
	}

	/**
	 * Finds the channel, checks its password and cluster, then sends the module info and tells
	 * the other viewers of the new count.
	 */
	private void connect(Session session, JsonObject connect) {
		JsonElement password = connect.get("password");
		print("connect %s (reconnecting %s, password %s) from %s", key(connect),
				connect.get("reconnecting"), password == null ? "none" : "given", session.name());
		JsonObject channel = channels.get(key(connect));
		// The host is r<n>-1-<media>-<application>-<cluster>.<base>, or r<n>-1-<cluster>.<base>
		// for a tunnel.
		String host = session.peer.host;
		String firstLabel = host.split("\\.", 2)[0];
		String cluster = firstLabel.substring(firstLabel.lastIndexOf('-') + 1);
		JsonObject reject = new JsonObject();
		if (channel == null) {
			reject.add("nonexistent", info("messageToken", "nonexistent"));
		} else if (channel.has("password") && !channel.get("password").equals(password)) {
			JsonObject lock = new JsonObject();
			lock.addProperty("generatedPassword", false);
			reject.add("passwordLock", lock);
		} else if (!channel.get("cluster").getAsString().equals(cluster)) {
			String clusterName = channel.get("cluster").getAsString();
			JsonObject redirect = info("name", clusterName);
			redirect.addProperty("host", String.format(Locale.US, "r1-1-%s-%s-%s.%s",
					connect.get("media").getAsString(), connect.get("application").getAsString(), clusterName,
					host.split("\\.", 2)[1]));
			reject.add("cluster", redirect);
		}
		if (reject.size() > 0) {
			print("reject %s to %s", reject, session.name());
			session.send(envelope("reject", reject));
			return;
		}
		leave(session);
		session.channel = key(connect);
		viewers.add(session);
		JsonObject modules = channel.getAsJsonObject("modules").deepCopy();
		if (channel.has("minimumAge")) {
			modules.addProperty("ageLock", channel.get("minimumAge").getAsString());
		}
		if (connect.get("application").getAsString().equals("channel")) {
			modules.addProperty("wentOnlineInUnixTs", startedAtUnixTs);
		}
		if (channel.has("disabled")) {
			for (JsonElement disabled : channel.getAsJsonArray("disabled")) {
				modules.addProperty(disabled.getAsString(), false);
			}
		}
		session.send(envelope("moduleInfo", modules));
		countsChanged(session.channel);
	}

	private static JsonObject info(String name, String value) {
		JsonObject info = new JsonObject();
		info.addProperty(name, value);
		return info;
	}

	private static boolean isDisabled(@Nullable JsonArray disabled, String module) {
		return disabled != null && disabled.contains(new JsonPrimitive(module));
	}

	private void leave(Session session) {
		String channel = session.channel;
		if (channel != null && viewers.remove(session)) {
			session.channel = null;
			countsChanged(channel);
		}
	}

	/**
	 * Sends viewers to the sessions of the channel whose count changed, and allViewers to every
	 * session, unless their channel disables that module.
	 */
	private void countsChanged(String changedChannel) {
		int inChannel = 0;
		for (Session session : viewers) {
			inChannel += changedChannel.equals(session.channel) ? 1 : 0;
		}
		for (Session session : viewers) {
			JsonObject update = new JsonObject();
			JsonArray disabled = channels.get(session.channel).getAsJsonArray("disabled");
			if (changedChannel.equals(session.channel) && !isDisabled(disabled, "viewers")) {
				update.addProperty("viewers", inChannel);
			}
			if (!isDisabled(disabled, "allViewers")) {
				update.addProperty("allViewers", viewers.size());
			}
			if (update.size() > 0) {
				session.send(envelope("moduleInfo", update));
			}
		}
	}
}
