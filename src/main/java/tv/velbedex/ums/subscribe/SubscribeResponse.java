/*
 * Immutable value for the reply to a subscribe request: whether it succeeded, which request it
 * answers, and an optional subchannel id, error code and error reason. Equality and hash code
 * cover all five fields.
 */
package tv.velbedex.ums.subscribe;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeOptional;

import quince.Optional;

@NullSafeOptional
final class SubscribeResponse implements InboundSubscribeMessage {

    /**
     * equals and hashCode dereference every field without a null check, so all five must be
     * non-null; a value that is absent has to be an empty Optional, not null.
     */
    public final Boolean success;
    public final Integer requestId;
    public final Optional<Integer> subChannelId;
    public final Optional<String> errorCode;
    public final Optional<String> errorReason;

    public SubscribeResponse(Boolean success, Integer requestId, Optional<Integer> subChannelId, Optional<String> errorCode, Optional<String> errorReason) {
        this.success = success;
        this.requestId = requestId;
        this.subChannelId = subChannelId;
        this.errorCode = errorCode;
        this.errorReason = errorReason;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubscribeResponse that = (SubscribeResponse) o;

        if (!success.equals(that.success)) return false;
        if (!requestId.equals(that.requestId)) return false;
        if (!subChannelId.equals(that.subChannelId)) return false;
        if (!errorCode.equals(that.errorCode)) return false;
        return errorReason.equals(that.errorReason);

    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with the usual multiplier of 31, over the same
        // fields that equals compares, so equal responses hash alike.
        int result = success.hashCode();
        result = 31 * result + requestId.hashCode();
        result = 31 * result + subChannelId.hashCode();
        result = 31 * result + errorCode.hashCode();
        result = 31 * result + errorReason.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SubscribeResponse{" +
                "success=" + success +
                ", requestId=" + requestId +
                ", subChannelId=" + subChannelId +
                ", errorCode=" + errorCode +
                ", errorReason=" + errorReason +
                '}';
    }

}
