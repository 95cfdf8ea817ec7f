/*
 * Keeps one client session with a UMS endpoint: it opens a connection through a UmsAdapter and
 * sends a Connect message built from the config, content and credentials. It then answers pings
 * and turns inbound rejects and module updates into callbacks. Each connect() hands the adapter a
 * fresh UmsAdapterListener, and that listener's events drive the state. A ClusterReject stores a
 * new host and disconnects, and the following onDisconnected connects there. Other rejects and
 * errors mark the listener disconnected, so only one end-of-connection callback reaches the
 * UmsClientListeners. Connection state, the host switch and the module subscriptions are changed
 * only under the client's monitor.
 */
package tv.velbedex.ums;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Function;
import quince.Optional;
import quince.Predicate;
import quince.UnmodifiableMap;
import quince.UnmodifiableSet;
import quince.Verify;
import quince.VerifyException;

import tv.velbedex.content.ContentDescriptor;

public class UmsClient {

    private static final Logger logger = LoggerFactory.getLogger(UmsClient.class);

    /**
     * Subscribers per module type, in registration order; a plain HashMap, so subscribe,
     * moduleUpdated and moduleDisabled touch it only while holding the client's monitor.
     */
    private final Map<ModuleInfoType<?>, List<ModuleInfoListener<?>>> moduleInfoListeners =
            new HashMap<>();
    private final UmsHostBuilder umsHostBuilder;

    private final UmsAdapter umsAdapter;
    private final UmsConfig config;
    private final ContentDescriptor contentDescriptor;
    /**
     * Backed by a ConcurrentHashMap so callbacks can iterate it outside the lock while listeners
     * are added or removed; iteration is weakly consistent, and adding the same listener twice
     * keeps one entry.
     */
    protected final Set<UmsClientListener> listenerSet = Collections.newSetFromMap(
            new ConcurrentHashMap<UmsClientListener, Boolean>()
    );
    /**
     * True from reconnect() until the next disconnect(); connectMessage() and onConnected() read
     * it, so both the Connect message and the listeners see whether this attempt came from
     * reconnect().
     */
    private boolean isReconnect;
    @Nullable
    private UmsConnection umsConnection;
    @Nullable
    private String password;
    @Nullable
    private LocalDate birthDate;
    @Nullable
    private String switchUmsHost;
    @Nullable
    private String hash;
    @Nullable
    private String sessionId;

    /**
     * Builds the default adapter from the user agent and delegates to the main constructor.
     */
    public UmsClient(
            final UmsHostBuilder umsHostBuilder,
            UmsConfig config,
            ContentDescriptor contentDescriptor,
            String userAgent,
            UmsClientListener listener
    ) {
        this(
                new UmsGeishaAdapter(userAgent),
                umsHostBuilder,
                config, contentDescriptor, listener
        );
    }

    /**
     * Registers the first client listener and points the adapter at the host built now, so
     * connect() needs no further setup; onConnectionError later rebuilds the host the same way.
     */
    public UmsClient(
            UmsAdapter umsAdapter,
            final UmsHostBuilder umsHostBuilder,
            UmsConfig config,
            ContentDescriptor contentDescriptor,
            UmsClientListener listener
    ) {
        logger.debug("Initializing: {}, {}, {}", umsAdapter, config, contentDescriptor);

        this.umsAdapter = umsAdapter;
        this.umsHostBuilder = umsHostBuilder;
        this.config = config;
        this.contentDescriptor = contentDescriptor;

        listenerSet.add(listener);

        umsAdapter.setUmsUrlForHost(umsHostBuilder.buildUmsHost());
    }

    public void setPassword(@Nullable String password) {
        this.password = password;
    }

    public void setBirthDate(@Nullable LocalDate birthDate) {
        this.birthDate = birthDate;
    }

    public void setHash(@Nullable String hash) {
        this.hash = hash;
    }

    public void setSessionId(@Nullable String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Clears any pending host switch and gives the adapter a new UmsAdapterListener, so the
     * per-connection disconnected flag starts false on every attempt; password, hash and sessionId
     * must be set before the connection opens to reach the Connect message.
     */
    public synchronized void connect() {
        switchUmsHost = null;
        umsAdapter.connect(new UmsAdapterListener());
    }

    /**
     * Reads the credentials and isReconnect at the moment the connection opens, so setter calls
     * made afterwards only affect the next connection.
     */
    private OutboundUmsMessage.Connect connectMessage() {
        return new OutboundUmsMessage.Connect(
                contentDescriptor, config, sessionId, null, password, hash, isReconnect
        );
    }

    /**
     * After this, umsConnection is null, so sendOutboundUmsMessage returns false and pings go
     * unanswered until a new connection opens.
     */
    public synchronized void disconnect() {
        isReconnect = false;
        // With no open connection this does nothing beyond clearing isReconnect, so repeated
        // disconnect() or destroy() calls only repeat that.
        if (umsConnection != null) {
            umsConnection.disconnect();
            umsConnection = null;
        }
    }

    /**
     * The order matters: disconnect() resets isReconnect, so the flag must be set after it and
     * before connect(). The lock keeps another thread's disconnect() from coming in between.
     */
    public synchronized void reconnect() {
        disconnect();
        isReconnect = true;
        connect();
    }

    /**
     * Same effect as disconnect(); listeners and subscriptions stay registered, so a later
     * connect() still reports to them.
     */
    public void destroy() {
        disconnect();
    }

    /**
     * Several listeners may share a type and are called in registration order; the same listener
     * subscribed twice is called twice. Their callbacks later run while the client's monitor is
     * held.
     */
    public synchronized <T extends InboundUmsMessage.ModuleInfo> void subscribe(
            ModuleInfoType<T> type, ModuleInfoListener<T> listener
    ) {
        if (moduleInfoListeners.containsKey(type)) {
            moduleInfoListeners.get(type).add(listener);
        } else {
            List<ModuleInfoListener<?>> listeners = new LinkedList<>();
            listeners.add(listener);
            moduleInfoListeners.put(type, listeners);
        }
    }

    /**
     * A null connection makes verifyNotNull throw VerifyException, which becomes a false result;
     * any other exception from send() propagates to the caller.
     */
    synchronized boolean sendOutboundUmsMessage(OutboundUmsMessage message) {
        try {
            Verify.verifyNotNull(umsConnection).send(message);
            return true;
        } catch (VerifyException e) {
            return false;
        }
    }

    /**
     * Package-private; changes reach the next callback loop, since listenerSet allows changes
     * while it is being iterated.
     */
    void addListener(UmsClientListener listener) {
        listenerSet.add(listener);
    }

    void removeListener(UmsClientListener listener) {
        listenerSet.remove(listener);
    }

    /**
     * Tries to clear a reject on the device; true means the reject module counts as resolved, so
     * its update is delivered instead of ending the connection.
     */
    interface RejectResolver<T extends InboundUmsMessage.Reject> {

        boolean tryResolve(T reject);

    }

    /**
     * One instance per connect() call, so its disconnected flag belongs to a single connection
     * attempt.
     */
    private final class UmsAdapterListener implements UmsAdapter.AdapterListener {

        /**
         * Set once this connection has ended by reject, error or reported disconnect; it keeps
         * listeners from getting more than one of onDisconnected and onConnectionError for it.
         */
        private boolean disconnected;

        @Override
        public void onConnectionOpened(UmsConnection connection) {
            logger.debug("onConnectionOpened");
            // Storing and sending under the monitor keeps a concurrent disconnect() from nulling
            // the connection between the two steps.
            synchronized (UmsClient.this) {
                umsConnection = connection;
                Verify.verifyNotNull(umsConnection).send(connectMessage());
            }
        }

        @Override
        public void onConnected() {
            logger.debug("onConnected");
            // Tells each listener whether this connection came from reconnect().
            for (UmsClientListener listener : listenerSet) {
                listener.onConnected(isReconnect);
            }
        }

        @Override
        public void onDisconnected() {
            logger.debug("onDisconnected");
            synchronized (UmsClient.this) {
                // A cluster reject left a host here, so the adapter is pointed at it and connects
                // again instead of reporting a disconnect; connect() clears the field, so this
                // happens once per switch. Example: ClusterReject with host h, then switchUms
                // stores h and disconnects, then this branch connects to h with isReconnect false
                // because disconnect() reset it.
                if (switchUmsHost != null) {
                    umsAdapter.setUmsUrlForHost(switchUmsHost);
                    connect();
                } else if (!disconnected) {
                    disconnected = true;
                    for (UmsClientListener listener : listenerSet) {
                        listener.onDisconnected();
                    }
                }
            }
        }

        @Override
        public void onMessage(InboundUmsMessage msg) {
            if (msg instanceof InboundUmsMessage.Ping) {
                handlePing((InboundUmsMessage.Ping) msg);
            } else if (msg instanceof InboundUmsMessage.RejectBase) {
                // Flag first, so the onDisconnected that follows the reject's disconnect() reports
                // nothing and listeners see only onReject or the host switch.
                disconnected = true;
                if (msg instanceof InboundUmsMessage.Reject) {
                    handleReject((InboundUmsMessage.Reject) msg);
                } else if (msg instanceof InboundUmsMessage.InternalReject) {
                    handleInternalReject((InboundUmsMessage.InternalReject) msg);
                }
            } else if (msg instanceof InboundUmsMessage.ModuleInfoUpdate) {
                // An unresolved reject module ends the connection as a reject does.
                if (handleModuleInfoUpdates((InboundUmsMessage.ModuleInfoUpdate) msg)) {
                    disconnected = true;
                }
            }
        }

        @Override
        public void onConnectionError() {
            logger.debug("onConnectionError");
            // Only the first error or end of this connection is reported; later errors are only
            // logged.
            if (!disconnected) {
                disconnected = true;
                for (UmsClientListener listener : listenerSet) {
                    listener.onConnectionError();
                }
                // Drops the connection and clears isReconnect; the URL is then rebuilt from
                // umsHostBuilder, so the next connect() goes to a freshly built host rather than
                // one set by a cluster switch.
                disconnect();

                umsAdapter.setUmsUrlForHost(umsHostBuilder.buildUmsHost());
            } else {
                logger.debug("onConnectionError ignored");
            }
        }

        @Override
        public void onMessageParseError(String message, Exception parseException) {
            // This listener only logs the failure and changes no state.
            logger.error("Could not decode message: {}", message, parseException);
        }
    }

    /**
     * For one connection, listeners receive at most one of onDisconnected and onConnectionError,
     * and neither after onReject.
     */
    public interface UmsClientListener {

        /**
         * isReconnect is true when the connection came from reconnect().
         */
        void onConnected(boolean isReconnect);

        void onDisconnected();

        void onConnectionError();

        /**
         * Called after the client has already disconnected.
         */
        void onReject(InboundUmsMessage.Reject reject);

    }

    /**
     * The pong echoes the ping's timestamp. A ping that the closing socket still delivers after
     * disconnect() goes unanswered.
     */
    private synchronized void handlePing(InboundUmsMessage.Ping ping) {
        sendOutboundUmsMessage(new OutboundUmsMessage.Pong(ping.timestamp));
    }

    /**
     * Disconnects before notifying, so a listener that reconnects from onReject starts from a
     * closed connection.
     */
    private synchronized void handleReject(InboundUmsMessage.Reject reject) {
        logger.debug("Received reject: {}", reject);
        disconnect();
        for (UmsClientListener listener : listenerSet) {
            listener.onReject(reject);
        }
    }

    private void handleInternalReject(InboundUmsMessage.InternalReject reject) {
        // Only a ClusterReject is handled, by moving to its host; any other InternalReject raises
        // UnsupportedOperationException out of onMessage.
        if (reject instanceof InboundUmsMessage.ClusterReject) {
            InboundUmsMessage.ClusterReject clusterReject = (InboundUmsMessage.ClusterReject) reject;
            switchUms(clusterReject.name, clusterReject.host);
        } else {
            throw new UnsupportedOperationException(
                    String.format(Locale.US, "Unexpected InternalReject: %s", reject)
            );
        }
    }

    /**
     * The host is stored before disconnect() so that onDisconnected finds it and connects there.
     */
    private synchronized void switchUms(String name, String host) {
        logger.info("Switching UMS to {}: {}", name, host);
        switchUmsHost = host;
        disconnect();
    }

    /**
     * True only for RejectModule instances, false for null; used to list the regular modules that
     * a reject causes to be ignored.
     */
    private final Predicate<InboundUmsMessage.ModuleInfo> isRejectModule =
            new Predicate<InboundUmsMessage.ModuleInfo>() {
                @Override
                public boolean apply(@Nullable InboundUmsMessage.ModuleInfo moduleInfo) {
                    return moduleInfo instanceof InboundUmsMessage.RejectModule;
                }
            };

    /**
     * Maps a RejectModule to its Reject and every other module, null included, to absent.
     */
    private final Function<InboundUmsMessage.ModuleInfo,
            Optional<InboundUmsMessage.Reject>> toReject =
            new Function<InboundUmsMessage.ModuleInfo,
                    Optional<InboundUmsMessage.Reject>>() {
                @Override
                public Optional<InboundUmsMessage.Reject> apply(
                        @Nullable InboundUmsMessage.ModuleInfo moduleInfo
                ) {
                    if (moduleInfo instanceof InboundUmsMessage.RejectModule) {
                        return Optional.of(((InboundUmsMessage.RejectModule) moduleInfo).getReject());
                    }
                    return Optional.absent();
                }
            };

    /**
     * Keyed by exact class: resolvedReject looks up reject.getClass(), so only AgeLock itself, not
     * a subclass, finds a resolver.
     */
    private final Map<Class<? extends InboundUmsMessage.Reject>, RejectResolver<?>> rejectResolvers =
            UnmodifiableMap.<Class<? extends InboundUmsMessage.Reject>, RejectResolver<?>>builder().put(
                    InboundUmsMessage.AgeLock.class,
                    new RejectResolver<InboundUmsMessage.AgeLock>() {
                        @Override
                        public boolean tryResolve(InboundUmsMessage.AgeLock ageLock) {
                            // Needs a birth date and checks it against today's date; without
                            // setBirthDate every AgeLock stays unresolved and ends the connection.
                            return birthDate != null && ageLock.validate(birthDate, LocalDate.now());
                        }
                    }
            ).build();

    private final Predicate<InboundUmsMessage.Reject> resolvedReject =
            new Predicate<InboundUmsMessage.Reject>() {
                @Override
                public boolean apply(@Nullable InboundUmsMessage.Reject reject) {
                    // A null reject is an error rather than an unresolved reject.
                    if (reject == null) {
                        throw new IllegalArgumentException();
                    }
                    @SuppressWarnings("unchecked") RejectResolver<InboundUmsMessage.Reject> rejectResolver =
                            (RejectResolver<InboundUmsMessage.Reject>) rejectResolvers.get(reject.getClass());
                    // No resolver means the reject cannot be cleared locally, so it counts as
                    // unresolved.
                    if (rejectResolver == null) {
                        logger.warn("Could not find resolver for {}", reject);
                        return false;
                    }
                    return rejectResolver.tryResolve(reject);
                }
            };

    /**
     * If any reject module can't be resolved locally, the whole update is dropped and only the
     * first unresolved reject is handled. Otherwise disabled types are handled first. Then every
     * entry, resolved reject modules included, goes to its subscribers. Returns true when a reject
     * was handled.
     */
    private boolean handleModuleInfoUpdates(
            InboundUmsMessage.ModuleInfoUpdate moduleInfoUpdate) {

        // toReject yields a Reject only for reject modules, so regular modules contribute nothing
        // here.
        Collection<InboundUmsMessage.Reject> rejects = Collections.unmodifiableCollection(
                UnmodifiableMap.collectByValue(moduleInfoUpdate.moduleInfo, toReject).values()
        );

        // Example: an AgeLock with a valid birth date is resolved and drops out here; the same
        // AgeLock with no birth date stays and ends the connection below.
        Collection<InboundUmsMessage.Reject> unresolvedRejects =
                filterNotResolvedRejects(rejects);

        if (!unresolvedRejects.isEmpty()) {
            Set<ModuleInfoType<?>> regularModules =
                    filterNotRejects(moduleInfoUpdate.moduleInfo).keySet();
            logger.debug("Received reject modules. Ignoring regular modules: {}",
                    regularModules);

            Iterator<InboundUmsMessage.Reject> rejectIterator = unresolvedRejects.iterator();
            // The collection is non-empty here, so next() returns an element; any further rejects
            // are only logged.
            InboundUmsMessage.Reject reject = rejectIterator.next();
            if (rejectIterator.hasNext()) {
                logger.warn("Received several reject modules. Ignoring the following: {}",
                        UnmodifiableSet.copyOf(rejectIterator));
            }
            // handleReject disconnects and notifies listeners; onMessage sets its disconnected
            // flag from the true result.
            handleReject(reject);
            return true;
        } else {
            // Disabled types go first, so a type that is both disabled and present in moduleInfo
            // is disabled and then updated.
            for (ModuleInfoType<?> type : moduleInfoUpdate.disabled) {
                moduleDisabled(type);
            }
            for (Map.Entry<ModuleInfoType<?>, InboundUmsMessage.ModuleInfo> entry :
                    moduleInfoUpdate.moduleInfo.entrySet()) {
                ModuleInfoType<?> type = entry.getKey();
                InboundUmsMessage.ModuleInfo module = entry.getValue();
                moduleUpdated(type, module);
            }
            return false;
        }
    }

    /**
     * The cast relies on the type key matching the listener's type as paired in subscribe();
     * listeners get the module while the monitor is held.
     */
    private synchronized <T extends InboundUmsMessage.ModuleInfo> void moduleUpdated(
            ModuleInfoType<?> type, T module
    ) {
        logger.debug("Updating module: {}: {}", type, module);
        if (moduleInfoListeners.containsKey(type)) {
            for (ModuleInfoListener<?> listener : moduleInfoListeners.get(type)) {
                @SuppressWarnings("unchecked")
                ModuleInfoListener<T> l = (ModuleInfoListener<T>) listener;
                l.onModuleInfo(module);
            }
        }
    }

    /**
     * Types with no subscriber are skipped silently.
     */
    private synchronized <T extends InboundUmsMessage.ModuleInfo> void moduleDisabled(
            ModuleInfoType<T> type
    ) {
        logger.debug("Disabling module: {}", type);
        if (moduleInfoListeners.containsKey(type)) {
            for (ModuleInfoListener<?> listener : moduleInfoListeners.get(type)) {
                listener.onModuleDisabled();
            }
        }
    }

    /**
     * Keeps the rejects that resolvedReject cannot clear, in input order; an empty input gives an
     * empty result.
     */
    private Collection<InboundUmsMessage.Reject> filterNotResolvedRejects(
            Collection<InboundUmsMessage.Reject> unfiltered
    ) {
        Collection<InboundUmsMessage.Reject> filtered = new LinkedList<>();
        for (InboundUmsMessage.Reject reject : unfiltered) {
            if (!resolvedReject.apply(reject)) {
                filtered.add(reject);
            }
        }
        return Collections.unmodifiableCollection(filtered);
    }

    /**
     * Builds a new map of the non-reject entries; only its key set is used, for the log line.
     */
    private Map<ModuleInfoType<?>, InboundUmsMessage.ModuleInfo> filterNotRejects(
            Map<ModuleInfoType<?>, InboundUmsMessage.ModuleInfo> unfiltered
    ) {
        Map<ModuleInfoType<?>, InboundUmsMessage.ModuleInfo> filtered = new HashMap<>();
        for (Map.Entry<ModuleInfoType<?>, InboundUmsMessage.ModuleInfo> entry : unfiltered.entrySet()) {
            if (!isRejectModule.apply(entry.getValue())) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(filtered);
    }

}
