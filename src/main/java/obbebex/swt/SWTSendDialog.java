/*
 * Shows a modal member-picker dialog for sending a message window's text to other messenger users,
 * and keeps its table in step with the member list held by the main window. Member callbacks, send
 * results and bus events can arrive off the UI thread, so they are queued onto the display and
 * applied to the table there. Each table row keeps its UniqueMember as item data, and row order
 * follows the shared comparator. A send takes the selected rows, disables the shell and counts
 * results down until every destination has answered. Search, group selection, sorting and column
 * layout act on those same rows, and window size, columns and sort state are saved to preferences.
 */
package obbebex.swt;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.Destination;
import obbebex.EventBroker;
import obbebex.MembersListener;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.Protocol;
import obbebex.SendingResultListener;
import obbebex.TableViewable;
import obbebex.UniqueMember;
import obbebex.UniqueMemberComparator;
import obbebex.swt.logic.AbstractSWTEventListener;

public class SWTSendDialog extends AbstractSWTEventListener implements MembersListener, SendingResultListener, Findable {
    /**
     * DEBUG is read once at class load, so later changes to the log level do not switch the
     * debug-only branches on or off.
     */
    private static final Logger logger = Logger.getLogger(SWTSendDialog.class);
    private static final boolean DEBUG = logger.isDebugEnabled();
    private static final MessageMap mm = MessageMap.getMessageMap();
    /**
     * Menu items and buttons pass a method name such as "doSend" with this object, and the name
     * matches a do* method of Actions.
     */
    private Actions actions = new Actions();
    private MessengerFacade facade;
    private AppPreferences pref;
    private SWTMainWindow main;
    private EventBroker broker;
    private Shell shell;
    private Table members;
    /**
     * The message window whose text is sent. It is set by show() and cleared by hide(), and while
     * it is null the send buttons stay disabled.
     */
    private SWTMessageWindow message;
    private Button sendButton;
    private Button sendAllButton;
    private Button registerButton;
    private Button unregisterButton;
    /**
     * Results still expected for the current send. It is set to the number of selected rows and
     * decremented once per result on the UI thread.
     */
    private int unsentCount;
    /**
     * Starts equal to the destination count and drops by one for each successful result, so it
     * ends as the number of failures.
     */
    private int unsuccessCount;
    /**
     * Destinations in the current send. Comparing it with unsuccessCount shows whether at least
     * one send succeeded.
     */
    private int destinationCount;
    private MessageLogger msgLogger;
    private Text searchText;
    private boolean useMigemo;
    private Label userCount;
    /**
     * A single reusable Runnable that refreshes the user count label; its scheduled flag is
     * checked before a new timer is queued.
     */
    private UpdateUserCountAction UpdateUserCountAction = new UpdateUserCountAction();
    /**
     * Shared by the initial fill, column sorting and binary-search insertion of new members, so
     * all three agree on row order.
     */
    private UniqueMemberComparator comparator;

    private class UpdateUserCountAction implements Runnable {
        boolean scheduled;

        public void run() {
            setUserCount();
            scheduled = false;
        }

        /**
         * Writes "selected/total users" when rows are selected and "total users" otherwise. For
         * example, 3 of 20 rows selected gives "3/20 users", and no selection gives "20 users".
         */
        private void setUserCount() {
            Display display = Display.getDefault();

            // The timer can fire after the dialog or display has gone away, so a disposed display
            // or label ends the refresh.
            if (display.isDisposed() || userCount.isDisposed()) {
                return;
            }

            StringBuffer sb = new StringBuffer();

            int selected = members.getSelectionCount();

            if (selected > 0) {
                sb.append(selected);
                sb.append('/');
            }

            sb.append(members.getItemCount());
            sb.append(" users");
            userCount.setText(sb.toString());
            // Re-layout is needed because the label text can grow, for example from "9 users" to
            // "10 users".
            userCount.getParent().layout();
        }
    }

    /**
     * Returns early when the action's scheduled flag is set. Otherwise it queues the label refresh
     * 200 ms later on the UI thread instead of updating the label at once.
     */
    private void updateUserCount() {
        if (UpdateUserCountAction.scheduled) {
            return;
        }

        Display display = Display.getDefault();

        if (display.isDisposed()) {
            return;
        }

        Display.getDefault().timerExec(200, UpdateUserCountAction);
    }

    public SWTSendDialog(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger msgLogger,
            EventBroker broker) {
        this.main = main;
        this.pref = pref;
        this.facade = facade;
        this.msgLogger = msgLogger;
        this.broker = broker;

        // The Migemo setting is read before the search box and menu exist, because the table
        // search below depends on it.
        useMigemo = pref.getUseMigemoInSendDialog();

        if (useMigemo) {
            main.attachMigemoDictionaries(true);
        }

        // The dialog is modal to the whole application and parented to the main shell. It is built
        // once and then hidden and shown again, not recreated.
        shell = new Shell(this.main.getShell(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);

        shell.setVisible(false);

        if (!Os.isMacOSX()) {
            shell.setImage(main.getImage("sendto.gif")); //$NON-NLS-1$
        }

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginHeight = 0;
        shell.setLayout(gridLayout);
        shell.setText(mm.get("SWTSendDialog.title")); //$NON-NLS-1$
        shell.addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent event) {
                // Intercept the window close event; the dialog is only hidden.
                event.doit = false;
                SWTSendDialog.this.cancel();
            }
        });

        createMenuBar();
        createTextBox();
        createUserCount();

        this.members = createTable();

        searchText.addKeyListener(new ArrowDownBehavior(members));

        createButtons();

        // Order is important
        setButtonStatus();
        shell.pack();
        // The packed height becomes the minimum height, so the user cannot shrink the dialog below
        // its button column.
        shell.setMinimumSize(-1, shell.getSize().y);
        updateTable();

        if (pref.getSaveSendDialogSize()) {
            int w = pref.getSendDialogWidth();
            int h = pref.getSendDialogHeight();

            // A saved size is applied only when neither value equals 32768 and both are positive.
            // Otherwise the packed size stays.
            if ((w != 32768) && (h != 32768) && (w > 0) && (h > 0)) {
                shell.setSize(w, h);
            }
        }

        if (pref.getSaveSendDialogLocation()) {
            int x = pref.getSendDialogLeft();
            int y = pref.getSendDialogTop();

            if ((x != 32768) && (y != 32768)) {
                Monitor[] monitors = Display.getDefault().getMonitors();

                // A saved position is applied only if it falls on one of the current monitors, so
                // a position saved on a monitor that is now gone is dropped.
                if (SWTUtils.getMonitorIndexByCoordinate(monitors, x, y) != -1) {
                    shell.setLocation(x, y);
                }
            }
        }

        // Registers for member callbacks only after the table and buttons exist, because the
        // callbacks queue work that touches them.
        main.members.addListener(this);
    }

    /**
     * Shared tail of most user actions: optionally clears the selection, then recomputes the
     * button states and schedules a count refresh.
     */
    private void updateUIStatus(boolean deselectAll) {
        if (deselectAll) {
            members.deselectAll();
        }

        setButtonStatus();
        updateUserCount();
    }

    private void createUserCount() {
        GridData userCountGd = new GridData();
        userCountGd.horizontalAlignment = SWT.END;
        this.userCount = new Label(shell, SWT.NONE);
        userCount.setLayoutData(userCountGd);
    }

    private void createTextBox() {
        Composite box = new Composite(shell, SWT.NONE);
        GridLayout boxLayout = new GridLayout();
        boxLayout.numColumns = 3;
        boxLayout.marginHeight = 0;
        boxLayout.horizontalSpacing = 3;

        GridData boxGd = new GridData();
        boxGd.horizontalAlignment = GridData.FILL;
        boxGd.verticalAlignment = GridData.CENTER;

        box.setLayout(boxLayout);
        box.setLayoutData(boxGd);

        // The search box is also the Findable source, so find-next and find-previous read their
        // key from searchText.
        searchText = FindUtils.createSearchBox(box, actions, true, this);
    }

    private void createMenuBar() {
        Menu menuBar = SWTMenuUtils.addMenuBar(shell);

        Menu menuFile = SWTMenuUtils.addCascade(menuBar, mm.get("SWTSendDialog.menu.file")); //$NON-NLS-1$

        SWTMenuUtils
                .addMenuItem(menuFile, mm.get("SWTSendDialog.menu.file.close"), "ESC", 0, null, actions, "doClose"); //$NON-NLS-1$

        Menu menuEdit = SWTMenuUtils.addCascade(menuBar, mm.get("SWTSendDialog.menu.edit")); //$NON-NLS-1$
        SWTMenuUtils.addMenuItem(menuEdit, mm.get("SWTSendDialog.menu.edit.copy"), //$NON-NLS-1$
                "Ctrl+C", SWT.MOD1 | 'C', null, actions, "doCopy"); //$NON-NLS-1$
        SWTMenuUtils.addMenuItem(menuEdit, mm.get("SWTSendDialog.menu.edit.selectAll"), //$NON-NLS-1$
                "Ctrl+A", SWT.MOD1 | 'A', null, actions, "doSelectAll"); //$NON-NLS-1$
        SWTMenuUtils.addSeparator(menuEdit);
        FindUtils.createMenu(menuEdit, actions);
        SWTMenuUtils.addSeparator(menuEdit);
        SWTMenuUtils.addMenuItemCheckbox(menuEdit, mm.get("SWTSendDialog.menu.edit.migemo"), //$NON-NLS-1$
                "Ctrl+K", SWT.MOD1 | 'K', null, actions, "doCheckMigemo", pref.getUseMigemoInSendDialog()); //$NON-NLS-1$

        Menu menuView = SWTMenuUtils.addCascade(menuBar, mm.get("SWTSendDialog.menu.view")); //$NON-NLS-1$
        SWTMenuUtils
                .addMenuItem(menuView, mm.get("SWTSendDialog.menu.view.refresh"), "F5", SWT.F5, null, actions, "doSearch"); //$NON-NLS-1$
        SWTMenuUtils.addMenuItem(menuView, mm.get("SWTSendDialog.menu.view.additionalSearch"), //$NON-NLS-1$
                "Shift+F5", SWT.MOD2 | SWT.F5, null, actions, "doAdditionalSearch"); //$NON-NLS-1$
    }

    /**
     * Copies bounds, column widths, the Migemo flag and the sort state into preferences;
     * createTable and the constructor read the same keys back.
     */
    public void saveWindowStatus() {
        logger.debug("saveWindowStatus() called.");

        Rectangle rect = shell.getBounds();
        pref.setSendDialogLeft(rect.x);
        pref.setSendDialogTop(rect.y);
        pref.setSendDialogWidth(rect.width);
        pref.setSendDialogHeight(rect.height);

        int count = members.getColumnCount();

        TableColumn col = members.getColumn(0);

        StringBuffer sb = new StringBuffer();
        // Column widths are stored as a comma-separated string in column order, for example
        // "100,120,80,90", and createTable only accepts exactly four values.
        sb.append(col.getWidth());

        for (int i = 1; i < count; i++) {
            col = members.getColumn(i);
            sb.append(',');
            sb.append(col.getWidth());
        }

        pref.setSendDialogColumnWidths(sb.toString());

        pref.setUseMigemoInSendDialog(useMigemo);

        TableColumn sortColumn = members.getSortColumn();

        if (sortColumn != null) {
            pref.setSendDialogSortColumn(SWTUtils.getColumnIndex(sortColumn));

            int direction;

            // SWT.UP is stored as 1 and SWT.DOWN as -1, which matches the direction values the
            // comparator uses.
            switch (members.getSortDirection()) {
            case SWT.UP:
                direction = 1;
                break;

            case SWT.DOWN:
                direction = -1;
                break;

            default:
                direction = 0;
                break;
            }

            pref.setSendDialogSortOrder(direction);
        } else {
            // Column -1 with order 0 means unsorted, and createTable's range check skips both
            // values when restoring.
            pref.setSendDialogSortColumn(-1);
            pref.setSendDialogSortOrder(0);
        }
    }

    private void createButtons() {
        Composite box = new Composite(shell, SWT.NONE);

        GridData data = new GridData();
        data.verticalAlignment = SWT.TOP;
        data.horizontalAlignment = SWT.END;
        box.setLayoutData(data);

        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 3;
        box.setLayout(layout);

        GridData gd;

        sendButton = new Button(box, SWT.PUSH);
        sendButton.setText(mm.get("SWTSendDialog.button.send")); //$NON-NLS-1$
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        sendButton.setLayoutData(gd);
        // Send and send-to-all are enabled or disabled only by setButtonStatus.
        actions.registerAndAddListener(sendButton, "doSend");

        sendAllButton = new Button(box, SWT.PUSH);
        sendAllButton.setText(mm.get("SWTSendDialog.button.sendToAll")); //$NON-NLS-1$
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        sendAllButton.setLayoutData(gd);
        actions.registerAndAddListener(sendAllButton, "doSendToAll");

        createSpacer(box);

        Button search = new Button(box, SWT.PUSH);
        search.setText(mm.get("SWTSendDialog.button.refresh")); //$NON-NLS-1$
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        search.setLayoutData(gd);
        actions.registerAndAddListener(search, "doSearch");

        // The register button has no fixed label. setButtonStatus switches its text between
        // register-new, register-selection and edit according to the selection.
        registerButton = new Button(box, SWT.PUSH);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        registerButton.setLayoutData(gd);
        actions.registerAndAddListener(registerButton, "doRegister");

        unregisterButton = new Button(box, SWT.PUSH);
        unregisterButton.setText(mm.get("SWTSendDialog.button.unregister")); //$NON-NLS-1$
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        unregisterButton.setLayoutData(gd);
        actions.registerAndAddListener(unregisterButton, "doUnregister");

        createSpacer(box);

        Button selectGroup = new Button(box, SWT.PUSH);
        selectGroup.setText(mm.get("SWTSendDialog.button.selectGroup")); //$NON-NLS-1$
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        selectGroup.setLayoutData(gd);
        actions.registerAndAddListener(selectGroup, "doSelectGroup");

        createSpacer(box);

        Button cancel = new Button(box, SWT.PUSH);
        cancel.setText(mm.get("SWTSendDialog.button.close")); //$NON-NLS-1$
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        cancel.setLayoutData(gd);
        actions.registerAndAddListener(cancel, "doClose");
    }

    /**
     * A hidden 7-pixel-high composite that adds a vertical gap between button groups in the
     * one-column button layout.
     */
    private void createSpacer(Composite parent) {
        Composite spacer = new Composite(parent, SWT.NONE);
        spacer.setVisible(false);
        GridData separatorgd = new GridData();
        separatorgd.heightHint = 7;
        spacer.setLayoutData(separatorgd);
    }

    /**
     * Three states. With no message window or no rows, every send action and unregister is
     * disabled. With no selection, only send-to-all can be enabled, and only if allowed by
     * preference and the message is sendable. With a selection, send depends on the message and
     * the register buttons follow the row at getSelectionIndex.
     */
    private void setButtonStatus() {
        if ((message == null) || (members.getItemCount() == 0)) {
            sendButton.setEnabled(false);
            sendAllButton.setEnabled(false);
            registerButton.setText(mm.get("SWTSendDialog.button.registerNew")); //$NON-NLS-1$
            unregisterButton.setEnabled(false);
            return;
        }

        if (members.getSelectionCount() == 0) {
            sendButton.setEnabled(false);

            sendAllButton.setEnabled(!pref.getNeverUseSendAll() && message.isSendableMessage());

            registerButton.setText(mm.get("SWTSendDialog.button.registerNew")); //$NON-NLS-1$
            unregisterButton.setEnabled(false);
        } else {
            if (message.isSendableMessage()) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }

            sendAllButton.setEnabled(false);

            // Only the row at getSelectionIndex decides the register and unregister labels, even
            // when several rows are selected.
            TableItem item = members.getItem(members.getSelectionIndex());
            UniqueMember um = (UniqueMember) item.getData();

            if (main.members.isRegistered(um)) {
                registerButton.setText(mm.get("SWTSendDialog.button.edit")); //$NON-NLS-1$
                unregisterButton.setEnabled(true);
            } else {
                registerButton.setText(mm.get("SWTSendDialog.button.registerSelection")); //$NON-NLS-1$
                unregisterButton.setEnabled(false);
            }
        }
    }

    private Table createTable() {
        Table result = new Table(shell, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.MULTI);

        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.verticalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        result.setLayoutData(data);
        result.setHeaderVisible(true);

        // The comparator is created here because the restored sort column and direction must be in
        // place before updateTable first fills the rows.
        comparator = new UniqueMemberComparator();

        int sortOrder = pref.getSendDialogSortOrder();
        int sortColumn = pref.getSendDialogSortColumn();

        comparator.setSortDirection(sortOrder);
        comparator.setSortColumn(sortColumn);
        comparator.setGroup(pref.getGroupName());

        TableSortListener listener = new TableSortListener();

        int[] widths = pref.getSendDialogColumnWidths();

        // Anything other than four stored widths, including none saved, falls back to 100 pixels
        // for every column.
        if ((widths == null) || (widths.length != 4)) {
            widths = new int[] { 100, 100, 100, 100 };
        }

        SWTUtils.createTableColumn(result, listener, widths[0], "SWTSendDialog.col.name"); //$NON-NLS-1$
        SWTUtils.createTableColumn(result, listener, widths[1], "SWTSendDialog.col.computer"); //$NON-NLS-1$
        SWTUtils.createTableColumn(result, listener, widths[2], "SWTSendDialog.col.group"); //$NON-NLS-1$
        SWTUtils.createTableColumn(result, listener, widths[3], "SWTSendDialog.col.ipaddress"); //$NON-NLS-1$

        // The header sort arrow is restored only for a column index 0 to 3 and a direction of
        // exactly 1 or -1. For example, column 2 with order -1 shows a down arrow on the third
        // column.
        if ((sortColumn >= 0) && (sortColumn <= 3) && ((sortOrder == -1) || (sortOrder == 1))) {
            result.setSortColumn(result.getColumn(sortColumn));
            result.setSortDirection((sortOrder > 0) ? SWT.UP : SWT.DOWN);
        }

        result.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                updateUIStatus(false);

                if (DEBUG) {
                    TableItem item = (TableItem) event.item;

                    if (item != null) {
                        UniqueMember m = (UniqueMember) item.getData();
                        logger.debug(m);
                    }
                }
            }
        });

        result.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent event) {
                // A click on empty space below the rows clears the selection, which SWT does not
                // do by itself for a multi-select table.
                if (members.getItem(new Point(event.x, event.y)) == null) {
                    updateUIStatus(true);
                }
            }
        });

        result.setMenu(createPopupMenu());

        return result;
    }

    private Menu createPopupMenu() {
        Menu popup = new Menu(shell, SWT.POP_UP);
        MenuItem item = new MenuItem(popup, SWT.PUSH);
        item.setText(mm.get("SWTSendDialog.menu.edit.copy"));
        actions.registerAndAddListener(item, "doCopy");

        return popup;
    }

    /**
     * Compares by identity, so true only for the exact window passed to the last show() that has
     * not been hidden since.
     */
    public boolean isShown(SWTMessageWindow message) {
        if (this.message == message) {
            return true;
        }

        return false;
    }

    public void show(SWTMessageWindow message) {
        // On platforms reported as "other" the main window is forced active first. On Mac OS X the
        // main window is shown without forcing, so the modal dialog has a visible parent.
        boolean forceActive = Os.isOther();

        if (forceActive || Os.isMacOSX()) {
            main.show(forceActive);
        }

        this.message = message;

        // The message window is hidden while it is on top, so it does not cover the dialog; hide()
        // makes it visible again or closes it.
        message.setVisibleIfOnTop(false);

        updateUIStatus(false);

        shell.setActive();
        shell.setVisible(true);

        if (pref.useImInSendDialog()) {
            // Asks for a double-byte native input mode when the preference is set, adding roman
            // mode if that preference is also set.
            int mode = SWT.DBCS | SWT.NATIVE;

            if (pref.getImModeIsRoman()) {
                mode |= SWT.ROMAN;
            }

            shell.setImeInputMode(mode);
        }

        searchText.setFocus();
    }

    /**
     * Resets the selection, search text and enabled state so the next show() starts clean. Keeping
     * the message in a local before clearing the field lets isShown return false before the window
     * is closed or reactivated.
     */
    private void hide(boolean closeMessageWindow) {
        shell.setVisible(false);

        members.deselectAll();
        searchText.setText("");
        shell.setEnabled(true);

        if (message == null) {
            return;
        }

        SWTMessageWindow mw = message;
        message = null;

        if (closeMessageWindow) {
            // Used after every destination succeeded: the sent message window is closed instead of
            // being brought back.
            mw.close();
        } else {
            mw.setVisibleIfOnTop(true);
            mw.activate();
        }
    }

    private void send() {
        if (!facade.isSendable()) {
            SWTUtils.showError(shell, mm.get("SWTSendDialog.messengerIsNotLaunched"));
            return;
        }

        if (members.getSelectionCount() == 0) {
            return;
        }

        // The dialog is disabled while a send is in flight. It is enabled again after the last
        // result, or by hide().
        shell.setEnabled(false);

        // Member objects are copied out of the selected rows before the asynchronous send, so
        // later changes to the table do not alter the destination list.
        TableItem[] items = members.getSelection();

        UniqueMember[] ums = new UniqueMember[items.length];

        for (int i = 0; i < items.length; i++) {
            ums[i] = (UniqueMember) items[i].getData();
        }

        // All three counters start at the number of destinations. For example, with 3 rows,
        // OnSendResult counts unsentCount down to 0, and with 2 successes unsuccessCount ends at
        // 1.
        unsentCount = items.length;
        unsuccessCount = unsentCount;
        destinationCount = unsentCount;
        facade.sendMessage(message.getMessage(), ums, this);
    }

    private void sendAll() {
        // Selects every row so that send() picks them all up through the normal selection path.
        members.selectAll();
        send();
    }

    private void asynchExec(Runnable runnable) {
        Display display = main.getShell().getDisplay();

        // Work posted after the main display is disposed is dropped instead of queued.
        if (!display.isDisposed()) {
            display.asyncExec(runnable);
        }

    }

    public void onSendResult(Destination dest, Exception e) {
        // Rejects results that arrive with no open message, no message text or no result still
        // expected, and only logs them.
        if ((message == null) || (message.getMessage() == null) || (unsentCount <= 0)) {
            logger.error(new StringBuffer("onSendResult(): Illegal callback. unsentCount: ").append(unsentCount).append(
                    ", message == null ? ").append((message == null)).toString());
        } else {
            asynchExec(new OnSendResult(dest, e));
        }
    }

    private class OnSendResult implements Runnable {
        private Destination dest;
        private Exception e;

        OnSendResult(Destination dest, Exception e) {
            this.dest = dest;
            this.e = e;
        }

        /**
         * Runs on the UI thread, one per destination result. It records the destination on the
         * message, updates the counters and either closes the dialog, re-enables it or shows a
         * warning.
         */
        public void run() {
            SWTSendDialog.this.unsentCount--;

            if (dest.getResult()) {
                SWTSendDialog.this.unsuccessCount--;
            }

            message.getMessage().addDestination(dest);

            // Logging and saving happen once, when the last result arrives, and only if at least
            // one destination succeeded. For example, with 3 destinations and all failed,
            // unsuccessCount stays 3 and equals destinationCount, so nothing is written.
            if ((unsentCount <= 0) && (destinationCount != unsuccessCount)) {
                if (pref.getLogEnabled()) {
                    msgLogger.writeMessageLog(message.getMessage());
                }

                if (pref.getSaveSentMessage()) {
                    main.savedMessageWindow.add(message.getMessage());
                }
            }

            if (dest.getResult()) {
                int count = members.getItemCount();

                // The sent member is deselected by identifier, so after partial failure the
                // selection holds only the members that still need sending. Rows with a missing or
                // empty identifier are logged and skipped.
                for (int i = 0; i < count; i++) {
                    TableItem item = members.getItem(i);
                    UniqueMember um = (UniqueMember) item.getData();

                    if ((um == null) || (um.getIdentifier() == null) || (um.getIdentifier().length() == 0)) {
                        logger.warn(new StringBuffer("um==null or um.getIdentifier() == null or empty i=").append(i)
                                .append(", um=").append(um).toString());
                    } else if (um.getIdentifier().equals(dest.getIdentifier())) {
                        members.deselect(i);
                        break;
                    }
                }

                // The dialog closes, along with the message window, only when no results are
                // pending and none failed. If the last result succeeds after an earlier failure,
                // the shell is enabled again with the failed rows still selected.
                if ((unsentCount == 0) && (unsuccessCount <= 0)) {
                    logger.info("Send dialog closing.");
                    hide(true);
                } else if (unsentCount <= 0) {
                    shell.setEnabled(true);
                    members.setFocus();
                }
            } else {
                if (e != null) {
                    if (e instanceof UnknownHostException) {
                        String msg = mm.get("SWTSendDialog.destinationComputerIsNotFound", new Object[] { e
                                .getMessage() });

                        logger.warn(msg, e);
                        SWTUtils.showWarning(shell, msg);
                    } else {
                        String msg = mm.get("SWTSendDialog.failedToSend", new Object[] { e.getMessage() });

                        logger.warn(msg, e);
                        SWTUtils.showWarning(shell, msg);
                    }
                } else {
                    String msg = mm.get("SWTSendDialog.errorOccurredWhileSending");

                    logger.warn(msg, e);
                    SWTUtils.showWarning(shell, msg);
                }

                // A failure shows a warning for its own destination, and only the last pending
                // result enables the shell again.
                if (SWTSendDialog.this.unsentCount <= 0) {
                    shell.setEnabled(true);
                    members.setFocus();
                }
            }

            updateUIStatus(false);
        }
    }

    public void onTooLongMessage(Protocol protocol, UniqueMember member, int length) {
        asynchExec(new OnTooLongMessage(shell, protocol, member, length));
    }

    /**
     * A full refresh clears the member store and empties the table before a new find is sent;
     * addOnly keeps the existing rows and lets discovered members arrive through newMember.
     */
    private void search(boolean addOnly) {
        if (DEBUG) {
            logger.debug(new StringBuffer("Refreshing member list. addOnly=").append(addOnly).toString());
        }

        // The group name is reapplied before any rows are rebuilt, because the comparator's order
        // may depend on the current group.
        comparator.setGroup(pref.getGroupName());

        if (!addOnly) {
            main.members.initUniqueMembers();
            updateTable();
        }

        facade.sendFind(addOnly);

        updateUIStatus(false);
    }

    /**
     * Clears the member store and redraws straight away on the caller's thread, without sending a
     * find.
     */
    public void reset() {
        main.members.initUniqueMembers();
        updateTable();
        setButtonStatus();
        updateUserCount();
    }

    private void cancel() {
        hide(false);
    }

    /**
     * Maps status codes 0 to 4 to icon files, with 0 offline, 1 and 2 absence, 3 and 4 online, and
     * the even codes above zero the file variants.
     */
    private Image getStatusIcon(int status) {
        String file = null;

        switch (status) {
        case 0:
            file = "status_offline.png";
            break;

        case 1:
            file = "status_absence.png";
            break;

        case 2:
            file = "status_absence_file.png";
            break;

        case 3:
            file = "status_online.png";
            break;

        case 4:
            file = "status_online_file.png";
            break;

        default:
            assert false;
            break;
        }

        return main.getImage(file);
    }

    // MT-safe: GUI thread
    private void updateTable() {
        // Reuses existing rows: it trims extra rows from the end or appends new ones, then
        // rewrites the rows it kept. For example, 5 rows and 3 members removes rows 3 and 4 and
        // rewrites rows 0 to 2. Two rows and 4 members adds rows 2 and 3, then rewrites rows 0 and
        // 1.
        int count = members.getItemCount();
        UniqueMember[] ums = main.members.getAllMembers();

        Arrays.sort(ums, comparator);

        if (ums.length < count) {
            members.remove(ums.length, count - 1);
        } else if (ums.length > count) {
            for (int i = count; i < ums.length; i++) {
                TableItem item = new TableItem(members, SWT.LEFT, i);
                updateRow(item, ums[i]);
            }
        }

        count = Math.min(count, ums.length);

        for (int i = 0; i < count; i++) {
            updateRow(i, ums[i]);
        }
    }

    // MT-safe: GUI thread
    private void updateRow(UniqueMember um) {
        int count = members.getItemCount();

        for (int i = 0; i < count; i++) {
            TableItem item = members.getItem(i);
            UniqueMember curMember = (UniqueMember) item.getData();

            // Found by UniqueMember.equals, not by identifier. A member with no row is only
            // logged, and no row is added.
            if (um.equals(curMember)) {
                updateRow(item, um);
                return;
            }
        }

        if (DEBUG) {
            logger.debug(new StringBuffer("Not exists:").append(um).toString());
        }
    }

    // MT-safe: GUI thread
    private void updateRow(int row, UniqueMember newData) {
        TableItem item = members.getItem(row);
        updateRow(item, newData);
    }

    // MT-safe: GUI thread
    private void updateRow(TableItem item, UniqueMember newData) {
        // A null newData redraws the row from the member it already holds. Otherwise the row is
        // rebound to the new member, which is how sorting moves members between rows.
        UniqueMember um;

        if (newData == null) {
            um = (UniqueMember) item.getData();
        } else {
            um = newData;
            item.setData(um);
        }

        // getRowStrings supplies one text per column, starting with the name column that also
        // carries the status icon.
        item.setText(um.getRowStrings());

        int status = um.getStatus();
        Image img = getStatusIcon(status);
        item.setImage(0, img);

        // offline members are greyed out
        if (status == 0) {
            item.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        } else {
            item.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
        }
    }

    private class TableSortListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent event) {
            // Clicking the same header cycles UP to DOWN to unsorted and back to UP, and clicking
            // another column always starts with UP.
            int index = SWTUtils.getColumnIndex((TableColumn) event.widget);
            int currentSortedColumn = SWTUtils.getColumnIndex(members.getSortColumn());

            int direction;

            switch (members.getSortDirection()) {
            case SWT.UP:
                direction = 1;
                break;

            case SWT.DOWN:
                direction = -1;
                break;

            default:
                direction = 0;
                break;
            }

            if (index == currentSortedColumn) {
                // The formula steps 1 to -1, -1 to 0 and 0 to 1. For example, -1 gives ((-1 + 2) %
                // 3) - 1 = 0.
                direction = (((direction + 2) % 3) - 1);
            } else {
                direction = 1;
            }

            comparator.setSortColumn(index);
            comparator.setSortDirection(direction);

            if (direction == 0) {
                // Turning sorting off only removes the header arrow. The rows keep their current
                // order.
                members.setSortDirection(SWT.NONE);
            } else {
                // Selection is by row index, and the members are about to move between rows, so
                // any selection is cleared first.
                members.deselectAll();
                members.setSortColumn((TableColumn) event.widget);
                members.setSortDirection((direction > 0) ? SWT.UP : SWT.DOWN);

                // ソートアルゴリズムに変更があるかも
                comparator.setGroup(pref.getGroupName());

                TableItem[] items = members.getItems();

                TableViewable[] tvs = new TableViewable[items.length];

                for (int i = 0; i < items.length; i++) {
                    tvs[i] = (TableViewable) items[i].getData();
                }

                Arrays.sort(tvs, comparator);

                // The rows stay in place and each one is rebound to the member that now belongs at
                // its position, so no table items are created or removed.
                for (int i = 0; i < tvs.length; i++) {
                    updateRow(items[i], (UniqueMember) tvs[i]);
                }
            }
        }
    }

    public void deleteMember(UniqueMember um) {
        asynchExec(new DeleteMember(um));
    }

    private class DeleteMember implements Runnable {
        private UniqueMember um;

        DeleteMember(UniqueMember um) {
            this.um = um;
        }

        public void run() {
            if (members.isDisposed()) {
                return;
            }

            String id = um.getIdentifier();

            int count = members.getItemCount();

            for (int i = 0; i < count; i++) {
                TableItem item = members.getItem(i);
                UniqueMember curMember = (UniqueMember) item.getData();

                // The first row with an equal identifier is removed, and if no row matches nothing
                // changes.
                if (id.equals(curMember.getIdentifier())) {
                    members.remove(i);
                    updateUIStatus(false);
                    return;
                }
            }
        }
    }

    public void newMember(UniqueMember um) {
        asynchExec(new NewMember(um));
    }

    private class NewMember implements Runnable {
        private UniqueMember um;

        NewMember(UniqueMember um) {
            this.um = um;
        }

        public void run() {
            if (members.isDisposed()) {
                return;
            }

            int column = comparator.getSortColumn();

            int index;

            // With no valid sort column, or a direction equal to SWT.NONE (0), the new member is
            // appended; otherwise it is inserted at its sorted position.
            if (((column < 0) || (column > 3)) || (comparator.getSortDirection() == SWT.NONE)) {
                index = members.getItemCount();
            } else {
                index = binarySearch(members, um, comparator);

                if (index < 0) {
                    // binarySearch encodes a miss as -(insertion point + 1). For example, a return
                    // of -3 becomes index 2.
                    index = (index * -1) - 1;
                }
            }

            TableItem item = new TableItem(members, SWT.LEFT, index);
            updateRow(item, um);

            updateUserCount();
        }

        /**
         * Classic binary search over the rows' member data, which assumes the rows are already in
         * comparator order.
         */
        private int binarySearch(Table table, UniqueMember um, Comparator comparator) {
            int min = 0;
            int max = table.getItemCount() - 1;

            while (max >= min) {
                // An unsigned shift halves the sum, so the midpoint stays correct even if min +
                // max overflows int.
                int mid = (min + max) >>> 1;
                UniqueMember um2 = (UniqueMember) table.getItem(mid).getData();
                int d = comparator.compare(um2, um);

                if (d < 0) {
                    min = mid + 1;
                } else if (d > 0) {
                    max = mid - 1;
                } else {
                    return mid;
                }
            }

            return -(min + 1);
        }
    }

    public void updateMember(UniqueMember um) {
        asynchExec(new UpdateMember(um));
    }

    private class UpdateMember implements Runnable {
        private UniqueMember um;

        UpdateMember(UniqueMember um) {
            this.um = um;
        }

        public void run() {
            if (members.isDisposed()) {
                return;
            }

            int sortOrder = comparator.getSortColumn();

            if (sortOrder == 0) {
                updateRow(um);
            } else {
                updateRow(um);

                // LATER jumps memb list when user list updated
            }
        }
    }

    private void selectSameGroup() {
        int selection = members.getSelectionIndex();

        String group;

        if (selection >= 0) {
            TableItem item = members.getItem(selection);
            UniqueMember um = (UniqueMember) item.getData();
            group = um.getGroup();

            // A member with no group is treated as "", so String.equals can compare it and matches
            // other members whose group is the empty string.
            if (group == null) {
                group = ""; //$NON-NLS-1$
            }
        } else {
            // With nothing selected, the group named in the preferences is selected instead.
            group = pref.getGroupName();
        }

        members.deselectAll();
        boolean first = true;

        int count = members.getItemCount();

        for (int i = 0; i < count; i++) {
            TableItem item = members.getItem(i);
            UniqueMember um = (UniqueMember) item.getData();

            if (group.equals(um.getGroup())) {
                // The first match uses setSelection to replace any selection, and later matches
                // are added with select. With no match the table is left empty of selection.
                if (first) {
                    members.setSelection(i);
                    first = false;
                } else {
                    members.select(i);
                }
            }
        }

        members.showSelection();
        updateUIStatus(false);
        members.setFocus();
    }

    private void selectAllMatchedMembers() {
        if (members.getItemCount() == 0) {
            return;
        }

        String key = searchText.getText();

        // An empty key clears the selection instead of matching every row.
        if ((key == null) || (key.length() == 0)) {
            updateUIStatus(true);

            return;
        }

        Matcher regex = null;

        if (useMigemo) {
            regex = main.compileMigemo(key);
        }

        members.deselectAll();
        int count = members.getItemCount();
        int index = 0;
        boolean first = true;

        // Each call to find continues from the row after the last match, so every matching row is
        // added once.
        while ((index = find(key, regex, index, 1)) != -1) {
            if (first) {
                members.setSelection(index);
                first = false;
            } else {
                members.select(index);
            }

            index++;

            if (index >= count) {
                break;
            }
        }

        updateUIStatus(false);
        members.setFocus();
    }

    private void copySelectedMembers() {
        TableItem[] items = members.getSelection();

        if (items.length == 0) {
            return;
        }

        String eol = System.getProperty("line.separator"); //$NON-NLS-1$

        StringBuffer sb = new StringBuffer();

        // One line per selected member, with user name, computer, group and IP address separated
        // by tabs and the platform line separator between lines but not after the last.
        for (int i = 0; i < items.length; i++) {
            TableItem item = items[i];
            UniqueMember um = (UniqueMember) item.getData();
            sb.append(um.getUserName());
            sb.append('\t');
            sb.append(um.getComputerName());
            sb.append('\t');
            sb.append(um.getGroup());
            sb.append('\t');
            sb.append(um.getIpAddress());

            if (i + 1 < items.length) {
                sb.append(eol);
            }
        }

        SWTUtils.setTextToClipboard(sb.toString());
    }

    /**
     * A null or empty key, or no match in the given direction, clears the selection. A hit
     * replaces the selection with that one row.
     */
    public void findItem(String search, int start, boolean reverse) {
        if ((search == null) || (search.length() == 0)) {
            updateUIStatus(true);

            return;
        }

        Matcher regex = null;

        if (useMigemo) {
            regex = main.compileMigemo(search);
        }

        int index;

        if (reverse) {
            index = find(search, regex, start, -1);
        } else {
            index = find(search, regex, start, 1);
        }

        if (index == -1) {
            updateUIStatus(true);

            return;
        }

        members.setSelection(index);
        updateUIStatus(false);
    }

    private int find(String search, Matcher m, int start, int direction) {
        // Matching ignores case. Both the key and every cell are lowercased, and a Migemo matcher
        // is run on the lowercased cell text.
        search = search.toLowerCase();

        int columnCount = members.getColumnCount();
        int itemCount = members.getItemCount();

        // Scans rows from start in the given direction (+1 or -1) and stops at either end without
        // wrapping. A row matches if any of its columns contains the key.
        for (int i = start; (i >= 0) && (i < itemCount); i += direction) {
            TableItem item = members.getItem(i);

            for (int c = 0; c < columnCount; c++) {
                String s = item.getText(c).toLowerCase();

                if (m != null) {
                    m.reset(s);

                    if (m.find()) {
                        return i;
                    }
                } else {
                    if (s.indexOf(search) != -1) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    public final class Actions extends ListenerDelegate {
        private long lastSearch;

        protected void handleException(Exception e) {
            broker.notifyEvent("UnexpectedErrorOccured", e);
        }

        public void doSelectAllMatchedItems(SelectionEvent event) {
            selectAllMatchedMembers();
        }

        public void doRegister(SelectionEvent event) {
            UniqueMember reg;

            if (members.getSelectionCount() > 0) {
                UniqueMember um = (UniqueMember) members.getItem(members.getSelectionIndex()).getData();

                if (main.members.isRegistered(um)) {
                    reg = main.members.getRegistered(um);
                    // A registered member is edited through its stored registration object, and an
                    // unregistered one through a clone, so the register dialog never changes the
                    // row's own object.
                    assert reg != um;
                } else {
                    reg = (UniqueMember) um.clone();
                    assert reg != um;
                }

                new SWTRegisterDialog(main, shell, main.members, reg);
            } else {
                new SWTRegisterDialog(main, shell, main.members, null);
            }

            updateUIStatus(false);
        }

        public void doUnregister(SelectionEvent event) {
            int index = members.getSelectionIndex();
            // Uses the row at getSelectionIndex, and is reached only through the unregister
            // button, which setButtonStatus enables only when that row's member is registered.
            UniqueMember um = (UniqueMember) members.getItem(index).getData();
            main.members.unregister(um);

            updateUIStatus(false);
        }

        public void doSend(SelectionEvent event) {
            send();
        }

        public void doSendToAll(SelectionEvent event) {
            sendAll();
        }

        public void doSearch(SelectionEvent event) {
            long now = System.currentTimeMillis();
            // A refresh within 5000 ms of the previous one becomes add-only. For example, presses
            // 3 seconds apart give search(false) and then search(true).
            boolean within5sec = ((lastSearch + 5000) > now);
            lastSearch = now;
            search(within5sec);
        }

        public void doAdditionalSearch(SelectionEvent event) {
            search(true);
        }

        public void doSelectGroup(SelectionEvent event) {
            selectSameGroup();
        }

        public void doClose(SelectionEvent event) {
            cancel();
        }

        public void doCopy(SelectionEvent event) {
            // Copy and select-all act on the search box when it has focus, and on the member table
            // otherwise.
            if (searchText.isFocusControl()) {
                searchText.copy();
            } else {
                copySelectedMembers();
            }
        }

        public void doSelectAll(SelectionEvent event) {
            if (searchText.isFocusControl()) {
                searchText.selectAll();
            } else {
                members.selectAll();
                updateUIStatus(false);
                members.setFocus();
            }
        }

        public void doFindNext(SelectionEvent event) {
            int count = members.getItemCount();

            if (count == 0) {
                return;
            }

            int index = members.getSelectionIndex();

            // The search starts after the row at getSelectionIndex. With no selection, or the last
            // row at that index, it starts again from row 0.
            if ((index >= 0) && (index < (count - 1))) {
                index++;
            } else {
                index = 0;
            }

            findItem(searchText.getText(), index, false);
        }

        public void doFindPrevious(SelectionEvent event) {
            int count = members.getItemCount();

            if (count == 0) {
                return;
            }

            int index = members.getSelectionIndex();

            // Mirrors doFindNext: the search starts one row above the row at getSelectionIndex.
            // With no selection or the first row, it starts from the last row.
            if ((index > 0) && (index < count)) {
                index--;
            } else {
                index = count - 1;
            }

            findItem(searchText.getText(), index, true);
        }

        public void doCheckMigemo(SelectionEvent event) {
            MenuItem item = (MenuItem) event.widget;
            // The menu checkbox state becomes the live flag, and saveWindowStatus stores it in
            // preferences.
            useMigemo = item.getSelection();

            if (useMigemo) {
                main.attachMigemoDictionaries(false);
            } else {
                main.detachMigemoDictionaries();
            }
        }
    }

    protected void handleEvent(String eventName, Object event) {
        // After a resume or a network change the member list is rebuilt with a full, not add-only,
        // search.
        if (eventName.equals("Resumed") || eventName.equals("NetworkChanged")) {
            search(false);
        }
    }
}
/*
 * vim: tabstop=4 expandtab shiftwidth=4
 */
