/*
 * Shows an always-on-top popup that slides up from the bottom-right corner of the monitor under
 * the pointer, and slides back down on hide(). show() and hide() only set the start and target
 * positions and queue a step object with Display.timerExec. ShowingAction and HidingAction then
 * move the shell by resolution pixels every timer milliseconds, re-queuing themselves until
 * targetY is passed. The two directions share targetY and cancel each other through the
 * stopShowing and stopHiding flags, and autoHide and autoClose chain a delayed hide and a final
 * close onto the animations; all of it runs on the SWT UI thread.
 */
package jp.selnolio.swt.widgets;

import jp.selnolio.swt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class NotifyWindow {
    
    /**
     * Y the running animation heads for: the window's final top edge during a slide-in, the bottom
     * of the client area during a slide-out.
     */
    private int targetY;
    
    private Display display;
    private Shell shell;
    private Composite composite;
    
    private int resolution = 2;
    
    private int timer = 30;
    
    /**
     * Checked by the step objects: hide() sets stopShowing to end a slide-in, and show() sets
     * stopHiding to end a slide-out.
     */
    private boolean stopShowing;
    private boolean stopHiding;
    
    /**
     * autoHide queues hide() 2000 ms after a slide-in ends; autoClose closes the shell after a
     * slide-out.
     */
    private boolean autoHide, autoClose;
    
    private Rectangle targetBounds;

    public NotifyWindow(final Display display, final Shell parent) {
        this.display = display;
        if (parent == null)
            shell = new Shell(display, SWT.ON_TOP);
        else
            shell = new Shell(parent, SWT.ON_TOP);
        
        shell.setVisible(false);
        shell.setLayout(new FillLayout());
        composite = new Composite(shell, SWT.NONE);
    }
    
    public Composite getComposite() {
        return composite;
    }
    
    public void setResolution(final int resolution) {
        this.resolution = resolution;
    }
    
    public void setTimer(final int timer) {
        this.timer = timer;
    }
    
    public void show() {
        checkShell();
        stopHiding = true;
        stopShowing = false;
        
        // Packing first gives the shell the preferred size of the content placed in the composite.
        shell.pack();
        
        targetBounds = shell.getBounds();
        
        Monitor[] monitors = display.getMonitors();
        Monitor monitor = SWTUtils.getPointedMonitor(display, monitors);
        Rectangle clientRect = monitor.getClientArea();
        
        // The shell starts right-aligned and 1 pixel high on the bottom row of the client area:
        // for a 1920x1040 area at 0,0 and a packed 200x100 shell, the start is x 1720, y 1039.
        int initialX = clientRect.width + clientRect.x - targetBounds.width;
        int initialY = clientRect.y + clientRect.height - 1;
        shell.setBounds(initialX, initialY, targetBounds.width, 1);
        
        // With resolution 2, that example has targetY 940 and stops on the 50th step, which moves
        // y from 941 to 939 and leaves height 101.
        targetY = clientRect.height + clientRect.y - targetBounds.height;
        
        shell.setVisible(true);
        display.timerExec(timer, new ShowingAction());
    }
    
    private class ShowingAction implements Runnable {
        public void run() {
            if (shell == null || shell.isDisposed()) return;
            Rectangle rect = shell.getBounds();
            rect.height += resolution;
            rect.y -= resolution;
            
            shell.setBounds(rect);
            
            // Re-queues itself until the top edge passes targetY or stopShowing is set; only then
            // is the auto-hide delay started.
            if (rect.y > targetY && !stopShowing)
                display.timerExec(timer, this);
            else
                if (autoHide)
                    display.timerExec(2000, new AutoHidingAction());
        }
    }
    
    private class AutoHidingAction implements Runnable {
        public void run() {
            if (shell == null || shell.isDisposed()) return;
            hide();
        }
    }
    
    public void hide() {
        checkShell();
        stopShowing = true;
        stopHiding = false;
        
        // Uses the client area around the shell's top-left corner, so the slide-out ends at the
        // bottom of the screen the window is on.
        Rectangle shellRect = shell.getBounds();
        Rectangle rect = SWTUtils.getMonitorClientByCoordinate(
                shellRect.x, shellRect.y, display);
        targetY = rect.height + rect.y;
        display.timerExec(timer, new HidingAction());
    }
    
    private class HidingAction implements Runnable {
        public void run() {
            if (shell == null || shell.isDisposed()) return;
            Rectangle rect = shell.getBounds();
            rect.y += resolution;
            rect.height -= resolution;
            
            shell.setBounds(rect);
            
            // Shrinking ends past the bottom edge, below 1 pixel of height, or when stopHiding is
            // set. autoClose closes the shell in these cases, unless show() has run since hide().
            if (rect.y > targetY || rect.height < 1 || stopHiding) {
                if (autoClose && (stopShowing || !stopHiding))
                    close();
            } else
                display.timerExec(timer, this);
        }
    }
    
    /**
     * Only sets the flag; a queued step still moves the window once more before it sees it.
     */
    public void stopShowing() {
        stopShowing = true;
    }
    
    public void stopHiding() {
        stopHiding = true;
    }
    
    private void checkShell() {
        if (shell == null || shell.isDisposed())
            throw new IllegalStateException("createShell(Display,Shell) must be called.");
    }
    
    private void disposeShell() {
        if (shell == null) return;
        if (!shell.isDisposed())
            shell.close();
        
        // Nulling the field lets queued steps and checkShell() see that the window is gone, and
        // makes a second close() do nothing.
        shell = null;
    }
    
    public void close() {
        disposeShell();
    }
    
    public Shell getParent() {
        return (Shell)composite.getShell().getParent();
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(final boolean b) {
        autoClose = b;
    }

    public boolean isAutoHide() {
        return autoHide;
    }

    public void setAutoHide(final boolean b) {
        autoHide = b;
    }
    
    /**
     * Test method
     * @param args
     */
    public static void main(final String[] args) {
        Display display = Display.getDefault();
        final NotifyWindow w = new NotifyWindow(Display.getDefault(), null);
        w.setAutoHide(true);
        w.getComposite().setSize(100, 100);
        w.getComposite().addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                w.hide();
                Shell parent = w.getParent();
                if (parent != null)
                    parent.setFocus();
            }
        });
        w.getComposite().setLayout(new FillLayout());
        Label label = new Label(w.getComposite(), SWT.NONE);
        label.setText("example example example\n" +
                "example example example\n" +
                "example example example\n" +
                "example example example\n" +
                "example example example\n" +
                "example example example");
        
        w.show();
        
        // The popup's timer steps run only while this loop dispatches events, so a plain shell
        // keeps the loop going until it is closed.
        Shell sh = new Shell(display);
        sh.setSize(150, 150);
        sh.open();
        while (!sh.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        
        display.dispose();
    }
}
