/*
 * Stand-in for quince.Function, part of an outside utility library that no registry serves.
 */
package quince;

import javax.annotation.Nullable;

public interface Function<F, T> {

	T apply(@Nullable F input);

}
