/*
 * Reads a ContentAccess object by reading accessMode first and then reading accessList as a list
 * of the stream-access type that belongs to that mode.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import tv.velbedex.ums.InboundUmsMessage;

public class ContentAccessDeserializer implements JsonDeserializer<InboundUmsMessage.ContentAccess>
{
	@Override
	public InboundUmsMessage.ContentAccess deserialize(JsonElement json,
													   Type typeOfT,
													   JsonDeserializationContext context) throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		// If accessMode is missing and this yields null, the switch below throws
		// NullPointerException.
		InboundUmsMessage.AccessMode accessMode = context.deserialize(jsonObject.get("accessMode"), InboundUmsMessage.AccessMode.class);

		final TypeToken streamAccessListType;

        // Example: for INSERT, every accessList entry is read as StreamAccessInsert through the
        // deserializer Gson has for that type.
        switch (accessMode) {
            case DIRECT:
                streamAccessListType = new TypeToken<List<InboundUmsMessage.StreamAccessDirect>>() {};
                break;
            case INSERT:
                streamAccessListType = new TypeToken<List<InboundUmsMessage.StreamAccessInsert>>() {};
                break;
            case APPEND:
                streamAccessListType = new TypeToken<List<InboundUmsMessage.StreamAccessAppend>>() {};
				break;
            default:
                throw new IllegalStateException(String.format(Locale.US, "AccessMode: %s is not supported currently.", accessMode.name()));
        }

		// The raw TypeToken still gives the full list type, because each anonymous subclass above
		// captures its element type.
		List<InboundUmsMessage.StreamAccess> accessList = context.deserialize(jsonObject.get("accessList"), streamAccessListType.getType());

		return new InboundUmsMessage.ContentAccess(accessList, accessMode);
	}
}
