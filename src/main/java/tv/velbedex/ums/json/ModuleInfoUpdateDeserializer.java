/*
 * Turns a JSON object keyed by module-info type name into a ModuleInfoUpdate. Each key is sorted
 * either into a set of disabled types or into a map of decoded module info. Keys that
 * ModuleInfoType.forName does not recognise are logged at debug level and dropped, so an
 * unrecognised key never fails the whole update. A value of literal false marks a module disabled.
 * Any other value is handed back to Gson to decode into the class that the matched type carries.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.UnmodifiableMap;
import quince.UnmodifiableSet;

import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.ModuleInfoType;

class ModuleInfoUpdateDeserializer implements JsonDeserializer<InboundUmsMessage.ModuleInfoUpdate> {

    private static final Logger logger = LoggerFactory.getLogger(ModuleInfoUpdateDeserializer.class);

    @SuppressWarnings("unchecked")
    @Override
    public InboundUmsMessage.ModuleInfoUpdate
    deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Reading the object as a map of raw elements keeps each value undecoded until its type is
        // known and the disabled check has run.
        Map<String, JsonElement> moduleInfoUpdates = context.deserialize(json, new TypeToken<Map<String, JsonElement>>() {}.getType());
        UnmodifiableSet.Builder<ModuleInfoType<?>> disabled = new UnmodifiableSet.Builder<ModuleInfoType<?>>();
        UnmodifiableMap.Builder<ModuleInfoType<?>, InboundUmsMessage.ModuleInfo> moduleInfo = UnmodifiableMap.builder();
        for (Map.Entry<String, JsonElement> entry : moduleInfoUpdates.entrySet()) {
            String typeName = entry.getKey();
            JsonElement moduleInfoJson = entry.getValue();
            Optional<? extends ModuleInfoType<?>> type = ModuleInfoType.forName(typeName);
            if (type.isPresent()) {
                // For example, {"foo": false} puts foo's type in disabled, while {"foo": {...}} or
                // {"foo": true} is decoded into that type's clazz.
                if (isModuleDisabled(moduleInfoJson)) {
                    disabled.add(type.get());
                } else {
                    moduleInfo.put(
                        type.get(),
                        context.deserialize(moduleInfoJson, type.get().clazz)
                    );
                }
            } else {
                logger.debug("Skipping unknown module info type: {}: {}", typeName, moduleInfoJson);
            }
        }
        return new InboundUmsMessage.ModuleInfoUpdate(disabled.build(), moduleInfo.build());
    }

    /**
     * Only a JSON boolean false counts as disabled. True, numbers, strings, objects and arrays all
     * return false here and are decoded as module info.
     */
    private boolean isModuleDisabled(JsonElement json) {
        if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return !primitive.getAsBoolean();
            }
        }
        return false;
    }
}
