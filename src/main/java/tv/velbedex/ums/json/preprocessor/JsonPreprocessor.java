/*
 * Base for message rewrites: subclasses give a path and a function, and the final apply passes
 * both with the element to Json.transform.
 */
package tv.velbedex.ums.json.preprocessor;

import com.google.gson.JsonElement;

import java.util.List;

import quince.Function;

import tv.velbedex.json.Json;
import tv.velbedex.json.Json.PathElement;

public abstract class JsonPreprocessor {
    
    public final JsonElement apply(final JsonElement json) {
        return Json.transform(json, path(), f());
    }

    protected abstract List<? extends PathElement> path();

    protected abstract Function<? super JsonElement, ? extends JsonElement> f();
}
