/*
 * Stand-in for quince.Success, part of an outside utility library that no registry serves.
 */
package quince;

public final class Success<E, S> extends Either<E, S> {

	private final S value;

	private Success(S value) {
		this.value = value;
	}

	public static <E, S> Success<E, S> create(S value) {
		return new Success<E, S>(value);
	}

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public S getSuccess() {
		return value;
	}

	@Override
	public String toString() {
		return "Success{" + value + '}';
	}
}
