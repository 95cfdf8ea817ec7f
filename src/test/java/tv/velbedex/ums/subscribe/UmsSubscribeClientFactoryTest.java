/*
 * Checks UmsSubscribeClientFactory against the local UMS server that StandInUms.server() starts,
 * reading the server's printed lines through hear and HEARD and each client's events through a
 * Recorder. Clients for different content share one /1/subscribe socket per host, each on its own
 * subchannel. With FixedTimeoutTunnelDisposePolicy the socket outlives its last client, while the
 * factory built without a policy closes it with that client. A reconnect opens a fresh subchannel,
 * and a tunnel whose connect failed is built again for the next client.
 */
package tv.velbedex.ums.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tv.velbedex.ums.StandInUms.CONFIG;
import static tv.velbedex.ums.StandInUms.HEARD;
import static tv.velbedex.ums.StandInUms.USER_AGENT;
import static tv.velbedex.ums.StandInUms.hear;
import static tv.velbedex.ums.StandInUms.hosts;
import static tv.velbedex.ums.StandInUms.live;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.ModuleInfoType;
import tv.velbedex.ums.StandInUms;
import tv.velbedex.ums.StandInUms.Recorder;
import tv.velbedex.ums.UmsClient;
import tv.velbedex.ums.UmsHostBuilder;

/**
 * Clients that share a subscribe tunnel, made by UmsSubscribeClientFactory, against the stand-in
 * UMS server.
 */
class UmsSubscribeClientFactoryTest {

    /**
     * Runs the dispose timers of FixedTimeoutTunnelDisposePolicy; shutdownNow in stop cancels a
     * pending timer so it cannot close a tunnel during the next test.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    @AfterEach
    void stop() {
        executor.shutdownNow();
    }

    /**
     * The recorder listens to meta and allViewers before connect, so the moduleInfo that the
     * server sends right after the subscribe is not missed.
     */
    private static UmsClient client(UmsSubscribeClientFactory factory, ContentDescriptor content, Recorder recorder) {
        UmsClient client = factory.create(content, hosts(content), CONFIG, recorder);
        recorder.listenTo(client, ModuleInfoType.meta).listenTo(client, ModuleInfoType.allViewers);
        client.connect();
        return client;
    }

    @Test
    void clientsShareOneTunnelPerHostUntilItIsDisposed() throws Exception {
        StandInUms.server();
        UmsSubscribeClientFactory factory = new UmsSubscribeClientFactory(USER_AGENT,
                new FixedTimeoutTunnelDisposePolicy(executor, 2, TimeUnit.SECONDS));
        Recorder live = new Recorder();
        Recorder recorded = new Recorder();
        UmsClient first = client(factory, live(42), live);
        // Recorded content id 7 differs from the live client's content, yet the single "socket
        // opened" check below shows that both clients ride the same tunnel.
        UmsClient second = client(factory, new ContentDescriptor(7, ContentType.RECORDED), recorded);

        assertEquals("Rocket launch", live.next(InboundUmsMessage.MetaModule.class).meta.title.get());
        assertEquals("Launch highlights", recorded.next(InboundUmsMessage.MetaModule.class).meta.title.get());
        String socket = hear("socket opened");
        // The tunnel host has the form r<n>-1-live.localhost with path /1/subscribe, rather than a
        // host for each piece of content.
        assertTrue(socket.matches(".*r[0-9]+-1-live\\.localhost/1/subscribe.*"), socket);
        // Two subchannels open, one for each client, on the one socket.
        hear("opened on");
        hear("opened on");
        hear("pong");
        // The server counts both sessions, so the recorded client sees allViewers 2; after the
        // first client leaves, the count drops to 1.
        recorded.expect(new InboundUmsMessage.AllViewersModule(2L));

        first.disconnect();
        live.expect("disconnected");
        recorded.expect(new InboundUmsMessage.AllViewersModule(1L));

        second.disconnect();
        recorded.expect("disconnected");
        // made again within the dispose timeout: the tunnel is reused
        UmsClient again = client(factory, live(42), live);
        live.expect("connected");
        again.disconnect();
        live.expect("disconnected");
        // The reused socket gets a fresh subchannel, which closes again when this client
        // disconnects, while the socket itself closes only after that.
        hear("opened on");
        hear("closed on");
        hear("socket closed");
        // Exactly one socket was opened over the whole run; HEARD is printed if the check fails.
        assertEquals(1, HEARD.stream().filter(line -> line.contains("socket opened")).count(), HEARD.toString());
    }

    @Test
    void theImmediatePolicyClosesTheTunnelWithItsLastClient() throws Exception {
        StandInUms.server();
        Recorder recorder = new Recorder();
        UmsClient client = client(new UmsSubscribeClientFactory(USER_AGENT), live(42), recorder);
        recorder.expect("connected");
        client.disconnect();
        recorder.expect("disconnected");
        // No timer is involved: the socket closes as soon as its only client disconnects.
        hear("socket closed");
    }

    @Test
    void aReconnectedClientSubscribesAgainAndUnsubscribesItsNewSubchannel() throws Exception {
        StandInUms.server();
        Recorder recorder = new Recorder();
        UmsClient client = client(new UmsSubscribeClientFactory(USER_AGENT), live(42), recorder);
        recorder.expect("connected");
        hear("opened on");
        // The reconnect sends a new subscribe with reconnecting true, which brings a fresh
        // MetaModule and a new subchannel number.
        client.reconnect();
        recorder.expect("reconnected");
        recorder.next(InboundUmsMessage.MetaModule.class);
        String opened = hear("opened on");
        hear("reconnecting true");
        client.disconnect();
        recorder.expect("disconnected");
        // The unsubscribe must name the newest subchannel; for example "subscribe: subchannel 2
        // opened on H" is expected back as "unsubscribe: subchannel 2 closed on H".
        assertEquals("un" + opened.replace("opened", "closed"), hear("closed on"));
        hear("socket closed");
    }

    @Test
    void aTunnelWhoseConnectFailedIsTriedAgainForTheNextClient() throws Exception {
        // No server is started, and nohost.invalid never resolves, so every connect ends in an
        // error.
        UmsSubscribeClientFactory factory = new UmsSubscribeClientFactory(USER_AGENT,
                new FixedTimeoutTunnelDisposePolicy(executor, 2, TimeUnit.SECONDS));
        // The second pass proves that the factory builds a new tunnel instead of keeping the
        // failed one.
        for (int i = 0; i < 2; i++) {
            Recorder recorder = new Recorder();
            factory.create(live(42), new UmsHostBuilder().setUmsBaseHost("nohost.invalid").setContentDescriptor(live(42)),
                    CONFIG, recorder).connect();
            recorder.expect("error");
            // the failed socket's close follows its error
            Thread.sleep(300);
        }
    }
}
