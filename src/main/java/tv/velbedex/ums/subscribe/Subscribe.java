package tv.velbedex.ums.subscribe;

import tv.velbedex.ums.OutboundUmsMessage;

/**
 * Asks for a new subchannel on the tunnel, opened with the given Connect handshake. The answer is
 * a SubscribeResponse carrying the same requestId.
 */
final class Subscribe implements OutboundSubscribeMessage {
    public final Integer requestId;
    public final OutboundUmsMessage.Connect connect;

    public Subscribe(Integer requestId, OutboundUmsMessage.Connect connect) {
        this.requestId = requestId;
        this.connect = connect;
    }

    @Override
    public String commandName() {
        return "subscribe";
    }
}
