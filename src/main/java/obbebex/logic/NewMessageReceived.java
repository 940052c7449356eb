/*
 * Handles a new-message event by casting the event object to a Message, writing it to the log when
 * logging is enabled, adding it to storage, playing the notification sound and finally asking the
 * facade to auto-download its attachments.
 */
package obbebex.logic;

import obbebex.AppPreferences;
import obbebex.EventListener;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessageStorage;
import obbebex.MessengerFacade;
import obbebex.SoundPlayer;

/**
 * 新たにメッセージを受信したイベントを受け取るハンドラ。
 */
public class NewMessageReceived implements EventListener {
	private AppPreferences pref;
	private MessageStorage messageStorage;
	private MessageLogger logger;
	private SoundPlayer soundPlayer;
	private MessengerFacade facade;
	/**
	 * メッセージが届いたイベントを受け取るハンドラを作成します。
	 * @param pref 設定。
	 * @param logger メッセージのログを書き込むロガー。
	 * @param messageStorage メッセージの格納先。
	 * @param soundPlayer サウンドプレーヤー。
	 * @param facade メッセンジャを操作するファサード。
	 */
	public NewMessageReceived(
					AppPreferences pref, 
					MessageLogger logger, 
					MessageStorage messageStorage, 
					SoundPlayer soundPlayer,
					MessengerFacade facade){
		this.pref = pref;
		this.messageStorage = messageStorage;
		this.logger = logger;
		this.soundPlayer = soundPlayer;
		this.facade = facade;
	}
	public void listen(String eventName, Object event) {
		// The event must be a Message; any other object throws ClassCastException before anything
		// is logged or stored.
		Message message = (Message)event;
		// The preference is read on every event, so turning logging on or off applies from the
		// next message.
		if (pref.getLogEnabled()) logger.writeMessageLog(message);
		messageStorage.add(message);
		soundPlayer.play();
		// 添付ファイルの自動ダウンロードを依頼する。
		facade.autoDownload(message);
	}
}
