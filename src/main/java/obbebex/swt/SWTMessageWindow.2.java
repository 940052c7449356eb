package obbebex.swt;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.swt.widgets.LabeledIconItem;
import jp.selnolio.tools.FolderOpener;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.MovementEvent;
import org.eclipse.swt.custom.MovementListener;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.Attachment;
import obbebex.DownloadListener;
import obbebex.Message;
import obbebex.SendingResultListener;
import obbebex.swt.logic.UnexpectedErrorOccured;

/**
 * This is a message related window.
 * This window may show before, after replying, or receiving.
 */
public class SWTMessageWindow implements SendingResultListener, DownloadListener
, TransparencySetter {

	private static final Logger logger;
	private static final MessageMap mm;
	// for developer test
	private static final boolean DEBUG;

	/**
	 * remote or local user created message.
	 */
	private Message message;
	/**
	 * current window style.
	 */
	private Style currentStyle;
	/**
	 * parent of the shell in the default window mode.
	 */
	private Shell parentShell;
	/**
	 * providing widgets helper.
	 */
	private SWTMainWindow main;
	/**
	 * display used for shells without a parent shell.
	 */
	private Display display;
	/**
	 * used application preferences.
	 */
	private AppPreferences pref;
	/**
	 * providing images.
	 */
	private ImageProvider img;
	private Actions actions = new Actions();
	private InlineImagePainter inlineImagePainter;

	/**
	 * Handles window style change shortcuts.
	 * (e.g. Handles Cmd+K,Cmd+L,etc.)
	 */
	private final class WindowStyleShortcutAction implements Listener {
		/**
		 * event notification.
		 */
		public void handleEvent(Event event) {
			if (event.type != SWT.KeyDown) return;
			if (DEBUG) logger.debug(this.getClass().getName() +":src=" +event.widget);
			if (DEBUG) logger.debug("wsListener keyCode: " +event.keyCode +", stateMask: " +event.stateMask +", character: "+event.character +";");
			// The modifiers must be exactly MOD1, so combinations such as MOD1+Shift are ignored
			// here.
			if (event.stateMask != SWT.MOD1) return;
			switch (event.keyCode) {
			// Lowercase key codes are matched. Style numbers: o=0, k=1, i=2, l=3, 9=4, 0=5, the
			// same numbering as the View menu radio items.
			case 0x30:  { // '0'
				setWindowStyle(5);
				activate();
				break;
			}
			case 0x39:  { // '9'
				setWindowStyle(4);
				activate();
				break;
			}
			case 99:    { // 'c'
				if (currentStyle instanceof OneLineStyle) {
					// A null event is passed because this shortcut has no selection event.
					actions.doPopupCopyOneLineText(null);
				}
				break;
			}
			case 100:   { // 'd'
				if (currentStyle instanceof StickyStyle) {
					actions.doPopupStickyDuplicate(null);
				}
				break;
			}
			case 105:	{ // 'i'
				setWindowStyle(2);
				activate();
				break;
			}
			case 107:	{ // 'k'
				setWindowStyle(1);
				activate();
				break;
			}
			case 108:	{ // 'l'
				setWindowStyle(3);
				activate();
				break;
			}
			case 111:	{ // 'o'
				setWindowStyle(0);
				activate();
				break;
			}
			}
		}
	}
	/**
	 * Prevents windows closing with ESC key.
	 */
	private static final class PreventEscClosing implements TraverseListener {
		public void keyTraversed(TraverseEvent e) {
			if (e.keyCode == SWT.ESC) {
				e.doit = false;
			}
		}
	}
	/**
	 * Prevents the shell from being closed.
	 */
	private static final class PreventWindowMenuClosing extends ShellAdapter {
		public void shellClosed(ShellEvent e) {
			e.doit = false;
		}
	}
	/**
	 * Limits caret movement to the offset given by SWTUtils#getMovementOffset.
	 */
	private static final class BlockMovementListener implements MovementListener {
		public void getNextOffset(MovementEvent event) {
			// Forward movement may not pass the offset from SWTUtils; the nearer of the two
			// offsets is used.
			int offset = SWTUtils.getMovementOffset(event.lineText, event.offset, event.lineOffset, true);
			event.newOffset = Math.min(offset, event.newOffset);
		}
		public void getPreviousOffset(MovementEvent event) {
			int offset = SWTUtils.getMovementOffset(event.lineText, event.offset, event.lineOffset, false);
			// Backward movement may not go before the offset from SWTUtils.
			event.newOffset = Math.max(offset, event.newOffset);
		}
	}

	/**
	 * called when Downloading has completed.<br>
	 * Passed on to the open style, if any.
	 */
	public void onFinished(Attachment att) {
		if (DEBUG) logger.debug("Download completed:" +att);
		OpenStyle s;
		s = this.getOpenStyle();
		// Without an open style, download events are dropped.
		if (s != null) s.onFinished(att);
	}
	/**
	 * called when Downloading is suspended.
	 * Passed on to the open style, if any.
	 */
	public void onSuspend(Attachment att) {
		if (DEBUG) logger.debug("Download suspended:" +att);
		OpenStyle s;
		s = this.getOpenStyle();
		if (s != null) s.onSuspend(att);
	}
	/**
	 * Sets the last download folder as the initial path of the dialog.
	 *
	 * @param dialog target dialog to select folder.
	 */
	private void setFolder(DirectoryDialog dialog) {
		String lastFolder = pref.getLastDownloadFolder();
		// Without a stored folder, the dialog keeps its own initial path.
		if (lastFolder != null) dialog.setFilterPath(lastFolder);
	}
	/**
	 * @return true if given Shell object is under this window.
	 * @param sh destination shell.
	 */
	public boolean hasShell(Shell sh) {
		return currentStyle.hasShell(sh);
	}
	/**
	 * Query if this window has given message.
	 *
	 * @param msg destination message.
	 */
	public boolean hasMessage(Message msg) {
		return message.equals(msg);
	}
	/**
	 * @return unique window name
	 */
	public String getWindowDescription() {
		// Received messages (class 2) are not synchronised from the widgets. Every other class is
		// refreshed before the description is read.
		if (message.messageClass != 2) {
			// update message info if not received-new-message
			synchMessage();
		}
		return message.getWindowDescription();
	}
	/**
	 * sets icon image to indicate mode.
	 */
	private void setWindowIcon(Shell shell) {
		// No window icon is set on Mac OS X.
		if (Os.isMacOSX()) return;
		String iconName;
		switch (message.messageClass) {
		case 1:     iconName = "reply.gif"; break;
		default: iconName = "message.gif";
		}
		shell.setImage(img.getImage(iconName));
	}
	/**
	 * sets header text.
	 */
	private void setWindowTitle(Shell shell, String title) {
		switch (message.messageClass) {
		case 0: {
			shell.setText(mm.get("SWTMessageWindow.title.new", new Object[]{title}));
			break;
		}
		case 1: {
			// Reply windows (class 1) need replyFrom to be set.
			shell.setText(mm.get("SWTMessageWindow.title.reply", new Object[]{message.replyFrom.userName, title}));
			break;
		}
		case 2: {
			// For a message that is not multicast, the multicast part of the title is empty.
			String multicastHead = (message.isMulticast) ? mm.get("SWTMessageWindow.title.received.multicast") : "";
			String title2 = mm.get("SWTMessageWindow.title.received", new Object[]{message.userName, message.getLocalTime(), multicastHead, title});
			shell.setText(title2);
			break;
		}
		default: {
			shell.setText(mm.get("SWTMessageWindow.title.unknownClass", new Object[]{title}));
			break;
		}
		}
	}
	/**
	 * sets window location.<br>
	 * size information is utilized from {@link #setWindowSize(Shell, Rectangle)}
	 *
	 * @param shell destination window
	 */
	private void setWindowLocation(Shell shell) {
		// Integer.MIN_VALUE marks a coordinate that was never stored. Both coordinates must be
		// set, or a new location is computed.
		if (message.windowLeft != Integer.MIN_VALUE && message.windowTop != Integer.MIN_VALUE) {
			// if window location is already defined.
			shell.setLocation(message.windowLeft, message.windowTop);
		} else {
			// create and set locator.
			SWTWindowLocator locator;
			// Any arrangement other than these two uses the stacking locator.
			if (pref.getMessageArrangement().equals("fromTopLeft")) {
				locator = new SWTTopLeftWindowLocator();
			} else if (pref.getMessageArrangement().equals("mousePosition")) {
				locator = new SWTMousePositionWindowLocator();
			} else {
				locator = new SWTStackWindowLocator();
			}
			// The locator writes its width and height back into the message, so calling this
			// before setWindowSize makes that size win over the preferences. If the locator
			// returns null, the shell keeps its default location and the message size stays unset.
			Rectangle r = locator.getLocation(pref.getMessageWidth(), pref.getMessageHeight(), 10, 5);
			if (r != null) {
				message.width  = r.width;
				message.height = r.height;
				shell.setLocation(r.x, r.y);
			}
		}
	}
	/**
	 * Sets the window size from the message, or from the preferences if the message has none.
	 * A preferred size below 100 or beyond the client area falls back to 150.
	 *
	 * @param shell destination window
	 * @param client client area the size must fit in
	 */
	private void setWindowSize(Shell shell, Rectangle client) {
		if (message.width != Integer.MIN_VALUE && message.height != Integer.MIN_VALUE) {
			// if window size is already defined.
			shell.setSize(message.width, message.height);
		} else {
			// get preference size.
			int width  = pref.getMessageWidth();
			int height = pref.getMessageHeight();
			// verify size.
			if (width  < 100 || width  > client.width ) width  = 150;
			if (height < 100 || height > client.height) height = 150;
			shell.setSize(width, height);
		}
	}
	/**
	 * save shell location to Message properties.
	 * <br><br>
	 * If shell is maximized, unmaximize it before saving.
	 *
	 * @param shell target window
	 * @param saveSize window size is save to message if true
	 */
	private void saveWindowLocationAndSize(Shell shell, boolean saveSize) {
		// Window must unmaximize before saving size and position.
		if (shell.getMaximized()) shell.setMaximized(false);
		// The shell is unmaximized first so the stored bounds are the normal ones, not the
		// maximized ones.
		Point p = shell.getLocation();
		message.windowLeft = p.x;
		message.windowTop  = p.y;
		// The location is always saved; the size only when saveSize is true.
		if (!saveSize) return;
		Point size = shell.getSize();
		message.width  = size.x;
		message.height = size.y;
	}
	/**
	 * @return shell's size and location based on bounds.
	 */
	public Rectangle getCurrentShellRectangle() {
		return currentStyle.getShell().getBounds();
	}
	/**
	 * @return true if window is minimized.
	 */
	public boolean getMinimized() {
		return currentStyle.getShell().getMinimized();
	}
	/**
	 * @return true if the window of the current style is disposed.
	 */
	public boolean isDisposed() {
		return currentStyle.isDisposed();
	}
	/**
	 * sets alpha (transparent) mode.
	 *
	 * @see org.eclipse.swt.widgets.Shell#setAlpha(int)
	 */
	private void setAlpha(boolean force) {
		// Alpha is kept within 51..255. For example, 300 becomes 255 and 20 becomes 51. An opaque
		// value changes the shell only when forced, so a plain call leaves the shell's alpha
		// untouched.
		if (message.alpha >= 255) {
			message.alpha = 255;
			if (!force) return;
		}
		if (message.alpha < 51) message.alpha = 51; // verify value.
		Shell sh = currentStyle.getShell();
		sh.setAlpha(message.alpha);
	}
	/**
	 * {@inheritDoc}
	 */
	public void setAlpha(int alpha) {
		message.alpha = alpha;
		setAlpha(true);
	}
	/**
	 * enables or disables the window of the current style.
	 *
	 * @param enabled true to enable
	 */
	public void setEnabled(boolean enabled) {
		currentStyle.setEnabled(enabled);
	}
	/**
	 * Creates shell.
	 * Here is <b>just</b> shell creation.Don't do much things.
	 *
	 * @param shellTrim true if the shell gets a close button and can be resized.
	 * @return the created shell
	 */
	private Shell createModeAwaredShell(boolean shellTrim) {
		int style;
		// The sticky style (5) ignores shellTrim. On GTK it has no trim at all; elsewhere it is
		// only resizable.
		if (message.windowStyle == 5) {
			// if style is sticky.
			if (SWT.getPlatform().equals("gtk")) {
				style = SWT.NO_TRIM;
			} else {
				style = SWT.RESIZE;
			}
		} else {
			// if style is something else.
			if (shellTrim) {
				style = SWT.CLOSE | SWT.RESIZE;
			} else {
				style = SWT.BORDER;
			}
		}
		Shell shell;
		// Mode 2 adds ON_TOP and then falls through to mode 1. Both create a top-level shell on
		// the display, which only gets MAX and MIN when it has trim. Any other mode makes the
		// shell a child of parentShell.
		switch (message.windowMode) {
		case 2:{
			style |= SWT.ON_TOP;
			// falls through
		}
		case 1: {
			if (shellTrim) style |= SWT.MAX | SWT.MIN;
			shell = new Shell(display, style);
			break;
		}
		default: {
			shell = new Shell(parentShell, style);
			break;
		}
		}
		return shell;
	}
	/**
	 * Create window style menu.
	 * @param menuView created menu owner.
	 * @param style current window style.
	 */
	private void createMenuViewChangeStyle(Menu menuView, int style) {
		// The accelerators use uppercase letter codes, while the key listener above matches
		// lowercase codes. Only the item for the current style starts checked.
		SWTMenuUtils.addMenuItemRadio(menuView, mm.get("SWTMessageWindow.menu.view.openStyle"), "Ctrl+O", SWT.MOD1 | 0x4f, null, this.actions, "doMenuViewFront", (style == 0));
		SWTMenuUtils.addMenuItemRadio(menuView, mm.get("SWTMessageWindow.menu.view.oneLineStyle"), "Ctrl+L", SWT.MOD1 | 0x4c, null, this.actions, "doMenuViewOneLine", (style == 3));
		SWTMenuUtils.addMenuItemRadio(menuView, mm.get("SWTMessageWindow.menu.view.backStyle"), "Ctrl+K", SWT.MOD1 | 0x4b, null, this.actions, "doMenuViewReverse", (style == 1));
		SWTMenuUtils.addMenuItemRadio(menuView, mm.get("SWTMessageWindow.menu.view.iconStyle"), "Ctrl+I", SWT.MOD1 | 0x49, null, this.actions, "doMenuViewIcon", (style == 2));
		SWTMenuUtils.addMenuItemRadio(menuView, mm.get("SWTMessageWindow.menu.view.qrCodeStyle"), "Ctrl+9", SWT.MOD1 | 0x39, null, this.actions, "doMenuViewQRCode", (style == 4));
		SWTMenuUtils.addMenuItemRadio(menuView, mm.get("SWTMessageWindow.menu.view.stickyStyle"), "Ctrl+0", SWT.MOD1 | 0x30, null, this.actions, "doMenuViewSticky", (style == 5));
	}
	/**
	 * Create window transparent menu
	 * @param menuView created menu owner.
	 * @param showKeyLabel if shortcut key is showed.
	 */
	private void createMenuViewTransparency(Menu menuView, boolean showKeyLabel) {
		SWTMenuUtils.addMenuItem(menuView, mm.get("SWTMessageWindow.menu.view.transparency"), "Ctrl+Shift+Y", SWT.MOD1 | SWT.MOD2 | 0x59, null, this.actions, "doMenuViewTransparency", showKeyLabel);
	}

	public void setVisibleIfOnTop(boolean visible){
		Shell shell = currentStyle.getShell();
		// Only on-top shells are hidden or shown; other shells keep their visibility.
		if (!shell.isDisposed() && Tool.hasFlag(shell.getStyle(), SWT.ON_TOP)) {
			shell.setVisible(visible);
		}
	}
	/**
	 * returns the local path of the attachment selected in the icon tray.<br>
	 * null is returned if the message has no attachment, nothing is selected,
	 * the item is not finished, the attachment type does not fit,
	 * or the file is still in progress.
	 *
	 * @return attachment path
	 */
	private String getSelectedAttachmentPath() {
		if (!message.hasAttachment()) return null;
		Attachment att;
		OpenStyle s;
		s = getOpenStyle();
		// select item from icon widget.
		int index = s.iconTray.getSelectionIndex();
		if (index == -1) return null;
		// this status is for the icon item.
		LabeledIconItem item = s.iconTray.getItem(index);
		// The tray index is also used as the attachment index, so tray items must stay in the same
		// order as message.attachments.
		if (item.getStatus() != 1) return null;
		att = (Attachment)message.attachments.get(index);
		// Only types 0 and 3 are opened here. The multi-selection variant below also accepts type
		// 1.
		if (att.type != 0
		 && att.type != 3) return null;
		// A missing or empty local path, or a transfer still in progress, yields null.
		if (att.localPath != null && att.localPath.length() != 0 && !att.isProgress()) {
			return att.localPath;
		}
		return null; // this is for receiver file progressing.
	}
	/**
	 * @return distinct local paths of the selected, finished attachments.
	 */
	private List getSelectedAttachmentPaths() {
		// The returned empty list is immutable, so callers must not add to it.
		if (!message.hasAttachment()) return Collections.EMPTY_LIST;
		OpenStyle s = getOpenStyle();
		int[] indices = s.iconTray.getSelectionIndices();
		if (indices == null || indices.length == 0) return Collections.EMPTY_LIST;
		Set set = new HashSet();
		List result = new ArrayList();
		for (int i = 0; i < indices.length; i++) {
			LabeledIconItem item = s.iconTray.getItem(indices[i]);
			if (item.getStatus() != 1) continue;
			Attachment att = (Attachment)message.attachments.get(indices[i]);
			if (!(att.type == 0
			   || att.type == 3
			   || att.type == 1)) continue;
			if (att.localPath == null || att.localPath.length() == 0 || att.isProgress()) continue;
			// Duplicate paths are dropped and the first-selection order is kept.
			if (!set.contains(att.localPath)) {
				set.add(att.localPath);
				result.add(att.localPath);
			}
		}
		return result;
	}
	/**
	 * create menu bar with the File and View menus.
	 *
	 * @param shell target shell.
	 * @param windowStyle this window style.
	 * @param enableClose do enable close
	 */
	private void createMenuBarForMac(Shell shell, int windowStyle, boolean enableClose) {
		Menu menuBar = SWTMenuUtils.addMenuBar(shell);
		Menu menuFile = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMessageWindow.menu.file"));
		createMenuFileMessageWindowClose(null, menuFile, enableClose);
		// -------view--------
		Menu menuView = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMessageWindow.menu.view"));
		// -------change style menus--------
		createMenuViewChangeStyle(menuView, windowStyle);
		// -------transparency--------
		SWTMenuUtils.addSeparator(menuView);
		createMenuViewTransparency(menuView, true);
	}
	/**
	 * Creates File menu items.<br>
	 * If a shell is given, a new menu bar with a File menu is created on it.
	 *
	 * @param shell target shell, or null to use menuFile
	 * @param menuFile target menu
	 * @param enableClose do enable close
	 */
	private void createMenuFileMessageWindowClose(Shell shell, Menu menuFile, boolean enableClose) {
		if (shell != null) {
			Menu menuBar = SWTMenuUtils.addMenuBar(shell);
			menuFile = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMessageWindow.menu.file"));
		}
		main.createMenuFileMessage(menuFile, true, false, true);
		main.createMenuWindow(menuFile, true, false, false);
		// -------Close--------
		if (enableClose) {
			SWTMenuUtils.addSeparator(menuFile);
			SWTMenuUtils.addMenuItem(menuFile, mm.get("SWTMessageWindow.menu.file.close"), "Ctrl+W", SWT.MOD1 | 0x57, null, this.actions, "doMenuFileDispose");
		}
	}
	/**
	 * create inline image painter if not yet.
	 *
	 * @return the inline image painter
	 */
	InlineImagePainter getInlineImagePainter(){
		// A single painter is created on first use and shared by every caller.
		if (inlineImagePainter == null) inlineImagePainter = new InlineImagePainter();
		return inlineImagePainter;
	}
	/**
	 * draws inline image on StyledText.
	 */
	private final class InlineImagePainter implements PaintObjectListener{
		public void paintObject(PaintObjectEvent event){
			if (DEBUG) logger.debug("paintObject event.");
			StyleRange style = event.style;
			// Only style ranges that carry an Attachment are drawn; other objects are ignored.
			if (!(style.data instanceof Attachment)) return;
			Attachment att = (Attachment)style.data;
			Image image = (Image)att.data;
			// Nothing is drawn if the image is not loaded yet or has been disposed.
			if (image == null || image.isDisposed()) return;
			int x = event.x;
			// This lines up the image's ascent with the line's ascent. For example, event.y 40,
			// line ascent 12 and image ascent 32 draw the image at y 20.
			int y = event.y + event.ascent - style.metrics.ascent;
			event.gc.drawImage(image, x, y);
		}
	}
	/**
	 * Handles menu actions of this window.
	 */
	public class Actions extends ListenerDelegate {
		/**
		 * Exception occur in this objects.
		 * @param e target Exception
		 */
		protected void handleException(Exception e) {
			// Exceptions thrown by any action handler end up here instead of reaching the SWT
			// event loop.
			UnexpectedErrorOccured fb = new UnexpectedErrorOccured();
			fb.listen("UnexpectedErrorOccured", e);
		}
		/**
		 * shows the send dialog for this window.
		 */
		public void doMenuFileSendTo(SelectionEvent event) {
			synchMessage();
			main.sendDialog.show(SWTMessageWindow.this);
		}
		/**
		 * select all text
		 */
		public void doMenuFileSelectAll(SelectionEvent event) {
			OpenStyle s;
			s = getOpenStyle();
			// Select All applies to the icon tray only when it has focus; otherwise it selects all
			// text and records that selection in the style.
			if (s.iconTray != null && !s.iconTray.isDisposed() && s.iconTray.isFocusControl()) {
				s.iconTray.selectAll();
			} else {
				s.textBox.selectAll();
				s.registerSelection(true, 0, s.textBox.getCharCount());
			}
		}
		/**
		 * show message property.
		 */
		public void doMenuFileDetail(SelectionEvent event) {
			synchMessage();
			String msg = message.getDetailString();
			if (msg == null) {
				msg = mm.get("SWTMessageWindow.messageInfo.nothing");
			}
			SWTUtils.showInformation(currentStyle.getShell(), mm.get("SWTMessageWindow.messageInfo.title"), msg);
		}
		public void doMenuFileDispose(SelectionEvent event) {
			SWTMessageWindow.this.close();
		}
		/**
		 * sends this message as a reply to its sender.
		 */
		public void doMenuFileSendReply(SelectionEvent event){
			OpenStyle s;
			s = SWTMessageWindow.this.getOpenStyle();
			// dosen't allow send reply if message isn't sendable.
			if (!s.isSendableMessage()) return;
			if (!SWTMessageWindow.this.checkSendable()) return;
			String id = SWTMessageWindow.this.message.replyFrom.getIdentifier();
			if (!main.members.exists(id)) {
				SWTUtils.showError(s.getShell(), mm.get("SWTMessageWindow.destinationMayBeNotStarted"));
				return;
			}
			// The window is disabled before sending starts.
			s.setEnabled(false);
			SWTMessageWindow.this.send(main.members.get(id));
		}
		/**
		 * opens a reply window.
		 */
		public void doMenuFileReplyWindow(SelectionEvent event){
			getOpenStyle().getReplyWindow(false);
		}
		/**
		 * opens a reply window quoting the original message.
		 */
		public void doMenuFileReplyWindowWithQuote(SelectionEvent event) {
			getOpenStyle().getReplyWindow(true);
		}
		public void doMenuFileSave(SelectionEvent event) {
			MenuItem item = (MenuItem)event.widget;
			// The Save item is disabled once clicked, so this window adds its message only once.
			item.setEnabled(false);
			main.savedMessageWindow.add(getMessage());
		}
		public void doMenuFileQuickLook(SelectionEvent event) {
			// only finished attachments are listed
			List paths = getSelectedAttachmentPaths();
			if (paths.size() == 0) return;
			// Two paths give {"qlmanage", "-p", p1, p2}. Passing an array keeps paths containing
			// spaces as single arguments.
			String[] command = new String[paths.size() + 2];
			command[0] = "qlmanage";
			command[1] = "-p";
			for (int i = 2; i < command.length; i++) {
				command[i] = (String)paths.get(i - 2);
			}
			try {
				Runtime.getRuntime().exec(command);
			} catch (IOException e) {
				logger.error("Could not launch Quick Look. path=" +paths.toString(), e);
			}
		}
		public void doMenuFileOpenSelectionAsPath(SelectionEvent event) {
			OpenStyle s;
			s = getOpenStyle();
			String path = s.textBox.getSelectionText();
			if (path == null || path.length() == 0) return;
			File file = new File(path);
			// A selection that is neither an existing file nor a directory is ignored.
			if (file.isFile()) {
				Program.launch(path);
			} else if (file.isDirectory()) {
				FolderOpener.openFolder(file, false);
			}
		}
		/**
		 * called when sealed check box clicked or unclicked.
		 */
		public void doCheckBoxSealed(SelectionEvent event) {
			// This assumes the current style is an OpenStyle; the password box is enabled only
			// while sealed is checked.
			OpenStyle s = (OpenStyle)currentStyle;
			if (s.checkBoxSealed.getSelection()) {
				s.checkBoxPassword.setEnabled(true);
			} else {
				s.checkBoxPassword.setEnabled(false);
			}
		}
		/**
		 * fits the window to its content.
		 */
		public void doMenuViewFitContent(SelectionEvent event) {
			// resizeWindow codes used here: 0 fits the content, 2 fits the height, -1 reduces, 1
			// expands, 3 expands vertically.
			getOpenStyle().resizeWindow(0);
		}
		/**
		 * fits the window height to its content.
		 */
		public void doMenuViewFitContentHeight(SelectionEvent event) {
			getOpenStyle().resizeWindow(2);
		}
		/**
		 * reduce window width.
		 */
		public void doMenuViewReduceWindowSize(SelectionEvent event) {
			getOpenStyle().resizeWindow(-1);
		}
		/**
		 * expand window width.
		 */
		public void doMenuViewExpandWindowSize(SelectionEvent event) {
			getOpenStyle().resizeWindow(1);
		}
		/**
		 * expand vertical size only.
		 */
		public void doMenuViewExpandVertical(SelectionEvent event){
			getOpenStyle().resizeWindow(3);
		}
		/**
		 * changes to the Front style.
		 */
		public void doMenuViewFront(SelectionEvent event) {
			doMenuViewChangeStyle(event, 0);
		}
		/**
		 * changes to the Icon style.
		 */
		public void doMenuViewIcon(SelectionEvent event) {
			doMenuViewChangeStyle(event, 2);
		}
		/**
		 * changes to the Reverse style.
		 */
		public void doMenuViewReverse(SelectionEvent event) {
			doMenuViewChangeStyle(event, 1);
		}
		/**
		 * changes to the Oneline style.
		 */
		public void doMenuViewOneLine(SelectionEvent event) {
			doMenuViewChangeStyle(event, 3);
		}
		public void doMenuViewQRCode(SelectionEvent event) {
			doMenuViewChangeStyle(event, 4);
		}
		/**
		 * change style sticky window.
		 */
		public void doMenuViewSticky(SelectionEvent event) {
			doMenuViewChangeStyle(event, 5);
		}
		/**
		 * changes the window style from a style menu item.
		 */
		private void doMenuViewChangeStyle(SelectionEvent event, int windowStyle) {
			// Choosing the style that is already active does nothing.
			if (message.windowStyle == windowStyle) return;
			MenuItem item = (MenuItem)event.widget;
			if (item.getSelection() == false) {
				// radio items also notify the item being deselected.
				return;
			}
			setWindowStyle(windowStyle);
			activate();
		}
		public void doMenuViewTransparency(SelectionEvent event){
			Shell sh = currentStyle.getShell();
			new SWTTransparencySettingDialog(sh, SWTMessageWindow.this, message.alpha);
		}
		/**
		 * switches to the default window mode.
		 */
		public void doMenuViewModeDefault(SelectionEvent event) {
			doMenuViewChangeMode(event, 0, true);
		}
		/**
		 * switches to the independent window mode.
		 */
		public void doMenuViewModeIndependent(SelectionEvent event) {
			doMenuViewChangeMode(event, 1, false);
		}
	}
}
