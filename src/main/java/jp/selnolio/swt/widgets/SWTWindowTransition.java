/*
 * Moves a shell from its location at construction to a target point while changing its alpha, over
 * totalTime milliseconds with sine easing. Once started, run() re-queues itself every 10 ms until
 * the time is up, then snaps to the exact target.
 */
package jp.selnolio.swt.widgets;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * ウィンドウを移動させながら透明度を変化させる
 * アニメーションのクラス。
 *
 */
public class SWTWindowTransition implements Runnable {

    private int x1, y1, x2, y2;
    private long startTime;
    private long totalTime;
    private int targetAlpha;
    
    private Shell shell;
    
    /**
     * 
     * @param sh
     * @param x various in [0, Integer.MAX_VALUE]
     * @param y various in [0, Integer.MAX_VALUE]
     * @param totalTime
     * @param targetAlpha various in [0, 255]
     */
    public SWTWindowTransition(Shell sh, int x, int y, long totalTime, int targetAlpha) {
        this.shell = sh;
        this.x2 = x;
        this.y2 = y;
        this.totalTime = totalTime;
        this.targetAlpha = targetAlpha;
        
        Point location = sh.getLocation();
        this.x1 = location.x;
        this.y1 = location.y;
    }
    
    public void run() {
        if (shell.isDisposed()) return;
        // The clock starts at the first run(), not at construction.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed > totalTime) {
            shell.setLocation(x2, y2);
            shell.setAlpha(targetAlpha);
            return;
        }
        
        // Sine ease-out: with totalTime 1000 and elapsed 500, ratio is about 0.707, so a move from
        // x 0 to x 100 is at 70.
        double ratio = Math.sin(elapsed / (double)totalTime * (Math.PI / 2) );
        
        int x3 = (int)(x1 + (x2 - x1) * ratio);
        int y3 = (int)(y1 + (y2 - y1) * ratio);
        
        // Alpha always starts from 111; the same ratio toward a target of 255 gives 212.
        shell.setAlpha((int)(111 + ratio * (targetAlpha - 111)));
        shell.setLocation(x3, y3);
        
        Display.getDefault().timerExec(10, this);
    }
    
    
}
