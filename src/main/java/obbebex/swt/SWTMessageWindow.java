package obbebex.swt;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import jp.selnolio.logging.Logger;
import jp.selnolio.swt.undo.TextUndoCommand;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.swt.widgets.SWTWindowTransition;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.Tool;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.MovementEvent;
import org.eclipse.swt.custom.MovementListener;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;

import obbebex.AppPreferences;
import obbebex.Attachment;
import obbebex.Destination;
import obbebex.DownloadListener;
import obbebex.Message;
import obbebex.MessageColorScheme;
import obbebex.MessageLogger;
import obbebex.Messenger;
import obbebex.MessengerFacade;
import obbebex.Protocol;
import obbebex.SendingResultListener;
import obbebex.UniqueMember;

public class SWTMessageWindow implements SendingResultListener, DownloadListener, TransparencySetter {
    
    private static final Logger logger = Logger.getLogger(SWTMessageWindow.class);
    private static final MessageMap mm = MessageMap.getMessageMap();
    private static final boolean DEBUG = logger.isDebugEnabled();
    
    static final int PASTE_TYPE_ALL				= 0;
    static final int PASTE_TYPE_TEXT			= 1;
    static final int PASTE_TYPE_IMAGE			= 2;
    static final int PASTE_TYPE_FILE			= 3;
    static final int PASTE_TYPE_QUOTED_TEXT		= 4;
    
	private static TextUndoCommand internalClipboard;
    private MessengerFacade facade;
    private SWTMainWindow main;
    private SWTMessageWindowManager desktopMessages;
    private Shell parentShell;
    private Display display;
    private AppPreferences pref;
    private ImageProvider img;
    private Message message;
	private Style currentStyle;
	private WindowStyleShortcutAction wsListener;
    private MessageLogger msgLogger;
    private Actions actions = new Actions();
	
    public SWTMessageWindow(SWTMainWindow main, Message message, AppPreferences pref, MessengerFacade facade, MessageLogger msgLogger) {
		this.main			= main;
		this.desktopMessages= main.getSWTMessageWindowManager();
        this.transparencyCanceller = main.getTransparencyCanceller();
		this.message		= message;
        this.parentShell	= main.getShell();
        this.display		= main.getShell().getDisplay();
        this.pref			= pref;
        // main doubles as the image provider.
        this.img			= main;
        this.facade			= facade;
        this.msgLogger		= msgLogger;
	}
	
    private OpenStyle getOpenStyle() {
        // Returns null whenever the current style is not an open window. Callers must check for
        // it.
        if (currentStyle!=null && currentStyle instanceof OpenStyle) {
            return (OpenStyle)currentStyle;
        }
        return null;
    }
    
	public void open() {
	    // The window is registered with the manager before its shell exists, and it is marked as
	    // not on the desktop.
	    desktopMessages.add(this);
		message.desktop = false;
		setWindowStyle(message.windowStyle);
	}
	
	private static void warnExcessiveWindows(SWTMainWindow main, AppPreferences pref, Shell shell) {
	    if (!Os.isWindows()) return;
	    if (pref.warnExcessiveWindows()) {
	        SWTMessageWindowManager windowManager = main.getSWTMessageWindowManager();
	        // The count is one more than the windows the manager holds. The balloon appears from
	        // 60 upward and only on Windows.
	        int count = windowManager.size() + 1;
	        if (count >= 60) {
	            ToolTip tip = new ToolTip(shell, SWT.ICON_WARNING);
	            tip.setText(mm.get("SWTMessageWindow.windowCount.title"));
	            tip.setMessage(mm.get("SWTMessageWindow.windowCount.message",new Object[]{new Integer(count)}));
	            Rectangle clientRect = shell.getMonitor().getClientArea();
	            Rectangle rect = shell.getBounds();
	            tip.setLocation(SWTUtils.getVertexForBalloon(clientRect, rect));
	            tip.setAutoHide(true);
	            tip.setVisible(true);
	        }
	    }
	}
	
	public static SWTMessageWindow openNewMessageWindow(
	        SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger msgLogger,
	        Message message, boolean moveCursorToLast, boolean forceIndependent) {
	    if (message==null) {
            message = new Message();
            message.initialNewMessage();
            if (forceIndependent || pref.getUseIndependentMessageWindow())
                message.windowMode	= 1;
        }
        
	    message.setPrivacyLevel(pref.getPrivacyProtectionLevel());
        SWTMessageWindow result = new SWTMessageWindow(main, message, pref, facade, msgLogger);
        result.open();
        if (moveCursorToLast) {
            // This cast assumes the message's style opens as OpenStyle (0). Any other windowStyle
            // throws ClassCastException when moveCursorToLast is true.
            OpenStyle s = (OpenStyle)result.currentStyle;
            s.moveCursorToLast();
        }
	    result.activate();
	    warnExcessiveWindows(main, pref, result.currentStyle.getShell());
	    return result;
	}
	
	private static Random random;
	public static void openNewStickiesSet(
	        SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger msgLogger) {
	    warnExcessiveWindows(main, pref, main.getShell());
	    final int c = 3;
	    // One Random is created lazily and shared by all sticky sets.
	    if (random == null) {
	        random = new Random();
	    }
	    Display display = Display.getDefault();
	    Rectangle rect = SWTUtils.getPointedMonitorClient(display);
	    int centerX = rect.x + rect.width / 2;
	    int centerY = rect.y + rect.height / 2;
	    int h = pref.getMessageHeight();
	    int w = pref.getMessageWidth();
	    // target positions are spread evenly on a circle around the monitor center, starting at a random angle
	    double r = Math.min(h, w) * 0.40;
	    double radian = random.nextDouble() * Math.PI * 2;
	    int[] x = new int[c];
	    int[] y = new int[c];
	    for (int i = 0; i < c; ++i) {
	        double radianN = (radian + i * Math.PI * 2 / c) % (Math.PI * 2);
	        x[i] = (int) (Math.cos(radianN) * r);
	        y[i] = (int) (Math.sin(radianN) * r);
	        // Subtracting half the size turns each circle point into a top-left corner, so the
	        // window's center, not its corner, lies on the circle.
	        x[i] += centerX - w / 2;
	        y[i] += centerY - h / 2;
	    }
        
	    Point initial = display.getCursorLocation();
	    SWTWindowTransition[] wts = new SWTWindowTransition[c];
	    MessageMap colorSchemes = MessageMap.getMessageMap("stickies_colorscheme");
	    // Entry "0" of the stickies_colorscheme map holds the number of schemes. The schemes
	    // themselves are under keys "1" through that number.
	    String numStr = colorSchemes.get("0");
        int colorSchemeCount =  Integer.parseInt(numStr);
        int[] keys = new int[c];
        boolean showStickyOperationGuide = pref.showStickyOperationGuide();
        String msg = showStickyOperationGuide ? new StringBuffer(String.valueOf(
                mm.get("SWTMessageWindow.doubleClickToEdit"))).append('\n').toString() : null;
	    for (int i = 0; i < c; ++i) {
	        Message message = new Message();
	        message.initialNewMessage();
	        message.windowLeft = initial.x;
	        message.windowTop = initial.y;
	        message.windowStyle		= 5;
	        message.setPrivacyLevel(pref.getPrivacyProtectionLevel());
            // each sticky gets a different color scheme
            int key;
            // Draws keys from 1 to colorSchemeCount until Tool.indexOf no longer reports the key
            // among those already chosen. This needs at least c (3) schemes, or the loop never
            // ends.
            do {
                key = 1 + random.nextInt(colorSchemeCount);
            } while (Tool.indexOf(keys, key, i) >= 0); 
	        keys[i] = key;
	        String colorSchemeStr = colorSchemes.get(Integer.toString(key));
	        // Each scheme has five comma-separated fields. Field 3 is parsed as the window's alpha
	        // and field 4 is the initial text.
	        String[] colorSchemeStrArr = Tool.split(colorSchemeStr, ',', 5);
	        MessageColorScheme colorScheme = new MessageColorScheme(colorSchemeStrArr);
	        message.colorScheme = colorScheme;
	        // Only the last sticky created gets the operation guide and the focus.
	        if (showStickyOperationGuide && i == 2) {
	            message.message = new StringBuffer(msg).append(colorSchemeStrArr[4]).toString();
	        }else {
	            message.message = colorSchemeStrArr[4];
	        }
	        // The whole text starts selected, so typing replaces it.
	        message.selectionStart	= 0;
	        message.selectionEnd	= message.message.length();
	        SWTMessageWindow mw = new SWTMessageWindow(main, message, pref, facade, msgLogger);
	        // The message holds 51 while open() runs. The scheme's alpha replaces it afterwards
	        // and becomes the target handed to the transition.
	        message.alpha		= 51;
	        mw.open();
	        int alpha = Integer.parseInt(colorSchemeStrArr[3]);
	        message.alpha		= alpha;
	        if(i == 2){
	            mw.activate();
	        }
	        Shell sh = mw.currentStyle.getShell();
	        wts[i] = new SWTWindowTransition(sh, x[i], y[i], 300, message.alpha);
	        // Each window starts at the cursor and moves to its circle point. The starts are
	        // staggered by 130 ms (0, 130, 260), so the three stickies leave one after another.
	        display.timerExec(i * 130, wts[i]);
	    }
	}
	
	private WindowStyleShortcutAction getWsListener() {
		if (wsListener == null)
			wsListener = new WindowStyleShortcutAction();
		return wsListener;
	}
	
	boolean isSendableMessage() {
	    OpenStyle s = getOpenStyle();
	    if (s!=null && s.isSendableMessage())
	        return true;
	    return false;
	}
	
	public void close() {
	    currentStyle.dispose(false);
	}
	
	Message getMessage() {
		return message;
	}
	
	public void activate() {
	    currentStyle.activate();
	}
	
	private void setWindowStyle(int wStyle) {
	    if (DEBUG)
	        logger.debug("setWindowStyle:"+message.windowStyle+"->"+wStyle);
		Monitor[] monitors	= display.getMonitors();
		Style old				= currentStyle;
		Rectangle client;
		boolean glueRight = false;
		boolean glueBottom = false;
		if (old != null) {
		    // The old style writes its edits back into message first, so the new style is built
		    // from current content.
		    old.synchMessage();
		    Rectangle rect = old.getShell().getBounds();
		    // The monitor is picked from the old window's top-left corner. The glue flags record
		    // which client-area edges that window touched.
		    Monitor monitor = 
		        SWTUtils.getMonitorByCoordinate(monitors, rect.x, rect.y, display);
		    client = monitor.getClientArea();
		    glueRight = SWTUtils.isSharedBorderRight(client, rect);
		    glueBottom = SWTUtils.isSharedBorderBottom(client, rect);
		}else {
		    Monitor monitor = SWTUtils.getPointedMonitor(display, monitors);
		    client = monitor.getClientArea();
		}
		// Style codes: 0 open, 1 back, 2 icon, 3 one-line, 4 QR code, 5 sticky. Unknown codes fall
		// back to the open style.
		switch (wStyle) {
    	case 0:
    		currentStyle = new OpenStyle();
    		break;
    	case 1:
    		currentStyle = new BackStyle();
    		break;
    	case 5:
    	    currentStyle = new StickyStyle();
            break;
    	case 3:
    	    currentStyle = new OneLineStyle();
    	    break;
    	case 4:
    	    currentStyle = new QRCodeStyle();
    	    break;
    	case 2:
    	    currentStyle = new IconStyle();
    	    break;
    	default:
    	    logger.warn("Undefined style:"+wStyle);
    	    currentStyle = new OpenStyle();
        }
		currentStyle.create(client);
		glueBorder(glueRight, glueBottom, client);
	    // The new window is shown before the old one is hidden and disposed. dispose(true) tells
	    // the old style it is being replaced rather than closed.
	    currentStyle.setVisible(true);
		if (old != null) {
		    // A brand-new window is not activated here. Callers do that themselves.
		    currentStyle.activate();
		    old.setVisible(false);
			old.dispose(true);
		}
		if (message.windowStyle == 0) {
		    facade.sendOpenNotice(message);
        }
	}

	// keeps the new window stuck to the monitor edges the old one shared
	private void glueBorder(boolean glueRight, boolean glueBottom, Rectangle client) {
		if (glueRight || glueBottom) {
		    Rectangle curRect = currentStyle.getShell().getBounds();
		    if (glueRight) {
		        SWTUtils.glueBorderRight(client, curRect);
		    }
		    if (glueBottom) {
		        SWTUtils.glueBorderBotom(client, curRect);
		    }
		    currentStyle.getShell().setLocation(curRect.x, curRect.y);
		}
	}

	public void synchMessage() {
        currentStyle.synchMessage();	    
        logger.debug("synchMessage() called.");
	}

	private MouseListener changeToFrontAction;
	private MouseListener getChangeToFrontAction() {
        if (changeToFrontAction==null) changeToFrontAction=new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent event) {
                // Double-clicking switches any style back to the open style (0).
                setWindowStyle(0);
            }
        };
	    return changeToFrontAction;
	}
	
	private SWTTransparencyCanceller transparencyCanceller;
	
	private Menu getViewPopupMenu(Shell parent, int currentStyle, boolean canChangeStyle) {
		Menu popup = new Menu(parent, SWT.POP_UP);
		// Style-specific items come first. Then the style switcher if allowed, the transparency
		// menu and the close item, each group followed by a separator.
		switch (currentStyle) {
        case 2:
            SWTMenuUtils.addMenuItemCheckbox(popup, mm.get("SWTMessageWindow.popup.sameMagnification"), "", 0, null,
                actions, "doPopupSameMagnification", message.magnification);
            SWTMenuUtils.addSeparator(popup);
            break;
        case 3:
            SWTMenuUtils.addMenuItem(popup, mm.get("SWTMessageWindow.popup.copy"), "Ctrl+C", 0, null,
                actions, "doPopupCopyOneLineText");
            SWTMenuUtils.addSeparator(popup);
        break;
        case 4:
            SWTMenuUtils.addMenuItem(popup, mm.get("SWTMessageWindow.popup.saveQRCodeImage"), "", 0, null,
                actions, "doPopupSaveQRCodeImage");
            SWTMenuUtils.addSeparator(popup);
            break;
        case 5:
            SWTMenuUtils.addMenuItem(popup, mm.get("SWTMessageWindow.popup.font"), "", 0, null,
                actions, "doPopupStickyFont");
            SWTMenuUtils.addMenuItem(popup, mm.get("SWTMessageWindow.popup.fontColor"), "", 0, null,
                actions, "doPopupStickyForegroundColor");
            SWTMenuUtils.addMenuItem(popup, mm.get("SWTMessageWindow.popup.bgcolor1"), "", 0, null,
                actions, "doPopupStickyBackgroundColor1");
            SWTMenuUtils.addMenuItem(popup, mm.get("SWTMessageWindow.popup.bgcolor2"), "", 0, null,
                actions, "doPopupStickyBackgroundColor2");
            SWTMenuUtils.addMenuItem(popup, mm.get("SWTMessageWindow.popup.duplicate"), "Ctrl+D", 0, null,
                actions, "doPopupStickyDuplicate");
            SWTMenuUtils.addMenuItem(popup, mm.get("SWTMessageWindow.popup.copyColorScheme"), "", 0, null,
                actions, "doPopupStickyCopyColorScheme");
            SWTMenuUtils.addMenuItem(popup, mm.get("SWTMessageWindow.popup.pasteColorScheme"), "", 0, null,
                actions, "doPopupStickyPasteColorScheme");
            SWTMenuUtils.addSeparator(popup);
		}
		if (canChangeStyle) {
    		createMenuViewChangeStyle(popup, currentStyle);
    	    SWTMenuUtils.addSeparator(popup);
        }
        createMenuViewTransparency(popup, false);
	    SWTMenuUtils.addSeparator(popup);
    	createMenuFileMessageWindowClose(null, popup, false);
    	return popup;
	}
	
	private void send(UniqueMember um) {
	    // Writes pending edits into message before it is handed to the facade.
	    synchMessage();
	    facade.sendMessage(message, new UniqueMember[] {um}, this);
	}
	
	private boolean checkSendable() {
        if (facade.isSendable())
            return true;
        SWTUtils.showError(currentStyle.getShell(), mm.get("SWTMessageWindow.messengerIsNotLaunched"));
	    return false;
	}
	
	/**
	 * The message records the destination on the caller's thread. The UI work is posted to the
	 * display thread through asyncExec.
	 */
	public void onSendResult(Destination dest, Exception e) {
	    message.addDestination(dest);
	    display.asyncExec(new OnSendResult(dest, e));
	}
	
	final private class OnSendResult implements Runnable {
	    
	    boolean isSuccess;
	    Exception e;

	    OnSendResult(Destination dest, Exception e) {
            // The result is read when the runnable is built, not when it runs.
            this.isSuccess = dest.getResult();
            this.e = e;
	    }
	    
	    public void run() {
            if (isSuccess) {
                // Both branches re-enable the style. On success the window then closes, and is
                // logged or saved only if the preferences ask for it.
                currentStyle.setEnabled(true);
                SWTMessageWindow.this.close();
                if (pref.getLogEnabled()) msgLogger.writeMessageLog(getMessage());
                if (pref.getSaveSentMessage()) main.savedMessageWindow.add(getMessage());
            }else {
                SWTUtils.showError(currentStyle.getShell(), e.getMessage());
                currentStyle.setEnabled(true);
            }
	    }
	}
	
	public void onTooLongMessage(Protocol protocol, UniqueMember member, int length) {
	    Shell sh = currentStyle.getShell();
	    display.asyncExec(new OnTooLongMessage(sh, protocol, member, length));
	}
	
	private final class ShellClosed extends ShellAdapter {
        public void shellClosed(ShellEvent event) {
            
            // Closing is vetoed while the send dialog is shown for this window.
            if (main.sendDialog.isShown(SWTMessageWindow.this)) {
                event.doit = false;
                return;
            }
    
            Shell sh = currentStyle.getShell();
            // A received message (class 2) that is unsaved asks for confirmation when the
            // preference is on. Otherwise, a received message with an unsaved attachment asks.
            // Either way, declining keeps the window open.
            if (message.messageClass == 2
                    && !message.isSaved && pref.warnClosingUnsavedReceivedMessage()) {
                if (! SWTUtils.showConfirm(sh, mm.get("SWTMessageWindow.discardReceivedMessage"),
                        mm.get("SWTMessageWindow.doYouReallyWantToDiscardThisReceivedMessageWithoutSaving"))) {
                    event.doit = false;
                    return;
                }else if (message.hasAttachment()) { 
                    disposeAttachment();
                }
            }else if (message.messageClass == 2
                    && message.hasUnsavedAttachment()) {
                if (! SWTUtils.showConfirm(sh, mm.get("SWTMessageWindow.discardAttachment"),
                        mm.get("SWTMessageWindow.doYouReallyWantToDiscardTheUnsavedAttachment"))) {
                    event.doit = false;
                    return;
                }
                disposeAttachment();
            }
            // After removal, focus goes to the window of the message being replied to when this is
            // a reply (class 1). Otherwise it goes to the last window from the manager.
            desktopMessages.remove(SWTMessageWindow.this);
            SWTMessageWindow nextFocus;
            if (message.messageClass == 1 && message.replyFrom != null)
                nextFocus = desktopMessages.get(message.replyFrom);
            else
                nextFocus = desktopMessages.getLast(true);
            if (nextFocus != null) nextFocus.activate();
        }
        private void disposeAttachment() {
            Messenger messenger = facade.findMessenger(message.launchId);
            // Without a messenger for the message's launchId, nothing is released or cancelled.
            if (messenger == null) return;
            messenger.releaseAttachments(message);
            List progress = message.getAttachmentInProgress();
            if (progress == null) return;
            Iterator itr = progress.iterator();
            while (itr.hasNext()) {
                Attachment att = (Attachment)itr.next();
                messenger.cancelSavingAttachment(att);
            }
        }
	}
	
	public void onAdd(Messenger messenger, Attachment attachment) {
	    if (DEBUG)
	        logger.debug("New download item added:"+attachment);
	    OpenStyle s = getOpenStyle();
	    if (s!=null)
	        s.onAdd(messenger, attachment);
	}
	
	public void onAbort(Attachment attachment, String reason) {
	    attachment.setToolTipCache(reason);
	    if (DEBUG)
	        logger.debug("Download aborted:"+attachment+", reason="+reason);
	    OpenStyle s = getOpenStyle();
	    if (s!=null) {
	        s.onAbort(attachment, reason);
	    }
	}
	
	public void onConnect(Attachment attachment) {
	    if (DEBUG)
	        logger.debug("Connected:"+attachment);
	    OpenStyle s = getOpenStyle();
	    if (s!=null) {
	        s.onConnect(attachment);
	    }
	}

	private static final class PreventEscClosing implements TraverseListener {
		public void keyTraversed(TraverseEvent e) {
			// Cancels the ESC traversal, which would otherwise close the shell.
			if (e.keyCode == SWT.ESC) e.doit = false;
		}
	}
	
	private static final class PreventWindowMenuClosing extends ShellAdapter {
		public void shellClosed(ShellEvent e) {
			// Vetoes every close request, including the one from the window menu.
			e.doit = false;
		}
	}
	
	private static final PreventEscClosing preventEscClosingAction = new PreventEscClosing();
	private static final PreventWindowMenuClosing preventWindowMenuClosingAction = new PreventWindowMenuClosing();

	private static final class BlockMovementListener implements MovementListener {

        public void getNextOffset(MovementEvent event) {
            int offset = SWTUtils.getMovementOffset(
                    event.lineText, event.offset, event.lineOffset, true);
            // Clamps the caret so a forward move stops at the offset SWTUtils computes, even if
            // the widget proposed going further.
            event.newOffset = Math.min(offset, event.newOffset);
        }

        public void getPreviousOffset(MovementEvent event) {
            int offset = SWTUtils.getMovementOffset(
                    event.lineText, event.offset, event.lineOffset, false);
            // The backward counterpart takes the larger offset, so the caret never moves back past
            // the computed offset.
            event.newOffset = Math.max(offset, event.newOffset);
        }
	    
	}
	
    private static final BlockMovementListener blockMovementListener
        = new BlockMovementListener();
	
    private static SWTWindowDragMoveAction dragMoveAction = new SWTWindowDragMoveAction();
    private static SWTArrowKeyWindowMoveAction arrowKeyWindowMoveAction = new SWTArrowKeyWindowMoveAction();
	
    private final class InlineImagePainter implements PaintObjectListener {
        public void paintObject(PaintObjectEvent event) {
            if (DEBUG) logger.debug("paintObject event.");
            StyleRange style = event.style;
            if (style.data instanceof Attachment) {
                Attachment att = (Attachment) style.data;
                Image image = (Image) att.data;
                // Null or disposed images are skipped, so the slot stays blank instead of
                // throwing.
                if (image != null && ! image.isDisposed()) {
                    int x = event.x;
                    // Aligns the image's ascent to the line's baseline. With line ascent 14 and
                    // image ascent 32, the image is drawn 18 pixels above event.y.
                    int y = event.y + event.ascent - style.metrics.ascent;
                    event.gc.drawImage(image, x, y);
                }
            }
        }
    }

	private InlineImagePainter inlineImagePainter;

	interface Style {
	    
	    void create(Rectangle clientRect);

	    void setVisible(boolean visible);

	    void activate();

	    void dispose(boolean toChangeStyle);

        boolean hasShell(Shell shell);

        void setEnabled(boolean enabled);
        
        Shell getShell();

        boolean isDisposed();

        void synchMessage();
	}
}
