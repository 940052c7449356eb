package obbebex.swt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import jp.selnolio.graphics.DibImage;
import jp.selnolio.graphics.WindowsMetafile;
import jp.selnolio.logging.Logger;
import jp.selnolio.rtf.RTFParser;
import jp.selnolio.swt.dnd.DibTransfer;
import jp.selnolio.swt.dnd.PNGTransfer;
import jp.selnolio.swt.dnd.PrivateDataTransfer;
import jp.selnolio.swt.undo.TextUndoCommand;
import jp.selnolio.swt.undo.UndoStack;
import jp.selnolio.swt.util.ClipboardMenuItemEnabler;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.Attachment;
import obbebex.DownloadListener;
import obbebex.Message;
import obbebex.SendingResultListener;
import obbebex.UniqueMember;

/**
 * Window that shows a message.
 */
public class SWTMessageWindow implements SendingResultListener, DownloadListener, TransparencySetter {
    private static final Logger logger;
    private static final MessageMap mm;

    private static TextUndoCommand internalClipboard;
    private SWTMainWindow main;
    private AppPreferences pref;
    private ImageProvider img;
    private Message message;

    private Actions actions = new Actions();

    interface Style {
        void create(Rectangle bounds);

        void dispose(boolean toChangeStyle);

        boolean isDisposed();

        void synchMessage();

        void setVisible(boolean visible);

        boolean hasShell(Shell shell);

        void setEnabled(boolean enabled);

        Shell getShell();

        void activate();
    }

    class OpenStyle implements Style, DownloadListener, Renamable, Listener {
        Shell shell;
        private StyledText textBox;
        private Menu menuFileSendToRegisteredArm;

        private void addTransferForRTF(StyledText field, Point range, String text, List transfers, List dataList) {
            // A lone object replacement character is offered as an image instead.
            if (text.equals("\uFFFC")) {
                return;
            }

            StringBuffer rtf = new StringBuffer("{\\rtf1\\ansi ");
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\uFFFC') {
                    // The lookup reads the static internalClipboard, so it finds this copy's
                    // images only if addTransferForPrivateData has already run for the same range.
                    // Index i counts from the start of the copied text, which is the same base the
                    // platform indexes were stored with.
                    Attachment att = findAttachmentInTextUndoCommand(internalClipboard, i);
                    if (att == null) {
                        // A replacement character with no recorded attachment is copied through as
                        // it is.
                        rtf.append(c);
                    }
                    else {
                        // PNG picture for readers that understand it, WMF fallback for the others.
                        rtf.append('{');
                        rtf.append("{\\*\\shppict");
                        ImageData img = (ImageData) att.data;
                        byte[] pngBytes = getImageBytes(SWT.IMAGE_PNG, img);
                        writeRTFPicture(rtf, i, "\\pngblip", img, pngBytes);
                        rtf.append('}');
                        rtf.append("{\\nonshppict");
                        byte[] dibBytes = getImageBytes(SWT.IMAGE_BMP, img);
                        DibImage dib = new DibImage(dibBytes);
                        // BMP bytes are wrapped in a metafile for readers without PNG support.
                        byte[] wmfBytes = WindowsMetafile.wrapDibImage(dib);
                        writeRTFPicture(rtf, i, "\\wmetafile8", img, wmfBytes);
                        rtf.append('}');
                        rtf.append('}');
                    }
                }
                else if (c != '\r' && c != '\n') {
                    rtf.append("\\u").append((int) c).append("  ");
                }
                else {
                    // CR LF collapses to one paragraph mark. A lone CR or LF also yields one.
                    if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                    rtf.append("\\par ");
                }
            }
            rtf.append('}');
            transfers.add(RTFTransfer.getInstance());
            dataList.add(rtf.toString());
        }

        private byte[] getImageBytes(int imgType, ImageData img) {
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[] {
                img
            };
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            loader.save(os, imgType);
            byte[] pngBytes = os.toByteArray();
            return pngBytes;
        }

        private void writeRTFPicture(StringBuffer rtf, int i, String pictType, ImageData imageData, byte[] imageBytes) {
            rtf.append("{\\pict");
            rtf.append("\\picw");
            // Size is given both in logical units and, as the goal size, in twips.
            rtf.append(Tool.pixelToLogicalUnit(imageData.width));
            rtf.append("\\pich");
            rtf.append(Tool.pixelToLogicalUnit(imageData.height));
            rtf.append("\\picwgoal");
            rtf.append(Tool.pixelToTwip(imageData.width));
            rtf.append("\\pichgoal");
            rtf.append(Tool.pixelToTwip(imageData.height));
            rtf.append(pictType);
            // The tag is the negated character index, so the PNG and the WMF form of the same
            // picture share a tag. pasteRTF relies on that shared tag to import only one of them.
            rtf.append("\\bliptag-").append(i).append(' ');
            rtf.append(Tool.bytesToHexString(imageBytes));
            rtf.append('}');
        }

        private void addTransferForImage(StyledText field, Point range, String text, List transfers, List dataList) {
            // Image formats are offered only when the selection is exactly one placeholder whose
            // style carries an Image attachment. PNG and the platform image format receive the
            // same data.
            if (text.equals("\uFFFC")) {
                StyleRange style = field.getStyleRangeAtOffset(range.x);
                if (style != null && style.data instanceof Attachment) {
                    Attachment att = (Attachment) style.data;
                    if (att.data instanceof Image) {
                        ImageData data = ((Image) att.data).getImageData();
                        transfers.add(PNGTransfer.getInstance());
                        dataList.add(data);
                        transfers.add(ImageTransfer.getInstance());
                        dataList.add(data);
                    }
                }
            }
        }

        private void addTransferForPrivateData(StyledText field, Point range, String text, List transfers,
                List dataList) {
            // This static field is shared by all windows, and every copy replaces it. Only the
            // most recent copy can be pasted as private data.
            internalClipboard = new TextUndoCommand();
            internalClipboard.inserted = text;
            StyleRange[] styles = field.getStyleRanges(range.x, range.y);
            for (int i = 0; i < styles.length; i++) {
                if (styles[i].data instanceof Attachment) {
                    Attachment attachment = (Attachment) styles[i].data;
                    Attachment att = attachment.duplicate(false);
                    // The copy keeps device-independent ImageData rather than the Image handle.
                    att.data = ((Image) att.data).getImageData();
                    // platform index relative to the start of the copied range
                    att.setPlatformIndex(styles[i].start - range.x);
                    internalClipboard.addInsertedObject(att);
                }
            }
            transfers.add(PrivateDataTransfer.getInstance());
            // Only a hash goes onto the system clipboard. pastePrivateData compares it with
            // internalClipboard, so a later copy by another program makes the private data stale.
            dataList.add(internalClipboard.hashCodeAsInteger());
        }

        private Attachment findAttachmentInTextUndoCommand(TextUndoCommand undo, int platformIndex) {
            for (int i = 0; i < undo.insertedObjects.size(); i++) {
                Attachment att = (Attachment) undo.insertedObjects.get(i);
                if (att.getPlatformIndex() == platformIndex) {
                    return att;
                }
            }
            return null;
        }

        /**
         * Callers have already inserted the U+FFFC placeholder at platformIndex. Data and local
         * path replace the attachment's values only when non-null, and a negative caretOffset
         * leaves the caret where it is.
         */
        private void setInlineImageWithUndo(Attachment copied, int platformIndex, ImageData imageData, String localPath,
                boolean insertPlaceholder, int caretOffset) throws IOException {
            Attachment att;
            if (copied == null) {
                att = new Attachment();
            }
            else {
                att = copied;
            }
            att.type = 3;
            att.setPlatformIndex(platformIndex);
            if (localPath != null) {
                att.localPath = localPath;
            }
            if (imageData != null) {
                att.data = imageData;
            }
            loadAttachmentImage(att);
            setInlineImage(att, null, platformIndex, insertPlaceholder);
            // Only file-backed images are added to the attachment list.
            if (att.localPath != null) {
                addAttachment(att);
            }
            UndoStack stack = getUndoStack(true, false);
            // The image is attached to the last undo entry, so the placeholder edit must be the
            // most recent change on the stack.
            stack.addInsertedObjectToLast(att, true);
            if (caretOffset >= 0) {
                textBox.setCaretOffset(caretOffset);
            }
        }

        /**
         * Pastes from the clipboard.
         * 
         * @param asAttachment
         *            set to true if you want it as attachment, false if you want to
         *            paste as inlined data.
         * @param pasteType
         *            0: any, 1: text, 2: image, 3: file, 4: quoted text.
         */
        public void paste(boolean asAttachment, int pasteType) {
            // A read-only text box ignores every paste.
            if (!textBox.getEditable()) {
                return;
            }

            Clipboard clip = null;
            try {
                clip = new Clipboard(Display.getDefault());
                switch (pasteType) {
                case 0:
                    // The order sets precedence: this program's own copies first so inline images
                    // survive, then files, images and RTF, with plain text last. Each method
                    // returns false only when its format is absent, which lets the next one run.
                    if (!(pastePrivateData(clip, asAttachment) || pasteFile(clip, asAttachment) || pasteImage(clip, asAttachment) || pasteRTF(clip, asAttachment) || pasteText(clip, asAttachment))) {
                        return;
                    }
                    break;
                case 1:
                    // When not attaching, file paths can be pasted as text if there is no text on
                    // the clipboard.
                    if (!(pasteText(clip, asAttachment) || (!asAttachment && pasteFilePath(clip, false)))) {
                        return;
                    }
                    break;
                case 2:
                    if (!pasteImage(clip, asAttachment)) {
                        return;
                    }
                    break;
                case 3:
                    if (!pasteFile(clip, asAttachment)) {
                        return;
                    }
                    break;
                case 4:
                    // Quoted text always returns here. The finally block still disposes the
                    // clipboard.
                    pasteQuotedText(clip);
                    return;
                default:
                    logger.warn("Invalid pasteType: " + pasteType);
                    return;
                }
            }
            finally {
                if (clip != null) {
                    clip.dispose();
                }
            }
        }

        private void pasteQuotedText(Clipboard clip) {
            String text = SWTUtils.getClipboardText(clip);
            // A missing clipboard text is quoted as an empty string.
            if (text == null) {
                text = "";
            }
            String quoted = Tool.getQuotedText(text, pref.getQuoteString(), false);
            textBox.insert(quoted);
            textBox.setCaretOffset(textBox.getCaretOffset() + quoted.length());
        }

        private boolean pastePrivateData(Clipboard clip, boolean asAttachment) {
            Integer hashCode = (Integer) clip.getContents(PrivateDataTransfer.getInstance());
            // If the hash is absent or differs, the clipboard no longer holds this program's last
            // copy, so the other formats are tried instead.
            if (hashCode == null || internalClipboard == null || hashCode.intValue() != internalClipboard.hashCode()) {
                return false;
            }

            getUndoStack(true, false);
            TextUndoCommand content = internalClipboard;
            Point r = textBox.getSelectionRange();
            textBox.replaceTextRange(r.x, r.y, content.inserted);
            if (content.insertedObjects != null) {
                for (int i = 0; i < content.insertedObjects.size(); i++) {
                    Attachment attachment = (Attachment) content.insertedObjects.get(i);
                    // The stored attachment is duplicated so that internalClipboard stays intact
                    // for repeated pastes.
                    Attachment att = attachment.duplicate(false);
                    // Stored indexes are relative to the copied range, so the selection start is
                    // added back. For example, an image copied at offset 2 and pasted at offset 10
                    // lands at offset 12.
                    int platformIndex = r.x + att.getPlatformIndex();
                    try {
                        setInlineImageWithUndo(att, platformIndex, null, null, false, -1);
                    }
                    catch (IOException e) {
                        logger.error("Could not load image.", e);
                    }
                }
            }
            textBox.setCaretOffset(r.x + content.inserted.length());
            return true;
        }

        private boolean pasteFile(Clipboard clip, boolean asAttachment) {
            String[] files = (String[]) clip.getContents(FileTransfer.getInstance());
            if (files == null) {
                return false;
            }

            for (int i = 0; i < files.length; i++) {
                // Only supported image files are inlined. All other files become attachments, and
                // a failure to load one file does not stop the loop.
                if (!asAttachment && isSupportedExtention(files[i])) {
                    getUndoStack(true, false);
                    Point r = textBox.getSelectionRange();
                    // A placeholder replaces the selection. The image is bound to it at r.x, and
                    // the caret ends just after it at r.x + 1.
                    textBox.replaceTextRange(r.x, r.y, "\uFFFC");
                    try {
                        setInlineImageWithUndo(null, r.x, null, files[i], false, r.x + 1);
                    }
                    catch (IOException e) {
                        String msg = mm.get("SWTMessageWindow.menu.edit.paste.failedToLoadImage", new Object[] {
                            files[i]
                        });
                        SWTUtils.showError(getShell(), msg);
                    }
                }
                else {
                    addAttachment(files[i]);
                }
            }
            return true;
        }

        private boolean pasteImage(Clipboard clip, boolean asAttachment) {
            try {
                // The first transfer that yields image data wins, so the array order sets the
                // preference.
                Transfer[] trs = ClipboardMenuItemEnabler.IMAGE;
                ImageData imageData = null;
                for (int i = 0; i < trs.length; i++) {
                    Object obj = clip.getContents(trs[i]);
                    if (obj instanceof ImageData) {
                        imageData = (ImageData) obj;
                    }
                    else if (obj instanceof DibImage) {
                        imageData = DibTransfer.convertDibToImageData((DibImage) obj);
                    }
                    if (imageData != null) {
                        break;
                    }
                }

                if (imageData == null) {
                    return false;
                }

                if (asAttachment) {
                    pasteImageAsAttachment(imageData);
                }
                else {
                    getUndoStack(true, false);
                    Point r = textBox.getSelectionRange();
                    textBox.replaceTextRange(r.x, r.y, "\uFFFC");
                    setInlineImageWithUndo(null, r.x, imageData, null, false, r.x + 1);
                }
            }
            catch (IOException e) {
                String msg = mm.get("SWTMessageWindow.menu.edit.paste.failedToLoadClipboardImage");
                SWTUtils.showError(getShell(), msg);
            }
            // True is returned even after a load failure, so paste type 0 does not fall through to
            // RTF or text.
            return true;
        }

        private void pasteImageAsAttachment(ImageData imgData) {
            try {
                File saved;
                if (pref.getAttachClipboardContentWithDialog()) {
                    File savePath = SWTUtils.openSaveFileDialog(shell, mm.get("SWTMessageWindow.pathToClipboardImage"), mm.get("SWTMessageWindow.clipboard"), new String[] {
                        "*.png", "*.jpg", "*.bmp"
                    }, true);
                    // A cancelled dialog adds no attachment.
                    if (savePath == null) {
                        return;
                    }
                    saved = SWTUtils.saveImageAs(savePath, imgData);
                }
                else {
                    File dir = getAttachmentDirectory();
                    saved = SWTUtils.saveImageAs(dir, imgData);
                    if (saved == null) {
                        return;
                    }
                }
                addAttachment(saved.getAbsolutePath());
            }
            catch (IOException e) {
                logger.error("Exception occurred while saving image in clipboard.", e);
            }
        }

        private boolean pasteText(Clipboard clip, boolean asAttachment) {
            String text = (String) clip.getContents(TextTransfer.getInstance());
            if (text == null) {
                return false;
            }

            // Text is also saved as an attachment whenever the text box lacks focus, even when
            // asAttachment is false.
            if (asAttachment || !textBox.isFocusControl()) {
                try {
                    File saved;
                    if (pref.getAttachClipboardContentWithDialog()) {
                        File savePath = SWTUtils.openSaveFileDialog(shell, mm.get("SWTMessageWindow.pathToClipboardText"), mm.get("SWTMessageWindow.clipboard"), new String[] {
                            "*.txt"
                        }, true);
                        if (savePath == null) {
                            // Cancelling still counts as handled, so no other format is tried.
                            return true;
                        }
                        saved = saveTextAs(savePath, text);
                    }
                    else {
                        File dir = getAttachmentDirectory();
                        saved = saveTextAs(dir, text);
                        if (saved == null) {
                            return true;
                        }
                    }

                    addAttachment(saved.getAbsolutePath());
                }
                catch (IOException e) {
                    logger.error("Exception occurred while saving text in clipboard.", e);
                }
            }
            else {
                getUndoStack(true, false);
                textBox.paste();
            }
            return true;
        }

        private boolean pasteFilePath(Clipboard clip, boolean asAttachment) {
            if (asAttachment) {
                return false;
            }

            String[] paths = (String[]) clip.getContents(FileTransfer.getInstance());
            if (paths == null) {
                return false;
            }

            getUndoStack(true, false);
            StringBuffer textData = new StringBuffer();
            for (int i = 0; i < paths.length; ++i) {
                String path = paths[i];
                // Every path, including the last, is followed by the platform line separator.
                textData.append(path).append(System.getProperty("line.separator"));
            }
            String text = textData.toString();
            Point r = textBox.getSelectionRange();
            textBox.replaceTextRange(r.x, r.y, text);
            textBox.setCaretOffset(r.x + text.length());
            return true;
        }

        private boolean pasteRTF(Clipboard clip, boolean asAttachment) {
            if (asAttachment) {
                return false;
            }

            String rtf = (String) clip.getContents(RTFTransfer.getInstance());
            if (rtf == null) {
                return false;
            }

            try {
                ByteArrayInputStream in = new ByteArrayInputStream(rtf.getBytes());
                RTFParser parser = new RTFParser(in, textBox.getLineDelimiter());

                parser.parse();

                List pictureList = parser.getPictureList();
                // RTF without pictures is left to pasteText, which inserts it as plain text.
                // Nothing has been inserted yet at this point.
                if (pictureList.isEmpty()) {
                    return false;
                }

                Point r = textBox.getSelectionRange();
                String replaceTo = parser.getText();
                textBox.replaceTextRange(r.x, r.y, replaceTo);
                int bliptag = 0;
                for (int i = 0; i < pictureList.size(); ++i) {
                    RTFParser.RTFPicture pict = (RTFParser.RTFPicture) pictureList.get(i);
                    // A shppict picture whose tag equals the last decoded one is the second form
                    // of the same image. Because bliptag starts at 0, a shppict picture tagged 0
                    // is also skipped when nothing has been decoded yet.
                    if (pict.shppict != 0 && bliptag == pict.bliptag) {
                        // Don't import the same picture
                        continue;
                    }
                    ImageData imageData = null;
                    switch (pict.pictType) {
                    case 2:
                    case 3:
                        ByteArrayInputStream bi = new ByteArrayInputStream(pict.data.toArray());
                        imageData = new ImageData(bi);
                        bliptag = pict.bliptag;
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        // metafile mapping mode
                        int mm = pict.pictType - 5;
                        WindowsMetafile wmf = new WindowsMetafile(pict.data.toArray(), mm);
                        // Only the first DIB embedded in the metafile is used. A metafile without
                        // DIBs imports nothing.
                        List dibs = wmf.getDibImages();
                        if (dibs.isEmpty() == false) {
                            DibImage dib = (DibImage) dibs.get(0);
                            imageData = DibTransfer.convertDibToImageData(dib);
                            bliptag = pict.bliptag;
                        }
                    default:
                        break;
                    }
                    if (imageData != null) {
                        // Picture positions count from the start of the inserted text.
                        setInlineImageWithUndo(null, r.x + pict.position, imageData, null, false, -1);
                    }
                }
                textBox.setCaretOffset(r.x + replaceTo.length());
            }
            catch (IOException e) {
                // A parse failure is still reported as handled, so no later format is tried.
                logger.warn("Failed to parse RTF data.", e);
            }
            return true;
        }

        private final class MenuFileFrequentlyArmed implements ArmListener {
            public void widgetArmed(ArmEvent event) {
                List list = main.members.getLivingRegisteredMembers();
                List sameGroup = main.members.getLivingGroupMembers(50);
                if (!sameGroup.isEmpty()) {
                    if (!list.isEmpty()) {
                        // null marks a separator
                        list.add(null);
                    }
                    list.addAll(sameGroup);
                }

                // Reuse the existing items, then dispose or add items as needed.
                MenuItem[] items = menuFileSendToRegisteredArm.getItems();
                Iterator itr = list.iterator();
                int place = 0;
                UniqueMember member = null;
                for (int i = 0; i < items.length; i++) {
                    MenuItem item = items[i];
                    if (member == null && !itr.hasNext()) {
                        item.dispose();
                    }
                    else {
                        if (member == null) {
                            member = (UniqueMember) itr.next();
                        }
                        if (member == null) {
                            // For a separator entry, an existing separator item is reused.
                            // Otherwise a new separator is inserted at place, and i-- revisits the
                            // same item for the next entry.
                            if ((item.getStyle() & SWT.SEPARATOR) != 0) {
                                place++;
                            }
                            else {
                                new MenuItem(menuFileSendToRegisteredArm, SWT.SEPARATOR, place);
                                i--;
                                place++;
                            }
                        }
                        else if ((item.getStyle() & SWT.SEPARATOR) != 0) {
                            // A separator item where a member belongs is dropped, and the member
                            // stays pending for the next item.
                            item.dispose();
                        }
                        else {
                            StringBuffer userName = new StringBuffer();
                            userName.append(member.getUserName());
                            // Ampersands are doubled so SWT shows them literally instead of as
                            // mnemonics.
                            Tool.replaceAll(userName, "&", "&&");
                            item.setText(userName.toString());
                            item.setData(member);
                            // When the message has attachments, members without a file-receivable
                            // messenger are disabled.
                            if (message.hasAttachment()) {
                                if (member.getFileReceivableMessengerCount() == 0) {
                                    item.setEnabled(false);
                                }
                                else {
                                    item.setEnabled(true);
                                }
                            }
                            else {
                                item.setEnabled(true);
                            }
                            member = null;
                            place++;
                        }
                    }
                }
                // The loop ran out of items while a member was still pending.
                if (member != null) {
                    createMenuItem(member);
                    place++;
                }
                while (itr.hasNext()) {
                    member = (UniqueMember) itr.next();
                    if (member == null) {
                        SWTMenuUtils.addSeparator(menuFileSendToRegisteredArm);
                        place++;
                        continue;
                    }
                    createMenuItem(member);
                    place++;
                }
            }

            private void createMenuItem(UniqueMember um) {
                StringBuffer userName = new StringBuffer();
                userName.append(um.getUserName());
                Tool.replaceAll(userName, "&", "&&");
                MenuItem item = SWTMenuUtils.addMenuItem(menuFileSendToRegisteredArm, userName.toString(), null, 0, null, actions, "doMenuFileSendToClosestMember");
                item.setData(um);
                // New items start enabled, so only the disabling case is set.
                if (message.hasAttachment() && um.getFileReceivableMessengerCount() == 0) {
                    item.setEnabled(false);
                }
            }
        }
    }
}
