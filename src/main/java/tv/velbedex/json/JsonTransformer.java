/*
 * Dispatches a Gson element to one overridable hook per kind: by default arrays, JSON null and
 * objects are returned as they are, while booleans, numbers and strings are rebuilt as new
 * primitives. Subclasses override only the kinds they change.
 */
package tv.velbedex.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

import javax.annotation.Nullable;

import quince.Function;

public abstract class JsonTransformer implements Function<JsonElement, JsonElement> {

	protected JsonElement transform(JsonArray array) {
		return array;
	}

	protected JsonElement transform(JsonNull jsonNull) {
		return jsonNull;
	}

	protected JsonElement transform(JsonObject object) {
		return object;
	}

	protected JsonElement transform(String string) {
		return new JsonPrimitive(string);
	}

	protected JsonElement transform(Number number) {
		return new JsonPrimitive(number);
	}

	protected JsonElement transform(boolean b) {
		return new JsonPrimitive(b);
	}

	@Override
	public final JsonElement apply(@Nullable JsonElement json) {
		// A null Java reference passes through as null, unlike a JsonNull, which goes to its own
		// hook.
		if (json == null) {
			return null;
		}

		if (json.isJsonArray()) {
			return transform(json.getAsJsonArray());
		} else if (json.isJsonNull()) {
			return transform(json.getAsJsonNull());
		} else if (json.isJsonObject()) {
			return transform(json.getAsJsonObject());
		} else if (json.isJsonPrimitive()) {
			JsonPrimitive p = json.getAsJsonPrimitive();
			// Boolean is tested before number and string, and a number arrives as the Number that
			// Gson holds.
			if (p.isBoolean()) {
				return transform(p.getAsBoolean());
			} else if (p.isNumber()) {
				return transform(p.getAsNumber());
			} else if (p.isString()) {
				return transform(p.getAsString());
			}
		}

		throw new IllegalStateException(String.format(Locale.US, "Encountered unknown json value: %s", json.isJsonPrimitive()));
	}
}
