/*
 * Sends the collected quality feedback, either when the dialog's send button is pressed or when
 * code calls send directly with autoSend set. It disables the send button, posts the feedback
 * through SWTQualityFeedback to a fixed CGI address and logs the response. Unless sending
 * automatically, it then shows a completion or failure dialog, adding a notice that the
 * application will quit when warnQuit is set. Only after an IOException is the button enabled
 * again, so the user can retry.
 */
package obbebex.swt.logic;

import java.io.IOException;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import obbebex.swt.SWTQualityFeedback;

/**
 * 品質フィードバック情報を送信する処理を扱います。
 */
public class SWTQualityFeedbackSendAction extends SelectionAdapter {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(SWTQualityFeedbackSendAction.class);
	/** メッセージマップ */
	private static final MessageMap mm = MessageMap.getMessageMap();

	/** 品質フィードバック情報を保持しているインスタンス */
	private SWTQualityFeedback feedback;

	/** 品質フィードバックを受け付けるcgi */
	private static final String FEEDBACK_URL = "http://feedback.example/qualityfeedback/feedback.cgi";

	/** 送信後はアプリケーションが終了するか 自動転送の場合は警告を出さない */
	private boolean warnQuit;

	/**
	 * <code>true</code>の時、送信後にアプリケーションが終了する旨を表示する。
	 */
	public SWTQualityFeedbackSendAction(final SWTQualityFeedback feedback, boolean warnQuit) {
		// The feedback instance is shared with the caller, which keeps using it to open and run
		// the dialog.
		this.feedback = feedback;
		this.warnQuit = warnQuit;
	}

	/**
	 * A button press always passes false, so the user always sees a result dialog.
	 */
	public void widgetSelected(SelectionEvent event) {
		send(false);
	}

	/**
	 * 品質フィードバック情報を送信します。
	 * @param autoSend 自動転送するなら<code>true</code>
	 */
	public void send(boolean autoSend) {

		// Disabling first stops a second click from starting another send while this one runs;
		// after a successful send the button stays disabled.
		try {

			// 送信ボタンを無効にする
			feedback.setSendButtonEnabled(false);

			// 送信
			feedback.send(FEEDBACK_URL);

			// 結果のログ出力
			logger.info(feedback.getSendResponse());

			// 完了メッセージ表示
			if (!autoSend) {
				// On an automatic send no dialog appears, and the outcome is only written to the
				// log.
				String msg = mm.get("SWTQualityFeedbackSendAction.thankYou");
				if (warnQuit)
					msg += mm.get("SWTQualityFeedbackSendAction.applicationWillQuitAfterClose");

				SWTUtils.showInformation(feedback.getShell(),
				                mm.get("SWTQualityFeedbackSendAction.transferComplete"),
				                msg);
			}

		} catch (IOException ex) {
			logger.error("Failed to send quality feedback.", ex);

			// 失敗メッセージ表示
			if (!autoSend) {
				// The quit notice is appended to the same message text rather than shown as a
				// separate dialog.
				String msg = mm.get("SWTQualityFeedbackSendAction.sorry");
				if (warnQuit)
					msg += mm.get("SWTQualityFeedbackSendAction.applicationWillQuitAfterClose");

				SWTUtils.showInformation(feedback.getShell(),
				                mm.get("SWTQualityFeedbackSendAction.failedToSend.title"),
				                msg);
			}

			// 送信ボタンを有効にする
			feedback.setSendButtonEnabled(true);
		}
	}
}
