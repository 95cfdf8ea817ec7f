/*
 * Writes a Seek message as a two-element JSON array, fromSeconds first and then toSeconds; for
 * example, a seek from 10 to 42 becomes [10, 42].
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import tv.velbedex.json.Json;
import tv.velbedex.ums.OutboundUmsMessage;

class SeekDataSerializer implements JsonSerializer<OutboundUmsMessage.Seek> {
    @Override
    public JsonElement serialize(OutboundUmsMessage.Seek seek, Type typeOfSrc, JsonSerializationContext context) {
        return Json.jsonArray(
            new JsonPrimitive(seek.fromSeconds),
            new JsonPrimitive(seek.toSeconds)
        );
    }
}
