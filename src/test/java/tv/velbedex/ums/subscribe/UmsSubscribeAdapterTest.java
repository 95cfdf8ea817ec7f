/*
 * Tests UmsSubscribeAdapter, which carries one connection as a subchannel over a shared tunnel.
 * The test's Tunnel acts as both provider and connection, and it records get, release, unsubscribe
 * and sent messages in calls. Every inbound tunnel message is fed to every adapter, so each
 * adapter must pick out its own subscribe response by request id and its messages by subchannel
 * id.
 */
package tv.velbedex.ums.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import quince.Optional;

import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.OutboundUmsMessage;
import tv.velbedex.ums.StandInUms;
import tv.velbedex.ums.UmsAdapter;
import tv.velbedex.ums.UmsConnection;
import tv.velbedex.ums.json.JsonUmsMessageFormat;

/**
 * Routing on a tunnel that all adapters hear: each response and message reaches only the adapter of
 * its request or subchannel.
 */
class UmsSubscribeAdapterTest {

    private final Tunnel tunnel = new Tunnel();

    /**
     * A connected tunnel of the test's own, recording what the adapters ask of it.
     */
    private static final class Tunnel implements TunneledUmsConnection, TunneledUmsConnectionProvider {
        final List<Object> calls = new CopyOnWriteArrayList<>();
        /**
         * Shared by subscribes and unsubscribes: the two adapters' subscribes take 0 and 1, so the
         * later unsubscribe gets 2, the request id the UnsubscribeResponse carries.
         */
        int nextRequestId;

        @Override
        public TunneledUmsConnection get(String umsHost, Listener listener) {
            // For the host r5-1-42-channel-live.localhost, the adapter asks for live.localhost.
            calls.add("get " + umsHost);
            return this;
        }

        @Override
        public void release(String umsHost, Listener listener) {
            calls.add("release " + umsHost);
        }

        @Override
        public boolean isTunnelConnected() {
            return true;
        }

        /**
         * When set, hears the answer to a subscribe before the subscribe returns.
         */
        volatile UmsSubscribeAdapter answeredAtOnce;

        @Override
        public int connectSubChannel(OutboundUmsMessage.Connect connect) {
            // Does not log anything. When answeredAtOnce is set, a second thread delivers a
            // success for this request id with subchannel 20, and this call waits up to 200 ms for
            // it, so the answer can arrive before the adapter has the id back.
            final int requestId = nextRequestId++;
            if (answeredAtOnce != null) {
                Thread answer = new Thread(() -> answeredAtOnce.onMessage(new SubscribeResponse(true, requestId,
                        Optional.of(20), Optional.<String>absent(), Optional.<String>absent())));
                answer.start();
                try {
                    answer.join(200);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return requestId;
        }

        @Override
        public int disconnectSubChannel(int subChannelId) {
            calls.add("unsubscribe " + subChannelId);
            return nextRequestId++;
        }

        @Override
        public void sendUmsMessage(int subChannelId, JsonElement message) {
            calls.add(subChannelId + " " + message);
        }
    }

    private static final class Events implements UmsAdapter.AdapterListener {
        final List<Object> events = new CopyOnWriteArrayList<>();
        UmsConnection connection;

        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onMessage(InboundUmsMessage message) {
            events.add(message);
        }

        @Override
        public void onConnectionError() {
            events.add("error");
        }

        @Override
        public void onConnectionOpened(UmsConnection connection) {
            this.connection = connection;
            connection.send(new OutboundUmsMessage.Connect(StandInUms.live(42), StandInUms.CONFIG));
        }

        @Override
        public void onMessageParseError(String messageJson, Exception ex) {
            events.add("parse error");
        }
    }

    /**
     * The host is set before connect, so the get logged during connect names the tunnel host.
     */
    private UmsSubscribeAdapter adapter(Events events) {
        UmsSubscribeAdapter adapter = new UmsSubscribeAdapter(tunnel, new JsonUmsMessageFormat());
        adapter.setUmsUrlForHost("r5-1-42-channel-live.localhost");
        adapter.connect(events);
        return adapter;
    }

    /**
     * Feeds the same message to both adapters, the way a shared tunnel would.
     */
    private static void toBoth(InboundSubscribeMessage message, UmsSubscribeAdapter a, UmsSubscribeAdapter b) {
        a.onMessage(message);
        b.onMessage(message);
    }

    @Test
    void responsesAndMessagesReachOnlyTheirOwnAdapter() {
        Events first = new Events();
        Events second = new Events();
        UmsSubscribeAdapter a = adapter(first);
        UmsSubscribeAdapter b = adapter(second);
        assertEquals(List.of("get live.localhost", "get live.localhost"), tunnel.calls);

        // The response for request 1 goes to b, giving it subchannel 11; the one for request 0
        // gives a subchannel 10. The ping on 11 reaches only second, and the one on subchannel 12
        // belongs to neither adapter and is dropped.
        toBoth(new SubscribeResponse(true, 1, Optional.of(11), Optional.<String>absent(), Optional.<String>absent()), a, b);
        toBoth(new SubscribeResponse(true, 0, Optional.of(10), Optional.<String>absent(), Optional.<String>absent()), a, b);
        toBoth(new SubscribeMessage(null, 11, JsonParser.parseString("{\"cmd\":\"ping\",\"args\":[5]}")), a, b);
        toBoth(new SubscribeMessage(null, 12, JsonParser.parseString("{\"cmd\":\"ping\",\"args\":[6]}")), a, b);
        second.connection.send(new OutboundUmsMessage.Playing(true));
        // a's disconnect unsubscribes subchannel 10, and the response to request 2 makes a release
        // the tunnel host and report disconnected.
        first.connection.disconnect();
        toBoth(new UnsubscribeResponse(true, Optional.of(2), Optional.of(10), Optional.<String>absent(), Optional.<String>absent()), a, b);

        assertEquals(List.of("connected", "disconnected"), first.events);
        assertEquals(List.of("connected", new InboundUmsMessage.Ping(5L)), second.events);
        assertEquals(List.of("11 {\"cmd\":\"playing\",\"args\":[true]}", "unsubscribe 10", "release live.localhost"),
                tunnel.calls.subList(2, 5));
    }

    @Test
    void aSubscribeAnsweredBeforeItsSendReturnsStillConnects() throws Exception {
        Events events = new Events();
        UmsSubscribeAdapter adapter = new UmsSubscribeAdapter(tunnel, new JsonUmsMessageFormat());
        tunnel.answeredAtOnce = adapter;
        adapter.connect(events);
        // The success arrives while connectSubChannel is still running, yet the adapter still
        // reports connected exactly once.
        Thread.sleep(300);
        assertEquals(List.of("connected"), events.events);
    }

    @Test
    void aFailedSubscribeDisconnectsItsAdapterOnly() {
        Events first = new Events();
        Events second = new Events();
        UmsSubscribeAdapter a = adapter(first);
        UmsSubscribeAdapter b = adapter(second);

        // A failed response to request 0 disconnects only a; b, still waiting on request 1, hears
        // nothing.
        toBoth(new SubscribeResponse(false, 0, Optional.<Integer>absent(), Optional.of("invalidRequest"), Optional.of("no")), a, b);
        assertEquals(List.of("disconnected"), first.events);
        assertEquals(List.of(), second.events);
    }
}
