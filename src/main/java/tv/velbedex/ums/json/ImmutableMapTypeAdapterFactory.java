/*
 * Converts maps that Gson reads into unmodifiable maps, and gives an empty map when the value is
 * missing or null.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonParseException;

import java.util.Map;

import javax.annotation.Nullable;

import quince.UnmodifiableMap;

public class ImmutableMapTypeAdapterFactory extends ReadConverterTypeAdapterFactory<Map>
{
	public ImmutableMapTypeAdapterFactory()
	{
		super(Map.class);
	}
	
	@Override
	protected <T> T readConvert(@Nullable Map map)
	{
        try
        {
            return map == null ? (T) UnmodifiableMap.of() : (T) UnmodifiableMap.copyOf(map);
        }
        // report a failed copy as a parse error
        catch (NullPointerException e)
        {
            throw new JsonParseException(e);
        }
	}

}
