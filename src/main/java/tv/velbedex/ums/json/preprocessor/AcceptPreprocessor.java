/*
 * Rewrites a message so that its top-level "args" member becomes an empty JSON object, leaving the
 * other members as returned by cloneJson.
 */
package tv.velbedex.ums.json.preprocessor;

import static tv.velbedex.json.Json.cloneJson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import quince.UnmodifiableList;

import tv.velbedex.json.Json.PathElement;
import tv.velbedex.json.JsonTransformer;

public class AcceptPreprocessor extends JsonPreprocessor {

    @Override
    protected List<? extends PathElement> path() {
        return UnmodifiableList.of();
    }

    @Override
    protected JsonTransformer f() {
        return new JsonTransformer() {
            @Override
            public JsonElement transform(final JsonObject obj) {
                // Edits the result of cloneJson rather than obj itself, so the object passed in is
                // not changed here.
                final JsonObject result = cloneJson(obj);
                result.add("args", new JsonObject());
                return result;
            }
        };
    }
}
