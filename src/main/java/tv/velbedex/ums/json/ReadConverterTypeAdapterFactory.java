/*
 * A Gson factory that wraps the normal adapter for a class and its subtypes, so that each value
 * read can be post-processed by a subclass's readConvert while writing passes through unchanged.
 * create claims a requested type only when classToConvert is assignable from its raw type.
 * Otherwise it returns null, which tells Gson to try its other factories.
 */
package tv.velbedex.ums.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javax.annotation.Nullable;

abstract class ReadConverterTypeAdapterFactory<T> implements TypeAdapterFactory {

    private final Class<T> classToConvert;

    ReadConverterTypeAdapterFactory(Class<T> classToConvert) {
        this.classToConvert = classToConvert;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        return classToConvert.isAssignableFrom(type.getRawType()) ? createTypeAdapter(gson, type) : null;
    }

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private <R> TypeAdapter<R> createTypeAdapter(Gson gson, final TypeToken<R> type) {
        // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would pick
        // without it and the wrapper never calls itself.
        final TypeAdapter<R> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<R>() {
            @Override
            public void write(JsonWriter out, R value) throws IOException {
                delegate.write(out, value);
            }
            @SuppressWarnings("unchecked")
            @Override
            public R read(JsonReader in) throws IOException {
                // Whatever readConvert returns, including null, becomes the result of the read, so
                // a subclass can replace or discard decoded values.
                return readConvert((T) delegate.read(in));
            }
        };
    }

    @Nullable
    protected abstract <R> R readConvert(@Nullable T decoded);
}
