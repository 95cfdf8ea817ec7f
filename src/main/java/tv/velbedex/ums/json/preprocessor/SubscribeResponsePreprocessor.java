/*
 * Normalizes a subscribe response in two steps that f() runs in sequence. First the "args" array
 * is reduced to its leading object. Then ungroup is applied to that object with the "data" key and
 * the keys subchannelId, reason and errorCode. The outer path is empty, and all path handling
 * happens inside the loop, where each step gives its own path and transformer to Json.transform.
 * The steps share no state beyond the element passed from one to the next.
 */
package tv.velbedex.ums.json.preprocessor;

import static quince.Verify.verifyNotNull;
import static tv.velbedex.json.Json.objectKey;
import static tv.velbedex.json.Json.ungroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import javax.annotation.Nullable;

import quince.Function;
import quince.UnmodifiableList;
import quince.UnmodifiableSet;

import tv.velbedex.json.Json;
import tv.velbedex.json.Json.PathElement;
import tv.velbedex.json.JsonTransformer;

public class SubscribeResponsePreprocessor extends JsonPreprocessor {
    /**
     * Key passed to ungroup in the second step.
     */
    private static final String DATA = "data";

    /**
     * Order matters: the second step overrides transform only for a JsonObject at "args", so it
     * depends on the first step having turned the array into an object.
     */
    private final List<? extends JsonPreprocessor> preprocessors =
            UnmodifiableList.of(
                    new JsonPreprocessor() {
                        @Override
                        protected List<? extends PathElement> path() {
                            return UnmodifiableList.of(objectKey("args"));
                        }

                        @Override
                        protected JsonTransformer f() {
                            return new JsonTransformer() {
                                @Override
                                public JsonElement transform(final JsonArray array) {

                                    // Only a leading object is kept, for example [{"data": {}}]
                                    // becomes {"data": {}}. An empty array, or one that starts
                                    // with a non-object, stays an array.
                                    if (array.size() > 0 && array.get(0).isJsonObject()) {
                                        return array.get(0).getAsJsonObject();
                                    } else {
                                        return array;
                                    }
                                }
                            };
                        }
                    },
                    new JsonPreprocessor() {
                        @Override
                        protected List<? extends PathElement> path() {
                            return UnmodifiableList.of(objectKey("args"));
                        }

                        @Override
                        protected Function<? super JsonElement, ? extends JsonElement> f() {
                            return new JsonTransformer() {
                                @Override
                                protected JsonElement transform(final JsonObject object) {
                                    return ungroup(object, DATA, UnmodifiableSet.of("subchannelId", "reason", "errorCode"));
                                }
                            };
                        }
                    });

    @Override
    protected List<? extends PathElement> path() {
        // Empty, because the step paths are applied inside f() and not through this one.
        return UnmodifiableList.of();
    }

    @Override
    protected Function<JsonElement, JsonElement> f() {
        return new Function<JsonElement, JsonElement>() {
            @Override
            public JsonElement apply(@Nullable final JsonElement json) {
                // Checks the input with verifyNotNull before the loop, since the Function
                // signature admits null.
                verifyNotNull(json);
                JsonElement result = json;
                // Apply each step in order, feeding the output of one into the next
                for (final JsonPreprocessor preprocessor : preprocessors) {
                    result = Json.transform(result, preprocessor.path(), preprocessor.f());
                }
                return result;
            }
        };
    }
}
