/*
 * Turns a JSON number into a logo Align through Align.valueForPosition and fails the parse when no
 * value matches that position.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;

import quince.Optional;

import tv.velbedex.ums.InboundUmsMessage;

public class AlignDeserializer implements JsonDeserializer<InboundUmsMessage.Logo.Align>
{

	@Override
	public InboundUmsMessage.Logo.Align deserialize(JsonElement json,
													Type typeOfT,
													JsonDeserializationContext context) throws JsonParseException
	{
		// An element that can't be read as an int fails inside getAsInt, before the lookup.
		final Optional<InboundUmsMessage.Logo.Align> ret = InboundUmsMessage.Logo.Align.valueForPosition(json.getAsInt());

		if (!ret.isPresent())
		{
			throw new JsonParseException(String.format(Locale.US, "invalid logo align position: %s", json));
		}

		return ret.get();
	}

}
