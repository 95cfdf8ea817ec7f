/*
 * Stand-in for quince.Either, part of an outside utility library that no registry serves: a value
 * that is either an error (a quince.Error) or a success (a quince.Success).
 */
package quince;

public abstract class Either<E, S> {

	Either() {
	}

	public abstract boolean isSuccess();

	public S getSuccess() {
		throw new IllegalStateException("not a success: " + this);
	}

	public E getError() {
		throw new IllegalStateException("not an error: " + this);
	}
}
