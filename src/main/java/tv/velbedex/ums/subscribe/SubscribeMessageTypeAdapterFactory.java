/*
 * Gson adapter factory that handles SubscribeMessage and its subtypes by letting Gson's next
 * adapter bind the fields and adjusting the JSON tree around it. Writing turns the bound object
 * into a tree, passes it through Json.renameField with subChannelId and subchannelId, and then
 * through Json.jsonArray before writing it. Reading calls renameField with the same pair reversed
 * on the object read from the stream before binding.
 */
package tv.velbedex.ums.subscribe;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javax.annotation.Nullable;

import tv.velbedex.json.Json;

class SubscribeMessageTypeAdapterFactory implements TypeAdapterFactory {
    @Nullable
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        if (SubscribeMessage.class.isAssignableFrom(rawType)) {
            // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would use
            // without it, and the wrapper cannot call back into itself.
            TypeAdapter<SubscribeMessage> subscribeAdapter = gson.getDelegateAdapter(this, TypeToken.get(SubscribeMessage.class));
            TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // Unchecked cast: T is SubscribeMessage or a subtype, but values are always read and
            // written through the delegate for SubscribeMessage itself.
            return (TypeAdapter<T>) new SubscribeMessageTypeAdapter(
                    subscribeAdapter,
                    elementAdapter
            );
        } else {
            // Returning null tells Gson to ask the next factory.
            return null;
        }
    }

    private static final class SubscribeMessageTypeAdapter extends TypeAdapter<SubscribeMessage> {

        final TypeAdapter<SubscribeMessage> delegateAdapter;
        private final TypeAdapter<JsonElement> elementAdapter;

        private SubscribeMessageTypeAdapter(TypeAdapter<SubscribeMessage> delegateAdapter, TypeAdapter<JsonElement> elementAdapter) {
            this.delegateAdapter = delegateAdapter;
            this.elementAdapter = elementAdapter;
        }

        @Override
        public void write(JsonWriter out, SubscribeMessage value) throws IOException {
            elementAdapter.write(out, Json.jsonArray(
                    Json.renameField(delegateAdapter.toJsonTree(value).getAsJsonObject(),
                            "subChannelId",
                            "subchannelId")));
        }

        @Override
        public SubscribeMessage read(JsonReader in) throws IOException {
            return delegateAdapter.fromJsonTree(
                    Json.renameField(
                            elementAdapter.read(in).getAsJsonObject(),
                            "subchannelId",
                            "subChannelId"));
        }

    }
}
