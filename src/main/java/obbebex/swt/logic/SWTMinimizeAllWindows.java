/*
 * Hides or minimizes the application's windows whenever any event arrives, unless a dialog shell
 * is open. On macOS it hides the whole application process by running osascript against System
 * Events and waiting for it to finish. Elsewhere it minimizes the main window, then every visible
 * shell whose style allows minimizing.
 */
package obbebex.swt.logic;

import java.io.IOException;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

import obbebex.swt.SWTMainWindow;

public class SWTMinimizeAllWindows extends AbstractSWTEventListener {
    private static final Logger logger = Logger.getLogger(SWTMinimizeAllWindows.class);
    private SWTMainWindow main;

    public SWTMinimizeAllWindows(SWTMainWindow main) {
        this.main = main;
    }

    protected void handleEvent(String eventName, Object arg) {
        if (SWTUtils.isDialogShellOpened()) {
            return;
        }

        if (Os.isMacOSX()) {
            try {
                String[] command = {
                        "osascript",
                        "-e",
                        "tell application \"System Events\" to set visible of process \"Obbebex\" to false" };
                Process p = Runtime.getRuntime().exec(command);
                // waitFor blocks the UI thread until osascript exits; an I/O failure or an
                // interruption is only logged.
                p.waitFor();
            }
            catch (IOException e) {
                logger.error("Exception occurred during hiding application.", e);
            }
            catch (InterruptedException e) {
                logger.error("Exception occurred during hiding application.", e);
            }

            return;
        }

        this.main.minimize();
        Shell[] shells = SWTUtils.getVisibleShells(null, false, false);
        if (shells == null) {
            return;
        }
        for (int i = 0; i < shells.length; i++) {
            // Shells without the SWT.MIN style have no minimize button, so they are left as they
            // are.
            if (Tool.hasFlag(shells[i].getStyle(), SWT.MIN)) {
                shells[i].setMinimized(true);
            }
        }

    }
}
