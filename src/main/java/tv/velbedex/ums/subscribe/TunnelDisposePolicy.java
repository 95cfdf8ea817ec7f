/*
 * Decides when released tunnels get disconnected, and lets one still awaiting disposal be
 * reclaimed by id.
 */
package tv.velbedex.ums.subscribe;

import javax.annotation.Nullable;

interface TunnelDisposePolicy {
    @Nullable
    UmsSubscribeTunnel cancelPendingDispose(String tunnelId);
    void disposeTunnel(String tunnelId, UmsSubscribeTunnel tunnel);
}
