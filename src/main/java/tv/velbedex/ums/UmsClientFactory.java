package tv.velbedex.ums;

import tv.velbedex.content.ContentDescriptor;

/**
 * Makes UmsClients whose connections come from one shared source.
 */
public interface UmsClientFactory {

    UmsClient create(ContentDescriptor contentDescriptor, UmsHostBuilder umsHostBuilder, UmsConfig umsConfig,
                     UmsClient.UmsClientListener listener);

}
