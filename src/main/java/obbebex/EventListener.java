/*
 * Receives an event name with its payload, which may be null.
 */
package obbebex;

public interface EventListener {
	void listen(String eventName,Object event);
}
