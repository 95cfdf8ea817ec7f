/*
 * Reads and rewrites Gson trees through paths of selectors: object keys, single array indices and
 * an all-indices marker. get walks the path and yields absent on any missing key, out-of-range
 * index or kind mismatch. transform starts from cloneJson of the input and rebuilds each container
 * along the path, applying a function at its end. The setter, rename and field helpers are built
 * on transform, and group and ungroup copy entries into fresh objects.
 */
package tv.velbedex.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import quince.Function;
import quince.Lists;
import quince.Objects;
import quince.Optional;
import quince.Preconditions;
import quince.UnmodifiableList;
import quince.UnmodifiableMap;

public class Json {

	// Selectors
	public static interface PathElement {
	}

	public static interface ObjectPathElement extends PathElement {
	}

	public static interface ArrayPathElement extends PathElement {
	}

	public static final class ObjectKey implements ObjectPathElement {
		public final String key;

		public ObjectKey(String key) {
			this.key = key;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ObjectKey objectKey = (ObjectKey)o;

			return key.equals(objectKey.key);
		}

		@Override
		public int hashCode() {
			return key.hashCode();
		}

		@Override
		public String toString() {
			return "ObjectKey{" +
					"key='" + key + '\'' +
					'}';
		}
	}

	public static final class ArrayIndex implements ArrayPathElement {
		public final int n;

		/**
		 * Negative indices fail Preconditions.checkArgument here, so path lookups never see them.
		 */
		public ArrayIndex(int n) {
			Preconditions.checkArgument(n >= 0);
			this.n = n;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ArrayIndex that = (ArrayIndex)o;

			return n == that.n;
		}

		@Override
		public int hashCode() {
			return n;
		}

		@Override
		public String toString() {
			return "ArrayIndex{" +
					"n=" + n +
					'}';
		}
	}

	/**
	 * A marker selector with one shared instance; only transform and its helpers honor it, and get
	 * treats it as a mismatch and returns absent.
	 */
	public static final class AllArrayIndices implements ArrayPathElement {
		public static final AllArrayIndices INSTANCE = new AllArrayIndices();

		private AllArrayIndices() {
		}
	}

	public static ObjectKey objectKey(String key) {
		return new ObjectKey(key);
	}

	public static ArrayIndex arrayIndex(int n) {
		return new ArrayIndex(n);
	}

	public static AllArrayIndices allArrayIndices() {
		return AllArrayIndices.INSTANCE;
	}

	public static List<PathElement> path(PathElement... pe) {
		return UnmodifiableList.copyOf(pe);
	}

	// Getter

	public static Optional<JsonElement> get(JsonElement json, List<PathElement> path) {
		// Example: for {"a":[10,20]}, path(objectKey("a"), arrayIndex(1)) recurses twice and ends
		// here with 20, while arrayIndex(2) fails the size check and gives absent.
		if (path.isEmpty()) {
			return Optional.of(json);
		}

		PathElement selector = path.get(0);
		if (selector instanceof ObjectKey && json.isJsonObject()) {
			JsonObject obj = json.getAsJsonObject();
			String key = ((ObjectKey)selector).key;
			return obj.has(key) ? get(obj.get(key), path.subList(1, path.size())) : Optional.<JsonElement>absent();
		} else if (selector instanceof ArrayIndex && json.isJsonArray()) {
			JsonArray array = json.getAsJsonArray();
			int idx = ((ArrayIndex)selector).n;
			return idx < array.size() ? get(array.get(idx), path.subList(1, path.size())) : Optional.<JsonElement>absent();
		} else {
			// Reached for AllArrayIndices, for a selector of the wrong kind for the element, and
			// for a primitive or null element with path left.
			return Optional.absent();
		}
	}

	// Transformers

	public static JsonElement transform(JsonElement json,
			List<? extends PathElement> path,
			Function<? super JsonElement, ? extends JsonElement> f) {
		// transformJsonObject and transformJsonArray call back into this public method for the
		// chosen child, so cloneJson runs again at each step of the path.
		return transform0(cloneJson(json), path, f);
	}

	private static JsonElement transform0(JsonElement json,
			List<? extends PathElement> path,
			Function<? super JsonElement, ? extends JsonElement> f) {
		if (path.isEmpty()) {
			return f.apply(json);
		}

		PathElement selector = path.get(0);
		List<? extends PathElement> remainingPath = path.subList(1, path.size());
		if (selector instanceof ObjectPathElement && json.isJsonObject()) {
			return transformJsonObject(json.getAsJsonObject(), f, (ObjectPathElement)selector, remainingPath);
		} else if (selector instanceof ArrayPathElement && json.isJsonArray()) {
			return transformJsonArray(json.getAsJsonArray(), f, (ArrayPathElement)selector, remainingPath);
		} else {
			// A selector of the wrong kind, or a primitive or null element, returns the subtree
			// unchanged without error.
			return json;
		}
	}

	private static JsonObject transformJsonObject(JsonObject obj,
			Function<? super JsonElement, ? extends JsonElement> f,
			ObjectPathElement selector,
			List<? extends PathElement> remainingPath) {
		JsonObject result = new JsonObject();
		if (selector instanceof ObjectKey) {
			String key = ((ObjectKey)selector).key;
			// Entries are copied in order into a new object and only the matching key is
			// rewritten, so a missing key leaves the content unchanged.
			for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
				JsonElement newValue = Objects.equal(entry.getKey(), key)
						? transform(entry.getValue(), remainingPath, f)
						: entry.getValue();
				result.add(entry.getKey(), newValue);
			}
			return result;
		} else {
			throw new UnsupportedOperationException();
		}
	}

	private static JsonArray transformJsonArray(JsonArray array,
			Function<? super JsonElement, ? extends JsonElement> f,
			ArrayPathElement selector,
			List<? extends PathElement> remainingPath) {
		List<JsonElement> elements = Lists.newArrayList(array);

		if (selector instanceof ArrayIndex) {
			int idx = ((ArrayIndex)selector).n;
			// An index past the end is ignored, unlike set, which appends when the index equals
			// the size.
			if (idx < elements.size()) {
				elements.set(idx, transform(elements.get(idx), remainingPath, f));
			}
		} else if (selector instanceof AllArrayIndices) {
			// Example: path(allArrayIndices()) with an f that doubles numbers turns [1,2,3] into
			// [2,4,6].
			for (int i = 0; i < elements.size(); ++i) {
				elements.set(i, transform(elements.get(i), remainingPath, f));
			}
		} else {
			throw new UnsupportedOperationException();
		}

		JsonArray result = new JsonArray();
		for (JsonElement element : elements) {
			result.add(element);
		}
		return result;
	}

	// Clone

	public static <T extends JsonElement> T cloneJson(T json) {
		// With an empty path, transform0 applies the RecursiveJsonTransformer subclass straight to
		// the root; the cast back to T is unchecked.
		return (T)transform0(json, UnmodifiableList.<PathElement>of(), new RecursiveJsonTransformer() {
		});
	}

	// Constructors

	public static JsonArray jsonArray(JsonElement... elements) {
		JsonArray result = new JsonArray();
		for (JsonElement element : elements) {
			result.add(element);
		}
		return result;
	}

	public static JsonObject jsonObject(String key, JsonElement value) {
		return jsonObject(Lists.newArrayList(UnmodifiableMap.of(key, value).entrySet()));
	}

	public static JsonObject jsonObject(List<Map.Entry<String, JsonElement>> entries) {
		JsonObject result = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : entries) {
			result.add(entry.getKey(), entry.getValue());
		}
		return result;
	}

	// Setters

	static class SetterTransformer extends JsonTransformer {
		private final PathElement selector;
		private final JsonElement value;
		boolean set;

		SetterTransformer(PathElement selector, JsonElement value) {
			this.selector = selector;
			this.value = value;
		}

		@Override
		protected JsonElement transform(JsonArray array) {
			// A key selector on an array fails this precondition instead of being ignored.
			Preconditions.checkArgument(selector instanceof ArrayPathElement);

			List<JsonElement> elements = Lists.newArrayList(array);
			if (selector instanceof ArrayIndex) {
				int idx = ((ArrayIndex)selector).n;
				// Example: on [a,b], index 2 appends, index 1 replaces b, and index 3 throws
				// IllegalArgumentException.
				if (idx == elements.size()) {
					elements.add(value);
				} else if (idx < elements.size()) {
					elements.set(idx, value);
				} else {
					throw new IllegalArgumentException();
				}
			} else {
				throw new UnsupportedOperationException();
			}

			JsonArray result = new JsonArray();
			for (JsonElement element : elements) {
				result.add(element);
			}

			set = true;
			return result;
		}

		@Override
		protected JsonElement transform(JsonObject object) {
			Preconditions.checkArgument(selector instanceof ObjectPathElement);

			JsonObject result = new JsonObject();
			if (selector instanceof ObjectKey) {
				for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
					result.add(entry.getKey(), entry.getValue());
				}
				// Adding after the copy replaces the value when the key already exists and adds
				// the key otherwise.
				result.add(((ObjectKey)selector).key, value);
			} else {
				throw new UnsupportedOperationException();
			}
			set = true;
			return result;
		}
	}

	public static JsonElement set(JsonElement json, List<PathElement> path, JsonElement value) {
		// The path must name the element to set; every selector but the last locates the
		// container.
		Preconditions.checkArgument(!path.isEmpty());
		List<PathElement> containerPath = path.subList(0, path.size() - 1);
		PathElement selector = path.get(path.size() - 1);

		SetterTransformer setter = new SetterTransformer(selector, value);
		JsonElement result = transform(json, containerPath, setter);
		// Fails when the container path did not end at an object or array, for example at a
		// missing key, an out-of-range index or a primitive, because no hook ran.
		Preconditions.checkArgument(setter.set);
		return result;
	}

	public static JsonObject renameField(JsonObject obj, String oldKey, String newKey) {
		JsonObject result = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
			// Entries are copied in order, so if newKey already exists the later of the two wins:
			// renaming a to b in {"a":1,"b":2} yields {"b":2}.
			String key = Objects.equal(entry.getKey(), oldKey) ? newKey : entry.getKey();
			result.add(key, entry.getValue());
		}

		return result;
	}

	/**
	 * Only replaces an existing key; if key is absent, the copy comes back without newValue.
	 */
	public static JsonObject updateField(JsonObject obj, String key, JsonElement newValue) {
		JsonObject result = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
			String k = entry.getKey();
			result.add(k, Objects.equal(key, k) ? newValue : entry.getValue());
		}
		return result;
	}

	public static JsonObject updateField(JsonObject obj, String oldKey, String newKey, JsonElement newValue) {
		return updateField(renameField(obj, oldKey, newKey), newKey, newValue);
	}

	public static JsonElement rename(JsonElement json, List<PathElement> path, ObjectKey newName) {
		Preconditions.checkArgument(!path.isEmpty());
		List<PathElement> containerPath = path.subList(0, path.size() - 1);
		PathElement selector = path.get(path.size() - 1);

		// Only a key can be renamed; an index or all-indices selector is rejected.
		if (selector instanceof ObjectKey) {
			return rename(json, containerPath, (ObjectKey)selector, newName);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public static JsonElement rename(JsonElement json, List<PathElement> path, final ObjectKey oldName, final ObjectKey newName) {
		// Only the object hook is overridden, so an array or primitive found at path comes back
		// unchanged.
		return transform(json, path, new JsonTransformer() {
			@Override
			protected JsonElement transform(JsonObject object) {
				return renameField(object, oldName.key, newName.key);
			}
		});
	}

	/**
	 * Moves the listed keys into a nested object and keeps the rest at top level; the group is
	 * added only if a key moved, so {"a":1,"b":2} with keys {a} and name x becomes
	 * {"b":2,"x":{"a":1}}.
	 */
	public static JsonObject group(JsonObject obj, String newGroupName, Set<String> keys) {
		JsonObject inner = new JsonObject();
		JsonObject result = new JsonObject();

		for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
			String key = entry.getKey();
			(keys.contains(key) ? inner : result).add(key, entry.getValue());
		}

		if (!inner.entrySet().isEmpty()) {
			result.add(newGroupName, inner);
		}
		return result;
	}

	public static JsonObject ungroup(JsonObject obj, String keyToUngroup, Set<String> keys) {
		// A missing group returns the input object itself, not a copy.
		JsonObject inner = obj.getAsJsonObject(keyToUngroup);
		if (inner == null) {
			return obj;
		}

		JsonObject result = new JsonObject();

		for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
			String key = entry.getKey();
			if (!key.equals(keyToUngroup)) {
				result.add(key, entry.getValue());
			}
		}

		// Only listed inner keys are lifted, and they overwrite outer keys of the same name; other
		// inner keys are dropped along with the group.
		for (Map.Entry<String, JsonElement> entry : inner.entrySet()) {
			String key = entry.getKey();
			if (keys.contains(key)) {
				result.add(key, entry.getValue());
			}
		}
		return result;
	}

}
