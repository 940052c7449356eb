/*
 * Handles the event that starts automatic absence: unless the user is already absent, it sets a
 * localized absence message, switches runtime presence to auto-absent (2) and tells the facade
 * that absence mode is on.
 */
package obbebex.logic;

import jp.selnolio.tools.MessageMap;

import obbebex.AppPreferences;
import obbebex.EventListener;
import obbebex.MessengerFacade;
import obbebex.RuntimeProperties;

/**
 * 自動不在モードを開始するイベントを受け取るハンドラ。
 */
public class StartAutoAbsence implements EventListener {
	private static final MessageMap mm = MessageMap.getMessageMap();
	private AppPreferences pref;
	private MessengerFacade facade;
	/** 
	 * 自動不在モードを開始するイベントを受け取るハンドラを作成します。
	 * @param pref プロパティ。
	 * @param facade メッセンジャを操作するファサード。
	 */
	public StartAutoAbsence(AppPreferences pref, MessengerFacade facade){
		this.pref = pref;
		this.facade = facade;
	}
	public void listen(String eventName, Object event) {
		RuntimeProperties rp = pref.getRuntime();
		// An existing absence is left unchanged, including its absence message.
		if (rp.isAbsence()) return;
		rp.setAbsenceMessage(mm.get("StartAutoAbsence.message"));
		// 自動不在(2)に切り替える
		rp.setPresence(2);
		facade.sendAbsenceMode(true);
	}
}
