/*
 * Reports an opened-message notice in the form chosen by a preference: a tray balloon, a small
 * alert window with an OK button, or nothing. The event argument must be a Message, whose user
 * name and date fill the notice text.
 */
package obbebex.swt.logic;

import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.Message;
import obbebex.swt.SWTTaskTray;

public class SWTOpenNoticeReceived extends AbstractSWTEventListener {
    private static final MessageMap mm = MessageMap.getMessageMap();
    private AppPreferences pref;
    private SWTTaskTray tray;

    public SWTOpenNoticeReceived(AppPreferences pref, SWTTaskTray tray) {
        this.pref = pref;
        this.tray = tray;
    }

    protected void handleEvent(String eventName, Object arg) {
        Message message = (Message) arg;
        // A preference value of 0 picks the balloon and 1 picks the alert; 2 and any other value
        // show nothing.
        switch (pref.getOpenNoticeDisplay()) {
        case 0:
            showBalloon(message);
            break;
        case 1:
            showAlert(message);
            break;
        case 2:
        default:
            break;
        }
    }

    private void showBalloon(Message message) {
        tray.showBalloon(mm.get("SWTOpenNoticeReceived.messageWasOpened"), mm.get(
                "SWTOpenNoticeReceived.senderAndTime", new Object[] { message.userName, message.getDate() }), false);
    }

    private void showAlert(Message message) {
        // The alert is a top-level shell on the listener's display with only a close box. It is
        // not modal, so nothing waits while it is shown.
        final Shell sh = new Shell(getDisplay(), SWT.CLOSE);
        GridLayout gridLayout = new GridLayout();

        sh.setLayout(gridLayout);
        sh.setText(mm.get("SWTOpenNoticeReceived.openNotice"));

        Label label = new Label(sh, SWT.NONE);
        // The first text ends with its own separator.
        label.setText(mm.get("SWTOpenNoticeReceived.messageWasOpened")
                + mm.get("SWTOpenNoticeReceived.senderAndTime", new Object[] { message.userName, message.getDate() }));

        GridData data;

        data = new GridData();
        data.horizontalAlignment = SWT.CENTER;
        label.setLayoutData(data);

        Button button = new Button(sh, SWT.PUSH);
        button.setText(mm.get("SWTOpenNoticeReceived.ok"));
        data = new GridData();
        data.horizontalAlignment = SWT.CENTER;
        // The 80-pixel width hint keeps the button from shrinking to the width of its text.
        data.widthHint = 80;
        button.setLayoutData(data);

        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                sh.close();
            }
        });

        // As the default button, OK is triggered by Enter.
        sh.setDefaultButton(button);

        // pack sizes the shell to fit the label and button before it is shown. Pressing OK or the
        // close box closes and disposes the shell.
        sh.pack();
        sh.setVisible(true);
    }
}
