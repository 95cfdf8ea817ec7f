/*
 * Replaces an "args" array with its first element when that element is a JSON object; any other
 * array stays in place.
 */
package tv.velbedex.ums.json.preprocessor;

import static tv.velbedex.json.Json.objectKey;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.List;

import quince.UnmodifiableList;

import tv.velbedex.json.Json.PathElement;
import tv.velbedex.json.JsonTransformer;

public class SubscribeMessagePreprocessor extends JsonPreprocessor {

    @Override
    protected List<? extends PathElement> path() {
        return UnmodifiableList.of(objectKey("args"));
    }

    @Override
    protected JsonTransformer f() {
        return new JsonTransformer() {
            @Override
            public JsonElement transform(final JsonArray array) {

                // Example: [{"id": 1}, {"id": 2}] yields {"id": 1}, so only the leading object
                // survives. An empty array, or ["x"], is returned unchanged.
                if (array.size() > 0 && array.get(0).isJsonObject()) {
                    return array.get(0).getAsJsonObject();
                } else {
                    return array;
                }
            }
        };
    }
}
