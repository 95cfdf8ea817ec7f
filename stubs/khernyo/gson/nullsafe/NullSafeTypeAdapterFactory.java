/*
 * Stand-in for khernyo.gson.nullsafe.NullSafeTypeAdapterFactory, part of a small Gson add-on that
 * was never published. After Gson's own reading of a class marked @NullSafeNullable, a null field
 * that is not marked @Nullable raises JsonParseException. In a class marked @NullSafeOptional,
 * quince.Optional fields left null become absent, and every other field must be non-null.
 */
package khernyo.gson.nullsafe;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import quince.Optional;

public class NullSafeTypeAdapterFactory implements TypeAdapterFactory {

	@Nullable
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		final Class<? super T> rawType = type.getRawType();
		final boolean optional = rawType.isAnnotationPresent(NullSafeOptional.class);
		if (!optional && !rawType.isAnnotationPresent(NullSafeNullable.class)) {
			return null;
		}
		final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
		final List<Field> fields = new ArrayList<Field>();
		for (Field field : rawType.getDeclaredFields()) {
			if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return new TypeAdapter<T>() {
			@Override
			public void write(JsonWriter out, T value) throws IOException {
				delegate.write(out, value);
			}

			@Override
			public T read(JsonReader in) throws IOException {
				T value = delegate.read(in);
				if (value != null) {
					for (Field field : fields) {
						check(value, field, optional);
					}
				}
				return value;
			}
		};
	}

	private static void check(Object value, Field field, boolean optional) {
		try {
			if (field.get(value) != null) {
				return;
			}
			if (optional && field.getType() == Optional.class) {
				field.set(value, Optional.absent());
			} else if (optional || !field.isAnnotationPresent(Nullable.class)) {
				throw new JsonParseException(String.format(Locale.US, "%s.%s must not be null",
						field.getDeclaringClass().getName(), field.getName()));
			}
		} catch (IllegalAccessException e) {
			throw new JsonParseException(e);
		}
	}
}
