/*
 * Supplies the wait before each retry. nextDelay returns a delay, or absent once the strategy
 * gives up, and reset restores the starting state. LimitedConstant and LinearBackoff advance a
 * counter on each call, so reset must come before a new series of attempts.
 */
package tv.velbedex.ums;

import org.joda.time.Duration;

import quince.Optional;
import quince.Preconditions;

public interface RetryStrategy {
	
	Optional<Duration> nextDelay();

	void reset();

	class Constant implements RetryStrategy {

		/**
		 * Built once, so every call returns the same delay and reset has nothing to clear.
		 */
		private final Optional<Duration> delay;

		@SuppressWarnings("UnusedDeclaration")
		public Constant(Duration delay) {
			this.delay = Optional.of(delay);

		}

		@Override
		public Optional<Duration> nextDelay() {
			return delay;
		}

		@Override
		public void reset() {

		}
	}

	/**
	 * Retry is limited by a maximum number of retries to attempt
	 */
	class LimitedConstant implements RetryStrategy {

		private final Duration delay;
		private final int maxRetries;
		private int retries;

		@SuppressWarnings("UnusedDeclaration")
		public LimitedConstant(Duration delay, int maxRetries) {
			this.delay = delay;
			this.maxRetries = maxRetries;
			reset();
		}

		@Override
		public Optional<Duration> nextDelay() {
			// The counter is tested before it is incremented: with maxRetries 3, the first three
			// calls return the delay and later calls return absent.
			if (retries++ < maxRetries) return Optional.of(delay);
			else return Optional.absent();
		}

		@Override
		public final void reset() { retries = 0; }

	}

	/**
	 * Retry delay is increased with each failing retry up to a limit
	 */
	@SuppressWarnings("PMD")
	final class LinearBackoff implements RetryStrategy {

		private final Duration minDelay;
		private final Duration maxDelay;
		private final long stepMillis;
		private final long div;
		private long posMillis;

		private static int checkRetries(int retries) {
			Preconditions.checkArgument(retries > 1);
			return retries;
		}

		public LinearBackoff(Duration minDelay, Duration maxDelay, int maxRetries) {
			// Spreads the range over maxRetries - 1 steps. Min 1000 ms, max 5000 ms and 5 retries
			// give step 4000 and div 4, so the delays are 1000, 2000, 3000, 4000 and 5000 ms, then
			// absent.
			this(minDelay, maxDelay, maxDelay.minus(minDelay), checkRetries(maxRetries) - 1);
		}

		public LinearBackoff(Duration minDelay, Duration step) {
			this(minDelay, Duration.millis(Long.MAX_VALUE), step, 1L);
		}

		public LinearBackoff(Duration minDelay, Duration maxDelay, Duration step) {
			this(minDelay, maxDelay, step, 1L);
		}

		private LinearBackoff(Duration minDelay, Duration maxDelay, Duration step, long div) {
			Preconditions.checkArgument(!minDelay.isShorterThan(Duration.ZERO));
			Preconditions.checkArgument(!maxDelay.isShorterThan(Duration.ZERO));
			Preconditions.checkArgument(step.isLongerThan(Duration.ZERO));
			Preconditions.checkArgument(maxDelay.isLongerThan(minDelay));
			Preconditions.checkArgument(div > 0L);
			// In whole milliseconds, so the div-1 forms need a step of at least 4 ms.
			Preconditions.checkArgument(div < step.getMillis() / 2);
			this.minDelay = minDelay;
			this.maxDelay = maxDelay;
			this.stepMillis = step.getMillis();
			this.div = div;
			reset();
		}

		@Override
		public Optional<Duration> nextDelay() {
			Duration nextDelay = minDelay.plus(Duration.millis(posMillis / div));
			// A delay equal to maxDelay is still returned. Once exhausted, posMillis stops moving,
			// so later calls stay absent until reset.
			if (!nextDelay.isLongerThan(maxDelay)) {
				posMillis += stepMillis;
				return Optional.of(nextDelay);
			} else {
				return Optional.absent();
			}

		}

		@Override
		public void reset() {
			posMillis = 0L;
		}
	}


}
