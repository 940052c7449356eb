package obbebex;

public interface SendingResultListener{


	/**
	 * <p>一つのDestinationに関する送信の結果、発生します。
	 * エラーの判定は、渡された例外 error が null か否かで判定できます。
	 * nullなら正常に送信されました。</p>
	 */
	public void onSendResult( Destination dest, Exception error );


	/**
	 * <p>メッセージが長すぎる場合に発生します。問題となったメッセージの送信対象は一つしかありません。</p>
	 */
	public void onTooLongMessage( Protocol proto, UniqueMember m, int length );

}
