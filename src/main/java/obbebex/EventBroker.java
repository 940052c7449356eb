/*
 * Contract for publishing events by name to the listeners registered under that same name.
 */
package obbebex;

/**
 * 各種イベントの送受信を行うAPI.
 *
 */
public interface EventBroker {
	void addListener(String eventName,EventListener listener);
	void removeListener(String eventName,EventListener listener);
	void notifyEvent(String eventName,Object event);
}
