/*
 * Shows received messages that are still pending in storage. Each one is optionally saved, wrapped
 * in an SWTMessageWindow, then opened and activated. The main window is shown first unless
 * messages go to independent windows. With nothing pending, it only brings the main window
 * forward, and in every case the tray icon returns to its normal image.
 */
package obbebex.swt.logic;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessageStorage;
import obbebex.MessengerFacade;
import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageWindow;
import obbebex.swt.SWTTaskTray;

public class SWTDisplayWindow extends AbstractSWTEventListener {
    private SWTMainWindow main;
    private AppPreferences pref;
    private MessengerFacade facade;
    private MessageStorage storage;
    private SWTTaskTray tray;
    private MessageLogger msgLogger;

    public SWTDisplayWindow(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageStorage storage,
            SWTTaskTray tray, MessageLogger msgLogger) {
        this.main = main;
        this.pref = pref;
        this.facade = facade;
        this.storage = storage;
        this.tray = tray;
        this.msgLogger = msgLogger;
    }

    protected void handleEvent(String eventName, Object arg) {
        boolean showInIndependent = eventName.equals("ShowInIndependentWindow") ? true : false;

        this.tray.setNormalImage();
        // A null or Boolean.FALSE argument clears the tray balloon; any other argument, such as
        // Boolean.TRUE, leaves it showing.
        if (arg == null || Boolean.FALSE.equals(arg)) {
            this.tray.clearBalloon();
        }

        List messages = this.storage.getPending();
        if (messages == null || messages.isEmpty()) {
            if (showInIndependent == false) {
                Shell active = getDisplay().getActiveShell();
                // The main window is shown when no shell is active, when it is hidden, or when the
                // active shell has no parent.
                if (active == null || this.main.getVisible() == false || active.getParent() == null) {
                    this.main.show(true);
                }
            }
            return;
        }

        // if the main window is hidden, open it before open recv messages.
        if (showInIndependent == false && this.pref.getUseIndependentMessageWindow() == false) {
            if (this.main.getVisible() == false) {
                this.main.show(true);
            }
        }

        boolean save = this.pref.getSaveReceivedMessage();
        Iterator itr = messages.iterator();
        while (itr.hasNext()) {
            Message message = (Message) itr.next();
            // Each message gets class 2 before it is stored or shown.
            message.messageClass = 2;

            if (save) {
                this.storage.add(message);
            }

            SWTMessageWindow mw = new SWTMessageWindow(this.main, message, this.pref, this.facade, this.msgLogger);
            // Independence comes from either the event name or the preference. windowMode is set
            // after the window object is built but before open.
            if (showInIndependent || this.pref.getUseIndependentMessageWindow()) {
                message.windowMode = 1;
            }
            mw.open();
            mw.activate();
        }
    }
}
