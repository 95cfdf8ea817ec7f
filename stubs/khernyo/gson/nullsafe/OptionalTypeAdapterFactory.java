/*
 * Stand-in for khernyo.gson.nullsafe.OptionalTypeAdapterFactory, part of a small Gson add-on that
 * was never published. It reads and writes quince.Optional<T> through T's adapter: JSON null, or
 * an inner value read as null, is absent, and absent is written as null.
 */
package khernyo.gson.nullsafe;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import quince.Optional;

public class OptionalTypeAdapterFactory implements TypeAdapterFactory {

	@Nullable
	@Override
	@SuppressWarnings("unchecked")
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		if (type.getRawType() != Optional.class) {
			return null;
		}
		Type innerType = type.getType() instanceof ParameterizedType
				? ((ParameterizedType) type.getType()).getActualTypeArguments()[0]
				: Object.class;
		return (TypeAdapter<T>) new OptionalTypeAdapter<Object>((TypeAdapter<Object>) gson.getAdapter(TypeToken.get(innerType)));
	}

	private static final class OptionalTypeAdapter<E> extends TypeAdapter<Optional<E>> {

		private final TypeAdapter<E> innerAdapter;

		OptionalTypeAdapter(TypeAdapter<E> innerAdapter) {
			this.innerAdapter = innerAdapter;
		}

		@Override
		public void write(JsonWriter out, @Nullable Optional<E> value) throws IOException {
			if (value == null || !value.isPresent()) {
				out.nullValue();
			} else {
				innerAdapter.write(out, value.get());
			}
		}

		@Override
		public Optional<E> read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return Optional.absent();
			}
			return Optional.fromNullable(innerAdapter.read(in));
		}
	}
}
