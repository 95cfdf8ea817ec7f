/*
 * Stand-in for quince.Strings, part of an outside utility library that no registry serves. It
 * hands on to Guava's Strings.
 */
package quince;

import javax.annotation.Nullable;

public final class Strings {

	private Strings() {
	}

	@Nullable
	public static String emptyToNull(@Nullable String string) {
		return com.google.common.base.Strings.emptyToNull(string);
	}

	public static boolean isNullOrEmpty(@Nullable String string) {
		return com.google.common.base.Strings.isNullOrEmpty(string);
	}
}
