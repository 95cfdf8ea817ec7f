/*
 * Exercises the Json helpers on trees parsed from text: reading along a path, transforming
 * matches, setting, renaming, grouping and ungrouping keys, and deep cloning. It also checks that
 * results are new trees and that the input is left unchanged.
 */
package tv.velbedex.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static tv.velbedex.json.Json.allArrayIndices;
import static tv.velbedex.json.Json.arrayIndex;
import static tv.velbedex.json.Json.objectKey;
import static tv.velbedex.json.Json.path;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.jupiter.api.Test;

import quince.Optional;
import quince.UnmodifiableSet;

class JsonTest {

    /**
     * Parses the text with Gson, so an expected tree can be written as a literal and compared with
     * equals.
     */
    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    @Test
    void getFollowsKeysAndIndices() {
        JsonElement tree = json("{\"a\":[{\"b\":1},{\"b\":2}]}");
        assertEquals(Optional.of(new JsonPrimitive(2)), Json.get(tree, path(objectKey("a"), arrayIndex(1), objectKey("b"))));
        // Index 2 is past the end of a two-element array, and asking an array for a key does not
        // match its type. Both give absent, not an exception.
        assertEquals(Optional.absent(), Json.get(tree, path(objectKey("a"), arrayIndex(2))));
        assertEquals(Optional.absent(), Json.get(tree, path(objectKey("a"), objectKey("b"))));
    }

    @Test
    void transformAppliesToEveryMatchAndLeavesTheInputAlone() {
        JsonElement tree = json("{\"a\":[{\"b\":1},{\"b\":2}],\"c\":3}");
        // allArrayIndices fans out over both array elements. Only the Number hook is overridden,
        // so the leaf values 1 and 2 become 10 and 20.
        JsonElement result = Json.transform(tree, path(objectKey("a"), allArrayIndices(), objectKey("b")), new JsonTransformer() {
            @Override
            protected JsonElement transform(Number number) {
                return new JsonPrimitive(number.intValue() * 10);
            }
        });
        assertEquals(json("{\"a\":[{\"b\":10},{\"b\":20}],\"c\":3}"), result);
        // The input still holds 1 and 2, and the untouched "c" is unchanged as well.
        assertEquals(json("{\"a\":[{\"b\":1},{\"b\":2}],\"c\":3}"), tree);
    }

    @Test
    void setAddsOrReplacesAndFailsOnAMissingContainer() {
        JsonElement tree = json("{\"a\":[1,2]}");
        // Index 2 on [1,2] is one past the end, so the value is appended. A new key on an object
        // is added.
        assertEquals(json("{\"a\":[1,2,3]}"), Json.set(tree, path(objectKey("a"), arrayIndex(2)), new JsonPrimitive(3)));
        assertEquals(json("{\"a\":[1,2],\"b\":true}"), Json.set(tree, path(objectKey("b")), new JsonPrimitive(true)));
        // Index 3 would leave a gap, and "x" has no container to hold "y". Both throw
        // IllegalArgumentException, while set on a present path just adds or replaces.
        assertThrows(IllegalArgumentException.class, () -> Json.set(tree, path(objectKey("a"), arrayIndex(3)), new JsonPrimitive(3)));
        assertThrows(IllegalArgumentException.class, () -> Json.set(tree, path(objectKey("x"), objectKey("y")), new JsonPrimitive(3)));
    }

    @Test
    void renameGroupAndUngroup() {
        assertEquals(json("{\"x\":{\"new\":1}}"), Json.rename(json("{\"x\":{\"old\":1}}"), path(objectKey("x"), objectKey("old")), objectKey("new")));

        JsonObject grouped = Json.group(json("{\"a\":1,\"b\":2,\"c\":3}").getAsJsonObject(), "g", UnmodifiableSet.of("a", "b"));
        // The grouped keys move under "g", which is added after the keys left in place.
        assertEquals(json("{\"c\":3,\"g\":{\"a\":1,\"b\":2}}"), grouped);
        // When none of the keys are present, no empty group is added.
        assertEquals(json("{\"c\":1}"), Json.group(json("{\"c\":1}").getAsJsonObject(), "g", UnmodifiableSet.of("a")));

        // Only "a" is lifted out of "g". "b" is dropped with the group rather than kept, and "a"
        // is added after "c".
        assertEquals(json("{\"c\":3,\"a\":1}"), Json.ungroup(grouped, "g", UnmodifiableSet.of("a")));
    }

    @Test
    void cloneIsDeep() {
        JsonObject tree = json("{\"a\":{\"b\":[1,{\"c\":null}]}}").getAsJsonObject();
        // Equal but not the same objects. Adding 2 to the copy's nested array leaves the source
        // tree as it was, so the nested containers are copied too.
        JsonObject copy = Json.cloneJson(tree);
        assertEquals(tree, copy);
        assertNotSame(tree.get("a"), copy.get("a"));
        copy.getAsJsonObject("a").getAsJsonArray("b").add(2);
        assertEquals(json("{\"a\":{\"b\":[1,{\"c\":null}]}}"), tree);
    }
}
