package tv.velbedex.ums.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.Locale;

import quince.Objects;
import quince.Preconditions;

import tv.velbedex.ums.InboundUmsMessage;

/**
 * This {@link TypeAdapterFactory} creates type adapters for {@link InboundUmsMessage.ModuleInfo}
 * implementations.  The {@code ModuleInfo} interface itself can not be parsed, only an implementation class.
 * 
 * <p>
 * {@code ModuleInfo} implementations are expected to have a single public constructor accepting a single
 * parameter; the JSON is parsed as the type of that parameter and passed to the constructor.
 */
class ModuleInfoDeserializerFactory implements TypeAdapterFactory
{
	@SuppressWarnings("unchecked") // each branch will only return T or a subclass of T
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
	{
		Class<? super T> rawType = type.getRawType();
		
		if (InboundUmsMessage.ModuleInfo.class.isAssignableFrom(rawType))
		{
			// Only concrete implementations can be built. Asking for the interface itself fails
			// with IllegalArgumentException when the adapter is created.
			Preconditions.checkArgument(!Objects.equal(rawType, InboundUmsMessage.ModuleInfo.class), 
				"Parsing as ModuleInfo is not possible. You must choose a class which implements ModuleInfo.");
			
			TypeAdapter<T> adapter = (TypeAdapter<T>) createTypeAdapter(gson, rawType);
			return adapter;
		}
		
		return null;
	}

	private <T> TypeAdapter<T> createTypeAdapter(Gson gson, Class<? super T> clazz)
	{
		Constructor<?> constructor = getSingleParameterConstructor(clazz);
		// The generic parameter type is used, so a parameter such as List<String> is parsed with
		// its element type.
		Type constructorParamType = constructor.getGenericParameterTypes()[0];
		return new ModuleInfoTypeAdapter<>(gson, constructorParamType, constructor);
	}

	private Constructor<?> getSingleParameterConstructor(Class<?> clazz)
	{
		// getConstructors returns only public constructors, so non-public ones do not count toward
		// the single required one.
		Constructor<?>[] constructors = clazz.getConstructors();
		Preconditions.checkArgument(constructors.length == 1 && constructors[0].getGenericParameterTypes().length == 1,
			clazz.getName() + " must have exactly one constructor with exactly one parameter.");
		return constructors[0];
	}
	
	private static class ModuleInfoTypeAdapter<T> extends TypeAdapter<T>
	{
		private final Gson gson;
		private final Type constructorParamType;
		private final Constructor<?> constructor;
		
		public ModuleInfoTypeAdapter(Gson gson, Type constructorParamType, Constructor<?> constructor)
		{
			this.gson = gson;
			this.constructorParamType = constructorParamType;
			this.constructor = constructor;
		}
		
		@Override
		public void write(JsonWriter out, T value) throws IOException
		{
			// ModuleInfo values are only received, so writing them is not supported.
			throw new UnsupportedOperationException();
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public T read(JsonReader in) throws IOException
		{
			// The same Gson parses the parameter, so every adapter registered in
			// JsonUmsMessageFormat also applies inside module info.
			Object data = gson.fromJson(in, constructorParamType);
			return (T) invoke(constructor, data);
		}
		
		private <U> U invoke(Constructor<U> constructor, Object... params)
		{
			try
			{
				return constructor.newInstance(params);
			}
			catch (InstantiationException | IllegalAccessException | InvocationTargetException e)
			{
				// A constructor that cannot be called or that throws is reported as an
				// AssertionError carrying the cause.
				throw new AssertionError(String.format(Locale.US, "Unable to use constructor: %s", constructor), e);
			}
		}
	}
}
