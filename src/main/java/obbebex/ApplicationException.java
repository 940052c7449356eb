package obbebex;

/**
 * Checked exception for a failure of an optional application service, such as the global hotkeys.
 */
public class ApplicationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApplicationException(String message,Throwable cause) {
		super(message,cause);
	}
}
