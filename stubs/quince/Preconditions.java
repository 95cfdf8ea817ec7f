/*
 * Stand-in for quince.Preconditions, part of an outside utility library that no registry serves.
 * It hands on to Guava's Preconditions.
 */
package quince;

import javax.annotation.Nullable;

public final class Preconditions {

	private Preconditions() {
	}

	public static void checkArgument(boolean expression) {
		com.google.common.base.Preconditions.checkArgument(expression);
	}

	public static void checkArgument(boolean expression, @Nullable Object errorMessage) {
		com.google.common.base.Preconditions.checkArgument(expression, errorMessage);
	}

	public static void checkState(boolean expression, @Nullable Object errorMessage) {
		com.google.common.base.Preconditions.checkState(expression, errorMessage);
	}

	public static <T> T checkNotNull(@Nullable T reference) {
		return com.google.common.base.Preconditions.checkNotNull(reference);
	}
}
