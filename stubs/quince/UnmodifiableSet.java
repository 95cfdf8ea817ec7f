/*
 * Stand-in for quince.UnmodifiableSet, part of an outside utility library that no registry serves.
 * It hands on to Guava's ImmutableSet, so null elements throw NullPointerException.
 */
package quince;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import com.google.common.collect.ImmutableSet;

public final class UnmodifiableSet {

	private UnmodifiableSet() {
	}

	@SafeVarargs
	public static <E> Set<E> of(E... elements) {
		return ImmutableSet.copyOf(elements);
	}

	public static <E> Set<E> copyOf(Collection<? extends E> elements) {
		return ImmutableSet.copyOf(elements);
	}

	public static <E> Set<E> copyOf(Iterator<? extends E> elements) {
		return ImmutableSet.copyOf(elements);
	}

	public static final class Builder<E> {

		private final ImmutableSet.Builder<E> delegate = ImmutableSet.builder();

		public Builder<E> add(E element) {
			delegate.add(element);
			return this;
		}

		public Set<E> build() {
			return delegate.build();
		}
	}
}
