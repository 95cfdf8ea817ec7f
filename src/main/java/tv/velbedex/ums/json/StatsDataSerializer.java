/*
 * Writes a Stats message as a one-element JSON array wrapping its statObject, serialized through
 * the context so that adapters registered for that object's type apply.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import tv.velbedex.json.Json;
import tv.velbedex.ums.OutboundUmsMessage;

class StatsDataSerializer implements JsonSerializer<OutboundUmsMessage.Stats> {
    @Override
    public JsonElement serialize(OutboundUmsMessage.Stats stats, Type typeOfSrc, JsonSerializationContext context) {
        return Json.jsonArray(
            context.serialize(stats.statObject)
        );
    }
}
