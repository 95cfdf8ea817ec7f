/*
 * Turns a JSON subscribe message into the InboundSubscribeMessage class that its cmd names. It
 * reads the element as a UmsMessageEnvelope, looks cmd up in a fixed table, and then has the Gson
 * context deserialize the envelope's args as that class.
 */
package tv.velbedex.ums.subscribe;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.UnmodifiableMap;

import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.json.UmsMessageEnvelope;

class InboundSubscribeMessageDeserializer implements JsonDeserializer<InboundSubscribeMessage> {

    private static final Logger logger = LoggerFactory.getLogger(InboundSubscribeMessageDeserializer.class);

    /**
     * Keys must match envelope.cmd exactly; any other command finds no class.
     */
    private final Map<String, Class<? extends InboundSubscribeMessage>> types = UnmodifiableMap.<String, Class<? extends InboundSubscribeMessage>>builder()
            .put("ping", InboundUmsMessage.Ping.class)
            .put("subscribe", SubscribeResponse.class)
            .put("unsubscribe", UnsubscribeResponse.class)
            .put("subscribeMessage", SubscribeMessage.class)
            .build();

    @Override
    public InboundSubscribeMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        logger.debug("Parsing {}", json);
        UmsMessageEnvelope envelope = context.deserialize(json, UmsMessageEnvelope.class);
        Class<? extends InboundSubscribeMessage> expectedType = types.get(envelope.cmd);
        // An unknown command skips the second deserialize and leaves result null.
        InboundSubscribeMessage result = expectedType == null ? null : context.<InboundSubscribeMessage>deserialize(envelope.args, expectedType);
        logger.debug("Parsed to {}", result);
        // A null result ends here as a JsonParseException carrying the expected class (printed as
        // null for an unknown command) and the raw input.
        if (result == null) {
            throw new JsonParseException(String.format(Locale.US, "Could not parse json as InboundSubscribeMessage (%s): %s", expectedType, json));
        } else {
            return result;
        }
    }

}
