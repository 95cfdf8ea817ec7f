package tv.velbedex.ums.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.UnmodifiableMap;

import tv.velbedex.ums.InboundUmsMessage;

/**
 * Deserializes a JSON representation of {@link InboundUmsMessage} into the appropriate
 * concrete subtype.  Like this:
 * 
 * <code>
 * UMS {
 *     cmd = "ping";
 *     args = { /* ping args goes here * / }
 * }
 * </code>
 *
 * <p>
 * Supports deserializing each of the core {@link InboundUmsMessage} sub-types:
 * 
 * <ul>
 * <li>Ping</li>
 * <li>Accept</li>
 * <li>Reject</li>
 * <li>ModuleInfo</li>
 * </ul>
 */
class InboundUmsMessageDeserializer implements JsonDeserializer<InboundUmsMessage>
{
	private static final Logger logger = LoggerFactory.getLogger(InboundUmsMessageDeserializer.class);
	
	/**
	 * Keys are envelope cmd values and must match the preprocessor keys in JsonUmsMessageFormat.
	 * "reject" maps to RejectBase, which has its own deserializer.
	 */
	private final Map<String,Class<? extends InboundUmsMessage>> types = UnmodifiableMap.<String,Class<? extends InboundUmsMessage>>builder()
			.put("ping", InboundUmsMessage.Ping.class)
			.put("accept", InboundUmsMessage.Accept.class)
			.put("reject", InboundUmsMessage.RejectBase.class)
			.put("moduleInfo", InboundUmsMessage.ModuleInfoUpdate.class)
			.build();
	
	@Override
	public InboundUmsMessage deserialize(
			JsonElement json,
			Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException
	{
		logger.debug("Parsing {}", json);
		// The envelope splits the message into cmd, which picks the type, and args, which holds
		// its body.
		UmsMessageEnvelope envelope = context.deserialize(json, UmsMessageEnvelope.class);
		Class<? extends InboundUmsMessage> expectedType = types.get(envelope.cmd);
		// An unknown cmd and args that decode to null both end in the exception below. For an
		// unknown cmd, the message shows a null type.
		InboundUmsMessage result = expectedType == null ? null : context.<InboundUmsMessage> deserialize(envelope.args, expectedType);
		logger.debug("Parsed to {}", result);
		if (result == null)
		{
			throw new JsonParseException(String.format(Locale.US,
					"Could not parse json as InboundUmsMessage (%s): %s",
					expectedType, json));
		}
		
		return result;
	}
}
