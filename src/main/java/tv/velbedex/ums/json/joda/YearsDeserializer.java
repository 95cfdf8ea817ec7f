/*
 * Turns a JSON number or string into Joda Years.
 */
package tv.velbedex.ums.json.joda;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;

import org.joda.time.Years;

/**
 * Reads a whole number of years, given as a number or a string such as "18".
 */
public class YearsDeserializer implements JsonDeserializer<Years> {

    @Override
    public Years deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // Trimming accepts " 18 ". A fractional value such as 18.0 has the text "18.0", so
            // parseInt rejects it. It is rethrown as JsonParseException, as are objects and
            // arrays.
            return Years.years(Integer.parseInt(json.getAsString().trim()));
        } catch (RuntimeException e) {
            throw new JsonParseException(String.format(Locale.US, "Could not parse json as Years: %s", json), e);
        }
    }
}
