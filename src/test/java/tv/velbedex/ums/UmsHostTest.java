/*
 * Checks host names from UmsHostBuilder and the socket URLs that Ums derives from a host, matching
 * each leading r number by pattern rather than by value.
 */
package tv.velbedex.ums;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;

class UmsHostTest {

    @Test
    void buildsHostAndUrlNames() {
        UmsHostBuilder builder = new UmsHostBuilder().setUmsBaseHost("localhost").setUmsCluster("edge");
        String host = builder.buildUmsHost();
        // A cluster with no content gives r<n>-1-edge on the base host.
        assertTrue(host.matches("r[0-9]+-1-edge\\.localhost"), host);

        host = builder.setContentDescriptor(new ContentDescriptor(42, ContentType.RECORDED)).setUmsCluster("").buildUmsHost();
        // With content and an empty cluster, the name gains 42-recorded and uses live in place of
        // the cluster.
        assertTrue(host.matches("r[0-9]+-1-42-recorded-live\\.localhost"), host);

        host = new UmsHostBuilder().setUmsBaseHost(null).buildUmsHost();
        assertTrue(host.matches("r[0-9]+-1-live\\.ums\\.streaming\\.example"), host);

        assertTrue(Ums.umsUrlForHost(Ums.DEFAULT_HOST).equals("wss://live.ums.velbedex.tv/1/velbedex"));
        String subscribe = Ums.umsSubscribeUrlForHost("live.localhost");
        // The subscribe URL puts r<n>-1- before the host and appends /1/subscribe.
        assertTrue(subscribe.matches("wss://r[0-9]+-1-live\\.localhost/1/subscribe"), subscribe);
    }
}
