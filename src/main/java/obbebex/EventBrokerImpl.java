/*
 * Keeps an insertion-ordered set of listeners for each event name and delivers each published
 * event synchronously to every listener registered under its name. Adding, removing, notifying and
 * toString all lock the same map, so registrations and deliveries from different threads run one
 * at a time.
 */
package obbebex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EventBrokerImpl implements EventBroker {
	
	// key=event name, value=listener set
	private Map eventMap = new HashMap();

	/**
	 * イベントリスナを追加する.
	 * 
	 * @param eventName
	 * @param listener
	 */
	public void addListener(String eventName,EventListener listener) {		
		// The first listener for a name creates its set. LinkedHashSet keeps delivery in
		// registration order and ignores a second add of an equal listener.
		synchronized(eventMap) {
			if(eventMap.containsKey(eventName)) {		
				Set listeners = (Set)eventMap.get(eventName);
				listeners.add(listener);
			}else {
				Set listeners = new LinkedHashSet();				
				listeners.add(listener);
				eventMap.put(eventName,listeners);
			}
		}
	}
	
	/**
	 * 指定したイベントからイベントリスナを登録解除する.
	 * 
	 * @param eventName 登録解除するイベント名
	 * @param listener 登録解除するリスナ
	 */
	public void removeListener(String eventName,EventListener listener) {
		synchronized(eventMap) {
			Set listeners = (Set)eventMap.get(eventName);
			if(listeners != null) {
				// An emptied set stays in the map, so a later add reuses it; removing from an
				// unknown name does nothing.
				listeners.remove(listener);
			}
		}
	}

	/**
	 * イベントを発行.
	 * key(eventName)を検索し、該当したイベント名に登録されたリスナ
	 * にイベント発生を通知.
	 * 
	 * @param eventName notify対象とするイベント名
	 */
	public void notifyEvent(String eventName,Object event) {
		synchronized(eventMap) {
			Set listeners = (Set)eventMap.get(eventName);
			if(listeners == null)return;
			Iterator iter = listeners.iterator();
			while(iter.hasNext()) {
				EventListener listener = (EventListener)iter.next();
				// Listeners run on the publishing thread while the map lock is held, so add,
				// remove and notify calls from other threads wait until every listener has
				// returned.
				listener.listen(eventName,event);
			}
		}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer("EventBroker{");
		synchronized(eventMap) {
			Iterator iter = eventMap.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				sb.append("eventName=").append(entry.getKey());
				sb.append(", Set{");
				Set listeners = (Set)entry.getValue();
				Iterator listenersIter = listeners.iterator();
				while(listenersIter.hasNext()) {
					EventListener listener = (EventListener)listenersIter.next();					
					sb.append(listener);
					if(listenersIter.hasNext()) {
						sb.append(", ");
					}
				}
				sb.append('}');
			}			
		}
		sb.append('}');
		return sb.toString();
	}

}
