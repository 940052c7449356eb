/*
 * Detects user absence by polling the mouse cursor on the SWT UI thread. startWatching queues run
 * through asyncExec, and each run reschedules itself every 10 seconds with timerExec until
 * endWatching clears the flag or the display is disposed. When the cursor has not moved for at
 * least millis milliseconds, the broker is sent "StartAutoAbsence" once. The next move, if that
 * time has also passed since prevTime, sends "EndAutoAbsence". resetTimer restarts the idle
 * countdown from the current time.
 */
package obbebex.swt;

import jp.selnolio.logging.Logger;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import obbebex.EventBroker;

public class SWTPresenceWatcher implements Runnable {
    private static final Logger logger = Logger.getLogger(SWTPresenceWatcher.class);
    
    /**
     * Poll period in milliseconds, so absence is noticed up to 10 seconds late; for example,
     * millis of 60000 fires between 60 and 70 seconds after the last move.
     */
    private static final int MONITORING_INTERVAL = 10000;
    
    private Display display;
    private int  millis;
    private boolean alive;
    private Point prev;
    private long  prevTime;
    private boolean absence;
    private EventBroker broker;
    
    public SWTPresenceWatcher( Display display , EventBroker broker , int millis ) {
        this.display = display;
        this.broker = broker;
        this.millis = millis;
    }
    
    public void setMillis( int millis ) {
        logger.debug( "Auto absence time is changed from " + this.millis + " to " + millis + "." );
        this.millis = millis;
    }
    
    public void startWatching() {
        logger.debug( "Watching for auto absence started." );
        alive = true;
        display.asyncExec( this );
    }
    
    public void endWatching() {
        alive = false;
        logger.debug( "Cancel of watching for auto absence reserved." );
    }
    
    public void resetTimer() {
        prevTime = System.currentTimeMillis();
    }
    
    public void run() {
        if ( !alive || display.isDisposed() ) {
            logger.debug( "Watching for auto absence is cancelled." );
            return;
        }
        Point location = display.getCursorLocation();
        // On the first run prev is null, so the position counts as a move and the idle countdown
        // starts from that run.
        if ( location.equals( prev ) ) {
            if ( !absence && prevTime + millis <= System.currentTimeMillis() ) {
                // Cursor has not moved for the configured time
                absence = true;
                logger.debug( "Start auto absence mode event" );
                broker.notifyEvent("StartAutoAbsence",null);
            }
        }
        else {
            if ( absence  && prevTime + millis <= System.currentTimeMillis() ) {
                // End of absence
                absence = false;
                logger.debug( "End auto absence mode event" );
                broker.notifyEvent("EndAutoAbsence",null);
            }
            prev = location;
            prevTime = System.currentTimeMillis();
        }
        // Only live runs reschedule, so endWatching takes effect at the next tick without
        // cancelling the pending timer.
        display.timerExec( MONITORING_INTERVAL , this );
    }
}
