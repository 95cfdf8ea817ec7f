/*
 * Wraps one WebSocket connection to a UMS subscribe endpoint that several listeners share, each on
 * its own subchannel. Outbound subscribe, unsubscribe and UMS messages are encoded into subscribe
 * frames and sent as text, with request ids drawn from one counter starting at 0. Inbound text
 * frames are decoded. Pings are answered with a pong on the tunnel, and every other message goes
 * to all listeners, which filter by request or subchannel id themselves. WebSocket connect,
 * disconnect and error callbacks clear the pending-connect flag and are forwarded to all
 * listeners.
 */
package tv.velbedex.ums.subscribe;

import com.google.gson.JsonElement;

import java.net.URI;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;

import tv.velbedex.geisha.WebSocketClient;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.OutboundUmsMessage;
import tv.velbedex.ums.Ums;

/**
 * Models a UMS Subscribe tunnel.
 */
class UmsSubscribeTunnel implements TunneledUmsConnection, WebSocketClient.Listener {

    private final static Logger logger = LoggerFactory.getLogger(UmsSubscribeTunnel.class);

    /**
     * Backed by ConcurrentHashMap, so listeners can be added or removed while a callback is
     * iterating over them.
     */
    private final Set<Listener> listeners = Collections.newSetFromMap(
            new ConcurrentHashMap<Listener, Boolean>());
    private final WebSocketClient webSocketClient;
    private final JsonSubscribeUmsMessageFormat messageFormat;
    /**
     * Shared by subscribe and unsubscribe, so each request on this tunnel gets a distinct id: the
     * first is 0, the next 1, and so on.
     */
    private final AtomicInteger requestIdProvider = new AtomicInteger(0);

    private volatile boolean connectPending; // is a connection establishing in progress at this instance?

    UmsSubscribeTunnel(URI url, String userAgent,
            JsonSubscribeUmsMessageFormat messageFormat) {
        this.messageFormat = messageFormat;
        // Registers this tunnel as the client's listener, so socket events arrive at the callback
        // methods below.
        this.webSocketClient = new WebSocketClient(url, Ums.ORIGIN_URL, userAgent,
                this);
    }

    UmsSubscribeTunnel(WebSocketClient webSocketClient,
            JsonSubscribeUmsMessageFormat messageFormat) {
        this.messageFormat = messageFormat;
        this.webSocketClient = webSocketClient;
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * @return true if this instance needs to connect the WebSocket client.
     */
    boolean tunnelNeedsConnect() {
        // False while connected, or while a connect started by connectTunnel has not yet been
        // answered by one of the callbacks.
        return !isTunnelConnected() && !connectPending;
    }

    /**
     * @return true if no listeners are taking care of this connection.
     */
    boolean isTunnelDisposable() {
        return listeners.isEmpty();
    }

    synchronized void connectTunnel() {
        // Set before connecting so the flag is not left true if the client reports back before
        // connect returns.
        connectPending = true;
        webSocketClient.connect();
    }

    synchronized void disconnectTunnel() {
        webSocketClient.disconnect();
    }

    private void handlePing(InboundUmsMessage.Ping ping) {
        // the pong is answered directly on the tunnel, without involving the listeners
        final String msg = messageFormat.encode(new OutboundUmsMessage.Pong(ping.timestamp));
        send(msg);
    }

    void handleMessage(InboundSubscribeMessage inboundMessage) {
        if (inboundMessage instanceof InboundUmsMessage.Ping) {
            handlePing((InboundUmsMessage.Ping) inboundMessage);
        } else {
            // any other kind of InboundSubscribeMessage is passed on to every listener
            for (Listener listener : listeners) {
                listener.onMessage(inboundMessage);
            }
        }
    }

    @Override
    public boolean isTunnelConnected() {
        return webSocketClient.isConnected();
    }

    @Override
    public int connectSubChannel(OutboundUmsMessage.Connect connectMessage) {
        final int requestId = requestIdProvider.getAndIncrement();
        String encodedMessage = messageFormat.encode(new Subscribe(requestId, connectMessage));
        send(encodedMessage);
        // The caller matches this id against the request id of the SubscribeResponse.
        return requestId;
    }

    @Override
    public int disconnectSubChannel(int subChannelId) {
        final int requestId = requestIdProvider.getAndIncrement();
        String encodedMessage =
                messageFormat.encode(new Unsubscribe(requestId, subChannelId));
        send(encodedMessage);
        return requestId;
    }

    /**
     * Sends a UMS message on the given subChannel; its request id is not tracked.
     */
    @Override
    public void sendUmsMessage(int subChannelId, JsonElement message) {
        final String encodedMessage = messageFormat.encode(
                new SubscribeMessage(REQUEST_ID_DONT_CARE, subChannelId, message));
        send(encodedMessage);
    }

    private void send(String encodedMessage) {
        logger.debug("Outgoing Subscribe message: {}", encodedMessage);
        webSocketClient.send(encodedMessage);
    }

    /* WebSocketClient.Listener methods */

    @Override
    public void onConnected() {
        connectPending = false;
        for (Listener listener : listeners) {
            listener.onTunnelConnected();
        }
    }

    @Override
    public void onMessage(String message) {
        logger.debug("Incoming Subscribe message: {}", message);

        final Either<Exception, InboundSubscribeMessage> decodedMessage =
                messageFormat.decode(message);

        logger.debug("Decoded Subscribe message to: {}", decodedMessage);
        if (decodedMessage.isSuccess()) {
            handleMessage(decodedMessage.getSuccess());
        } else {
            // A frame that cannot be decoded is only logged; no listener hears of it.
            logger.error("Could not decode message: {}", message, decodedMessage.getError());
        }
    }

    @Override
    public void onMessage(byte[] bytes) {
        // Binary frames are logged and dropped.
        logger.warn("IGNORED a received byte data package!");
    }

    @Override
    public void onDisconnected(int code, String reason) {
        // Clearing the flag lets tunnelNeedsConnect return true again, so a later get starts a
        // fresh connect.
        connectPending = false;
        for (Listener listener : listeners) {
            listener.onTunnelDisconnected();
        }
    }

    @Override
    public void onError(Exception error) {
        connectPending = false;
        for (Listener listener : listeners) {
            listener.onTunnelError();
        }
    }
}
