/*
 * Outbound request to close one subchannel, identified by its own request id and the subchannel's
 * id; commandName reports it as unsubscribe. Equality and hashing use both fields, which the
 * package's non-null default expects to be set, and UnsubscribeTypeAdapterFactory gives it its
 * JSON form.
 */
package tv.velbedex.ums.subscribe;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeNullable;

@NullSafeNullable
final class Unsubscribe implements OutboundSubscribeMessage {
    public final Integer requestId;
    public final Integer subChannelId;

    public Unsubscribe(Integer requestId, Integer subChannelId) {
        this.requestId = requestId;
        this.subChannelId = subChannelId;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Unsubscribe that = (Unsubscribe) o;

        if (!requestId.equals(that.requestId)) {
            return false;
        }
        return subChannelId.equals(that.subChannelId);

    }

    @Override
    public int hashCode() {
        // Example: request id 2 on subchannel 5 hashes to 31 * 2 + 5 = 67.
        int result = requestId.hashCode();
        result = 31 * result + subChannelId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Unsubscribe{" +
                "requestId=" + requestId +
                ", subChannelId=" + subChannelId +
                '}';
    }

    @Override
    public String commandName() {
        return "unsubscribe";
    }
}
