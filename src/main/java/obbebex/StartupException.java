/*
 * Unchecked exception whose message is an error id, with an optional cause and a flag the catching
 * code can read to decide whether to log it.
 */
package obbebex;

public class StartupException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private boolean loggingEnabled;
    
    public StartupException(boolean logingEnabled, String errorId, Throwable th) {
        super(errorId, th);
        loggingEnabled = logingEnabled;
    }
    
    public StartupException(boolean logingEnabled, String errorId) {
        super(errorId);
        loggingEnabled = logingEnabled;
    }
    
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }
}
