/*
 * Checks that an actor handles its messages one at a time in send order, that become swaps the
 * behavior for the next message, that a scheduled message arrives after the messages already sent,
 * and that nothing is handled after die.
 */
package tv.velbedex.actor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import tv.velbedex.actor.Actor.Address;
import tv.velbedex.actor.Actor.Behavior;
import tv.velbedex.actor.Actor.Effect;

class ActorTest {

    @Test
    void handlesMessagesInOrderThroughBecomeStayAndDie() throws Exception {
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // Uppercases what it records, so the output shows which behavior handled each message.
        final Behavior shouting = new Behavior() {
            @Override
            public Effect apply(Object msg) {
                seen.add(msg.toString().toUpperCase());
                return "stop".equals(msg) ? Actor.die : Actor.stay;
            }
        };
        Address actor = Actor.create(new Actor.Fun<Address, Behavior>() {
            @Override
            public Behavior apply(final Address self) {
                return new Behavior() {
                    @Override
                    public Effect apply(Object msg) {
                        seen.add(msg.toString());
                        if ("shout".equals(msg)) {
                            // "later" is queued after a delay of 50, so it arrives behind "b",
                            // which has already been sent.
                            Actor.scheduleMessage(executor, self, "later", 50);
                            return Actor.become(shouting);
                        }
                        return Actor.stay;
                    }
                };
            }
        }, executor);

        Actor.<String>typed(actor).tell("a").tell("shout").tell("b");
        List<String> got = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 4; i++) {
            got.add(seen.poll(2, TimeUnit.SECONDS));
        }
        // "b" comes out as "B" because become took effect for the message right after "shout".
        assertEquals(List.of("a", "shout", "B", "LATER"), got);

        actor.tell("stop").tell("ignored");
        assertEquals("STOP", seen.poll(2, TimeUnit.SECONDS));
        // After die returns for "stop", "ignored" is never recorded within 200 ms.
        assertEquals(null, seen.poll(200, TimeUnit.MILLISECONDS));
        executor.shutdownNow();
    }
}
