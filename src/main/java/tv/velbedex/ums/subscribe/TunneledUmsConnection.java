/*
 * Contract for a connection that carries several UMS sub-channels over one tunnel. It opens and
 * closes sub-channels by integer id, sends JSON to a sub-channel, and reports tunnel state and
 * inbound subscribe messages to a listener.
 */
package tv.velbedex.ums.subscribe;

import com.google.gson.JsonElement;

import tv.velbedex.ums.OutboundUmsMessage;

interface TunneledUmsConnection {

    Integer REQUEST_ID_DONT_CARE = -1;
    Integer SUBCHANNEL_ID_NOT_SET = -1;

    boolean isTunnelConnected();
    int connectSubChannel(OutboundUmsMessage.Connect connect);
    int disconnectSubChannel(int subChannelId);
    void sendUmsMessage(int subChannelId, JsonElement message);

    interface Listener {
        void onTunnelConnected();
        void onTunnelDisconnected();
        void onTunnelError();
        void onMessage(InboundSubscribeMessage subscribeMessage);
    }
}
