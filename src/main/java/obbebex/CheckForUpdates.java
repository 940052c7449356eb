/*
 * Checks once, on a daemon thread, whether a newer build is published. It downloads a properties
 * file over HTTP and compares its build.number with the running build from Version. When the
 * published build is newer, and higher than the build last recorded in preferences, it hands a
 * locally built notice Message to the server listener. After a download with valid fields, the
 * published build number is stored in preferences whatever the outcome, so a build already stored
 * is not announced again.
 */
package obbebex;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.PropertiesUtils;
import jp.selnolio.tools.Version;

public class CheckForUpdates implements Runnable {
    private static final Logger logger;

    private final AppPreferences pref;

    private ServerListener serverListener;

    private EventBroker broker;

    public CheckForUpdates(AppPreferences pref, ServerListener serverListener, EventBroker broker) {
        this.pref = pref;
        this.serverListener = serverListener;
        this.broker = broker;
    }

    public void startThread() {
        // The thread runs in its own MessengerThreadGroup tied to the event broker, and as a
        // daemon it does not keep the JVM alive.
        MessengerThreadGroup gr = new MessengerThreadGroup("CheckForUpdates", broker);
        Thread th = new Thread(gr, this, "CheckForUpdates");
        th.setDaemon(true);
        th.start();
    }

    public void run() {
        logger.debug("CheckForUpdates start");

        Properties prop = null;
        try {
            prop = this.getUpdateInfo("http://updates.example/obbebex/version.properties");
        } catch (IOException e) {
            logger.warn("Failed to download updates info.", e);
            return;
        }

        // A null result means the server answered with something other than HTTP 200.
        if (prop == null) {
            logger.warn("Failed to download updates info.");
            return;
        }

        String newVersionText = prop.getProperty("version.text");
        String newBuildNumberStr = prop.getProperty("build.number");
        // build.number is read twice: as text for storing and display, and as an int for
        // comparison, where -1 marks a missing or unparsable value.
        int newBuildNumber = PropertiesUtils.getInt(prop, "build.number", -1);

        if (newVersionText == null || newBuildNumber == -1) {
            logger.warn("Version info is invalid.");
            return;
        }

        int buildingNumber = Version.getBuildNumberAsInt();
        // For example, running 120 against published 125 with 125 already stored logs only, while
        // 120 stored triggers the notice.
        if (buildingNumber < newBuildNumber) {

            int lastBuildNumber = this.pref.getLastBuildNumberAsInt();

            //「このビルドは既にmsg出したよ」
            if (lastBuildNumber >= newBuildNumber) {
                logger.info("New version is available but already noticed.");
            } else {
                sendToUser(newVersionText, newBuildNumberStr);
            }

        } else {
            logger.info("Current version is same or newer.");
        }

        // Stored even when the running build is the same or newer; the earlier returns skip this
        // step.
        this.pref.setLastBuildNumber(newBuildNumberStr);

        logger.debug("CheckForUpdates end");
    }

    /**
     * @param updateUrl 更新情報を含むURL。このURLには改行区切りで key=value が含まれる。
     * @return version.propertiesのキーバリューセット 応答がHTTP 200以外 => null
     * */
    private Properties getUpdateInfo(String updateUrl) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(updateUrl);
            conn = (HttpURLConnection)url.openConnection();

            conn.setAllowUserInteraction(false);
            // Redirects are not followed, so a 3xx answer fails the HTTP 200 check and yields
            // null.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");
            conn.connect();

            int res = conn.getResponseCode();
            if (res != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream is = null;
            BufferedInputStream bi = null;
            try {
                is = conn.getInputStream();
                bi = new BufferedInputStream(is);

                Properties prop = new Properties();
                // Properties.load on a byte stream reads ISO 8859-1 key=value lines.
                prop.load(bi);

                return prop;

            } finally {
                // Closing the buffered stream also closes the connection stream beneath it.
                if (bi != null) {
                    bi.close();
                } else if (is != null) {
                    is.close();
                }
            }

        } finally {
            // The connection is released on every path, including the non-200 return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void sendToUser(String versionText, String buildNumber) {
        Message msg = new Message();
        // The notice is marked as coming from the local machine under the name Obbebex, with blue
        // text.
        msg.initialOpened();
        msg.setForegroundBlue();
        msg.computerName = "localhost";
        msg.ipAddress = "127.0.0.1";
        msg.launchId = "";
        msg.osUserName = "";
        msg.setCurrentTime();
        msg.userName = "Obbebex";

        MessageMap mm = MessageMap.getMessageMap();

        // The body shows the published version and build beside the running version and build.
        msg.message = mm.get("CheckForUpdates.msgBody", new Object[]{
                versionText, buildNumber, Version.getVersionText(), Version.getBuildNumber()
        });

        this.serverListener.onMessage(msg);
    }

    static {
        logger = Logger.getLogger(CheckForUpdates.class);
    }

}
