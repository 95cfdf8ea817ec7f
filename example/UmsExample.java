/*
 * Runs a command-line player against UMS. main turns the arguments into options and
 * ContentDescriptors, builds one UmsConfig from a file-backed rpin manager, and starts a
 * two-thread scheduler. It then runs either runDirect on the first content or runSubscribe on all
 * of them, and ends the process. Each run drives its clients step by step: PrintingListener prints
 * every connection callback and queues a short event name, and await reads those names so that
 * each step starts only after the one before it has been confirmed or has timed out.
 * FileRpinRsidManager keeps the rpin between runs.
 */
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.ums.ChannelInfoClient;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.ModuleInfoListener;
import tv.velbedex.ums.ModuleInfoType;
import tv.velbedex.ums.StreamStatClient;
import tv.velbedex.ums.UmsClient;
import tv.velbedex.ums.UmsConfig;
import tv.velbedex.ums.UmsHostBuilder;
import tv.velbedex.ums.subscribe.FixedTimeoutTunnelDisposePolicy;
import tv.velbedex.ums.subscribe.UmsSubscribeClientFactory;
import tv.velbedex.ums.util.RpinRsidManager;

/**
 * Example player: connects to UMS for a content, prints what arrives, reports playback, reconnects
 * once and disconnects.
 *
 * Usage: UmsExample [--base-host localhost] [--password P] [--birth-date 2000-01-31]
 *                   [--rpin-file target/rpin] [--subscribe] CONTENT [CONTENT...]
 * CONTENT is a live channel id such as 42, or r and a recorded video id such as r7. With
 * --subscribe, every content goes through one subscribe tunnel.
 */
public class UmsExample {

    /**
     * Used by both run modes: passed to UmsClient in runDirect and to the subscribe factory in
     * runSubscribe.
     */
    private static final String USER_AGENT = "UmsExample/1.0";

    /**
     * Options may come in any order and anywhere among the contents, and a repeated option
     * overwrites the earlier one. A value option given as the last argument makes args[++i] throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        String baseHost = "localhost";
        String password = null;
        LocalDate birthDate = null;
        String rpinFile = "target/rpin";
        boolean subscribe = false;
        List<ContentDescriptor> contents = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--base-host": baseHost = args[++i]; break;
                case "--password": password = args[++i]; break;
                case "--birth-date": birthDate = LocalDate.parse(args[++i]); break;
                case "--rpin-file": rpinFile = args[++i]; break;
                case "--subscribe": subscribe = true; break;
                // Every argument that is not one of the five options is read as content. For
                // example, "r7" becomes id 7 RECORDED and "42" becomes id 42 LIVE. An unknown
                // option such as "--foo" reaches Long.parseLong and throws NumberFormatException.
                default: contents.add(args[i].startsWith("r")
                        ? new ContentDescriptor(Long.parseLong(args[i].substring(1)), ContentType.RECORDED)
                        : new ContentDescriptor(Long.parseLong(args[i]), ContentType.LIVE));
            }
        }
        // Without any content it prints the usage and returns before the rpin file is touched or
        // any thread is started.
        if (contents.isEmpty()) {
            System.err.println("Usage: UmsExample [--base-host localhost] [--password P] [--birth-date 2000-01-31]"
                    + " [--rpin-file target/rpin] [--subscribe] CONTENT [CONTENT...]");
            return;
        }

        // getRpin and getRsidForSession are read once, below, and fixed into the config that every
        // client of this run shares.
        RpinRsidManager ids = new FileRpinRsidManager(Paths.get(rpinFile));
        UmsConfig config = UmsConfig.createForPlayerSdk(1, 100, null, null, "com.example.player", "100",
                "2026-12-17", "Linux", "desktop", null, null, null, ids.getRpin(), ids.getRsidForSession());
        // Two threads are shared by ChannelInfoClient, StreamStatClient and the tunnel dispose
        // policy.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

        // Without --subscribe only the first content is played and any further contents are
        // ignored.
        if (subscribe) {
            runSubscribe(contents, baseHost, config, executor);
        } else {
            runDirect(contents.get(0), baseHost, config, password, birthDate, executor);
        }
        // shutdownNow cancels pending timer tasks, and System.exit ends the process whatever other
        // threads are still running.
        executor.shutdownNow();
        System.exit(0);
    }

    /**
     * Connects one client, sends play and seek states and a short run of stream statistics,
     * reconnects, pauses, and disconnects. Each wait uses PrintingListener.await, so every step
     * waits at most 10 seconds.
     */
    private static void runDirect(ContentDescriptor content, String baseHost, UmsConfig config, String password,
                                  LocalDate birthDate, ScheduledExecutorService executor) throws Exception {
        UmsHostBuilder hosts = new UmsHostBuilder().setUmsBaseHost(baseHost).setContentDescriptor(content);
        PrintingListener listener = new PrintingListener("");
        UmsClient client = new UmsClient(hosts, config, content, USER_AGENT, listener);
        client.setPassword(password);
        client.setBirthDate(birthDate);
        // Module listeners are registered before connect, so they are in place before the first
        // messages can arrive.
        printModules(client, "");
        ChannelInfoClient channelInfo = new ChannelInfoClient(client, executor);
        StreamStatClient stats = new StreamStatClient(client, executor);

        client.connect();
        // a reject, if any, follows soon after the socket opens
        if (!listener.await("connected") || listener.await("rejected", 1)) {
            return;
        }
        channelInfo.channelInfoSendPlaying();
        channelInfo.channelInfoSendSeek(Duration.standardSeconds(10), Duration.standardSeconds(95));
        // The playlist URL embeds contentId.
        stats.startClient("https://cdn1.localhost/live/" + content.contentId + "/playlist.m3u8", "cdn1");
        stats.bufferFilled();
        stats.bandwidthReport(1_500_000, 1_200);
        stats.videoSizeChanged(1280, 720);
        // An empty buffer followed by a full one reports a single rebuffering.
        stats.bufferEmpty();
        stats.bufferFilled();
        // long enough for a ping and for both stats timers
        Thread.sleep(6_000);

        // The result of await is ignored, so the pause is sent even if no reconnect was confirmed
        // within 10 seconds.
        client.reconnect();
        listener.await("reconnected");
        // channelInfo repeats the play state for the reconnect; let that go out before pausing
        Thread.sleep(1_000);
        channelInfo.channelInfoSendPausing();
        Thread.sleep(1_000);
        // Stats are stopped while the client is still connected, and only then is the client
        // disconnected.
        stats.stopClient();
        client.disconnect();
        listener.await("disconnected");
    }

    /**
     * Opens one client per content through a shared factory, disconnects them all, then connects
     * the first content again before the tunnel's 3-second dispose timeout has run out.
     */
    private static void runSubscribe(List<ContentDescriptor> contents, String baseHost, UmsConfig config,
                                     ScheduledExecutorService executor) throws Exception {
        UmsSubscribeClientFactory factory = new UmsSubscribeClientFactory(USER_AGENT,
                new FixedTimeoutTunnelDisposePolicy(executor, 3, TimeUnit.SECONDS));
        List<UmsClient> clients = new ArrayList<>();
        List<PrintingListener> listeners = new ArrayList<>();
        // Each client gets its own listener, prefixed with its id, such as "[42] ", so lines from
        // different contents can be told apart.
        for (ContentDescriptor content : contents) {
            PrintingListener listener = new PrintingListener("[" + content.contentId + "] ");
            UmsClient client = factory.create(content,
                    new UmsHostBuilder().setUmsBaseHost(baseHost).setContentDescriptor(content), config, listener);
            printModules(client, listener.prefix);
            client.connect();
            clients.add(client);
            listeners.add(listener);
        }
        // Waits for each client in turn, up to 10 seconds each, and ignores the results.
        for (PrintingListener listener : listeners) {
            listener.await("connected");
        }
        // the others hear the new allViewers count
        clients.get(0).disconnect();
        Thread.sleep(1_000);
        // The remaining clients disconnect 1 second later, so their messages are not mixed with
        // the allViewers updates.
        for (int i = 1; i < clients.size(); i++) {
            clients.get(i).disconnect();
        }
        Thread.sleep(500);

        // About 0.5 seconds have passed since the last disconnect, well inside the 3-second
        // timeout set on the factory.
        System.out.println("Connecting " + contents.get(0).contentId + " again, within the tunnel's dispose timeout");
        PrintingListener again = new PrintingListener("[" + contents.get(0).contentId + "] ");
        UmsClient client = factory.create(contents.get(0),
                new UmsHostBuilder().setUmsBaseHost(baseHost).setContentDescriptor(contents.get(0)), config, again);
        client.connect();
        again.await("connected");
        // After this disconnect, the 4-second sleep outlasts the 3-second timeout.
        client.disconnect();
        again.await("disconnected");
        // the tunnel closes once the timeout has passed
        Thread.sleep(4_000);
    }

    /**
     * Registers the same printing listener for nine module types, in this fixed order, before the
     * client connects.
     */
    private static void printModules(UmsClient client, String prefix) {
        printModule(client, prefix, ModuleInfoType.stream);
        printModule(client, prefix, ModuleInfoType.cdnConfig);
        printModule(client, prefix, ModuleInfoType.meta);
        printModule(client, prefix, ModuleInfoType.logo);
        printModule(client, prefix, ModuleInfoType.chat);
        printModule(client, prefix, ModuleInfoType.viewers);
        printModule(client, prefix, ModuleInfoType.allViewers);
        printModule(client, prefix, ModuleInfoType.ageLock);
        printModule(client, prefix, ModuleInfoType.broadcastStartTime);
    }

    /**
     * T ties the module type to its listener, so onModuleInfo receives the type's own ModuleInfo
     * class. Both callbacks print the prefix and the type.
     */
    private static <T extends InboundUmsMessage.ModuleInfo> void printModule(UmsClient client, final String prefix,
                                                                             final ModuleInfoType<T> type) {
        client.subscribe(type, new ModuleInfoListener<T>() {
            @Override
            public void onModuleInfo(T moduleInfo) {
                System.out.println(prefix + type + ": " + moduleInfo);
            }

            @Override
            public void onModuleDisabled() {
                System.out.println(prefix + type + ": disabled");
            }
        });
    }

    /**
     * Turns each client callback into a printed line and an event name on a queue, which await
     * consumes in arrival order.
     */
    private static final class PrintingListener implements UmsClient.UmsClientListener {

        final String prefix;
        /**
         * The queue is unbounded, so add never blocks the thread that delivers the callback.
         */
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        PrintingListener(String prefix) {
            this.prefix = prefix;
        }

        boolean await(String expected) throws InterruptedException {
            return await(expected, 10);
        }

        /**
         * Waits for the expected event, passing over the others; false after a reject, an error or
         * the timeout.
         */
        boolean await(String expected, long seconds) throws InterruptedException {
            String event;
            // The timeout applies to each poll, not to the whole wait: a stream of other events,
            // one every few seconds, keeps it waiting past the given time. Events passed over are
            // dropped from the queue.
            while ((event = events.poll(seconds, TimeUnit.SECONDS)) != null) {
                if (event.equals(expected)) {
                    return true;
                } else if (event.equals("rejected") || event.equals("error")) {
                    return false;
                }
            }
            return false;
        }

        /**
         * The line is printed before the event is queued, so it appears before anything that await
         * unblocks.
         */
        private void event(String event, String line) {
            System.out.println(prefix + line);
            events.add(event);
        }

        @Override
        public void onConnected(boolean isReconnect) {
            event(isReconnect ? "reconnected" : "connected", isReconnect ? "Reconnected" : "Connected");
        }

        @Override
        public void onDisconnected() {
            event("disconnected", "Disconnected");
        }

        @Override
        public void onConnectionError() {
            event("error", "Connection error");
        }

        @Override
        public void onReject(InboundUmsMessage.Reject reject) {
            event("rejected", "Rejected: " + reject);
        }
    }

    /**
     * Keeps the rpin in a file, so every run of the player uses the same one.
     */
    private static final class FileRpinRsidManager extends RpinRsidManager {

        private final Path file;

        FileRpinRsidManager(Path file) {
            this.file = file;
        }

        @Override
        protected String getStoredRpin() {
            try {
                // A missing file gives null. The text is trimmed, so a trailing newline in the
                // file is not part of the rpin.
                return Files.exists(file) ? Files.readString(file).trim() : null;
            } catch (IOException e) {
                // Neither override declares a checked exception, so I/O failures are rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        protected void storeRpin(String rpin) {
            try {
                // Files.writeString creates or truncates the file, but the parent directory,
                // target by default, must already exist.
                Files.writeString(file, rpin);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
