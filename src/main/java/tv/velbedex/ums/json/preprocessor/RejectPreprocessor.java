/*
 * Unwraps an "args" array to its first element when that element is a JSON object; otherwise
 * "args" is left unchanged.
 */
package tv.velbedex.ums.json.preprocessor;

import static tv.velbedex.json.Json.objectKey;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.List;

import quince.UnmodifiableList;

import tv.velbedex.json.Json.PathElement;
import tv.velbedex.json.JsonTransformer;

public class RejectPreprocessor extends JsonPreprocessor {

    @Override
    protected List<? extends PathElement> path() {
        return UnmodifiableList.of(objectKey("args"));
    }

    @Override
    protected JsonTransformer f() {
        return new JsonTransformer() {
            @Override
            public JsonElement transform(final JsonArray array) {

                // Example: [{"code": 3}, 5] yields {"code": 3}, and the rest is discarded. Both []
                // and [7] fail the check, so the array itself is returned.
                if (array.size() > 0 && array.get(0).isJsonObject()) {
                    return array.get(0).getAsJsonObject();
                } else {
                    return array;
                }
            }
        };
    }
}
