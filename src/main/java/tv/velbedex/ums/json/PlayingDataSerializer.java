/*
 * Writes a Playing message as a one-element JSON array holding its playing value, built with the
 * Json.jsonArray helper; the declared type and the context are not used.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import tv.velbedex.json.Json;
import tv.velbedex.ums.OutboundUmsMessage;

class PlayingDataSerializer implements JsonSerializer<OutboundUmsMessage.Playing> {
    @Override
    public JsonElement serialize(OutboundUmsMessage.Playing playing, Type typeOfSrc, JsonSerializationContext context) {
        return Json.jsonArray(
            new JsonPrimitive(playing.playing)
        );
    }
}
