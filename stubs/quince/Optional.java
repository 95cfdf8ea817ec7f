/*
 * Stand-in for quince.Optional, part of an outside utility library that no registry serves. It
 * hands on to Guava's Optional.
 */
package quince;

import javax.annotation.Nullable;

public final class Optional<T> {

	private static final Optional<Object> ABSENT = new Optional<Object>(com.google.common.base.Optional.absent());

	private final com.google.common.base.Optional<T> delegate;

	private Optional(com.google.common.base.Optional<T> delegate) {
		this.delegate = delegate;
	}

	@SuppressWarnings("unchecked")
	public static <T> Optional<T> absent() {
		return (Optional<T>) ABSENT;
	}

	public static <T> Optional<T> of(T reference) {
		return new Optional<T>(com.google.common.base.Optional.of(reference));
	}

	public static <T> Optional<T> fromNullable(@Nullable T reference) {
		return reference == null ? Optional.<T>absent() : of(reference);
	}

	public boolean isPresent() {
		return delegate.isPresent();
	}

	public T get() {
		return delegate.get();
	}

	@Nullable
	public T orNull() {
		return delegate.orNull();
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o instanceof Optional && delegate.equals(((Optional<?>) o).delegate);
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public String toString() {
		return delegate.toString();
	}
}
