package obbebex.swt;
import java.io.File;
import java.io.IOException;
import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.ClipboardMenuItemEnabler;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.swt.util.TextSelectionMenuItemEnabler;
import jp.selnolio.swt.widgets.LabeledIconItem;
import jp.selnolio.swt.widgets.LabeledIconTray;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import obbebex.Attachment;
import obbebex.DownloadListener;
import obbebex.Message;
import obbebex.SendingResultListener;

public class SWTMessageWindow implements SendingResultListener, DownloadListener, TransparencySetter {
    private static final Logger logger;
    private static final MessageMap mm;
    private ImageProvider img;
    private Message message;
    private Actions actions = new Actions();

    static interface Style {
        void create(Rectangle bounds);

        void dispose(boolean release);

        boolean isDisposed();

        void synchMessage();

        void setVisible(boolean show);

        boolean hasShell(Shell shell);

        void setEnabled(boolean enabled);

        Shell getShell();

        void activate();
    }

    /**
     * common: shell, menuBar
     * body: sashForm (text, tray)
     */
    class OpenStyle implements Style, DownloadListener, Renamable, Listener {
        Shell shell;
        private Menu menuBar;
        private SashForm sashForm;
        private StyledText textBox;
        private Button checkBoxSealed;
        private Button checkBoxPassword;
        private LabeledIconTray iconTray;
        private Menu menuFileSendToRegisteredArm;
        private MenuItem menuFileSendToRegistered;
        private MenuItem menuFileSend;
        private Color color;
        private Font font;

        /**
         * Starts or cancels the download of an attachment when its button
         * in the tray is clicked.
         */
        private final class ButtonItemClicked extends SelectionAdapter {
            public void widgetSelected(SelectionEvent event) {
                LabeledIconItem item = (LabeledIconItem) event.item;
                // This cast holds only while the open style is the current style. A click that
                // arrives under another style would throw ClassCastException.
                OpenStyle s = (OpenStyle) currentStyle;

                // The tray position is used as the index into message.attachments, so the tray
                // items must stay in the same order as that list.
                int number = s.iconTray.indexOf(item);
                Attachment att = (Attachment) message.attachments.get(number);

                // A status of -1 or more makes a click cancel the download, and any lower status
                // starts one. The same button therefore toggles between the two actions depending
                // on the attachment's status.
                if (att.status >= -1) {
                    suspend(item, att);
                } else {
                    actions.download(item, att);
                }
            }

            private void suspend(LabeledIconItem item, Attachment att) {
                // The item is disabled before the cancel request goes out, so a second click
                // cannot send another cancel for the same attachment.
                item.setEnabled(false);
                facade.cancelDownload(message.launchId, att);
            }
        }

        private final class IconOpener extends SelectionAdapter {
            public void widgetSelected(SelectionEvent event) {
                LabeledIconItem item = (LabeledIconItem) event.item;

                int number = iconTray.indexOf(item);
                Attachment att = (Attachment) message.attachments.get(number);

                // The modifier mask is compared exactly. Plain activation opens the item and Shift
                // alone opens its parent; any other combination does nothing.
                if (event.stateMask == 0) {
                    // normal
                    openIconItem(att);
                } else if (event.stateMask == SWT.MOD2) {
                    // shift
                    openIconItemParent(att);
                }
            }
        }

        private final class IconTrayShortcutAction extends KeyAdapter {
            public void keyPressed(KeyEvent event) {
                // Both Backspace and Delete remove the selected tray item.
                if ((event.keyCode == SWT.BS) || (event.keyCode == SWT.DEL)) {
                    deleteSelectedItem();
                }
            }
        }

        public void synchMessage() {
            // Only classes 0 and 1 get send menus and the sealed and password check boxes, so only
            // they copy text and options back. Selection, scroll position and sash weights below
            // are stored for every class.
            if ((message.messageClass == 0) || (message.messageClass == 1)) {
                // Text and inline images are copied back only while the box is editable.
                if (textBox.getEditable()) {
                    message.message = textBox.getText();

                    StyleRange[] styles = textBox.getStyleRanges();

                    File attDir = getAttachmentDirectory();

                    if (attDir != null) {
                        attDir.mkdirs();
                    }

                    String eol = textBox.getLineDelimiter();

                    for (int i = 0; i < styles.length; i++) {
                        // An inline object is a style range exactly one character long whose data
                        // is an Attachment. Ranges of other lengths, or with other data, are left
                        // alone.
                        if (styles[i].length == 1) {
                            if (styles[i].data instanceof Attachment) {
                                Attachment att = (Attachment) styles[i].data;

                                // get character position from index
                                att.position = Tool.getStorableIndex(styles[i].start, message.message, eol);

                                // Only images that have not been written yet are saved. Once
                                // localPath is set, later syncs skip the image, so syncing
                                // repeatedly writes each image once.
                                if ((att.localPath == null) && (att.data instanceof Image)) {
                                    Image image = (Image) att.data;

                                    try {
                                        File file = SWTUtils.saveImageAs(attDir, image.getImageData());

                                        att.localPath = file.getAbsolutePath();
                                        att.name = file.getName();

                                        addAttachment(att);

                                        logger.info(new StringBuffer("Saved inline image:").append(att.localPath)
                                                .toString());
                                    } catch (IOException e) {
                                        // On failure localPath stays null, so the next sync tries
                                        // to save the image again.
                                        logger.error("Failed to save inline image.", e);
                                    }
                                }
                            }
                        }
                    }
                }

                // The check box is inverted: ticking "sealed" stores isOpened as false.
                message.isOpened = !checkBoxSealed.getSelection();
                message.isPasswordRequired = checkBoxPassword.getSelection();
            }

            Point selection = textBox.getSelection();

            message.selectionStart = selection.x;
            message.selectionEnd = selection.y;
            message.topIndex = textBox.getTopIndex();

            // sashForm stays null when a received message has no attachments, because the text box
            // then sits directly in the shell.
            if (sashForm != null) {
                message.trayRatio = sashForm.getWeights();
            }

            // The window location and size are saved together with the message state on every
            // sync.
            saveWindowLocationAndSize(shell, true);
        }

        public void setVisible(boolean show) {
            shell.setVisible(show);
        }

        public boolean hasShell(Shell sh) {
            if (sh == shell) {
                return true;
            } else {
                return false;
            }
        }

        public void setEnabled(boolean enabled) {
            shell.setEnabled(enabled);
        }

        public Shell getShell() {
            return shell;
        }

        public void activate() {
            shell.forceActive();
        }

        /**
         * Images attached to style ranges, and the color and font this style created, are not
         * released by disposing the widgets. They are freed here when a widget is disposed.
         */
        public void handleEvent(Event event) {
            if (event.type == SWT.Dispose) {
                // Only the text box's dispose event carries style ranges to release. Any dispose
                // event also frees the color and font.
                if (event.widget instanceof StyledText) {
                    StyleRange[] styles = ((StyledText) event.widget).getStyleRanges();

                    for (int i = 0; i < styles.length; i++) {
                        disposeAttachedImage(styles[i], false);
                    }
                }

                if (color != null) {
                    color.dispose();
                }

                if (font != null) {
                    font.dispose();
                }
            }
        }

        private void createReceiveWindowWithoutAttachment() {
            createTextBox(shell, true);
        }

        /**
         * The weights are set last, after both children of the sash exist.
         */
        private void createReceiveWindowWithAttachment() {
            sashForm = createSashForm();

            createTextBox(sashForm, true);

            createIconTray(sashForm);
            iconTray.addButtonSelectionListener(new ButtonItemClicked());
            iconTray.addIconOpenListener(new IconOpener());

            createPopupMenuForTray(false);

            setDragSource();

            iconTray.getComposite().addKeyListener(new IconTrayShortcutAction());

            setSashFormWeight();
        }

        private void createSendWindow() {
            sashForm = createSashForm();

            Composite bodyComposite = new Composite(sashForm, SWT.NONE);
            GridLayout bodyCompositeLayout = new GridLayout(2, false);
            bodyCompositeLayout.marginHeight = 0;
            bodyCompositeLayout.marginWidth = 0;
            bodyCompositeLayout.horizontalSpacing = 3;
            bodyCompositeLayout.verticalSpacing = 3;

            bodyComposite.setLayout(bodyCompositeLayout);

            createTextBox(bodyComposite, false);
            GridData textBoxData = new GridData(GridData.FILL_BOTH);
            // The grid has two columns. The text box spans both so that the check boxes created
            // next share the row below it.
            textBoxData.horizontalSpan = 2;
            textBox.setLayoutData(textBoxData);

            // One receiver is shared by the text box and the tray, so a drop on either is handled
            // the same way.
            AttachmentReceiver drop = new AttachmentReceiver();
            setDropTarget(drop, textBox);

            createCheckBoxes(bodyComposite);

            // The tray is built only when the message already has attachments at creation time.
            if (message.hasAttachment()) {
                createIconTray(sashForm);
                setDropTarget(drop, iconTray);
                setDragSource();

                iconTray.addIconOpenListener(new IconOpener());

                createPopupMenuForTray(true);

                setIconTrayShortcutForSend();
                setSashFormWeight();
            }
        }

        private void createMenuBar() {
            createMenuFile();
            createMenuEdit();
            createMenuView();
        }

        private void createMenuFile() {
            Menu menuFile = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMessageWindow.menu.file"));

            if (message.messageClass == 2) {

                SWTMenuUtils.addMenuItem(menuFile, mm.get("SWTMessageWindow.menu.file.replyTo", new Object[] {Tool.escapeSWTToolTipText(message.userName)}), "Ctrl+R", SWT.MOD1 | 'R', img.getImage("reply.gif"), actions, "doMenuFileReplyWindow");
                SWTMenuUtils.addMenuItem(menuFile, mm.get("SWTMessageWindow.menu.file.replyWithQuote", new Object[] {Tool.escapeSWTToolTipText(message.userName)}), "Ctrl+Shift+R", SWT.MOD1 | SWT.MOD2 | 'R', img.getImage("reply.gif"), actions, "doMenuFileReplyWindowWithQuote");
                SWTMenuUtils.addSeparator(menuFile);

                MenuItem menuFileSave = SWTMenuUtils.addMenuItem(menuFile, mm.get("SWTMessageWindow.menu.file.save"), "Ctrl+S", SWT.MOD1 | 'S', img.getImage("save.gif"), actions, "doMenuFileSave");

                if (message.isSaved) {
                    menuFileSave.setEnabled(false);
                }
            } else if (message.messageClass == 1) {
                menuFileSend = SWTMenuUtils.addMenuItem(menuFile, mm.get("SWTMessageWindow.menu.file.sendTo", new Object[] {Tool.escapeSWTToolTipText(message.replyFrom.userName)}), "Ctrl+R", SWT.MOD1 | 'R', img.getImage("send.gif"), actions, "doMenuFileSendReply");
                // The send item is checked only while the menu is open and is re-enabled on close.
                // Because a disabled menu item in SWT does not fire its accelerator, the last
                // check must not leave Ctrl+R dead.
                menuFile.addMenuListener(new MenuListener() {
                        public void menuShown(MenuEvent event) {
                            menuFileSend.setEnabled(isSendableMessage());
                        }

                        public void menuHidden(MenuEvent e) {
                            menuFileSend.setEnabled(true);
                        }
                    });
            } else if (message.messageClass == 0) {
                SWTMenuUtils.addMenuItem(menuFile, mm.get("SWTMessageWindow.menu.file.send"), "Ctrl+R", SWT.MOD1 | 'R', img.getImage("sendto.gif"), actions, "doMenuFileSendTo");

                menuFileSendToRegistered = new MenuItem(menuFile, SWT.CASCADE);
                menuFileSendToRegistered.setText(mm.get("SWTMessageWindow.menu.file.frequentlySend"));

                menuFileSendToRegisteredArm = new Menu(menuFileSendToRegistered);
                menuFileSendToRegistered.setMenu(menuFileSendToRegisteredArm);
                menuFileSendToRegistered.addArmListener(new MenuFileFrequentlyArmed());

                // The same show and hide handling applies to the frequent-recipients submenu for
                // new messages.
                menuFile.addMenuListener(new MenuListener() {
                        public void menuShown(MenuEvent event) {
                            menuFileSendToRegistered.setEnabled(isSendableMessage());
                        }

                        public void menuHidden(MenuEvent e) {
                            menuFileSendToRegistered.setEnabled(true);
                        }
                    });
            }

            // Classes 0 and 1 are the sending classes. This flag chooses the attachment and tray
            // items that allow editing.
            boolean send = ((message.messageClass == 0) || (message.messageClass == 1));

            createMenuItemsForAttachment(menuFile, true, send);

            createMenuItemsForTrayItem(menuFile, true, send);

            SWTMenuUtils.addSeparator(menuFile);
            SWTMenuUtils.addMenuItem(menuFile, mm.get("SWTMessageWindow.menu.file.showInfo"), "Ctrl+D", SWT.MOD1 | 'D', null, actions, "doMenuFileDetail");

            SWTMenuUtils.addSeparator(menuFile);

            createMenuFileMessageWindowClose(null, menuFile, true);
        }

        private void createMenuEdit() {
            Menu menu = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMessageWindow.menu.edit"));

            // The edit menu becomes read-only whenever the text box is not editable, which is the
            // case for received messages.
            createMenuItemsForEdit(menu, !textBox.getEditable());
        }

        private void createMenuView() {
            Menu menuView = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMessageWindow.menu.view"));

            createMenuViewChangeStyle(menuView, 0);

            SWTMenuUtils.addSeparator(menuView);

            createMenuViewTransparency(menuView, true);

            SWTMenuUtils.addSeparator(menuView);

            SWTMenuUtils.addMenuItem(menuView, mm.get("SWTMessageWindow.menu.view.expandWindowSize"), "Ctrl+;", SWT.MOD1 | ';', null, actions, "doMenuViewExpandWindowSize");
            SWTMenuUtils.addMenuItem(menuView, mm.get("SWTMessageWindow.menu.view.reduceWindowSize"), "Ctrl+-", SWT.MOD1 | '-', null, actions, "doMenuViewReduceWindowSize");
            SWTMenuUtils.addMenuItem(menuView, mm.get("SWTMessageWindow.menu.view.expandVertically"), "Ctrl+:", SWT.MOD1 | ':', null, actions, "doMenuViewExpandVertical");
            SWTMenuUtils.addMenuItem(menuView, mm.get("SWTMessageWindow.menu.view.fitContent"), "Ctrl+@", SWT.MOD1 | '@', null, actions, "doMenuViewFitContent");
            SWTMenuUtils.addMenuItem(menuView, mm.get("SWTMessageWindow.menu.view.fitVertically"), "Ctrl+Shift+@", SWT.MOD1 | SWT.MOD2 | '@', null, actions, "doMenuViewFitContentHeight");

            SWTMenuUtils.addSeparator(menuView);

            SWTMenuUtils.addMenuItemRadio(menuView, mm.get("SWTMessageWindow.menu.view.normalWindowMode"), "Ctrl+Shift+L", SWT.MOD1 | SWT.MOD2 | 'L', null, actions, "doMenuViewModeDefault", (message.windowMode == 0));
            SWTMenuUtils.addMenuItemRadio(menuView, mm.get("SWTMessageWindow.menu.view.independentWindowMode"), "Ctrl+Shift+O", SWT.MOD1 | SWT.MOD2 | 'O', null, actions, "doMenuViewModeIndependent", (message.windowMode == 1));

            // Always-on-top items are not offered on the gtk platform.
            if (!SWT.getPlatform().equals("gtk")) {
                SWTMenuUtils.addMenuItemRadio(menuView, mm.get("SWTMessageWindow.menu.view.alwaysOnTop"), "Ctrl+Shift+K", SWT.MOD1 | SWT.MOD2 | 'K', null, actions, "doMenuViewModeOnTop", (message.windowMode == 2));
            }

            SWTMenuUtils.addSeparator(menuView);

            SWTMenuUtils.addMenuItem(menuView, mm.get("SWTMessageWindow.menu.view.hideOther"), "Ctrl+Alt+H", SWT.MOD1 | SWT.MOD3 | 'H', null, actions, "doMenuViewHideOthers");

            if (!SWT.getPlatform().equals("gtk")) {
                SWTMenuUtils.addMenuItem(menuView, mm.get("SWTMessageWindow.menu.view.hideOtherAndAlwaysOnTop"), "Shift+Alt+H", SWT.MOD2 | SWT.MOD3 | 'H', null, actions, "doMenuViewHideOthersAndOnTop");
            }
        }

        private void createMenuItemsForEdit(Menu menu, boolean readOnly) {
            int redoShortcut;

            // Redo is Cmd+Shift+Z on Mac OS X and Ctrl+Y elsewhere. The label text stays "Ctrl+Y"
            // in both cases.
            if (Os.isMacOSX()) {
                redoShortcut = SWT.MOD1 | SWT.MOD2 | 'Z';
            } else {
                redoShortcut = SWT.MOD1 | 'Y';
            }

            MenuItem tmp;

            tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.edit.undo"), "Ctrl+Z", SWT.MOD1 | 'Z', null, actions, "doMenuEditUndo");
            tmp.setEnabled(!readOnly);

            tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.edit.redo"), "Ctrl+Y", redoShortcut, null, actions, "doMenuEditRedo");
            tmp.setEnabled(!readOnly);

            SWTMenuUtils.addSeparator(menu);

            tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.edit.cut"), "Ctrl+X", SWT.MOD1 | 'X', null, actions, "doMenuEditCut");
            setEditMenuItemEnabled(tmp, readOnly, null);

            tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.edit.copy"), "Ctrl+C", SWT.MOD1 | 'C', null, actions, "doMenuEditCopy");
            // Copy follows the text selection even in read-only mode, because reading text still
            // allows copying it.
            TextSelectionMenuItemEnabler.register(textBox, tmp);

            tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.edit.paste"), "Ctrl+V", SWT.MOD1 | 'V', null, actions, "doMenuEditPaste");
            tmp.setEnabled(!readOnly);

            tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.quoteClipboard"), "Ctrl+Shift+B", SWT.MOD1 | SWT.MOD2 | 'B', null, actions, "doMenuFileQuoteClipboard");
            setEditMenuItemEnabled(tmp, readOnly, ClipboardMenuItemEnabler.PURE_TEXT);

            tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.edit.pasteImage"), "Ctrl+Alt+I", SWT.MOD1 | SWT.MOD3 | 'I', null, actions, "doMenuEditPasteImage");
            setEditMenuItemEnabled(tmp, readOnly, ClipboardMenuItemEnabler.IMAGE);

            tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.edit.pasteText"), "Ctrl+Alt+T", SWT.MOD1 | SWT.MOD3 | 'T', null, actions, "doMenuEditPasteAsText");
            setEditMenuItemEnabled(tmp, readOnly, ClipboardMenuItemEnabler.TEXT);

            tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.edit.pasteAsAttachment"), "Ctrl+Shift+V", SWT.MOD1 | SWT.MOD2 | 'V', null, actions, "doMenuEditPasteAsAttachment");
            setEditMenuItemEnabled(tmp, readOnly, ClipboardMenuItemEnabler.ATTACHMENT);

            // Delete has accelerator 0, so the label only shows the key and the Delete key itself
            // is handled by the focused widget.
            tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.edit.delete"), "Delete", 0, null, actions, "doMenuEditDelete");
            setEditMenuItemEnabled(tmp, readOnly, null);

            createMenuItemsForEditEtc(menu, true);
        }

        /**
         * In read-only mode the item is disabled for good. Otherwise a null transfer list ties it
         * to the text selection, and a non-null list ties it to what the clipboard holds.
         */
        private void setEditMenuItemEnabled(MenuItem item, boolean readOnly, Transfer[] trs) {
            if (readOnly) {
                item.setEnabled(false);
            } else {
                if (trs == null) {
                    TextSelectionMenuItemEnabler.register(textBox, item);
                } else {
                    ClipboardMenuItemEnabler.register(item, trs);
                }
            }
        }
    }
}
