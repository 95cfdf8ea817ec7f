/*
 * Stand-in for quince.UnmodifiableMap, part of an outside utility library that no registry serves.
 * It hands on to Guava's ImmutableMap, so null keys and values throw NullPointerException and
 * entries keep their order.
 */
package quince;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

public final class UnmodifiableMap {

	private UnmodifiableMap() {
	}

	public static <K, V> Map<K, V> of() {
		return ImmutableMap.of();
	}

	public static <K, V> Map<K, V> of(K key, V value) {
		return ImmutableMap.of(key, value);
	}

	public static <K, V> Map<K, V> copyOf(Map<? extends K, ? extends V> map) {
		return ImmutableMap.copyOf(map);
	}

	public static <K, V> Builder<K, V> builder() {
		return new Builder<K, V>();
	}

	/**
	 * Keeps the entries for which f gives a present value, mapped to that value.
	 */
	public static <K, V, R> Map<K, R> collectByValue(Map<K, ? extends V> map, Function<? super V, Optional<R>> f) {
		Builder<K, R> result = builder();
		for (Map.Entry<K, ? extends V> entry : map.entrySet()) {
			Optional<R> value = f.apply(entry.getValue());
			if (value.isPresent()) {
				result.put(entry.getKey(), value.get());
			}
		}
		return result.build();
	}

	public static final class Builder<K, V> {

		private final ImmutableMap.Builder<K, V> delegate = ImmutableMap.builder();

		public Builder<K, V> put(K key, V value) {
			delegate.put(key, value);
			return this;
		}

		public Map<K, V> build() {
			return delegate.build();
		}
	}
}
