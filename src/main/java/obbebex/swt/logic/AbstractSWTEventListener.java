/*
 * Runs event handlers on the SWT user-interface thread. listen calls handleEvent directly when it
 * is already on the display's thread, and otherwise queues it through asyncExec. Once the display
 * is disposed, events are dropped.
 */
package obbebex.swt.logic;

import org.eclipse.swt.widgets.Display;

import obbebex.EventListener;

public abstract class AbstractSWTEventListener implements EventListener {
    private Display display = Display.getDefault();

    public final void listen(String eventName, Object arg) {
        if (display.isDisposed()) {
            return;
        }

        // The direct call keeps handling synchronous for callers that are already on the UI
        // thread.
        if (display.getThread() == Thread.currentThread()) {
            handleEvent(eventName, arg);
        }
        else {
            display.asyncExec(new Action(eventName, arg));
        }
    }

    protected abstract void handleEvent(String eventName, Object arg);

    private class Action implements Runnable {
        private String eventName;
        private Object event;

        public Action(String eventName, Object event) {
            this.eventName = eventName;
            this.event = event;
        }

        public void run() {
            handleEvent(this.eventName, this.event);
        }
    }

    protected Display getDisplay() {
        return display;
    }
}
