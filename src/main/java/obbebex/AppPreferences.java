/*
 * Keeps the user's settings in a java.util.Properties backed by the file obbebex.properties under
 * a base directory, and gives typed getters and setters over named keys. The constructor fixes the
 * base directory, load() must then run once to fill the properties, and every accessor reads or
 * changes that one in-memory object. Changes reach disk only when save() rewrites the whole file.
 * Each getter passes its own default, so a missing file or key yields a usable value. A Policy and
 * a RuntimeProperties object are held beside the settings but are not written by save().
 */
package obbebex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.PropertiesUtils;
import jp.selnolio.tools.Tool;

/**
 * ユーザーが変更可能で、アプリケーションの終了時にも保存されるプロパティ。
 */
public class AppPreferences {

    /**
     * Shared message lookup, used below to build the default absence message during class
     * initialisation.
     */
    private final static MessageMap msg = MessageMap.getMessageMap();

    /** プロパティファイル名 */
    private static final String PREFERENCE_FILENAME = "obbebex.properties";

    /** プロパティファイルのヘッダ */
    private static final String PREFERENCE_HEADER = "Obbebex configuration file.";

    /**
     * Stays null until load() runs. Every accessor dereferences it, so any getter, setter or
     * save() called before load() throws a NullPointerException.
     */
    private Properties properties;

    /** プロパティファイルや添付ファイルの既定の置き場となるベースディレクトリ */
    private final File basePath;

    /**
     * Only load() sets this, to true, when the settings file is absent. Nothing resets it, so it
     * still reports a first start even after a later save() has created the file.
     */
    private boolean firsttime = false; // 設定ファイルが存在しないときはtrue

    /** 標準アクセサ(ゲッタ、セッタ)を通す必要の無い各種ランタイムなプロパティ */
    private RuntimeProperties runtime = new RuntimeProperties();


    /**
     * Held only in memory; save() writes the properties object alone, so this value does not
     * survive a restart through this class.
     */
    private Policy policy;

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public Policy getPolicy() {
        return policy;
    }

    /**
     * ベースディレクトリを指定してインスタンスを生成します。
     */
    public AppPreferences(File basePath) {
        // Rejected here because load(), save() and getAttachmentStorage() all resolve paths
        // against this directory and would fail later, far from the cause.
        if (basePath == null) {
            throw new IllegalArgumentException("this.basePath == null");
        }
        this.basePath = basePath;
    }

    /**
     * Returns the live object, not a copy, so edits a caller makes through it are what the next
     * save() writes. Before load() it returns null.
     */
    public Properties getProperties() {
        return properties;
    }

    public File getBasePath() {
        return basePath;
    }

    public boolean isFirsttime() {
        return this.firsttime;
    }

    /** ランタイムプロパティを返します（変更可） */
    public RuntimeProperties getRuntime() {
        // The same instance is returned on every call, so changes made by one caller are seen by
        // all others. It is not persisted by save().
        return runtime;
    }

    /**
     * プロパティファイルからこのコンフィギュレーションをロードする。
     *
     * @throws IOException
     *             ファイルに読み込みエラーが発生したとき
     */
    public void load() throws IOException {
        // load() may run only once per instance. A second call throws instead of rereading, so
        // setter changes not yet saved are never replaced by the file's contents.
        if (properties != null) throw new IllegalStateException("this.properties != null");
        final File file = new File(basePath, PREFERENCE_FILENAME);
        // A missing file is not an error. An empty Properties is used, so every getter returns its
        // built-in default. Nothing is written to disk until save() is called.
        if (!file.exists()){
        	properties = new Properties();
        	this.firsttime = true;
        }
        else{
        	// An existing file is read whole through PropertiesUtils. Any read error propagates as
        	// the IOException declared on load().
        	properties = PropertiesUtils.getPropertiesByFile(file);
        }
    }

    /**
     * このコンフィギュレーションをプロパティファイルに保存する。
     *
     * @throws FileNotFoundException
     *             ファイルが存在しないか、または何かの理由でファイルを開くことができなかったとき。
     * @throws IOException
     *             ファイルに書き込みエラーが発生したとき
     */
    public void save() throws FileNotFoundException, IOException {
        // Both streams are tracked separately so the finally block can close whichever one was
        // actually opened.
        FileOutputStream fo = null;
        BufferedOutputStream out = null;
        try {
            // The file is always basePath/obbebex.properties, the same file load reads, and it
            // is rewritten in full on each save.
            final File file = new File(basePath, PREFERENCE_FILENAME);
            // FileOutputStream truncates an existing file. If the base directory does not exist,
            // it throws FileNotFoundException before anything is written.
            fo = new FileOutputStream(file);
            out = new BufferedOutputStream(fo);
            // Properties.store writes the header as a comment line, followed by a timestamp
            // comment and every key. Keys that were never set are not written, so their getters
            // keep returning code defaults after a reload.
            properties.store(out, PREFERENCE_HEADER);
        } finally {
            // Closing the buffered stream flushes it and also closes the file stream beneath it.
            // The else branch covers the case where only the file stream got opened.
            if (out != null) {
                out.close();
            } else if (fo != null) {
                fo.close();
            }
        }
    }

    /**
     * The public key constants let other code read or write the same entries directly through
     * getProperties(). Their string values are the names stored in the file, so renaming one
     * orphans values that are already saved.
     */
    public final static String USER_NAME = "app.userName";
    /**
     * Read once from the JVM's user.name system property when the class is initialised, not on
     * each call.
     */
    public final static String USER_NAME_DEFAULT = System
            .getProperty("user.name");
    public final static String GROUP_NAME = "app.group";
    public final static String IS_ABSENCE_AT_STARTUP = "app.isAbsenceAtStartup";
    public final static String ABSENCE_MESSAGE = "app.absenceMessage";

    /**
     * 現在のユーザー名を設定ファイルから取得します。<br>
     * 設定ファイルに <code>USER_NAME</code> が存在しなかった場合や空の場合は
     * <code>USER_NAME_DEFAULT</code> を返します。
     *
     * @return 現在のユーザー名
     */
    public String getUserName() {
        // Two cases fall back to the login name. The first is a missing key, handled by the
        // getProperty default. The second is a key that is present but blank: a line
        // "app.userName=" gives "", which the length check then replaces with USER_NAME_DEFAULT.
        String user = properties.getProperty(USER_NAME, USER_NAME_DEFAULT);
        if (user.length() == 0) {
            user = USER_NAME_DEFAULT;
        }
        return user;
    }

    /**
     * 現在のグループ名を設定ファイルから取得します。
     *
     * @return 現在のグループ名
     */
    public String getGroupName() {
        // Unlike the user name, an unset group yields an empty string rather than a system-derived
        // value.
        return properties.getProperty(GROUP_NAME, "");
    }

    /**
     * 起動時に不在かどうかを設定ファイルから取得します。
     *
     * @return 起動時に不在ならきに true
     */
    public boolean isAbsenceAtStartup() {
        // Defaults to false, so with no stored setting the application does not start in the
        // absent state.
        return PropertiesUtils.getBoolean(properties, IS_ABSENCE_AT_STARTUP, false);
    }

    /**
     * Static fields initialise in textual order. This line relies on msg above already being
     * assigned; moving it above msg would make msg null here and fail class initialisation.
     */
    private final static String ABSENCE_MESSAGE_DEFAULT = msg.get("AppPreferences.absenceMessage");

    /**
     * 不在メッセージを設定ファイルから取得します。
     *
     * @return 不在メッセージ
     */
    public String getAbsenceMessage() {
        // When no message has been saved, the localised text from the message map is returned.
        return properties.getProperty(ABSENCE_MESSAGE, ABSENCE_MESSAGE_DEFAULT);
    }

    /**
     * 不在メッセージを設定ファイルに書き込みます。
     *
     * @param message 不在メッセージ。
     */
    public void setAbsenceMessage(String message) {
        // Properties.setProperty rejects a null value with a NullPointerException, so callers must
        // pass a string, even an empty one.
        properties.setProperty(ABSENCE_MESSAGE, message);
    }

    public final static String SAVE_SENT_MESSAGE = "app.saveSentMessage";
    public final static String SAVE_RECEIVED_MESSAGE = "app.saveReceivedMessage";
    public final static String MAIN_WINDOW_TOP = "app.mainWindowTop";
    public final static String MAIN_WINDOW_LEFT = "app.mainWindowLeft";
    /**
     * These window geometry keys are private, so their entries can only be read or changed through
     * the accessors in this class.
     */
    private final static  String STORAGE_WINDOW_TOP = "app.storageWindowTop";
    private final static  String STORAGE_WINDOW_LEFT = "app.storageWindowLeft";
    private final static  String STORAGE_WINDOW_WIDTH = "app.storageWindowWidth";
    private final static  String STORAGE_WINDOW_HEIGHT = "app.storageWindowHeight";
    private final static  String STORAGE_WINDOW_SHOWN = "app.storageWindowShown";
    public final static String KEEP_ON_TOP = "app.keepOnTop";
    public final static String MESSAGE_WIDTH = "app.messageWidth";
    public final static String MESSAGE_HEIGHT = "app.messageHeight";
    public final static String LAUNCH_CONFIG = "app.launchConfiguration";
    public final static String BROADCAST = "app.broadcast";
    public final static String LIMITED_BROADCAST = "app.limitedBroadcast";
    public final static String DIRECTED_BROADCAST = "app.directedBroadcast";
    public final static String USE_REGISTERED_USER_NAME = "app.useRegisteredUserName";
    public final static String USE_REGISTERED_GROUP_NAME = "app.useRegisteredGroup";
    public final static String PLAY_SOUND = "app.playSound";
    public final static String PLAY_SOUND_DEFAULT = "0"; // "0" : 同梱の音, "1" : ユーザー指定音
    public final static String SOUND_URL = "app.soundURL";
    public final static String ATTACHMENT_STORAGE = "app.attachmentStorage";
    public final static String MAX_AUTO_DOWNLOAD_SIZE = "app.maxAutoDownloadSize";
    public final static String INLINE_IMAGE_AUTO_DOWNLOAD = "app.InlineImageAutoDownload";
    public final static String FOLDER_AUTO_DOWNLOAD = "app.FolderAutoDownload";
    public final static String QUOTE = "app.quote";
    public final static String QUOTE_DEFAULT = ">";
    public final static String NEVER_USE_SEND_ALL = "app.neverSendAll";
    public final static String USE_IM_MSG = "app.useIMAtMesssageWindow";
    public final static String USE_IM_SEND = "app.useIMAtSendDialog";
    public final static String IM_MODE_IS_ROMAN = "app.IMModeIsRoman";
    public final static String PRIVACY_PROTECTION = "app.privacyProtection";
    /**
     * The three privacy values are the raw strings stored under PRIVACY_PROTECTION.
     * getPrivacyProtectionLevel compares nothing and returns the stored text, or
     * PRIVACY_PROTECTION_NONE when unset.
     */
    public final static String PRIVACY_PROTECTION_NONE = "";
    public final static String PRIVACY_PROTECTION_SEALED = "sealed";
    public final static String PRIVACY_PROTECTION_PASSWORD = "password";
    public final static String MESSAGE_LOG_ENABLED = "app.logEnabled";
    public final static String MESSAGE_LOG_PATH = "app.logPath";
    public final static String LOG_VIEWER = "app.logViewer";
    public final static String CIPHER_IS_UNLIMITED = "app.cipherIsUnlimited";
    public final static String REGISTERED_MEMBERS = "app.registeredMember";
    public static final  String OPEN_NOTICE_DISPLAY = "app.opennotice.display";
    /**
     * These integer codes are the values stored under OPEN_NOTICE_DISPLAY and read by
     * getOpenNoticeDisplay.
     */
    public static final int OPEN_NOTICE_DISPLAY_BALLOON = 0; // バルーン表示
    public static final int OPEN_NOTICE_DISPLAY_ALERT = 1; // アラート表示
    public static final int OPEN_NOTICE_DISPLAY_NONE = 2; // OPEN では何もしない
    public static final String IS_MINIMIZED_AT_STARTUP = "app.isMinimizedAtStartup";
    public static final String NEVER_SEND_EMPTY_MESSAGE = "app.neverSendEmptyMessage";
    public static final String OPEN_PASSWORD = "app.openPassword";
    public static final String USE_FIRST_LINE_OF_SELECTION = "app.useFirstLineOfSelection";
    public static final String SAVE_SEND_DIALOG_LOCATION = "app.saveSendDialogLocation";
    public static final String SAVE_SEND_DIALOG_SIZE = "app.saveSendDialogSize";
    private static final String SEND_DIALOG_TOP = "app.sendDialogTop";
    private static final String SEND_DIALOG_LEFT = "app.sendDialogLeft";
    private static final String SEND_DIALOG_WIDTH = "app.sendDialogWidth";
    private static final String SEND_DIALOG_HEIGHT = "app.sendDialogHeight";
    private static final String SEND_DIALOG_COLUMN_WIDTHS = "app.sendDialogColumnWidths";
    public static final  String HIDE_ON_ICONIFIED = "app.hideOnIconified";
    public static final  String WARN_CLOSING_UNSAVED_RECEIVED_MESSAGE = "app.warnClosingUnsavedReceivedMessage";
    public static final  String AUTO_ABSENCE = "app.autoAbsence";
    public static final  String AUTO_ABSENCE_LIMIT_SEC = "app.autoAbsenceLimit";
    public static final  String USE_CUSTOM_FONT_IN_SIMPLE_MESSAGE = "app.useCustomFontInSimpleMessage";
    public static final  String FONT_IN_SIMPLE_MESSAGE = "app.fontInSimpleMessage";
    public static final  String TAB_WIDTH = "app.tabWidthPx";
    public static final  String USE_TOOLTIP_AT_ONELINE = "app.useTooltipAtOneline";
    public static final  String USE_SYSTEM_PROXIES = "app.useSystemProxies";
    public static final  String FIT_CONTENT_OF_NEW_MESSAGE = "app.fitContent";
    public static final  String LAST_DOWNLOAD_FOLDER = "app.lastDownloadFolder";
    public static final  String ATTACH_CLIPBOARD_CONTENT_WITH_DIALOG = "app.attachClipboardImageWithDialog";
    public static final  String MESSAGE_LOG_UTF8 = "app.logEncodingUtf8";
    public static final  String PREFER_IPV6_ADDRESSES = "app.preferIPv6Addresses";
    public static final String HOTKEY_DISPLAYWINDOW = "app.hotkey.DisplayWindow";
    public static final String HOTKEY_SHOW_IN_INDEPENDENT_WINDOW = "app.hotkey.DisplayIndependentWindow";
    public static final String HOTKEY_OPENBLANKMESSAGEWINDOW = "app.hotkey.OpenBlankMessageWindow";
    public static final String HOTKEY_OPENBLANKINDEPENDENTMESSAGEWINDOW = "app.hotkey.OpenBlankIndependentMessageWindow";
    public static final String HOTKEY_OPENLOGVIEWER = "app.hotkey.OpenLogViewer";
    public static final  String USE_INDEPENDENT_MESSAGE_WINDOW = "app.useIndependentMessageWindow";
    public static final  String WARN_EXCESSIVE_WINDOWS = "app.warnExcessiveWindows";
    public static final  String USE_SMALL_KEY = "app.useSmallKey";
    public static final  String USE_MIGEMO_IN_SENDDIALOG = "app.migemo.SendDialog";
    public static final  String USE_MIGEMO_IN_MESSAGE_STORAGE = "app.migemo.MessageStorage";
    public static final  String USE_MIGEMO_IN_DESKTOP_SEARCH = "app.migemo.DesktopSearch";
    public static final  String ICONIFY_INSTEDOF_QUITTING = "app.iconifyInstedOfQuitting";
    public static final  String CHECK_FOR_UPDATES = "app.checkForUpdates";
    public static final  String LAST_BUILDNUMBER = "app.lastBuildNumber";
    public static final  String LAST_CHECK_TIME = "app.checkForUpdates.time";
    public static final  String GRAPHIC_EDITOR = "app.graphicEditor";
    public static final String MESSAGE_SEARCH_WIDTH = "app.messageSearch.width";
    public static final String MESSAGE_SEARCH_HEIGHT = "app.messageSearch.height";

    /**
     * Saving sent and received messages both default to false when the key is missing.
     */
    public boolean getSaveSentMessage() {
        return PropertiesUtils.getBoolean(properties, SAVE_SENT_MESSAGE, false);
    }

    public boolean getSaveReceivedMessage() {
        return PropertiesUtils.getBoolean(properties, SAVE_RECEIVED_MESSAGE, false);
    }

    public int getStorageWindowTop() {
        // The default is IMPOSSIBLE rather than a real coordinate, so a caller can test for 32768
        // to tell "never saved" from a saved position.
        return PropertiesUtils.getInt(properties, STORAGE_WINDOW_TOP, IMPOSSIBLE);
    }

    /**
     * Like every setter here, this changes only the in-memory properties. The value reaches disk
     * on the next save().
     */
    public void setStorageWindowTop(int y) {
        PropertiesUtils.setInt(properties, STORAGE_WINDOW_TOP, y);
    }

    public int getStorageWindowLeft() {
        return PropertiesUtils.getInt(properties, STORAGE_WINDOW_LEFT, IMPOSSIBLE);
    }

    public void setStorageWindowLeft(int x) {
        PropertiesUtils.setInt(properties, STORAGE_WINDOW_LEFT, x);
    }

    public int getStorageWindowWidth() {
        // The storage window defaults to 540 by 300 when no size has been saved, the same as the
        // send dialog below.
        return PropertiesUtils.getInt(properties, STORAGE_WINDOW_WIDTH, 540);
    }

    public void setStorageWindowWidth(int width) {
        PropertiesUtils.setInt(properties, STORAGE_WINDOW_WIDTH, width);
    }

    public int getStorageWindowHeight() {
        return PropertiesUtils.getInt(properties, STORAGE_WINDOW_HEIGHT, 300);
    }

    public void setStorageWindowHeight(int height) {
        PropertiesUtils.setInt(properties, STORAGE_WINDOW_HEIGHT, height);
    }

    public boolean getStorageWindowShown() {
        return PropertiesUtils.getBoolean(properties, STORAGE_WINDOW_SHOWN, false);
    }

    public void setStorageWindowShown(boolean shown) {
        PropertiesUtils.setBoolean(properties, STORAGE_WINDOW_SHOWN, shown);
    }

    /** 位置が保存されていないことを表す、画面外になる座標値。 */
    public static final int IMPOSSIBLE = 32768;

    /**
     * "メインウィンドウ" 最後に保存した上方の座標をプロパティから取得します。
     * 
     * @return 最後に保存したメインウィンドウ上方の座標。
     */
    public int getMainWindowTop() {
        // Unlike the other windows, the main window defaults to a real position, 50 by 50, so it
        // never gets the IMPOSSIBLE marker.
        return PropertiesUtils.getInt(properties, MAIN_WINDOW_TOP, 50);
    }

    /**
     * "メインウィンドウ" 最後に保存した上方の座標をプロパティに設定します。
     * 
     * @param y
     *            メインウィンドウ上方の座標。
     */
    public void setMainWindowTop(int y) {
        PropertiesUtils.setInt(properties, MAIN_WINDOW_TOP, y);
    }

    /**
     * "メインウィンドウ" 最後に保存した左方の座標をプロパティから取得します。
     * 
     * @return 最後に保存したメインウィンドウ左方の座標。
     */
    public int getMainWindowLeft() {
        return PropertiesUtils.getInt(properties, MAIN_WINDOW_LEFT, 50);
    }

    /**
     * "メインウィンドウ" 最後に保存した左方の座標をプロパティに設定します。
     * 
     * @param x
     *            メインウィンドウ左方の座標。
     */
    public void setMainWindowLeft(int x) {
        PropertiesUtils.setInt(properties, MAIN_WINDOW_LEFT, x);
    }

    public boolean getKeepOnTop() {
        return PropertiesUtils.getBoolean(properties, KEEP_ON_TOP, false);
    }

    /**
     * メッセージウィンドウの幅の既定値をプロパティから取得します。
     *
     * @return メッセージウィンドウの幅。
     */
    public int getMessageWidth() {
        // When unset, a message window is 300 wide and, by the next getter, 250 high.
        return PropertiesUtils.getInt(properties, MESSAGE_WIDTH, 300);
    }

    /**
     * メッセージウィンドウの高さの既定値をプロパティから取得します。
     *
     * @return メッセージウィンドウの高さ。
     */
    public int getMessageHeight() {
        return PropertiesUtils.getInt(properties, MESSAGE_HEIGHT, 250);
    }

    /**
     * 設定ファイルから起動コンフィギュレーション名リストを取得します。
     *
     * @return 起動構成名
     */
    public String[] getLaunchConfigurations() {
        // The launch list and the broadcast list below are read by the same helper; they differ
        // only in the boolean argument passed.
        return PropertiesUtils.getArray(properties, LAUNCH_CONFIG, false);
    }

    /**
     * 起動構成名を設定ファイルに書き込みます。
     *
     * @param confNames 起動構成名
     */
    public void setLaunchConfigurations(final String confNames) {
        // The setter stores the given string verbatim as the whole entry, so the caller must pass
        // it already in the form getArray reads back. A null throws, as with any setProperty call.
        properties.setProperty(LAUNCH_CONFIG, confNames);
    }

    /**
     * 設定ファイルからブロードキャストのアドレスリストを取得します。
     *
     * @return ブロードキャストアドレス
     */
    public String[] getBroadcastAddresses() {
        return PropertiesUtils.getArray(properties, BROADCAST, true);
    }

    public boolean getLimitedBroadcast() {
        // Limited and directed broadcast both default to true, so both are on until the user turns
        // them off.
        return PropertiesUtils.getBoolean(properties, LIMITED_BROADCAST, true);
    }

    public boolean getDirectedBroadcast() {
        return PropertiesUtils.getBoolean(properties, DIRECTED_BROADCAST, true);
    }

    public boolean useRegisteredUserName() {
        // Using the registered user name and group name defaults to false.
        return PropertiesUtils.getBoolean(properties, USE_REGISTERED_USER_NAME, false);
    }

    public boolean useRegisteredGroupName() {
        return PropertiesUtils.getBoolean(properties, USE_REGISTERED_GROUP_NAME, false);
    }

    public String getPlaySound() {
        // Returns the stored code as text; with no entry it is PLAY_SOUND_DEFAULT.
        return properties.getProperty(PLAY_SOUND, PLAY_SOUND_DEFAULT);
    }

    public String getSoundUrl() {
        return properties.getProperty(SOUND_URL, "");
    }

    /**
     * 設定が存在しない場合はベースディレクトリ以下の attachment を返します。
     *
     * @return 設定値、存在しない場合は既定値
     */
    public String getAttachmentStorage() {
        // A missing value and an empty value are both treated as unset.
        String value = properties.getProperty(AppPreferences.ATTACHMENT_STORAGE);
        if (value != null && value.length() != 0) {
            return value;
        }
        // The fallback is derived from the base directory on each call. For example, a base
        // directory of /home/u/obbebex gives /home/u/obbebex/attachment. The directory is not
        // created here.
        final File f = new File(basePath, "attachment");
        return f.getPath();
    }

    /**
     * 自動ダウンロードファイルの最大サイズをバイト単位で取得します。
     * 内部的な初期値に 20M を設定しておきます。
     *
     * @return 最大サイズ（バイト）。
     */
    public int getMaxAutoDownloadSize() {
        // The default 20971520 is 20 × 1024 × 1024 bytes, that is 20 MiB. As an int, the limit
        // cannot exceed Integer.MAX_VALUE, about 2 GiB.
        return PropertiesUtils.getInt(properties, MAX_AUTO_DOWNLOAD_SIZE, 20971520);
    }

    public boolean useInlineImageAutoDownload() {
        // Inline images download automatically by default; whole folders do not.
        return PropertiesUtils.getBoolean(properties, INLINE_IMAGE_AUTO_DOWNLOAD, true);
    }

    public boolean useFolderAutoDownload() {
        return PropertiesUtils.getBoolean(properties, FOLDER_AUTO_DOWNLOAD, false);
    }

    public String getQuoteString() {
        // With no stored value, the quote prefix is QUOTE_DEFAULT, a single '>' character.
        return properties.getProperty(QUOTE, QUOTE_DEFAULT);
    }

    public boolean getNeverUseSendAll() {
        // Defaults to true, so with no stored setting the send-to-all option is suppressed.
        return PropertiesUtils.getBoolean(properties, NEVER_USE_SEND_ALL, true);
    }

    public boolean useImInMessageWindow() {
        // The input method defaults to on in the message window, off in the send dialog, and in
        // roman mode.
        return PropertiesUtils.getBoolean(properties, USE_IM_MSG, true);
    }

    public boolean useImInSendDialog() {
        return PropertiesUtils.getBoolean(properties, USE_IM_SEND, false);
    }

    public boolean getImModeIsRoman() {
        return PropertiesUtils.getBoolean(properties, IM_MODE_IS_ROMAN, true);
    }

    public String getPrivacyProtectionLevel() {
        // Returns one of the PRIVACY_PROTECTION_* strings when the file holds one of them, but any
        // stored text is passed through unchecked.
        return properties.getProperty(PRIVACY_PROTECTION, PRIVACY_PROTECTION_NONE);
    }

    public boolean getLogEnabled() {
        return PropertiesUtils.getBoolean(properties, MESSAGE_LOG_ENABLED, false);
    }

    /**
     * ログディレクトリのパスをプロパティから取得します。
     *
     * @return ログディレクトリのパス。
     */
    public String getMessageLogPath() {
        // The log directory, log viewer, sound URL and graphic editor getters all return an empty
        // string, not null, when unset.
        return properties.getProperty(MESSAGE_LOG_PATH, "");
    }

    /**
     * ログビューアのパスをプロパティから取得します。
     *
     * @return ログビューアのパス。
     */
    public String getLogViewerPath() {
        return properties.getProperty(LOG_VIEWER, "");
    }

    public boolean getCipherIsUnlimited() {
        return PropertiesUtils.getBoolean(properties, CIPHER_IS_UNLIMITED, false);
    }
    
    public String getRegisteredMembers() {
        return properties.getProperty(REGISTERED_MEMBERS, "");
    }
    
    public void setRegisteredMembers(String registeredMembers) {
        // Stores the string as given; a null value throws from Properties.setProperty.
        properties.setProperty(REGISTERED_MEMBERS, registeredMembers);
    }
    
    /**
     * Open に対する表示方法を取得します。 <br>
     * AppPreferences#OPEN_NOTICE_DISPLAY_BALLOON: バルーン表示 <br> AppPreferences#OPEN_NOTICE_DISPLAY_ALERT:
     * アラート表示 <br> AppPreferences#OPEN_NOTICE_DISPLAY_NONE: 何もしない
     *
     * @return 表示方法番号
     */
    public int getOpenNoticeDisplay() {
        // The stored int is returned without a range check. With no entry, the result is
        // OPEN_NOTICE_DISPLAY_BALLOON, which is 0.
        return PropertiesUtils.getInt(properties, OPEN_NOTICE_DISPLAY, OPEN_NOTICE_DISPLAY_BALLOON);
    }

    /**
     * 起動時にウィンドウを最小化するかを設定ファイルから取得します。
     *
     * @return 起動時にウィンドウを最小化する場合は true
     */
    public boolean isMinimizedAtStartup() {
        return PropertiesUtils.getBoolean(properties, IS_MINIMIZED_AT_STARTUP, false);
    }

    public boolean getNeverSendEmptyMessage() {
        return PropertiesUtils.getBoolean(properties, NEVER_SEND_EMPTY_MESSAGE, false);
    }

    public String getOpenPassword() {
        // An unset open password is returned as an empty string.
        return properties.getProperty(OPEN_PASSWORD, "");
    }

    /**
     * 選択状態から抜粋する機能を使う場合、最初の行のみを抜き出すかどうかを取得します。
     */
    public boolean getUseFirstLineOfSelection() {
        return PropertiesUtils.getBoolean(properties, USE_FIRST_LINE_OF_SELECTION, false);
    }

    /**
     * 前回終了時の場所を保存するかどうかを取得します。
     *
     * @return 保存する場合は true
     */
    public boolean getSaveSendDialogLocation() {
        // Saving the send dialog's location defaults to false, while saving its size, below,
        // defaults to true.
        return PropertiesUtils.getBoolean(properties, SAVE_SEND_DIALOG_LOCATION, false);
    }

    public void setSaveSendDialogLocation(final boolean value) {
        PropertiesUtils.setBoolean(properties, SAVE_SEND_DIALOG_LOCATION, value);
    }

    public boolean getSaveSendDialogSize() {
        return PropertiesUtils.getBoolean(properties, SAVE_SEND_DIALOG_SIZE, true);
    }

    public void setSaveSendDialogSize(final boolean value) {
        PropertiesUtils.setBoolean(properties, SAVE_SEND_DIALOG_SIZE, value);
    }

    public int getSendDialogTop() {
        return PropertiesUtils.getInt(properties, SEND_DIALOG_TOP, IMPOSSIBLE);
    }

    public void setSendDialogTop(final int top) {
        PropertiesUtils.setInt(properties, SEND_DIALOG_TOP, top);
    }

    public int getSendDialogLeft() {
        // Both send dialog coordinates default to IMPOSSIBLE, so callers can detect that no
        // position has been stored.
        return PropertiesUtils.getInt(properties, SEND_DIALOG_LEFT, IMPOSSIBLE);
    }

    public void setSendDialogLeft(final int left) {
        PropertiesUtils.setInt(properties, SEND_DIALOG_LEFT, left);
    }

    public int getSendDialogWidth() {
        return PropertiesUtils.getInt(properties, SEND_DIALOG_WIDTH, 540);
    }

    public void setSendDialogWidth(final int width) {
        PropertiesUtils.setInt(properties, SEND_DIALOG_WIDTH, width);
    }

    public int getSendDialogHeight() {
        return PropertiesUtils.getInt(properties, SEND_DIALOG_HEIGHT, 300);
    }

    public void setSendDialogHeight(final int height) {
        PropertiesUtils.setInt(properties, SEND_DIALOG_HEIGHT, height);
    }

    public void setSendDialogColumnWidths(String csv) {
        // The column widths are kept as one comma-separated string exactly as the caller supplies
        // it; this class does not check its format.
        properties.setProperty(SEND_DIALOG_COLUMN_WIDTHS, csv);
    }

    public int[] getSendDialogColumnWidths() {
        // The raw stored text, which is null if never set, goes straight to Tool.parseIntArray.
        return Tool.parseIntArray(properties.getProperty(SEND_DIALOG_COLUMN_WIDTHS));
    }

    public boolean hideOnIconified() {
        return PropertiesUtils.getBoolean(properties, HIDE_ON_ICONIFIED, false);
    }

    /**
     * 未保存の開封済みメッセージウィンドウが有る場合に警告を出すかどうかを取得します。
     *
     * @return 警告を出す場合は true
     */
    public boolean warnClosingUnsavedReceivedMessage() {
        return PropertiesUtils.getBoolean(properties, WARN_CLOSING_UNSAVED_RECEIVED_MESSAGE, false);
    }

    /** 自動不在を利用するかを取得します。 */
    public boolean useAutoAbsence() {
        return PropertiesUtils.getBoolean(properties, AUTO_ABSENCE, false);
    }

    /** 不在へ入るまでのアイドル時間（単位は秒）を取得します。 */
    public int getAutoAbsenceLimit() {
        // The idle limit is in seconds; the default of 600 is ten minutes.
        return PropertiesUtils.getInt(properties, AUTO_ABSENCE_LIMIT_SEC, 600);
    }

    /** 簡単メッセージで独自フォントを利用するかを取得します。 */
    public boolean useCustomFontInSimpleMessage() {
        return PropertiesUtils.getBoolean(properties, USE_CUSTOM_FONT_IN_SIMPLE_MESSAGE, false);
    }

    public String getFontNameInSimpleMessage() {
        // The font settings share one key prefix with a suffix per part. For example, the size is
        // stored under "app.fontInSimpleMessage.size" and defaults to 9, and the style defaults to
        // 0.
        return properties.getProperty(FONT_IN_SIMPLE_MESSAGE + ".name", "");
    }

    public int getFontSizeInSimpleMessage() {
        return PropertiesUtils.getInt(properties, FONT_IN_SIMPLE_MESSAGE + ".size", 9);
    }

    public int getFontStyleInSimpleMessage() {
        return PropertiesUtils.getInt(properties, FONT_IN_SIMPLE_MESSAGE + ".style", 0);
    }

    public String getFontLocaleInSimpleMessage() {
        // Unlike the name, the locale has no default and is null when absent.
        return properties.getProperty(FONT_IN_SIMPLE_MESSAGE + ".locale");
    }

    /** タブ幅を取得します。 */
    public int getTabWidthPx() {
        // Defaults to 4 when the key is missing.
        return PropertiesUtils.getInt(properties, TAB_WIDTH, 4);
    }

    /** 一行表示の欄でツールチップを使うかを取得します。 */
    public boolean getUseTooltipAtOneline() {
        // Tooltips on one-line fields and the use of system proxies both default to true.
        return PropertiesUtils.getBoolean(properties, USE_TOOLTIP_AT_ONELINE, true);
    }

    public boolean getUseSystemProxies() {
        return PropertiesUtils.getBoolean(properties, USE_SYSTEM_PROXIES, true);
    }

    /** 新規メッセージでコンテントに合わせるかを取得します。 */
    public boolean isFitContentOfNewMessage() {
        return PropertiesUtils.getBoolean(properties, FIT_CONTENT_OF_NEW_MESSAGE, false);
    }

    /** 最後にダウンロードしたフォルダを設定します。 */
    public void setLastDownloadFolder(String path) {
        // The path is stored as given; null throws from Properties.setProperty.
        properties.setProperty(LAST_DOWNLOAD_FOLDER, path);
    }

    /** 最後にダウンロードしたフォルダを取得します。 */
    public String getLastDownloadFolder() {
        // Returns null, not an empty string, until a folder has been stored.
        return properties.getProperty(LAST_DOWNLOAD_FOLDER);
    }

    /** ダイアログアタッチでクリップボードの内容を選択肢とするか */
    public boolean getAttachClipboardContentWithDialog() {
        return PropertiesUtils.getBoolean(properties, ATTACH_CLIPBOARD_CONTENT_WITH_DIALOG, false);
    }

    /** ログファイルを UTF-8 で保存するかを取得します。 */
    public boolean isUtf8MessageLog() {
        // UTF-8 log files and preferring IPv6 addresses are both off by default.
        return PropertiesUtils.getBoolean(properties, MESSAGE_LOG_UTF8, false);
    }

    /** IPv6 アドレスを優先的に使うかを取得します。 */
    public boolean preferIPv6Addresses() {
        return PropertiesUtils.getBoolean(properties, PREFER_IPV6_ADDRESSES, false);
    }

    /**
     * @return DisplayWindowのshortcutキー文字列を取得
     */
    public String getHotkeyDisplayWindow() {
        // All five hotkey getters return null when their key is absent, so callers must treat null
        // as "no shortcut".
        return properties.getProperty(HOTKEY_DISPLAYWINDOW);
    }

    /**
     * @return ShowInIndependentWindowのshortcutキー文字列を取得
     */
    public String getHotkeyShowInIndependentWindow() {
        return properties.getProperty(HOTKEY_SHOW_IN_INDEPENDENT_WINDOW);
    }

    /**
     * @return OpenBlankMessageWindowのshortcutキー文字列を取得
     */
    public String getHotkeyOpenBlankMessageWindow() {
        return properties.getProperty(HOTKEY_OPENBLANKMESSAGEWINDOW);
    }

    /**
     * @return OpenBlankIndependentMessageWindowのshortcutキー文字列を取得
     */
    public String getHotkeyOpenBlankIndependentMessageWindow() {
        return properties.getProperty(HOTKEY_OPENBLANKINDEPENDENTMESSAGEWINDOW);
    }

    /**
     * @return OpenLogViewerのshortcutキー文字列を取得
     */
    public String getHotkeyOpenLogViewer() {
        return properties.getProperty(HOTKEY_OPENLOGVIEWER);
    }

    /**
     * 個別のウィンドウでメッセージを表示するかを取得します。
     */
    public boolean getUseIndependentMessageWindow() {
        return PropertiesUtils.getBoolean(properties, USE_INDEPENDENT_MESSAGE_WINDOW, false);
    }

    /** ウィンドウが多すぎる場合に警告するかどうか。既定では Windows のときのみ true。 */
    public boolean warnExcessiveWindows() {
        // The default is computed on each call from Os.isWindows(), so it changes per platform
        // unless the user has stored a value.
        return PropertiesUtils.getBoolean(properties, WARN_EXCESSIVE_WINDOWS, Os.isWindows());
    }

    public boolean useSmallKey() {
        return PropertiesUtils.getBoolean(properties, USE_SMALL_KEY, false);
    }

    /** メッセージ送信ダイアログで Migemo を利用するかどうかを取得します。 */
    public boolean getUseMigemoInSendDialog() {
        // Migemo is on by default in the send dialog, the message storage search and the desktop
        // search. Each of the three can be turned off separately through its setter.
        return PropertiesUtils.getBoolean(properties, USE_MIGEMO_IN_SENDDIALOG, true);
    }

    /** メッセージ送信ダイアログで Migemo を利用するかどうかを設定します。 */
    public void setUseMigemoInSendDialog(boolean value) {
        PropertiesUtils.setBoolean(properties, USE_MIGEMO_IN_SENDDIALOG, value);
    }

    /** メッセージバックアップ検索で Migemo を利用するかどうかを取得します。 */
    public boolean getUseMigemoInMessageStorage() {
        return PropertiesUtils.getBoolean(properties, USE_MIGEMO_IN_MESSAGE_STORAGE, true);
    }

    /** メッセージバックアップ検索で Migemo を利用するかどうかを設定します。 */
    public void setUseMigemoInMessageStorage(boolean value) {
        PropertiesUtils.setBoolean(properties, USE_MIGEMO_IN_MESSAGE_STORAGE, value);
    }

    /** デスクトップ検索で Migemo を利用するかどうかを取得します。 */
    public boolean getUseMigemoInDesktopSearch() {
        return PropertiesUtils.getBoolean(properties, USE_MIGEMO_IN_DESKTOP_SEARCH, true);
    }

    /** デスクトップ検索で Migemo を利用するかどうかを設定します。 */
    public void setUseMigemoInDesktopSearch(boolean value) {
        PropertiesUtils.setBoolean(properties, USE_MIGEMO_IN_DESKTOP_SEARCH, value);
    }

    /**
     * 終了する代わりにアイコン化するかどうかを取得します。
     */
    public boolean iconifyInstedOfQuitting() {
        // Iconifying instead of quitting defaults to false, and the update check below defaults to
        // true.
        return PropertiesUtils.getBoolean(properties, ICONIFY_INSTEDOF_QUITTING, false);
    }

    /**
     * 自動的に最新版のチェックを行なうかどうかを取得します。
     * ※自動的にチェックを行なうようにする場合、trueを指定します。
     */
    public boolean checkForUpdates() {
        return PropertiesUtils.getBoolean(properties, CHECK_FOR_UPDATES, true);
    }

    public String getLastBuildNumber() {
        // The two readers of LAST_BUILDNUMBER disagree when the key is missing. This one returns
        // the string "0", while getLastBuildNumberAsInt returns -1, so compare only values from
        // the same getter.
        return properties.getProperty(LAST_BUILDNUMBER, "0");
    }
    
    /**
     * 保存されたビルド番号を int で取得する。
     * @return ビルド番号、存在しない場合は -1
     */
    public int getLastBuildNumberAsInt() {
    	return PropertiesUtils.getInt(properties, LAST_BUILDNUMBER, -1);
    }
    /**
     * ビルド番号を設定ファイルに書き込む
     */
    public void setLastBuildNumber(String lastCheckBuildNumber) {
        // The build number is stored as free text; getLastBuildNumberAsInt is what gives it a
        // numeric meaning.
        properties.setProperty(LAST_BUILDNUMBER, lastCheckBuildNumber);
    }
    
    /** 最後にチェックを行なった時刻を取得します。 */
    public long getLastCheckTime() {
        // A long is used because the value is a time; 0 means no check has been recorded.
        return PropertiesUtils.getLong(properties, LAST_CHECK_TIME, 0L);
    }

    /** 最後にチェックを行なった時刻を設定します。 */
    public void setLastCheckTime(long time) {
        PropertiesUtils.setLong(properties, LAST_CHECK_TIME, time);
    }

    /**
     * 画像を編集するアプリケーションを取得します。
     * @return 画像を編集するアプリケーションのパス
     */
    public String getGraphicEditor() {
        return properties.getProperty(GRAPHIC_EDITOR, "");
    }

    public int getMessageSearchWidth() {
        return PropertiesUtils.getInt(properties, MESSAGE_SEARCH_WIDTH, 320);
    }

    public void setMessageSearchWidth(int value) {
        PropertiesUtils.setInt(properties, MESSAGE_SEARCH_WIDTH, value);
    }

    public int getMessageSearchHeight() {
        return PropertiesUtils.getInt(properties, MESSAGE_SEARCH_HEIGHT, 300);
    }

    public void setMessageSearchHeight(int value) {
        PropertiesUtils.setInt(properties, MESSAGE_SEARCH_HEIGHT, value);
    }

    public static String CANCEL_TRANSPARENCY_ON_FOCUS = "app.cancelTransparencyOnFocus";
    public boolean getCancelTransParencyOnFocus() {
    	// Cancelling transparency on focus defaults to false.
    	return PropertiesUtils.getBoolean(properties, CANCEL_TRANSPARENCY_ON_FOCUS, false);
    }

    public static String QRCODE_ERROR_CORRECTION_LEVEL = "app.qrCodeErrorCorrectionLevel";
    /**
     * QRコード生成時の誤り訂正符号化モードを取得します。
     * 
     * @return 誤り訂正符号化モード
     */
    public char getQRCodeErrorCorrectionLevel() {
        // デフォルトは中
        String str = properties.getProperty(QRCODE_ERROR_CORRECTION_LEVEL);
        // Only a value of exactly one character is used, returned as is without checking it
        // against the levels. For example, "H" gives 'H', while "high", an empty value or a
        // missing key all fall through to 'M'.
        if(str != null && str.length() == 1) {
            return str.charAt(0);
        }
        return 'M';
    }
    
    /**
     * The module size, in pixels, defaults to 2.
     */
    public static String QRCODE_MODULE_SIZE = "app.qrCodeModuleSize";
    /**
     * QRコードのモジュールサイズを取得します。
     * 
     * @return モジュールサイズ (ピクセル)
     */
    public int getQRCodeModuleSize() {
        // デフォルトのモジュールサイズは 2
        return PropertiesUtils.getInt(properties, QRCODE_MODULE_SIZE, 2);
    }

    public static String QRCODE_ENCODING = "app.qrEncoding";
    
    /**
     * QRコードの文字エンコーディングを取得します。
     * @return QRコードの文字エンコーディング、未設定の場合は null
     */
    public String getQREncoding() {
        // No default is passed, so a caller must handle null as "encoding not chosen".
        return properties.getProperty(QRCODE_ENCODING);
    }

    /**
     * The three arrangement values are the strings stored under MESSAGE_ARRANGEMENT.
     */
    public static final String MESSAGE_ARRANGEMENT = "app.messageArrangement";
    public static final String MESSAGE_ARRANGEMENT_TOP_LEFT = "fromTopLeft";
    public static final String MESSAGE_ARRANGEMENT_BOTTOM_CENTER = "fromBottomCenter";
    public static final String MESSAGE_ARRANGEMENT_MOUSE = "mousePosition";
    
    public String getMessageArrangement() {
        // With no entry, messages are arranged from the top left. Any other stored text is
        // returned unchecked.
        return properties.getProperty(MESSAGE_ARRANGEMENT, MESSAGE_ARRANGEMENT_TOP_LEFT);
    }
    
    public static final String ENABLE_DENKI_YOHOU_CLIENT = "app.enableDenkiYohouClient";
    public boolean enableDenkiYohouClient() {
        // Of the four component switches, the first two default to false and the IPMessenger and
        // PetarouX ones default to true.
        return PropertiesUtils.getBoolean(properties, ENABLE_DENKI_YOHOU_CLIENT, false);
    }

    public static final String ENABLE_OLD_PETAROU_COMPONENT = "app.enableOldPetarouComponent";
    public boolean enableOldPetarouComponent() {
        return PropertiesUtils.getBoolean(properties, ENABLE_OLD_PETAROU_COMPONENT, false);
    }

    public static final String ENABLE_IPMESSENGER_COMPONENT = "app.enableIPMessengerComponent";
    public boolean enableIPMessengerComponent() {
        return PropertiesUtils.getBoolean(properties, ENABLE_IPMESSENGER_COMPONENT, true);
    }

    public static final String ENABLE_PETAROUX_COMPONENT = "app.enablePetarouXComponent";
    public boolean enablePetarouXComponent() {
        return PropertiesUtils.getBoolean(properties, ENABLE_PETAROUX_COMPONENT, true);
    }
    
    public static final String SHOW_STICKY_OPERATION_GUIDE = "app.showStickyOperationGuide";
    public boolean showStickyOperationGuide() {
        // The sticky operation guide and the question on dropping the first item inline both
        // default to true.
        return PropertiesUtils.getBoolean(properties, SHOW_STICKY_OPERATION_GUIDE, true);
    }
    
    public static final String ASK_WHETHER_MAKE_FIRST_DROPPED_ITEM_INLINE = "app.askWhetherMakeFirstDroppedItemInline";
    public boolean askWhetherMakeFirstDroppedItemInline() {
        return PropertiesUtils.getBoolean(properties, ASK_WHETHER_MAKE_FIRST_DROPPED_ITEM_INLINE, true);
    }
    
    public static final String LAST_PREFERENCE_TAB_INDEX = "app.lastPreferenceTabIndex";
    public int getLastPreferenceTabIndex() {
        // The preferences dialog reopens on tab 0 when no index has been stored. The index is not
        // range-checked here.
        return PropertiesUtils.getInt(properties, LAST_PREFERENCE_TAB_INDEX, 0);
    }
    public void setLastPreferenceTabIndex(int lastPreferenceTabIndex) {
        PropertiesUtils.setInt(properties, LAST_PREFERENCE_TAB_INDEX, lastPreferenceTabIndex);
    }
    
    public static final String SEND_DIALOG_SORT_ORDER = "app.sendDialog.sortOrder";
    public int getSendDialogSortOrder() {
        // The sort order defaults to 0 and the sort column to -1. The -1 marks that no column has
        // been chosen.
        return PropertiesUtils.getInt(properties, SEND_DIALOG_SORT_ORDER, 0);
    }
    public void setSendDialogSortOrder(int sortOrder) {
        PropertiesUtils.setInt(properties, SEND_DIALOG_SORT_ORDER, sortOrder); 
    }
    
    public static final String SEND_DIALOG_SORT_COLUMN = "app.sendDialog.sortColumn";
    public int getSendDialogSortColumn() {
        return PropertiesUtils.getInt(properties, SEND_DIALOG_SORT_COLUMN, -1);
    }
    public void setSendDialogSortColumn(int sortColumn) {
        PropertiesUtils.setInt(properties, SEND_DIALOG_SORT_COLUMN, sortColumn); 
    }
    
    public static final String MOVE_CURSOR_TO_LAST = "app.moveCursorToLast";
    public boolean getMoveCursorToLast() {
        // Defaults to true when the key is missing.
        return PropertiesUtils.getBoolean(properties, MOVE_CURSOR_TO_LAST, true);
    }
}
