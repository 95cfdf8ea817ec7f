/*
 * Turns an "args" array whose first element is a number into an object that holds that number as
 * "timestamp"; any other "args" array is returned as is.
 */
package tv.velbedex.ums.json.preprocessor;

import static tv.velbedex.json.Json.objectKey;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import quince.UnmodifiableList;

import tv.velbedex.json.Json.PathElement;
import tv.velbedex.json.JsonTransformer;

public class PingPreprocessor extends JsonPreprocessor {

    @Override
    protected List<? extends PathElement> path() {
        return UnmodifiableList.of(objectKey("args"));
    }

    @Override
    protected JsonTransformer f() {
        return new JsonTransformer() {
            @Override
            public JsonElement transform(final JsonArray array) {

                // Example: [42, "x"] becomes {"timestamp": 42}, and the later elements are
                // dropped. Both [] and ["42"] fail the check, because a string primitive is not a
                // number, so they stay unchanged.
                if (array.size() > 0 && array.get(0).isJsonPrimitive() && array.get(0).getAsJsonPrimitive().isNumber()) {
                    final JsonObject result = new JsonObject();
                    result.add("timestamp", array.get(0).getAsJsonPrimitive());
                    return result;
                }

                return array;
            }
        };
    }
}
