/*
 * Shares one subscribe tunnel per UMS host among all adapters it creates, tracking active tunnels
 * in a map guarded by that map's lock. get returns the active tunnel for a host, takes back one
 * that the dispose policy still holds, or builds a new one. It then registers the caller as a
 * listener and starts connecting when no connect is under way. release unregisters the caller and,
 * once a tunnel has no listeners left, hands it to the dispose policy and drops it from the map,
 * so a later get for that host goes through cancelPendingDispose. All adapters share one UMS
 * message format, and all tunnels share one subscribe format.
 */
package tv.velbedex.ums.subscribe;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.ums.Ums;
import tv.velbedex.ums.UmsAdapter;
import tv.velbedex.ums.json.JsonUmsMessageFormat;

/**
 * UMS Subscribe connection manager. This class maintains open tunnels to UMS nodes.
 * UMS Subscribe endpoint can have multiple connections over one tunnel, this way
 * limiting the amount of unnecessary connections and TCP overhead.
 *
 * Use {@link #createUmsAdapter} to create a UmsSubscribeAdapter, that is preconfigured
 * to use a pooled tunnel connection.
 *
 */
public class UmsSubscribeManager implements TunneledUmsConnectionProvider {

    private static final Logger logger = LoggerFactory.getLogger(UmsSubscribeManager.class);

    private final JsonUmsMessageFormat messageFormat = new JsonUmsMessageFormat();
    private final JsonSubscribeUmsMessageFormat subscribeMessageFormat =
            new JsonSubscribeUmsMessageFormat();
    /**
     * Active tunnels keyed by host string; it is a plain HashMap, so every access holds the lock
     * on this map.
     */
    private final Map<String, UmsSubscribeTunnel> umsTunnels =
            new HashMap<String, UmsSubscribeTunnel>();
    private final String userAgent;
    private final TunnelDisposePolicy tunnelDisposePolicy;

    public UmsSubscribeManager(String userAgent, TunnelDisposePolicy tunnelDisposePolicy) {
        this.userAgent = userAgent;
        this.tunnelDisposePolicy = tunnelDisposePolicy;
    }

    /**
     * The adapter is bound to this manager, so its get and release calls come back here.
     */
    UmsAdapter createUmsAdapter() {
        return new UmsSubscribeAdapter(this, messageFormat);
    }

    @Override
    public TunneledUmsConnection get(String umsHost,
            TunneledUmsConnection.Listener listener) {
        synchronized (umsTunnels) {
            UmsSubscribeTunnel tunnel = umsTunnels.get(umsHost);
            if (tunnel == null) {

                // Yields the tunnel the policy still holds for this host, or null when there is
                // none.
                final UmsSubscribeTunnel pendingDisposeTunnel = tunnelDisposePolicy.cancelPendingDispose(umsHost);
                if (pendingDisposeTunnel != null) {
                    logger.debug("Tunnel requested for: {}, by: {}. The requested tunnel is waiting for disposal, reactivating..", umsHost, listener.hashCode());
                    tunnel = pendingDisposeTunnel;
                } else {
                    logger.debug("Tunnel requested for: {}, by: {}. The requested tunnel does not exist, creating..", umsHost, listener.hashCode());
                    // tunnel does not exist at all, create a new one.
                    tunnel = new UmsSubscribeTunnel(
                            URI.create(Ums.umsSubscribeUrlForHost(umsHost)),
                            userAgent,
                            subscribeMessageFormat
                    );
                }

                // Reactivated and new tunnels alike become the active one for this host.
                umsTunnels.put(umsHost, tunnel);
                logger.trace("Tunnel activated: {}", tunnel.hashCode());
            } else {
                logger.debug("Tunnel requested for: {}, by: {}. The requested tunnel already exists ({}), returning that one.", umsHost, listener.hashCode(), tunnel.hashCode());
            }

            // The listener is added before connecting so the tunnel's onConnected reaches it; for
            // an already connected tunnel, the adapter checks that itself after get returns.
            tunnel.addListener(listener);
            if (tunnel.tunnelNeedsConnect()) {
                logger.trace("Requested tunnel is not yet connected, connecting it now..");
                // tunnelNeedsConnect is false while a connect is pending, so repeated requests for
                // one host start only one connect.
                tunnel.connectTunnel();
            }

            logger.trace("There are {} tunnels available.", umsTunnels.size());
            return tunnel;
        }
    }

    @Override
    public void release(String umsHost,
            TunneledUmsConnection.Listener listener) {
        synchronized (umsTunnels) {
            logger.debug("Tunnel for: {} is released by: {}", umsHost, listener.hashCode());

            final UmsSubscribeTunnel tunnel = umsTunnels.get(umsHost);
            tunnel.removeListener(listener);

            // A tunnel is disposable when its listener set is empty.
            if (tunnel.isTunnelDisposable()) {
                logger.trace("Tunnel ({}) is no longer used, marked for disposal.", tunnel.hashCode());
                tunnelDisposePolicy.disposeTunnel(umsHost, tunnel);
                umsTunnels.remove(umsHost);
            }
        }
    }
}
