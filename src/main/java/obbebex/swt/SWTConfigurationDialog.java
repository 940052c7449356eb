/*
 * Builds and runs a modal preferences dialog over the main window. The constructor fills a tab
 * folder: one SWTControlCreator, bound to the preference properties, is re-parented to each tab's
 * composite before that tab's controls are added, and the launch-configuration tab is a table
 * managed by the inner LaunchConfigContent. On OK the creator validates first, then table
 * checkboxes are synced into the configurations, the facade checks for conflicts, and
 * configurations and preferences are saved before the main window is refreshed. Messengers restart
 * only when launchConfigurationUpdated was set by a table edit, a checkbox change or a callback
 * from the edit dialog.
 */
package obbebex.swt;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import obbebex.AppPreferences;
import obbebex.CollectableControl;
import obbebex.LaunchConfiguration;
import obbebex.LaunchConfigurations;
import obbebex.MessengerFacade;
import obbebex.StringControlChecker;

/**
 * ユーザ設定ダイアログ<br>
 * 
 */
public class SWTConfigurationDialog implements SWTLaunchConfigEditDialog.LaunchConfigCallback {
    private static final Logger logger = Logger.getLogger(SWTConfigurationDialog.class);
    /**
     * Static initializers run in textual order, and filterNames calls mm.get, so this field has to
     * stay declared above filterNames or it would still be null there.
     */
    private static final MessageMap mm = MessageMap.getMessageMap();
    /**
     * Charset name given to both StringControlChecker instances built for the general tab.
     */
    private static final String ENCODING = "Windows-31J";

    /**
     * Parent of the dialog shell; on OK it is also asked to retitle, save window status, reset
     * hotkeys and restart messengers.
     */
    private SWTMainWindow main;
    private ImageProvider imgProvider;
    private MessengerFacade facade;
    private AppPreferences pref;
    private LaunchConfigurations launchConfigData;
    /**
     * Single creator shared by every property tab; it is created in createWidgets and later asked
     * by the OK handler to check and save every control it made.
     */
    SWTControlCreator creator;
    
    private Shell shell;
    /**
     * Parallel to filterNames: entry i here is the pattern for label i there, ending with "*.*"
     * under the localized all-types label. Both arrays go only to the sound file selector.
     */
    private static final String[] filterExtentions = {
        "*.wav", "*.au", "*.aiff", "*.aifc", "*.snd", "*.*" 
    };
    private static final String[] filterNames = {
        "Wave(*.wav)", "AU(*.au)", "AIFF(*.aiff)", 
        "AIFF-C(*.aifc)", "SND(*.snd)", mm.get("SWTConfigurationDialog.allTypes")
    };
    
    /**
     * Assigned by createLaunchConfigContent during construction; the OK handler and both callback
     * methods dereference it.
     */
    LaunchConfigContent launchConfig;
    /**
     * Starts false and is only ever set to true within this dialog: by a delete, by either
     * callback, or when OK finds a checkbox that differs from its configuration. It decides
     * whether OK restarts the messengers.
     */
    private boolean launchConfigurationUpdated;

    /**
     * ユーザ設定ダイアログを作成する。
     * @param main メインウィンドウ
     * @param imgProvider アイコン等を提供するクラス
     * @param facade メッセンジャーのファサード
     * @param pref アプリケーション設定
     * @param launchConfig その他インターネットアプリケーション設定
     */
    public SWTConfigurationDialog(SWTMainWindow main, ImageProvider imgProvider, MessengerFacade facade,
                   AppPreferences pref, LaunchConfigurations launchConfig) {
        this.imgProvider = imgProvider;
        this.facade = facade;
        this.pref = pref;
        this.launchConfigData = launchConfig;
        this.main = main;
        
        // Application-modal child of the main window's shell; it is built here but not shown until
        // open() is called.
        this.shell = new Shell(main.getShell(), SWT.CLOSE | SWT.RESIZE | SWT.TITLE | SWT.APPLICATION_MODAL | SWT.BORDER);
        // Every control is created eagerly, so the dialog is complete before open() runs.
        createWidgets();
    }
    
    private void createWidgets() {
        this.shell.setText(mm.get("SWTConfigurationDialog.title"));
        // The window icon is set on all platforms except macOS.
        if (!Os.isMacOSX())
            shell.setImage(imgProvider.getImage("preference.gif"));
        GridLayout shellLayout = new GridLayout();
        shellLayout.numColumns = 1;
        shell.setLayout(shellLayout);
        
        tabFolder = new TabFolder(shell, SWT.NONE);
        GridData tabFolderData = new GridData();
        tabFolderData.verticalAlignment = GridData.FILL;
        tabFolderData.horizontalAlignment = GridData.FILL;
        tabFolderData.grabExcessHorizontalSpace = true;
        tabFolderData.grabExcessVerticalSpace = true;
        // Width hint and minimum width are equal, so the folder starts at 400 on Windows and 550
        // elsewhere and is not laid out narrower than that.
        if (Os.isWindows()) {
            tabFolderData.widthHint = 400;
            tabFolderData.minimumWidth = 400;
        } else {
            tabFolderData.widthHint = 550;
            tabFolderData.minimumWidth = 550;
        }
        tabFolder.setLayoutData(tabFolderData);
        
        // In the one-column shell grid this note sits between the tab folder and the button row.
        Label reboot = new Label(shell, SWT.NONE);
        reboot.setText(mm.get("SWTConfigurationDialog.needToRestart"));
        Composite buttonsArea = new Composite(shell, SWT.NONE);
        buttonsArea.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        RowLayout buttonsLayout = new RowLayout(SWT.HORIZONTAL);
        buttonsLayout.spacing = 5;
        buttonsLayout.pack = false;
        buttonsArea.setLayout(buttonsLayout);
        // Buttons can exist before the creator because the OK listener reads creator only when it
        // is clicked.
        createButtons(buttonsArea);
        
        // Built from the preferences' properties; every tab below reuses this instance after a
        // setParent call.
        creator = new SWTControlCreator(pref.getProperties());
        
        TabItem generalItem = new TabItem(tabFolder, SWT.NONE);
        generalItem.setText(mm.get("SWTConfigurationDialog.tab.general.label"));
        Composite generalItemComposite = prepareTabItem(generalItem);
        // setParent must come before the create calls; each control is placed in whatever
        // composite was set last.
        creator.setParent(generalItemComposite);
        createGeneralConfigContent(creator);
        
        TabItem receiveItem = new TabItem(tabFolder, SWT.NONE);
        receiveItem.setText(mm.get("SWTConfigurationDialog.tab.receive.label"));
        Composite receiveItemComposite = prepareTabItem(receiveItem);
        creator.setParent(receiveItemComposite);
        createReceiveConfigContent(creator);
        
        TabItem logItem = new TabItem(tabFolder, SWT.NONE);
        logItem.setText(mm.get("SWTConfigurationDialog.tab.storageBoxAndLog.label"));
        Composite logItemComposite = prepareTabItem(logItem);
        creator.setParent(logItemComposite);
        createLogConfigContent(creator);
        
        TabItem viewItem = new TabItem(tabFolder, SWT.NONE);
        viewItem.setText(mm.get("SWTConfigurationDialog.tab.view1.label"));
        Composite viewItemComposite = prepareTabItem(viewItem);
        creator.setParent(viewItemComposite);
        createViewConfigContent(creator);
        
        TabItem view2Item = new TabItem(tabFolder, SWT.NONE);
        view2Item.setText(mm.get("SWTConfigurationDialog.tab.view2.label"));
        Composite view2ItemComposite = prepareTabItem(view2Item);
        creator.setParent(view2ItemComposite);
        createView2ConfigContent(creator);
        
        TabItem networkItem = new TabItem(tabFolder, SWT.NONE);
        networkItem.setText(mm.get("SWTConfigurationDialog.tab.network.label"));
        Composite networkItemComposite = prepareTabItem(networkItem);
        creator.setParent(networkItemComposite);
        createNetworkConfigContent(creator);
        
        TabItem launchItem = new TabItem(tabFolder, SWT.NONE);
        launchItem.setText(mm.get("SWTConfigurationDialog.tab.launchConfiguration.label"));
        // This tab skips prepareTabItem because LaunchConfigContent builds its own composite and
        // sets it as the tab's control.
        createLaunchConfigContent(launchItem);

        // The hotkey tab exists only on Windows, so the tab count is 8 there and 7 elsewhere,
        // which matters for the saved tab index below.
        if (Os.isWindows()) {
            TabItem hotkeyItem = new TabItem(tabFolder, SWT.NONE);
            hotkeyItem.setText(mm.get("SWTConfigurationDialog.tab.hotkey.label"));
            Composite hotkeyComposite = prepareTabItem(hotkeyItem);
            creator.setParent(hotkeyComposite);
            createHotkeyConfigContent(creator);
        }
        
        // Packing after all tabs exist sizes the shell to fit the largest tab.
        shell.pack();
        
        // Restores the tab saved on the last OK. An index that no longer exists is ignored and the
        // first tab stays selected; for example a saved 7 (the hotkey tab on Windows) is rejected
        // by index >= 7 when only 7 tabs exist.
        int index = pref.getLastPreferenceTabIndex();
        if (index < 0 || index >= tabFolder.getItemCount())
            return;
        tabFolder.setSelection(index);
    }

    /**
     * Each selector ties one hotkey property to a key-combination control, with an empty string as
     * the default.
     */
    private void createHotkeyConfigContent(SWTControlCreator creator) {
        // 若干エントリのヘルプを作成
        creator.createLabel(mm.get("SWTConfigurationDialog.hotkey.explanation"));

        // キーの組み合わせ選択を作成
        creator.createKeyCombinationSelector("app.hotkey.DisplayWindow",
                                           "", mm.get("SWTConfigurationDialog.hotkey.showObbebex"));
        creator.createKeyCombinationSelector("app.hotkey.DisplayIndependentWindow",
                                           "", mm.get("SWTConfigurationDialog.hotkey.showInIndependentWindow"));
        creator.createKeyCombinationSelector("app.hotkey.OpenBlankMessageWindow",
                                           "", mm.get("SWTConfigurationDialog.hotkey.newMessage"));
        creator.createKeyCombinationSelector("app.hotkey.OpenBlankIndependentMessageWindow",
                                           "", mm.get("SWTConfigurationDialog.hotkey.newMessageInIndependentWindow"));
        creator.createKeyCombinationSelector("app.hotkey.OpenLogViewer",
                                           "", mm.get("SWTConfigurationDialog.hotkey.openLogViewer"));
    }

    private void createReceiveConfigContent(SWTControlCreator creator) {
        // Labels and stored values are matched by position: the first label stores "0", the second
        // "1", the third "2", and "0" is the default.
        String[] openNoticeDisplayDisplayValues = { 
            mm.get("SWTConfigurationDialog.openNoticeMethod.baloon"), 
            mm.get("SWTConfigurationDialog.openNoticeMethod.alert"),
            mm.get("SWTConfigurationDialog.openNoticeMethod.doNothing"), 
        };
        String[] openNoticeDisplayPropertyValues = { 
            "0", "1", "2"
        };
        creator.createRadioButton("app.opennotice.display", 
                mm.get("SWTConfigurationDialog.openNoticeMethod.label"),
                openNoticeDisplayDisplayValues, 
                openNoticeDisplayPropertyValues, 
                Integer.toString(0));
        String[] displayValues = { mm.get("SWTConfigurationDialog.receiveTone.doNothing"), 
                               mm.get("SWTConfigurationDialog.receiveTone.hardwareBeep") , 
                               mm.get("SWTConfigurationDialog.receiveTone.playSound")};
        // Stored values for the tone options in label order; the default "0" selects the first
        // option.
        String[] propertyValues = { "0", "beep", "sound"};
        creator.createRadioButton("app.playSound", mm.get("SWTConfigurationDialog.receiveTone.label"), displayValues, propertyValues, "0");
        
        String path;
        // Path given to the sound file selector together with the filters: the Windows media
        // folder on Windows, empty elsewhere.
        if (Os.isWindows()) path = "C:\\WINDOWS\\Media\\";
        else                   path = "";
        creator.createFileSelector("app.soundURL",
                mm.get("SWTConfigurationDialog.receiveTone.path.label"),
                "",
                path, filterNames, filterExtentions, false);
        // The current attachment storage value from the preferences is passed in both the default
        // and the following path positions.
        creator.createDirectorySelector("app.attachmentStorage", 
                mm.get("SWTConfigurationDialog.attachmentTempDir.label"), pref.getAttachmentStorage(), pref.getAttachmentStorage(), false, true);
        // The first number is 20 × 1024 × 1024 = 20971520, followed by 0 and Integer.MAX_VALUE as
        // the bounds and 1 × 1024 × 1024 = 1048576 as the step.
        creator.createSpinner("app.maxAutoDownloadSize", mm.get("SWTConfigurationDialog.maxAutoDownloadSize.label"), 20 * 1024 * 1024,
                              false, 0, Integer.MAX_VALUE, 1 * 1024 * 1024);
        creator.createCheckBox("app.InlineImageAutoDownload",
                mm.get("SWTConfigurationDialog.autoInlineImageDownload.label"), true);
        creator.createCheckBox("app.FolderAutoDownload",
                mm.get("SWTConfigurationDialog.autoFolderDownload.label"), false);
        creator.createCheckBox("app.warnClosingUnsavedReceivedMessage",
                mm.get("SWTConfigurationDialog.warnWhenClosingUnsavedMessage.label"), false);
        // Stored under app.openPassword; the two localized strings are the button label and a
        // title.
        creator.createPasswordBox("app.openPassword",
                mm.get("SWTConfigurationDialog.changeOpenPassword.button.label"), mm.get("SWTConfigurationDialog.changeOpenPassword.title"));
        creator.createCheckBox("app.attachClipboardImageWithDialog",
                mm.get("SWTConfigurationDialog.showDialogWhenAttachingClipboard.label"), false);
        // The current graphic editor setting is the default; no filters are passed.
        creator.createFileSelector("app.graphicEditor", 
                mm.get("SWTConfigurationDialog.graphicsEditor.label"), pref.getGraphicEditor(), "", null, null, true);
    }

    /**
     * Unlike the other tab builders this one is package-visible.
     */
    void createNetworkConfigContent(SWTControlCreator creator) {
        // One control group is bound to the three broadcast property keys together.
        creator.createBroadcastGroup("app.broadcast", "app.limitedBroadcast", "app.directedBroadcast");
        
        creator.createCheckBox("app.useSystemProxies", mm.get("SWTConfigurationDialog.useSystemProxiesSetting.label"), true);
        
        creator.createCheckBox("app.preferIPv6Addresses", mm.get("SWTConfigurationDialog.preferIPv6.label"), false);
        // The separator divides the network options from the component on/off switches below it.
        creator.createSeparator();

        creator.createCheckBox("app.enableIPMessengerComponent", 
                mm.get("SWTConfigurationDialog.enableIPMessengerComponent"), true);
        creator.createCheckBox("app.enablePetarouXComponent", 
                mm.get("SWTConfigurationDialog.enablePetarouXComponent"), true);
        creator.createCheckBox("app.enableOldPetarouComponent", 
                mm.get("SWTConfigurationDialog.enableOldPetarouComponent"), false);
        creator.createCheckBox("app.enableDenkiYohouClient", 
                mm.get("SWTConfigurationDialog.enableDenkiYohouClient"), false);
    }

    /**
     * Shows the launch configurations in a check table and keeps table rows and confs
     * index-aligned: row i always shows confs.get(i), and every add, delete and swap changes both
     * at the same position. A row's checkbox mirrors the configuration's valid flag, but it is
     * copied back only at sync points: opening the editor, swapping rows, and OK.
     */
    class LaunchConfigContent {
        private Table table;
        /**
         * Raw list taken from launchConfigData. The OK handler fetches getConfigurations() again
         * and uses its indices against this table, so it depends on the two staying in the same
         * order.
         */
        private List confs;

        private Button buttonAdd;
        private Button buttonEdit;
        private Button buttonDelete;
        private Button buttonUp;
        private Button buttonDown;
        /**
         * The tab that hosts this content; setFocus selects it in its folder.
         */
        private TabItem parent;

        LaunchConfigContent(TabItem parent) {
            this.parent = parent;
            // The composite is created on the tab folder (the item's parent), as SWT requires for
            // a tab control.
            Composite c = new Composite(parent.getParent(), SWT.NONE);
            GridLayout cLayout = new GridLayout();
            cLayout.numColumns = 2;
            c.setLayout(cLayout);

            // CHECK gives each row the checkbox tied to the valid flag; SINGLE makes
            // getSelectionIndex refer to at most one row.
            this.table = new Table(c, SWT.CHECK | SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
            table.setHeaderVisible(true);
            // Three columns with widths 100, 70 and 80; getRowStrings is expected to supply the
            // cell texts in this order.
            SWTUtils.createTableColumn(table, null, 100, "LaunchConfigContent.col.name");
            SWTUtils.createTableColumn(table, null,  70, "LaunchConfigContent.col.protocol");
            SWTUtils.createTableColumn(table, null,  80, "LaunchConfigContent.col.detail");
            table.setLayoutData(new GridData(GridData.FILL_BOTH));

            // Default selection, such as a double-click, opens the editor just like the Edit
            // button.
            table.addSelectionListener(new SelectionAdapter(){
                public void widgetDefaultSelected(SelectionEvent e) {
                    openEditDialog();
                }});
            Composite buttonsArea = new Composite(c, SWT.NONE);
            buttonsArea.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
            RowLayout buttonsAreaLayout;
            buttonsAreaLayout = new RowLayout(SWT.VERTICAL);
            buttonsAreaLayout.pack = false;
            buttonsAreaLayout.marginTop = 20;
            buttonsAreaLayout.marginBottom = 0; 
            buttonsAreaLayout.marginLeft = 0;
            buttonsAreaLayout.marginRight = 0;
            buttonsAreaLayout.spacing = 5;
            buttonsArea.setLayout(buttonsAreaLayout);
            
            buttonAdd = new Button(buttonsArea, SWT.PUSH);
            buttonAdd.setText(mm.get("LaunchConfigContent.add.label"));
            buttonAdd.addSelectionListener(new SelectionAdapter(){
                public void widgetSelected(SelectionEvent event) {
                    // A null configuration opens the editor for a new entry. This dialog is passed
                    // as the callback, and its addLaunchConfiguration appends the result and sets
                    // the update flag.
                    new SWTLaunchConfigEditDialog(pref, facade, SWTConfigurationDialog.this, shell, null);
                }});
            buttonEdit = new Button(buttonsArea, SWT.PUSH);
            buttonEdit.setText(mm.get("LaunchConfigContent.edit.label"));
            buttonEdit.addSelectionListener(new SelectionAdapter(){
                public void widgetSelected(SelectionEvent event) {
                    openEditDialog();
                }});
            buttonDelete = new Button(buttonsArea, SWT.PUSH);
            buttonDelete.setText(mm.get("LaunchConfigContent.delete.label"));
            buttonDelete.addSelectionListener(new SelectionAdapter(){
                public void widgetSelected(SelectionEvent event) {
                    // Confirmation comes first; declining leaves the list, the table and the flag
                    // untouched.
                    if (!SWTUtils.showConfirm(shell, mm.get("LaunchConfigContent.delete.title"), mm.get("LaunchConfigContent.delete.message"))) {
                        return;
                    }
                    int index = table.getSelectionIndex();
                    if (index == -1) { return; }
                    // The configuration's delete() runs right away, and Cancel only closes the
                    // shell. The list and the table then drop the same index so they stay aligned,
                    // and the flag is set so that OK restarts the messengers.
                    LaunchConfiguration conf = (LaunchConfiguration)confs.get(index);
                    conf.delete();
                    confs.remove(index);
                    table.remove(index);
                    launchConfigurationUpdated = true;
                }});
            buttonUp = new Button(buttonsArea, SWT.PUSH);
            buttonUp.setText(mm.get("LaunchConfigContent.up.label"));
            buttonUp.addSelectionListener(new SelectionAdapter(){
                public void widgetSelected(SelectionEvent event) {
                    // Moving up swaps the selected row with the row above. For example, selection
                    // 3 gives swapItem(2), which exchanges rows 2 and 3. With no selection the
                    // index is -1, and the resulting -2 is rejected by the range check.
                    int index = table.getSelectionIndex();
                    swapItem(index - 1);
                }});
            buttonDown = new Button(buttonsArea, SWT.PUSH);
            buttonDown.setText(mm.get("LaunchConfigContent.down.label"));
            buttonDown.addSelectionListener(new SelectionAdapter(){
                public void widgetSelected(SelectionEvent event) {
                    // Moving down swaps the selected row with the row below. On the last row the
                    // index equals size - 1, and with no selection it is -1; swapItem rejects
                    // both.
                    int index = table.getSelectionIndex();
                    swapItem(index);
                }});

            // Each row is created empty first, because updateTable reads the existing item at that
            // row before filling its text and checkbox.
            this.confs = launchConfigData.getConfigurations();
            for (int i = 0; i < confs.size(); i++) {
                new TableItem(table, SWT.LEFT);
                updateTable(i);
            }
            
            // When the policy forbids editing, the table is disabled along with every button, so
            // its checkboxes cannot change either.
            if (!pref.getPolicy().canEditLaunchConfiguration()) {
                table.setEnabled(false);
                buttonEdit.setEnabled(false);
                buttonAdd.setEnabled(false);
                buttonDelete.setEnabled(false);
                buttonUp.setEnabled(false);
                buttonDown.setEnabled(false);
            }
            c.pack();
            // Attaches the packed composite as the tab's content.
            parent.setControl(c);
        }

        /**
         * Copies the row's checkbox into its configuration before the editor opens, so the editor
         * sees the state shown on screen. Without a selection nothing happens.
         */
        private void openEditDialog() {
            int index = table.getSelectionIndex();
            if (index == -1) { return; }
            TableItem item = table.getItem(index);
            LaunchConfiguration conf = (LaunchConfiguration)confs.get(index);
            conf.setIsValid(item.getChecked());
            new SWTLaunchConfigEditDialog(pref, facade, SWTConfigurationDialog.this, shell, conf);
        }
        
        /**
         * row is the upper row of an adjacent pair, so only 0 through size - 2 are accepted. The
         * checkboxes of both rows are synced first because updateTable overwrites each checkbox
         * from its configuration.
         */
        private void swapItem(int row) {
            if (row < 0 || row >= confs.size() - 1) { return; }
            
            // 入れ替えの前にcheckboxの現在項目を同期
            for (int i = 0; i < 2; i++) {
                LaunchConfiguration conf = (LaunchConfiguration)confs.get(row + i);
                TableItem item = table.getItem(row + i);
                conf.setIsValid(item.getChecked());
            }
            
            // Removing at row and inserting at row + 1 exchanges the two neighbours in the list.
            LaunchConfiguration conf = (LaunchConfiguration)confs.remove(row);
            confs.add(row + 1, conf);
            // Selection follows the moved item. Down on row 1 calls swapItem(1) with selection 1,
            // so it becomes 2; Up on row 2 also calls swapItem(1) with selection 2, so it becomes
            // 1.
            int select = table.getSelectionIndex();
            if (select == row) {
                select++;
            } else {
                select--;
            }
            
            // Both rows are redrawn from the reordered list, text and checkbox alike.
            updateTable(row);
            updateTable(row + 1);
            
            table.setSelection(select);
        }
        
        /**
         * Copies one configuration's row strings and valid flag into the matching table item. The
         * asserts only run when assertions are enabled.
         */
        void updateTable(int row) {
            assert row < confs.size();
            assert row < table.getItemCount();

            LaunchConfiguration conf = (LaunchConfiguration)confs.get(row);
            TableItem item =  table.getItem(row);
            item.setText(conf.getRowStrings());
            item.setChecked(conf.getIsValid());
        }
        
        /**
         * Finds the row through the list's indexOf, which compares with equals, and then refreshes
         * that row.
         */
        void updateTable(LaunchConfiguration conf) {
            int index = confs.indexOf(conf);
            updateTable(index);
        }
        
        /**
         * Appends at the end of both the list and the table, so the new item and row share the
         * last index.
         */
        void addConf(LaunchConfiguration conf) {
            confs.add(conf);
            TableItem item = new TableItem(table, SWT.LEFT);
            item.setText(conf.getRowStrings());
            item.setChecked(conf.getIsValid());
        }
        
        /**
         * Writes every checkbox into its configuration and returns true if at least one differed.
         * For example, a configuration that was valid with its box now unchecked gives true ^
         * false = true. After the first difference, later rows are still written but no longer
         * compared.
         */
        boolean synchCheckbox() {
            boolean updated = false;
            for (int i = 0; i < confs.size(); i++) {
                LaunchConfiguration conf = (LaunchConfiguration)confs.get(i);
                TableItem item = table.getItem(i);
                boolean enabled = item.getChecked();
                if (!updated) {
                    updated = (conf.getIsValid() ^ enabled); // 差異がひとつでもあったらupdated
                }
                conf.setIsValid(enabled);
            }
            return updated;
        }

        /**
         * Saves each configuration in turn. An IOException for one is logged and shown, and the
         * loop goes on with the rest; the OK handler also continues after this.
         */
        void saveProperties() {
            for (int i = 0; i < confs.size(); i++) {
                LaunchConfiguration conf = (LaunchConfiguration)confs.get(i);
                try {
                    conf.save();
                } catch (IOException e) {
                    String msg = mm.get("LaunchConfigContent.error", new Object[]{conf.getName()});
                    logger.error(msg, e);
                    // The dialog shows the localized message with the exception's text appended.
                    SWTUtils.showError(shell, msg + e);
                }
            }
        }

        /**
         * Switches the tab folder to this tab; OK uses it to show a conflicting configuration.
         */
        void setFocus() {
            parent.getParent().setSelection(parent);
        }
    }
    
    private void createLaunchConfigContent(TabItem parent) {
        this.launchConfig = new LaunchConfigContent(parent);
    }
    
    private void createGeneralConfigContent(SWTControlCreator creator) {
       // The user name checker gets ENCODING and 16; the group checker below gets the same
       // encoding and 50.
       StringControlChecker checker = new StringControlChecker(ENCODING, 16);
       creator.createText("app.userName", mm.get("GeneralConfigContent.screenName"), pref.getUserName(), true,
                          checker);

        checker = new StringControlChecker(ENCODING, 50);
        creator.createText("app.group", mm.get("GeneralConfigContent.groupName"), "", true,
                           checker);
        creator.createCheckBox("app.isAbsenceAtStartup", mm.get("GeneralConfigContent.absentAtStartup"), false);
        creator.createCheckBox("app.autoAbsence", mm.get("GeneralConfigContent.autoAbsence"), false);
        // Default 600 (10 × 60), then 60 and 86400 (24 × 60 × 60) as the bounds and 60 as the
        // step.
        creator.createSpinner("app.autoAbsenceLimit", mm.get("GeneralConfigContent.autoAbsenceTimeSec"),
                              60 * 10,
                              false, 60, 60 * 60 * 24, 60);
        creator.createCheckBox("app.neverSendAll", mm.get("GeneralConfigContent.donotUseSendToAll"), true);
        creator.createCheckBox("app.neverSendEmptyMessage", mm.get("GeneralConfigContent.donotSendBlankMessage"), false);
        creator.createCheckBox("app.useIMAtMesssageWindow", mm.get("GeneralConfigContent.useIMAtMessageWindow"), true);
        creator.createCheckBox("app.useIMAtSendDialog", mm.get("GeneralConfigContent.useIMAtSendDialog"), false);
        creator.createCheckBox("app.IMModeIsRoman", mm.get("GeneralConfigContent.romanInputMode"), true);
        creator.createCheckBox("app.checkForUpdates", mm.get("GeneralConfigContent.checkForUpdates"), true);
        // Quote text defaults to ">"; no checker is attached.
        creator.createText("app.quote", mm.get("GeneralConfigContent.quoteCharacter"), ">", true, null);
        
        String[] newMessageValue = { 
                mm.get("GeneralConfigContent.privacyNormal"), 
                mm.get("GeneralConfigContent.privacySealed"), 
                mm.get("GeneralConfigContent.privacyPassword"),
        };
        // The normal level is stored as an empty string, which is also the default.
        String[] newMessageProperties = { "", "sealed", "password" };
        creator.createRadioButton("app.privacyProtection", 
                                mm.get("GeneralConfigContent.defaultPrivacyLevel"), newMessageValue, newMessageProperties, "");
        creator.createCheckBox("app.cipherIsUnlimited", mm.get("GeneralConfigContent.JCEUnlimitedStrength"), false);
        creator.createCheckBox("app.useSmallKey", mm.get("GeneralConfigContent.forceRSA512withRC2_40"), false);
    }

    private void createViewConfigContent(SWTControlCreator creator) {
        creator.createCheckBox("app.useRegisteredUserName", mm.get("ViewConfigContent.preferRegisteredScreenName"), false);
        creator.createCheckBox("app.useRegisteredGroup", mm.get("ViewConfigContent.preferRegisteredGroupName"), false);
        creator.createCheckBox("app.iconifyInstedOfQuitting", mm.get("ViewConfigContent.iconifyInSteadOfQuitting"), false);
        creator.createCheckBox("app.hideOnIconified", mm.get("ViewConfigContent.donotShowInTaskbarWhenIconified"), false);
        creator.createCheckBox("app.isMinimizedAtStartup", mm.get("ViewConfigContent.minimizedAtStartup"), false);
        creator.createCheckBox("app.saveSendDialogLocation", mm.get("ViewConfigContent.saveLocationOfSendDialog"), false);
        creator.createCheckBox("app.saveSendDialogSize", mm.get("ViewConfigContent.saveSizeOfSendDialog"), true);
        creator.createCheckBox("app.showStickyOperationGuide", mm.get("ViewConfigContent.showStickyOperationGuide"), true);
        creator.createCheckBox("app.moveCursorToLast", mm.get("ViewConfigContent.moveCursorAfterQuotation"), true);
    }
    
    private void createView2ConfigContent(SWTControlCreator creator) {
        // Width and height properties are edited as one pair, each starting from the current
        // preference value.
        creator.createSquare("app.messageWidth", pref.getMessageWidth(), 
                             "app.messageHeight", pref.getMessageHeight(), 
                             mm.get("ViewConfigContent.initialSizeOfSimpleMessage"));
        
        // Stored values follow the label order; "fromTopLeft" is the default.
        creator.createRadioButton("app.messageArrangement",
                                  mm.get("ViewConfigContent.messageArrangement"),
                                  new String[]{mm.get("ViewConfigContent.messageArrangement.fromTopLeft"), 
                                               mm.get("ViewConfigContent.messageArrangement.fromBottomCenter"), 
                                               mm.get("ViewConfigContent.messageArrangement.mousePosition"),
                                              },
                                  new String[]{"fromTopLeft", 
                                               "fromBottomCenter",
                                               "mousePosition"}, 
                                  "fromTopLeft");
        creator.createCheckBox("app.useIndependentMessageWindow", 
                               mm.get("ViewConfigContent.openMessageAsIndependentWindow"), 
                               false);

        // This warning option is offered only on Windows.
        if (Os.isWindows()) {
            creator.createCheckBox("app.warnExcessiveWindows", 
                    mm.get("ViewConfigContent.warnIfThereAreTooManyWindows"), 
                    true);
        }

        creator.createCheckBox(AppPreferences.CANCEL_TRANSPARENCY_ON_FOCUS, 
                mm.get("ViewConfigContent.cancelTransparencyOnFocus"), 
                false);
        
        creator.createCheckBox("app.useFirstLineOfSelection", 
                mm.get("ViewConfigContent.useFirstLineOfSelectionForOneLineView"), false);
        creator.createCheckBox("app.useTooltipAtOneline", 
                mm.get("ViewConfigContent.showTooltipAtOneLineView"), true);
        creator.createCheckBox("app.askWhetherMakeFirstDroppedItemInline", 
                mm.get("ViewConfigContent.askWhetherMakeFirstDroppedItemInline"), true);
        creator.createSeparator();
        creator.createCheckBox("app.useCustomFontInSimpleMessage", mm.get("ViewConfigContent.specifyCustomFontInSimpleMessage"), false);
        // Font button for the simple-message font; the checkbox above is a separate property.
        creator.createFontDialogButton("app.fontInSimpleMessage", mm.get("ViewConfigContent.fontNameInSimpleMessage"));
        // Default 0, then 0 and 256 as the bounds and 4 as the step.
        creator.createSpinner("app.tabWidthPx", mm.get("ViewConfigContent.tabWidthInSimpleMessage"), 0, 
                false, 0, 256, 4);
        
        creator.createSeparator();
        // Labels map by position to "L", "M", "Q" and "H", with "M" as the default.
        creator.createComboBox(AppPreferences.QRCODE_ERROR_CORRECTION_LEVEL, 
                mm.get("ViewConfigContent.qrCodeErrorCorrectionLevel"), 
                new String[] {
                        mm.get("ViewConfigContent.qr.L"),
                        mm.get("ViewConfigContent.qr.M"),
                        mm.get("ViewConfigContent.qr.Q"),
                        mm.get("ViewConfigContent.qr.H"),
                }, 
                new String[] {
                        "L", 
                        "M", 
                        "Q", 
                        "H",
                }, 
                "M",
                false);
        // Default 2, then 1 and 16 as the bounds and 1 as the step.
        creator.createSpinner(AppPreferences.QRCODE_MODULE_SIZE, mm.get("ViewConfigContent.qrModuleSize"), 2, 
                              false, 1, 16, 1);
        // availableCharsets returns a map sorted by canonical name. The display array holds one
        // extra slot at index 0 for the localized default label.
        SortedMap csMap = Charset.availableCharsets();
        String[] css = new String[csMap.size() + 1];
        css[0] = mm.get("ViewConfigContent.qrEncoding.default.label");
        int i = 1;
        // i starts at 1 and is advanced by the loop header, so charset names fill slots 1 through
        // size.
        for (Iterator itr = csMap.values().iterator() ; itr.hasNext() ; i++) {
            Charset cs = (Charset)itr.next();
            css[i] = cs.name();
        }
        // The stored-value array copies the names but puts "" at slot 0, so picking the default
        // label stores an empty string, which matches the combo's default. With three charsets,
        // css is [label, a, b, c] and css2 is ["", a, b, c].
        String[] css2 = new String[css.length];
        System.arraycopy(css, 0, css2, 0, css.length);
        css2[0] = "";
        for (int i1 = 1 ; i1 < css2.length ; i1++) {
            css2[i1] = css[i1];
        }
        creator.createComboBox(AppPreferences.QRCODE_ENCODING, 
                mm.get("ViewConfigContent.qrEncoding"), 
                css,
                css2,
                "",
                false
        );
    }
    
    /**
     * Holds the storage-box options, then the message-log options below a separator, with
     * explanatory labels between them.
     */
    private void createLogConfigContent(SWTControlCreator creator) {
        creator.createLabel(mm.get("LogConfigContent.storageBox"));
        creator.createCheckBox("app.saveSentMessage", mm.get("LogConfigContent.saveSentMessage"), false);
        creator.createCheckBox("app.saveReceivedMessage", mm.get("LogConfigContent.saveReceivedMessage"), false);

        creator.createSeparator();
        creator.createLabel(mm.get("LogConfigContent.ipmsgLog"));
        creator.createCheckBox("app.logEnabled", mm.get("LogConfigContent.writeMessageLog"), false);
        // The log viewer and log file selectors both start empty and use no filters.
        creator.createFileSelector("app.logViewer", mm.get("LogConfigContent.pathToMessageLogViewer"), "", "", null, null, true);
        creator.createFileSelector("app.logPath", mm.get("LogConfigContent.pathToMessageLogFile"), "", "", null, null, true);
        creator.createLabel(mm.get("LogConfigContent.noteForMessageLog"));
        creator.createCheckBox("app.logEncodingUtf8", mm.get("LogConfigContent.saveInUTF8"), false);
        creator.createLabel(mm.get("LogConfigContent.noteForUTF8.1"));
        creator.createLabel(mm.get("LogConfigContent.noteForUTF8.2"));
    }

    /**
     * Assigned in createWidgets; OK stores its selected index as the tab to reopen.
     */
    private TabFolder tabFolder;
    /**
     * Creates a two-column grid composite on the folder, sets it as the tab's control and returns
     * it as the parent for creator controls.
     */
    private Composite prepareTabItem(TabItem item) {
        Composite c = new Composite(item.getParent(), SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        c.setLayout(layout);
        item.setControl(c);
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        c.setLayoutData(data);

        return c;
    }

    private void createButtons(Composite parent) {
        Button okButton = new Button(parent, SWT.PUSH);
        okButton.setText(mm.get("SWTConfigurationDialog.buttons.ok"));
        okButton.addSelectionListener(new OkButton());
        Button cancelButton = new Button(parent, SWT.PUSH);
        cancelButton.setText(mm.get("SWTConfigurationDialog.buttons.cancel"));
        cancelButton.addSelectionListener(new CancelButton());
        // OK is the shell's default button, so the platform's default-button key triggers it.
        shell.setDefaultButton(okButton);
    }
    
    /**
     * Centers the shell and opens it. No event loop runs here, so the call returns while the modal
     * shell stays up.
     */
    public void open() {
        SWTUtils.moveToCenter(this.shell);
        this.shell.open();
    }

    /**
     * Applies settings in a fixed order: validation and the conflict check come before any save,
     * so an early return leaves nothing written. The launch configurations are saved before the
     * preferences.
     */
    private class OkButton extends SelectionAdapter {
        public void widgetSelected(SelectionEvent event) {
            // A non-null control failed validation; its reason is shown, it gets focus, and the
            // handler stops.
            CollectableControl control = creator.checkProperties();
            if (control != null) {
                SWTUtils.showError(shell, control.getReason());
                control.setFocus();
                return;
            }
            boolean updated = launchConfig.synchCheckbox();
            // Merges the checkbox result without clearing a true value set earlier by a delete or
            // a callback.
            launchConfigurationUpdated = updated ? true : launchConfigurationUpdated;
            List confs = launchConfigData.getConfigurations();
            // A result of -1 means no conflict. Otherwise the conflicting entry is marked invalid,
            // its row is redrawn unchecked, and the tab is shown with a warning; pressing OK again
            // then syncs that unchecked box.
            int index = facade.getConflictConfiguration(confs);
            if (index != -1) {
                LaunchConfiguration conf = (LaunchConfiguration)confs.get(index);
                conf.setIsValid(false);
                launchConfig.updateTable(index);
                launchConfig.setFocus();
                SWTUtils.showWarning(shell, mm.get("SWTConfigurationDialog.competitionDetected", new Object[]{conf.getName(), conf.getProtocol()}));
                return;
            }

            launchConfig.saveProperties();
            
            // Name and group are captured before creator.saveProperties writes the control values
            // into pref, so the comparison below can spot a rename.
            String oldName  = pref.getUserName();
            String oldGroup = pref.getGroupName();
            creator.saveProperties();
            // The current tab index is stored for createWidgets to restore next time.
            pref.setLastPreferenceTabIndex(tabFolder.getSelectionIndex());
            
            String curUserName  = pref.getUserName();
            String curGroupName = pref.getGroupName();
            // The title is updated and a rename is sent only when the name or the group actually
            // changed.
            if (!oldName.equals(curUserName) || !oldGroup.equals(curGroupName)) {
                main.setWindowTitle();
                facade.sendRename();
            }
            
            main.saveWindowStatus();
            // Runs after the creator has saved, so the hotkeys are rebuilt from the new values.
            main.setupHotkeys();

            try {
                // A failed save is logged and shown, but the handler still goes on to the restart
                // check and closes the dialog.
                pref.save();
            } catch (IOException e) {
                String msg = mm.get("SWTConfigurationDialog.couldNotSaveAppPreference");
                logger.error(msg, e);
                SWTUtils.showError(shell, msg);
            }
            
            if (launchConfigurationUpdated) {
                main.restartMessengers();
            }
            
            shell.close();
        }
    }

    private class CancelButton extends SelectionAdapter {
        public void widgetSelected(SelectionEvent event) {
            // Closes without saving the creator's controls; launch configurations deleted earlier
            // stay deleted.
            shell.close();
        }
    }

    /**
     * Called by the edit dialog for a new configuration: it appends to the list and the table and
     * marks the configurations as changed.
     */
    public void addLaunchConfiguration(LaunchConfiguration conf) {
        launchConfig.addConf(conf);
        launchConfigurationUpdated = true;
    }
    /**
     * Called by the edit dialog after an existing configuration changes: it redraws that
     * configuration's row and marks the configurations as changed.
     */
    public void updateLaunchConfiguration(LaunchConfiguration conf) {
        launchConfig.updateTable(conf);
        launchConfigurationUpdated = true;
    }

}
