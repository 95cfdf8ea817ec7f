/*
 * Inbound answer to an unsubscribe request: a success flag plus optional request id, subchannel
 * id, error code and error reason. UmsSubscribeAdapter reads only the request and subchannel ids
 * to decide whether the answer is its own, then treats it as a disconnect if its subchannel was
 * set. The success flag and error fields are not consulted there. Equality compares all five
 * fields, and the hash combines them in declaration order with the multiplier 31.
 */
package tv.velbedex.ums.subscribe;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeOptional;

import quince.Optional;

@NullSafeOptional
final class UnsubscribeResponse implements InboundSubscribeMessage {
    public final Boolean success;
    /**
     * When absent, the adapter passes null and can match this answer only by subchannel id.
     */
    public final Optional<Integer> requestId;
    public final Optional<Integer> subChannelId;
    public final Optional<String> errorCode;
    public final Optional<String> errorReason;

    public UnsubscribeResponse(Boolean success,
            Optional<Integer> requestId, Optional<Integer> subChannelId,
            Optional<String> errorCode, Optional<String> errorReason) {
        this.success = success;
        this.requestId = requestId;
        this.subChannelId = subChannelId;
        this.errorCode = errorCode;
        this.errorReason = errorReason;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UnsubscribeResponse that = (UnsubscribeResponse) o;

        if (!success.equals(that.success)) {
            return false;
        }
        if (!requestId.equals(that.requestId)) {
            return false;
        }
        if (!subChannelId.equals(that.subChannelId)) {
            return false;
        }
        if (!errorCode.equals(that.errorCode)) {
            return false;
        }
        return errorReason.equals(that.errorReason);

    }

    @Override
    public int hashCode() {
        int result = success.hashCode();
        result = 31 * result + requestId.hashCode();
        result = 31 * result + subChannelId.hashCode();
        result = 31 * result + errorCode.hashCode();
        result = 31 * result + errorReason.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "UnsubscribeResponse{" +
                "success=" + success +
                ", requestId=" + requestId +
                ", subChannelId=" + subChannelId +
                ", errorCode=" + errorCode +
                ", errorReason=" + errorReason +
                '}';
    }
}
