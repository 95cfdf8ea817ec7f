/*
 * Stand-in for quince.Lists, part of an outside utility library that no registry serves. It hands
 * on to Guava's Lists.
 */
package quince;

import java.util.ArrayList;

public final class Lists {

	private Lists() {
	}

	public static <E> ArrayList<E> newArrayList(Iterable<? extends E> elements) {
		return com.google.common.collect.Lists.newArrayList(elements);
	}
}
