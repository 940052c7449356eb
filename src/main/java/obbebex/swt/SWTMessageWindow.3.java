package obbebex.swt;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.swt.widgets.LabeledIconItem;
import jp.selnolio.swt.widgets.LabeledIconTray;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Password;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FontDialog;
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
import obbebex.UniqueMember;

public class SWTMessageWindow implements SendingResultListener, DownloadListener, TransparencySetter {
	
	private static final Logger logger;
	private static final MessageMap mm;
	
	private MessengerFacade facade;
	private SWTMainWindow main;
	private AppPreferences pref;
	private MessageLogger msgLogger;
	private SWTTransparencyCanceller transparencyCanceller;

	/** このメッセージ管理ウインドウが表示しているメッセージの情報。*/
	private Message message;
	private Style currentStyle;
	private static final PreventEscClosing preventEscClosingAction;
	
	interface Style {
		void create(Rectangle client);

		// toChangeStyleとは、スタイル切替(true)による呼び出しか、削除(false)による呼び出しかの区別である。
		void dispose(boolean toChangeStyle);
		boolean isDisposed();
		void synchMessage();
		void setEnabled(boolean b);
		void activate();
		void setVisible(boolean b);
		boolean hasShell(Shell shellx);
		Shell getShell();
	}

	
	// 以下、SWTイベントを受け取るリスナー開始

	public class Actions extends ListenerDelegate {

		/** 前面表示モードにする。*/
		public void doMenuViewModeOnTop(SelectionEvent event) {
			doMenuViewChangeMode(event, 2, false);
		}

		/**	表示モードを切り替える。*/
		private void doMenuViewChangeMode(SelectionEvent event, int mode, boolean showMainIfNeeded) {
			// Choosing the mode that is already active does nothing, so the window is not rebuilt
			// needlessly.
			if (message.windowMode == mode) return;
			
			MenuItem item = (MenuItem)event.widget;
			// A radio menu item also fires a selection event when it is being unchecked, so only
			// the newly checked item goes on to change the mode.
			if (item.getSelection() == false) return;
			
			message.windowMode = mode;
			if (showMainIfNeeded && main.getVisible() == false) {
				main.show(false);
			}
			// The window is rebuilt in its current style so that the new mode's shell flags take
			// effect.
			setWindowStyle(message.windowStyle);
			activate();
		}

		/** 他のウインドウを最小化する。*/
		public void doMenuViewHideOthers(SelectionEvent event) {
			// Mode 0 is moved to mode 1, and the window is rebuilt, before the other windows are
			// minimized.
			if (message.windowMode == 0) {
				message.windowMode = 1;
				setWindowStyle(0);
			}
			minimizeOthers();
		}
		
		/** 前面表示にして、他のウインドウを最小化する。*/
		public void doMenuViewHideOthersAndOnTop(SelectionEvent event) {
			if (message.windowMode != 2) {
				message.windowMode = 2;
				setWindowStyle(0);
			}
			minimizeOthers();
		}

		private void minimizeOthers() {
			main.minimize();
			Shell[] shells = SWTUtils.getVisibleShells(currentStyle.getShell(), true, false);
			// If no other shell is visible, nothing more is done.
			if (shells == null) return;
			for (int i=0; i<shells.length; i++) {
				// Only shells that have a minimize button are minimized.
				if (Tool.hasFlag(shells[i].getStyle(), SWT.MIN)) {
					shells[i].setMinimized(true);
				}
			}
		}
		
		public void doMenuFileAttachClipboardImage(SelectionEvent event) {
			getOpenStyle().paste(true, 2);
		}

		public void doMenuFileAttachClipboardText(SelectionEvent event) {
			getOpenStyle().paste(true, 1);
		}
		
		public void doMenuFileAttachClipboardFile(SelectionEvent event) {
			getOpenStyle().paste(true, 3);
		}

		public void doMenuFileQuoteClipboard(SelectionEvent event) {
			getOpenStyle().paste(false, 4);
		}

		/** ディレクトリダイアログを開き、ここからの新しい添付ファイルを選択してもらう。*/
		public void doMenuFileAttachFolder(SelectionEvent event) {
			getOpenStyle().addDirectory();
		}
		
		/** ファイルダイアログを開き、ここからの新しい添付ファイルを選択してもらう。*/
		public void doMenuFileAttachFile(SelectionEvent event) {
			getOpenStyle().addFiles();
		}
		
		/** 選択に関係なく全ての添付ファイルを保存する。*/
		public void doMenuFileSaveAllAttachments(SelectionEvent event) {
			getOpenStyle().saveAllAttachments();
		}

		public void doMenuEditUndo(SelectionEvent ev) {
			getOpenStyle().undoRedo(false);
		}		

		public void doMenuEditRedo(SelectionEvent ev) {
			getOpenStyle().undoRedo(true);
		}

		public void doMenuEditClearUndoBuffer(SelectionEvent ev) {
			getOpenStyle().clearUndoBuffer();
		}
		
		public void doMenuEditCut(SelectionEvent ev) {
			getOpenStyle().doClipboard(true);
		}

		public void doMenuEditCopy(SelectionEvent ev) {
			getOpenStyle().doClipboard(false);
		}
		
		/** クリップボードにある種類の適切なものを、種類を問わず貼り付ける。*/
		public void doMenuEditPaste(SelectionEvent event) {
			getOpenStyle().paste(false, 0);
		}

		/** クリップボードにあるものを添付ファイルとして貼り付ける。*/
		public void doMenuEditPasteAsAttachment(SelectionEvent event) {
			getOpenStyle().paste(true, 0);
		}
		
		public void doMenuEditPasteAsText(SelectionEvent event) {
			getOpenStyle().paste(false, 1);
		}

		public void doMenuEditPasteImage(SelectionEvent event) {
			getOpenStyle().paste(false, 2);
		}

		/** 選択されている添付ファイルアイテムを削除する。*/
		public void doMenuEditDelete(SelectionEvent event) {
			getOpenStyle().deleteSelectedItem();
		}

		/** ダウンロード中であれば中断し、そうでなければ保存先を決めてダウンロードを開始する。*/
		public void doTrayButtonItemClicked(SelectionEvent event) {
			LabeledIconItem item = (LabeledIconItem)event.item;
			// A tray item's index matches its index in message.attachments, and every lookup below
			// relies on that order.
			int number = getOpenStyle().iconTray.indexOf(item);
			Attachment att = (Attachment)message.attachments.get(number);
			
			// A status of -1 or higher counts as in progress, so a click cancels it. A lower
			// status starts a download.
			if (att.status >= -1L) {
				suspend(item, att);
			} else {
				download(item, att);
			}
		}

		private void suspend(LabeledIconItem item, Attachment att) {
			item.setEnabled(false);
			facade.cancelDownload(message.launchId, att);
		}

		
		private void download(LabeledIconItem item, Attachment att) {
			String path = null;
			File parent = null;
			Shell sh = currentStyle.getShell();
			if (att.localPath == null) {
				if (att.type == 0 || att.type == 3) {
					File f = SWTUtils.openSaveFileDialog(sh,
							mm.get("SWTMessageWindow.saveAttachment.file.title"), att.name, null, false);
					if (f == null) return;
					parent = f.getParentFile();
					// The name chosen in the dialog replaces the attachment name before saving.
					att.name = f.getName();
				} else if (att.type == 1) {
					DirectoryDialog dialog = new DirectoryDialog(sh, SWT.APPLICATION_MODAL|SWT.SHEET);
					dialog.setText(mm.get("SWTMessageWindow.saveAttachment.folder.title"));
					dialog.setMessage(mm.get("SWTMessageWindow.saveAttachment.folder.msg"));
					setFolder(dialog);
					path = dialog.open();
					if (path == null) return;
					parent = new File(path);
					if (!SWTUtils.isExistingDirectory(sh, parent)) return;
					pref.setLastDownloadFolder(path);
				}
			} else {								// ローカルパスが既にある場合は、その親フォルダに保存する。
				File f = new File(att.localPath);
				parent = f.getParentFile();
				if (!SWTUtils.isExistingDirectory(sh, parent)) return;
			}
			
			// The item is disabled before the request is made, so a second click cannot start the
			// same transfer again.
			item.setEnabled(false);
			facade.saveAttachment(message, att, parent);
		}

		public void doTrayIconOpen(SelectionEvent event) {
			LabeledIconItem item = (LabeledIconItem)event.item;
			OpenStyle s = getOpenStyle();
			int number = s.iconTray.indexOf(item);
			
			Attachment att = (Attachment)message.attachments.get(number);
			
			// Clicking with no modifier opens the attachment. Clicking with exactly MOD2 opens its
			// folder. Any other modifier combination does nothing.
			if (event.stateMask == 0) {
				s.openIconItem(att);
			} else if (event.stateMask == SWT.MOD2) {
				s.openIconItemParent(att);
			}
		}
		
		/** 選択中の添付ファイルのリネームダイアログを開く。*/
		public void doMenuFileRename(SelectionEvent event) {
			if (!message.hasAttachment()) return;

			int index = getOpenStyle().iconTray.getSelectionIndex();
			// Nothing is renamed when no attachment is selected.
			if (index == -1) return;

			Attachment att = (Attachment)message.attachments.get(index);
			File file = new File(att.localPath); 
			if (!file.exists()) {
				SWTUtils.showError(currentStyle.getShell(), mm.get("SWTMessageWindow.fileNotFound"));
				return;
			}
			
			SWTRenameDialog dialog = new SWTRenameDialog(currentStyle.getShell(),
					getOpenStyle(), att.getFile());
				dialog.open();
		}
		
		/** パスワード窓のOKボタンが押された時。*/
		public void doPasswordOkButton(SelectionEvent event) {
			BackStyle s = (BackStyle)currentStyle;
			Password stored = new Password();
			stored.setStoredPassword(pref.getOpenPassword());
			String in = s.passwordBox.getText();
			
			try {
				// Comparing against the stored password can throw NoSuchAlgorithmException. That
				// case is reported separately from a wrong password.
				if (stored.equals(in)) {
					setWindowStyle(0);
				} else {
					SWTUtils.showWarning(s.getShell(), mm.get("SWTMessageWindow.incorrectPassword"));
					s.passwordBox.setFocus();
				}
			} catch (NoSuchAlgorithmException e) {
				SWTUtils.showError(s.getShell(), mm.get("SWTMessageWindow.passwordEncryptionIsIncompatible"));
			}
		}
		
		public void doPopupCopyOneLineText(SelectionEvent event) {
			OneLineStyle s = (OneLineStyle)currentStyle;
			String str = s.textOneLine.getText();
			SWTUtils.setTextToClipboard(str);
		}
		
		public void doPopupSameMagnification(SelectionEvent event) {
			// The flag is toggled and the window is rebuilt in style 2 so the new scale is
			// applied.
			message.magnification = !message.magnification;
			setWindowStyle(2);
		}
		
		public void doPopupSaveQRCodeImage(SelectionEvent event) {
			QRCodeStyle s = (QRCodeStyle)currentStyle;
			File file = SWTUtils.openSaveFileDialog(s.getShell(), mm.get("SWTMessageWindow.saveQRCodeImage"),
					"qrcode.png", new String[] {"*.png", "*.jpg", "*.bmp"}, true);
			if (file == null) return;
			
			try {
				Image image = s.icon.getImage(); 
				SWTUtils.saveImageAs(file, image.getImageData()); 
				
			} catch (IOException e) {
				logger.error("I/O error occurred while saving QR code image.", e);
				SWTUtils.showError(currentStyle.getShell(), mm.get("SWTMessageWindow.failedToSaveQRCodeImage"));
			}
		}
		
		public void doPopupStickyFont(SelectionEvent event) {
			if (!(currentStyle instanceof StickyStyle)) return;
			
			StickyStyle s = (StickyStyle)currentStyle;
			
			FontDialog dialog = new FontDialog(currentStyle.getShell());
			if (s.font != null) {
				dialog.setFontList(s.font.getFontData());
			}
			
			FontData selected = dialog.open();
			if (selected == null) return;
		
			// Name,Height,Style,Localeだけを継承する。
			FontData filtered = new FontData(selected.getName(), selected.getHeight(), selected.getStyle());
			filtered.setLocale(selected.getLocale());

			Font font = new Font(Display.getDefault(), filtered);
			// The label gets the new font before the old one is disposed, so it never holds a
			// disposed font. The window keeps ownership of the new font in s.font.
			s.label.setFont(font);
			if (s.font != null) s.font.dispose();
			s.font = font;
		}
		
		public void doPopupStickyForegroundColor(SelectionEvent event) {
			StickyStyle s = (StickyStyle)currentStyle;
			Color selected = selectColor(s.fontColor);
			if (selected == null) return;
			
			Color old = s.fontColor;
			s.fontColor = selected;
			s.label.setForeground(s.fontColor);
			// The old color is disposed only after the label has switched to the new one.
			if (old != null)old.dispose();
		}
		
		public void doPopupStickyBackgroundColor1(SelectionEvent event) {
			selectStickyBackgroundColor(true);
		}

		public void doPopupStickyBackgroundColor2(SelectionEvent event) {
			selectStickyBackgroundColor(false);
		}

		private void selectStickyBackgroundColor(boolean color1) {
			StickyStyle s = (StickyStyle)currentStyle;
			Color old = color1 ? s.color1 : s.color2;
			Color selected = selectColor(old);
			if (selected == null) return;

			if (color1) {
				s.color1 = selected;
			} else {
				s.color2 = selected;
			}
			s.drawGradient();
			// The gradient is redrawn with the new color before the replaced one is disposed.
			if (old != null) old.dispose();
		}
		
		private Color selectColor(Color current) {
			ColorDialog dialog = new ColorDialog(currentStyle.getShell());
			if (current != null) {
				dialog.setRGB(current.getRGB());
			}
			RGB rgb = dialog.open();
			if (rgb == null) return null;
			// Each call makes a new Color, and the caller owns it and must dispose it.
			return new Color(Display.getDefault(), rgb);
		}
		
		public void doPopupStickyDuplicate(SelectionEvent event) {
			// The message is first synced from the widgets, so the copy includes any edits not yet
			// stored.
			synchMessage();
			Message msg = message.duplicateForSticky();
			Rectangle client = SWTUtils.getMonitorClientByCoordinate(msg.windowLeft, msg.windowTop,
					Display.getDefault());
			// If the copy would not fit on the monitor at its stored position, both coordinates
			// are set to Integer.MIN_VALUE rather than kept off screen.
			if (!SWTUtils.withinDisplay(client, msg.width, msg.height, 0, msg.windowLeft, msg.windowTop)) {
				msg.windowLeft = Integer.MIN_VALUE;
				msg.windowTop = Integer.MIN_VALUE;
			}
			SWTMessageWindow.openNewMessageWindow(main, pref, facade, msgLogger, msg, false, false);
		}
		
		public void doPopupStickyCopyColorScheme(SelectionEvent event) {
			// The message is synced first, so the copied scheme matches the colors on screen.
			synchMessage();
			SWTUtils.setTextToClipboard(message.toColorSchemeString());
		}
		
		public void doPopupStickyPasteColorScheme(SelectionEvent event) {
			// The Clipboard holds a native resource, so it is disposed in finally even if reading
			// or applying the text throws.
			Clipboard clip = new Clipboard(Display.getDefault());
			try {
				String colorSchemeStr = SWTUtils.getClipboardText(clip);
				if (colorSchemeStr != null) {
					StickyStyle sticky = (StickyStyle)currentStyle;
					sticky.applyColorSchemeString(colorSchemeStr);
				}
			} finally {
				clip.dispose();
			}
		}
		
		public void doPopupTrayOpenIconItem(SelectionEvent event) {
			openItem(false);
		}

		public void doPopupTrayOpenParentFolder(SelectionEvent event) {
			openItem(true);
		}
		
		private void openItem(boolean parent) {
			if (!message.hasAttachment()) return;

			OpenStyle s = getOpenStyle();
			int index = s.iconTray.getSelectionIndex();
			if (index == -1) return;
			
			LabeledIconItem item = s.iconTray.getItem(index);
			// Only items whose status is 1 are opened.
			if (item.getStatus() != 1) return;
			
			Attachment att = (Attachment)message.attachments.get(index);
			if (parent) {
				s.openIconItemParent(att);
			} else {
				s.openIconItem(att);
			}
		}

		/** Preferenceの画像編集コマンドに添付ファイルのパスを渡す。*/
		public void doPopupTrayEditImageIconItem(SelectionEvent event) {
			String path = getSelectedAttachmentPath();
			if (path == null) return;

			String editor = pref.getGraphicEditor();
			// Nothing happens when no editor is configured, whether it is null or empty.
			if (editor == null || editor.length() == 0) return;
				
			try {
				// The array form passes the path as a single argument, so spaces in it are not
				// split.
				Runtime.getRuntime().exec(new String[] { editor, path });
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void doPopupTrayDeleteItem(SelectionEvent event) {
			getOpenStyle().deleteSelectedItem();
		}
	
		public void doPopupTraySaveAllAttachments(SelectionEvent event) {
			getOpenStyle().saveAllAttachments();
		}

		/** メニュー項目に対応するUniqueMemberにメッセージを送る。
		 * 前もって送信可能かどうか検証する。*/
		public void doMenuFileSendToClosestMember(SelectionEvent event) {
			if (!checkSendable()) return;

			// The window is disabled before sending, so it cannot be edited or sent again while
			// the send runs.
			currentStyle.setEnabled(false);
			// 送信先はメニュー項目のデータとして設定されている
			UniqueMember um = (UniqueMember)event.widget.getData();
			send(um);
		}
	}

	class OpenStyle implements Style, DownloadListener, Renamable, Listener {

		private static final String FFFC = "\uFFFC";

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
		private DownloadObserver observer;
		private ShellClosed shellClosedAction;
		private Font font;
		private StyleRange[] selectedStyles;
		private boolean selected;
		
		OpenStyle() {
			shellClosedAction = new ShellClosed();
		}

		public void create(Rectangle client) {
			// Creating this style always records it as style 0.
			message.windowStyle = 0;
			shell = createModeAwaredShell(true);
			setAlpha(false);
			shell.addShellListener(shellClosedAction);
			shell.addTraverseListener(preventEscClosingAction);
			
			setWindowIcon(shell);
			setWindowTitle(shell, Tool.head(message.message, 30));
			setWindowLocation(shell);
			setWindowSize(shell, client);
			
			setDownloadListener();

			shell.setLayout(new FillLayout());
			menuBar = SWTMenuUtils.addMenuBar(shell);
			shell.setMenuBar(menuBar);

			// Message class 2 gets a receive layout, with or without a tray depending on
			// attachments. Any other class gets the send layout.
			if (message.messageClass == 2 && !message.hasAttachment()) {
				createReceiveWindowWithoutAttachment();
			} else if (message.messageClass == 2 && message.hasAttachment()) {
				createReceiveWindowWithAttachment();
			} else {
				createSendWindow();
			}
			createMenuBar();
			
			// ダウンロード中の添付ファイルがあれば監視する。
			List<Attachment> progress = message.getAttachmentInProgress();
			if (progress != null) {
				// One observer is reused across rebuilds, and it only gains attachments that are
				// still downloading.
				if (observer == null) {
					observer = new DownloadObserver();
				}
				observer.addAttachments(progress);
			}

			// The input method mode is set only for windows that are not class 2, and the roman
			// flag is ORed in when the preference asks for it.
			if (message.messageClass != 2 && pref.useImInMessageWindow()) {
				int mode = 10;
				if (pref.getImModeIsRoman()) {
					mode |= 0x20;
				}
				shell.setImeInputMode(mode);
			}
			
			textBox.setFocus();

			if (pref.getCancelTransParencyOnFocus()) {
				shell.addShellListener(transparencyCanceller);
			}
			// The open notice is sent only for a class 2 message that is not yet marked as opened.
			if (!message.isOpened && message.messageClass == 2) {
				facade.sendOpenNotice(message);
			}
			// The shell is shown last, after every widget and listener is in place.
			shell.setVisible(true);
		}

		public void dispose(boolean toChangeStyle) {
			if (observer != null) {
				observer.removeAllAttachments();
			}
			
			if (toChangeStyle) {
				// When the window is only changing style, the close listener is removed first, so
				// closing this shell does not run the close handling.
				shell.removeShellListener(shellClosedAction);
			}
			shell.close();
		}

		public boolean isDisposed() {
			// A style whose shell has not been created yet counts as disposed.
			if (shell == null || shell.isDisposed()) return true;
			return false;
		}
		
	}

}
