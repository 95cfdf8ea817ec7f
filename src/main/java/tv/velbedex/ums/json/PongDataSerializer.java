/*
 * Writes a Pong message as a one-element JSON array holding its timestamp as a JSON primitive,
 * ignoring the declared type and the serialization context.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import tv.velbedex.json.Json;
import tv.velbedex.ums.OutboundUmsMessage;

public class PongDataSerializer implements JsonSerializer<OutboundUmsMessage.Pong> {
    @Override
    public JsonElement serialize(OutboundUmsMessage.Pong pong, Type typeOfSrc, JsonSerializationContext context) {
        return Json.jsonArray(
            new JsonPrimitive(pong.timestamp)
        );
    }
}
