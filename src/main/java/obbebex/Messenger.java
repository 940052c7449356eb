package obbebex;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * newInstance gives a fresh messenger, which receives preferences, configuration and a server
 * listener through the setters. begin and quit start and stop its service. sendMessage returns
 * nothing, so outcomes reach the caller only through the SendingResultListener. getStatusMessage
 * also returns nothing and only sends a query. The TCP and UDP bind address methods may return
 * several addresses for one configuration.
 */
public interface Messenger {
	// 新しいインスタンスを生成します。
    public Messenger newInstance();
    
    // メッセンジャーサービスを開始します。
    public void begin(final ThreadGroup group) throws LaunchException;
    
    // メッセンジャーサービスを停止します。
	public void quit();
	
	/**
	 * メッセンジャーの生死の状態を取得する。
	 * @return 生きていたらtrue, 死んでいたらfalse
	 */
	public boolean getAlive();
	
	/**
	 * Preferrences をセットします.
	 *
	 * @param pref AppPreferences
	 */
	void setAppPreferences(final AppPreferences pref);
	
	/**
	 * launch Configurationをセットします.
	 *
	 * @param configuration LaunchConfiguration
	 */
	void setConfiguration(LaunchConfiguration configuration);
	
	/**
	 * IDを返します.
	 *
	 * @return ID
	 */
	String getId();
	
	/**
	 * ServerListenerを設定します.
	 *
	 * @param listener ServerListener
	 */
	void setServerListener(ServerListener listener);
	
	/** 登録パケットを送信する。 */
	public void sendRegister();
	/**
	 * メンバーを探すパケットを送信する.
	 *
	 * @param unicast フラグ
	 */
	public void sendFind(boolean unicast);
	
	/** 名前の変更を通知するパケットを送信する。 */
	public void sendRename();
	/** 不在モードパケットの送信を行う。
	 * @param isAbsence 不在か否か */
	public void sendAbsenceMode(boolean isAbsence);
	
	/**
	 * メッセージを送信します.
	 *
	 * @param msg 送信するメッセージ
	 * @param list 送信先メンバー列挙
	 * @param listener 送信リスナー
	 */
	public void sendMessage(Message msg, UniqueMember[] list, SendingResultListener listener);
	
	/**
	 * メッセージが参照されたという通知を送信します.
	 *
	 * @param msg 対象のメッセージ
	 */
	public void sendOpenNotice(Message msg);
	
	/**
	 * 使用するプロトコルを返します.
	 *
	 * @return プロトコル
	 */
	Protocol getProtocol();
	
	/**
	 * Configurationのコントロールを提供します.
	 *
	 * @param creator コントロールクリエータ
	 */
	void createConfigControl(ControlCreator creator);
	
	/**
	 * ダウンロードリスナーを追加します.
	 *
	 * @param listener リスナー
	 */
	public void addDownloadListener(DownloadListener listener);
	
	/**
	 * ダウンロードリスナーをはずします.
	 *
	 * @param listener リスナー
	 */
	public void removeDownloadListener(DownloadListener listener);
	
	/**
	 * ファイルをセーブします.
	 *
	 * @param msg 対象のメッセージ
	 * @param file 対象のファイル
	 * @param directory ディレクトリ
	 */
	public void saveAttachment(Message msg, Attachment file, File directory);
	
	/**
	 * ダウンロードのキャンセルを行います.
	 *
	 * @param file ファイル記述子
	 */
	public void cancelSavingAttachment(Attachment file);
	
	/**
	 * Attachmentを解放します.
	 * @param msg メッセージ
	 */
	public void releaseAttachments(Message msg);
	
	/**
	 * メッセージ文字列サイズを返します.
	 *
	 * @param rawMessage 未加工のメッセージ
	 *
	 * @return メッセージの長さ
	 */
	public int getMessageLength(String rawMessage);
	
	/**
	 * ステータスを問い合わせるパケットを送信します.
	 *
	 * @param member メンバー
	 */
	public void getStatusMessage(UniqueMember member);
	
	/**
	 * バインドアドレスを取得します (TCPのみ).
	 *
	 * @param config LaunchConfiguration
	 *
	 * @return Inet SocketAddress 列
	 *
	 * @exception UnknownHostException ホストが不明なとき
	 */
	public InetSocketAddress[] getTcpBindAddress(LaunchConfiguration config) throws UnknownHostException;
	
	/**
	 * バインドアドレスを取得します (UDPのみ).
	 *
	 * @param config LaunchConfiguration
	 *
	 * @return Inet SocketAddress 列
	 *
	 * @exception UnknownHostException ホストが不明なとき
	 */
	public InetSocketAddress[] getUdpBindAddress(LaunchConfiguration config) throws UnknownHostException;
}
