/*
 * Holds state for one run: the presence mode, the absence message, a quitting flag, the login name
 * from the user.name system property, and whether the run is outside the main thread group.
 * Presence access is synchronized on the instance, while the other fields are plain reads and
 * writes.
 */
package obbebex;

import jp.selnolio.tools.Tool;

/**
 * <p>アプリケーションの実行時間に設定され、使用されるべきプロパティを抽象化します。</p>
 */
public class RuntimeProperties{
	// 在席
	public static final int PRESENCE_NORMAL = 0;

	// 在席手動変更
	public static final int PRESENCE_ABSENCE = 1;

	// 在席自動変更
	public static final int PRESENCE_AUTO_ABSENCE = 2;

	// サンドボックスで実行しているなら真
	private static final boolean SANDBOX;

	static{
		// Decided once, at class initialization. If the initializing thread's group is named
		// anything other than "main", the run counts as sandboxed.
		String name = Thread.currentThread().getThreadGroup().getName();
		SANDBOX = ! name.equals("main");
	}

	// 現在の在席状態
	private int presence = PRESENCE_NORMAL;

	// 離席モード中の場合のメッセージ
	private String absenceMessage;

	// 終了中か否か
	private boolean quit;


	public String getLoginName(){
		return System.getProperty("user.name");
	}


	public String getLoginNameEscaped(){
		String name = this.getLoginName();
		return Tool.escapeColon(name);
	}


	/**
	 * <p>現在が離籍モード（手動または自動）ならtrueを返します。</p>
	 */
	public synchronized boolean isAbsence(){
		return (presence!=PRESENCE_NORMAL);
	}


	/**
	 * <p>PRESENCE系の定数を利用して、現在の在席状態を返します。</p>
	 */
	public synchronized int getPresence(){
		return presence;
	}


	/**
	 * <p>PRESENCE系の定数を利用して、現在の在席状態を指定します。</p>
	 */
	public synchronized void setPresence(int n){
		this.presence = n;
	}


	public String getAbsenceMessage(){
		return absenceMessage;
	}


	public void setAbsenceMessage( String s ){
		this.absenceMessage = s;
	}


	/**
	 * <p>アプリケーションが終了中なら真を返します。</p>
	 */
	public boolean isQuit(){
		return quit;
	}


	/*
	 * <p>アプリケーションが終了中（なら真）をセットします。</p>
	 */
	public void setQuit( boolean b ){
		quit = b;
	}


	/**
	 * サンドボックスで実行しているなら真を返します。
	 */
	public boolean isSandBox(){
		return SANDBOX;
	}

}
