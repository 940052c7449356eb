/*
 * Schedules a single update check on a daemon timer whenever any event arrives.
 * scheduleVersionCheck gives up in a sandbox, without internet permission, when update checks are
 * turned off, while a timer is pending, or within 20 hours of the last check. Otherwise it records
 * the current time. After a 7-minute delay, run starts a CheckForUpdates thread and drops the
 * timer, so a later event can schedule again.
 */
package obbebex.swt.logic;

import java.util.Timer;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.Task;
import jp.selnolio.tools.Tool;

import obbebex.AppPreferences;
import obbebex.CheckForUpdates;
import obbebex.EventBroker;
import obbebex.EventListener;
import obbebex.ServerListener;

public class SWTCheckForUpdates implements EventListener, Runnable {
    private static final long INTERVAL = 1000 * 60 * 60 * 20; // 20 hours
    private static final long DELAY = 1000 * 60 * 7; // 7 min

    private static final Logger logger = Logger.getLogger(SWTCheckForUpdates.class);
    private final AppPreferences pref;
    private final ServerListener serverListener;
    private final EventBroker broker;
    private Timer timer;

    public SWTCheckForUpdates(AppPreferences pref, ServerListener serverListener, EventBroker broker) {
        this.pref = pref;
        this.serverListener = serverListener;
        this.broker = broker;
    }

    public void scheduleVersionCheck() {
        logger.info("scheduleVersionCheck() start");
        if (this.pref.getRuntime().isSandBox()) {
            return;
        }
        if (this.pref.getPolicy().canUseInternet() == false) {
            return;
        }
        if (this.pref.checkForUpdates() == false) {
            return;
        }
        // A pending timer means a check is already queued, so repeated events within the delay do
        // not stack.
        if (this.timer != null) {
            return;
        }

        // INTERVAL is 72,000,000 ms. With the last check at time T, any call before T plus that
        // amount returns here. The time is stored at scheduling, not when the check actually runs.
        if (System.currentTimeMillis() < this.pref.getLastCheckTime() + INTERVAL) {
            return;
        }
        this.pref.setLastCheckTime(System.currentTimeMillis());

        if (Tool.javaVersion1_5_orHigher) {
            this.timer = new Timer("CheckForUpdates", true);
        }
        else {
            this.timer = new Timer(true);
        }
        Task.schedule(this.timer, this, DELAY);
        logger.info("scheduleVersionCheck() CheckForUpdates scheduled");
    }

    public void run() {
        logger.info("CheckForUpdates thread start");
        CheckForUpdates up = new CheckForUpdates(this.pref, this.serverListener, this.broker);
        up.startThread();

        // run executes on the timer's own thread. Cancelling and nulling the timer reopens the
        // gate tested by scheduleVersionCheck.
        this.timer.cancel();
        this.timer = null;
    }

    public void listen(String eventName, Object arg) {
        scheduleVersionCheck();
    }
}
