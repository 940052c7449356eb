/*
 * Unchecked wrapper for a file I/O failure in message storage, carrying the original exception as
 * its cause.
 */
package obbebex;

/**
 * Exceptions occurred with file I/O.
 */
public class MessageStorageIOException extends RuntimeException {
    
    private static final long serialVersionUID = 8212092457836839299L;

    public MessageStorageIOException(final Throwable cause) {
		super(cause);
	}
}
