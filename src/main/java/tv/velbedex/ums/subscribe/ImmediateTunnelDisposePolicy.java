/*
 * Disposes of tunnels with no delay: disposeTunnel disconnects at once, so nothing is ever pending
 * and cancelPendingDispose always returns null.
 */
package tv.velbedex.ums.subscribe;

import javax.annotation.Nullable;

public final class ImmediateTunnelDisposePolicy implements TunnelDisposePolicy {
    @Override
    @Nullable
    public UmsSubscribeTunnel cancelPendingDispose(String tunnelId) {
        return null;
    }

    @Override
    public void disposeTunnel(String tunnelId, UmsSubscribeTunnel tunnel) {
        tunnel.disconnectTunnel();
    }
}
