/*
 * Converts between JSON text or trees and subscribe messages using one configured Gson instance.
 * Decoding parses the text, reads the envelope's cmd, lets a per-command preprocessor rewrite the
 * tree, and then deserializes it as InboundSubscribeMessage, which the registered deserializer
 * dispatches by cmd. Every failure comes back as an Error rather than being thrown. Encoding
 * serializes the message, wraps a non-array payload in a one-element array, and puts it in an
 * envelope under the message's command name.
 */
package tv.velbedex.ums.subscribe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Map;

import khernyo.gson.nullsafe.NullSafeTypeAdapterFactory;
import khernyo.gson.nullsafe.OptionalTypeAdapterFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Success;
import quince.UnmodifiableMap;

import tv.velbedex.ums.OutboundUmsMessage;
import tv.velbedex.ums.json.ImmutableListTypeAdapterFactory;
import tv.velbedex.ums.json.ImmutableMapTypeAdapterFactory;
import tv.velbedex.ums.json.ImmutableSetTypeAdapterFactory;
import tv.velbedex.ums.json.PongDataSerializer;
import tv.velbedex.ums.json.URITypeAdapterFactory;
import tv.velbedex.ums.json.UmsMessageEnvelope;
import tv.velbedex.ums.json.preprocessor.JsonPreprocessor;
import tv.velbedex.ums.json.preprocessor.PingPreprocessor;
import tv.velbedex.ums.json.preprocessor.SubscribeMessagePreprocessor;
import tv.velbedex.ums.json.preprocessor.SubscribeResponsePreprocessor;

public class JsonSubscribeUmsMessageFormat {

    private static final Logger logger = LoggerFactory.getLogger(JsonSubscribeUmsMessageFormat.class);
    /**
     * A cmd with no entry here is passed on unchanged. Subscribe and unsubscribe use the same
     * preprocessor class, but each key has its own instance.
     */
    private final Map<String, JsonPreprocessor> preprocessors = UnmodifiableMap.<String, JsonPreprocessor>builder()
            .put("ping", new PingPreprocessor())
            .put("subscribe", new SubscribeResponsePreprocessor())
            .put("unsubscribe", new SubscribeResponsePreprocessor())
            .put("subscribeMessage", new SubscribeMessagePreprocessor())
            .build();

    final JsonParser parser = new JsonParser();
    final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new ImmutableListTypeAdapterFactory())
            .registerTypeAdapterFactory(new ImmutableSetTypeAdapterFactory())
            .registerTypeAdapterFactory(new ImmutableMapTypeAdapterFactory())
            .registerTypeAdapterFactory(new NullSafeTypeAdapterFactory())
            .registerTypeAdapterFactory(new OptionalTypeAdapterFactory())
            .registerTypeAdapterFactory(new URITypeAdapterFactory())
            .registerTypeAdapter(OutboundUmsMessage.Pong.class, new PongDataSerializer())
            .registerTypeAdapter(InboundSubscribeMessage.class, new InboundSubscribeMessageDeserializer())
            .registerTypeAdapterFactory(new SubscribeMessageTypeAdapterFactory())
            .registerTypeAdapterFactory(new SubscribeUnsubscribeResponseTypeAdapterFactory())
            .registerTypeAdapterFactory(new UnsubscribeTypeAdapterFactory())
            .create();

    /**
     * Malformed JSON text comes back as an Error, as in decode(JsonElement).
     */
    public Either<Exception, InboundSubscribeMessage> decode(String json) {
        try {
            return decode(parser.parse(json));
        } catch (JsonParseException e) {
            return quince.Error.create(e);
        }
    }

    public Either<Exception, InboundSubscribeMessage> decode(JsonElement json) {
        try {
            // Catches every Exception, not only JsonParseException, so a failure in preprocessing
            // or binding also becomes an Error instead of reaching the caller.
            return Success.create(gson.fromJson(preprocess(json), InboundSubscribeMessage.class));
        } catch (Exception e) {
            return quince.Error.create(e);
        }
    }

    private JsonElement preprocess(JsonElement json) {
        logger.debug("Preprocessing Subscribe message: {}", json);
        // The envelope is read only to choose a preprocessor; the original tree, not this object,
        // is what gets handed on.
        UmsMessageEnvelope envelope = gson.fromJson(json, UmsMessageEnvelope.class);
        JsonPreprocessor preProcessor = preprocessors.get(envelope.cmd);
        JsonElement result = preProcessor == null ? json : preProcessor.apply(json);
        logger.debug("Preprocessed Subscribe message to {}", result);
        return result;
    }

    public String encode(OutboundSubscribeMessage msg) {
        return encodeToTree(msg).toString();
    }

    public JsonElement encodeToTree(OutboundSubscribeMessage msg) {
        String command = msg.commandName();
        // toJsonTree serializes by the runtime class of msg, so the adapter registered for that
        // subtype decides whether the payload is already an array.
        JsonElement payload = ensureArrayWrapped(gson.toJsonTree(msg));
        UmsMessageEnvelope envelope = new UmsMessageEnvelope(command, payload);
        return gson.toJsonTree(envelope);
    }

    /**
     * An array is kept as it is; any other element is nested, e.g. the object {"a":1} becomes
     * [{"a":1}].
     */
    private JsonElement ensureArrayWrapped(JsonElement jsonElement) {
        if (jsonElement.isJsonArray()) {
            return jsonElement;
        } else {
            JsonArray jsonArray = new JsonArray();
            jsonArray.add(jsonElement);
            return jsonArray;
        }
    }

}
