package tv.velbedex.ums;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import umsstub.UmsStubServer;

/**
 * Test helper: the stand-in UMS server on port 443, started once for all tests, and a listener that
 * records what a client hears.
 */
public final class StandInUms {

    public static final String USER_AGENT = "UmsClientTest/1.0";
    public static final UmsConfig CONFIG = UmsConfig.createForPlayerSdk(1, 100, null, null, "tests", "100", "today",
            null, null, null, null, null, "rpin.1000000000000001", "abcdefghij:klmnopqrs");

    /**
     * The lines that hear read since server() was last called.
     */
    public static final List<String> HEARD = new CopyOnWriteArrayList<>();

    private static UmsStubServer server;

    private StandInUms() {
    }

    public static synchronized UmsStubServer server() throws Exception {
        if (server == null) {
            server = new UmsStubServer(443, System.getProperty("ums.keyStore"), UmsStubServer.bundledChannels(), 300);
            server.start();
            hear("stand-in UMS listening");
        }
        server.heard.clear();
        HEARD.clear();
        return server;
    }

    /**
     * Stops the server, so that connections are refused until the next call of server().
     */
    public static synchronized void stop() throws InterruptedException {
        server.stop(1000);
        server = null;
    }

    public static ContentDescriptor live(long id) {
        return new ContentDescriptor(id, ContentType.LIVE);
    }

    public static UmsHostBuilder hosts(ContentDescriptor content) {
        return new UmsHostBuilder().setUmsBaseHost("localhost").setContentDescriptor(content);
    }

    /**
     * Waits for the next line the server prints that contains the given text.
     */
    public static String hear(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        String line;
        do {
            line = server.heard.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line != null) {
                HEARD.add(line);
            }
        } while (line != null && !line.contains(text));
        assertNotNull(line, "the server did not print: " + text);
        return line;
    }

    /**
     * Records connection events as strings, rejects and modules as they are, and disabled modules as
     * "disabled" and the type.
     */
    public static final class Recorder implements UmsClient.UmsClientListener {

        public final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        /**
         * Every event, also those that next and expect passed over.
         */
        public final List<Object> all = new CopyOnWriteArrayList<>();

        public <T extends InboundUmsMessage.ModuleInfo> Recorder listenTo(UmsClient client, final ModuleInfoType<T> type) {
            client.subscribe(type, new ModuleInfoListener<T>() {
                @Override
                public void onModuleInfo(T moduleInfo) {
                    record(moduleInfo);
                }

                @Override
                public void onModuleDisabled() {
                    record("disabled " + type);
                }
            });
            return this;
        }

        /**
         * The next event of the given class, passing over the others.
         */
        public <T> T next(Class<T> type) throws InterruptedException {
            Object event;
            do {
                event = events.poll(5, TimeUnit.SECONDS);
            } while (event != null && !type.isInstance(event));
            assertNotNull(event, "no " + type.getSimpleName() + " event");
            return type.cast(event);
        }

        /**
         * Waits for the given event, passing over the others.
         */
        public void expect(Object expected) throws InterruptedException {
            Object event;
            do {
                event = events.poll(5, TimeUnit.SECONDS);
            } while (event != null && !event.equals(expected));
            assertNotNull(event, "no event " + expected);
        }

        private void record(Object event) {
            all.add(event);
            events.add(event);
        }

        @Override
        public void onConnected(boolean isReconnect) {
            record(isReconnect ? "reconnected" : "connected");
        }

        @Override
        public void onDisconnected() {
            record("disconnected");
        }

        @Override
        public void onConnectionError() {
            record("error");
        }

        @Override
        public void onReject(InboundUmsMessage.Reject reject) {
            record(reject);
        }
    }
}
