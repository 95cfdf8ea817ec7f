/*
 * Reports playback statistics for one stream to a UMS client through an actor. The public methods
 * turn player events into messages told to a propagator actor. That actor keeps a queue of common
 * entries (buffer-empty, buffer-filled and resolution changes) and a list of pending bandwidth
 * reports. After Start it runs two self-rescheduling polls: PollCommon sends one queued common
 * entry on its own, and Poll sends all pending bandwidth reports together with at most one common
 * entry. startClient must be called first, because the other methods tell the actor it stores.
 */
package tv.velbedex.ums;

import java.io.Serializable;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.UnmodifiableList;
import quince.Verify;

import tv.velbedex.actor.Actor;
import tv.velbedex.actor.Actor.Address;
import tv.velbedex.actor.Actor.AddressT;
import tv.velbedex.actor.Actor.Behavior;
import tv.velbedex.actor.Actor.Effect;
import tv.velbedex.actor.Actor.Fun;
import tv.velbedex.ums.OutboundUmsMessage.Benchmark;
import tv.velbedex.ums.OutboundUmsMessage.Common;
import tv.velbedex.ums.OutboundUmsMessage.ResolutionReport;
import tv.velbedex.ums.OutboundUmsMessage.StatObject;
import tv.velbedex.ums.OutboundUmsMessage.Stats;

import static tv.velbedex.actor.Actor.die;
import static tv.velbedex.actor.Actor.scheduleMessage;
import static tv.velbedex.actor.Actor.stay;

public class StreamStatClient {

  /**
   * Default polling periods: full stats every 5000 ms and common-only entries every 1000 ms.
   */
  private static final long STAT_REPORT_DELAY_MILLIS = 5000L;
  private static final long BUFEMPTY_REPORT_DELAY_MILLIS = 1000L;
  private static final Logger logger = LoggerFactory.getLogger(StreamStatClient.class);
  private final long statReportDelayMillis;
  private final long bufemptyReportDelayMillis;
  private final UmsClient umsClient;
  private final ScheduledExecutorService executor;
  /**
   * Assigned by startClient and used by every other public method, so it is null before
   * startClient runs.
   */
  private AddressT<IStreamStatPropagatorMsg> propagatorActor;

  public StreamStatClient(UmsClient umsClient, ScheduledExecutorService executor) {
    this(umsClient, STAT_REPORT_DELAY_MILLIS, BUFEMPTY_REPORT_DELAY_MILLIS, executor);
  }

  /**
   * Lets subclasses pick both polling periods instead of the defaults.
   */
  protected StreamStatClient(UmsClient umsClient, long statReportDelayMillis, long bufemptyReportDelayMillis, ScheduledExecutorService executor) {
    this.umsClient = umsClient;
    this.statReportDelayMillis = statReportDelayMillis;
    this.bufemptyReportDelayMillis = bufemptyReportDelayMillis;
    this.executor = executor;
  }

  /**
   * Builds the propagator on the executor, wraps it as a typed address and tells it Start. A
   * provider matching "ECDN" in any letter case marks the reports as ECDN playback.
   */
  public void startClient(String streamUrl, @Nullable String provider) {
    this.propagatorActor = Actor.typed(
        Actor.create(
            new StreamStatPropagator(this.umsClient, this.statReportDelayMillis, streamUrl, isProviderEcdn(provider)),
            executor
        )
    );
    // The first Start schedules both polls, and each poll then reschedules itself.
    this.propagatorActor.tell(StreamStatPropagatorMsg.Start);
    logger.debug("StreamStatClient started");
  }

  /**
   * The actor answers Stop with die and does no final send, so reports it still holds are not
   * sent.
   */
  public void stopClient() {
    this.propagatorActor.tell(StreamStatPropagatorMsg.Stop);
    logger.debug("StreamStatClient shut down");
  }

  /**
   * The actor ignores this until the first bufferFilled has been seen.
   */
  public void bufferEmpty() {
    this.propagatorActor.tell(StreamStatPropagatorMsg.BufferEmpty);
  }

  /**
   * The first call only marks the initial fill, and later calls queue a buffer-filled entry.
   */
  public void bufferFilled() {
    this.propagatorActor.tell(StreamStatPropagatorMsg.BufferFilled);
  }

  /**
   * Reports are collected and sent in one batch on the next Poll.
   */
  public void bandwidthReport(long downloadedBytes, long downloadTimeMillis) {
    this.propagatorActor.tell(new BandwidthReportMsg(downloadedBytes, downloadTimeMillis));
  }

  /**
   * Queued as a resolution entry that is sent by the next poll of either kind.
   */
  public void videoSizeChanged(int width, int height) {
    this.propagatorActor.tell(new VideoSizeChangedMsg(width, height));
  }

  /**
   * The call is made on the literal, so a null provider gives false instead of throwing.
   */
  private static boolean isProviderEcdn(@Nullable String provider) {
    return "ECDN".equalsIgnoreCase(provider);
  }

  /**
   * Start, Stop, BufferEmpty and BufferFilled come from the client methods, while Poll and
   * PollCommon are only scheduled by the actor itself.
   */
  private enum StreamStatPropagatorMsg implements IStreamStatPropagatorMsg {
    Start,
    Stop,
    Poll,
    PollCommon,
    BufferEmpty,
    BufferFilled;
  }

  static final class BandwidthReportMsg implements IStreamStatPropagatorMsg, Serializable {

    public final long size, timeMillis;

    private BandwidthReportMsg(long size, long timeMillis) {
      this.size = size;
      this.timeMillis = timeMillis;
    }

    @Override
    public boolean equals(@Nullable Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      BandwidthReportMsg that = (BandwidthReportMsg) o;

      if (size != that.size) return false;
      return timeMillis == that.timeMillis;
    }

    @Override
    public int hashCode() {
      // Folds the 64-bit value into 32 bits by XOR of its halves, so a size of 5 contributes 5.
      int result = (int) (size ^ (size >>> 32));
      result = 31 * result + (int) (timeMillis ^ (timeMillis >>> 32));
      return result;
    }

    @Override
    public String toString() {
      return "BandwidthReportMsg{" +
          "size=" + size +
          ", timeMillis=" + timeMillis +
          '}';
    }
  }

  static final class VideoSizeChangedMsg implements IStreamStatPropagatorMsg, Serializable {

    public final int width, height;

    public VideoSizeChangedMsg(int width, int height) {
      this.width = width;
      this.height = height;
    }

    @Override
    public boolean equals(@Nullable Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      VideoSizeChangedMsg that = (VideoSizeChangedMsg) o;

      if (width != that.width) return false;
      return height == that.height;
    }

    @Override
    public int hashCode() {
      // For example, 1280 by 720 gives 31 * 1280 + 720 = 40400.
      int result = width;
      result = 31 * result + height;
      return result;
    }

    @Override
    public String toString() {
      return "VideoSizeChangedMsg{" +
          "width=" + width +
          ", height=" + height +
          '}';
    }

  }

  /**
   * Marker type that limits the typed address to these messages.
   */
  private interface IStreamStatPropagatorMsg { }

  /**
   * The queue, the builder and the fill flag are read and changed only by the behavior and the
   * send helpers it calls.
   */
  private class StreamStatPropagator implements Fun<Address, Behavior> {

    private final UmsClient umsClient;
    private final long statReportDelayMillis;
    private final String streamUrl;
    private final boolean playingFromEcdn;
    /**
     * The queue is unbounded, so offer always succeeds, and entries leave one per poll tick.
     */
    private final Queue<OutboundUmsMessage.Common> commonQueue = new LinkedBlockingQueue<>();
	  /**
	   * Replaced with a new builder on each send, so each report goes out once.
	   */
	  private UnmodifiableList.Builder<OutboundUmsMessage.BandwidthReport> bandwidthReportBuilder =
				UnmodifiableList.builder();
    /**
     * Stays false until the first BufferFilled, which keeps the initial buffering out of the
     * reports.
     */
    private boolean initialBufferFilled;

    public StreamStatPropagator(UmsClient umsClient, long statReportDelayMillis, String streamUrl, boolean playingFromEcdn) {
      this.umsClient = Verify.verifyNotNull(umsClient);
      this.statReportDelayMillis = statReportDelayMillis;
      this.streamUrl = Verify.verifyNotNull(streamUrl);
      this.playingFromEcdn = playingFromEcdn;
    }

    @Override
    public Behavior apply(final Address address) {
      return new Behavior() {

        @Override
        public Effect apply(Object msg) {
          // Messages of any other type fall through to stay unchanged.
          if (msg instanceof BandwidthReportMsg) {
            BandwidthReportMsg bwRep = (BandwidthReportMsg) msg;
            bandwidthReportBuilder.add(
								new OutboundUmsMessage.BandwidthReport(
										bwRep.size, bwRep.timeMillis, streamUrl, playingFromEcdn
								)
            );
          } else if (msg instanceof VideoSizeChangedMsg) {
            VideoSizeChangedMsg videoSizeChangedMsg = (VideoSizeChangedMsg) msg;
            commonQueue.offer(createCommonForResolutionReport(
                videoSizeChangedMsg.width, videoSizeChangedMsg.height, streamUrl
            ));
          } else if (msg instanceof StreamStatPropagatorMsg) {
            switch ((StreamStatPropagatorMsg) msg) {
              case Start:
                // The two polls are scheduled independently, each with its own delay.
                scheduleMessage(executor, address, StreamStatPropagatorMsg.PollCommon, bufemptyReportDelayMillis);
                scheduleMessage(executor, address, StreamStatPropagatorMsg.Poll, statReportDelayMillis);
                break;
              case Poll:
                send();
                scheduleMessage(executor, address, StreamStatPropagatorMsg.Poll, statReportDelayMillis);
                break;
              case PollCommon:
                sendCommonOnly();
                scheduleMessage(executor, address, StreamStatPropagatorMsg.PollCommon, bufemptyReportDelayMillis);
                break;
              case Stop:
                return die;
              case BufferEmpty:
                // A BufferEmpty before the initial fill is dropped.
                if (initialBufferFilled) {
                  commonQueue.offer(createCommonForBufemptyReport(true, streamUrl));
                }
                break;
              case BufferFilled:
                if (initialBufferFilled) {
                  commonQueue.offer(createCommonForBufemptyReport(false, streamUrl));
                } else {
                  initialBufferFilled = true;
                }
                break;
            }
          }

          return stay;
        }
      };
    }

    private void send() {
      // At most one common entry goes with each Stats message, and the rest wait for later polls.
      Common common = commonQueue.poll();

	    // Takes the collected reports and starts a new list, so later reports go to the next
	    // batch.
	    List<OutboundUmsMessage.BandwidthReport> bandwidthReports = bandwidthReportBuilder.build();
			bandwidthReportBuilder = UnmodifiableList.builder();

	    // With no reports and no common entry, nothing is sent.
	    if (bandwidthReports.isEmpty() && common == null) {
        return;
      }

      // Benchmark is null when no bandwidth was reported, and common may be null when only
      // bandwidth was reported.
      final Benchmark benchmark = bandwidthReports.isEmpty() ? null : new Benchmark(bandwidthReports);
      umsClient.sendOutboundUmsMessage(new Stats(new StatObject(benchmark, common)));
    }

    private void sendCommonOnly() {
      // Sends only when an entry is waiting, one per PollCommon tick.
      if (commonQueue.peek() != null) {
        umsClient.sendOutboundUmsMessage(new Stats(new StatObject(null, commonQueue.poll())));
      }
    }

    /**
     * Sets only the buffer flag and leaves the resolution null.
     */
    private Common createCommonForBufemptyReport(boolean bufferEmpty, String streamUrl) {
      return new Common(Verify.verifyNotNull(streamUrl), bufferEmpty, null);
    }

    /**
     * Sets only the resolution and leaves the buffer flag null.
     */
    private Common createCommonForResolutionReport(int width, int height, String streamUrl) {
      return new Common(Verify.verifyNotNull(streamUrl), null, new ResolutionReport(width, height));
    }

  }

}
