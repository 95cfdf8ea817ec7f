/*
 * Delays disconnecting a released tunnel so that it can be taken back if it is asked for again in
 * time. disposeTunnel schedules a TunnelDisposeTask on the given executor after the timeout (one
 * minute by default) and records the tunnel and its future under the tunnel id.
 * cancelPendingDispose removes that record, cancels the future and hands the tunnel back. When the
 * task fires, it removes the record itself and disconnects the tunnel, so the map holds only
 * tunnels still waiting to be disposed.
 */
package tv.velbedex.ums.subscribe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FixedTimeoutTunnelDisposePolicy implements TunnelDisposePolicy {

    private static final Logger logger = LoggerFactory.getLogger(FixedTimeoutTunnelDisposePolicy.class);

    private final ScheduledExecutorService executorService;
    /**
     * Both the canceller and the task remove the entry before acting, and a concurrent map removal
     * returns the holder to only one caller, so a given holder's tunnel is either handed back or
     * disconnected, not both.
     */
    private final Map<String, TaskHolder> pendingDisposeTasks = new ConcurrentHashMap<String, TaskHolder>();
    private final long timeout;
    private final TimeUnit timeUnit;

    public FixedTimeoutTunnelDisposePolicy(ScheduledExecutorService executorService) {
        this(executorService, 1, TimeUnit.MINUTES);
    }

    public FixedTimeoutTunnelDisposePolicy(ScheduledExecutorService executorService, long timeout, TimeUnit timeUnit) {
        this.executorService = executorService;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    @Nullable
    public UmsSubscribeTunnel cancelPendingDispose(String tunnelId) {
        // If the task has already removed the holder, the result is null and the tunnel goes on to
        // be disconnected.
        TaskHolder task = pendingDisposeTasks.remove(tunnelId);
        if (task != null) {
            logger.debug("Cancelling tunnel disposal of {} @ {}", task.tunnel.hashCode(), tunnelId);
            // Passing false does not interrupt a task that has started but has not yet removed the
            // holder; that task then finds no entry for this id and returns without disconnecting.
            task.future.cancel(false);
            return task.tunnel;
        }
        return null;
    }

    @Override
    public void disposeTunnel(String tunnelId, UmsSubscribeTunnel tunnel) {
        logger.debug("Tunnel marked for disposal: {} @ {}", tunnel.hashCode(), tunnelId);
        TunnelDisposeTask task = new TunnelDisposeTask(tunnelId);
        // The holder is stored after scheduling, under the lock that the task takes to look it up,
        // so a task that fires at once still finds it.
        synchronized (pendingDisposeTasks) {
            ScheduledFuture<?> scheduledFuture = executorService.schedule(task, timeout, timeUnit);
            pendingDisposeTasks.put(tunnelId, new TaskHolder(tunnel, scheduledFuture));
        }
    }

    /**
     * Pairs the tunnel with the future of its dispose task, so that a cancel can both stop the
     * timer and return the tunnel.
     */
    class TaskHolder {
        final UmsSubscribeTunnel tunnel;
        final ScheduledFuture future;

        TaskHolder(UmsSubscribeTunnel tunnel, ScheduledFuture future) {
            this.tunnel = tunnel;
            this.future = future;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TaskHolder that = (TaskHolder) o;

            if (!tunnel.equals(that.tunnel)) return false;
            return future.equals(that.future);

        }

        @Override
        public int hashCode() {
            int result = tunnel.hashCode();
            result = 31 * result + future.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "TaskHolder{" +
                    "tunnel=" + tunnel +
                    ", future=" + future +
                    '}';
        }
    }

    class TunnelDisposeTask implements Runnable {
        final String tunnelId;

        TunnelDisposeTask(String tunnelId) {
            this.tunnelId = tunnelId;
        }

        public void run() {
            TaskHolder taskHolder;
            synchronized (pendingDisposeTasks) {
                taskHolder = pendingDisposeTasks.remove(tunnelId);
            }
            // A null holder means cancelPendingDispose got there first. The disconnect runs
            // outside the lock, so a slow disconnect does not hold up disposeTunnel calls.
            if (taskHolder != null) {
                logger.debug("Disconnecting tunnel: {} @ {}", taskHolder.tunnel.hashCode(), tunnelId);
                taskHolder.tunnel.disconnectTunnel();
            }
        }
    }

}
