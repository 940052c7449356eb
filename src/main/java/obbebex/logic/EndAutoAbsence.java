/*
 * Handles the event that ends automatic absence: if the runtime presence is auto-absent (2), it
 * sets presence back to 0 and tells the messenger facade that absence mode is off.
 */
package obbebex.logic;

import obbebex.AppPreferences;
import obbebex.EventListener;
import obbebex.MessengerFacade;
import obbebex.RuntimeProperties;

/**
 * 自動不在モードを終了するイベントを受け取るハンドラ。
 */
public class EndAutoAbsence implements EventListener {
	private AppPreferences pref;
	private MessengerFacade facade;
	/**
	 * 自動不在モードを終了するイベントを受け取るハンドラを作成します。
	 * @param pref プロパティ。
	 * @param facade メッセンジャを操作するファサード。
	 */
	public EndAutoAbsence(AppPreferences pref, MessengerFacade facade){
		this.pref = pref;
		this.facade = facade;
	}
	public void listen(String eventName, Object event) {
		RuntimeProperties rp = pref.getRuntime();
		// 自動不在(2)のときだけ在席(0)に戻す
		if (rp.getPresence() != 2) return;
		rp.setPresence(0);
		// The facade is told only after a real switch, never when the presence was already
		// something else.
		facade.sendAbsenceMode(false);
	}
}
