package tv.velbedex.ums.json;

import com.google.gson.JsonParseException;

import java.util.List;

import javax.annotation.Nullable;

import quince.UnmodifiableList;

/**
 * Converts deserialized lists into unmodifiable lists; a missing list becomes an empty one.
 */
public class ImmutableListTypeAdapterFactory extends ReadConverterTypeAdapterFactory<List>
{
	public ImmutableListTypeAdapterFactory()
	{
		super(List.class);
	}
	
	@Override
	protected <T> T readConvert(@Nullable List list)
	{
        try
        {
            // Null becomes an empty list, so readers never get a null list. The unchecked cast
            // assumes the target accepts an UnmodifiableList.
            return list == null ? (T) UnmodifiableList.of() : (T) UnmodifiableList.copyOf(list);
        }
        // report a failed copy as a parse error
        catch (NullPointerException e)
        {
            throw new JsonParseException(e);
        }
	}
}
