package obbebex.swt;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import jp.selnolio.logging.Logger;
import jp.selnolio.swt.undo.TextUndoCommand;
import jp.selnolio.swt.undo.UndoStack;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.swt.widgets.LabeledIconItem;
import jp.selnolio.swt.widgets.LabeledIconTray;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.Attachment;
import obbebex.DownloadListener;
import obbebex.Message;
import obbebex.SendingResultListener;

public class SWTMessageWindow implements SendingResultListener,
		DownloadListener, TransparencySetter {

	private static final Logger logger;
	private static final MessageMap mm;
	
	private static TextUndoCommand internalClipboard;

	private Display display;
	private AppPreferences pref;
	private ImageProvider img;
	private Message message;
	private Actions actions = new Actions();
	
    private static final BlockMovementListener blockMovementListener;
    
	interface Style {
		void create(Rectangle location);
		void dispose(boolean toCreate);
		boolean isDisposed();
		void synchMessage();
		void setVisible(boolean visible);
		boolean hasShell(Shell item);
		void setEnabled(boolean enabled);
		Shell getShell();
		void activate();
	}

	class OpenStyle implements Style, DownloadListener, Renamable, Listener {
		Shell shell;
		private SashForm sashForm;
		private StyledText textBox;
		private Button checkBoxSealed;
		private Button checkBoxPassword;
		private LabeledIconTray iconTray;
		private Color color;
		private Font font;
		private StyleRange[] selectedStyles;
		private boolean selected;

		private boolean isSupportedExtention(String path) {
			return path.endsWith(".png");
		}

		// command: -1 shrink, 0 fit to text, 1 enlarge, 2 fit to text box, 3 grow taller
		private void resizeWindow(int command) {
			Rectangle shellRect = shell.getBounds();
			Rectangle client = SWTUtils.getMonitorClientByCoordinate(
					shellRect.x, shellRect.y, display);

			// Edge contact is measured before resizing, so a window touching the right or bottom
			// border of the work area stays attached to it afterwards.
			boolean glueRight = SWTUtils.isSharedBorderRight(client, shellRect);
			boolean glueBottom = SWTUtils
					.isSharedBorderBottom(client, shellRect);
		    switch (command) {
			case -1:
				// Shrinks by 32 px per side but never below 100 px, e.g. 120x300 becomes 100x268.
				shellRect.width = Math.max(shellRect.width - 32, 100);
				shellRect.height = Math.max(shellRect.height - 32, 100);
				break;
			case 0:
				Point textSize;
				String text = textBox.getText();
				// An empty box keeps its current size instead of being measured.
				if (text == null || text.length() <= 0) {
					textSize = textBox.getSize();
				} else {
					// The first measurement is unwrapped; its width is capped at the work area
					// width minus 20, then the text is measured again at that width so the height
					// includes wrapping.
					textSize = textBox.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
					textSize.x = Math.min(textSize.x, client.width - 20);
					textSize = textBox.computeSize(textSize.x, SWT.DEFAULT, true);
				}
				Point size = shell.computeSize(textSize.x, SWT.DEFAULT);
				shellRect.width = size.x;
				shellRect.height = size.y;
				SWTUtils.moveAndPack(client, shellRect);
				break;
			case 1:
				shellRect.width += 32;
				shellRect.height += 32;
				shellRect.width = Math.min(shellRect.width, client.width);
				shellRect.height = Math.min(shellRect.height, client.height);
				// After clamping the size to the work area, the window is shifted left or up so it
				// stays inside.
				if (shellRect.x + shellRect.width > client.x + client.width) {
					shellRect.x = client.x + client.width - shellRect.width;
				}
				if (shellRect.y + shellRect.height > client.y + client.height) {
					shellRect.y = client.y + client.height - shellRect.height;
				}
				break;
			case 2: {
				Point textSize2 = textBox.getSize();
				Point size2 = shell.computeSize(textSize2.x, SWT.DEFAULT);
				shellRect.width = size2.x;
				shellRect.height = size2.y;
				SWTUtils.moveAndPack(client, shellRect);
			}
				break;
			case 3:
				shellRect.height += 32;
				if (shellRect.y + shellRect.height > client.y + client.height) {
					shellRect.y = client.y + client.height - shellRect.height;
				}
				break;
			default:
				break;
			}

			// Applied after every command, so a glued edge overrides any position set in the
			// switch.
			if (glueRight || glueBottom) {
				if (glueRight)
					shellRect.x = client.x + client.width - shellRect.width;
				if (glueBottom)
					shellRect.y = client.y + client.height - shellRect.height;
			}

			shell.setBounds(shellRect);
			}
		
		/**
		 * With release true, the pixels are kept as ImageData and the platform index is recorded
		 * so the image can be restored later; with false, the data is dropped. Either way the
		 * Image is disposed. Returns null when the range carries no Attachment.
		 */
		private Attachment disposeAttachedImage(StyleRange style, boolean release) {
			if ((style == null) || (!(style.data instanceof Attachment)))
				return null;
			Attachment att = (Attachment)style.data;
			if (att.data == null)
				return att;
			Image image = (Image)att.data;
			if (release) {
				att.setPlatformIndex(style.start);
				att.data = image.getImageData();
			} else {
				att.data = null;
			}
			image.dispose();
			logger.info("Inline image was disposed.");
			if (release && (att.localPath != null)) {
				removeAttachment(att);
			}
			return att;
		}
		
		private void removeAttachment(Attachment att) {
			// Removes only the last matching entry. The tray index is taken to mirror the
			// attachment list index, so the bound check guards against a shorter tray.
			for (int i = message.attachments.size() - 1; i >= 0; i--) {
				if (att.equals(message.attachments.get(i))) {
					message.removeAttachment(i);
					if ((iconTray != null) && (!iconTray.isDisposed()) && (i < iconTray.getItemCount())) {
						iconTray.remove(i);
					}
					break;
				}
			}
		}

		private void addAttachment(String path) {
			Attachment att = message.addAttachment(path);
			if (att == null) return;
			addAttachmentToTray(att);
		}
		
		private void addAttachment(Attachment att) {
			if (att == null) return;
			if (!att.getFileInfo()) return;
			message.addAttachment(att);
			addAttachmentToTray(att);
		}
		
		/**
		 * If the tray does not exist yet, createIconTray builds items from message.attachments,
		 * which already holds att, so no separate item is added in that branch.
		 */
		private void addAttachmentToTray(Attachment att) {
			if (iconTray == null) {
				createIconTray(sashForm);
				setSashFormWeight();
				AttachmentReceiver drop = new AttachmentReceiver();
				setDropTarget(drop, iconTray);
				setDragSource();
				iconTray.addIconOpenListener(actions);
				actions.register(iconTray, "doTrayIconOpen");
				createPopupMenuForTray(true);
				setIconTrayShortcutForSend();
			} else {
				// Items without a local path get style 8, others 0, as in createIconTray.
				int style = (att.localPath == null) ? 8 : 0;
				LabeledIconItem item = new LabeledIconItem(iconTray, style);
				setTrayItemIcon(att, item);
				item.setText(att.name);
				item.setToolTipText(att.getToolTipText(true));
			}
		}

		private void setTrayItemIcon(Attachment att, LabeledIconItem item) {
			if (att.type == 1) {
				item.setImage(img.getImage("folder.gif"));
			} else {
				item.setImage(img.getImage(Tool.getExtention(att.name)));
			}
		}
		
		void undoRedo(boolean redo) {
			UndoStack stack = getUndoStack(false, true);
			try {
				TextUndoCommand undo = redo ? stack.getRedo() : stack.getUndo();
				if (undo == null) {
					logger.debug("Undo/Redo: n/a");
					return;
				}
				// For redo, the roles are swapped: the text to remove is the replaced text and the
				// text to restore is the inserted text.
				String inserted = redo ? undo.replaced : undo.inserted;
				List insertedObjects = redo ? undo.replacedObjects : undo.insertedObjects;
				String replaced = redo ? undo.inserted : undo.replaced;
				List replacedObjects = redo ? undo.insertedObjects : undo.replacedObjects;
				if ((insertedObjects != null) && (!insertedObjects.isEmpty())) {
					for (int i = 0; i < insertedObjects.size(); i++) {
						Attachment att = (Attachment)insertedObjects.get(i);
						// Keeps pixel data in the undo record as ImageData rather than as the
						// Image handle.
						if (att.data instanceof Image) {
							att.data = ((Image)att.data).getImageData();
						}
						if (att.localPath != null) {
							removeAttachment(att);
						}
					}
				}
				textBox.replaceTextRange(undo.offset, inserted.length(), replaced);
				if ((replacedObjects != null) && (!replacedObjects.isEmpty())) {
					for (int i = 0; i < replacedObjects.size(); i++) {
						Attachment att = (Attachment)replacedObjects.get(i);
						// Works on a duplicate so the stored entry is not passed to
						// loadAttachmentImage, which would replace its data with a new Image.
						att = att.duplicate(true);
						try {
							loadAttachmentImage(att);
						} catch (IOException e) {
							logger.error("Could not load image.", e);
						}
						setInlineImage(att, textBox.getText(), att.getPlatformIndex(), false);
						if (att.localPath != null) {
							addAttachment(att);
						}
					}
				}
				// The caret is moved only on redo; undo leaves it where replaceTextRange puts it.
				if (redo) {
					textBox.setCaretOffset(undo.offset + replaced.length());
				}
			} finally {
				// Clears the flag that getUndoStack(false, true) set, even when the operation
				// fails.
				stack.underOperation = false;
			}
		}
		
		private void clearUndoBuffer() {
			UndoStack stack = getUndoStack(false, false);
			if (stack != null) {
				stack.clear();
			}
		}

		/**
		 * Returns null for read-only boxes, since createTextBox stores a stack only when editable.
		 */
		private UndoStack getUndoStack(boolean setUnmergeable, boolean startOperation) {
			UndoStack stack = (UndoStack)textBox.getData("undo_stack");
			if (stack != null) {
				if (setUnmergeable) {
					stack.setUnmergeable();
				}
				if (startOperation) {
					stack.underOperation = true;
				}
			}
			return stack;
		}

		void registerSelection(boolean select, int start, int length) {
			this.selected = select;
			if (select) {
				selectedStyles = textBox.getStyleRanges(start, length);
			} else {
				selectedStyles = null;
			}
		}

		private void createTextBox(Composite parent, boolean readOnly) {
			textBox = new StyledText(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
			setFont();
			setTabWidth();
			textBox.setText(message.message);
			textBox.addWordMovementListener(blockMovementListener);
			Menu menu = new Menu(textBox);
			createMenuItemsForEdit(menu, readOnly);
			textBox.setMenu(menu);
			setInlineImages();
			boolean select = true;
			int s = message.selectionStart, e = message.selectionEnd;
			// A selection outside the text resets the stored selection to 0..0 and skips both
			// selection and scroll restoration, e.g. text length 10 with 3..12.
			if ((s < 0) || (s > message.message.length()) || (s > e)) {
				select = false;
				message.selectionStart = 0;
				message.selectionEnd = 0;
			}
			if ((e < 0) || (e > message.message.length())) {
				select = false;
				message.selectionStart = 0;
				message.selectionEnd = 0;
			}
			if (select) {
				textBox.setSelection(s, e);
				// Only non-empty selections record their style ranges.
				if (e - s > 0) {
					registerSelection(true, s, e - s);
				}
				if ((message.topIndex >= 0) && (message.topIndex < textBox.getLineCount())) {
					textBox.setTopIndex(message.topIndex);
				}
			}
			// Read-only boxes get no undo stack and no verify or change listeners.
			if (readOnly) {
				textBox.setEditable(false);
				textBox.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
			} else {
				textBox.setData("undo_stack", new UndoStack());
				TextBoxVerifyListener verifyListener = new TextBoxVerifyListener();
				textBox.addVerifyKeyListener(verifyListener);
				textBox.addVerifyListener(verifyListener);
				textBox.addSelectionListener(verifyListener);
				textBox.getContent().addTextChangeListener(verifyListener);
			}
			if (message.color != null) {
				color = new Color(shell.getDisplay(), message.color[0], message.color[1], message.color[2]);
				textBox.setForeground(color);
			}
			// Dispose of the text box is delivered to this style's handleEvent.
			textBox.addListener(SWT.Dispose, this);
			textBox.addPaintObjectListener(SWTMessageWindow.this.getInlineImagePainter());
		}

		private void setInlineImages() {
			Collection atts = message.getInlineAttachments(true);
			if ((atts == null) || atts.isEmpty()) return;
			for (Iterator itr = atts.iterator(); itr.hasNext(); ) {
				Attachment att = (Attachment)itr.next();
				if (((att.status == -4) || (att.status == -3))
					&& (att.localPath != null)) {
					try {
						loadAttachmentImage(att);
						setInlineImage(att, message.message, -1, false);
					} catch (IOException e) {
						logger.error("Could not load image.", e);
					}
				}
			}
		}

		/**
		 * An existing Image is disposed and reloaded from localPath; ImageData is turned into an
		 * Image without reading the file. Only the first frame is used, and SWT load errors are
		 * rethrown as IOException.
		 */
		private void loadAttachmentImage(Attachment att) throws IOException {
			if (att.data instanceof Image) {
				Image image = (Image)att.data;
				if (!image.isDisposed()) {
					image.dispose();
				}
				att.data = null;
			} else if (att.data instanceof ImageData) {
				att.data = new Image(display, (ImageData)att.data);
				return;
			}
			try {
				ImageLoader loader = new ImageLoader();
				ImageData[] data = loader.load(att.localPath);
				att.data = new Image(display, data[0]);
			} catch (SWTException e) {
				throw Tool.newIOException(
						new StringBuffer().append("Could not load image:").append(att.localPath).toString(), e);
			}
		}

		// Inline images occupy one U+FFFC (object replacement) character in the text.
		private void setInlineImage(Attachment att, String messageText, int platformIndex, boolean insertPlaceholder) {
			StyleRange style = new StyleRange();
			style.length = 1;
			style.data = att;
			if (platformIndex >= 0) {
				style.start = platformIndex;
			} else if (att.position < 0) {
				// A negative position stores the platform index directly: -7 gives start 5.
				style.start = att.position * -1 - 2;
			} else {
				style.start = Tool.getPlatformIndex(att.position, messageText, textBox.getLineDelimiter());
			}
			if (insertPlaceholder) {
				textBox.replaceTextRange(style.start, 0, "\uFFFC");
			} else {
				// If the character at start is not the placeholder, one is appended and the image
				// is attached to the last character instead.
				if (!textBox.getTextRange(style.start, style.length).equals("\uFFFC")) {
					logger.warn(new StringBuffer().append("Placeholder not found at ").append(style.start).append(". The image was moved to last.").toString());
					textBox.append("\uFFFC");
					style.start = textBox.getText().length() - 1;
				}
			}
			Rectangle rect = ((Image)att.data).getBounds();
			// Ascent is the image height and descent 0, so the line grows to fit the image and the
			// glyph is as wide as the image.
			style.metrics = new GlyphMetrics(rect.height, 0, rect.width);
			textBox.setStyleRange(style);
		}

		private void setTabWidth() {
			int tabWidth = pref.getTabWidthPx();
			if (tabWidth > 0) {
				// StyledText.setTabs takes a width in spaces; 32 px gives 8.
				textBox.setTabs(tabWidth / 4);
			}
		}

		private void setFont() {
			if (!pref.useCustomFontInSimpleMessage()) return;
			String fontName = pref.getFontNameInSimpleMessage();
			int fontSize = pref.getFontSizeInSimpleMessage();
			String locale = pref.getFontLocaleInSimpleMessage();
			// A custom font is used only with a non-empty name and a positive size.
			if ((fontName == null) || (fontName.length() <= 0) || (fontSize <= 0)) return;
			FontData data = new FontData(fontName, fontSize,
					pref.getFontStyleInSimpleMessage());
			if ((locale != null) && (locale.length() > 0)) {
				data.setLocale(locale);
			}
			font = new Font(display, data);
			textBox.setFont(font);
		}

		private void createCheckBoxes(Composite parent) {
			checkBoxSealed = new Button(parent, SWT.CHECK);
			checkBoxSealed.setText(mm.get("SWTMessageWindow.sealed"));
			checkBoxPassword = new Button(parent, SWT.CHECK);
			checkBoxPassword.setText(mm.get("SWTMessageWindow.password"));
			if (message.isPasswordRequired) {
				checkBoxPassword.setSelection(true);
			}
			// Unopened messages start sealed; once opened, the password option can no longer be
			// changed.
			if (!message.isOpened) {
				checkBoxSealed.setSelection(true);
			} else {
				checkBoxPassword.setEnabled(false);
			}
			actions.registerAndAddListener(checkBoxSealed, "doCheckBoxSealed");
		}

		private void createIconTray(Composite parent) {
			iconTray = new LabeledIconTray(parent, SWT.BORDER | SWT.V_SCROLL);
			// Layout is suspended while items are added in bulk and resumed once at the end.
			iconTray.setSuppressLayout(true);
			Attachment att;
			for (Iterator itr = message.attachments.iterator(); itr.hasNext(); ) {
				att = (Attachment) itr.next();
				int style;
				if ((att.status == -1) ||
					(att.status == 0) ||
					(att.status == -2) ||
					(att.status > 0)) {
					style = 8;
				} else if ((att.status == -3) && (att.localPath == null)) {
					style = 8;
				} else {
					style = 0;
				}
				LabeledIconItem item = new LabeledIconItem(iconTray, style);
				applyAttachment(att, item);
			}
			iconTray.setSuppressLayout(false);
		}

		private void applyAttachment(Attachment att, LabeledIconItem item) {
			item.setRedraw(false);
			item.setText(att.name);
			item.setToolTipText(att.getToolTipText(true));
			// Aborted entries skip the normal icon; the aborted icon is set further down.
			if (att.status != -5) {
				setTrayItemIcon(att, item);
				item.setEnabled(true);
			}
			if (att.status >= 0) {
				item.setProgress(att.size, att.status);
			} else if (att.status == -3) {
				item.clearProgress();
			} else if (att.status == -2) {
				item.clearProgress();
			} else if (att.status == -4) {
				item.clearProgress();
				item.setStatus(1);
				if (att.type == 3) {
					try {
						loadAttachmentImage(att);
						setInlineImage(att, textBox.getText(), -1, false);
					} catch (IOException e) {
						logger.error("Could not load image.", e);
					}
				}
			} else if (att.status == -1) {
				item.setProgress(att.size, 0L);
			} else if (att.status == -5) {
				item.setImage(img.getImage("aborted.gif"));
				item.setEnabled(true);
				item.setStatus(0);
			} else {
				assert false;
			}
			item.setRedraw(true);
		}

		private File getAttachmentDirectory() {
			File dir = new File(pref.getAttachmentStorage());
			// Returns null when the directory cannot be created; callers must check.
			if (!Tool.makeDirectory(dir)) {
				dir = null;
			}
			return dir;
		}

		private File saveTextAs(File destPath, String text)
				throws IOException {
			File tmp;
			// An existing file path is written directly; a directory or null gets a new temp file
			// there, whose prefix must be at least three characters.
			if ((destPath != null) && (!destPath.isDirectory())) {
				tmp = destPath;
			} else {
				tmp = File.createTempFile(mm.get("SWTMessageWindow.clipboard"), ".txt", destPath);
			}

			FileOutputStream fo = null;
			OutputStreamWriter w = null;
			try {
				fo = new FileOutputStream(tmp);
				w = new OutputStreamWriter(fo, "UTF-8");
				w.write(text);
			} finally {
				try {
					if (w != null) {
						w.close();
					}
				} catch (IOException e) {
					logger.error("Exception occurred while saving text in clipboard.", e);
				}
				try {
					if (fo != null) {
						fo.close();
					}
				} catch (IOException e) {
					logger.error("Exception occurred while saving text in clipboard.", e);
				}
			}
			return tmp;
		}
		
		public void doClipboard(boolean cut) {
			if (textBox.isFocusControl()) {
				String text = textBox.getSelectionText();
				if (text.length() == 0) {
					return;
				}
				// Any copy or cut replaces the previous contents, so the internal clipboard is
				// cleared first.
				internalClipboard = null;
				// Text without inline placeholders uses StyledText's own cut and copy; otherwise
				// several formats are built below.
				if (text.indexOf("\uFFFC") == -1) {
					if (cut) {
						textBox.cut();
					} else {
						textBox.copy();
					}
					return;
				}
				List transfers = new ArrayList();
				List dataList = new ArrayList();
				Point range = textBox.getSelectionRange();
				// transfers and dataList are parallel lists, so each helper must add to both or to
				// neither.
				addTransferForPrivateData(textBox, range, text, transfers, dataList);
				addTransferForImage(textBox, range, text, transfers, dataList);
				addTransferForRTF(textBox, range, text, transfers, dataList);
				addTransferForText(textBox, range, text, transfers, dataList);
				// The text is removed only after all formats have been captured from the
				// selection.
				if (cut) {
					textBox.replaceTextRange(range.x, range.y, "");
				}
				if (!SWTUtils.setClipboard(transfers, dataList)) {
					SWTUtils.showError(getShell(),
							mm.get("SWTMessageWindow.couldNotCopyToClipboard"));
				}
			} else if ((iconTray != null) && iconTray.isFocusControl()) {
				internalClipboard = null;
				if (cut) {
					String msg = mm.get("SWTMessageWindow.cutOfFileFolderIsNotSupported");
					SWTUtils.showInformation(getShell(), mm.get("SWTMessageWindow.info"), msg);
					return;
				}
				List paths = SWTMessageWindow.this.getSelectedAttachmentPaths();
				if (!paths.isEmpty()) {
					StringBuffer textData = new StringBuffer();
					for (int i = 0; i < paths.size(); i++) {
						textData.append(paths.get(i)).append(
								System.getProperty("line.separator"));
					}
					List dataList = new ArrayList();
					// dataList is still empty here, so toArray gets a zero-length array and
					// allocates one of the right size.
					dataList.add(paths.toArray(new String[dataList.size()]));
					dataList.add(textData.toString());
					List transferList = new ArrayList();
					transferList.add(FileTransfer.getInstance());
					transferList.add(TextTransfer.getInstance());
					if (!SWTUtils.setClipboard(transferList, dataList)) {
						String str = mm.get("SWTMessageWindow.couldNotCopyToClipboard");
						SWTUtils.showError(getShell(), str);
					}
				}
			}
		}
		
		private void addTransferForText(StyledText field, Point range, String text, List transfers, List dataList) {
			// A selection made up of a single placeholder offers no plain text format.
			if (text.equals("\uFFFC")) return;
			transfers.add(TextTransfer.getInstance());
			dataList.add(text);
		}
	}

}
