/*
 * Stand-in for quince.MoreObjects, part of an outside utility library that no registry serves. It
 * hands on to Guava's MoreObjects.
 */
package quince;

import javax.annotation.Nullable;

public final class MoreObjects {

	private MoreObjects() {
	}

	public static <T> T firstNonNull(@Nullable T first, @Nullable T second) {
		return com.google.common.base.MoreObjects.firstNonNull(first, second);
	}
}
