/*
 * An immutable pair of a command name and optional JSON arguments. cmd is required and checked
 * non-null at construction, while args may be null. PAYLOAD and COMMAND hold the key names "args"
 * and "cmd", which match the field names.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonElement;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeNullable;

import quince.Preconditions;

@NullSafeNullable
public final class UmsMessageEnvelope {

    public static final String PAYLOAD = "args";
    public static final String COMMAND = "cmd";

    public final String cmd;
    @Nullable
    public final JsonElement args;

    public UmsMessageEnvelope(String cmd, @Nullable JsonElement args) {
        this.cmd = Preconditions.checkNotNull(cmd);
        this.args = args;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UmsMessageEnvelope that = (UmsMessageEnvelope) o;

        // Two envelopes are equal when their commands match and their args are both null or equal
        // element trees; hashCode combines the same two fields, so equal envelopes hash alike.
        if (args != null ? !args.equals(that.args) : that.args != null) return false;
        return cmd.equals(that.cmd);
    }

    @Override
    public int hashCode() {
        int result = cmd.hashCode();
        result = 31 * result + (args != null ? args.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The command is printed under the label type, not cmd.
        return "UmsMessageEnvelope{" +
                "type='" + cmd + '\'' +
                ", args=" + args +
                '}';
    }
}
