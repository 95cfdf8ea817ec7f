/*
 * Converts sets that Gson reads into unmodifiable sets, and gives an empty set when the value is
 * missing or null.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonParseException;

import java.util.Set;

import javax.annotation.Nullable;

import quince.UnmodifiableSet;

public class ImmutableSetTypeAdapterFactory extends ReadConverterTypeAdapterFactory<Set>
{
	public ImmutableSetTypeAdapterFactory()
	{
		super(Set.class);
	}
	
	@Override
	protected <T> T readConvert(@Nullable Set set)
	{
        try
        {
            return set == null ? (T) UnmodifiableSet.of() : (T) UnmodifiableSet.copyOf(set);
        }
        // report a failed copy as a parse error
        catch (NullPointerException e)
        {
            throw new JsonParseException(e);
        }
	}
}
