/*
 * Stand-in for quince.Predicate, part of an outside utility library that no registry serves.
 */
package quince;

import javax.annotation.Nullable;

public interface Predicate<T> {

	boolean apply(@Nullable T input);

}
