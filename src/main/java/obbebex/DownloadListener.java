/*
 * Callbacks that follow one attachment's download through adding, connecting, finishing, aborting
 * with a reason, or suspending.
 */
package obbebex;

public interface DownloadListener {
	void onAdd(Messenger source,Attachment attachment);
	void onConnect(Attachment attachment);
	void onFinished(Attachment attachment);
	void onAbort(Attachment attachment,String reason);
	void onSuspend(Attachment attachment);
}
