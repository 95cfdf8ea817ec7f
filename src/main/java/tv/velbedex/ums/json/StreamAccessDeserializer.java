/*
 * Holds three Gson deserializers for stream-access messages: Append, Direct and Insert. Each reads
 * from the object under the "data" key of the incoming element. Each pulls its named string fields
 * out of that inner object and passes them to the matching InboundUmsMessage constructor. The
 * shared unwrapStreamAccessData helper fixes where the payload sits, so changing it moves the
 * lookup for all three.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import tv.velbedex.ums.InboundUmsMessage;

final class StreamAccessDeserializer {

    /**
     * A private constructor keeps the outer class a holder for the nested deserializers and the
     * helper.
     */
    private StreamAccessDeserializer() {
    }

    static final class Append implements JsonDeserializer<InboundUmsMessage.StreamAccessAppend> {
        @Override
        public InboundUmsMessage.StreamAccessAppend
        deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject streamAccessJson = unwrapStreamAccessData(json);
            // Append expects a shape like {"data": {"parameter": ..., "url": ...}}.
            String parameter = context.deserialize(streamAccessJson.get("parameter"), String.class);
            String url = context.deserialize(streamAccessJson.get("url"), String.class);
            return new InboundUmsMessage.StreamAccessAppend(
                parameter,
                url
            );
        }
    }

    static final class Direct implements JsonDeserializer<InboundUmsMessage.StreamAccessDirect> {
        @Override
        public InboundUmsMessage.StreamAccessDirect
        deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject streamAccessJson = unwrapStreamAccessData(json);
            // Direct reads provider and url from the same inner "data" object.
            String provider = context.deserialize(streamAccessJson.get("provider"), String.class);
            String url = context.deserialize(streamAccessJson.get("url"), String.class);
            return new InboundUmsMessage.StreamAccessDirect(
                provider,
                url
            );
        }
    }

    static final class Insert implements JsonDeserializer<InboundUmsMessage.StreamAccessInsert> {
        @Override
        public InboundUmsMessage.StreamAccessInsert
        deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject streamAccessJson = unwrapStreamAccessData(json);
            // Insert needs only the path field of the inner object.
            String path = context.deserialize(streamAccessJson.get("path"), String.class);
            return new InboundUmsMessage.StreamAccessInsert(
                path
            );
        }
    }

    /**
     * getAsJsonObject throws if the outer element is not an object, and a "data" member that is
     * not an object fails the cast inside getAsJsonObject(name).
     */
    static JsonObject unwrapStreamAccessData(JsonElement json) {
        return json.getAsJsonObject().getAsJsonObject("data");
    }
}
