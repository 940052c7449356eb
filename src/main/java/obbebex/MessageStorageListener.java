/*
 * Callbacks for messages being added to, removed from or changed in a message store.
 */
package obbebex;

public interface MessageStorageListener {
    void addMessage(Message msg);
    void deleteMessage(Message msg);
    void updateMesage(Message msg);
}
