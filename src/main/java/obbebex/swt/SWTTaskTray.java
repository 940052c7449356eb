/*
 * Manages the application's tray icon and its balloon tips. Without a system tray the constructor
 * only stores its references, and every tray operation then does nothing. Otherwise it creates an
 * AnimatedTrayItem and picks the normal or notify icon. A menu request shows the popup menu, a
 * click publishes "DisplayWindow" with FALSE, and a default selection publishes
 * "OpenBlankMessageWindow". status records the icon last chosen, so repeated calls do not reload
 * it. Only one balloon is kept at a time, and clearBalloon removes it with handling that differs
 * between Mac OS X and Windows.
 */
package obbebex.swt;

import java.io.InputStream;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.swt.widgets.AnimatedTrayItem;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

import obbebex.EventBroker;

public class SWTTaskTray
{

    private final static MessageMap mm = MessageMap.getMessageMap();
    private final static Logger logger;

    private Shell shell;
    private Tray tray;
    private AnimatedTrayItem item;
    private ToolTip toolTip;
    private EventBroker eventBroker;
    private Menu menu;

    /**
     * 0 matches neither constant, so whichever icon is requested first is always loaded.
     */
    private int status = 0;
    private final static int NORMAL = 1;
    private final static int NOTIFY = 2;

    static
    {
        logger =
            Logger.getLogger(SWTTaskTray.class);
    }

    public SWTTaskTray(EventBroker eventBroker, Display display, Shell shell, Menu popup, boolean notify)
    {

        this.eventBroker = eventBroker;
        this.shell = shell;
        this.menu = popup;
        tray = display.getSystemTray();
        if (tray == null) {
            logger.info("Tray is not supported.");
            // Returning here leaves item null; getTrayItem then returns null and setImage returns
            // at its tray check.
            return;
        }

        item = new AnimatedTrayItem(tray, SWT.NONE);
        if (notify)
            setNotifyImage();
        else
            setNormalImage();

        final TrayItem trayItem = item.getItem();
        trayItem.setToolTipText(SWTTaskTray.mm.get("BaseMain.appName"));
        trayItem.addListener(SWT.MenuDetect, new Listener()
        {

            public void handleEvent(Event event)
            {
                menu.setVisible(true);
            }

        });
        trayItem.addListener(SWT.Selection, new Listener()
        {

            public void handleEvent(Event event)
            {
                // FALSE marks a request from the tray icon, while a balloon click sends TRUE.
                SWTTaskTray.this.eventBroker.notifyEvent("DisplayWindow", Boolean.FALSE);
            }

        });
        trayItem.addListener(SWT.DefaultSelection, new Listener()
        {
            public void handleEvent(Event event)
            {
                SWTTaskTray.this.eventBroker.notifyEvent("OpenBlankMessageWindow", null);
            }
        });
    }

    public void setNormalImage()
    {
        if (status == NORMAL)
            return;
        setImage("/icons/tray_normal.png");
        status = NORMAL;
    }

    public void setNotifyImage()
    {
        if (status == NOTIFY)
            return;
        setImage("/icons/tray_notify.gif");
        status = NOTIFY;
    }

    private void setImage(String icon)
    {
        if (tray == null)
            return;

        // The leading slash makes the icon path absolute from the classpath root.
        Class c = SWTTaskTray.class;
        InputStream is = c.getResourceAsStream(icon);
        if (is == null) {
            logger.warn(icon + " not found.");
            return;
        }
        item.setImage(is);
    }

    public void dispose()
    {
        if (tray != null)
            tray.dispose();
    }

    public TrayItem getTrayItem()
    {
        if (this.item == null)
            return null;
        return this.item.getItem();
    }

    /**
     * Returns true only when a live balloon was actually hidden and disposed, and clearBalloon
     * uses that result to decide whether to go on.
     */
    private boolean disposeBalloon()
    {
        if (toolTip != null && !toolTip.isDisposed()) {
            toolTip.setVisible(false);
            toolTip.dispose();
            toolTip = null;
            return true;
        }
        return false;
    }

    public void clearBalloon()
    {
        // On Mac OS X the disposal is deferred to the UI queue through asyncExec, and nothing
        // happens when no balloon was ever set.
        if (Os.isMacOSX()) {
            if (this.toolTip == null)
                return;
            Display.getDefault().asyncExec(new Runnable()
            {
                public void run()
                {
                    SWTTaskTray.this.disposeBalloon();
                }
            });
            return;
        }

        // Outside Mac OS X, the rest runs only after a live balloon was removed, only on Windows,
        // and not on Windows 98.
        if (!disposeBalloon())
            return;
        if (!Os.isWindows())
            return;
        if (System.getProperty("os.name").equalsIgnoreCase("Windows 98"))
            return;
        // hide and reshow the tray item so the balloon disappears on Windows
        final TrayItem item = getTrayItem();
        if (item == null || item.isDisposed())
            return;
        // The item is hidden now and shown again from the UI queue; it is checked for disposal in
        // between.
        item.setVisible(false);
        Display.getDefault().asyncExec(new Runnable()
        {
            public void run()
            {
                if (!item.isDisposed())
                    item.setVisible(true);
            }
        });
    }

    public void showBalloon(String title, String message, boolean displayWindow)
    {
        // Any earlier balloon is disposed before the field is replaced.
        if (this.toolTip != null && !this.toolTip.isDisposed()) {
            this.toolTip.dispose();
        }
        this.toolTip = new ToolTip(shell, SWT.BALLOON | SWT.ICON_INFORMATION);
        this.toolTip.setText(title);
        this.toolTip.setMessage(message);
        if (displayWindow)
            this.toolTip.addSelectionListener(new BalloonSelected(this.eventBroker));
        TrayItem trayItem = getTrayItem();
        // Without a tray item, the balloon is placed 20 pixels in from the top-left of the
        // monitor's client area, and auto-hide is turned off so it stays until it is cleared.
        if (trayItem == null) {
            Rectangle rect = SWTUtils.getPointedMonitorClient(Display.getDefault());
            toolTip.setLocation(rect.x + 20, rect.y + 20);
            toolTip.setAutoHide(false);
        } else {
            trayItem.setToolTip(this.toolTip);
        }
        toolTip.setVisible(true);
    }

    /**
     * Attached only when showBalloon is asked for it; a click on the balloon publishes
     * "DisplayWindow" with TRUE.
     */
    private static class BalloonSelected extends SelectionAdapter
    {
        private EventBroker broker;

        public BalloonSelected(EventBroker broker)
        {
            this.broker = broker;
        }

        public void widgetSelected(SelectionEvent e)
        {
            this.broker.notifyEvent("DisplayWindow", Boolean.TRUE);
        }
    }

}
