/*
 * Reports the player's play/pause state and seek jumps over the Ums connection. A play-state
 * change is sent only when it differs from the last one sent. A failed play-state send is retried
 * on the executor, but only while the connection callbacks hold the retry flag on, and a reconnect
 * sends the last state again. The client registers itself as a connection listener when built, so
 * those callbacks share the retry flag with the send path.
 */
package tv.velbedex.ums;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import tv.velbedex.ums.InboundUmsMessage.Reject;
import tv.velbedex.ums.OutboundUmsMessage.Playing;
import tv.velbedex.ums.OutboundUmsMessage.Seek;
import tv.velbedex.ums.UmsClient.UmsClientListener;

public class ChannelInfoClient implements UmsClientListener {

	private static final Logger logger = LoggerFactory.getLogger(ChannelInfoClient.class);

	private final UmsClient umsClient;

	private final Duration rescheduleDelay;
	private final int maxRetries;

	private final ScheduledExecutorService executor;

	/**
	 * Set after sendPlaying whether or not the send succeeded; retries and reconnect repeats read
	 * it, so they always carry the newest state.
	 */
	private boolean isLastSentPlaying;

	/**
	 * True from onConnected until onDisconnected or onConnectionError; written by connection
	 * callbacks and read in the send path, hence volatile.
	 */
	private volatile boolean needsManualReScheduleOnFailure;

	public ChannelInfoClient(UmsClient umsClient, ScheduledExecutorService executor) {
		// Defaults handed to the retry strategy: a one-second delay and a limit of 3.
		this(umsClient, executor, Duration.standardSeconds(1), 3);
	}

	ChannelInfoClient(UmsClient umsClient, ScheduledExecutorService executor, Duration rescheduleDelay, int maxRetries) {
		this.umsClient = umsClient;
		umsClient.addListener(this);
		this.executor = executor;
		this.rescheduleDelay = rescheduleDelay;
		this.maxRetries = maxRetries;
	}

	public void channelInfoSendPlaying() {
		// Repeated calls send only once; the flag flips after the send even if that send failed.
		if (!isLastSentPlaying) {
			Playing playing = new Playing(true);
			sendPlaying(playing);
			isLastSentPlaying = playing.playing;
		}
	}

	public void channelInfoSendPausing() {
		if (isLastSentPlaying) {
			Playing playing = new Playing(false);
			sendPlaying(playing);
			isLastSentPlaying = playing.playing;
		}
	}

	public void channelInfoSendSeek(Duration fromPosition, Duration toPosition) {
		// getStandardSeconds truncates, so a position of 90,500 ms is sent as 90.
		Seek seek = new Seek(fromPosition.getStandardSeconds(), toPosition.getStandardSeconds());
		sendSeek(seek);
	}

	private void repeatLastPlaying() {
		Playing playing = new Playing(isLastSentPlaying);
		sendPlaying(playing);
	}

	private void sendPlaying(final Playing playing) {
		// Each fresh state change gets its own strategy and so its own retry budget.
		final RetryStrategy retryStrategy = new RetryStrategy.LimitedConstant(rescheduleDelay, maxRetries);
		sendPlaying(playing, retryStrategy);
	}

	/**
	 * Every rescheduled attempt reuses this same strategy object, so its count runs across the
	 * whole retry chain.
	 */
	private void sendPlaying(final Playing playing, final RetryStrategy retryStrategy) {
		boolean success = umsClient.sendOutboundUmsMessage(playing);
		if (!success) {
			Optional<Duration> delay = retryStrategy.nextDelay();
			// No retry while disconnected or after a connection error, nor once the strategy
			// offers no further delay.
			if (needsManualReScheduleOnFailure && delay.isPresent()) {
				logger.debug("ChannelInfo send failed, rescheduling, delay: {} ms", delay.get().getMillis());
				executor.schedule(new Runnable() {
					@Override
					public void run() {
						// Built from the current flag, not the failed message, so a pause
						// requested meanwhile is what the retry sends.
						Playing playing = new Playing(isLastSentPlaying);
						sendPlaying(playing, retryStrategy);
					}
				}, delay.get().getMillis(), TimeUnit.MILLISECONDS);
			} else {
				logger.debug("ChannelInfo send failed, but will NOT reschedule");
			}
		}
	}

	private void sendSeek(final Seek seek) {
		// Seeks are sent once; the result is ignored and nothing is retried.
		umsClient.sendOutboundUmsMessage(seek);
	}

	@Override
	public void onConnected(boolean isReconnect) {
		// Set before the repeat, so a failed repeat on reconnect is rescheduled too.
		needsManualReScheduleOnFailure = true;
		// A first connection sends nothing; only a reconnect repeats the last state.
		if (isReconnect) {
			logger.debug("Ums reconnected, repeating last message");
			repeatLastPlaying();
		}
	}

	@Override
	public void onDisconnected() {
		// A retry already queued still runs, but if it fails it is not rescheduled.
		needsManualReScheduleOnFailure = false;
	}

	@Override
	public void onConnectionError() {
		needsManualReScheduleOnFailure = false;
	}

	@Override
	public void onReject(Reject reject) {
	}

}
