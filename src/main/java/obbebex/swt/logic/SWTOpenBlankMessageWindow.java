/*
 * Opens an empty message window for an event, first showing the main window if it is hidden and
 * the new window is not independent.
 */
package obbebex.swt.logic;

import obbebex.AppPreferences;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageWindow;

public class SWTOpenBlankMessageWindow extends AbstractSWTEventListener {
    private SWTMainWindow main;
    private AppPreferences pref;
    private MessengerFacade facade;
    private MessageLogger msgLogger;

    public SWTOpenBlankMessageWindow(SWTMainWindow main, AppPreferences pref, MessengerFacade facade,
            MessageLogger msgLogger) {
        this.main = main;
        this.pref = pref;
        this.facade = facade;
        this.msgLogger = msgLogger;
    }

    protected void handleEvent(String eventName, Object arg) {
        // Only the name OpenBlankIndependentMessageWindow requests an independent window. The main
        // window is shown only when neither that name nor the preference asks for independence.
        boolean independent = "OpenBlankIndependentMessageWindow".equals(eventName);
        if (independent == false && this.pref.getUseIndependentMessageWindow() == false) {
            if (this.main.getVisible() == false) {
                this.main.show(true);
            }
        }
        SWTMessageWindow.openNewMessageWindow(this.main, this.pref, this.facade, this.msgLogger, null, false,
                independent);
    }
}
