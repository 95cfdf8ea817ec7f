package tv.velbedex.ums.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import hirondelle.date4j.DateTime;

import java.util.Locale;
import java.util.Map;

import khernyo.gson.nullsafe.NullSafeTypeAdapterFactory;
import khernyo.gson.nullsafe.OptionalTypeAdapterFactory;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Success;
import quince.UnmodifiableMap;

import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.OutboundUmsMessage;
import tv.velbedex.ums.json.date4j.DateTimeDeserializer;
import tv.velbedex.ums.json.joda.DurationDeserializer;
import tv.velbedex.ums.json.joda.LocalDateDeserializer;
import tv.velbedex.ums.json.joda.YearsDeserializer;
import tv.velbedex.ums.json.preprocessor.AcceptPreprocessor;
import tv.velbedex.ums.json.preprocessor.JsonPreprocessor;
import tv.velbedex.ums.json.preprocessor.ModuleInfoPreprocessor;
import tv.velbedex.ums.json.preprocessor.PingPreprocessor;
import tv.velbedex.ums.json.preprocessor.RejectPreprocessor;

/**
 * Responsible for encoding/decoding UMS Messages between {@link String}s and classes in
 * {@link tv.velbedex.ums.OutboundUmsMessage} and {@link tv.velbedex.ums.InboundUmsMessage}.
 */
public class JsonUmsMessageFormat
{
	private static final Logger logger = LoggerFactory.getLogger(JsonUmsMessageFormat.class);
	
	final JsonParser parser = new JsonParser();
	/**
	 * Gson tries adapters registered later before those registered earlier, so take care when
	 * reordering entries.
	 */
	final Gson gson = new GsonBuilder()
		.registerTypeAdapterFactory(new ImmutableListTypeAdapterFactory())
		.registerTypeAdapterFactory(new ImmutableSetTypeAdapterFactory())
		.registerTypeAdapterFactory(new ImmutableMapTypeAdapterFactory())
		.registerTypeAdapterFactory(new NullSafeTypeAdapterFactory())
		.registerTypeAdapterFactory(new OptionalTypeAdapterFactory())
		// java.net
		.registerTypeAdapterFactory(new URITypeAdapterFactory())
			
		// deserializers
		
		.registerTypeAdapter(InboundUmsMessage.class, new InboundUmsMessageDeserializer())
		.registerTypeAdapter(InboundUmsMessage.ModuleInfoUpdate.class, new ModuleInfoUpdateDeserializer())
		.registerTypeAdapterFactory(new ModuleInfoDeserializerFactory())
		.registerTypeAdapter(InboundUmsMessage.RejectBase.class, new RejectDeserializer())
		.registerTypeAdapter(InboundUmsMessage.ContentAccess.class, new ContentAccessDeserializer())
		.registerTypeAdapter(InboundUmsMessage.StreamAccessAppend.class, new StreamAccessDeserializer.Append())
		.registerTypeAdapter(InboundUmsMessage.StreamAccessDirect.class, new StreamAccessDeserializer.Direct())
		.registerTypeAdapter(InboundUmsMessage.StreamAccessInsert.class, new StreamAccessDeserializer.Insert())
		.registerTypeAdapter(InboundUmsMessage.Logo.Align.class, new AlignDeserializer())
		.registerTypeAdapter(Years.class, new YearsDeserializer())
		.registerTypeAdapter(LocalDate.class, new LocalDateDeserializer())

		// date4j
		.registerTypeAdapter(DateTime.class, new DateTimeDeserializer())

		.registerTypeAdapter(Duration.class, new DurationDeserializer())
			
		// serializers

		.registerTypeAdapterFactory(new ConnectSerializerFactory())

		.registerTypeAdapter(OutboundUmsMessage.Pong.class, new PongDataSerializer())
		.registerTypeAdapter(OutboundUmsMessage.Playing.class, new PlayingDataSerializer())
		.registerTypeAdapter(OutboundUmsMessage.Stats.class, new StatsDataSerializer())
		.registerTypeAdapter(OutboundUmsMessage.Seek.class, new SeekDataSerializer())
		
		// other outbound messages use Gson's default serialization
		
		.create();
	
	/**
	 * Parses a {@link String} into a {@link InboundUmsMessage}.  Unless UMS is giving us bad data, this
	 * method should always return a value.
	 * 
	 * @param  json	the JSON received from UMS
	 * 
	 * @return a parsed {@link InboundUmsMessage}, or the exception that happened during parsing
	 */
	public Either<Exception, InboundUmsMessage> decode(String json)
	{
		try
		{
			return decode(parser.parse(json));
		}
		catch (JsonParseException e)
		{
			// text that is not well-formed JSON
			return (Either) quince.Error.create(e);
		}
	}

	/**
	 * Converts a {@link JsonElement} to a {@link InboundUmsMessage}.  Unless UMS is giving us bad data, this
	 * method should always return a value.
	 * 
	 * @param  json	the JSON received from UMS
	 * 
	 * @return a parsed {@link InboundUmsMessage}, or the exception that happened during parsing
	 */
	public Either<Exception, InboundUmsMessage> decode(JsonElement json)
	{
		try
		{
			// Each cmd's preprocessor reshapes the raw JSON before Gson binds it to a message
			// class.
			json = preprocess(json);
			return (Either) Success.create(gson.fromJson(json, InboundUmsMessage.class));
		}
		catch (Exception e)
		{
			// Any exception from preprocessing or binding, including the JsonParseException for an
			// unknown cmd, is returned as an error value.
			return (Either) quince.Error.create(e);
		}
	}
	
	/**
	 * Keys match the cmd names in InboundUmsMessageDeserializer. A cmd with no entry is passed
	 * through unchanged.
	 */
	private final Map<String,JsonPreprocessor> preprocessors = UnmodifiableMap.<String,JsonPreprocessor>builder()
			.put("ping", new PingPreprocessor())
			.put("accept", new AcceptPreprocessor())
			.put("reject", new RejectPreprocessor())
			.put("moduleInfo", new ModuleInfoPreprocessor())
			.build();

	private JsonElement preprocess(JsonElement json)
	{
		logger.debug("Preprocessing {}", json);
		// The envelope is read again after preprocessing, so a preprocessor's output must still
		// carry a cmd that the deserializer knows.
		UmsMessageEnvelope envelope = gson.fromJson(json, UmsMessageEnvelope.class);
		JsonPreprocessor preProcessor = preprocessors.get(envelope.cmd);
		JsonElement result = preProcessor == null ? json : preProcessor.apply(json);
		logger.debug("Preprocessed to {}", result);
		return result;
	}

	/**
	 * Converts an {@link OutboundUmsMessage} to a JSON string.
	 * 
	 * @param	msg	The {@link OutboundUmsMessage} requested by the client.
	 */
	public String encode(OutboundUmsMessage msg)
	{
		return encodeToTree(msg).toString();
	}
	
	/**
	 * Converts an {@link OutboundUmsMessage} to a JSON tree.
	 * 
	 * @param	msg	The {@link OutboundUmsMessage} requested by the client.
	 */
	public JsonElement encodeToTree(OutboundUmsMessage msg)
	{
		// The wire command is the lower-cased simple class name, so renaming an outbound class
		// changes the command sent. For example, Pong becomes "pong". Locale.ENGLISH avoids
		// locale-specific case rules.
		String command = msg.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
		// The payload goes through the registered serializers, so a Connect payload becomes a JSON
		// array.
		JsonElement payload = gson.toJsonTree(msg);
		UmsMessageEnvelope envelope = new UmsMessageEnvelope(command, payload);
		// The envelope holds the payload as a tree, so the payload is not serialized a second
		// time.
		return gson.toJsonTree(envelope);
	}
}
