/*
 * Connects a UMS client to one subchannel of a shared subscribe tunnel and translates between UMS
 * messages and subscribe frames. connect obtains a tunnel for the current host from the provider
 * and, once the tunnel is up, hands the adapter listener a connection. Sending a Connect through
 * that connection issues a subscribe request whose request id is kept in pendingRequestIds, while
 * other messages are JSON-encoded and sent on the current subchannel. UmsSubscribeTunnel hands
 * each inbound frame to every listener, so onMessage keeps only frames carrying one of this
 * adapter's pending request ids or its subchannel id. A successful subscribe response records the
 * subchannel and reports onConnected. A failed one, an unsubscribe answer on a set subchannel or a
 * tunnel disconnect releases the tunnel and resets the pending ids and subchannel.
 */
package tv.velbedex.ums.subscribe;

import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Verify;

import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.OutboundUmsMessage;
import tv.velbedex.ums.Ums;
import tv.velbedex.ums.UmsAdapter;
import tv.velbedex.ums.UmsConnection;
import tv.velbedex.ums.json.JsonUmsMessageFormat;

/**
 * Adapter for Ums backends exposed via the {@code subscribe} endpoint.
 */
public class UmsSubscribeAdapter implements UmsAdapter, TunneledUmsConnection.Listener {

    private static final Logger logger = LoggerFactory.getLogger(UmsSubscribeAdapter.class);

    /**
     * Hands out tunnels keyed by host and takes them back on release; connect, onTunnelError and
     * handleDisconnect all pass umsHost as the key.
     */
    private final TunneledUmsConnectionProvider tunnelSupplier;
    /**
     * Request ids of subscribe requests sent but not yet answered; the set is also the lock that
     * pairs sending a subscribe with matching its response.
     */
    private final Set<Integer> pendingRequestIds;
    private final JsonUmsMessageFormat messageFormat;

    /**
     * Set by connect; the connection handed out in onTunnelConnected sends and unsubscribes
     * through whichever tunnel this field holds at that moment.
     */
    private TunneledUmsConnection tunnel;
    private AdapterListener adapterListener;

    /**
     * Starts as Ums.DEFAULT_HOST; release looks up the tunnel under the value current at that
     * time, not necessarily the one connect used.
     */
    private volatile String umsHost;

    /**
     * The subChannelId associated with this adapter. This is first set to
     * {@link TunneledUmsConnection#SUBCHANNEL_ID_NOT_SET} and replaced with the actual
     * subChannelId right after connecting to the server with a {@link
     * #handleSubscribeResponse(tv.velbedex.ums.subscribe.SubscribeResponse)} confirmation from
     * the server.
     */
    private volatile Integer subChannelId;

    public UmsSubscribeAdapter(TunneledUmsConnectionProvider tunnelSupplier,
            JsonUmsMessageFormat messageFormat) {
        // Starts with a set backed by ConcurrentHashMap and with no subchannel.
        this(tunnelSupplier, messageFormat, Collections.<Integer>newSetFromMap(
                new ConcurrentHashMap<Integer, Boolean>()), TunneledUmsConnection.SUBCHANNEL_ID_NOT_SET);
    }

    /**
     * Lets the pending id set and the starting subchannel be supplied instead of the defaults.
     */
    UmsSubscribeAdapter(TunneledUmsConnectionProvider tunnelSupplier,
            JsonUmsMessageFormat messageFormat, Set<Integer> pendingRequestIds,
            int subChannelId) {
        this.messageFormat = messageFormat;
        this.tunnelSupplier = tunnelSupplier;
        this.pendingRequestIds = pendingRequestIds;
        this.subChannelId = subChannelId;
        this.umsHost = Ums.DEFAULT_HOST;
    }

    @Override
    public void connect(AdapterListener listener) {
        // a new connection has no subchannel yet, so the answer to an earlier one's unsubscribe
        // does not end it
        subChannelId = TunneledUmsConnection.SUBCHANNEL_ID_NOT_SET;
        adapterListener = listener;
        tunnel = tunnelSupplier.get(umsHost, this);
        // tunnel is probably already connected, sends a onTunnelConnected if it is.
        if (tunnel.isTunnelConnected()) {
            onTunnelConnected();
        }
    }

    @Override
    public UmsAdapter setUmsUrlForHost(String host) {
        // Stores the host with any channel or recorded prefix stripped; it takes effect at the
        // next connect and in later releases.
        umsHost = getRealUmsHost(host);
        return this;
    }

    String getRealUmsHost(String host) {
        // Removes the first match anywhere in the string; for example, r12-1-ab3-channel-node and
        // r7-1-x9-recorded-node both become node, and a host without such a prefix is returned
        // unchanged.
        return host.replaceFirst("r[0-9]+-1-[a-zA-Z0-9]+-(channel|recorded)-", "");
    }

    protected final String getUmsHost() {
        return umsHost;
    }

    @Override
    public void onTunnelConnected() {
        // Requires connect to have stored a listener first; each tunnel connect gives the listener
        // a new connection object bound to this adapter.
        Verify.verifyNotNull(adapterListener);
        adapterListener.onConnectionOpened(new UmsSubscribeConnection());
    }

    @Override
    public void onTunnelDisconnected() {
        handleDisconnect();
    }

    @Override
    public void onTunnelError() {
        // Same cleanup as handleDisconnect, but the listener hears onConnectionError instead of
        // onDisconnected.
        tunnelSupplier.release(umsHost, this);
        pendingRequestIds.clear();
        subChannelId = TunneledUmsConnection.SUBCHANNEL_ID_NOT_SET;
        adapterListener.onConnectionError();
    }

    @Override
    public void onMessage(InboundSubscribeMessage message) {
        if (message instanceof SubscribeResponse) {
            final SubscribeResponse response = (SubscribeResponse) message;

            if (shouldHandleMessage(
                    response.requestId, response.subChannelId.orNull())) {
                handleSubscribeResponse(response);
            }
        } else if (message instanceof UnsubscribeResponse) {
            final UnsubscribeResponse unsubscribeResponse = (UnsubscribeResponse) message;

            if (shouldHandleMessage(
                    unsubscribeResponse.requestId.orNull(), unsubscribeResponse.subChannelId.orNull())) {
                if (subChannelId > TunneledUmsConnection.SUBCHANNEL_ID_NOT_SET) {
                    // only disconnect if the unsubscribe happened on a valid subChannelId
                    handleDisconnect();
                }
            }

        } else if (message instanceof SubscribeMessage) {
            final SubscribeMessage subscribeMessage = (SubscribeMessage) message;

            if (shouldHandleMessage(subscribeMessage.requestId, subscribeMessage.subChannelId)) {
                handleSubscribeMessage(subscribeMessage.messageData);
            }
        } else {
            // Any InboundSubscribeMessage type other than the three handled here is rejected with
            // an exception rather than dropped.
            throw new IllegalStateException(String.format(Locale.US,
                    "InboundSubscribeMessage with type %s did not fit into any message type.",
                    message.getClass()));
        }
    }

    private void handleSubscribeMessage(JsonElement messageData) {
        logger.debug("Incoming message: {}", messageData);

        final Either<Exception, InboundUmsMessage> decodedMessage =
                messageFormat.decode(messageData);

        logger.debug("Decoded to: {}", decodedMessage);
        // A decode failure goes to the listener together with the raw JSON text and does not end
        // the subscription.
        if (decodedMessage.isSuccess()) {
            adapterListener.onMessage(decodedMessage.getSuccess());
        } else {
            adapterListener.onMessageParseError(
                    messageData.toString(), decodedMessage.getError());
        }
    }

    private void handleSubscribeResponse(SubscribeResponse response) {
        // The id is removed whether or not the subscribe succeeded, so later frames can match this
        // adapter only by subchannel id.
        pendingRequestIds.remove(response.requestId);
        if (response.success) {
            logger.debug("Subscribe connection established, subChannelId: {}.",
                    response.subChannelId.orNull());
            // From here on, outgoing messages and unsubscribe use this subchannel, and
            // shouldHandleMessage accepts frames tagged with it.
            subChannelId = response.subChannelId.get();
            adapterListener.onConnected();
        } else {
            logger.warn("Subscribe connection could not be established: {} :: {}",
                    response.errorCode.orNull(), response.errorReason.orNull());
            handleDisconnect();
        }
    }

    /**
     * Releasing lets the manager hand the tunnel to its dispose policy once no listeners remain;
     * the listener is told last, after the state is reset.
     */
    private void handleDisconnect() {
        tunnelSupplier.release(umsHost, this);
        pendingRequestIds.clear();
        subChannelId = TunneledUmsConnection.SUBCHANNEL_ID_NOT_SET;
        adapterListener.onDisconnected();
    }

    private boolean shouldHandleMessage(@Nullable Integer requestId, @Nullable Integer subChannelId) {
        // waits for a subscribe being sent to record its request id, as the answer may come first
        synchronized (pendingRequestIds) {
            // Parsed as (known request id) or (matching subchannel); a null subchannel never
            // matches. Example: with pending ids {4} and subchannel 9, a frame with request id 4
            // passes whatever its subchannel, and so does one with no request id and subchannel 9.
            return requestId != null && pendingRequestIds.contains(requestId) ||
                    this.subChannelId.equals(subChannelId);
        }
    }

    private class UmsSubscribeConnection implements UmsConnection {
        @Override
        public void send(OutboundUmsMessage msg) {
            logger.debug("Sending OutboundUmsMessage: {}", msg);
            if (msg instanceof OutboundUmsMessage.Connect) {
                sendSubscribeConnect((OutboundUmsMessage.Connect) msg);
            } else {
                final JsonElement encodedMessage = messageFormat.encodeToTree(msg);
                logger.debug("Outgoing message for subChannel: {} is: {}", subChannelId, encodedMessage
                        .toString());
                // Before a successful subscribe response, this is still SUBCHANNEL_ID_NOT_SET.
                tunnel.sendUmsMessage(subChannelId, encodedMessage);
            }
        }

        @Override
        public void disconnect() {
            // Only sends an unsubscribe for the current subchannel; local state is reset when the
            // matching UnsubscribeResponse arrives in onMessage.
            tunnel.disconnectSubChannel(subChannelId);
        }

        private void sendSubscribeConnect(
                OutboundUmsMessage.Connect connect) {
            synchronized (pendingRequestIds) {
                final int requestId = tunnel.connectSubChannel(connect);
                pendingRequestIds.add(requestId);
            }
        }
    }
}
