/*
 * Stand-in for quince.Enums, part of an outside utility library that no registry serves. It hands
 * on to Guava's Enums.
 */
package quince;

public final class Enums {

	private Enums() {
	}

	public static <T extends Enum<T>> Optional<T> getIfPresent(Class<T> enumClass, String value) {
		return Optional.fromNullable(com.google.common.base.Enums.getIfPresent(enumClass, value).orNull());
	}
}
