/*
 * On the Cocoa platform only, cancels a MenuDetect event whose time equals that of the previous
 * MenuDetect seen by the shared listener, so a single right-click produces one context-menu
 * request. install lazily creates one instance and attaches it to each widget passed in; on other
 * platforms it does nothing.
 */
package jp.selnolio.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

/**
 * <p>コンテキストメニューは右クリック　→　MenuDetectの順で発生しますが、
 * macではユーザの操作によらず右クリック→MenuDetect→MenuDetectの順で
 * 発生しているようです。
 * このため、同時刻の２発目のMenuDetectは抑制する処理を仕込みます。</p>
 */
public class CocoaMenuDetectSuppressor implements Listener {
    private static CocoaMenuDetectSuppressor instance;
    
    public static void install(Widget widget) {
        if (SWT.getPlatform().equals("cocoa")) {
            if (instance == null) {
                instance = new CocoaMenuDetectSuppressor();
            }
            
            // Removing first means installing on the same widget twice still leaves a single
            // listener.
            widget.removeListener(SWT.MenuDetect, instance);
            widget.addListener(SWT.MenuDetect, instance);
        }
    }
    
    private int time;

    private CocoaMenuDetectSuppressor() {
    }
    
    public void handleEvent(Event event) {
        // Setting doit to false cancels the duplicate; the last time is shared across all widgets
        // because there is only one instance.
        if (event.time == time) {
            event.doit = false;
        }else {
            time = event.time;
        }
    }
}
