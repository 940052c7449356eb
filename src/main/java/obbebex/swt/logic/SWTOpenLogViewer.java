/*
 * Opens the main window's log viewer whenever any event arrives.
 */
package obbebex.swt.logic;

import obbebex.swt.SWTMainWindow;

public class SWTOpenLogViewer extends AbstractSWTEventListener {
    private final SWTMainWindow main;

    public SWTOpenLogViewer(SWTMainWindow main) {
        this.main = main;
    }

    protected void handleEvent(String eventName, Object arg) {
        this.main.openLogViewer();
    }
}
