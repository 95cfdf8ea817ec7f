/*
 * Stand-in for quince.VerifyException, part of an outside utility library that no registry serves.
 */
package quince;

public class VerifyException extends RuntimeException {

	public VerifyException(String message) {
		super(message);
	}
}
