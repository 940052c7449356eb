/*
 * Drives a modal search dialog over the messages held by SWTMessageWindowManager. Each event
 * synchronizes the manager and reopens the dialog, which reruns any query already typed. findItem
 * clears the table and asks the manager to report matches back through found, one row per message.
 * Selecting a row draws a red frame around that message's window using a borderless shell shaped
 * by a region. Enter or a double-click closes the dialog and activates the window. Closing only
 * hides the dialog, and saveWindowStatus writes its size and Migemo choice back to preferences.
 */
package obbebex.swt.logic;

import java.util.regex.Matcher;

import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

import obbebex.AppPreferences;
import obbebex.EventBroker;
import obbebex.Message;
import obbebex.MessageFoundListener;
import obbebex.swt.ArrowDownBehavior;
import obbebex.swt.FindUtils;
import obbebex.swt.Findable;
import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageWindow;
import obbebex.swt.SWTMessageWindowManager;

public class SWTMessageSearch extends AbstractSWTEventListener implements Findable, MessageFoundListener {
    private static final MessageMap mm = MessageMap.getMessageMap();
    private final Shell parent;
    private final AppPreferences pref;
    private final SWTMessageWindowManager desktopMessages;
    private Shell shell;
    private Text text;
    private Table table;
    private final EventBroker broker;
    private Actions actions = new Actions();
    /**
     * When true, queries are compiled by Migemo into a regex; when false, they are lowercased. It
     * is read from preferences at construction and toggled from the Edit menu.
     */
    private boolean useMigemo;
    private final SWTMainWindow main;
    /**
     * The red frame shell, created by open and disposed by closeBorderShell. It is null before the
     * first open and after each close.
     */
    private Shell borderShell;

    public SWTMessageSearch(SWTMainWindow main, Shell parent, AppPreferences pref,
            SWTMessageWindowManager desktopMessages, EventBroker broker) {
        this.main = main;
        this.parent = parent;
        this.pref = pref;
        this.desktopMessages = desktopMessages;
        this.broker = broker;

        this.useMigemo = pref.getUseMigemoInDesktopSearch();
        if (this.useMigemo) {
            main.attachMigemoDictionaries(true);
        }

        initWidget();
    }

    public void saveWindowStatus() {
        this.pref.setUseMigemoInDesktopSearch(this.useMigemo);
        Point size = this.shell.getSize();
        this.pref.setMessageSearchWidth(size.x);
        this.pref.setMessageSearchHeight(size.y);
    }

    private void initWidget() {
        // APPLICATION_MODAL blocks the application's other windows while the dialog is visible.
        // RESIZE lets the user change the size that saveWindowStatus later stores.
        shell = new Shell(this.parent, SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.RESIZE);
        if (!Os.isMacOSX()) {
            shell.setImage(main.getImage("loupe.gif"));
        }
        shell.setText(mm.get("SWTMessageSearch.searchMessage"));

        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        shell.setLayout(layout);

        createMenuBar();

        this.text = FindUtils.createSearchBox(shell, null, false, this);
        text.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Enter in the search box acts like a double-click on the selected row; with no
                // selection it does nothing.
                if (e.keyCode == SWT.LF || e.keyCode == SWT.CR) {
                    int index = table.getSelectionIndex();
                    if (index == -1) {
                        return;
                    }
                    TableItem item = table.getItem(index);
                    focusMessage(item);
                }
            }
        });

        Label label = new Label(shell, SWT.HORIZONTAL);
        label.setText(mm.get("SWTMessageSearch.matchedMessage"));
        GridData gridData = new GridData();
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;

        this.table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
        table.setLayoutData(gridData);
        table.setHeaderVisible(false);
        table.setLinesVisible(false);
        table.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                processEvent(e, true);
            }

            public void widgetSelected(SelectionEvent e) {
                processEvent(e, false);
            }

            private void processEvent(SelectionEvent e, boolean defaultSelected) {
                // When the event carries no item, the table's current selection stands in; with
                // nothing selected, the event is ignored.
                if (e.item == null) {
                    int index = table.getSelectionIndex();
                    if (index < 0) {
                        return;
                    }
                    e.item = table.getItem(index);
                }

                // Default selection jumps to the message; a plain selection only outlines its
                // window.
                if (defaultSelected) {
                    focusMessage(e.item);
                }
                else {
                    showBorderShell(e.item);
                }
            }
        });
        // The frame is shown for the selected row when the table gains focus and hidden when it
        // loses focus.
        table.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                int index = table.getSelectionIndex();
                if (index != -1) {
                    TableItem item = table.getItem(index);
                    showBorderShell(item);
                }
            }

            public void focusLost(FocusEvent e) {
                if (borderShell != null) {
                    borderShell.setVisible(false);
                }
            }
        });

        text.addKeyListener(new ArrowDownBehavior(table));

        shell.setSize(this.pref.getMessageSearchWidth(), this.pref.getMessageSearchHeight());
        SWTUtils.moveToCenter(shell);

        shell.addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent e) {
                // Vetoing the close keeps the dialog and its widgets alive for the next open. The
                // frame shell is disposed because open builds a new one each time.
                e.doit = false;
                Shell sh = (Shell) e.widget;
                sh.setVisible(false);
                text.setFocus();

                closeBorderShell();
            }
        });
    }

    private void focusMessage(Widget item) {
        // Rows carry their Message as data, set in found. The dialog is hidden first, then the
        // matching window is activated if the manager still has one.
        Message msg = (Message) item.getData();
        shell.close();
        SWTMessageWindow mw = this.desktopMessages.get(msg);
        if (mw != null) {
            mw.activate();
        }
    }

    private void closeBorderShell() {
        if (this.borderShell != null) {
            // The region is read before close, because close disposes this shell. The region
            // itself must be disposed separately as a graphics resource.
            Region reg = this.borderShell.getRegion();
            this.borderShell.close();
            this.borderShell = null;
            if (reg != null) {
                reg.dispose();
            }
        }
    }

    private void createMenuBar() {
        Menu menuBar = SWTMenuUtils.addMenuBar(this.shell);

        String menu = mm.get("SWTMessageSearch.menu.file");
        Menu menuFile = SWTMenuUtils.addCascade(menuBar, menu);
        SWTMenuUtils.addMenuItem(menuFile, mm.get("SWTMessageSearch.menu.file.close"), "ESC", 0, null, this.actions,
                "doClose");

        menu = mm.get("SWTMessageSearch.menu.edit");
        Menu menuEdit = SWTMenuUtils.addCascade(menuBar, menu);
        // The accelerator is SWT.MOD1 plus K; MOD1 is Command on macOS and Ctrl elsewhere. The
        // checkbox starts from the stored preference.
        SWTMenuUtils
                .addMenuItemCheckbox(menuEdit, mm.get("SWTMessageSearch.menu.edit.migemo"), "Ctrl+K", SWT.MOD1 + 'K',
                        null, this.actions, "doCheckMigemo", this.pref.getUseMigemoInDesktopSearch());
    }

    /**
     * Holds the doClose and doCheckMigemo handlers named in createMenuBar. handleException
     * forwards any exception it receives to the broker as an UnexpectedErrorOccured event.
     */
    public final class Actions extends ListenerDelegate {
        protected void handleException(Exception e) {
            broker.notifyEvent("UnexpectedErrorOccured", e);
        }

        public void doClose(SelectionEvent event) {
            shell.close();
        }

        public void doCheckMigemo(SelectionEvent event) {
            MenuItem item = (MenuItem) event.widget;
            // The checkbox state after the click becomes the new mode; it is saved only when
            // saveWindowStatus runs.
            useMigemo = item.getSelection();
            if (useMigemo) {
                main.attachMigemoDictionaries(false);
            }
            else {
                main.detachMigemoDictionaries();
            }
        }
    }

    public void open() {
        String search = this.text.getText();
        // Text left from the previous opening is searched again, so the results reflect the
        // windows as they are now.
        if (search.length() > 0) {
            findItem(search, 0, false);
        }

        this.shell.setVisible(true);
        this.shell.setActive();
        this.text.setFocus();
        this.text.selectAll();

        // A fresh frame shell starts hidden on each open. ON_TOP with NO_TRIM lets it float over
        // message windows with no title bar.
        final Display display = Display.getDefault();
        this.borderShell = new Shell(display, SWT.ON_TOP | SWT.NO_TRIM);
        this.borderShell.setBackground(display.getSystemColor(SWT.COLOR_RED));
        this.borderShell.setVisible(false);
    }

    protected void handleEvent(String eventName, Object arg) {
        this.desktopMessages.synchAll();
        open();
    }

    public void findItem(String search, int startIndex, boolean reverse) {
        // Old rows are cleared even for an empty or null query, leaving the table empty.
        table.removeAll();
        if (search == null || search.length() == 0) {
            return;
        }

        Matcher regex = null;
        // With Migemo on, the query is compiled into a Matcher. Otherwise the lowercased query
        // goes with a null regex; for example, "Hello" becomes "hello".
        if (this.useMigemo) {
            regex = main.compileMigemo(search);
        }
        else {
            search = search.toLowerCase();
        }

        desktopMessages.find(search, regex, this);
    }

    public void found(Message message) {
        TableItem item = new TableItem(table, SWT.NONE);
        item.setText(new String[] { message.getWindowDescription() });
        item.setData(message);
        item.setImage(main.getImage("message.gif"));
        // The first match is selected automatically, so Enter in the search box works without
        // touching the table.
        if (table.getItemCount() == 1) {
            table.setSelection(0);
        }
    }

    private void showBorderShell(Widget item) {
        if (this.borderShell == null) {
            return;
        }
        // The frame is hidden before the lookup, so it stays hidden when the row's message has no
        // open window.
        borderShell.setVisible(false);

        Message msg = (Message) item.getData();
        SWTMessageWindow mw = this.desktopMessages.get(msg);
        if (mw == null) {
            return;
        }

        Rectangle shRect = mw.getCurrentShellRectangle();
        // Example: a 200 by 100 window gives a 210 by 110 region with a 200 by 100 hole at (5, 5).
        // The shell sits 5 pixels up and left of the window, leaving a 5-pixel red ring.
        int w = 5;
        Rectangle outer = new Rectangle(0, 0, shRect.width + w + w, shRect.height + w + w);
        Rectangle inner = new Rectangle(w, w, shRect.width, shRect.height);
        Region reg = new Region();
        reg.add(outer);
        reg.subtract(inner);
        // The new region is set before the old one is disposed, so the shell never holds a
        // disposed region.
        Region oldReg = borderShell.getRegion();
        borderShell.setRegion(reg);
        if (oldReg != null) {
            oldReg.dispose();
        }
        borderShell.setSize(outer.width, outer.height);
        borderShell.setLocation(shRect.x - w, shRect.y - w);
        borderShell.setVisible(true);
    }
}
