/*
 * Gson adapter factory for subscribe and unsubscribe replies, which are handled the same way. Each
 * type gets a thin subclass of one base adapter that wraps Gson's next adapter for that class.
 * Writing binds the object to a tree, applies Json.renameField for subChannelId/subchannelId and
 * then for errorReason/reason, and finally applies Json.jsonArray. Reading applies the reversed
 * pairs to the object read before binding it. Any other type gets null, so Gson falls through to
 * its other factories.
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

class SubscribeUnsubscribeResponseTypeAdapterFactory implements TypeAdapterFactory {

    @Nullable
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Because SubscribeResponse is final, only that exact class reaches the second branch,
        // while UnsubscribeResponse and any subtype of it take this one.
        if (UnsubscribeResponse.class.isAssignableFrom(rawType)) {
            // The delegate skips this factory, so binding the renamed tree does not come back into
            // these adapters.
            TypeAdapter<UnsubscribeResponse> unsubscribeAdapter = gson.getDelegateAdapter(this, TypeToken.get(UnsubscribeResponse.class));
            TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            return (TypeAdapter<T>) new UnsubscribeResponseTypeAdapter(
                    unsubscribeAdapter,
                    elementAdapter
            );
        } else if (SubscribeResponse.class.isAssignableFrom(rawType)) {
            TypeAdapter<SubscribeResponse> subscribeAdapter = gson.getDelegateAdapter(this, TypeToken.get(SubscribeResponse.class));
            TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            return (TypeAdapter<T>) new SubscribeResponseTypeAdapter(
                    subscribeAdapter,
                    elementAdapter
            );
        } else {
            return null;
        }
    }

    /**
     * The two subclasses add nothing but fix T, so that the factory can return a concrete adapter
     * for each response class.
     */
    private static final class SubscribeResponseTypeAdapter extends SubscribeResponseTypeAdapterBase<SubscribeResponse> {

        private SubscribeResponseTypeAdapter(
                TypeAdapter<SubscribeResponse> delegateAdapter,
                TypeAdapter<JsonElement> elementAdapter) {
            super(delegateAdapter, elementAdapter);
        }

    }

    private static final class UnsubscribeResponseTypeAdapter extends SubscribeResponseTypeAdapterBase<UnsubscribeResponse> {

        private UnsubscribeResponseTypeAdapter(
                TypeAdapter<UnsubscribeResponse> delegateAdapter,
                TypeAdapter<JsonElement> elementAdapter) {
            super(delegateAdapter, elementAdapter);
        }

    }

    private static abstract class SubscribeResponseTypeAdapterBase<T> extends TypeAdapter<T>{
        final TypeAdapter<T> delegateAdapter;
        private final TypeAdapter<JsonElement> elementAdapter;

        private SubscribeResponseTypeAdapterBase(TypeAdapter<T> delegateAdapter, TypeAdapter<JsonElement> elementAdapter) {
            this.delegateAdapter = delegateAdapter;
            this.elementAdapter = elementAdapter;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            // The renames are nested: the subchannel rename runs first, the reason rename runs on
            // its result, and the array wrap is applied last.
            elementAdapter.write(out, Json.jsonArray(
                    Json.renameField(
                            Json.renameField(
                                    delegateAdapter.toJsonTree(value).getAsJsonObject(),
                                    "subChannelId",
                                    "subchannelId"),
                            "errorReason",
                            "reason")));
        }

        @Override
        public T read(JsonReader in) throws IOException {
            // Mirrors write with each pair reversed. The stream must hold a JSON object, or
            // getAsJsonObject throws IllegalStateException.
            return delegateAdapter.fromJsonTree(
                    Json.renameField(
                        Json.renameField(
                                elementAdapter.read(in).getAsJsonObject(), "subchannelId", "subChannelId"),
                            "reason", "errorReason"));
        }

    }
}
