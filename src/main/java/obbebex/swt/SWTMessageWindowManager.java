package obbebex.swt;

import java.util.regex.Matcher;

import org.eclipse.swt.widgets.Shell;

import obbebex.Message;
import obbebex.MessageFoundListener;

/**
 * Interface for the MessageWindowManager.
 * 
 */
public interface SWTMessageWindowManager {
    /**
     * Add a message window to the manager.
     * 
     * @param messageWindow the window to add.
     */
    public void add(SWTMessageWindow messageWindow);
    
    /**
     * Remove a message window from the manager.
     * 
     * @param messageWindow the window to remove.
     */
    public void remove(SWTMessageWindow messageWindow);
    
    /**
     * Get the number of message windows in the manager.
     * 
     * @return the size.
     */
    public int size();
    
    /**
     * Get the message window from the list.
     * 
     * @param index position of the message window.
     * @return the message widow in the position.
     */
    public SWTMessageWindow get(int index);
    
    /**
     * Pick up a message window whose message is given one.
     * 
     * @param msg the message has the message that to pick up from a message window.
     * @return the SWTMessageWindow has the given message.
     */
    public SWTMessageWindow get(Message msg);
    
    /**
     * Pick up a message window which holds the given shell.
     * 
     * @param msgShell the shell that a message window holds.
     * @return SWTMessageWindow that has the given shell.
     */
    public SWTMessageWindow get(Shell msgShell);
    
    /**
     * Return last one of the message window.
     * 
     * @param excludesInvisible if it is true, the method returns last visible one.
     * @return last SWTMessageWindow.
     */
    public SWTMessageWindow getLast(boolean excludesInvisible);
    
    /**
     * Conclude to make a message to display when the message window matches a given phrase.
     * 
     * @param searchString phrase to be searched.
     * @param matcher matcher to find the phrase.
     * @param listener listener to make message.
     */
    public void find(String searchString, Matcher matcher, MessageFoundListener listener);
    
    /**
     * Synchronize all message windows.
     */
    public void synchAll();
}
