/*
 * Stand-in for quince.Joiner, part of an outside utility library that no registry serves. It
 * hands on to Guava's Joiner.
 */
package quince;

import java.util.Arrays;

import javax.annotation.Nullable;

public final class Joiner {

	private final com.google.common.base.Joiner delegate;

	private Joiner(com.google.common.base.Joiner delegate) {
		this.delegate = delegate;
	}

	public static Joiner on(String separator) {
		return new Joiner(com.google.common.base.Joiner.on(separator));
	}

	public Joiner skipNulls() {
		return new Joiner(delegate.skipNulls());
	}

	public String join(@Nullable Object... parts) {
		return delegate.join(Arrays.asList(parts));
	}
}
