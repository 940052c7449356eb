/*
 * Wraps a log4j logger and adds message codes. The first character of a code picks the level,
 * characters two to four name a resource bundle, and the whole code is the key of a MessageFormat
 * pattern. getLogger hands out one wrapper per class from a static map guarded by a lock. log
 * finds the pattern in a per-thread cache, fills that cache from the bundle on a miss, and joins
 * the arguments instead when no pattern exists. The other methods pass plain messages straight to
 * log4j.
 */
package jp.selnolio.logging;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Level;

/**
 * アプリケーション用ロガーです。
 */
public class Logger {

    /**
     * Fully qualified class name.
     * このクラス自身の名前。
     */
    private static final String FQCN = Logger.class.getName();

    /**
     * ローカライズされたメッセージ。
     */
    private final static ThreadLocal bundle = new ThreadLocal() {
        // Each thread gets its own map, so the cache is read and filled without locking, but each
        // thread loads its bundles separately.
        protected Object initialValue() {
            return new HashMap();
        }
    };

    /**
     * ロガーごとのインスタンス保持マップ。
     */
    private static Map map = new HashMap();

    /**
     * log4jのロガー本体。
     */
    private org.apache.log4j.Logger log;

    /**
     * 指定したクラスで新しくロガーを構築します。
     * @param clazz
     */
    private Logger(Class clazz) {
        log = org.apache.log4j.Logger.getLogger(clazz);
    }

    /**
     * 指定したクラスに対応するロガーを取得します。
     * @param clazz
     * @return {@link Logger}
     */
    public final static Logger getLogger(Class clazz) {
        // The lookup and the insert run under one lock, so two threads asking for the same class
        // share one wrapper.
        synchronized (map) {
            Logger logger = (Logger) map.get(clazz);
            if (logger == null) {
                logger = new Logger(clazz);
                map.put(clazz, logger);
            }
            return logger;
        }
    }

    /**
     * ログを出力します。
     * 指定したコードに対応する値でMessageFormatをして出力します。
     * @param messageCode 以下の形式のキーを指定します。
     * 1文字目：ログレベルを表す文字列。D:DEBUG, I:INFO, W:WARN, E:ERROR, F:FATAL。
     * 2-4文字目：リソースバンドル名。
     * messageCode全体がメッセージのキーになります。
     * @param objs messageCodeに対応するメッセージ中のフォーマットに渡す引数。
     */
    public void log(String messageCode, Object[] objs) {
        log(messageCode, objs, null);
    }

    /**
     * ログを出力します。
     * 指定したコードに対応する値でMessageFormatをして出力します。
     * @param messageCode 以下の形式のキーを指定します。
     * 1文字目：ログレベルを表す文字列。D:DEBUG, I:INFO, W:WARN, E:ERROR, F:FATAL。
     * 2-4文字目：リソースバンドル名。
     * messageCode全体がメッセージのキーになります。
     * @param objs messageCodeに対応するメッセージ中のフォーマットに渡す引数。
     * @param throwable
     */
    public void log(String messageCode, Object[] objs, Throwable throwable) {
        // A null or empty code is dropped silently. An unknown first character reaches getLevel
        // and throws IllegalArgumentException, but only after the message has already been built.
        if (messageCode == null || messageCode.length() == 0) {
            return;
        }
        String message = getMessage(messageCode, objs);
        Level level = getLevel(messageCode.charAt(0));

        // Passing FQCN tells log4j which stack frames belong to this wrapper, so the reported
        // caller location is the code that called log.
        log.log(FQCN, level, message, throwable);
    }

    /**
     * messageCodeに対応するメッセージを取得します。
     * @param messageCode
     * @param objs
     * @return String
     */
    private String getMessage(String messageCode, Object[] objs) {

        StringBuffer buffer = new StringBuffer();
        // The code always leads the output in brackets. For code IAPP001 with pattern Loaded {0}
        // files and argument 5, the text is [IAPP001]Loaded 5 files.
        buffer.append('[').append(messageCode).append(']');
        Map messageMap = (Map) bundle.get();
        String pattern = (String) messageMap.get(messageCode);
        if (pattern == null) {
            // A miss loads the whole bundle into this thread's cache. A code missing from its
            // bundle is never marked as missing, so every call for it loads the bundle again.
            pattern = loadMessage(messageCode);
            if (pattern == null) {
                buffer.append(getMissingMessage(objs));
                return buffer.toString();
            }
        }

        // MessageFormat writes a placeholder that has no matching argument as {n}, including when
        // objs is null.
        MessageFormat fmt = new MessageFormat(pattern);
        buffer.append(fmt.format(objs));
        return buffer.toString();
    }

    /**
     * メッセージが見つからない場合のコードです。
     * 引数に指定した文字列を連結して返します。
     * 
     * @param objs
     * @return
     */
    private static String getMissingMessage(Object[] objs) {
        if (objs == null || objs.length == 0) {
            return ""; //$NON-NLS-1$
        }

        // Arguments are joined with a comma and space, and the trailing separator is cut off, so a
        // and 3 give a, 3; a null element appears as null.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < objs.length; i++) {
            buffer.append(objs[i]).append(", ");
        }
        buffer.setLength(buffer.length() - 2);
        return buffer.toString();
    }

    /**
     * プロパティファイルからメッセージをロードします。
     * 
     * @param messageCode
     */
    private String loadMessage(String messageCode) {
        // For IAPP001 the bundle name is APP; a code shorter than four characters uses whatever
        // follows its first character.
        String bundleName = messageCode.substring(1, Math.min(4, messageCode.length()));
        try {
            Map messageMap = (Map) bundle.get();
            // 2文字目から4文字目まではリソースバンドル名
            ResourceBundle resources = ResourceBundle.getBundle(bundleName);
            Enumeration keys = resources.getKeys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = resources.getString(key);
                messageMap.put(key, value);
            }
            return resources.getString(messageCode);
        } catch (MissingResourceException e) {
            // リソースまたはキーが見つからない場合はnullを返す
        }
        return null;
    }

    /**
     * messageCodeの先頭文字と対応するログレベルを返します。
     * D:DEBUG, I:INFO, W:WARN, E:ERROR, F:FATAL。
     * 
     * @param c
     * @return
     */
    private Level getLevel(char c) {
        // Only upper-case D, I, W, E and F are accepted; lower-case letters throw like any other
        // character.
        switch (c) {
        case 'D':
            return Level.DEBUG;
        case 'I':
            return Level.INFO;
        case 'W':
            return Level.WARN;
        case 'E':
            return Level.ERROR;
        case 'F':
            return Level.FATAL;
        default:
            throw new IllegalArgumentException(c + " is invalid level.");
        }
    }

    public void debug(Object message) {
        // The direct methods skip the code lookup and pass the message object to log4j unchanged.
        log.log(FQCN, Level.DEBUG, message, null);
    }

    public void debug(Object message, Throwable t) {
        log.log(FQCN, Level.DEBUG, message, t);
    }

    public void info(Object message) {
        log.log(FQCN, Level.INFO, message, null);
    }

    public void info(Object message, Throwable t) {
        log.log(FQCN, Level.INFO, message, t);
    }

    public void warn(Object message) {
        log.log(FQCN, Level.WARN, message, null);
    }

    public void warn(Object message, Throwable t) {
        log.log(FQCN, Level.WARN, message, t);
    }

    public void error(Object message) {
        log.log(FQCN, Level.ERROR, message, null);
    }

    public void error(Object message, Throwable t) {
        log.log(FQCN, Level.ERROR, message, t);
    }

    public void fatal(Object message) {
        log.log(FQCN, Level.FATAL, message, null);
    }

    public void fatal(Object message, Throwable t) {
        log.log(FQCN, Level.FATAL, message, t);
    }

    public boolean isDebugEnabled() {
        // Lets callers skip building a costly message when the level is disabled.
        return log.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

}
