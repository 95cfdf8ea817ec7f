/*
 * Runs actors: each address owns a non-blocking mailbox and a current behavior, and its executor
 * processes at most one message at a time for that actor. A behavior maps a message to an effect,
 * and the effect maps the current behavior to the next one. stay keeps the behavior, become
 * replaces it, and die swaps in a behavior that ignores every later message. create enqueues the
 * actor's own address first, so the first processed message hands that address to the factory and
 * installs the real behavior.
 */
package tv.velbedex.actor;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Actor {
	private static final Logger logger = LoggerFactory.getLogger(Actor.class);

	public interface Address {
		Address tell(Object msg);
	}

	public interface AddressT<T> {
		AddressT<T> tell(T msg);
	}

	public static interface Fun<T, R> {
		R apply(T t);
	}

	public static interface Effect extends Fun<Behavior, Behavior> {
	}

	public static interface Behavior extends Fun<Object, Effect> {
	}

	public static Effect become(final Behavior b) {
		return new Effect() {
			@Override
			public Behavior apply(Behavior t) {
				return b;
			}
		};
	}

	public static final Effect stay = new Effect() {
		@Override
		public Behavior apply(Behavior t) {
			return t;
		}
	};

	public static final Effect die = become(new Behavior() {
		@Override
		public Effect apply(Object t) {
			return stay;
		}
	});

	public static Address create(final Behavior b, final Executor e) {
		return create(new Fun<Address, Behavior>() {
			@Override
			public Behavior apply(Address x) {
				return b;
			}
		}, e);
	}

	public static Address create(final Fun<Address, Behavior> f,
			final Executor e) {
		final AtomicRunnableAddress a = new AtomicRunnableAddress() {
			private final ConcurrentLinkedQueue<Object> mb = new ConcurrentLinkedQueue<Object>();

			private Behavior b = new Behavior() {
				@Override
				public Effect apply(Object t) {
					if (t instanceof Address) {
						return become(f.apply((Address) t));
					} else {
						return stay;
					}
				}
			};

			@Override
			public final Address tell(Object msg) {
				if (mb.offer(msg)) {
					async();
				}
				return this;
			}

			@Override
			public final void run() {
				if (on.get() == 1) {
					try {
						// The behavior turns the polled message into an effect, and the effect
						// turns the current behavior into the next one; for example become(x)
						// installs x while stay keeps b.
						b = b.apply(mb.poll()).apply(b);
					} catch (Throwable t) {
						logger.warn("", t);
						throw t;
					} finally {
						// Releasing the flag before async() lets the next queued message run as a
						// fresh task, including after a throw.
						on.set(0);
						async();
					}
				}
			}

			private void async() {
				// The compare-and-set from 0 to 1 lets only one caller schedule a run; if the
				// executor rejects the task, the flag is reset so later tells can try again.
				if (!mb.isEmpty() && on.compareAndSet(0, 1)) {
					try {
						e.execute(this);
					} catch (RuntimeException ee) {
						logger.warn("", ee);
						on.set(0);
						throw ee;
					}
				}
			}
		};
		return a.tell(a);
	}

	public static <T> AddressT<T> typed(final Address a) {
		return new AddressT<T>() {
			@Override
			public AddressT<T> tell(T msg) {
				a.tell(msg);
				return this;
			}
		};
	}

	public static void scheduleMessage(ScheduledExecutorService execService,
			final Address toAddr, final Object msg, long delayMillis) {
		execService.schedule(new Runnable() {
			@Override
			public void run() {
				toAddr.tell(msg);
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}

	static abstract class AtomicRunnableAddress implements Runnable, Address {
		protected final AtomicInteger on = new AtomicInteger();
	}

}
