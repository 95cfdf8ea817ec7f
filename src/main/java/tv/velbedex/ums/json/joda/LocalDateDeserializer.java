/*
 * Turns a JSON string into a Joda LocalDate.
 */
package tv.velbedex.ums.json.joda;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;

import org.joda.time.LocalDate;

/**
 * Reads an ISO date such as "2006-05-31".
 */
public class LocalDateDeserializer implements JsonDeserializer<LocalDate> {

    @Override
    public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // A malformed text, or an impossible date such as "2006-02-30", throws from parse and
            // is rethrown as JsonParseException with the cause kept.
            return LocalDate.parse(json.getAsString());
        } catch (RuntimeException e) {
            throw new JsonParseException(String.format(Locale.US, "Could not parse json as LocalDate: %s", json), e);
        }
    }
}
