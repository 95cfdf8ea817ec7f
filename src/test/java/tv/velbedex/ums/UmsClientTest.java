/*
 * Runs UmsClient end to end over its real adapter against the server that StandInUms.server starts
 * before each test. The Recorder shows what listeners heard, in order, and hear reads back what
 * the server received. Each client made through client is kept so teardown can disconnect it, and
 * the two-thread executor runs the ChannelInfoClient and StreamStatClient timers. The channel
 * number picks how the server behaves: 42 opens, 43 asks for a password, 99 does not exist, 44 is
 * age locked and 45 redirects to another cluster.
 */
package tv.velbedex.ums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tv.velbedex.ums.StandInUms.CONFIG;
import static tv.velbedex.ums.StandInUms.USER_AGENT;
import static tv.velbedex.ums.StandInUms.hear;
import static tv.velbedex.ums.StandInUms.hosts;
import static tv.velbedex.ums.StandInUms.live;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.ums.StandInUms.Recorder;

/**
 * A direct connection, through UmsClient and the real UmsGeishaAdapter, against the
 * stand-in UMS server.
 */
class UmsClientTest {

    private final Recorder recorder = new Recorder();
    private final List<UmsClient> clients = new ArrayList<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    @BeforeEach
    void startServer() throws Exception {
        StandInUms.server();
    }

    @AfterEach
    void disconnect() {
        for (UmsClient client : clients) {
            client.disconnect();
        }
        executor.shutdownNow();
    }

    /**
     * Builds the client without passing an adapter and registers it for teardown.
     */
    private UmsClient client(ContentDescriptor content) {
        UmsClient client = new UmsClient(hosts(content), CONFIG, content, USER_AGENT, recorder);
        clients.add(client);
        return client;
    }

    @Test
    void connectsAndHearsEachSubscribedModule() throws Exception {
        UmsClient client = client(live(42));
        recorder.listenTo(client, ModuleInfoType.meta).listenTo(client, ModuleInfoType.allViewers)
                .listenTo(client, ModuleInfoType.viewers);
        client.connect();

        recorder.expect("connected");
        String connect = hear("connect channel/42");
        // A first connect is sent with reconnecting false.
        assertTrue(connect.contains("reconnecting false"), connect);
        // allViewers comes through as a disabled type, ahead of the meta title and a viewer count
        // of 1.
        recorder.expect("disabled " + ModuleInfoType.allViewers);
        assertEquals("Rocket launch", recorder.next(InboundUmsMessage.MetaModule.class).meta.title.get());
        assertEquals(1L, recorder.next(InboundUmsMessage.ViewersModule.class).count);
    }

    @Test
    void answersPingsWithTheirTimestamp() throws Exception {
        client(live(42)).connect();
        recorder.expect("connected");
        assertTrue(hear("pong").endsWith("as pinged"));
    }

    @Test
    void rejectsEndTheConnectionAndReachTheListener() throws Exception {
        UmsClient locked = client(live(43));
        locked.connect();
        // Without a password, channel 43 gives the listener a PasswordLock, and channel 99 gives a
        // Nonexistent.
        recorder.next(InboundUmsMessage.PasswordLock.class);

        UmsClient missing = client(live(99));
        missing.connect();
        recorder.next(InboundUmsMessage.Nonexistent.class);

        UmsClient opened = client(live(43));
        recorder.listenTo(opened, ModuleInfoType.meta);
        opened.setPassword("secret");
        opened.connect();
        assertEquals("Members only", recorder.next(InboundUmsMessage.MetaModule.class).meta.title.get());
        // Channel 43 is looked up twice: the first match shows no password and the second shows
        // one given, matching the order in which the connects were made.
        assertTrue(hear("connect channel/43").contains("password none"));
        assertTrue(hear("connect channel/99").contains("password none"));
        assertTrue(hear("connect channel/43").contains("password given"));
    }

    @Test
    void ageLockIsResolvedWithTheBirthDateOrTurnedIntoAReject() throws Exception {
        UmsClient noBirthDate = client(live(44));
        recorder.listenTo(noBirthDate, ModuleInfoType.meta);
        noBirthDate.connect();
        // With no birth date set, the age lock reaches the listener as a reject even though only
        // meta was subscribed.
        recorder.next(InboundUmsMessage.AgeLock.class);

        UmsClient adult = client(live(44));
        recorder.listenTo(adult, ModuleInfoType.ageLock).listenTo(adult, ModuleInfoType.meta);
        // A birth date exactly 18 years before today is enough. Meta arrives, and then the
        // AgeLockModule itself, because ageLock was subscribed.
        adult.setBirthDate(LocalDate.now().minusYears(18));
        adult.connect();
        assertEquals("Late show", recorder.next(InboundUmsMessage.MetaModule.class).meta.title.get());
        recorder.next(InboundUmsMessage.AgeLockModule.class);
    }

    @Test
    void followsAClusterRedirectUnseenByListeners() throws Exception {
        UmsClient client = client(live(45));
        recorder.listenTo(client, ModuleInfoType.meta);
        client.connect();

        assertEquals("Served from the edge cluster", recorder.next(InboundUmsMessage.MetaModule.class).meta.title.get());
        assertTrue(hear("reject").contains("\"cluster\""));
        // The server saw the cluster reject go out, and then a second connect naming the edge host
        // from that reject.
        assertTrue(hear("connect channel/45").contains("r1-1-45-channel-edge.localhost"));
        // one onConnected for each socket, and no reject or disconnect
        assertEquals(List.of("connected", "connected"), recorder.all.subList(0, 2));
        assertEquals(InboundUmsMessage.MetaModule.class, recorder.all.get(2).getClass());
    }

    @Test
    void reconnectsAndDisconnects() throws Exception {
        UmsClient client = client(live(42));
        client.connect();
        recorder.expect("connected");

        client.reconnect();
        recorder.expect("disconnected");
        recorder.expect("reconnected");
        // reconnect makes listeners hear disconnected and then reconnected, and the new connect is
        // flagged reconnecting true.
        assertTrue(hear("reconnecting true").contains("connect channel/42"));

        client.disconnect();
        recorder.expect("disconnected");
        // After disconnect, sendOutboundUmsMessage reports failure by returning false.
        assertFalse(client.sendOutboundUmsMessage(new OutboundUmsMessage.Playing(true)));
    }

    @Test
    void reportsAConnectionErrorOnce() throws Exception {
        StandInUms.stop();
        UmsClient client = client(live(42));
        client.connect();
        recorder.expect("error");
        Thread.sleep(300);
        // With the server stopped before connecting, exactly one error is reported, and nothing
        // else arrives in the next 300 ms.
        assertTrue(recorder.events.isEmpty(), recorder.events.toString());
    }

    @Test
    void channelInfoReportsPlayingSeekAndPausingAndRepeatsAfterAReconnect() throws Exception {
        // A recorded content descriptor, channel 7, not a live one.
        UmsClient client = client(new ContentDescriptor(7, ContentType.RECORDED));
        ChannelInfoClient channelInfo = new ChannelInfoClient(client, executor);
        client.connect();
        recorder.expect("connected");

        channelInfo.channelInfoSendPlaying();
        channelInfo.channelInfoSendSeek(Duration.millis(10_500), Duration.standardSeconds(95));
        channelInfo.channelInfoSendPausing();
        hear("playing [true]");
        // A seek of 10,500 ms into 95 s is received as [10,95], whole seconds with the fraction
        // dropped.
        hear("seek [10,95]");
        hear("playing [false]");

        client.reconnect();
        recorder.expect("reconnected");
        // After reconnecting, the last state, paused, is sent again.
        hear("playing [false]");
    }

    @Test
    void streamStatsAreSentOnTheirTimers() throws Exception {
        UmsClient client = client(live(42));
        StreamStatClient stats = new StreamStatClient(client, 400, 100, executor);
        client.connect();
        recorder.expect("connected");

        stats.startClient("https://cdn1.localhost/42.m3u8", "ECDN");
        stats.bandwidthReport(1000, 20);
        stats.bufferFilled();
        stats.bufferEmpty();
        stats.videoSizeChanged(640, 360);
        assertTrue(hear("stats").contains("\"bufempty\":true"));
        assertTrue(hear("stats").contains("\"resolutionReport\":{\"width\":640,\"height\":360}"));
        // Stats go out as buffer empty, then resolution, then bandwidth. The ECDN name passed to
        // startClient shows up as ecdn true, next to the stream URL.
        assertTrue(hear("stats").contains("\"bwrpt\":[{\"size\":1000,\"time\":20,\"url\":\"https://cdn1.localhost/42.m3u8\",\"ecdn\":true}]"));
        stats.stopClient();
    }
}
