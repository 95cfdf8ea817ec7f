/*
 * Stand-in for quince.Error, part of an outside utility library that no registry serves.
 */
package quince;

public final class Error<E, S> extends Either<E, S> {

	private final E error;

	private Error(E error) {
		this.error = error;
	}

	public static <E, S> Error<E, S> create(E error) {
		return new Error<E, S>(error);
	}

	@Override
	public boolean isSuccess() {
		return false;
	}

	@Override
	public E getError() {
		return error;
	}

	@Override
	public String toString() {
		return "Error{" + error + '}';
	}
}
