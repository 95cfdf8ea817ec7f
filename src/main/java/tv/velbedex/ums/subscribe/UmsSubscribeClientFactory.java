/*
 * Builds UmsClient instances whose adapters all come from one UmsSubscribeManager owned by this
 * factory, so clients from the same factory share tunnels per host. Without a given dispose
 * policy, the factory uses ImmediateTunnelDisposePolicy.
 */
package tv.velbedex.ums.subscribe;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.ums.UmsClient;
import tv.velbedex.ums.UmsClientFactory;
import tv.velbedex.ums.UmsConfig;
import tv.velbedex.ums.UmsHostBuilder;

public final class UmsSubscribeClientFactory implements UmsClientFactory {

    private final UmsSubscribeManager subscribeAdapterManager;

    public UmsSubscribeClientFactory(String userAgent, TunnelDisposePolicy tunnelDisposePolicy) {
        subscribeAdapterManager = new UmsSubscribeManager(userAgent, tunnelDisposePolicy);
    }

    public UmsSubscribeClientFactory(String userAgent) {
        subscribeAdapterManager = new UmsSubscribeManager(userAgent, new ImmediateTunnelDisposePolicy());
    }

    @Override
    public UmsClient create(ContentDescriptor contentDescriptor, UmsHostBuilder umsHostBuilder, UmsConfig umsConfig, UmsClient.UmsClientListener listener) {
        // Each call gets a fresh adapter; only the manager and its tunnels are shared.
        return new UmsClient(subscribeAdapterManager.createUmsAdapter(), umsHostBuilder, umsConfig, contentDescriptor, listener);
    }

}
