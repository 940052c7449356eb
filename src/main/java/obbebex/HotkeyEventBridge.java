/*
 * Turns global hotkey presses reported by JIntellitype into named events on the EventBroker.
 * addHotkey gives each accepted key string a new numeric id and records which event name it maps
 * to. onHotKey looks that id up and publishes the name with a null payload. removeHotkey,
 * removeAllHotkeys and dispose release the registrations and the library instance.
 */
package obbebex;

import com.melloware.jintellitype.HotkeyListener;
import com.melloware.jintellitype.JIntellitype;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.selnolio.logging.Logger;

public class HotkeyEventBridge implements HotkeyListener {
	private static final Logger logger = Logger.getLogger(HotkeyEventBridge.class);
	private EventBroker broker;
	private Map eventMap = new HashMap();
	private JIntellitype jit;
	private int count;
	
	public HotkeyEventBridge(EventBroker broker) throws ApplicationException {
		this.broker = broker;
		try {
			jit = JIntellitype.getInstance();
			jit.addHotKeyListener(this);			
		}catch(RuntimeException e) {
			throw new ApplicationException("Exception occurred while generating JIntellitype.",e);
		}
	}

	/*
	 * JIntellitypeから呼び出されるコールバックメソッド
	 */
	public void onHotKey(int identifier) {
		// An id with no entry yields a null event name, which is still passed to the broker.
		String eventName = (String)eventMap.get(new Integer(identifier));
		if(logger.isInfoEnabled()) {
			logger.info(new StringBuffer("Hotkey event:").append(eventName).append("(").append(identifier).append(")").toString());
		}
		broker.notifyEvent(eventName,null);
	}

	/**
	 * hotkeyの追加
	 * keyが指定されていなければ、登録しない(エラーにもしない)
	 * @param eventName ホットキーが押されたときにdispatchするイベント名
	 * @param key ホットキーの文字列表現.
	 */
	public void addHotkey(String eventName,String key) throws ApplicationException {
		// Null, an empty string and a lone "+" all count as no assignment.
		if(key == null || key.length() == 0 || key.equals("+")) {
			// NO set
		}else {			
			// The counter advances before registration, so ids start at 1 and are never reused; an
			// id whose key string JIntellitype rejects is simply skipped.
			count++;
			try {
				jit.registerHotKey(count, key);				
				eventMap.put(new Integer(count),eventName);
			}catch(IllegalArgumentException e) {
				throw new ApplicationException("Invalid key asignment.",e);
			}
		}
	}

	/**
	 * hotkeyの解除
	 * @param eventName 対象となるのイベント名
	 */
	public void removeHotkey(String eventName) {
		// eventMapはid→イベント名なので、値からidを探す
		Integer id = null;
		Iterator itr = eventMap.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry entry = (Map.Entry)itr.next();
			Object value = entry.getValue();
			// Only the first id found for the name is released; if the same event was bound to
			// several keys, the others stay registered.
			if(value == null ? eventName == null : value.equals(eventName)) {
				id = (Integer)entry.getKey();
				break;
			}
		}
		if(id == null) {
			return;
		}
		jit.unregisterHotKey(id.intValue());
		eventMap.remove(id);
	}
	
	
	/**
	 * 全てのhotkeyの登録解除
	 */
	public void removeAllHotkeys() {		
		Iterator itr = eventMap.keySet().iterator();
		while(itr.hasNext()) {
			Integer id = (Integer)itr.next();
			// 使い終わったら登録解除
			jit.unregisterHotKey(id);
			// Removing through the iterator keeps the key-set walk valid while the map shrinks.
			itr.remove();
		}
	}
	
	/**
	 * JIntellitypeを終了させる
	 */
	public void dispose() {
		jit.cleanUp();
	}
	
	
	
}
