/*
 * Names the events exchanged through EventBroker. Each constant's value equals its own name, so a
 * listener registered with one of these strings receives events published with the same string.
 * IPAddressWatcher publishes NetworkChanged and Resumed with a null payload, and HotkeyEventBridge
 * can map a hotkey to any of these names.
 */
package obbebex;

/**
 * イベント名のキーを集めた定数集.
 *
 */
public class Events {
	public static final String NewMessageReceived = "NewMessageReceived";
	public static final String OpenNoticeReceived = "OpenNoticeReceived";	
	public static final String DisplayWindow = "DisplayWindow";
	public static final String ShowInIndependentWindow = "ShowInIndependentWindow";
	public static final String OpenBlankMessageWindow = "OpenBlankMessageWindow";
	public static final String OpenBlankIndependentMessageWindow = "OpenBlankIndependentMessageWindow";	
	public static final String OpenNewStickiesSet = "OpenNewStickiesSet";
	public static final String StartAutoAbsence = "StartAutoAbsence";
	public static final String EndAutoAbsence = "EndAutoAbsence";
	public static final String UnexpectedMessengerError = "UnexpectedMessengerError";
	public static final String UnexpectedErrorOccured = "UnexpectedErrorOccured";	

	public static final String FocusMainWindow = "FocusMainWindow";
	public static final String MinimizeAllWindows = "MinimizeAllWindows";
	public static final String OpenLogViewer = "OpenLogViewer";
	public static final String ShowDesktopSearch= "ShowDesktopSearch";
	/**
	 * Raised only when an address appears that the previous scan lacked; an address that merely
	 * disappears does not trigger it.
	 */
	public static final String NetworkChanged = "NetworkChanged"; // 定期走査によりネットワークアドレスが変化
	public static final String Resumed = "Resumed"; // 前回の走査から2分以上経過していた(スリープからの復帰など)
}
