/*
 * Stand-in for quince.UnmodifiableList, part of an outside utility library that no registry
 * serves. It hands on to Guava's ImmutableList, so null elements throw NullPointerException.
 */
package quince;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.google.common.collect.ImmutableList;

public final class UnmodifiableList {

	private UnmodifiableList() {
	}

	@SafeVarargs
	public static <E> List<E> of(E... elements) {
		return ImmutableList.copyOf(elements);
	}

	public static <E> List<E> copyOf(E[] elements) {
		return ImmutableList.copyOf(Arrays.asList(elements));
	}

	public static <E> List<E> copyOf(Collection<? extends E> elements) {
		return ImmutableList.copyOf(elements);
	}

	public static <E> Builder<E> builder() {
		return new Builder<E>();
	}

	public static final class Builder<E> {

		private final ImmutableList.Builder<E> delegate = ImmutableList.builder();

		public Builder<E> add(E element) {
			delegate.add(element);
			return this;
		}

		public List<E> build() {
			return delegate.build();
		}
	}
}
