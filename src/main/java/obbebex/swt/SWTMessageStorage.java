/*
 * Shows the stored messages in a storage-box window. It extends the XML message storage with an
 * SWT shell that has a received tab and a sent tab, and each tab has a search box, a sortable
 * table and a detail pane. The constructor builds the widgets, reads the desktop messages and
 * opens a disabled message window for each one. show() re-reads storage and rebuilds both tables
 * when the read reports new data. add() stores a message and then appends its row. The Migemo flag
 * is shared by every search: when it is set, searches use a Matcher compiled by the main window
 * instead of a plain substring test. Closing the shell only hides it, and saveWindowStatus()
 * copies the geometry, visibility and Migemo flag back into the preferences.
 */
package obbebex.swt;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.EventBroker;
import obbebex.Message;
import obbebex.MessageComparator;
import obbebex.MessageLogger;
import obbebex.MessageStorageIOException;
import obbebex.MessengerFacade;
import obbebex.TableComparator;
import obbebex.TableViewable;
import obbebex.XmlMessageStorage;

public class SWTMessageStorage extends XmlMessageStorage {
    private static final Logger logger = Logger.getLogger(SWTMessageStorage.class);
    private static final MessageMap mm = MessageMap.getMessageMap();
    private AppPreferences pref;
    private Shell shell;
    private SWTMainWindow main;
    private MessengerFacade facade;
    /**
     * The received tab lists messages of class 2, and the sent tab lists every other listed class.
     */
    private TabFolderContent sentTabContent;
    private TabFolderContent receivedTabContent;
    private EventBroker broker;
    private MessageLogger msgLogger;
    /**
     * Read by the searches in both tabs, toggled from the Edit menu and written back by
     * saveWindowStatus().
     */
    private boolean useMigemo;
    private TabFolder tabFolder;
    /**
     * Created in createMenuBar(), which initWidgets() calls before createTabFolder(); each
     * TabFolderContent hands this object to its search box, so swapping those two calls would pass
     * null.
     */
    private Actions actions;

    SWTMessageStorage(
            SWTMainWindow main,
            AppPreferences pref,
            MessengerFacade facade,
            MessageLogger msgLogger,
            EventBroker broker
            ) {
        super(pref.getPolicy().getPreferenceLocation());
        
        this.main = main;
        this.pref = pref;
        this.facade = facade;
        this.msgLogger = msgLogger;
        this.broker = broker;
        useMigemo = pref.getUseMigemoInMessageStorage();
        
        // At startup the dictionaries are attached with true, while the menu toggle in
        // doCheckMigemo passes false.
        if (useMigemo) main.attachMigemoDictionaries(true);
        
        // Widgets come first because alert() uses the shell as the dialog parent, and
        // initWidgets() may already call show(), which reads storage.
        initWidgets();
        try {
            readDesktop();
        } catch (MessageStorageIOException e) {
            logger.error("Exception occurred while reading storage box.", e);
            // After a failed read the error is shown and construction goes on with whatever the
            // desktop list holds.
            alert(e);
        }
        
        Display display = Display.getDefault();
        // Each desktop message gets its own window, opened disabled; readAndDispatch() handles one
        // pending event per window so the windows appear one at a time.
        List desktop = super.getDesktop();
        for (int i = 0; i < desktop.size(); i++) {
            Message msg = (Message)desktop.get(i);
            SWTMessageWindow win = new SWTMessageWindow(main, msg, pref, facade, msgLogger);
            win.open();
            win.setEnabled(false);
            display.readAndDispatch();
        }
        
        // Turns back on every shell, including the message windows just disabled above.
        SWTUtils.enableAllShells();
    }
    
    private void initWidgets() {
        // The shell is a child of the main window's shell, so it belongs to that window.
        shell = new Shell(main.getShell(), SWT.CLOSE | SWT.MAX | SWT.RESIZE); 
            shell.setText(mm.get("SWTMessageStorage.storageBox"));
            if (!Os.isMacOSX()) shell.setImage(main.getImage("messagebox.gif")); 
            shell.addShellListener(new ShellClosed());
            shell.setLayout(new FillLayout());
            shell.setSize(pref.getStorageWindowWidth(), pref.getStorageWindowHeight());
            
            int x = pref.getStorageWindowLeft();
            int y = pref.getStorageWindowTop();
            // No position is set when either stored coordinate equals 32768, or when the point
            // lies on no current monitor; in that case SWT's default placement applies.
            if (x != 32768 && y != 32768) {
                Monitor[] monitors = Display.getDefault().getMonitors();
                if (SWTUtils.getMonitorIndexByCoordinate(monitors, x, y) != -1) {
                    shell.setLocation(x, y);
                }
            }
            createMenuBar();
            createTabFolder();
        boolean shown = pref.getStorageWindowShown();
        // show(false) reads storage and fills both tables without taking focus.
        if (shown) {
            show(false);
        } else {
            shell.setVisible(false);
        }
    }
    
    private void alert(MessageStorageIOException e) {
        // The dialog text is built from the message of the exception's cause.
        SWTUtils.showError(
                shell,
                mm.get("SWTMessageStorage.coultNotReadMessage",
                new Object[] { e.getCause().getMessage() }));
    }
    
    /**
     * If the read fails, the error is shown and the method returns before the shell is made
     * visible. If the read reports new data, both tables are rebuilt. Otherwise the rows already
     * shown are kept, and the shell is then shown, and activated only when asked.
     */
    void show(boolean activate) {
        boolean read;
        try {
            read = super.read();
        } catch (MessageStorageIOException e) {
            logger.error("Exception occurred while reading storage box.", e);
            alert(e);
            return;
        }
        if (read && !shell.isDisposed()) {
            updateTable(receivedTabContent, received);
            updateTable(sentTabContent, sent);
        }
        shell.setVisible(true);
        if (activate) {
            shell.setActive();
        }
    }
    
    public void setVisible(boolean visibility) {
        shell.setVisible(visibility);
    }
    
    protected void write() {
        super.write();
    }
    
    /**
     * Clears every row and re-adds them in list order, so any column sort made by
     * TableSortListener is lost.
     */
    private void updateTable(TabFolderContent target, List list) {
        target.table.removeAll();
        for (int i = 0; i < list.size(); i++) {
            Message msg = (Message)list.get(i);
            target.addMessage(msg);
        }
    }
    
    private void hide() {
        shell.setVisible(false);
    }
    
    /**
     * Only copies values into pref. The stored position is the shell's bounds, so initWidgets()
     * can restore them on the next start.
     */
    public void saveWindowStatus() {
        logger.debug("saveWindowStatus() called.");
        pref.setUseMigemoInMessageStorage(useMigemo);
        Rectangle rect = shell.getBounds();
        pref.setStorageWindowLeft(rect.x);
        pref.setStorageWindowTop(rect.y);
        pref.setStorageWindowWidth(rect.width);
        pref.setStorageWindowHeight(rect.height);
        pref.setStorageWindowShown(shell.getVisible());
    }
    
    public void add(Message msg) {
        // The message is stored before any check, so desktop messages and class-3 messages are
        // kept in storage even though no row is added for them. For example, class 2 goes to the
        // received tab, and class 0 or 1 goes to the sent tab.
        super.add(msg);
        if (msg.desktop || msg.messageClass == 3) return;
        TabFolderContent target = null;
        switch (msg.messageClass) {
            case 2:
                target = receivedTabContent; break;
            default:
                target = sentTabContent; break;
        }
        target.addMessage(msg);
    }
    
    private void createMenuBar() {
        actions = new Actions();
        // The File menu reuses the message items built by the main window and then adds Close.
        // SWT.MOD1 maps to Ctrl, or to Command on macOS, and the last string names the Actions
        // method to call.
        Menu menuBar = SWTMenuUtils.addMenuBar(shell);
        Menu menuFile = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMessageStorage.file"));
        
        main.createMenuFileMessage(menuFile, true, false, false);
          SWTMenuUtils.addMenuItem(
                menuFile, mm.get("SWTMessageStorage.close"), "Ctrl+W",
                SWT.MOD1 | 'W', null, actions, "doMenuFileClose"
          );
        
        Menu menuEdit = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMessageStorage.edit"));
        FindUtils.createMenu(menuEdit, actions);
          SWTMenuUtils.addSeparator(menuEdit);
          // The checkbox starts in the state stored in the preferences, and doCheckMigemo reads it
          // back on each toggle.
          SWTMenuUtils.addMenuItemCheckbox(
                menuEdit, mm.get("SWTMessageStorage.migemo"), "Ctrl+K",
                SWT.MOD1 | 'K', null, actions, "doCheckMigemo", pref.getUseMigemoInMessageStorage()
          );
        
        main.createMenuWindow(menuBar, true, false, false);
    }
    
    /**
     * The received tab is added first, so it is index 0. Each TabFolderContent stores itself as
     * its TabItem's data, which getCurrentTabFolderContent() reads back.
     */
    private void createTabFolder() {
        tabFolder = new TabFolder(shell, 0);
            TabItem receivedTab = new TabItem(tabFolder, SWT.BORDER);
            receivedTab.setText(mm.get("SWTMessageStorage.receive"));
            TabItem sentTab = new TabItem(tabFolder, SWT.BORDER);
            sentTab.setText(mm.get("SWTMessageStorage.send"));
        
        sentTabContent = this.new TabFolderContent(tabFolder, sentTab);
        receivedTabContent = this.new TabFolderContent(tabFolder, receivedTab);
    }
    
    /**
     * Depends on item.setData(this) in the TabFolderContent constructor.
     */
    private TabFolderContent getCurrentTabFolderContent() {
        int index = tabFolder.getSelectionIndex();
        TabItem item = tabFolder.getItem(index);
        return (TabFolderContent)item.getData();
    }
    
    /**
     * Selects every row of the current tab that matches its search text. The first match uses
     * setSelection, which replaces the selection and scrolls to it, and each later match is added
     * with select. Example with 5 rows matching at 1 and 3: find from 0 gives 1, then from 2 gives
     * 3, then from 4 gives -1 and the loop ends.
     */
    private void selectAllMatchedMessages() {
        TabFolderContent current = getCurrentTabFolderContent();
        Table table = current.table;
        if (table.getItemCount() == 0) return;
        String key = current.searchText.getText();
        // An empty key clears the selection instead of selecting everything.
        if (key == null || key.length() == 0) {
            table.deselectAll();
            return;
        }
        Matcher regex = null;
        if (useMigemo) regex = main.compileMigemo(key);
        
        table.deselectAll();
        int count = table.getItemCount();
        int index = 0;
        boolean first = true;
        while ((index = current.find(key, regex, index, 1)) != -1) {
            if (first) {
                table.setSelection(index);
                first = false;
            } else {
                table.select(index);
            }
            // Moves past the current match so find() does not return it again.
            if (++index >= count) break;
        }
        table.setFocus();
    }
    
    /**
     * Holds one tab's widgets: a search box and table above, and the sender label, body text and
     * the Delete and Open buttons below, split by a vertical sash.
     */
    private class TabFolderContent implements Findable {

        private Table table;
        private Label from;
        private Text text;
        private Text searchText;
        
        TabFolderContent(TabFolder parent, TabItem item) {
            // Must stay first so the tab can map back to this object before anything looks it up.
            item.setData(this);
            SashForm sash = new SashForm(parent, SWT.VERTICAL);
            item.setControl(sash);
            
            Composite tableArea = new Composite(sash, 0);
                // Three columns: the search box widgets share the top row, and the table spans all
                // three.
                GridLayout layout = new GridLayout(3, false);
                    layout.verticalSpacing = 0;
                    layout.marginHeight = 0;
                    layout.horizontalSpacing = 3;
            tableArea.setLayout(layout);
            
            TabFolderActions tabActions = new TabFolderActions();
            // The search box uses the storage-wide Actions for find next and previous, while the
            // table and buttons use this tab's own TabFolderActions.
            createSearchBox(tableArea, actions);
            createTable(tableArea, tabActions);
            searchText.addKeyListener(new ArrowDownBehavior(table));
            
            Composite detailArea = new Composite(sash, 0);
                GridData rightData = new GridData();
                    rightData.verticalAlignment = GridData.FILL;
                    rightData.horizontalAlignment = GridData.FILL;
                    rightData.grabExcessVerticalSpace = true;
                    rightData.grabExcessHorizontalSpace = true;
            detailArea.setLayoutData(rightData);
                GridLayout rightLayout = new GridLayout();
                    rightLayout.numColumns = 2;
                    // The two columns are of equal width, and Delete is aligned right while Open
                    // is aligned left, so the buttons meet at the centre.
                    rightLayout.makeColumnsEqualWidth = true;
            detailArea.setLayout(rightLayout);
            from = new Label(detailArea, SWT.WRAP);
                from.setText(mm.get("SWTMessageStorage.from"));
                GridData fromData = new GridData();
                    fromData.horizontalSpan = 2;
                    fromData.horizontalAlignment = GridData.FILL;
                    fromData.grabExcessHorizontalSpace = true;
            from.setLayoutData(fromData);
            text = new Text(detailArea, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
                text.setBackground(main.getShell().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
                GridData textData = new GridData();
                    textData.verticalAlignment = GridData.FILL;
                    textData.horizontalAlignment = GridData.FILL;
                    textData.grabExcessVerticalSpace = true;
                    textData.grabExcessHorizontalSpace = true;
                    textData.horizontalSpan = 2;
            text.setLayoutData(textData);
            Button delete = new Button(detailArea, SWT.PUSH);
                delete.setText(mm.get("SWTMessageStorage.delete"));
                GridData deleteGridData = new GridData();
                    deleteGridData.horizontalAlignment = SWT.RIGHT;
            delete.setLayoutData(deleteGridData);
            tabActions.registerAndAddListener(delete, "doDeleteButton");
            Button open = new Button(detailArea, SWT.PUSH);
                open.setText(mm.get("SWTMessageStorage.open"));
                GridData openGridData = new GridData();
                    openGridData.horizontalAlignment = SWT.LEFT;
            open.setLayoutData(openGridData);
            tabActions.registerAndAddListener(open, "doOpenButton");
        }
        
        private void createSearchBox(Composite parent, Actions actions) {
            searchText = FindUtils.createSearchBox(parent, actions, true, this);
        }
        
        /**
         * Called through Findable. An empty search or a miss clears the selection, and a hit
         * selects only that row. A programmatic setSelection sends no SWT selection event, so the
         * detail pane is not refreshed by doTableSelection.
         */
        public void findItem(String search, int start, boolean reverse) {
            if (search == null || search.length() == 0) {
                table.deselectAll();
                return;
            }
            Matcher regex = null;
            if (useMigemo) regex = main.compileMigemo(search);
            int index;
            if (reverse) {
                index = find(search, regex, start, -1);
            } else {
                index = find(search, regex, start, 1);
            }
            if (index == -1) { table.deselectAll(); return; } 
            table.setSelection(index);
        }

        /**
         * Steps from start by direction (+1 or -1) and tests every column of each row in lower
         * case. With a matcher it uses find() on that text; without one it tests for the
         * lower-cased search as a substring. It returns the first matching row or -1 and does not
         * wrap. Example: start 2 with direction -1 checks rows 2, 1 and 0.
         */
        private int find(String search, Matcher matcher, int start, int direction) {
            String lower = search.toLowerCase();
            int columnCount = table.getColumnCount();
            int itemCount = table.getItemCount();
            for (int i = start; i >= 0 && i < itemCount; i += direction) {
                TableItem item = table.getItem(i);
                for (int c = 0; c < columnCount; c++) {
                    String s = item.getText(c).toLowerCase();
                    if (matcher != null) {
                        matcher.reset(s);
                        if (matcher.find()) return i;
                    } else {
                        if (s.indexOf(lower) != -1) return i;
                    }
                }
            }
            return -1;
        }
        
        private void createTable(Composite parent, TabFolderActions actions) {
            table = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
            table.setHeaderVisible(true);
            // One comparator serves all three columns (name 80, date 120 and body 150 pixels
            // wide). Each header click resets its sort column.
            TableComparator comparator = new MessageComparator();
            TableSortListener sortListener = this.new TableSortListener(comparator);
            SWTUtils.createTableColumn(table, sortListener, 80, "SWTMessageStorage.name");
            SWTUtils.createTableColumn(table, sortListener, 120, "SWTMessageStorage.date");
            SWTUtils.createTableColumn(table, sortListener, 150, "SWTMessageStorage.body");
            GridData data = new GridData();
                data.verticalAlignment = GridData.FILL;
                data.horizontalAlignment = GridData.FILL;
                data.grabExcessHorizontalSpace = true;
                data.grabExcessVerticalSpace = true;
                data.horizontalSpan = 3;
            table.setLayoutData(data);
            
            actions.registerAndAddListener(table, "doTableSelection");
            table.addMouseListener(this.new TableMouseListener());
        }
        
        void setDetail(Message msg) {
            // null clears both the sender and the body.
            if (msg == null) {
                setFrom("");
                setText("");
                return;
            }
            
            setFrom(msg.userName);
            // A locked message shows fixed text in place of its body.
            if (msg.isPasswordRequired) {
                setText(mm.get("SWTMessageStorage.thisMessageIsLocked"));
            } else {
                setText(msg.message);
            }
        }

        private void setFrom(String label) {
            // Each & is doubled because an SWT Label treats a single & as a mnemonic marker.
            from.setText(mm.get("SWTMessageStorage.from2",
                    new Object[] { label.replaceAll("&", "&&") } ));
        }
        
        private void setText(String text) {
            this.text.setText(text);
        }
        
        void addMessage(Message msg) {
            TableItem item = new TableItem(table, SWT.NULL);
            item.setText(msg.getRowStrings());
            // The row's data is the Message itself, which the open, delete, selection and sort
            // handlers read back.
            item.setData(msg);
        }
        
        private class TableMouseListener extends MouseAdapter {

            /**
             * A click on a row is left to normal selection, while a click on empty table space
             * clears both the selection and the detail pane.
             */
            public void mouseDown(MouseEvent event) {
                TableItem item = table.getItem(new Point(event.x, event.y));
                if (item != null) return; // normal processing
                table.deselectAll();
                setDetail(null);
            }
        }
        
        public class TabFolderActions extends ListenerDelegate {

            protected void handleException(Exception e) {
                broker.notifyEvent("UnexpectedErrorOccured", e);
            }
        
            /**
             * Each selected row opens a new window and activates it, in selection order. Locked
             * received messages get windowStyle 1 set on the stored Message before the window
             * opens.
             */
            public void doOpenButton(SelectionEvent event) {
                int[] indices = table.getSelectionIndices();
                if (indices.length == 0) return;
                for (int i = 0; i < indices.length; i++) {
                    Message msg = (Message)table.getItem(indices[i]).getData();
                    if (msg.isPasswordRequired && msg.messageClass == 2) {
                        msg.windowStyle = 1;
                    }
                    SWTMessageWindow win = new SWTMessageWindow(main, msg, pref, facade, msgLogger);
                    win.open();
                    win.activate();
                }
            }

            /**
             * The selected items are captured before any removal. Each message is deleted through
             * the storage superclass, which bypasses this class's overrides, and then the rows are
             * removed by the same indices.
             */
            public void doDeleteButton(SelectionEvent event) {
                int[] indices = table.getSelectionIndices();
                if (indices.length == 0) return;
                TableItem[] items = table.getSelection();
                for (int i = 0; i < items.length; i++) {
                    Message msg = (Message)items[i].getData();
                    SWTMessageStorage.super.delete(msg);
                }
                table.remove(indices);
                setDetail(null);
            }
            
            public void doTableSelection(SelectionEvent event) {
                // Only the first selected row drives the detail pane, and no selection clears it.
                int s = table.getSelectionIndex();
                if (s == -1) { setDetail(null); return; }
                Message msg = (Message)table.getItem(s).getData();
                setDetail(msg);
            }

        }
        
        private class TableSortListener extends SelectionAdapter {
        
            TableComparator comparator;
            
            TableSortListener(TableComparator comparator) {
                this.comparator = comparator;
            }
            
            /**
             * Collects the Message behind every row, sorts them by the clicked column and rewrites
             * the existing rows in place. The selection is cleared first because each row's
             * content changes.
             */
            public void widgetSelected(SelectionEvent event) {
                int index = SWTUtils.getColumnIndex((TableColumn)event.widget);
                table.deselectAll();
                TableItem[] items = table.getItems();
                TableViewable[] tvs = new TableViewable[items.length];
                for (int i = 0; i < items.length; i++) {
                    tvs[i] = (TableViewable)items[i].getData();
                }
                comparator.setSortColumn(index);
                Arrays.sort(tvs, comparator);
                for (int i = 0; i < items.length; i++) {
                    TableItem item = table.getItem(i);
                    item.setText(tvs[i].getRowStrings());
                    item.setData(tvs[i]);
                }
            }
        }

    }
    /**
     * Handles the menu and search-box commands, and hands any exception from a handler to the
     * broker.
     */
    public class Actions extends ListenerDelegate {
        
        protected void handleException(Exception e) {
            broker.notifyEvent("UnexpectedErrorOccured", e);
        }
        
        public void doMenuFileClose(SelectionEvent event) {
            hide();
        }
        
        /**
         * Searches forward starting after the current selection, or from 0 when nothing is
         * selected or the last row is selected. For example, with 4 rows, selection 1 starts at 2
         * and selection 3 starts at 0.
         */
        public void doFindNext(SelectionEvent event) {
            TabFolderContent current = getCurrentTabFolderContent();
            Table table = current.table;
            int count = table.getItemCount();
            if (count == 0) return;
            int index = table.getSelectionIndex();
            if (index >= 0 && index < count - 1) {
                index++;
            } else {
                index = 0;
            }
            current.findItem(current.searchText.getText(), index, false);
        }

        /**
         * Mirrors doFindNext: searching starts before the selection, or at the last row when the
         * selection is 0 or empty. For example, with 4 rows, selection 0 starts at 3.
         */
        public void doFindPrevious(SelectionEvent event) {
            TabFolderContent current = getCurrentTabFolderContent();
            Table table = current.table;
            int count = table.getItemCount();
            if (count == 0) return;
            int index = table.getSelectionIndex();
            if (index > 0 && index < count) {
                index--;
            } else {
                index = count - 1;
            }
            current.findItem(current.searchText.getText(), index, true);            
        }
        
        public void doCheckMigemo(SelectionEvent event) {
            MenuItem item = (MenuItem)event.widget;
            useMigemo = item.getSelection();
            if (useMigemo) {
                // The toggle attaches with false, unlike the startup call in the constructor,
                // which passes true.
                main.attachMigemoDictionaries(false);
            } else {
                main.detachMigemoDictionaries();
            }
        }
        
        public void doSelectAllMatchedItems(SelectionEvent event) {
            selectAllMatchedMessages();
        }
    }
    
    class ShellClosed extends ShellAdapter {
        
        public void shellClosed(ShellEvent event) {
            // Cancelling the close keeps the shell from being disposed, so show() can reuse it
            // later.
            event.doit = false;
            hide();
        }
    }
}
