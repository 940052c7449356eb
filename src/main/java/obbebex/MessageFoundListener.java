package obbebex;

/**
 * Listener notified when a message is found.
 */
public interface MessageFoundListener  {
    /**
     * Receives each message reported as found, one call per message.
     */
    public void found(final Message msg);
}
