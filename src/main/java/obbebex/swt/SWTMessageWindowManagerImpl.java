/*
 * Keeps the open message windows in an insertion-ordered list. It looks windows up by index, by
 * message, by shell, or as the newest window that is not minimized, and it runs searches and
 * synchronization across them.
 */
package obbebex.swt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import jp.selnolio.logging.Logger;

import org.eclipse.swt.widgets.Shell;

import obbebex.Message;
import obbebex.MessageFoundListener;

/**
 * Manages all message windows.
 * 
 */
public class SWTMessageWindowManagerImpl implements SWTMessageWindowManager {
    private static final Logger logger = Logger.getLogger(SWTMessageWindowManagerImpl.class);
    private List list = new ArrayList();
    
    public void add(SWTMessageWindow mw) {
        list.add(mw);
    }
    
    public void remove(SWTMessageWindow mw) {
        list.remove(mw);
    }
    
    public int size() {
        return list.size();
    }
    
    public SWTMessageWindow get(int index) {
        return (SWTMessageWindow)list.get(index);
    }
    
    /**
     * The first pass matches the window's own message by identity, so the exact owner wins over a
     * window that merely holds the message.
     */
    public SWTMessageWindow get(Message msg) {
        for (int i = 0; i < list.size(); i++) {
            SWTMessageWindow mw = (SWTMessageWindow)list.get(i);
            if (mw.getMessage() == msg) return mw;
        }
        for (int i = 0; i < list.size(); i++) {
            SWTMessageWindow mw = (SWTMessageWindow)list.get(i);
            if (mw.hasMessage(msg)) return mw;
        }
        return null;
    }
    
    public SWTMessageWindow get(Shell msgShell) {
        for (int i = 0; i < list.size(); i++) {
            SWTMessageWindow mw = (SWTMessageWindow)list.get(i);
            if (mw.hasShell(msgShell)) return mw;
        }
        return null;
    }
    
    /**
     * With false, the last window added is returned as is. With true, the scan runs newest-first
     * and skips minimized windows; the first disposed window it meets is removed and null is
     * returned.
     */
    public SWTMessageWindow getLast(boolean excludesInvisible) {
        int size = list.size();
        if (size == 0) return null;
        if (!excludesInvisible) return (SWTMessageWindow)list.get(size - 1);
        for (int i = list.size() - 1; i >= 0; i--) {
            SWTMessageWindow mw = (SWTMessageWindow)list.get(i);
            if (mw.isDisposed()) {
                logger.warn("Message window was unexpectedly disposed.");
                    list.remove(mw);
                    return null;
            }
            if (mw.getMinimized()) continue;
            return mw;
        }
        return null;
    }
    
    public void find(String searchString, Matcher matcher, MessageFoundListener listener) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            SWTMessageWindow mw = (SWTMessageWindow)list.get(i);
            // Any match result of 0 or more counts as a hit, and the listener is called once per
            // hit in list order.
            if (mw.getMessage().match(searchString, matcher) >= 0) {
                listener.found(mw.getMessage());
            }
        }
    }
    
    public void synchAll() {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            SWTMessageWindow msg = (SWTMessageWindow)list.get(i);
            // Disposed windows are only logged and stay in the list.
            if (msg.isDisposed()) {
                logger.warn("Message window was unexpectedly disposed.");
            } else {
                msg.synchMessage();
            }
        }
    }

}
