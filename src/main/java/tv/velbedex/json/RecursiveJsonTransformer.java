package tv.velbedex.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Rebuilds every array and object from its transformed members, so the result shares no container
 * with the input. Subclasses may override the other hooks to change values on the way.
 */
public abstract class RecursiveJsonTransformer extends JsonTransformer {

	@Override
	protected JsonElement transform(JsonArray array) {
		JsonArray result = new JsonArray();
		for (JsonElement element : array) {
			result.add(apply(element));
		}
		return result;
	}

	@Override
	protected JsonElement transform(JsonObject object) {
		JsonObject result = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			result.add(entry.getKey(), apply(entry.getValue()));
		}
		return result;
	}
}
