/*
 * Stand-in for quince.Objects, part of an outside utility library that no registry serves. It
 * hands on to Guava's Objects.
 */
package quince;

import javax.annotation.Nullable;

public final class Objects {

	private Objects() {
	}

	public static boolean equal(@Nullable Object a, @Nullable Object b) {
		return com.google.common.base.Objects.equal(a, b);
	}
}
