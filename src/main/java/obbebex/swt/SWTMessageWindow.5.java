package obbebex.swt;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import jp.selnolio.logging.Logger;
import jp.selnolio.swt.undo.TextUndoCommand;
import jp.selnolio.swt.undo.UndoStack;
import jp.selnolio.swt.util.ClipboardMenuItemEnabler;
import jp.selnolio.swt.util.CocoaMenuDetectSuppressor;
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
import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.Attachment;
import obbebex.DownloadListener;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.SendingResultListener;

public class SWTMessageWindow implements SendingResultListener, DownloadListener, TransparencySetter {
    private static final Logger logger;
    private static final MessageMap mm;

    private MessengerFacade facade;

    private SWTMainWindow main;

    private AppPreferences pref;

    private ImageProvider img;

    private Message message;

    private Style currentStyle;

    private MessageLogger msgLogger;

    private Actions actions = new Actions();

    /**
     * One presentation of a message window, switched through currentStyle.
     */
    interface Style {
        void create(Rectangle rect);

        void dispose(boolean dispose);

        boolean isDisposed();

        void synchMessage();

        void setVisible(boolean visible);

        boolean hasShell(Shell shell);

        void setEnabled(boolean enabled);

        Shell getShell();

        void activate();
    }

    /**
     * The style that shows the message text above a tray of attachment icons, separated by a sash.
     */
    class OpenStyle implements Style, DownloadListener, Renamable, Listener {
        Shell shell;

        private SashForm sashForm;

        private StyledText textBox;

        private LabeledIconTray iconTray;

        private StyleRange[] selectedStyles;

        private boolean selected;

        /**
         * Records undo commands from the text box before each edit is applied.
         */
        private final class TextBoxVerifyListener extends SelectionAdapter implements VerifyListener,
                TextChangeListener, VerifyKeyListener {
            public void verifyKey(VerifyEvent ev) {
                // A modified key pressed during IME composition is swallowed, so a shortcut cannot
                // act on text that is still being composed.
                if ((ev.stateMask & SWT.MODIFIER_MASK) != 0) {
                    if (SWTUtils.isIMEEditing(ev.widget)) {
                        ev.doit = false;
                    }
                }
            }

            public void verifyText(VerifyEvent ev) {
                if (!(ev.widget instanceof StyledText)) {
                    return;
                }
                StyledText widget = (StyledText) ev.widget;

                // A paste (more than one character) or a single typed CR or LF is normalized to
                // the widget's line delimiter. Other single characters are passed through
                // unchanged.
                if (ev.text.length() > 1 || ev.text.equals("\r") || ev.text.equals("\n")) {
                    String ln = widget.getLineDelimiter();
                    ev.text = Tool.convertLineDelimiter(ev.text, ln);
                }

                UndoStack stack = getUndoStack(false, false);
                // While the undo stack is replaying a command, edits must not be recorded again.
                // Otherwise the replay would push its own change back onto the stack.
                if (stack.underOperation) {
                    return;
                }
                TextUndoCommand cmd = new TextUndoCommand();
                cmd.offset = ev.start;
                if (ev.start != ev.end) {
                    // StyledText.getText takes an inclusive end offset, so end - 1 covers exactly
                    // the replaced range. For example, start 3 and end 6 yields the characters at
                    // 3, 4 and 5. This only runs when start != end, because otherwise end - 1
                    // would fall before start.
                    cmd.replaced = widget.getText(ev.start, ev.end - 1);

                    // U+FFFC marks an inline image embedded in the text
                    for (int i = cmd.replaced.indexOf('\uFFFC'); i != -1; i = cmd.replaced
                            .indexOf('\uFFFC', i + 1)) {
                        StyleRange style = widget.getStyleRangeAtOffset(ev.start + i);
                        Attachment att = disposeAttachedImage(style, true);
                        if (att != null) {
                            att.setPlatformIndex(ev.start + i);
                            cmd.addReplacedObject(att);
                        }
                    }
                } else {
                    cmd.replaced = "";
                }
                cmd.inserted = ev.text;
                stack.push(cmd, false);
            }

            public void widgetSelected(SelectionEvent ev) {
                // For a selection event, x is the start and y is the end. The length is y - x, and
                // a selection counts as present only when it is non-empty.
                registerSelection(ev.x != ev.y, ev.x, ev.y - ev.x);
            }

            public void textChanging(TextChangingEvent ev) {
                int compOffset = textBox.getIME().getCompositionOffset();
                // This handles only an IME composition that replaces a registered selection. It
                // records the removal as its own command with an empty insertion, using the image
                // styles captured when the selection was made.
                if (compOffset < 0 || !selected || ev.newCharCount <= 0 || ev.replaceCharCount <= 0) {
                    return;
                }
                UndoStack stack = getUndoStack(false, false);
                if (stack.underOperation) {
                    return;
                }
                TextUndoCommand cmd = new TextUndoCommand();
                cmd.offset = ev.start;
                cmd.replaced = textBox.getTextRange(ev.start, ev.replaceCharCount);
                cmd.inserted = "";
                if (selectedStyles != null && selectedStyles.length > 0) {
                    for (int i = 0; i < selectedStyles.length; i++) {
                        Attachment att = disposeAttachedImage(selectedStyles[i], true);
                        if (att != null) {
                            cmd.addReplacedObject(att);
                        }
                    }
                }
                stack.push(cmd, false);
                // The selection is cleared so the same removal is not recorded a second time.
                registerSelection(false, 0, 0);
            }

            public void textChanged(TextChangedEvent ev) {
            }

            public void textSet(TextChangedEvent ev) {
            }
        }

        private final class AttachmentReceiver extends DropTargetAdapter {
            public void drop(DropTargetEvent event) {
                // No data means nothing usable was dropped, so the drop is rejected.
                if (event.data == null) {
                    event.detail = DND.DROP_NONE;
                    return;
                }

                if (event.data instanceof String[]) {
                    String[] paths = (String[]) event.data;
                    boolean inline = true;
                    // The inline-image question is asked only while no tray exists, and at most
                    // once per drop, on the first existing image file. With a tray present, inline
                    // stays true and no question is asked.
                    if (iconTray == null) {
                        for (int i = 0; i < paths.length; i++) {
                            if (isSupportedExtention(paths[i]) && new File(paths[i]).isFile()) {
                                String title = mm.get("SWTMessageWindow.droppedImage.title");
                                String msg = mm.get("SWTMessageWindow.droppedImage.msg");
                                inline = SWTUtils.showConfirm(shell, title, msg);
                                break;
                            }
                        }
                    }

                    for (int i = 0; i < paths.length; i++) {
                        try {
                            // An existing image file dropped on a StyledText is inlined at the
                            // caret and skips addAttachment. Other files, and images that fail to
                            // load, fall through to become attachments.
                            if (inline && isSupportedExtention(paths[i])) {
                                File file = new File(paths[i]);
                                if (file.isFile() && event.widget instanceof DropTarget) {
                                    DropTarget target = (DropTarget) event.widget;
                                    if (target.getControl() instanceof StyledText) {
                                        StyledText text = (StyledText) target.getControl();
                                        Point p = text.getSelection();
                                        setInlineImageWithUndo(null, p.x, null, file.getAbsolutePath(), true,
                                                p.x + 1);
                                        continue;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            logger.warn(new StringBuffer("Failed to load an image:").append(paths[i]).toString(), e);
                        }
                        addAttachment(paths[i]);
                        // The tray is checked again after addAttachment because that call may have
                        // created it. Layout stays suppressed until every path in the drop is
                        // handled.
                        if (iconTray == null) {
                            StringBuffer buf = new StringBuffer("iconTray was not generated. path=");
                            Tool.dumpCharCode(buf, paths[i]);
                            logger.warn(buf);
                        } else {
                            iconTray.setSuppressLayout(true);
                        }
                    }
                    if (iconTray != null)
                        iconTray.setSuppressLayout(false);
                }
            }
        }

        private void setDragSource() {
            // Attachments can only be moved out of the tray, as files.
            DragSource source = new DragSource(iconTray, DND.DROP_MOVE);
            source.setTransfer(new Transfer[] {FileTransfer.getInstance()});
            source.addDragListener(new AttachmentServer());
        }

        private final class AttachmentServer implements DragSourceListener {
            public void dragStart(DragSourceEvent event) {
                event.doit = true;
            }

            public void dragSetData(DragSourceEvent event) {
                // Tray indices map by position onto message.attachments. The set collapses
                // duplicate local paths, and an empty selection cancels the drag.
                int[] indices = iconTray.getSelectionIndices();
                HashSet set = new HashSet(indices.length);
                for (int i = 0; i < indices.length; i++) {
                    Attachment a = (Attachment) message.attachments.get(indices[i]);
                    set.add(a.localPath);
                }

                if (set.isEmpty()) {
                    event.doit = false;
                } else {
                    event.data = set.toArray(new String[set.size()]);
                }
            }

            public void dragFinished(DragSourceEvent event) {
                UndoStack stack = getUndoStack(false, true);
                try {
                    if (event.detail == DND.DROP_MOVE) {
                        int[] indices = iconTray.getSelectionIndices();
                        iconTray.remove(indices);
                        // Attachments are removed from the highest index down so lower indices
                        // stay valid. For indices [1, 3], 3 is removed before 1.
                        for (int i = indices.length - 1; i >= 0; i--) {
                            Attachment attach = message.removeAttachment(indices[i]);
                            deleteInlineAttachment(attach, false);
                        }
                        iconTray.layout();
                    } else {
                        logger.debug(new StringBuffer("dragFinished:event.detail=").append(event.detail).toString());
                    }
                } finally {
                    if (stack != null && event.detail != DND.DROP_NONE) {
                        stack.clear();
                    }
                }
            }
        }

        private final class IconOpener extends SelectionAdapter {
            public void widgetSelected(SelectionEvent event) {
                LabeledIconItem item = (LabeledIconItem) event.item;
                int number = iconTray.indexOf(item);
                Attachment att = (Attachment) message.attachments.get(number);

                // A click with no modifier opens the file, and Shift alone opens its parent
                // folder. Any other modifier does nothing.
                if (event.stateMask == 0) {
                    openIconItem(att);

                } else if (event.stateMask == SWT.MOD2) {
                    openIconItemParent(att);
                }
            }
        }

        private void setIconTrayShortcutForSend() {
            iconTray.getComposite().addKeyListener(new IconTrayShortcutAction());
        }

        private final class IconTrayShortcutAction extends KeyAdapter {
            public void keyPressed(KeyEvent event) {
                if (event.keyCode == SWT.BS || event.keyCode == SWT.DEL) {
                    deleteSelectedItem();
                }
            }
        }

        private final class ButtonItemClicked extends SelectionAdapter {
            public void widgetSelected(SelectionEvent event) {
                LabeledIconItem item = (LabeledIconItem) event.item;
                // This assumes the current style is an OpenStyle; any other style fails the cast.
                OpenStyle style = (OpenStyle) currentStyle;
                int number = style.iconTray.indexOf(item);
                Attachment att = (Attachment) message.attachments.get(number);

                // A status of -1 or above counts as a transfer that can be cancelled. Any lower
                // value starts a download instead.
                if (att.status >= -1L) {
                    suspend(item, att);

                } else {
                    actions.download(item, att);
                }
            }

            private void suspend(LabeledIconItem item, Attachment att) {
                item.setEnabled(false);
                facade.cancelDownload(message.launchId, att);
            }
        }

        private SashForm createSashForm() {
            final SashForm sashForm = new SashForm(shell, SWT.VERTICAL);
            sashForm.setLayout(new FillLayout());
            return sashForm;
        }

        private void createPopupMenuForTray(boolean send) {
            Menu popup = new Menu(shell, SWT.POP_UP);
            createMenuItemsForTrayItem(popup, false, send);
            iconTray.setItemMenu(popup);
            iconTray.getComposite().setMenu(createMenuItemsForTray(send));
            CocoaMenuDetectSuppressor.install(iconTray.getComposite());
        }

        private void createMenuItemsForEditEtc(Menu menu, boolean addOpenSelectionAsPath) {
            SWTMenuUtils.addSeparator(menu);
            if (addOpenSelectionAsPath) {
                MenuItem pathMenuItem = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.openAsPath"),
                        "Ctrl+E", SWT.MOD1 | 'E', null, actions, "doMenuFileOpenSelectionAsPath");
                TextSelectionMenuItemEnabler.register(textBox, pathMenuItem);
            }
            SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.selectAll"), "Ctrl+A", SWT.MOD1 | 'A',
                    null, actions, "doMenuFileSelectAll");
        }

        private void createMenuItemsForTrayItem(Menu menu, boolean addSeparator, boolean send) {
            if (addSeparator) {
                SWTMenuUtils.addSeparator(menu);
            }
            List items = new ArrayList();
            items.add(SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.open"), "Enter", 0, null,
                    actions, "doPopupTrayOpenIconItem"));
            if (Os.isMacOSX()) {
                int[] vers = Os.getOsVersion();
                // Quick Look needs Mac OS X 10.5 or later
                if (vers.length >= 2 && (vers[0] > 10 || (vers[0] == 10 && vers[1] >= 5))) {
                    items.add(SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.quickLook"), "",
                            SWT.MOD1 | 'Y', null, actions, "doMenuFileQuickLook", false));
                }
            }
            final MenuItem editImage = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.editImage"),
                    "", 0, null, actions, "doPopupTrayEditImageIconItem");
            // Edit Image is enabled only when a graphic editor is configured and the selected
            // attachment is an image file. It is restored to enabled once the menu closes.
            menu.addMenuListener(new MenuListener() {
                public void menuShown(MenuEvent e) {
                    String editor = pref.getGraphicEditor();
                    if (editor != null && editor.length() != 0) {
                        String path = SWTMessageWindow.this.getSelectedAttachmentPath();
                        editImage.setEnabled(Tool.isImageFile(path));
                        return;
                    }
                    editImage.setEnabled(false);
                }

                public void menuHidden(MenuEvent e) {
                    editImage.setEnabled(true);
                }
            });
            items.add(SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.openParentFolder"),
                    "Shift+Enter", 0, null, actions, "doPopupTrayOpenParentFolder"));
            SWTMenuUtils.addSeparator(menu);
            if (send) {
                items.add(SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.releaseAttachment"),
                        "Delete", 0, null, actions, "doPopupTrayDeleteItem"));
            } else {
                items.add(SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.popup.deleteAttachment"), "Delete",
                        0, null, actions, "doPopupTrayDeleteItem"));
            }
            SWTMenuUtils.addSeparator(menu);
            items.add(SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.renameAttachment"), "F2",
                    SWT.F2, null, actions, "doMenuFileRename"));
            final List trayItems = items;
            menu.addMenuListener(new MenuAdapter() {
                public void menuShown(MenuEvent e) {
                    // A selection index of -1 means no item is selected, so the tray item commands
                    // are disabled.
                    boolean enabled = message.hasAttachment() && iconTray.getSelectionIndex() != -1;
                    SWTMenuUtils.setEnabled(trayItems, enabled);
                }

                public void menuHidden(MenuEvent e) {
                    SWTMenuUtils.setEnabled(trayItems, true);
                }
            });
        }

        private Menu createMenuItemsForTray(boolean send) {
            Menu popup = new Menu(shell, SWT.POP_UP);
            createMenuItemsForAttachment(popup, false, send);
            createMenuItemsForEditEtc(popup, false);
            return popup;
        }

        private void createMenuItemsForAttachment(Menu menu, boolean addSeparator, boolean send) {
            if (addSeparator) {
                SWTMenuUtils.addSeparator(menu);
            }
            if (send) {
                SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.attachFile"), "Ctrl+T",
                        SWT.MOD1 | 'T', img.getImage("white.gif"), actions, "doMenuFileAttachFile");
                SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.attachFolder"), "Ctrl+Shift+T",
                        SWT.MOD1 | SWT.MOD2 | 'T', img.getImage("folder.gif"), actions, "doMenuFileAttachFolder");
                MenuItem tmp = SWTMenuUtils.addMenuItem(menu,
                        mm.get("SWTMessageWindow.menu.file.attachImageInClipboard"), "Shift+Alt+I",
                        SWT.MOD2 | SWT.MOD3 | 'I', img.getImage("white.gif"), actions,
                        "doMenuFileAttachClipboardImage");
                ClipboardMenuItemEnabler.register(tmp, ClipboardMenuItemEnabler.IMAGE);
                tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.attachTextInClipboard"),
                        "Shift+Alt+T", SWT.MOD2 | SWT.MOD3 | 'T', img.getImage("white.gif"), actions,
                        "doMenuFileAttachClipboardText");
                ClipboardMenuItemEnabler.register(tmp, ClipboardMenuItemEnabler.PURE_TEXT);
                tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.attachFileInClipboard"),
                        "Shift+Alt+F", SWT.MOD2 | SWT.MOD3 | 'F', img.getImage("white.gif"), actions,
                        "doMenuFileAttachClipboardFile");
                ClipboardMenuItemEnabler.register(tmp, ClipboardMenuItemEnabler.FILE);
            } else {
                final MenuItem saveAll = SWTMenuUtils.addMenuItem(menu,
                        mm.get("SWTMessageWindow.popup.saveAllAttachments"), "Ctrl+Shift+S",
                        SWT.MOD1 | SWT.MOD2 | 'S', null, actions, "doPopupTraySaveAllAttachments");
                menu.addMenuListener(new MenuListener() {
                    public void menuShown(MenuEvent e) {
                        // Save All is enabled only while the message has attachments. It is
                        // re-enabled when the menu closes.
                        saveAll.setEnabled(message.hasAttachment());
                    }

                    public void menuHidden(MenuEvent e) {
                        saveAll.setEnabled(true);
                    }
                });
            }
        }

        private void setDownloadListener() {
            if (!message.hasAttachment())
                return;

            // Every attachment reports download progress to this style.
            for (Iterator itr = message.attachments.iterator(); itr.hasNext();) {
                Attachment a = (Attachment) itr.next();
                a.listener = this;
            }
        }

        boolean isSendableMessage() {
            // Empty text blocks sending only when the preference is set. Whitespace-only text
            // still counts as content.
            if (!pref.getNeverSendEmptyMessage())
                return true;
            String s = textBox.getText();
            if (s == null || s.length() == 0)
                return false;
            return true;
        }

        private SWTMessageWindow getReplyWindow(boolean quote) {
            String quotation = null;
            if (quote) {
                quotation = pref.getQuoteString();
            }
            boolean moveCursorToLast = pref.getMoveCursorToLast();
            // The cursor-to-last preference is passed negated to createReplyMessage. The new
            // window moves the cursor only when quoting is also on.
            Message reply = message.createReplyMessage(quotation, !moveCursorToLast);
            return openNewMessageWindow(main, pref, facade, msgLogger, reply, quote && moveCursorToLast,
                    false);
        }

        private void moveCursorToLast() {
            int last = textBox.getText().length() + 1;
            textBox.setSelection(last);
            textBox.showSelection();
        }

        private void setDropTarget(AttachmentReceiver receiver, Control swtObj) {
            // Both the text box and the tray accept file drops through the same receiver.
            DropTarget dt = new DropTarget(swtObj, DND.DROP_DEFAULT | DND.DROP_MOVE);
            dt.setTransfer(new Transfer[] {FileTransfer.getInstance()});
            dt.addDropListener(receiver);
        }

        private void setSashFormWeight() {
            // A stored ratio is used only if it has exactly two weights. Otherwise the tray gets
            // 45 px of the shell height, or half the shell if it is 45 px or less. For example, a
            // height of 400 gives {355, 45} and a height of 30 gives {15, 15}.
            if (message.trayRatio == null || message.trayRatio.length != 2) {
                int height = shell.getSize().y;
                int TRAY_HEIGHT = 45;
                if (height <= TRAY_HEIGHT) {
                    TRAY_HEIGHT = height / 2;
                }

                sashForm.setWeights(new int[] {height - TRAY_HEIGHT, TRAY_HEIGHT});
            } else {
                sashForm.setWeights(message.trayRatio);
            }
        }
    }
}
