/*
 * Gives focus to the main window whenever any event arrives.
 */
package obbebex.swt.logic;

import obbebex.swt.SWTMainWindow;

public class SWTFocusMainWindow extends AbstractSWTEventListener {
    private SWTMainWindow main;

    public SWTFocusMainWindow(SWTMainWindow main) {
        this.main = main;
    }

    protected void handleEvent(String eventName, Object arg) {
        this.main.setFocus();
    }
}
