/*
 * Turns a JSON number or string of seconds into a Joda Duration.
 */
package tv.velbedex.ums.json.joda;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Locale;

import org.joda.time.Duration;

/**
 * Reads a length in seconds, such as a video length of 3600 or 12.5, to the millisecond.
 */
public class DurationDeserializer implements JsonDeserializer<Duration> {

    @Override
    public Duration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // Moving the point three places turns seconds into milliseconds: "12.5" becomes 12500.
            // Fractions below a millisecond are cut off: "0.0015" becomes 1.
            return Duration.millis(new BigDecimal(json.getAsString().trim()).movePointRight(3).longValue());
        } catch (RuntimeException e) {
            // Non-primitive values, for which getAsString throws, fail here too, with the cause
            // kept.
            throw new JsonParseException(String.format(Locale.US, "Could not parse json as Duration: %s", json), e);
        }
    }
}
