/*
 * Callback interface through which a messenger reports member additions, removals and updates,
 * received messages, open notices, and errors tagged with an account string.
 */
package obbebex;

/**
 * メッセージの受信はこのリスナを通じてのコールバックが必要です。
 */
public interface ServerListener {

	public void addMember( Member member );

	public void deleteMember( Member member );

	public void updateMember( Member member );
	
	public void onMessage( Message msg );

	public void onOpenNotice( Message msg );

	public void onError( String account, Throwable error );

}
