package tv.velbedex.ums.subscribe;

import com.google.gson.JsonElement;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeNullable;

/**
 * A UMS message travelling on one subchannel of the tunnel, in both directions. messageData holds
 * the whole UMS message, cmd and args. On the wire subChannelId is subchannelId;
 * SubscribeMessageTypeAdapterFactory renames it.
 */
@NullSafeNullable
final class SubscribeMessage implements InboundSubscribeMessage, OutboundSubscribeMessage {
    @Nullable
    public final Integer requestId;
    public final Integer subChannelId;
    public final JsonElement messageData;

    public SubscribeMessage(@Nullable Integer requestId, Integer subChannelId, JsonElement messageData) {
        this.requestId = requestId;
        this.subChannelId = subChannelId;
        this.messageData = messageData;
    }

    @Override
    public String toString() {
        return "SubscribeMessage{" +
                "requestId=" + requestId +
                ", subChannelId=" + subChannelId +
                ", messageData=" + messageData +
                '}';
    }

    @Override
    public String commandName() {
        return "subscribeMessage";
    }
}
