package tv.velbedex.ums.json.date4j;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Reads a date and time in the form date4j parses, such as "2015-03-01 18:30:00".
 */
public class DateTimeDeserializer implements JsonDeserializer<DateTime> {

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String value = json.isJsonPrimitive() ? json.getAsString() : null;
        // DateTime parses lazily, so the text is checked here to fail at parse time.
        if (value == null || !DateTime.isParseable(value)) {
            throw new JsonParseException(String.format(Locale.US, "Could not parse json as DateTime: %s", json));
        }
        return new DateTime(value);
    }
}
