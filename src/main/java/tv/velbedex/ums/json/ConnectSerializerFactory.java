/*
 * A Gson factory that makes Connect messages, including subclasses, serialize as a one-element
 * JSON array around what Gson would otherwise write. It returns null for any other type, so Gson
 * keeps looking for an adapter. The adapter it builds only writes, and reading throws.
 */
package tv.velbedex.ums.json;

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
import tv.velbedex.ums.OutboundUmsMessage;

class ConnectSerializerFactory implements TypeAdapterFactory {

    @Nullable
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        final Class<? super T> rawType = type.getRawType();
        if (OutboundUmsMessage.Connect.class.isAssignableFrom(rawType)) {
            @SuppressWarnings("unchecked") // ConnectTypeAdapter<Connect> should be a TypeAdapter<T>
            final TypeAdapter<T> typeAdapter = (TypeAdapter<T>)
                    new ConnectTypeAdapter(
                            gson.getDelegateAdapter(this, TypeToken.get(OutboundUmsMessage.Connect.class)),
                            gson.getAdapter(JsonElement.class));
            return typeAdapter;
        }
        return null;
    }
	
    /**
     * Writes the connect message wrapped in a JSON array.
     */
    private static final class ConnectTypeAdapter extends TypeAdapter<OutboundUmsMessage.Connect> {
        final TypeAdapter<OutboundUmsMessage.Connect> delegateAdapter;
        private final TypeAdapter<JsonElement> elementAdapter;

        private ConnectTypeAdapter(TypeAdapter<OutboundUmsMessage.Connect> delegateAdapter,
                                   TypeAdapter<JsonElement> elementAdapter) {
            this.delegateAdapter = delegateAdapter;
            this.elementAdapter = elementAdapter;
        }

        @Override
        public void write(JsonWriter out, OutboundUmsMessage.Connect value) throws IOException {
            // Example: if the delegate turns the value into {"a":1}, the written JSON is
            // [{"a":1}].
            elementAdapter.write(out, Json.jsonArray(delegateAdapter.toJsonTree(value)));
        }

        @Override
        public OutboundUmsMessage.Connect read(JsonReader in) throws IOException {
            throw new UnsupportedOperationException();
        }
        
    }

}
