/*
 * Stand-in for quince.Verify, part of an outside utility library that no registry serves. Its
 * checks throw quince.VerifyException.
 */
package quince;

import javax.annotation.Nullable;

public final class Verify {

	private Verify() {
	}

	public static void verify(boolean expression) {
		if (!expression) {
			throw new VerifyException("expected a condition to hold");
		}
	}

	public static <T> T verifyNotNull(@Nullable T reference) {
		if (reference == null) {
			throw new VerifyException("expected a non-null reference");
		}
		return reference;
	}
}
