/*
 * On each new-message event, switches the tray icon to its notify image and shows a balloon. The
 * balloon's title counts the messages still pending in storage, and its body gives the sender and
 * date of the event's argument. That argument must be a Message, or the cast fails.
 */
package obbebex.swt.logic;

import jp.selnolio.tools.MessageMap;

import obbebex.Message;
import obbebex.MessageStorage;
import obbebex.swt.SWTTaskTray;

public class SWTNewMessageReceived extends AbstractSWTEventListener {
    private static final MessageMap mm = MessageMap.getMessageMap();
    private SWTTaskTray tray;
    private MessageStorage storage;

    public SWTNewMessageReceived(SWTTaskTray tray, MessageStorage storage) {
        this.tray = tray;
        this.storage = storage;
    }

    protected void handleEvent(String eventName, Object arg) {
        Message message = (Message) arg;

        this.tray.setNotifyImage();
        this.tray.showBalloon(mm.get("SWTNewMessageReceived.newMessage", new Object[] { new Integer(this.storage
                .getPendingCount()) }), mm.get("SWTNewMessageReceived.senderAndTime", new Object[] {
                message.userName, message.getDate() }), true);
    }
}
