/*
 * Opens a new stickies set through SWTMessageWindow for any event, first showing a hidden main
 * window when independent message windows are turned off.
 */
package obbebex.swt.logic;

import obbebex.AppPreferences;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageWindow;

public class SWTOpenNewStickiesSet extends AbstractSWTEventListener {
    private SWTMainWindow main;
    private AppPreferences pref;
    private MessengerFacade facade;
    private MessageLogger msgLogger;

    public SWTOpenNewStickiesSet(SWTMainWindow main, AppPreferences pref, MessengerFacade facade,
            MessageLogger msgLogger) {
        this.main = main;
        this.pref = pref;
        this.facade = facade;
        this.msgLogger = msgLogger;
    }

    protected void handleEvent(String eventName, Object arg) {
        // Unlike the blank-window listener, the event name plays no part here; only the preference
        // decides whether the main window is shown.
        if (this.pref.getUseIndependentMessageWindow() == false) {
            if (this.main.getVisible() == false) {
                this.main.show(true);
            }
        }
        SWTMessageWindow.openNewStickiesSet(this.main, this.pref, this.facade, this.msgLogger);
    }
}
