/*
 * Drives UmsClient through an adapter the test controls, so each test calls the captured
 * AdapterListener by hand to open a connection, deliver inbound messages or report a loss. It then
 * checks two logs: what the client sent or asked of the adapter, and what the Recorder heard. The
 * client and its host builder are built from the same content descriptor, so the hosts chosen
 * after a redirect or an error can be matched by pattern. ChannelInfoClient and StreamStatClient
 * run their timers on the one-thread executor, and the tests wait those timers out with sleeps.
 */
package tv.velbedex.ums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import quince.Optional;
import quince.UnmodifiableMap;
import quince.UnmodifiableSet;

import tv.velbedex.ums.StandInUms.Recorder;

/**
 * The client's rules for locks, rejects, pings, redirects, retries and stats, through UmsClient
 * with an adapter of the test's own that records what the client does and lets the test play the
 * connection's part.
 */
class UmsClientRulesTest {

    /**
     * JUnit builds a fresh instance for each test method, so every test starts with an empty
     * adapter log, an empty recorder and a client that has not yet connected.
     */
    private final FakeAdapter adapter = new FakeAdapter();
    private final Recorder recorder = new Recorder();
    private final UmsHostBuilder hosts = StandInUms.hosts(StandInUms.live(42));
    private final UmsClient client = new UmsClient(adapter, hosts, StandInUms.CONFIG, StandInUms.live(42), recorder);
    /**
     * One thread serves both the retry and the stats timers; shutdownNow in stop cancels anything
     * a test leaves scheduled.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    @AfterEach
    void stop() {
        executor.shutdownNow();
    }

    /**
     * connect only keeps the listener, so no connection exists until the test calls open, and each
     * host the client picks is appended to hosts in order. The copy-on-write lists let executor
     * threads append while the test reads.
     */
    private static final class FakeAdapter implements UmsAdapter {
        final List<String> hosts = new CopyOnWriteArrayList<>();
        final List<Object> sent = new CopyOnWriteArrayList<>();
        /**
         * Replaced on every connect, so a test holding an older listener can tell that a new
         * connection began; volatile so that timer threads see the latest one.
         */
        volatile AdapterListener listener;

        @Override
        public void connect(AdapterListener listener) {
            this.listener = listener;
        }

        @Override
        public UmsAdapter setUmsUrlForHost(String host) {
            hosts.add(host);
            return this;
        }

        /**
         * Call only after connect has set listener. The connection it hands over just records each
         * message in sent, with the string "disconnect" marking a disconnect.
         */
        void open() {
            listener.onConnectionOpened(new UmsConnection() {
                @Override
                public void send(OutboundUmsMessage message) {
                    sent.add(message);
                }

                @Override
                public void disconnect() {
                    sent.add("disconnect");
                }
            });
        }
    }

    /**
     * Builds an update that disables chat and carries a viewer count of 3 plus an age lock of the
     * given years, so a test can see whether anything besides the lock gets through.
     */
    private static InboundUmsMessage.ModuleInfoUpdate ageLocked(int minimumAge) {
        return new InboundUmsMessage.ModuleInfoUpdate(UnmodifiableSet.<ModuleInfoType<?>>of(ModuleInfoType.chat),
                UnmodifiableMap.<ModuleInfoType<?>, InboundUmsMessage.ModuleInfo>builder()
                        .put(ModuleInfoType.viewers, new InboundUmsMessage.ViewersModule(3L))
                        .put(ModuleInfoType.ageLock, new InboundUmsMessage.AgeLockModule(
                                new InboundUmsMessage.AgeLock(Years.years(minimumAge))))
                        .build());
    }

    @Test
    void ageLockLimits() {
        // The year form counts whole years up to today: a birth date exactly 18 years before today
        // passes, and one a day later fails.
        InboundUmsMessage.AgeLock age = new InboundUmsMessage.AgeLock(Years.years(18));
        LocalDate today = new LocalDate(2026, 12, 17);
        assertTrue(age.validate(new LocalDate(2008, 12, 17), today));
        assertFalse(age.validate(new LocalDate(2008, 12, 18), today));
        // Even a zero-year lock rejects someone born today.
        assertFalse(new InboundUmsMessage.AgeLock(Years.ZERO).validate(today, today));

        // The date form compares the birth date with a fixed latest date: that date itself passes,
        // and the day after fails.
        InboundUmsMessage.AgeLock date = new InboundUmsMessage.AgeLock(new LocalDate(2008, 1, 1));
        assertTrue(date.validate(new LocalDate(2008, 1, 1), today));
        assertFalse(date.validate(new LocalDate(2008, 1, 2), today));

        // With neither a date nor a year count set, validate throws instead of answering.
        assertThrows(IllegalStateException.class, () -> new InboundUmsMessage.AgeLock(
                Optional.<LocalDate>absent(), Optional.<Years>absent()).validate(today, today));
    }

    @Test
    void anUnresolvedAgeLockDropsTheWholeUpdate() {
        // listenTo returns the recorder, so subscriptions chain; both viewers and chat are heard
        // here.
        recorder.listenTo(client, ModuleInfoType.viewers).listenTo(client, ModuleInfoType.chat);
        client.connect();
        adapter.open();
        adapter.listener.onMessage(ageLocked(18));

        // Without a birth date, listeners get only the AgeLock, ahead of the disabled chat and the
        // viewer count, and the client disconnects.
        assertEquals(List.of(new InboundUmsMessage.AgeLock(Years.years(18))), recorder.all);
        assertEquals("disconnect", adapter.sent.get(adapter.sent.size() - 1));

        // Once a birth date far more than 18 years back is set, the same update passes: chat's
        // disablement lands at index 1 and the viewer count at index 2, after the first AgeLock.
        client.setBirthDate(new LocalDate(1990, 1, 1));
        client.connect();
        adapter.open();
        adapter.listener.onMessage(ageLocked(18));
        assertEquals("disabled " + ModuleInfoType.chat, recorder.all.get(1));
        assertEquals(new InboundUmsMessage.ViewersModule(3L), recorder.all.get(2));
    }

    @Test
    void aRejectEndsTheConnectionAndSilencesItsLaterLoss() {
        client.connect();
        adapter.open();
        adapter.listener.onMessage(new InboundUmsMessage.HashLock("hash", "https://example.localhost"));
        adapter.listener.onDisconnected();
        adapter.listener.onConnectionError();

        // The HashLock reaches the listener once, and the later onDisconnected and
        // onConnectionError add no events of their own.
        assertEquals(List.of(new InboundUmsMessage.HashLock("hash", "https://example.localhost")), recorder.all);
        assertEquals("disconnect", adapter.sent.get(adapter.sent.size() - 1));
    }

    @Test
    void pingsAreAnsweredWhileConnectedAndALatePingIsNoError() {
        client.connect();
        adapter.open();
        adapter.listener.onMessage(new InboundUmsMessage.Ping(5L));
        // Index 1 because open makes the client send its Connect first; the Pong echoes the ping's
        // value of 5.
        assertEquals(new OutboundUmsMessage.Pong(5L), adapter.sent.get(1));

        client.disconnect();
        adapter.listener.onMessage(new InboundUmsMessage.Ping(6L));
        adapter.listener.onDisconnected();
        assertEquals(List.of("disconnected"), recorder.all);
        // After disconnect, Ping 6 gets no Pong and the late onDisconnected yields a single
        // "disconnected". The only thing added to sent after the Pong is the disconnect.
        assertEquals(List.of("disconnect"), adapter.sent.subList(2, adapter.sent.size()));
    }

    @Test
    void aClusterRejectReconnectsToItsHostAndAnErrorResetsTheHost() {
        client.connect();
        adapter.open();
        UmsAdapter.AdapterListener first = adapter.listener;
        first.onMessage(new InboundUmsMessage.ClusterReject("edge", "r1-1-42-channel-edge.localhost"));
        first.onDisconnected();

        // The host named in the redirect becomes the second host given to the adapter, and a new
        // listener shows that a new connect began. Listeners hear neither the reject nor the
        // disconnect that follows it.
        assertEquals("r1-1-42-channel-edge.localhost", adapter.hosts.get(1));
        assertTrue(adapter.listener != first, "connected again");
        assertEquals(List.of(), recorder.all);

        // Two errors on the redirected connection make a single "error" event. The third host is
        // built again from the content, matching the channel's live host rather than the edge one.
        adapter.listener.onConnectionError();
        adapter.listener.onConnectionError();
        assertEquals(List.of("error"), recorder.all);
        assertTrue(adapter.hosts.get(2).matches("r[0-9]+-1-42-channel-live\\.localhost"), adapter.hosts.get(2));
    }

    @Test
    void thePlayStateIsRetriedWhileConnectedAndRepeatedAfterAReconnect() throws Exception {
        // The client connects, but the listener is told only of onConnected, so no connection
        // exists yet to send on.
        ChannelInfoClient channelInfo = new ChannelInfoClient(client, executor, Duration.millis(100), 3);
        client.connect();
        // told of the connection before it can send: the first send fails and is retried
        adapter.listener.onConnected();
        channelInfo.channelInfoSendPlaying();
        adapter.open();
        // The sleep leaves room for a retry on the executor. The expected list shows that Playing
        // went out once, after the Connect that open sent.
        Thread.sleep(300);
        assertEquals(List.of(new OutboundUmsMessage.Connect(StandInUms.live(42), StandInUms.CONFIG),
                new OutboundUmsMessage.Playing(true)), adapter.sent);

        // not retried once disconnected
        client.disconnect();
        adapter.listener.onDisconnected();
        channelInfo.channelInfoSendPausing();
        client.connect();
        adapter.open();
        Thread.sleep(300);
        // Pausing was requested while disconnected and never sent. The four entries are Connect,
        // Playing, disconnect and the new Connect.
        assertEquals(4, adapter.sent.size());
        assertEquals(OutboundUmsMessage.Connect.class, adapter.sent.get(3).getClass());

        client.reconnect();
        adapter.open();
        adapter.listener.onConnected();
        // After reconnect, onConnected resends the last state, Playing(false), right after a
        // Connect marked reconnecting, so the pause held back earlier goes out now.
        assertEquals(new OutboundUmsMessage.Playing(false), adapter.sent.get(adapter.sent.size() - 1));
        assertTrue(((OutboundUmsMessage.Connect) adapter.sent.get(adapter.sent.size() - 2)).reconnecting);
    }

    @Test
    void streamStatsBatchBandwidthAndSendOneBufferOrResolutionChangePerPoll() throws Exception {
        client.connect();
        adapter.open();
        // Clearing drops the Connect, so the list checked at the end holds only stats.
        adapter.sent.clear();
        StreamStatClient stats = new StreamStatClient(client, 500, 100, executor);
        stats.startClient("u", null);
        stats.bufferEmpty();
        stats.bufferFilled();
        stats.bandwidthReport(1, 2);
        stats.bandwidthReport(3, 4);
        stats.bufferEmpty();
        stats.videoSizeChanged(640, 360);
        Thread.sleep(700);
        stats.stopClient();

        OutboundUmsMessage.Common empty = new OutboundUmsMessage.Common("u", true, null);
        OutboundUmsMessage.Common resized = new OutboundUmsMessage.Common("u", null, new OutboundUmsMessage.ResolutionReport(640, 360));
        OutboundUmsMessage.Benchmark benchmark = new OutboundUmsMessage.Benchmark(List.of(
                new OutboundUmsMessage.BandwidthReport(1, 2, "u", false), new OutboundUmsMessage.BandwidthReport(3, 4, "u", false)));
        // Three Stats arrive in this order: one buffer-empty report, even though bufferEmpty was
        // called twice with a fill in between; then the resolution change; then one benchmark
        // holding both bandwidth reports in call order. Each report carries the url from
        // startClient, and the null second argument gives false.
        assertEquals(List.of(
                new OutboundUmsMessage.Stats(new OutboundUmsMessage.StatObject(null, empty)),
                new OutboundUmsMessage.Stats(new OutboundUmsMessage.StatObject(null, resized)),
                new OutboundUmsMessage.Stats(new OutboundUmsMessage.StatObject(benchmark, null))), adapter.sent);
    }
}
