/*
 * Appends each message to the log file named in preferences, reopening the file in append mode on
 * every call and closing it before returning. The encoding is fixed at construction: UTF-8 when
 * preferences ask for it, otherwise the platform default.
 */
package obbebex;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.MessageMap;

/**
 * メッセージログをファイルに書き出すロガー実体。
 */
public class MessageLoggerImpl implements MessageLogger {
    
    /** ロガー */
    private static final Logger logger = Logger.getLogger(MessageLoggerImpl.class);

    /** メッセージマップ。 */
    private static final MessageMap mm = MessageMap.getMessageMap();
    
    /** プリファレンス。 */
    private AppPreferences pref;

    /**
     * Stays null unless UTF-8 was requested, which selects the platform default charset below.
     */
    private String encoding;
    
    public MessageLoggerImpl(final AppPreferences pref) {
        this.pref = pref;
        if(pref.isUtf8MessageLog()) {
            this.encoding = "UTF-8";
        }
    }

    /**
     * メッセージログをファイルに書き出します。
     * @param msg メッセージ
     */
    public synchronized void writeMessageLog(final Message msg) {
        // The path is read on each call, so a changed setting applies to the next message; an
        // empty or null path disables logging.
        final String path = pref.getMessageLogPath();
        if (path == null || path.length() == 0) {
            // if messlog not set, do not write anything
            return;
        }
        
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            // Opened in append mode; the file is created if absent, and an unwritable path
            // surfaces as FileNotFoundException, which is logged, not thrown.
            fos = new FileOutputStream(path, true);
            if(encoding != null) {
                osw = new OutputStreamWriter(fos, encoding);
            } else {
                osw = new OutputStreamWriter(fos);
            }
            bw = new BufferedWriter(osw);
            // Message.writeIPMsgLog does the formatting; this method only supplies the stream.
            // Being synchronized, two calls on this instance cannot interleave their output.
            msg.writeIPMsgLog(bw);
        } catch (final FileNotFoundException e) {
            logger.error(mm.get("MessageLoggerImpl.FileNotFoundException"), e);
        } catch (final IOException e) {
            logger.error(mm.get("MessageLoggerImpl.IOException"), e);
        } finally {
            // Closing the outermost wrapper that was created closes the ones beneath it and
            // flushes BufferedWriter, so only one close is needed.
            try {
                if(bw != null) { bw.close(); }
                else if(osw != null) { osw.close(); }
                else if(fos != null) { fos.close(); }
            } catch (final IOException e) {
                logger.error(mm.get("MessageLoggerImpl.IOException"), e);
            }
        }
    }
}
