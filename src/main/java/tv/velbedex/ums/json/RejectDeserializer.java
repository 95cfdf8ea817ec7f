/*
 * Decodes a reject message into a RejectBase subclass. The message is a JSON object whose key
 * names the reason and whose value holds that reason's data. The key is looked up among the
 * RejectReason constant names. A match is decoded by Gson into that constant's class, and any
 * other key becomes an UnknownReject that keeps the raw key and data.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Enums;
import quince.Optional;

import tv.velbedex.ums.InboundUmsMessage;

public class RejectDeserializer implements JsonDeserializer<InboundUmsMessage.RejectBase> {

    private static final Logger logger = LoggerFactory.getLogger(RejectDeserializer.class);

    /**
     * Constant names double as the JSON keys, so renaming a constant changes which key it accepts;
     * each constant carries the class its data decodes into.
     */
    enum RejectReason {
        passwordLock(InboundUmsMessage.PasswordLock.class),
        nonexistent(InboundUmsMessage.Nonexistent.class),
        cluster(InboundUmsMessage.ClusterReject.class),
        playerSdkLock(InboundUmsMessage.PlayerSdkLock.class),
        invalidApplication(InboundUmsMessage.InvalidApplicationReject.class),
        viewerHourLimitLock(InboundUmsMessage.ViewerHourLimitLock.class),
        hashLock(InboundUmsMessage.HashLock.class),
        referrerLock(InboundUmsMessage.ReferrerLock.class),
        geoLock(InboundUmsMessage.GeoLock.class),
        multicastProxy(InboundUmsMessage.MulticastProxyReject.class),
        /**
         * UNKNOWN can only be picked by a key that names it; keys matching no constant take the
         * UnknownReject path instead.
         */
        UNKNOWN(InboundUmsMessage.Reject.class)

        ;

        final Class<? extends InboundUmsMessage.RejectBase> clazz;

        RejectReason(Class<? extends InboundUmsMessage.RejectBase> clazz) {
            this.clazz = clazz;
        }
    }

    @Override
    public InboundUmsMessage.RejectBase
    deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        logger.debug("Trying to deserialize: {}", json);
        Map<String, JsonElement> rejects = context.deserialize(json, new TypeToken<Map<String, JsonElement>>() {}.getType());
        // An empty object, or one the context maps to null, cannot name a reason, so parsing fails
        // rather than returning a reject.
        if (rejects == null || rejects.isEmpty()) {
            throw new JsonParseException(String.format(Locale.US, "Could not parse json as Reject: %s", json));
        }
        if (rejects.size() > 1) {
            logger.warn("More than one reject in one json: {}", json);
        }
        // With several keys, only the first in the map's iteration order is used; the others are
        // dropped after the warning.
        Map.Entry<String, JsonElement> entry = rejects.entrySet().iterator().next();
        Optional<RejectReason> type = Enums.getIfPresent(RejectReason.class, entry.getKey());
        JsonElement data = entry.getValue();
        if (type.isPresent()) {
            return context.deserialize(data, type.get().clazz);
        } else {
            return new InboundUmsMessage.UnknownReject(entry.getKey(), data);
        }
    }
}
