/*
 * Gson factory that gives Unsubscribe its wire shape. It is written as a one-element JSON array
 * holding the object with subChannelId spelled subchannelId, and read from a bare object with that
 * spelling changed back. The plain field mapping is still done by Gson's delegate adapter; this
 * adapter only reshapes the JSON tree around it.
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

/**
 * Type adapter factory for {@link Unsubscribe}.
 */
class UnsubscribeTypeAdapterFactory implements TypeAdapterFactory {

    @Nullable
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Returning null tells Gson to try other factories for any type other than Unsubscribe.
        if (!Unsubscribe.class.isAssignableFrom(rawType)) {
            return null;
        }
        // getDelegateAdapter skips this factory, so the delegate does the reflective mapping
        // without recursing back into this adapter.
        TypeAdapter<Unsubscribe> requestTypeAdapter =
                gson.getDelegateAdapter(this, TypeToken.get(Unsubscribe.class));

        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        // Only Unsubscribe, a final class, gets past the check above, so T is Unsubscribe here.
        @SuppressWarnings("unchecked")
        TypeAdapter<T> typeAdapter = (TypeAdapter<T>) new UnsubscribeTypeAdapter(
                requestTypeAdapter, elementAdapter);
        return typeAdapter;
    }

    private static final class UnsubscribeTypeAdapter extends TypeAdapter<Unsubscribe> {

        final TypeAdapter<Unsubscribe> delegateAdapter;
        private final TypeAdapter<JsonElement> elementAdapter;

        private UnsubscribeTypeAdapter(
                TypeAdapter<Unsubscribe> delegateAdapter,
                TypeAdapter<JsonElement> elementAdapter) {
            this.delegateAdapter = delegateAdapter;
            this.elementAdapter = elementAdapter;
        }

        @Override
        public void write(JsonWriter out, Unsubscribe value) throws IOException {
            // the message is written wrapped in a JSON array, with subChannelId renamed to subchannelId
            elementAdapter.write(
                    out,
                    Json.jsonArray(
                            Json.renameField(
                                    delegateAdapter.toJsonTree(value).getAsJsonObject(),
                                    "subChannelId", "subchannelId"
                            )
                    )
            );
        }

        @Override
        public Unsubscribe read(JsonReader in) throws IOException {
            // Reading expects a single JSON object; getAsJsonObject throws IllegalStateException
            // for any other element, such as an array.
            return delegateAdapter.fromJsonTree(
                    Json.renameField(
                            elementAdapter.read(in).getAsJsonObject(),
                            "subchannelId", "subChannelId"
                    )
            );
        }
    }

}
