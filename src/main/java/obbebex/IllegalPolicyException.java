/*
 * Unchecked exception carrying a message, and optionally a cause, that signals a policy violation.
 */
package obbebex;

public class IllegalPolicyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IllegalPolicyException(String msg) {
		super(msg);
	}
	public IllegalPolicyException(String msg,Throwable t) {
		super(msg,t);
	}

}
