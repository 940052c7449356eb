/*
 * Turns server callbacks into UI-side effects. Member additions, updates and deletions go to the
 * main window's shared Members. Incoming messages and open notices are published on the
 * EventBroker under fixed event names. Errors become an error dialog. While transmission is
 * switched off through setEventTransmission, every callback is dropped. Only onError is posted to
 * the display thread; the other callbacks run on the caller's thread.
 */
package obbebex.swt;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.EventBroker;
import obbebex.Member;
import obbebex.Members;
import obbebex.Message;
import obbebex.MessengerFacade;
import obbebex.ServerListener;

public class SWTServerListener implements ServerListener
{

    private Display display;
    private Shell shell;
    private Members members;
    private EventBroker eventBroker;
    /**
     * Starts true, so callbacks take effect from construction until setEventTransmission turns
     * them off.
     */
    private boolean transmit = true;

    SWTServerListener(SWTMainWindow main, AppPreferences pref, MessengerFacade facade,
        EventBroker eventBroker)
    {
        // Shell, display and member list are captured once, when the listener is constructed.
        this.shell = main.getShell();
        this.display = shell.getDisplay();
        this.members = main.members;
        this.eventBroker = eventBroker;
    }

    public void setEventTransmission(boolean transmit)
    {
        this.transmit = transmit;
    }

    public void addMember(Member member)
    {
        if (transmit)
            members.add(member);
    }

    /*
     * (non-Javadoc)
     * 
     * @see obbebex.ServerListener#deleteMember(obbebex.Member)
     */
    public void deleteMember(Member member)
    {
        if (transmit)
            members.delete(member);
    }

    /*
     * (non-Javadoc)
     * 
     * @see obbebex.ServerListener#updateMember(obbebex.Member)
     */
    public void updateMember(Member member)
    {
        // An update goes to Members.add, the same call that addMember makes.
        if (transmit)
            members.add(member);
    }

    /*
     * (non-Javadoc)
     * 
     * @see obbebex.ServerListener#onError(java.lang.String,
     *      java.lang.Throwable)
     */
    public void onError(String message, Throwable t)
    {
        if (transmit)
            display.asyncExec(new OnError(message, t));
    }

    /**
     * Runs on the display thread through asyncExec and shows the error text, plus the stack trace
     * when one is given.
     */
    private class OnError implements Runnable
    {

        private String message;
        private Throwable throwable;

        OnError(String message, Throwable t)
        {
            this.message = message;
            this.throwable = t;
        }

        public void run()
        {
            // The active shell is read before the main shell is activated, so the error box is
            // parented on whichever shell had focus. The main shell is used only when no shell was
            // active.
            Shell activeShell = display.getActiveShell();
            shell.setActive();
            if (activeShell == null)
                activeShell = shell;
            String msg = message;
            // A throwable adds a newline followed by its full stack trace text to the message.
            if (throwable != null) {
                msg = msg + "\n";
                msg = msg + Tool.getStackTraceString(throwable);
            }
            SWTUtils.showError(activeShell, msg);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see obbebex.ServerListener#onMessage(obbebex.Message)
     */
    public void onMessage(Message message)
    {
        if (transmit)
            eventBroker.notifyEvent("NewMessageReceived", message);
    }

    /*
     * (non-Javadoc)
     * 
     * @see obbebex.ServerListener#onOpenNotice(obbebex.Message)
     */
    public void onOpenNotice(Message message)
    {
        if (transmit)
            eventBroker.notifyEvent("OpenNoticeReceived", message);
    }

}
