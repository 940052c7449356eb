/*
 * Callback used to append one message to a message log.
 */
package obbebex;

/**
 * メッセージログをファイルに書き出すロガー。
 */
public interface MessageLogger {
    
    public void writeMessageLog(final Message msg);
}
