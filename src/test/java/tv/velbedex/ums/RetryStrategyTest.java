/*
 * Checks the delays each RetryStrategy hands out in turn, when each one runs out and returns
 * absent, that reset starts the sequence again, and which LinearBackoff setup is refused.
 */
package tv.velbedex.ums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.joda.time.Duration;
import org.junit.jupiter.api.Test;

import quince.Optional;

class RetryStrategyTest {

    /**
     * Wraps a delay in whole seconds as the Optional that nextDelay returns.
     */
    private static Optional<Duration> seconds(long s) {
        return Optional.of(Duration.standardSeconds(s));
    }

    @Test
    void constantNeverRunsOut() {
        RetryStrategy strategy = new RetryStrategy.Constant(Duration.standardSeconds(2));
        for (int i = 0; i < 5; i++) {
            // Constant gives the same delay on every call and never returns absent.
            assertEquals(seconds(2), strategy.nextDelay());
        }
    }

    @Test
    void limitedConstantStopsAfterItsRetriesUntilReset() {
        RetryStrategy strategy = new RetryStrategy.LimitedConstant(Duration.standardSeconds(1), 2);
        assertEquals(seconds(1), strategy.nextDelay());
        assertEquals(seconds(1), strategy.nextDelay());
        // After two retries the third call returns absent, and reset brings the first delay back.
        assertEquals(Optional.absent(), strategy.nextDelay());
        strategy.reset();
        assertEquals(seconds(1), strategy.nextDelay());
    }

    @Test
    void linearBackoffGrowsFromMinToMaxThenStops() {
        // Five steps from 1 s to 5 s go up by 1 s each, giving 1, 2, 3, 4 and 5 seconds, then
        // absent.
        RetryStrategy strategy = new RetryStrategy.LinearBackoff(Duration.standardSeconds(1), Duration.standardSeconds(5), 5);
        for (long s = 1; s <= 5; s++) {
            assertEquals(seconds(s), strategy.nextDelay());
        }
        assertEquals(Optional.absent(), strategy.nextDelay());
        strategy.reset();
        assertEquals(seconds(1), strategy.nextDelay());

        // Given a step instead of a count: 1 s, then 1 s + 600 ms = 1.6 s. The next, 2.2 s, would
        // pass the 2 s maximum, so the strategy returns absent.
        RetryStrategy stepped = new RetryStrategy.LinearBackoff(Duration.standardSeconds(1), Duration.standardSeconds(2),
                Duration.millis(600));
        assertEquals(seconds(1), stepped.nextDelay());
        assertEquals(Optional.of(Duration.millis(1600)), stepped.nextDelay());
        assertEquals(Optional.absent(), stepped.nextDelay());

        // A count of 1 leaves no room for a step between min and max, so the constructor throws.
        assertThrows(IllegalArgumentException.class,
                () -> new RetryStrategy.LinearBackoff(Duration.standardSeconds(1), Duration.standardSeconds(5), 1));
    }
}
