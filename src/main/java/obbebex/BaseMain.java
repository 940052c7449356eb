/*
 * Builds the application's core services in initialize, in a fixed order: the policy from a
 * bundled properties resource, the preference folder, log4j configuration, preferences, proxy and
 * IPv6 system properties, the event broker and message logger, members, a messenger facade holding
 * each messenger enabled in preferences, and launch configurations seeded with the installed
 * messenger signatures. Subclasses reach these through protected getters. startMessengers needs
 * initialize to have run first, because it reads the launch configurations and the facade. Startup
 * failures surface as StartupException, whose boolean argument matches whether the logger existed
 * at that point.
 */
package obbebex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

import org.apache.log4j.PropertyConfigurator;

import obbebex.denki.DenkiYohouClient;
import obbebex.ipmsg.IPMessenger;
import obbebex.petarou.PetaMessenger;
import obbebex.petaroux.PetaxMessenger;

public class BaseMain {
    /**
     * Bundled resource copied out when the preference folder has no log4j.properties yet.
     */
    private static final String LOG4J_TEMPLATE = "/log4j_template.properties";
    private static final MessageMap mm = MessageMap.getMessageMap();
    protected static final String APP_NAME = mm.get("BaseMain.appName");

    /**
     * Null until initialize has configured logging; makeDirectory tests it to choose the
     * StartupException flag.
     */
    private static Logger logger;

    private AppPreferences pref;

    private EventBroker eventBroker;

    public Members members;

    protected MessengerFacade messengerFacade;

    private MessageLogger messageLogger;

    private LaunchConfigurations launchConfigutations;

    protected BaseMain() {
    }

    private AppPreferences loadAppPreferences(File base) throws IOException {
        final AppPreferences p = new AppPreferences(base);
        p.load();
        return p;
    }

    protected AppPreferences getAppPreferences() {
        return this.pref;
    }

    protected EventBroker getEventBroker() {
        return this.eventBroker;
    }

    private void initMembers() {
        // Preferences must be loaded first, because Members is built from them.
        assert this.pref != null;

        this.members = new Members(pref);
    }

    private void initMessengerFacade() {
        assert this.pref != null;
        // The facade is built once; a second call would trip this assertion when assertions are
        // enabled.
        assert this.messengerFacade == null;

        this.messengerFacade = new MessengerFacade();

        // Each enabled component is registered under its protocol signature, in this fixed order.
        if (this.pref.enableIPMessengerComponent()) {
            installMessenger(new IPMessenger());
        }

        if (this.pref.enablePetarouXComponent()) {
            installMessenger(new PetaxMessenger());
        }

        if (this.pref.enableOldPetarouComponent()) {
            this.installMessenger(new PetaMessenger());
        }

        if (this.pref.enableDenkiYohouClient()) {
            installMessenger(new DenkiYohouClient());
        }

        // Preferences are handed to the facade only after all messengers are registered.
        this.messengerFacade.setAppPreferences(this.pref);
    }

    private void installMessenger(Messenger msgr) {
        this.messengerFacade.addInstalled(msgr.getProtocol().signature, msgr);
    }

    protected MessageLogger getMessageLogger() {
        return this.messageLogger;
    }

    private void initLaunchConfigurations(File base, Set installed) {
        assert this.launchConfigutations == null;
        this.launchConfigutations = new LaunchConfigurations(base);
        // The first-run flag and the installed signatures are both passed to the loader.
        this.launchConfigutations.loadLaunchConfigurations(this.pref.isFirsttime(), installed);
    }

    protected LaunchConfigurations getLaunchConfigurations() {
        return this.launchConfigutations;
    }

    protected void startMessengers(ServerListener listener) throws LaunchException {
        List startups = this.launchConfigutations.getStartups();
        Iterator itr = startups.iterator();
        while (itr.hasNext()) {
            LaunchConfiguration conf = (LaunchConfiguration)itr.next();
            // Each startup configuration starts in list order, and any exception from start ends
            // the loop, so later entries are not started.
            messengerFacade.start(conf, listener, eventBroker);
        }
    }

    /**
     * The preference folder must exist before logging, because log4j.properties lives there.
     * obbebex.pref is set before that file is read. Preferences load before the proxy, IPv6,
     * members and messengers, which all read them.
     */
    protected void initialize() {
        //ポリシー
        Policy policy = getPolicy();

        // The policy decides where every folder used below lives, so it is read before anything
        // else.
        File prefPath = policy.getPreferenceLocation();

        //-----------------------------------------------------------------------
        // 設定保存ディレクトリ作成
        //-----------------------------------------------------------------------
        makeDirectory(prefPath, mm.get("BaseMain.prefFolder"));

        //-----------------------------------------------------------------------
        // システムプロパティー設定
        //-----------------------------------------------------------------------
        System.setProperty("obbebex.pref", prefPath.getAbsolutePath());

        //-----------------------------------------------------------------------
        // ログシステム構築・有効化
        //-----------------------------------------------------------------------
        try {
            initLogging(prefPath);
        } catch (IOException e) {
            // The flag is false because the logger has not been created yet.
            throw new StartupException(false, mm.get("BaseMain.loggingInitializationFailure"), e);
        }

        // Fetched only after configuration, so it uses the settings just loaded.
        logger = Logger.getLogger(BaseMain.class);
        logger.info("Logging system was initialized.");

        //-----------------------------------------------------------------------
        // アプリケーション設定
        //-----------------------------------------------------------------------
        try {
            AppPreferences p = loadAppPreferences(prefPath);
            // The policy is attached to the preferences so later readers of the preferences can
            // reach it.
            p.setPolicy(policy);
            this.pref = p;
        } catch (IOException e) {
            throw new StartupException(true, mm.get("BaseMain.couldNotReadPreference"), e);
        }

        //-----------------------------------------------------------------------
        // プロキシ設定
        //-----------------------------------------------------------------------
        initProxySetting();

        //-----------------------------------------------------------------------
        // IPv6
        //-----------------------------------------------------------------------
        initIPv6Setting();

        //-----------------------------------------------------------------------
        // イベントブローカー・メッセージロガー
        //-----------------------------------------------------------------------
        this.eventBroker = new EventBrokerImpl();
        // The message logger is created from preferences, so it must follow their loading.
        this.messageLogger = new MessageLoggerImpl(this.pref);

        //-----------------------------------------------------------------------
        // メンバー
        //-----------------------------------------------------------------------
        initMembers();

        //-----------------------------------------------------------------------
        // メッセンジャーのインストール
        //-----------------------------------------------------------------------
        initMessengerFacade();

        //-----------------------------------------------------------------------
        // 起動構成
        //-----------------------------------------------------------------------
        File launchPath = policy.getLaunchConfigurationPath();
        makeDirectory(launchPath, mm.get("BaseMain.launchConfigurationFolder"));

        // Signatures of the installed messengers are passed on as a set, so launch configurations
        // can be matched to what is installed.
        Set signs = Tool.newSetFromArray(messengerFacade.getInstalledMessengerSignatures());
        initLaunchConfigurations(launchPath, signs);

        //-----------------------------------------------------------------------
        //辞書を格納するフォルダーを作る
        //-----------------------------------------------------------------------
        File migemoPath = policy.getMigemoDictionariesPath();
        makeDirectory(migemoPath, mm.get("BaseMain.migemoDictionaryFolder"));
    }

    private void initIPv6Setting() {
        // The property is only ever set to true, so when the preference is off the JVM default
        // stays in force.
        if (this.pref.preferIPv6Addresses()) {
            System.setProperty("java.net.preferIPv6Addresses", "true");
        }
    }

    private void initProxySetting() {
        if (this.pref.getUseSystemProxies()) {
            System.setProperty("java.net.useSystemProxies", "true");
        }
    }

    private void initLogging(File prefPath) throws IOException {
        File log4jProp = new File(prefPath, "log4j.properties");

        // A missing file is created from the bundled template, and an existing entry must be a
        // regular file.
        if (log4jProp.exists() == false) {
            InputStream is = null;
            OutputStream os = null;
            BufferedOutputStream bs = null;//ここを閉じればosも閉じる
            try {
                is = BaseMain.class.getResourceAsStream(LOG4J_TEMPLATE);
                if (is == null) {
                    // Raised inside the try so that the finally block still closes whatever was
                    // opened.
                    throw new StartupException(false, mm.get("BaseMain.log4jTemplateIsNeeded"));
                }

                os = new FileOutputStream(log4jProp);
                bs = new BufferedOutputStream(os);
                int b;
                // Copies the template one byte at a time, with the buffered stream batching the
                // writes.
                while ((b = is.read()) != -1) {
                    bs.write(b);
                }
                try {
                    // Closed here, not only in finally, so that a failure while flushing deletes
                    // the partial file instead of leaving a broken configuration for the next
                    // start.
                    bs.close();
                } catch (IOException ex) {
                    log4jProp.delete();
                    throw ex;
                }

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                    }
                }
                // Closing the buffered stream also closes os; os is closed directly only when the
                // buffer was never created.
                if (bs != null) {
                    try {
                        bs.close();
                    } catch (IOException ex) {
                    }
                } else if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ex) {
                    }
                }
            }
        } else {
            // A directory or other non-file entry with this name cannot be used or replaced, so
            // startup stops.
            if (log4jProp.isFile() == false) {
                throw new StartupException(false, mm.get("BaseMain.nonFileEntryFound", new Object[]{
                    log4jProp.getAbsolutePath()
                }));
            }
        }

        //ログシステム初期化
        PropertyConfigurator.configure(log4jProp.getAbsolutePath());
    }

    /**
     * ディレクトリを作成する。作成できなければStartupExceptionを投げる。
     * @param f フルパス
     * @param folderName エラーメッセージに表示するフォルダの名前
     */
    private void makeDirectory(File f, String folderName) {
        if (Tool.makeDirectory(f) == false) {
            // Passes logger != null so the exception reflects whether logging is ready at the time
            // of the call.
            throw new StartupException(logger != null, mm.get("BaseMain.couldNotMakeFolder", new Object[]{
                folderName,
                f.getAbsolutePath()
            }));
        }
    }

    /**
     * @return Policy
     * */
    private Policy getPolicy() {
        // A policy.properties on the classpath takes precedence, and policy_default.properties is
        // the fallback.
        InputStream is = BaseMain.class.getResourceAsStream("/policy.properties");
        if (is == null) {
            is = BaseMain.class.getResourceAsStream("/policy_default.properties");
            if (is == null) {
                throw new StartupException(false, mm.get("BaseMain.policyFileIsNeeded"));
            }
        }

        Properties prop = new Properties();
        try {
            prop.load(is);
        } catch (IOException e) {
            throw new StartupException(false, mm.get("BaseMain.couldNotLoadPolicyFile"), e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // A failure to close is treated like a failure to load.
                throw new StartupException(false, mm.get("BaseMain.couldNotLoadPolicyFile"), e);
            }
        }

        return new Policy(prop);
    }

}
