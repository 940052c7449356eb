/*
 * Handles an unexpected throwable by logging it as fatal and opening a quality feedback dialog.
 * The dialog gathers the stack trace together with application, SWT, locale, memory, operating
 * system, network and Java runtime details. A send action created with the quit warning is
 * attached to the dialog's send button. For Alpha and Beta stages the same action is also called
 * directly with autoSend set, so the report goes out without asking. The method then blocks in the
 * dialog's event loop until the dialog is closed.
 */
package obbebex.swt.logic;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;
import jp.selnolio.tools.Version;

import org.eclipse.swt.SWT;

import obbebex.swt.SWTQualityFeedback;

/**
 * 予期しないエラーが発生した際の処理です。
 *
 */
public class UnexpectedErrorOccured extends AbstractSWTEventListener {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(UnexpectedErrorOccured.class);
	/** メッセージマップ */
	private static final MessageMap mm = MessageMap.getMessageMap();

	protected void handleEvent(String eventName, Object event) {

		// The event passed here must be a Throwable; any other type fails this cast with a
		// ClassCastException.
		Throwable ex = (Throwable) event;
		logger.fatal("Unexpected error occured.", ex);

		// スタックトレース取得
		String stackTrace = Tool.getStackTraceString(ex);

		// 品質フィードバック
		final SWTQualityFeedback feedback = new SWTQualityFeedback();
		feedback.initialize(true);
		feedback.getShell().setText(mm.get("UnexpectedErrorOccured.qualityFeedback"));
		feedback.setButtonText(mm.get("UnexpectedErrorOccured.send"), mm.get("UnexpectedErrorOccured.cancel"));
		feedback.setExplanation(mm.get("UnexpectedErrorOccured.explanation"));
		feedback.addElement(mm.get("UnexpectedErrorOccured.comment"), mm.get("UnexpectedErrorOccured.pleaseWriteIn"), false);
		feedback.addElement("Application", mm.get("BaseMain.appName"));
		feedback.addElement("Build number", Version.getBuildNumber());
		feedback.addElement("Version", Version.getVersionText());
		feedback.addElement("Stage", Version.getStage());
		feedback.addElement("Stack trace", stackTrace);
		feedback.addElement("SWT Version", Integer.toString(SWT.getVersion()));
		feedback.addElement("SWT Platform", SWT.getPlatform());
		feedback.addSystemPropertyElement("user.language");
		feedback.addSystemPropertyElement("user.country");
		feedback.addSystemPropertyElement("user.variant");
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		// This is heap currently in use within the JVM's reserved total: for example, a total of
		// 256000000 bytes with 56000000 free gives 200000000.
		long committedMemory = totalMemory - freeMemory;
		feedback.addElement("Total Memory", Long.toString(totalMemory));
		feedback.addElement("Free Memory", Long.toString(freeMemory));
		feedback.addElement("Committed Memory", Long.toString(committedMemory));
		feedback.addSystemPropertyElement("os.name");
		feedback.addSystemPropertyElement("os.version");
		feedback.addSystemPropertyElement("os.arch");
		feedback.addSystemPropertyElement("sun.os.patch.level");
		feedback.addSystemPropertyElement("sun.arch.data.model");
		feedback.addElement("ip version", Integer.toString(InetAddressUtils.getIpVersion()));
		feedback.addSystemPropertyElement("java.version");
		feedback.addSystemPropertyElement("java.runtime.name");
		feedback.addSystemPropertyElement("java.runtime.version");
		feedback.addSystemPropertyElement("java.vm.vendor");
		feedback.addSystemPropertyElement("java.vm.name");
		feedback.addSystemPropertyElement("java.vm.info");
		feedback.addSystemPropertyElement("java.home");
		feedback.addSystemPropertyElement("java.library.path");
		// Passing true makes both the success and the failure message say that the application
		// will quit after the dialog closes.
		SWTQualityFeedbackSendAction action = new SWTQualityFeedbackSendAction(feedback, true);
		feedback.addSendButtonListener(action);
		SWTUtils.enableAllShells();
		// The dialog is opened before any automatic send, so its shell already exists for the send
		// action to use.
		feedback.open();

		// 品質フィードバックが自動送信か判定
		// アルファ版・ベータ版のときはユーザ確認なく自動送信する
		boolean isAutoSend = false;
		// The comparison ignores case, so "beta" or "ALPHA" also trigger automatic sending; any
		// other stage waits for the user to press send.
		if (Version.getStage().equalsIgnoreCase("Alpha") ||
		    Version.getStage().equalsIgnoreCase("Beta"))
		{
			isAutoSend = true;
		}

		// 自動送信を行う
		if (isAutoSend)
			action.send(true);

		// 品質フィードバック・ダイアログが閉じられるまでイベントループを回す
		feedback.doEventLoop();
	}
}
