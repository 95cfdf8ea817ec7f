package tv.velbedex.ums.subscribe;

import javax.annotation.Nullable;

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
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Subscribe that = (Subscribe) o;

        if (!requestId.equals(that.requestId)) {
            return false;
        }
        return connect.equals(that.connect);

    }

    @Override
    public int hashCode() {
        int result = requestId.hashCode();
        result = 31 * result + connect.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Subscribe{" +
                "requestId=" + requestId +
                ", connect=" + connect +
                '}';
    }

    @Override
    public String commandName() {
        return "subscribe";
    }
}
