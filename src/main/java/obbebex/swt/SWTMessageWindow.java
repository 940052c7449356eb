/*
 * Shows one message in a desktop window whose look can switch among six styles: an editable or
 * read-only open view, a back side with an optional password prompt, an icon, a single line, a QR
 * code and a coloured sticky note. The Message object is the shared state; setWindowStyle has the
 * old style write its geometry and edits into it, builds the new style from it, then disposes the
 * old shell. Send results, download events and transparency changes arrive as callbacks, move to
 * the UI thread through asyncExec and reach the open style when it is current. Actions holds the
 * menu handlers, bound by method name.
 */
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
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.widgets.LabeledIconItem;
import jp.selnolio.tools.FolderOpener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import obbebex.swt.logic.UnexpectedErrorOccured;
import java.security.NoSuchAlgorithmException;
import jp.selnolio.swt.widgets.LabeledIconTray;
import jp.selnolio.tools.Password;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.FontDialog;
import jp.selnolio.swt.util.ClipboardMenuItemEnabler;
import jp.selnolio.swt.util.TextSelectionMenuItemEnabler;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import jp.selnolio.swt.undo.UndoStack;
import jp.selnolio.swt.util.CocoaMenuDetectSuppressor;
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
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Control;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import jp.selnolio.graphics.DibImage;
import jp.selnolio.graphics.WindowsMetafile;
import jp.selnolio.rtf.RTFParser;
import jp.selnolio.swt.dnd.DibTransfer;
import jp.selnolio.swt.dnd.PNGTransfer;
import jp.selnolio.swt.dnd.PrivateDataTransfer;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import com.swetake.util.Qrcode;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.PaletteData;

/**
 * Acts as the sending-result, download and transparency listener itself, so the messenger layer
 * and the transparency dialog call straight into the window rather than into a particular style
 * object.
 */
public class SWTMessageWindow implements SendingResultListener, DownloadListener, TransparencySetter {
    
    private static final Logger logger = Logger.getLogger(SWTMessageWindow.class);
    private static final MessageMap mm = MessageMap.getMessageMap();
    /**
     * Read once when the class loads, so changing the logger level later does not switch the debug
     * branches guarded by this flag on or off.
     */
    private static final boolean DEBUG = logger.isDebugEnabled();
    
    /**
     * Values match the pasteType cases of OpenStyle.paste: 0 tries every clipboard flavour in
     * turn, 1 text, 2 image, 3 file, and 4 inserts the clipboard text as a quotation instead of
     * pasting it.
     */
    static final int PASTE_TYPE_ALL				= 0;
    static final int PASTE_TYPE_TEXT			= 1;
    static final int PASTE_TYPE_IMAGE			= 2;
    static final int PASTE_TYPE_FILE			= 3;
    static final int PASTE_TYPE_QUOTED_TEXT		= 4;
    
	/**
	 * Static, so one copy is shared by every message window. It holds the text and detached image
	 * copies of the last rich copy or cut, and pastePrivateData only uses it when the clipboard
	 * token equals its hash code.
	 */
	private static TextUndoCommand internalClipboard;
    private MessengerFacade facade;
    private SWTMainWindow main;
    private SWTMessageWindowManager desktopMessages;
    private Shell parentShell;
    private Display display;
    private AppPreferences pref;
    private ImageProvider img;
    /**
     * The single model every style reads when it is built and writes back to in synchMessage;
     * after a style switch the new shell is rebuilt entirely from these fields.
     */
    private Message message;
	/**
	 * Set by every setWindowStyle call and therefore not null once open() has run; most public
	 * methods dereference it without checking.
	 */
	private Style currentStyle;
	private WindowStyleShortcutAction wsListener;
    private MessageLogger msgLogger;
    /**
     * Created with the window so menu items built by any style can name its methods; handlers
     * reach the window's fields through the enclosing instance.
     */
    private Actions actions = new Actions();
	
    /**
     * Only stores collaborators and derives the manager, shell, display and canceller from the
     * main window, which also serves as the image provider; no widget exists until open() builds
     * the first style.
     */
    public SWTMessageWindow(SWTMainWindow main, Message message, AppPreferences pref, MessengerFacade facade, MessageLogger msgLogger) {
		this.main			= main;
		this.desktopMessages= main.getSWTMessageWindowManager();
        this.transparencyCanceller = main.getTransparencyCanceller();
		this.message		= message;
        this.parentShell	= main.getShell();
        this.display		= main.getShell().getDisplay();
        this.pref			= pref;
        this.img			= main;
        this.facade			= facade;
        this.msgLogger		= msgLogger;
	}
	
    /**
     * Returns null while any other style is showing, so callers reaching open-style features must
     * either check for null or only be reachable from menus that the open style itself builds.
     */
    private OpenStyle getOpenStyle() {
        if (currentStyle!=null && currentStyle instanceof OpenStyle) {
            return (OpenStyle)currentStyle;
        }
        return null;
    }
    
	/**
	 * Registers the window with the manager before any shell exists, clears the desktop flag on
	 * the message, then builds whatever style code the message carries.
	 */
	public void open() {
	    desktopMessages.add(this);
		message.desktop = false;
		setWindowStyle(message.windowStyle);
	}
	
	/**
	 * Only on Windows and only when the preference asks for it: the count is the manager's size
	 * plus one, and at 60 or more an auto-hiding warning balloon appears at a corner point
	 * computed from the shell bounds and its monitor's client area. For example 59 registered
	 * windows give a count of 60 and the balloon shows.
	 */
	private static void warnExcessiveWindows(SWTMainWindow main, AppPreferences pref, Shell shell) {
	    if (!Os.isWindows()) return;
	    if (pref.warnExcessiveWindows()) {
	        SWTMessageWindowManager windowManager = main.getSWTMessageWindowManager();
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
	
	/**
	 * A null message is replaced by a fresh one that becomes independent (mode 1) when forced or
	 * preferred; a passed message keeps its own mode. The preferred privacy level is applied to
	 * either. moveCursorToLast must only be true for messages that open in style 0, because the
	 * current style is cast to OpenStyle.
	 */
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
            OpenStyle s = (OpenStyle)result.currentStyle;
            s.moveCursorToLast();
        }
	    result.activate();
	    warnExcessiveWindows(main, pref, result.currentStyle.getShell());
	    return result;
	}
	
	private static Random random;
	/**
	 * Opens three sticky windows that all start at the mouse pointer and are sent to points on a
	 * circle around the centre of the monitor under the pointer, each with a different randomly
	 * drawn colour scheme from the stickies_colorscheme map.
	 */
	public static void openNewStickiesSet(
	        SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger msgLogger) {
	    warnExcessiveWindows(main, pref, main.getShell());
	    final int c = 3;
	    // Created lazily and kept static, so later calls keep drawing from the same sequence.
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
	    // The start angle is random; r is 40 percent of the shorter preferred side. With 200 by
	    // 300 preferences r is 80, and a start of 0 gives offsets (80,0), (-40,69) and (-40,-69)
	    // after the 120 degree steps, before the shift below.
	    double radian = random.nextDouble() * Math.PI * 2;
	    int[] x = new int[c];
	    int[] y = new int[c];
	    for (int i = 0; i < c; ++i) {
	        // The modulo keeps each angle inside one turn; the step is a full turn divided by the
	        // three windows.
	        double radianN = (radian + i * Math.PI * 2 / c) % (Math.PI * 2);
	        x[i] = (int) (Math.cos(radianN) * r);
	        y[i] = (int) (Math.sin(radianN) * r);
	        // Shifting by centre minus half the window size makes each computed point the window
	        // centre rather than its top-left corner.
	        x[i] += centerX - w / 2;
	        y[i] += centerY - h / 2;
	    }
        
	    // Every sticky is created at the pointer location and only later moved outward by its
	    // transition.
	    Point initial = display.getCursorLocation();
	    SWTWindowTransition[] wts = new SWTWindowTransition[c];
	    MessageMap colorSchemes = MessageMap.getMessageMap("stickies_colorscheme");
	    // Entry "0" holds the number of schemes; entries 1 up to that number hold comma separated
	    // scheme strings, split into five fields where field 3 is the alpha and field 4 the
	    // initial text.
	    String numStr = colorSchemes.get("0");
        int colorSchemeCount =  Integer.parseInt(numStr);
        int[] keys = new int[c];
        boolean showStickyOperationGuide = pref.showStickyOperationGuide();
        // The guide text is built only when the preference is on; it ends with a line break so the
        // scheme text starts on the next line.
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
            // Draws keys from 1 to the scheme count until one is not among the keys already
            // chosen; Tool.indexOf receives i as the search bound. The draw needs at least three
            // schemes to finish.
            do {
                key = 1 + random.nextInt(colorSchemeCount);
            } while (Tool.indexOf(keys, key, i) >= 0); 
	        keys[i] = key;
	        String colorSchemeStr = colorSchemes.get(Integer.toString(key));
	        String[] colorSchemeStrArr = Tool.split(colorSchemeStr, ',', 5);
	        MessageColorScheme colorScheme = new MessageColorScheme(colorSchemeStrArr);
	        message.colorScheme = colorScheme;
	        // Only the third sticky gets the guide text in front of its scheme text, and it is
	        // also the one activated below.
	        if (showStickyOperationGuide && i == 2) {
	            message.message = new StringBuffer(msg).append(colorSchemeStrArr[4]).toString();
	        }else {
	            message.message = colorSchemeStrArr[4];
	        }
	        // The whole initial text is selected so typing after a double click replaces it.
	        message.selectionStart	= 0;
	        message.selectionEnd	= message.message.length();
	        SWTMessageWindow mw = new SWTMessageWindow(main, message, pref, facade, msgLogger);
	        // The window is opened at the floor alpha of 51, which StickyStyle applies through its
	        // forced setAlpha; the scheme alpha is stored only afterwards and handed to the
	        // transition.
	        message.alpha		= 51;
	        mw.open();
	        int alpha = Integer.parseInt(colorSchemeStrArr[3]);
	        message.alpha		= alpha;
	        if(i == 2){
	            mw.activate();
	        }
	        Shell sh = mw.currentStyle.getShell();
	        // Each shell gets a transition carrying its circle target, the value 300 and the
	        // scheme alpha, started through timerExec after i times 130 ms: 0, 130 and 260 ms.
	        wts[i] = new SWTWindowTransition(sh, x[i], y[i], 300, message.alpha);
	        display.timerExec(i * 130, wts[i]);
	    }
	}
	
	/**
	 * Created lazily and shared by all compact styles of this window, which add it as a key-down
	 * listener on non-Mac platforms.
	 */
	private WindowStyleShortcutAction getWsListener() {
		if (wsListener == null)
			wsListener = new WindowStyleShortcutAction();
		return wsListener;
	}
	
	/**
	 * True only when the open style is current and its own emptiness check passes; every other
	 * style reports false.
	 */
	boolean isSendableMessage() {
	    OpenStyle s = getOpenStyle();
	    if (s!=null && s.isSendableMessage())
	        return true;
	    return false;
	}
	
	/**
	 * dispose(false) leaves the ShellClosed listener of the open and back styles attached, so a
	 * real close still runs the confirmations and unregisters the window; the other styles dispose
	 * their shell directly.
	 */
	public void close() {
	    currentStyle.dispose(false);
	}
	
	Message getMessage() {
		return message;
	}
	
	public void activate() {
	    currentStyle.activate();
	}
	
	/**
	 * Replaces the current look. The old style first writes its state into the message, the
	 * monitor it sits on is found, the new style builds its shell against that monitor's client
	 * area, shared edges are re-glued, the new shell is shown, and only then is the old one hidden
	 * and disposed, so the window never vanishes in between.
	 */
	private void setWindowStyle(int wStyle) {
	    if (DEBUG)
	        logger.debug("setWindowStyle:"+message.windowStyle+"->"+wStyle);
		Monitor[] monitors	= display.getMonitors();
		Style old				= currentStyle;
		Rectangle client;
		boolean glueRight = false;
		boolean glueBottom = false;
		// With an old style the monitor is the one under its top-left corner and its right and
		// bottom shared-edge flags are kept; on first open the monitor under the pointer is used
		// and nothing is glued.
		if (old != null) {
		    // Must run before the new style is created, because setWindowLocation and
		    // setWindowSize of the new style read the geometry this writes into the message.
		    old.synchMessage();
		    Rectangle rect = old.getShell().getBounds();
		    Monitor monitor = 
		        SWTUtils.getMonitorByCoordinate(monitors, rect.x, rect.y, display);
		    client = monitor.getClientArea();
		    glueRight = SWTUtils.isSharedBorderRight(client, rect);
		    glueBottom = SWTUtils.isSharedBorderBottom(client, rect);
		}else {
		    Monitor monitor = SWTUtils.getPointedMonitor(display, monitors);
		    client = monitor.getClientArea();
		}
		// Each style's create stores its own code back into message.windowStyle; an unknown code
		// is logged and shown as the open style, which then stores 0.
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
	    currentStyle.setVisible(true);
		// Switching activates the new shell and passes true to dispose, which makes the open and
		// back styles drop their ShellClosed listener so closing the replaced shell neither asks
		// for confirmation nor removes the window from the manager.
		if (old != null) {
		    currentStyle.activate();
		    old.setVisible(false);
			old.dispose(true);
		}
		// Reads the code create just stored, so an open notice is sent every time the window ends
		// up in the open style, on first open as well as after a switch.
		if (message.windowStyle == 0) {
		    facade.sendOpenNotice(message);
        }
	}

	// keeps the new window stuck to the monitor edges the old one shared
	private void glueBorder(boolean glueRight, boolean glueBottom, Rectangle client) {
		// Only the location changes; the size stays as the new style set it. SWTUtils moves the
		// rectangle flush to the right and bottom client edges when the flags ask for it.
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

	/**
	 * Delegates to the current style; the log call runs even without debug enabled, letting the
	 * logger decide.
	 */
	public void synchMessage() {
        currentStyle.synchMessage();	    
        logger.debug("synchMessage() called.");
	}

	private MouseListener changeToFrontAction;
	/**
	 * Created once and shared by the compact styles; a double click anywhere it is attached
	 * rebuilds the window in the open style.
	 */
	private MouseListener getChangeToFrontAction() {
        if (changeToFrontAction==null) changeToFrontAction=new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent event) {
                setWindowStyle(0);
            }
        };
	    return changeToFrontAction;
	}
	
	/**
	 * Taken from the main window and added as a shell listener by the open style only when the
	 * cancel-transparency-on-focus preference is on.
	 */
	private SWTTransparencyCanceller transparencyCanceller;
	
	/**
	 * Builds the right-click menu of compact styles: style-specific items first (2 icon, 3 one
	 * line, 4 QR code, 5 sticky), then optionally the style radio group, the transparency item,
	 * and the file and window items without Close. The parameter named currentStyle shadows the
	 * field and is the style code.
	 */
	private Menu getViewPopupMenu(Shell parent, int currentStyle, boolean canChangeStyle) {
		Menu popup = new Menu(parent, SWT.POP_UP);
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
	
	/**
	 * Synchronising first puts the latest text and flags into the message that is sent; the result
	 * comes back through onSendResult because this window is passed as the listener.
	 */
	private void send(UniqueMember um) {
	    synchMessage();
	    facade.sendMessage(message, new UniqueMember[] {um}, this);
	}
	
	/**
	 * Shows an error on the current shell and returns false when the facade reports it cannot
	 * send.
	 */
	private boolean checkSendable() {
        if (facade.isSendable())
            return true;
        SWTUtils.showError(currentStyle.getShell(), mm.get("SWTMessageWindow.messengerIsNotLaunched"));
	    return false;
	}
	
	/**
	 * May run on a messenger thread: the destination is recorded on the message at once, while all
	 * widget work is deferred to the UI thread.
	 */
	public void onSendResult(Destination dest, Exception e) {
	    message.addDestination(dest);
	    display.asyncExec(new OnSendResult(dest, e));
	}
	
	/**
	 * Success re-enables and closes the window, then logs or saves the message as the preferences
	 * say; failure shows the exception text and re-enables the window so the user can retry.
	 * Senders disable the window before sending.
	 */
	final private class OnSendResult implements Runnable {
	    
	    boolean isSuccess;
	    Exception e;

	    OnSendResult(Destination dest, Exception e) {
            // The result is read when the callback arrives, not when the runnable later executes
            // on the UI thread.
            this.isSuccess = dest.getResult();
            this.e = e;
	    }
	    
	    public void run() {
            if (isSuccess) {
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
	
	/**
	 * The shell is captured at callback time, so the deferred notice is tied to the shell current
	 * at that moment even if the style changes before it runs.
	 */
	public void onTooLongMessage(Protocol protocol, UniqueMember member, int length) {
	    Shell sh = currentStyle.getShell();
	    display.asyncExec(new OnTooLongMessage(sh, protocol, member, length));
	}
	
	/**
	 * Runs when an open or back style shell is really closed. It vetoes while the send dialog is
	 * shown for this window, asks before discarding an unsaved received message or its unsaved
	 * attachments, releases attachments, unregisters the window and activates another one.
	 */
	private final class ShellClosed extends ShellAdapter {
        public void shellClosed(ShellEvent event) {
            
            if (main.sendDialog.isShown(SWTMessageWindow.this)) {
                event.doit = false;
                return;
            }
    
            Shell sh = currentStyle.getShell();
            // Received message (class 2), not saved, with the warning preference on: cancelling
            // keeps the window open, confirming releases any attachments.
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
            desktopMessages.remove(SWTMessageWindow.this);
            SWTMessageWindow nextFocus;
            // A reply window hands focus back to the window of the message it answers, when that
            // window is still registered; any other window hands it to the last window in the
            // manager.
            if (message.messageClass == 1 && message.replyFrom != null)
                nextFocus = desktopMessages.get(message.replyFrom);
            else
                nextFocus = desktopMessages.getLast(true);
            if (nextFocus != null) nextFocus.activate();
        }
        /**
         * Does nothing when the messenger identified by the message's launch id is gone; otherwise
         * releases the attachments and cancels each save still listed as in progress.
         */
        private void disposeAttachment() {
            Messenger messenger = facade.findMessenger(message.launchId);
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
	
	/**
	 * Download callbacks are forwarded only while the open style is current, because only it has a
	 * tray to update.
	 */
	public void onAdd(Messenger messenger, Attachment attachment) {
	    if (DEBUG)
	        logger.debug("New download item added:"+attachment);
	    OpenStyle s = getOpenStyle();
	    if (s!=null)
	        s.onAdd(messenger, attachment);
	}
	
	public void onAbort(Attachment attachment, String reason) {
	    // The reason is cached as the attachment's tooltip before forwarding, so it shows even
	    // when the abort arrives while another style is current.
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

	/**
	 * Cancels Esc traversal so Esc cannot close the shell; one static instance serves every
	 * window.
	 */
	private static final class PreventEscClosing implements TraverseListener {
		public void keyTraversed(TraverseEvent e) {
			if (e.keyCode == SWT.ESC) e.doit = false;
		}
	}
	
	/**
	 * Vetoes every close request; the compact styles use it and are removed through dispose
	 * instead.
	 */
	private static final class PreventWindowMenuClosing extends ShellAdapter {
		public void shellClosed(ShellEvent e) {
			e.doit = false;
		}
	}
	
	private static final PreventEscClosing preventEscClosingAction = new PreventEscClosing();
	private static final PreventWindowMenuClosing preventWindowMenuClosingAction = new PreventWindowMenuClosing();

	/**
	 * Word movement in the text box: for a forward move the nearer of SWT's offset and the
	 * helper's boundary wins, for a backward move the later one, so the caret stops at whichever
	 * boundary comes first.
	 */
	private static final class BlockMovementListener implements MovementListener {

        public void getNextOffset(MovementEvent event) {
            int offset = SWTUtils.getMovementOffset(
                    event.lineText, event.offset, event.lineOffset, true);
            // Example: SWT proposes offset 12 and the helper returns 8, so the caret stops at 8.
            event.newOffset = Math.min(offset, event.newOffset);
        }

        public void getPreviousOffset(MovementEvent event) {
            int offset = SWTUtils.getMovementOffset(
                    event.lineText, event.offset, event.lineOffset, false);
            event.newOffset = Math.max(offset, event.newOffset);
        }
	    
	}
	
    private static final BlockMovementListener blockMovementListener
        = new BlockMovementListener();
	
    /**
     * Static and shared by every window; the same listener objects are added to the labels and
     * shells of all compact styles.
     */
    private static SWTWindowDragMoveAction dragMoveAction = new SWTWindowDragMoveAction();
    private static SWTArrowKeyWindowMoveAction arrowKeyWindowMoveAction = new SWTArrowKeyWindowMoveAction();
	
    /**
     * Draws the Image held by an inline attachment where its placeholder character sits. The glyph
     * metrics ascent is the image height, so y is the line top plus the line ascent minus the
     * image height, which puts the image bottom on the baseline.
     */
    private final class InlineImagePainter implements PaintObjectListener {
        public void paintObject(PaintObjectEvent event) {
            if (DEBUG) logger.debug("paintObject event.");
            StyleRange style = event.style;
            if (style.data instanceof Attachment) {
                Attachment att = (Attachment) style.data;
                Image image = (Image) att.data;
                // Attachments holding ImageData or nothing, as happens while parked in the undo
                // stack, draw nothing.
                if (image != null && ! image.isDisposed()) {
                    int x = event.x;
                    int y = event.y + event.ascent - style.metrics.ascent;
                    event.gc.drawImage(image, x, y);
                }
            }
        }
    }

	private InlineImagePainter inlineImagePainter;

	/**
	 * Contract for each look: create must build the shell and store its style code, synchMessage
	 * writes state back into the message, and dispose(true) is used for a style switch while
	 * dispose(false) is used for a real close.
	 */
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

	/**
	 * Handles window style change shortcuts.
	 * (e.g. Handles Cmd+K,Cmd+L,etc.)
	 */
	private final class WindowStyleShortcutAction implements Listener {
		/**
		 * event notification.
		 */
		public void handleEvent(Event event) {
			// Only a plain Command or Ctrl combination counts; with Shift or Alt also held the
			// state mask differs and the key is ignored.
			if (event.type != SWT.KeyDown) return;
			if (DEBUG) logger.debug(this.getClass().getName() +":src=" +event.widget);
			if (DEBUG) logger.debug("wsListener keyCode: " +event.keyCode +", stateMask: " +event.stateMask +", character: "+event.character +";");
			if (event.stateMask != SWT.MOD1) return;
			switch (event.keyCode) {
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
				// Copy only acts in the one-line style and duplicate only in the sticky style; in
				// other styles these keys do nothing here.
				if (currentStyle instanceof OneLineStyle) {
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
	 * called when Downloading has completed.<br>
	 * Passed on to the open style, if any.
	 */
	public void onFinished(Attachment att) {
		if (DEBUG) logger.debug("Download completed:" +att);
		OpenStyle s;
		s = this.getOpenStyle();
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
		// Leaves the dialog's default path when no download folder has been remembered yet.
		String lastFolder = pref.getLastDownloadFolder();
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
		// Compares with the message's equals, so matching depends on how Message defines equality.
		return message.equals(msg);
	}
	/**
	 * @return unique window name
	 */
	public String getWindowDescription() {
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
		// Skipped on macOS; replies (class 1) get the reply icon and every other class the message
		// icon.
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
		// Class 0 uses the new-message title, class 1 names the sender being answered and needs
		// replyFrom to be set, class 2 adds sender, local time and a multicast prefix, and any
		// other class gets a generic title.
		switch (message.messageClass) {
		case 0: {
			shell.setText(mm.get("SWTMessageWindow.title.new", new Object[]{title}));
			break;
		}
		case 1: {
			shell.setText(mm.get("SWTMessageWindow.title.reply", new Object[]{message.replyFrom.userName, title}));
			break;
		}
		case 2: {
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
		// Integer.MIN_VALUE in either coordinate means no position was ever stored, so a locator
		// chosen by preference places the window.
		if (message.windowLeft != Integer.MIN_VALUE && message.windowTop != Integer.MIN_VALUE) {
			// if window location is already defined.
			shell.setLocation(message.windowLeft, message.windowTop);
		} else {
			// create and set locator.
			SWTWindowLocator locator;
			// fromTopLeft and mousePosition pick their locators; any other value stacks windows.
			if (pref.getMessageArrangement().equals("fromTopLeft")) {
				locator = new SWTTopLeftWindowLocator();
			} else if (pref.getMessageArrangement().equals("mousePosition")) {
				locator = new SWTMousePositionWindowLocator();
			} else {
				locator = new SWTStackWindowLocator();
			}
			// The locator's width and height are copied into the message, so setWindowSize then
			// uses them; a null result leaves the shell where SWT placed it.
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
		// Only the location is saved when saveSize is false, which the icon, one-line and QR
		// styles use because their size follows their content.
		Point p = shell.getLocation();
		message.windowLeft = p.x;
		message.windowTop  = p.y;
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
		// Clamps message.alpha into 51 to 255 and applies it. At 255 or above the value is stored
		// as 255 and the shell is untouched unless forced; forcing 300 stores and applies 255.
		// Below the floor, 10 becomes 51 and is written back to the message.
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
		// Always applies the value, even when opaque, since it forces the update.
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
		// Sticky windows get no trim on GTK and resize only elsewhere; other styles get close and
		// resize when trimmed, otherwise a border only.
		int style;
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
		// Mode 2 adds ON_TOP and falls into mode 1; both create a top-level shell on the display,
		// adding maximise and minimise when trimmed. Any other mode parents the shell to the main
		// window's shell.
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
		// Radio group of the six styles; the item of the current code starts selected.
		// Accelerators combine MOD1 with the uppercase key codes O, L, K, I, 9 and 0.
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
		// The showKeyLabel flag is passed through as the last argument of the menu helper.
		SWTMenuUtils.addMenuItem(menuView, mm.get("SWTMessageWindow.menu.view.transparency"), "Ctrl+Shift+Y", SWT.MOD1 | SWT.MOD2 | 0x59, null, this.actions, "doMenuViewTransparency", showKeyLabel);
	}

	public void setVisibleIfOnTop(boolean visible){
		Shell shell = currentStyle.getShell();
		// Only shells created with ON_TOP are shown or hidden; other windows are left alone.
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
		// Only the first selected item counts. Its tray index is used as the index into
		// message.attachments, so tray items and attachments must stay in the same order; the open
		// style must be current.
		if (!message.hasAttachment()) return null;
		Attachment att;
		OpenStyle s;
		s = getOpenStyle();
		// select item from icon widget.
		int index = s.iconTray.getSelectionIndex();
		if (index == -1) return null;
		// this status is for the icon item.
		LabeledIconItem item = s.iconTray.getItem(index);
		// Item status 1 is what applyAttachment sets for attachments whose status is -4.
		if (item.getStatus() != 1) return null;
		att = (Attachment)message.attachments.get(index);
		if (att.type != 0
		 && att.type != 3) return null;
		if (att.localPath != null && att.localPath.length() != 0 && !att.isProgress()) {
			return att.localPath;
		}
		return null; // this is for receiver file progressing.
	}
	/**
	 * @return distinct local paths of the selected, finished attachments.
	 */
	private List getSelectedAttachmentPaths() {
		// Unlike the single-path variant this accepts folders (type 1) too, walks every selected
		// item and keeps the first occurrence of each path in selection order: two items pointing
		// at the same file yield one entry.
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
		// Used by the compact styles on macOS instead of key listeners: a File menu with Close as
		// asked, and a View menu with the style group and transparency.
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
		// When a shell is given a new menu bar with a File cascade is created on it and the passed
		// menu is ignored.
		if (shell != null) {
			Menu menuBar = SWTMenuUtils.addMenuBar(shell);
			menuFile = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMessageWindow.menu.file"));
		}
		// The shared message and window items come from the main window; Close with its
		// accelerator is only added when asked.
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
		// Created lazily and shared by every text box this window builds, so style switches reuse
		// one painter.
		if (inlineImagePainter == null) inlineImagePainter = new InlineImagePainter();
		return inlineImagePainter;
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
			// Menu items name handler methods of this class by string, so renaming one must be
			// mirrored in every addMenuItem call; exceptions from handlers are reported through
			// UnexpectedErrorOccured.
			UnexpectedErrorOccured fb = new UnexpectedErrorOccured();
			fb.listen("UnexpectedErrorOccured", e);
		}
		/**
		 * shows the send dialog for this window.
		 */
		public void doMenuFileSendTo(SelectionEvent event) {
			// Synchronising first lets the send dialog see the current text and flags.
			synchMessage();
			main.sendDialog.show(SWTMessageWindow.this);
		}
		/**
		 * select all text
		 */
		public void doMenuFileSelectAll(SelectionEvent event) {
			OpenStyle s;
			s = getOpenStyle();
			// With the tray focused all attachments are selected; otherwise all text is selected
			// and recorded, so a later IME replacement can still find the inline images of the
			// whole text.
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
			// A message without details shows a fixed nothing-to-show text instead.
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
			// The reply only goes to the original sender, looked up by identifier; if that member
			// is no longer listed an error is shown and nothing is sent.
			if (!SWTMessageWindow.this.checkSendable()) return;
			String id = SWTMessageWindow.this.message.replyFrom.getIdentifier();
			if (!main.members.exists(id)) {
				SWTUtils.showError(s.getShell(), mm.get("SWTMessageWindow.destinationMayBeNotStarted"));
				return;
			}
			// The window stays disabled until OnSendResult re-enables it.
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
			// Disabling the item blocks a second save from this menu; the item is built disabled
			// for messages already saved.
			item.setEnabled(false);
			main.savedMessageWindow.add(getMessage());
		}
		public void doMenuFileQuickLook(SelectionEvent event) {
			// only finished attachments are listed
			List paths = getSelectedAttachmentPaths();
			if (paths.size() == 0) return;
			// Builds the command qlmanage -p followed by the paths; two paths give an array of
			// four. Launch failures are only logged.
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
			// A file is launched with its associated program, a directory is opened in the file
			// manager, and any other text is ignored.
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
			OpenStyle s = (OpenStyle)currentStyle;
			// The password option can only be changed while the message is sealed.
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
			// resizeWindow codes: 0 fits to the text, 2 fits to the text box, -1 shrinks, 1
			// enlarges, 3 grows taller.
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
			// Reselecting the current style does nothing. Radio items notify both the item losing
			// and the one gaining selection, so only the selected one rebuilds.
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
			// The dialog receives this window as its TransparencySetter and the current alpha as
			// starting value.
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

		/** 前面表示モードにする。*/
		public void doMenuViewModeOnTop(SelectionEvent event) {
			doMenuViewChangeMode(event, 2, false);
		}

		/**	表示モードを切り替える。*/
		private void doMenuViewChangeMode(SelectionEvent event, int mode, boolean showMainIfNeeded) {
			// Shell style bits and parent are fixed when a shell is created, so a new mode is
			// applied by rebuilding the current style.
			if (message.windowMode == mode) return;
			
			MenuItem item = (MenuItem)event.widget;
			if (item.getSelection() == false) return;
			
			message.windowMode = mode;
			// Default mode parents the shell to the main window's shell; the main window is shown
			// first when it is hidden.
			if (showMainIfNeeded && main.getVisible() == false) {
				main.show(false);
			}
			setWindowStyle(message.windowStyle);
			activate();
		}

		/** 他のウインドウを最小化する。*/
		public void doMenuViewHideOthers(SelectionEvent event) {
			// A default-mode shell is a child of the main window's shell, so it is first rebuilt
			// as an independent open-style window before the main window is minimised.
			if (message.windowMode == 0) {
				message.windowMode = 1;
				setWindowStyle(0);
			}
			minimizeOthers();
		}
		
		/** 前面表示にして、他のウインドウを最小化する。*/
		public void doMenuViewHideOthersAndOnTop(SelectionEvent event) {
			// Forces always-on-top mode and rebuilds as the open style before minimising the rest.
			if (message.windowMode != 2) {
				message.windowMode = 2;
				setWindowStyle(0);
			}
			minimizeOthers();
		}

		private void minimizeOthers() {
			// Minimises the main window, then every shell returned by SWTUtils.getVisibleShells
			// for this shell that has a minimise button.
			main.minimize();
			Shell[] shells = SWTUtils.getVisibleShells(currentStyle.getShell(), true, false);
			if (shells == null) return;
			for (int i=0; i<shells.length; i++) {
				if (Tool.hasFlag(shells[i].getStyle(), SWT.MIN)) {
					shells[i].setMinimized(true);
				}
			}
		}
		
		public void doMenuFileAttachClipboardImage(SelectionEvent event) {
			// Pastes the clipboard image as an attachment file (type 2, as attachment).
			getOpenStyle().paste(true, 2);
		}

		public void doMenuFileAttachClipboardText(SelectionEvent event) {
			getOpenStyle().paste(true, 1);
		}
		
		public void doMenuFileAttachClipboardFile(SelectionEvent event) {
			getOpenStyle().paste(true, 3);
		}

		public void doMenuFileQuoteClipboard(SelectionEvent event) {
			// Inserts the clipboard text as a quotation at the caret rather than attaching it.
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
			// The tray index doubles as the attachment index. Status -1 or higher cancels the
			// running transfer; anything lower starts a download.
			int number = getOpenStyle().iconTray.indexOf(item);
			Attachment att = (Attachment)message.attachments.get(number);
			
			if (att.status >= -1L) {
				suspend(item, att);
			} else {
				download(item, att);
			}
		}

		/**
		 * The item stays disabled until a later download event repaints it.
		 */
		private void suspend(LabeledIconItem item, Attachment att) {
			item.setEnabled(false);
			facade.cancelDownload(message.launchId, att);
		}

		
		/**
		 * With no local path, files (types 0 and 3) get a save dialog whose chosen name replaces
		 * att.name, and folders (type 1) get a directory dialog whose choice is remembered. With a
		 * local path its existing parent folder is reused. Cancelling or a missing folder returns
		 * before the item is disabled.
		 */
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
			
			item.setEnabled(false);
			facade.saveAttachment(message, att, parent);
		}

		public void doTrayIconOpen(SelectionEvent event) {
			LabeledIconItem item = (LabeledIconItem)event.item;
			OpenStyle s = getOpenStyle();
			int number = s.iconTray.indexOf(item);
			
			Attachment att = (Attachment)message.attachments.get(number);
			
			// No modifier opens the item, Shift opens its folder; other modifier combinations are
			// ignored.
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
			if (index == -1) return;

			Attachment att = (Attachment)message.attachments.get(index);
			File file = (att.localPath == null) ? null : new File(att.localPath);
			// Renaming needs a file that exists on disk; anything else shows a not-found error.
			if (file == null || !file.exists()) {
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
			// The stored preference value is loaded into a Password and compared with the typed
			// text; a match rebuilds the window in the open style, a mismatch warns and refocuses
			// the box.
			Password stored = new Password();
			stored.setStoredPassword(pref.getOpenPassword());
			String in = s.passwordBox.getText();
			
			try {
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
			// Only reachable from the one-line style, which the cast requires.
			OneLineStyle s = (OneLineStyle)currentStyle;
			String str = s.textOneLine.getText();
			SWTUtils.setTextToClipboard(str);
		}
		
		public void doPopupSameMagnification(SelectionEvent event) {
			// Toggling the flag and rebuilding the icon style redraws the image at full size or
			// scaled down.
			message.magnification = !message.magnification;
			setWindowStyle(2);
		}
		
		public void doPopupSaveQRCodeImage(SelectionEvent event) {
			QRCodeStyle s = (QRCodeStyle)currentStyle;
			// Proposes qrcode.png and offers PNG, JPEG and BMP filters; a failed write is logged
			// and reported.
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
			// The label takes the new font before the old one is disposed, so it never holds a
			// disposed font.
			s.label.setFont(font);
			if (s.font != null) s.font.dispose();
			s.font = font;
		}
		
		public void doPopupStickyForegroundColor(SelectionEvent event) {
			StickyStyle s = (StickyStyle)currentStyle;
			Color selected = selectColor(s.fontColor);
			if (selected == null) return;
			
			// Same order as for the font: the label gets the new colour before the old one is
			// disposed.
			Color old = s.fontColor;
			s.fontColor = selected;
			s.label.setForeground(s.fontColor);
			if (old != null)old.dispose();
		}
		
		public void doPopupStickyBackgroundColor1(SelectionEvent event) {
			selectStickyBackgroundColor(true);
		}

		public void doPopupStickyBackgroundColor2(SelectionEvent event) {
			selectStickyBackgroundColor(false);
		}

		/**
		 * Both gradient colours share this path; the gradient is redrawn with the new colour
		 * before the old one is disposed.
		 */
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
			if (old != null) old.dispose();
		}
		
		/**
		 * Returns a new Color that the caller owns and must dispose, or null when the dialog is
		 * cancelled.
		 */
		private Color selectColor(Color current) {
			ColorDialog dialog = new ColorDialog(currentStyle.getShell());
			if (current != null) {
				dialog.setRGB(current.getRGB());
			}
			RGB rgb = dialog.open();
			if (rgb == null) return null;
			return new Color(Display.getDefault(), rgb);
		}
		
		public void doPopupStickyDuplicate(SelectionEvent event) {
			// Synchronising first gives the duplicate the current text, geometry and colours.
			synchMessage();
			Message msg = message.duplicateForSticky();
			Rectangle client = SWTUtils.getMonitorClientByCoordinate(msg.windowLeft, msg.windowTop,
					Display.getDefault());
			// A duplicate that would not fit inside its monitor's client area loses its position,
			// so a locator chooses a new one when it opens.
			if (!SWTUtils.withinDisplay(client, msg.width, msg.height, 0, msg.windowLeft, msg.windowTop)) {
				msg.windowLeft = Integer.MIN_VALUE;
				msg.windowTop = Integer.MIN_VALUE;
			}
			SWTMessageWindow.openNewMessageWindow(main, pref, facade, msgLogger, msg, false, false);
		}
		
		public void doPopupStickyCopyColorScheme(SelectionEvent event) {
			synchMessage();
			SWTUtils.setTextToClipboard(message.toColorSchemeString());
		}
		
		public void doPopupStickyPasteColorScheme(SelectionEvent event) {
			// The clipboard is always disposed; the text only applies while the sticky style is
			// current, which the cast requires.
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
			// Same rules as getSelectedAttachmentPath: one selected item whose item status is 1.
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
			// Without a configured editor nothing happens; otherwise the editor runs with the path
			// as its only argument.
			if (editor == null || editor.length() == 0) return;
				
			try {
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

			currentStyle.setEnabled(false);
			// 送信先はメニュー項目のデータとして設定されている
			UniqueMember um = (UniqueMember)event.widget.getData();
			send(um);
		}
	}

	/**
	 * Full editor and viewer. Received messages get a read-only text box plus a tray when they
	 * carry attachments; new and reply messages get an editable box with sealed and password
	 * boxes, undo, drag and drop and a tray made on demand. An inline image is one U+FFFC
	 * character whose StyleRange data is its Attachment, holding an Image while shown and
	 * ImageData while parked.
	 */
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
		/**
		 * The selection flag and the style ranges under it are kept for textChanging, which needs
		 * them once the selected text is already being replaced.
		 */
		private boolean selected;
		
		OpenStyle() {
			shellClosedAction = new ShellClosed();
		}

		public void create(Rectangle client) {
			// The code is stored before the shell exists so createModeAwaredShell and later checks
			// see the open style.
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

			// The body is chosen by message class and attachments; the menu bar is built after it
			// because the edit menu reads whether the text box is editable.
			shell.setLayout(new FillLayout());
			menuBar = SWTMenuUtils.addMenuBar(shell);
			shell.setMenuBar(menuBar);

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
			// Attachments still transferring when the window is built are handed to the observer,
			// which polls them once a second.
			if (progress != null) {
				if (observer == null) {
					observer = new DownloadObserver();
				}
				observer.addAttachments(progress);
			}

			// Only editable messages set the IME mode; the 0x20 bit is added when the roman input
			// preference is on.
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
			// The first showing of an unopened received message sends an open notice.
			if (!message.isOpened && message.messageClass == 2) {
				facade.sendOpenNotice(message);
			}
			shell.setVisible(true);
		}

		public void dispose(boolean toChangeStyle) {
			// Clearing the observer's list stops its polling after the next tick.
			if (observer != null) {
				observer.removeAllAttachments();
			}
			
			if (toChangeStyle) {
				shell.removeShellListener(shellClosedAction);
			}
			shell.close();
		}

		public boolean isDisposed() {
			if (shell == null || shell.isDisposed()) return true;
			return false;
		}

        /**
         * Starts or cancels the download of an attachment when its button
         * in the tray is clicked.
         */
        private final class ButtonItemClicked extends SelectionAdapter {
            /**
             * Same decision as Actions.doTrayButtonItemClicked: status -1 or higher cancels, lower
             * statuses start a download through Actions.
             */
            public void widgetSelected(SelectionEvent event) {
                LabeledIconItem item = (LabeledIconItem) event.item;
                OpenStyle s = (OpenStyle) currentStyle;

                int number = s.iconTray.indexOf(item);
                Attachment att = (Attachment) message.attachments.get(number);

                if (att.status >= -1) {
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

        private final class IconOpener extends SelectionAdapter {
            public void widgetSelected(SelectionEvent event) {
                LabeledIconItem item = (LabeledIconItem) event.item;

                int number = iconTray.indexOf(item);
                Attachment att = (Attachment) message.attachments.get(number);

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
                // Backspace and Delete in the tray delete the selected attachments.
                if ((event.keyCode == SWT.BS) || (event.keyCode == SWT.DEL)) {
                    deleteSelectedItem();
                }
            }
        }

        /**
         * Editable new and reply messages copy their text back and store each inline image's
         * position; images pasted without a file are written into the attachment storage folder
         * and registered as attachments. The check boxes set the sealed and password flags. Every
         * class saves selection, top line, sash weights and geometry.
         */
        public void synchMessage() {
            if ((message.messageClass == 0) || (message.messageClass == 1)) {
                if (textBox.getEditable()) {
                    message.message = textBox.getText();

                    StyleRange[] styles = textBox.getStyleRanges();

                    File attDir = getAttachmentDirectory();

                    if (attDir != null) {
                        attDir.mkdirs();
                    }

                    String eol = textBox.getLineDelimiter();

                    for (int i = 0; i < styles.length; i++) {
                        // A one-character style range carrying an Attachment is an inline image
                        // placeholder.
                        if (styles[i].length == 1) {
                            if (styles[i].data instanceof Attachment) {
                                Attachment att = (Attachment) styles[i].data;

                                // get character position from index
                                att.position = Tool.getStorableIndex(styles[i].start, message.message, eol);

                                // Only images that have no file yet are saved; a failed save is
                                // logged and the image stays without a file.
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
                                        logger.error("Failed to save inline image.", e);
                                    }
                                }
                            }
                        }
                    }
                }

                // Sealed means not opened; the password flag comes straight from its box.
                message.isOpened = !checkBoxSealed.getSelection();
                message.isPasswordRequired = checkBoxPassword.getSelection();
            }

            Point selection = textBox.getSelection();

            message.selectionStart = selection.x;
            message.selectionEnd = selection.y;
            message.topIndex = textBox.getTopIndex();

            if (sashForm != null) {
                message.trayRatio = sashForm.getWeights();
            }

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

        public void handleEvent(Event event) {
            // When the text box goes, every inline image is disposed without parking its data,
            // then the owned colour and font are freed.
            if (event.type == SWT.Dispose) {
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

        private void createReceiveWindowWithAttachment() {
            // Text box on top and tray below inside a vertical sash form, with the tray's open,
            // download, drag and key handling.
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

            // Two-column grid: the text box spans both columns and the two check boxes share the
            // row below.
            Composite bodyComposite = new Composite(sashForm, SWT.NONE);
            GridLayout bodyCompositeLayout = new GridLayout(2, false);
            bodyCompositeLayout.marginHeight = 0;
            bodyCompositeLayout.marginWidth = 0;
            bodyCompositeLayout.horizontalSpacing = 3;
            bodyCompositeLayout.verticalSpacing = 3;

            bodyComposite.setLayout(bodyCompositeLayout);

            createTextBox(bodyComposite, false);
            GridData textBoxData = new GridData(GridData.FILL_BOTH);
            textBoxData.horizontalSpan = 2;
            textBox.setLayoutData(textBoxData);

            AttachmentReceiver drop = new AttachmentReceiver();
            setDropTarget(drop, textBox);

            createCheckBoxes(bodyComposite);

            // A tray is only built when attachments already exist; otherwise addAttachmentToTray
            // builds it on the first attachment.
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

                // Received messages get reply, reply with quote and save; '&' in the sender name
                // is escaped by the helper.
                SWTMenuUtils.addMenuItem(menuFile, mm.get("SWTMessageWindow.menu.file.replyTo", new Object[] {Tool.escapeSWTToolTipText(message.userName)}), "Ctrl+R", SWT.MOD1 | 'R', img.getImage("reply.gif"), actions, "doMenuFileReplyWindow");
                SWTMenuUtils.addMenuItem(menuFile, mm.get("SWTMessageWindow.menu.file.replyWithQuote", new Object[] {Tool.escapeSWTToolTipText(message.userName)}), "Ctrl+Shift+R", SWT.MOD1 | SWT.MOD2 | 'R', img.getImage("reply.gif"), actions, "doMenuFileReplyWindowWithQuote");
                SWTMenuUtils.addSeparator(menuFile);

                MenuItem menuFileSave = SWTMenuUtils.addMenuItem(menuFile, mm.get("SWTMessageWindow.menu.file.save"), "Ctrl+S", SWT.MOD1 | 'S', img.getImage("save.gif"), actions, "doMenuFileSave");

                if (message.isSaved) {
                    menuFileSave.setEnabled(false);
                }
            } else if (message.messageClass == 1) {
                menuFileSend = SWTMenuUtils.addMenuItem(menuFile, mm.get("SWTMessageWindow.menu.file.sendTo", new Object[] {Tool.escapeSWTToolTipText(message.replyFrom.userName)}), "Ctrl+R", SWT.MOD1 | 'R', img.getImage("send.gif"), actions, "doMenuFileSendReply");
                // The send item is enabled only while the menu is open and the message is
                // sendable, and re-enabled on hide so the accelerator stays live;
                // doMenuFileSendReply repeats the check.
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

                // The frequent-recipient submenu starts empty and is filled by
                // MenuFileFrequentlyArmed each time it is armed.
                menuFileSendToRegistered = new MenuItem(menuFile, SWT.CASCADE);
                menuFileSendToRegistered.setText(mm.get("SWTMessageWindow.menu.file.frequentlySend"));

                menuFileSendToRegisteredArm = new Menu(menuFileSendToRegistered);
                menuFileSendToRegistered.setMenu(menuFileSendToRegisteredArm);
                menuFileSendToRegistered.addArmListener(new MenuFileFrequentlyArmed());

                menuFile.addMenuListener(new MenuListener() {
                        public void menuShown(MenuEvent event) {
                            menuFileSendToRegistered.setEnabled(isSendableMessage());
                        }

                        public void menuHidden(MenuEvent e) {
                            menuFileSendToRegistered.setEnabled(true);
                        }
                    });
            }

            // Attachment adding items only appear for messages being written (class 0 or 1).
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

            // Received messages have a read-only box, so every editing item is disabled.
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

            // The always-on-top choices are not offered on GTK.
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

            // Redo is Command+Shift+Z on macOS and Ctrl+Y elsewhere.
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
            // Cut and delete follow the text selection; paste variants follow the clipboard
            // flavours listed by ClipboardMenuItemEnabler.
            setEditMenuItemEnabled(tmp, readOnly, null);

            tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.edit.copy"), "Ctrl+C", SWT.MOD1 | 'C', null, actions, "doMenuEditCopy");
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

            tmp = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.edit.delete"), "Delete", 0, null, actions, "doMenuEditDelete");
            setEditMenuItemEnabled(tmp, readOnly, null);

            createMenuItemsForEditEtc(menu, true);
        }

        /**
         * Read-only disables the item for good; otherwise a null transfer list ties it to the text
         * selection and a list ties it to those clipboard flavours.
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

        /**
         * Records an undo command for every edit of an editable box and tracks the selection.
         */
        private final class TextBoxVerifyListener extends SelectionAdapter implements VerifyListener,
                TextChangeListener, VerifyKeyListener {
            public void verifyKey(VerifyEvent ev) {
                // Modifier keys are swallowed while the IME is composing.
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

                // Multi-character insertions and lone line breaks are passed through
                // Tool.convertLineDelimiter with the widget's delimiter.
                if (ev.text.length() > 1 || ev.text.equals("\r") || ev.text.equals("\n")) {
                    String ln = widget.getLineDelimiter();
                    ev.text = Tool.convertLineDelimiter(ev.text, ln);
                }

                UndoStack stack = getUndoStack(false, false);
                // While undo or redo replays a command the stack is under operation and nothing is
                // recorded.
                if (stack.underOperation) {
                    return;
                }
                TextUndoCommand cmd = new TextUndoCommand();
                cmd.offset = ev.start;
                if (ev.start != ev.end) {
                    // getText takes an inclusive end, hence end minus one.
                    cmd.replaced = widget.getText(ev.start, ev.end - 1);

                    // U+FFFC marks an inline image embedded in the text
                    for (int i = cmd.replaced.indexOf('\uFFFC'); i != -1; i = cmd.replaced
                            .indexOf('\uFFFC', i + 1)) {
                        // Each placeholder in the replaced text has its image parked as ImageData
                        // and its attachment stored with its absolute index, so undo can put the
                        // image back.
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
                // The event's x and y are the selection start and end; an empty selection clears
                // the record.
                registerSelection(ev.x != ev.y, ev.x, ev.y - ev.x);
            }

            public void textChanging(TextChangingEvent ev) {
                int compOffset = textBox.getIME().getCompositionOffset();
                // Acts only while the IME is composing, a selection is remembered, and the change
                // both removes and inserts characters.
                if (compOffset < 0 || !selected || ev.newCharCount <= 0 || ev.replaceCharCount <= 0) {
                    return;
                }
                UndoStack stack = getUndoStack(false, false);
                if (stack.underOperation) {
                    return;
                }
                TextUndoCommand cmd = new TextUndoCommand();
                cmd.offset = ev.start;
                // The selected text is recorded as removed together with the remembered inline
                // images, as its own undo step, and the selection is forgotten.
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
                registerSelection(false, 0, 0);
            }

            public void textChanged(TextChangedEvent ev) {
            }

            public void textSet(TextChangedEvent ev) {
            }
        }

        private final class AttachmentReceiver extends DropTargetAdapter {
            /**
             * Drops without data are refused.
             */
            public void drop(DropTargetEvent event) {
                if (event.data == null) {
                    event.detail = DND.DROP_NONE;
                    return;
                }

                if (event.data instanceof String[]) {
                    String[] paths = (String[]) event.data;
                    boolean inline = true;
                    // The inline-image question is asked only while no tray exists and the
                    // preference asks for it, and at most once per drop, on the first existing
                    // image file. Otherwise inline stays true and no question is asked.
                    if (iconTray == null && pref.askWhetherMakeFirstDroppedItemInline()) {
                        for (int i = 0; i < paths.length; i++) {
                            if (isSupportedExtention(paths[i]) && new File(paths[i]).isFile()) {
                                String title = mm.get("SWTMessageWindow.droppedImage.title");
                                String msg = mm.get("SWTMessageWindow.droppedImage.msg");
                                inline = SWTUtils.showConfirm(shell, title, msg);
                                break;
                            }
                        }
                    }

                    // Only .png files dropped onto the text box become inline images at the
                    // selection start with the caret after them; anything else, or an image that
                    // fails to load, becomes an attachment.
                    for (int i = 0; i < paths.length; i++) {
                        try {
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
                        if (iconTray == null) {
                            StringBuffer buf = new StringBuffer("iconTray was not generated. path=");
                            Tool.dumpCharCode(buf, paths[i]);
                            logger.warn(buf);
                        } else {
                            // Layout stays suppressed while items are added and is released once
                            // after the loop.
                            iconTray.setSuppressLayout(true);
                        }
                    }
                    if (iconTray != null)
                        iconTray.setSuppressLayout(false);
                }
            }
        }

        private void setDragSource() {
            // Selected attachments are dragged out as files with the move operation.
            DragSource source = new DragSource(iconTray, DND.DROP_MOVE);
            source.setTransfer(new Transfer[] {FileTransfer.getInstance()});
            source.addDragListener(new AttachmentServer());
        }

        private final class AttachmentServer implements DragSourceListener {
            public void dragStart(DragSourceEvent event) {
                event.doit = true;
            }

            public void dragSetData(DragSourceEvent event) {
                // Collects local paths of the selected items; duplicates collapse and an empty set
                // cancels the drag.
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
                // Marks the stack under operation so the removals below are not recorded.
                UndoStack stack = getUndoStack(false, true);
                try {
                    if (event.detail == DND.DROP_MOVE) {
                        int[] indices = iconTray.getSelectionIndices();
                        iconTray.remove(indices);
                        // Removal runs from the highest index down so earlier indices stay valid;
                        // each attachment's inline placeholder is removed too.
                        for (int i = indices.length - 1; i >= 0; i--) {
                            Attachment attach = message.removeAttachment(indices[i]);
                            deleteInlineAttachment(attach, false);
                        }
                        iconTray.layout();
                    } else {
                        logger.debug(new StringBuffer("dragFinished:event.detail=").append(event.detail).toString());
                    }
                } finally {
                    // Any completed drop clears the undo history.
                    if (stack != null && event.detail != DND.DROP_NONE) {
                        stack.clear();
                    }
                }
            }
        }

        private void setIconTrayShortcutForSend() {
            iconTray.getComposite().addKeyListener(new IconTrayShortcutAction());
        }

        private SashForm createSashForm() {
            final SashForm sashForm = new SashForm(shell, SWT.VERTICAL);
            sashForm.setLayout(new FillLayout());
            return sashForm;
        }

        private void createPopupMenuForTray(boolean send) {
            // Items get one menu and the empty tray area another.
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
                // Quick Look is offered from 10.5: version 10.4 gives no item, 10.6 and 11.0 do.
                int[] vers = Os.getOsVersion();
                // Quick Look needs Mac OS X 10.5 or later
                if (vers.length >= 2 && (vers[0] > 10 || (vers[0] == 10 && vers[1] >= 5))) {
                    items.add(SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.quickLook"), "",
                            SWT.MOD1 | 'Y', null, actions, "doMenuFileQuickLook", false));
                }
            }
            final MenuItem editImage = SWTMenuUtils.addMenuItem(menu, mm.get("SWTMessageWindow.menu.file.editImage"),
                    "", 0, null, actions, "doPopupTrayEditImageIconItem");
            menu.addMenuListener(new MenuListener() {
                // Edit image needs a configured editor and a selected path that Tool.isImageFile
                // accepts; it is re-enabled on hide.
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
                    // Tray actions are enabled only while an attachment is selected.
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
            // Messages being written get the attach items; received ones get save-all instead.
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

            // Every attachment reports its download events to this style.
            for (Iterator itr = message.attachments.iterator(); itr.hasNext();) {
                Attachment a = (Attachment) itr.next();
                a.listener = this;
            }
        }

        boolean isSendableMessage() {
            // Without the never-send-empty preference every text is sendable; with it an empty
            // text is not.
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
            // Quoting uses the preferred quote string; the cursor is only moved to the end when
            // quoting with that preference on.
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
            DropTarget dt = new DropTarget(swtObj, DND.DROP_DEFAULT | DND.DROP_MOVE);
            dt.setTransfer(new Transfer[] {FileTransfer.getInstance()});
            dt.addDropListener(receiver);
        }

        private void setSashFormWeight() {
            // Without two saved weights the tray gets 45 units: a 300 pixel tall shell gives 255
            // and 45, while a 40 pixel shell gives 20 and 20.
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

		private boolean isSupportedExtention(String path) {
			// Only names ending in .png are treated as inline images.
			return path.endsWith(".png");
		}

		// command: -1 shrink, 0 fit to text, 1 enlarge, 2 fit to text box, 3 grow taller
		private void resizeWindow(int command) {
			Rectangle shellRect = shell.getBounds();
			Rectangle client = SWTUtils.getMonitorClientByCoordinate(
					shellRect.x, shellRect.y, display);

			// The edge flags are taken before resizing so a window flush with the right or bottom
			// edge stays flush.
			boolean glueRight = SWTUtils.isSharedBorderRight(client, shellRect);
			boolean glueBottom = SWTUtils
					.isSharedBorderBottom(client, shellRect);
		    switch (command) {
			case -1:
				// Shrinking takes 32 off each side with a floor of 100: 400 by 300 becomes 368 by
				// 268.
				shellRect.width = Math.max(shellRect.width - 32, 100);
				shellRect.height = Math.max(shellRect.height - 32, 100);
				break;
			case 0:
				Point textSize;
				String text = textBox.getText();
				if (text == null || text.length() <= 0) {
					textSize = textBox.getSize();
				} else {
					// The natural text size is capped at the client width minus 20 and measured
					// again at that width to get the wrapped height.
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
				// Enlarging adds 32 to each side, caps the size to the client area and pulls the
				// window back inside it.
				shellRect.width += 32;
				shellRect.height += 32;
				shellRect.width = Math.min(shellRect.width, client.width);
				shellRect.height = Math.min(shellRect.height, client.height);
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

			if (glueRight || glueBottom) {
				if (glueRight)
					shellRect.x = client.x + client.width - shellRect.width;
				if (glueBottom)
					shellRect.y = client.y + client.height - shellRect.height;
			}

			shell.setBounds(shellRect);
			}
		
		/**
		 * With release the Image is parked as ImageData, its index is recorded, and file-backed
		 * attachments leave the message and tray; without release the data is dropped. Returns
		 * null when the style is not an inline image.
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
			// Removes the last matching attachment and the tray item at the same index.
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
			// A null result from the message adds nothing to the tray.
			if (att == null) return;
			addAttachmentToTray(att);
		}
		
		private void addAttachment(Attachment att) {
			if (att == null) return;
			// The attachment is only added when getFileInfo succeeds.
			if (!att.getFileInfo()) return;
			message.addAttachment(att);
			addAttachmentToTray(att);
		}
		
		private void addAttachmentToTray(Attachment att) {
			// Without a tray one is built in the sash form; createIconTray makes items for every
			// attachment including the new one, so no separate item is added.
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
				// Item style 8 without a local path, 0 otherwise.
				int style = (att.localPath == null) ? 8 : 0;
				LabeledIconItem item = new LabeledIconItem(iconTray, style);
				setTrayItemIcon(att, item);
				item.setText(att.name);
				item.setToolTipText(att.getToolTipText(true));
			}
		}

		private void setTrayItemIcon(Attachment att, LabeledIconItem item) {
			// Folders get the folder icon, everything else an icon chosen by file extension.
			if (att.type == 1) {
				item.setImage(img.getImage("folder.gif"));
			} else {
				item.setImage(img.getImage(Tool.getExtention(att.name)));
			}
		}
		
		/**
		 * Undo replaces the command's inserted text with its replaced text, redo the reverse.
		 * Images leaving the text are parked and file-backed ones leave the list; images coming
		 * back are reloaded at their stored indices. With offset 5, inserted ab and replaced x,
		 * undo puts x back and redo restores ab with the caret at 7.
		 */
		void undoRedo(boolean redo) {
			UndoStack stack = getUndoStack(false, true);
			try {
				TextUndoCommand undo = redo ? stack.getRedo() : stack.getUndo();
				if (undo == null) {
					logger.debug("Undo/Redo: n/a");
					return;
				}
				String inserted = redo ? undo.replaced : undo.inserted;
				List insertedObjects = redo ? undo.replacedObjects : undo.insertedObjects;
				String replaced = redo ? undo.inserted : undo.replaced;
				List replacedObjects = redo ? undo.insertedObjects : undo.replacedObjects;
				if ((insertedObjects != null) && (!insertedObjects.isEmpty())) {
					for (int i = 0; i < insertedObjects.size(); i++) {
						Attachment att = (Attachment)insertedObjects.get(i);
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
						// The stored entry itself is shown again: the text box reuses the style of an
						// equal attachment it showed before, and that style holds this entry.
						Attachment att = (Attachment)replacedObjects.get(i);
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
				if (redo) {
					textBox.setCaretOffset(undo.offset + replaced.length());
				}
			} finally {
				// The under-operation flag set by getUndoStack is cleared even when the replay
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

		private UndoStack getUndoStack(boolean setUnmergeable, boolean startOperation) {
			// The stack lives as widget data; read-only boxes have none and get null.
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

		/**
		 * Font and tabs come first, inline images after the text so their placeholders exist, and
		 * the saved selection only when valid.
		 */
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
			// A selection outside the text is dropped: with 10 characters, 3 to 12 resets both
			// ends to 0.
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
				if (e - s > 0) {
					registerSelection(true, s, e - s);
				}
				if ((message.topIndex >= 0) && (message.topIndex < textBox.getLineCount())) {
					textBox.setTopIndex(message.topIndex);
				}
			}
			if (readOnly) {
				textBox.setEditable(false);
				textBox.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
			} else {
				// Editable boxes get their own undo stack and the verify listener.
				textBox.setData("undo_stack", new UndoStack());
				TextBoxVerifyListener verifyListener = new TextBoxVerifyListener();
				textBox.addVerifyKeyListener(verifyListener);
				textBox.addVerifyListener(verifyListener);
				textBox.addSelectionListener(verifyListener);
				textBox.getContent().addTextChangeListener(verifyListener);
			}
			// A stored colour triple becomes the text colour.
			if (message.color != null) {
				color = new Color(shell.getDisplay(), message.color[0], message.color[1], message.color[2]);
				textBox.setForeground(color);
			}
			textBox.addListener(SWT.Dispose, this);
			textBox.addPaintObjectListener(SWTMessageWindow.this.getInlineImagePainter());
		}

		private void setInlineImages() {
			Collection atts = message.getInlineAttachments(true);
			if ((atts == null) || atts.isEmpty()) return;
			for (Iterator itr = atts.iterator(); itr.hasNext(); ) {
				Attachment att = (Attachment)itr.next();
				// Only attachments with status -4 or -3 and a local path are shown inline.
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
		 * An Image is disposed and reloaded from its file; ImageData becomes a new Image without
		 * reading the file; otherwise the first frame at the local path is loaded. SWT errors
		 * become IOException.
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
			// A negative position is read as minus the index minus 2, so -7 gives start 5.
			if (platformIndex >= 0) {
				style.start = platformIndex;
			} else if (att.position < 0) {
				style.start = att.position * -1 - 2;
			} else {
				style.start = Tool.getPlatformIndex(att.position, messageText, textBox.getLineDelimiter());
			}
			if (insertPlaceholder) {
				textBox.replaceTextRange(style.start, 0, "\uFFFC");
			} else {
				// A missing placeholder is appended, with the image moved to the end.
				if (!textBox.getTextRange(style.start, style.length).equals("\uFFFC")) {
					logger.warn(new StringBuffer().append("Placeholder not found at ").append(style.start).append(". The image was moved to last.").toString());
					textBox.append("\uFFFC");
					style.start = textBox.getText().length() - 1;
				}
			}
			Rectangle rect = ((Image)att.data).getBounds();
			// Ascent equals the image height and width equals its width, so the line grows to fit.
			style.metrics = new GlyphMetrics(rect.height, 0, rect.width);
			textBox.setStyleRange(style);
		}

		private void setTabWidth() {
			int tabWidth = pref.getTabWidthPx();
			if (tabWidth > 0) {
				// The pixel preference divided by 4 becomes the tab width: 32 gives 8.
				textBox.setTabs(tabWidth / 4);
			}
		}

		private void setFont() {
			if (!pref.useCustomFontInSimpleMessage()) return;
			String fontName = pref.getFontNameInSimpleMessage();
			int fontSize = pref.getFontSizeInSimpleMessage();
			String locale = pref.getFontLocaleInSimpleMessage();
			// A custom font is only made with a name and a positive size; it is disposed when the
			// text box goes.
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
			// Not sealed leaves the password box disabled.
			if (message.isPasswordRequired) {
				checkBoxPassword.setSelection(true);
			}
			if (!message.isOpened) {
				checkBoxSealed.setSelection(true);
			} else {
				checkBoxPassword.setEnabled(false);
			}
			actions.registerAndAddListener(checkBoxSealed, "doCheckBoxSealed");
		}

		private void createIconTray(Composite parent) {
			iconTray = new LabeledIconTray(parent, SWT.BORDER | SWT.V_SCROLL);
			iconTray.setSuppressLayout(true);
			Attachment att;
			for (Iterator itr = message.attachments.iterator(); itr.hasNext(); ) {
				att = (Attachment) itr.next();
				int style;
				// Item style 8 for statuses -1, 0, -2 and any positive status, and for -3 without
				// a path.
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
			if (att.status != -5) {
				setTrayItemIcon(att, item);
				item.setEnabled(true);
			}
			// A non-negative status is shown as progress against the size; -5 gets the aborted
			// icon, and -4 marks the item done and loads type 3 inline.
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
			// Null when the storage folder cannot be made.
			if (!Tool.makeDirectory(dir)) {
				dir = null;
			}
			return dir;
		}

		private File saveTextAs(File destPath, String text)
				throws IOException {
			File tmp;
			// A file path is written directly; a directory or null gets a temporary .txt file
			// named after the clipboard label. Text is written as UTF-8.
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
				// The writer and the stream are closed separately, each failure only logged.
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
			// With the text box focused, text without placeholders uses the widget's cut or copy;
			// text with images goes out as a private token, an image for a lone placeholder, RTF
			// and plain text.
			if (textBox.isFocusControl()) {
				String text = textBox.getSelectionText();
				if (text.length() == 0) {
					return;
				}
				internalClipboard = null;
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
				addTransferForPrivateData(textBox, range, text, transfers, dataList);
				addTransferForImage(textBox, range, text, transfers, dataList);
				addTransferForRTF(textBox, range, text, transfers, dataList);
				addTransferForText(textBox, range, text, transfers, dataList);
				// Cut removes the text only after every flavour has read it.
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
			// A lone placeholder is offered as an image only.
			if (text.equals("\uFFFC")) return;
			transfers.add(TextTransfer.getInstance());
			dataList.add(text);
		}

        private void addTransferForRTF(StyledText field, Point range, String text, List transfers, List dataList) {
            // A lone object replacement character is offered as an image instead.
            if (text.equals("\uFFFC")) {
                return;
            }

            StringBuffer rtf = new StringBuffer("{\\rtf1\\ansi ");
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\uFFFC') {
                    // Uses the internal clipboard just built; its indices are relative to the
                    // copied range, as i is.
                    Attachment att = findAttachmentInTextUndoCommand(internalClipboard, i);
                    if (att == null) {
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
                    // A CR followed by LF counts as one paragraph break.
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

        /**
         * Encodes the image data in the requested format into a byte array.
         */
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
            // Picture size in logical units and in twips, the bliptag from the character index,
            // then the bytes as hex.
            rtf.append(Tool.pixelToLogicalUnit(imageData.width));
            rtf.append("\\pich");
            rtf.append(Tool.pixelToLogicalUnit(imageData.height));
            rtf.append("\\picwgoal");
            rtf.append(Tool.pixelToTwip(imageData.width));
            rtf.append("\\pichgoal");
            rtf.append(Tool.pixelToTwip(imageData.height));
            rtf.append(pictType);
            rtf.append("\\bliptag-").append(i).append(' ');
            rtf.append(Tool.bytesToHexString(imageBytes));
            rtf.append('}');
        }

        private void addTransferForImage(StyledText field, Point range, String text, List transfers, List dataList) {
            // Only a selection of exactly one placeholder is offered as PNG and as a platform
            // image.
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
            // Each image copy keeps ImageData and an index relative to the selection: an image at
            // 13 in a selection from 10 stores 3. The token is the command's hash code.
            internalClipboard = new TextUndoCommand();
            internalClipboard.inserted = text;
            StyleRange[] styles = field.getStyleRanges(range.x, range.y);
            for (int i = 0; i < styles.length; i++) {
                if (styles[i].data instanceof Attachment) {
                    Attachment attachment = (Attachment) styles[i].data;
                    Attachment att = attachment.duplicate(false);
                    att.data = ((Image) att.data).getImageData();
                    // platform index relative to the start of the copied range
                    att.setPlatformIndex(styles[i].start - range.x);
                    internalClipboard.addInsertedObject(att);
                }
            }
            transfers.add(PrivateDataTransfer.getInstance());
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
         * Makes the attachment inline type 3, loads its Image, styles it at the index, adds
         * file-backed ones and ties it to the last undo command.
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
            if (att.localPath != null) {
                addAttachment(att);
            }
            UndoStack stack = getUndoStack(true, false);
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
            // Read-only boxes ignore every paste.
            if (!textBox.getEditable()) {
                return;
            }

            Clipboard clip = null;
            try {
                clip = new Clipboard(Display.getDefault());
                switch (pasteType) {
                case 0:
                    // Any-kind paste tries private data, files, image, RTF and text in turn; the
                    // first success stops the chain.
                    if (!(pastePrivateData(clip, asAttachment) || pasteFile(clip, asAttachment) || pasteImage(clip, asAttachment) || pasteRTF(clip, asAttachment) || pasteText(clip, asAttachment))) {
                        return;
                    }
                    break;
                case 1:
                    // Text paste falls back to file paths inserted as text.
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
            if (text == null) {
                text = "";
            }
            // An empty clipboard quotes an empty text.
            String quoted = Tool.getQuotedText(text, pref.getQuoteString(), false);
            textBox.insert(quoted);
            textBox.setCaretOffset(textBox.getCaretOffset() + quoted.length());
        }

        private boolean pastePrivateData(Clipboard clip, boolean asAttachment) {
            Integer hashCode = (Integer) clip.getContents(PrivateDataTransfer.getInstance());
            // Only content from the latest rich copy in this program matches the token.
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
                    Attachment att = attachment.duplicate(false);
                    // Stored relative indices are shifted to the paste position: 3 pasted at 20
                    // becomes 23.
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
                // Without the attachment flag .png files become inline images; all else is
                // attached. Files found means success even if a load fails.
                if (!asAttachment && isSupportedExtention(files[i])) {
                    getUndoStack(true, false);
                    Point r = textBox.getSelectionRange();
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
                Transfer[] trs = ClipboardMenuItemEnabler.IMAGE;
                ImageData imageData = null;
                // The first ImageData or DIB wins; once an image is found the paste counts as done
                // even when it fails.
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
            return true;
        }

        private void pasteImageAsAttachment(ImageData imgData) {
            try {
                File saved;
                // With the dialog preference the user picks the file, else the storage folder is
                // used.
                if (pref.getAttachClipboardContentWithDialog()) {
                    File savePath = SWTUtils.openSaveFileDialog(shell, mm.get("SWTMessageWindow.pathToClipboardImage"), mm.get("SWTMessageWindow.clipboard"), new String[] {
                        "*.png", "*.jpg", "*.bmp"
                    }, true);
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

            // Text is saved as a file when attaching or when the text box lacks focus; cancelling
            // still counts as done.
            if (asAttachment || !textBox.isFocusControl()) {
                try {
                    File saved;
                    if (pref.getAttachClipboardContentWithDialog()) {
                        File savePath = SWTUtils.openSaveFileDialog(shell, mm.get("SWTMessageWindow.pathToClipboardText"), mm.get("SWTMessageWindow.clipboard"), new String[] {
                            "*.txt"
                        }, true);
                        if (savePath == null) {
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

            // Paths go in one per line with the system separator.
            getUndoStack(true, false);
            StringBuffer textData = new StringBuffer();
            for (int i = 0; i < paths.length; ++i) {
                String path = paths[i];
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
                // RTF without pictures returns false so plain text pasting takes over.
                if (pictureList.isEmpty()) {
                    return false;
                }

                Point r = textBox.getSelectionRange();
                String replaceTo = parser.getText();
                textBox.replaceTextRange(r.x, r.y, replaceTo);
                int bliptag = 0;
                for (int i = 0; i < pictureList.size(); ++i) {
                    RTFParser.RTFPicture pict = (RTFParser.RTFPicture) pictureList.get(i);
                    // A picture with non-zero shppict and the last imported bliptag is skipped.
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
                        setInlineImageWithUndo(null, r.x + pict.position, imageData, null, false, -1);
                    }
                }
                textBox.setCaretOffset(r.x + replaceTo.length());
            }
            catch (IOException e) {
                logger.warn("Failed to parse RTF data.", e);
            }
            return true;
        }

        private final class MenuFileFrequentlyArmed implements ArmListener {
            public void widgetArmed(ArmEvent event) {
                // Registered members, then a null separator marker, then group members (50
                // passed).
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
                // Items are reused in order: separators are inserted or removed to match markers,
                // leftovers disposed, missing ones appended. List A, marker, B over items x, y
                // puts A on x, inserts a separator, revisits y and gives it B.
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
                            item.dispose();
                        }
                        else {
                            StringBuffer userName = new StringBuffer();
                            userName.append(member.getUserName());
                            // A doubled & shows as a literal ampersand in SWT menus.
                            Tool.replaceAll(userName, "&", "&&");
                            item.setText(userName.toString());
                            item.setData(member);
                            // With attachments members without a file-receiving messenger are
                            // disabled.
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
                if (message.hasAttachment() && um.getFileReceivableMessengerCount() == 0) {
                    item.setEnabled(false);
                }
            }
        }


    public void onAbort(Attachment attachment, String reason) {
      // Repaints go through asyncExec because these callbacks may come from transfer threads.
      if (observer != null) observer.removeAttachment(attachment);
      display.asyncExec(new ItemPainter(attachment));
    }

    public void onAdd(Messenger messenger, Attachment attachment) {
      display.asyncExec(new ItemPainter(attachment));
    }

    public void onConnect(Attachment attachment) {
      // The first connect creates the observer, which then polls.
      if (observer == null) {
        observer = new DownloadObserver();
      }
      
      observer.addAttachment(attachment);
    }

    public void onFinished(Attachment attachment) {
      // Without an observer nothing is repainted.
      if (observer == null) {
        return;
      }
      
      observer.removeAttachment(attachment);
      display.asyncExec(new ItemPainter(attachment));
    }

    public void onSuspend(Attachment attachment) {
      if (observer == null) {
        return;
      }
      
      observer.removeAttachment(attachment);
      display.asyncExec(new ItemPainter(attachment));
    }
    
    private final class ItemPainter implements Runnable {
      private Attachment attachment;
      
      ItemPainter(Attachment attachment) {
        this.attachment = attachment;
      }
      
      public void run() {
        // Attachments gone from the message or a missing tray skip the repaint.
        int num = message.attachments.indexOf(attachment);
        if (num == -1) return;

        if (iconTray == null || iconTray.isDisposed()) {
          return;
        }

        LabeledIconItem item = iconTray.getItem(num);
        applyAttachment(attachment, item);
      }
    }
    
    /**
     * ファイルをダウンロード中、一定の間隔で更新をする。
     * スレッドセーフ。
     */
    private final class DownloadObserver implements Runnable {
      private List list = new ArrayList();

      /**
       * Reschedules itself each second while attachments remain.
       */
      public void run() {
        if (update()) {
          display.timerExec(1000, this);
        }
      }

      private boolean update() {
        synchronized (list) {
          Iterator itr = list.iterator();

          while (itr.hasNext()) {
            Attachment att = (Attachment)itr.next();

            List atts = message.attachments;
            // A message without attachments clears the watch list.
            if (atts == null || atts.isEmpty()) {
              removeAllAttachments();
              break;
            }

            int num = atts.indexOf(att);
            if (num == -1) continue;
            
            // A missing tray stops polling but keeps the list.
            if (iconTray == null || iconTray.isDisposed()) {
              return false;
            }

            LabeledIconItem item = iconTray.getItem(num);

            applyAttachment(att, item);
            
            // Finished attachments leave the list after their last repaint.
            if (!att.isProgress()) {
              // 更新済みなら、リストから削除
              itr.remove();
            }
          }

          return list.size() > 0;
        }
      }

      void addAttachment(Attachment att) {
        synchronized (list) {
          list.add(att);

          // The first attachment starts polling on the UI thread.
          if (list.size() == 1) {
            // 最初の通信が始まったら、1秒ごとに更新を開始する。
            display.asyncExec(this);
          }
        }
      }

      void addAttachments(List attachments) {
        synchronized (list) {
          boolean first = list.size() == 0;
          
          list.addAll(attachments);

          if (first) {
            // 最初の通信が始まったら、1秒ごとに更新を開始する。
            display.asyncExec(this);
          }
        }
      }

      void removeAttachment(Attachment att) {
        synchronized (list) {
          list.remove(att);
        }
      }
      
      void removeAllAttachments() {
        synchronized (list) {
          list.clear();
        }
      }
    }

    /**
     * アイコンをダブルクリックしたときに、アタッチメントが保存されているパスを開くなど。
     */
    private void openIconItem(Attachment att) {
      // Files and inline files are launched, folders opened.
      if (att.localPath == null) return;

      if (att.type == 0/*ファイル*/ || att.type == 3/*インラインファイル*/) {
        org.eclipse.swt.program.Program.launch(att.localPath);
      } else if (att.type == 1/*ディレクトリ*/) {
        File f = new File(att.localPath);
        FolderOpener.openFolder(f, false);
      }
    }
    
    /**
     * アタッチメントの保存先のフォルダを開く。
     */
    private void openIconItemParent(Attachment att) {
      if (att.localPath == null) return;

      File f = new File(att.localPath);
      
      FolderOpener.openFolder(f, true);
    }
    
    private void deleteSelectedItem() {
      // Received messages never lose text through delete.
      if (textBox.isFocusControl()) {
        if (message.messageClass == 2) {
          // この種類のメッセージでは本文を削除しない
          return;
        }
        
        Point selection = textBox.getSelectionRange();
        if (selection.y == 0) return;
        
        textBox.replaceTextRange(selection.x, selection.y, "");
        return;
      }
      
      if (iconTray == null || iconTray.getItemCount() == 0) return;
      
      int[] indices = iconTray.getSelectionIndices();
      if (indices.length == 0) return;
      
      // 保存済みのアタッチメントも削除するかを確認する。
      boolean deletable = false;
      if (message.messageClass == 2) {
        // Yes also deletes saved files, No only removes, Cancel refocuses the tray.
        int result = SWTUtils.showCancellableConfirm(shell, 
            mm.get("SWTMessageWindow.confirmToDeleteFile"), 
            mm.get("SWTMessageWindow.doYouReallyWantToDeleteSavedAttachment"));
        if (result == SWT.YES) {
          deletable = true;
        } else if (result == SWT.NO) {
          deletable = false;
        } else {
          iconTray.setFocus();
          return;
        }
      }
      
      iconTray.remove(indices);
      
      // Indices are handled from the highest down so earlier ones stay valid.
      for (int i = indices.length - 1; i >= 0; i--) {
        if (message.messageClass == 2 && deletable) {
          message.deleteAttachment(indices[i]);
        } else {
          Attachment att = message.removeAttachment(indices[i]);
          if (att == null) continue;
          
          if (att.type == 3) {
            deleteInlineAttachment(att, true);
          }
        }
      }
    }
    
    private void deleteInlineAttachment(Attachment att, boolean preserveImage) {
      StyleRange[] styles = textBox.getStyleRanges();
      for (int i = 0; i < styles.length; i++) {
        StyleRange style = styles[i];
        
        // The first style whose data equals the attachment has its placeholder removed and its
        // image disposed.
        if (!att.equals(style.data)) continue;
        
        // アタッチメントが適用されている範囲を本文から削除する
        textBox.replaceTextRange(style.start, style.length, "");
        
        if (att.data instanceof Image) {
          Image image = (Image)att.data;
          
          if (preserveImage) {
            att.data = image.getImageData();
          } else {
            att.data = null;
          }
          
          image.dispose();
        }
        
        return;
      }
    }
    
    private boolean saveAllAttachments() {
      if (!message.hasAttachment()) return false;
      
      DirectoryDialog dialog = new DirectoryDialog(shell, SWT.SHEET | SWT.APPLICATION_MODAL);

      dialog.setMessage(mm.get("SWTMessageWindow.selectFolderToSave"));
      setFolder(dialog);
      
      String path = dialog.open();
      if (path == null) return false;

      File destDir = new File(path);
      if (!SWTUtils.isExistingDirectory(shell, destDir)) return false;

      pref.setLastDownloadFolder(path);
      
      // Each attachment is saved through the facade; items with a local path get their tooltip
      // reset and repaint.
      for (int i = 0; i < message.attachments.size(); i++) {
        Attachment att = (Attachment)message.attachments.get(i);
        
        facade.saveAttachment(message, att, destDir);
          
        if (att.localPath != null) {
          // 保存後、アイコンの表示を更新する。
          att.setToolTipCache(null);
          applyAttachment(att, iconTray.getItem(i));
        }
      }
  
      return true;
    }

    private void addFiles() {
      FileDialog dialog = new FileDialog(shell, SWT.SHEET | SWT.APPLICATION_MODAL | SWT.MULTI | SWT.OPEN);
      dialog.setText(mm.get("SWTMessageWindow.attachFile"));

      dialog.open();
      String parent = dialog.getFilterPath();
      // Each chosen name is joined to the dialog folder.
      String[] files = dialog.getFileNames();
      if (files == null) return;

      for (int i = 0; i < files.length; i++) {
        File path = new File(parent, files[i]);
        String name = path.getAbsolutePath();
        addAttachment(name);
      }
    }
    
    private void addDirectory() {
      DirectoryDialog dialog = new DirectoryDialog(shell, SWT.SHEET | SWT.APPLICATION_MODAL);
      dialog.setText(mm.get("SWTMessageWindow.attachFolder"));
      dialog.setMessage(mm.get("SWTMessageWindow.selectFolderToAttach"));

      String path = dialog.open();
      if (path == null) return;

      File dir = new File(path);
      // Only existing folders are attached.
      if (!SWTUtils.isExistingDirectory(shell, dir)) return;
      
      addAttachment(path);
    }
    
    public void setChangedFile(File oldFile, File newFile) {
      if (!message.hasAttachment()) return;
      
      int size = message.attachments.size();
      for (int i = 0; i < size; i++) {
        Attachment att = (Attachment)message.attachments.get(i);
        File file = att.getFile();
        // Matching attachments get the new path and name and are repainted; the undo history is
        // then cleared.
        if (file != null && file.equals(oldFile)) {
          // 名前が変更されたファイルを反映する
          att.localPath = newFile.getAbsolutePath();
          att.name = newFile.getName();
          att.getToolTipText(false);
          display.asyncExec(new ItemPainter(att));
        }
      }
      
      clearUndoBuffer();
    }
		
	}

  /**
   * Back side: a received password-protected message shows a prompt, otherwise a blank pane opens
   * the front on double click.
   */
  class BackStyle implements Style, MenuDetectListener {
    private Shell shell;
    private Composite back;
    private Text passwordBox;
    private ShellClosed shellClosedAction;
    
    BackStyle() {
      shellClosedAction = new ShellClosed();
    }
    
    public void create(Rectangle client) {
      message.windowStyle = 1;

      shell = createModeAwaredShell(true);
      setAlpha(false);

      shell.addShellListener(shellClosedAction);

      setWindowIcon(shell);

      String title;
      // The title stays empty while a password is required.
      if (message.isPasswordRequired) {
        title = "";
      } else {
        title = Tool.head(message.message, 30);
      }
      setWindowTitle(shell, title);

      setWindowLocation(shell);
      setWindowSize(shell, client);

      if (message.isPasswordRequired && message.messageClass == 2) {
        shell.setLayout(new FillLayout());

        back = new Composite(shell, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        back.setLayout(layout);

        Label label = new Label(back, 256);
        label.setText(mm.get("SWTMessageWindow.openPassword"));
        GridData labelData = new GridData();
        labelData.grabExcessHorizontalSpace = true;
        labelData.horizontalAlignment = SWT.FILL;
        labelData.horizontalSpan = 2;
        label.setLayoutData(labelData);

        passwordBox = new Text(back, SWT.BORDER | SWT.PASSWORD);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        passwordBox.setLayoutData(data);

        Button openButton = new Button(back, SWT.PUSH);
        openButton.setText(mm.get("SWTMessageWindow.ok"));
        actions.registerAndAddListener(openButton, "doPasswordOkButton");

        shell.setDefaultButton(openButton);

        // 右クリック(context menu)
        Menu popup = getViewPopupMenu(shell, 1, false);
        back.setMenu(popup);
        openButton.setMenu(popup);
        label.setMenu(popup);
        shell.addMenuDetectListener(this);
        
        // ドラッグ移動
        back.addMouseListener(dragMoveAction);
        back.addMouseMoveListener(dragMoveAction);
        label.addMouseListener(dragMoveAction);
        label.addMouseMoveListener(dragMoveAction);

        // 矢印キーによる移動
        String platform = SWT.getPlatform();
        // Arrow-key moving is registered on Windows and GTK only.
        if (platform.equals("win32")) {
          openButton.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
        } else if (platform.equals("gtk")) {
          openButton.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
        } else if (platform.equals("cocoa")) {
          // Macでは登録しない。
        } else if (platform.equals("carbon")) {
          // Macでは登録しない。
        }

        // Escによるウィンドウクローズ禁止。
        shell.addTraverseListener(preventEscClosingAction);
        back.addTraverseListener(preventEscClosingAction);
        label.addTraverseListener(preventEscClosingAction);
        openButton.addTraverseListener(preventEscClosingAction);
        
        // macOS gets a File menu; other platforms get the global shortcuts and window switcher.
        if (platform.equals("cocoa") || platform.equals("carbon")) {
          //Mac
          createMenuFileMessageWindowClose(shell, null, true);
        } else {
          // Microsoft Windows、または、Linux
          passwordBox.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
          openButton.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
          passwordBox.addListener(SWT.KeyDown, main.getWindowSwitcher());
          openButton.addListener(SWT.KeyDown, main.getWindowSwitcher());
        }
        

        // パスワード入力欄にフォーカスを移す。
        passwordBox.setFocus();

      } else {
        shell.setLayout(new FillLayout());

        back = new Composite(shell, SWT.NONE);
        // Double click rebuilds the window in the open style.
        back.addMouseListener(getChangeToFrontAction());

        // 右クリックメニュー
        back.setMenu(getViewPopupMenu(shell, 1, true));
        shell.addMenuDetectListener(this);
        
        // ドラッグ移動
        back.addMouseListener(dragMoveAction);
        back.addMouseMoveListener(dragMoveAction);

        // 矢印キーによる移動
        String platform = SWT.getPlatform();
        shell.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
        back.addListener(SWT.Traverse, arrowKeyWindowMoveAction);

        // Escによるウィンドウクローズ禁止。
        shell.addTraverseListener(preventEscClosingAction);
        back.addTraverseListener(preventEscClosingAction);

        // WindowSwitcherを登録
        if (platform.equals("cocoa") || platform.equals("carbon")) {
          //Mac
          createMenuBarForMac(shell, 1, true);
        } else {
          // Microsoft Windows、Linuxなど
          shell.addListener(SWT.KeyDown, getWsListener());
          back.addListener(SWT.KeyDown, getWsListener());
          
          shell.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
          back.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
        
          shell.addListener(SWT.KeyDown, main.getWindowSwitcher());
          back.addListener(SWT.KeyDown, main.getWindowSwitcher());
        }
        
        back.setFocus();
      }
      
      shell.layout();
      shell.setVisible(true);
    }

    public void menuDetected(MenuDetectEvent e) {
      back.getMenu().setVisible(true);
    }

    public void dispose(boolean toChangeStyle) {
      if (toChangeStyle) {
        // Style切り替えの時は、ShellClosedリスナを解除する。
        shell.removeShellListener(shellClosedAction);
      }
      shell.close();
    }
    
    public boolean isDisposed() {
      if (shell == null || shell.isDisposed()) return true;
      return false;
    }

    public void setVisible(boolean visible) {
      shell.setVisible(visible);
    }

    public void synchMessage() {
      // Only geometry is saved.
      saveWindowLocationAndSize(shell, true);
    }

    public boolean hasShell(Shell sh) {
      if (sh == shell) return true;
      return false;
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
  }
  
  /**
   * Shows the last image attachment, or the application icon, in a label; size follows the image.
   */
  class IconStyle implements Style, MenuDetectListener, DisposeListener {
    Shell shell;
    private Label icon;
    private Image iconImage;
    
    public void create(Rectangle client) {
      message.windowStyle = 2;

      shell = createModeAwaredShell(false);
      shell.addShellListener(preventWindowMenuClosingAction);
      setAlpha(false);

      FillLayout fixedShellLayout = new FillLayout();
      shell.setLayout(fixedShellLayout);
      // Stays hidden until setWindowStyle shows it.
      shell.setVisible(false);

      setWindowIcon(shell);

      setWindowTitle(shell, Tool.head(message.message, 30));

      setWindowLocation(shell);

      icon = new Label(shell, SWT.NONE);
      setIconImage();

      icon.addMouseListener(getChangeToFrontAction());
      
      Menu popup = getViewPopupMenu(shell, 2, true);
      icon.setMenu(popup);
      shell.setMenu(popup);
      shell.addMenuDetectListener(this);
      
      // ドラッグ移動
      icon.addMouseListener(dragMoveAction);
      icon.addMouseMoveListener(dragMoveAction);

      // 矢印キーによる移動
      shell.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
      icon.addListener(SWT.Traverse, arrowKeyWindowMoveAction);

      // Escによるウィンドウクローズ禁止。
      shell.addTraverseListener(preventEscClosingAction);
      icon.addTraverseListener(preventEscClosingAction);

      String platform = SWT.getPlatform();
      if (platform.equals("cocoa") || platform.equals("carbon")) {
        //Mac
        createMenuBarForMac(shell, 2, false);
      } else {
        // Microsoft Windows、または、Linux
        shell.addListener(SWT.KeyDown, getWsListener());

        shell.addListener(SWT.KeyDown, main.getAppGlobalShortcut());

        shell.addListener(SWT.KeyDown, main.getWindowSwitcher());
      }
      
      shell.pack();
    }
    
    public void menuDetected(MenuDetectEvent e) {
      shell.getMenu().setVisible(true);
    }
    
    private void setIconImage() {
      String path = message.getLastImageAttachment();
      
      if (path != null) {
        shell.setText(path);
        
        try {
          ImageData imgData = new ImageData(path);
          
          // Large images are scaled unless the same-magnification flag is set or the file is .ico:
          // 400 by 200 with width 150 under height 200 gives 150 by 75.
          if (!message.magnification && !path.endsWith(".ico") && (imgData.width > 128 || imgData.height > 128)) {
            if (message.width < message.height) {
              double d = (double)imgData.height / (double)imgData.width;
              imgData = imgData.scaledTo(message.width, (int)(message.width * d));
            } else {
              double d = (double)imgData.width / (double)imgData.height;
              imgData = imgData.scaledTo((int)(message.height * d), message.height);
            }
          }

          iconImage = new Image(display, imgData);
          icon.setImage(iconImage);
          icon.addDisposeListener(this);
          return;
        } catch (SWTException e) {
          logger.error(new StringBuffer("Cannot load image:").append(path).toString(), e);
        }
      }
      
      // 既定の画像
      icon.setImage(img.getImage("appl.png"));
    }
    
    public void widgetDisposed(DisposeEvent e) {
      if (iconImage != null) {
        // The loaded image is freed with the label.
        iconImage.dispose();
        iconImage = null;
      }
    }

    public void dispose(boolean toChangeStyle) {
      // Disposing directly skips ShellClosed; this style saves location only.
      shell.dispose();
    }

    public boolean isDisposed() {
      if (shell == null || shell.isDisposed()) return true;
      return false;
    }

    public void synchMessage() {
      saveWindowLocationAndSize(shell, false);
    }

    public void setVisible(boolean visible) {
      shell.setVisible(visible);
    }

    public boolean hasShell(Shell sh) {
      if (sh == shell) return true;
      return false;
    }

    public void setEnabled(boolean enabled) {
      shell.setEnabled(enabled);
    }

    public Shell getShell() {
      return shell;
    }
    
    public void activate() {
      shell.setActive();
    }
  }

	/**
	 * Shows one line of the message; activation changes the label background.
	 */
	class OneLineStyle implements Style, MenuDetectListener {

		Shell shell;
		private Label textOneLine;


		@Override
		public void create(Rectangle client) {
			message.windowStyle = 3;

			shell = createModeAwaredShell(false);
			shell.addShellListener(preventWindowMenuClosingAction);
			setAlpha(false);
			FillLayout fixedShellLayout = new FillLayout();
			shell.setLayout(fixedShellLayout);

			shell.setVisible(false);

			shell.addShellListener(new ShellAdapter() {
				@Override
				public void shellActivated(ShellEvent e) {
					textOneLine.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
				}
				@Override
				public void shellDeactivated(ShellEvent e) {
					textOneLine.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				}
			});

			setWindowLocation(shell);

			textOneLine = new Label(shell, SWT.NONE);
			String oneLine = message.getOneLineText(pref.getUseFirstLineOfSelection());
			// Ampersands are doubled for the label, the raw text is the title, and empty text
			// shows blank spaces.
			String escapedOneLine = Tool.replaceAll(oneLine, "&", "&&");

			setWindowIcon(shell);
			if (escapedOneLine.length() == 0) {
				textOneLine.setText("                 ");
				shell.setText(mm.get("SWTMessageWindow.title.empty"));
			} else {
				textOneLine.setText(escapedOneLine);
				shell.setText(oneLine);
			}
		    textOneLine.addMouseListener(getChangeToFrontAction());
		    textOneLine.setMenu(getViewPopupMenu(shell, 3, true));
		    shell.addMenuDetectListener(this);
			// The tooltip can show the full message.
			if (pref.getUseTooltipAtOneline()) {
				textOneLine.setToolTipText(Tool.escapeSWTToolTipText(message.message));
			}
			textOneLine.addMouseListener(dragMoveAction);
			textOneLine.addMouseMoveListener(dragMoveAction);
			shell.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
			textOneLine.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
			shell.addTraverseListener(preventEscClosingAction);
			textOneLine.addTraverseListener(preventEscClosingAction);
			final String platform = SWT.getPlatform();
			if (platform.equals("cocoa") || platform.equals("carbon")) {
				createMenuBarForMac(shell, 3, false);
			} else {
				shell.addListener(SWT.KeyDown, getWsListener());
				shell.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
				shell.addListener(SWT.KeyDown, main.getWindowSwitcher());
			}
			shell.layout();
			shell.pack();
		}

		@Override
		public void menuDetected(MenuDetectEvent e) {
			textOneLine.getMenu().setVisible(true);
		}

		@Override
		public void dispose(boolean toChangeStyle) {
			shell.dispose();
		}

		@Override
		public boolean isDisposed() {
			if (shell == null || shell.isDisposed()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void synchMessage() {
			saveWindowLocationAndSize(shell, false);
		}

		@Override
		public void setVisible(boolean visible) {
			shell.setVisible(visible);
		}

		@Override
		public boolean hasShell(Shell sh) {
			if (sh == shell) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void setEnabled(boolean enabled) {
			shell.setEnabled(enabled);
		}

		@Override
		public Shell getShell() {
			return shell;
		}

		@Override
		public void activate() {
			shell.setActive();
		}
	}

	/**
	 * Shows a QR code of the selected or whole text, sized to fit the monitor.
	 */
	class QRCodeStyle implements Style, MenuDetectListener, DisposeListener {
		Shell shell;
		private Label icon;
		private Image qrImage;
		@Override
		public void create(Rectangle client) {
			message.windowStyle = 4;

			shell = createModeAwaredShell(false);
			shell.addShellListener(preventWindowMenuClosingAction);
			FillLayout fixedShellLayout = new FillLayout();
			shell.setLayout(fixedShellLayout);
			shell.setVisible(false);

			setWindowIcon(shell);
			setWindowTitle(shell, Tool.head(message.message, 30));
			setWindowLocation(shell);

			icon = new Label(shell, SWT.NONE);
			setQRImage();
		    icon.addMouseListener(getChangeToFrontAction());
		    Menu popup = getViewPopupMenu(shell, 4, true); 
		    icon.setMenu(popup);
		    shell.setMenu(popup);
		    shell.addMenuDetectListener(this);
			icon.addMouseListener(dragMoveAction);
			icon.addMouseMoveListener(dragMoveAction);
			shell.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
			icon.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
			shell.addTraverseListener(preventEscClosingAction);
			icon.addTraverseListener(preventEscClosingAction);
			final String platform = SWT.getPlatform();
			if (platform.equals("cocoa") || platform.equals("carbon")) {
				createMenuBarForMac(shell, 4, false);
			} else {
				shell.addListener(SWT.KeyDown, getWsListener());
				shell.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
				shell.addListener(SWT.KeyDown, main.getWindowSwitcher());
			}
			shell.pack();
		}

		@Override
		public void menuDetected(MenuDetectEvent e) {
			shell.getMenu().setVisible(true);
		}

		private void setQRImage() {
			String text = message.getSelectedText();
			if (text == null) {
				text = message.message;
			}

			Qrcode qr = new Qrcode();
			qr.setQrcodeErrorCorrect(pref.getQRCodeErrorCorrectionLevel());
			qr.setQrcodeEncodeMode('B');

			Charset encoding = null;
			try {
				String encodingStr = mm.get("ViewConfigContent.qrDefaultEncoding");
				String custom = pref.getQREncoding();
				// Encoding: custom preference first, then the map default unless default; failures
				// fall back to Tool.defaultCharset.
				if (custom != null && custom.length() > 0) {
					encoding = Charset.forName(custom);
				} else if (!encodingStr.equals("default")) {
					encoding = Charset.forName(encodingStr);
				}
			} catch (UnsupportedCharsetException e) {
				logger.warn("Specified character encoding for QR code is not supported on this environment.", e);
			}
			if (encoding == null) {
				encoding = Tool.defaultCharset();
			}

			boolean[][] qrbit;
			try {
				qrbit = qr.calQrcode(text.getBytes(encoding.name()));
			} catch (UnsupportedEncodingException e1) {
				return;
			}
			RGB[] rgb = new RGB[2];
			rgb[0] = new RGB(0, 0, 0);
			rgb[1] = new RGB(255, 255, 255);
			PaletteData palette = new PaletteData(rgb);
			// Two-colour palette with 0 black and 1 white; filling with 0xff makes all white, and
			// modules drawn black sit inside a four-module border.
			ImageData data = new ImageData(qrbit.length + 8, qrbit.length + 8, 1, palette);
			for (int i = 0; i < data.data.length; i++) {
				data.data[i] = (byte)0xff;
			}
			for (int y = 0; y < qrbit.length; y++) {
				for (int x = 0; x < qrbit.length; x++) {
					if (qrbit[x][y]) {
						data.setPixel(x + 4, y + 4, 0);
					}
				}
			}
			Point location = shell.getLocation();
			Rectangle clientArea = SWTUtils.getMonitorClientByCoordinate(location.x, location.y, shell.getDisplay());
			int shortSide = Math.min(clientArea.width, clientArea.height);
			int moduleSize;
			// Module size shrinks until the code fits the shorter side: 21 modules give 29, so
			// size 10 fits a 1080 side at 290.
			for (moduleSize = pref.getQRCodeModuleSize(); moduleSize > 1 && shortSide < (qrbit.length + 8) * moduleSize; moduleSize--) {
				// to make pixel size of a module smaller in case of the size of an QR code image exceeds short side width of the display.
			}
			data = data.scaledTo((qrbit.length + 8) * moduleSize, (qrbit.length + 8) * moduleSize);
			qrImage = new Image(shell.getDisplay(), data);
			icon.setImage(qrImage);
			// The image is freed with the shell.
			shell.addDisposeListener(this);
		}

		@Override
		public void widgetDisposed(DisposeEvent e) {
			if (qrImage != null) {
				qrImage.dispose();
			}
		}

		@Override
		public void dispose(boolean toChangeStyle) {
			shell.dispose();
		}

		@Override
		public boolean isDisposed() {
			if (shell == null || shell.isDisposed()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void synchMessage() {
			saveWindowLocationAndSize(shell, false);
		}

		@Override
		public void setVisible(boolean visible) {
			shell.setVisible(visible);
		}

		@Override
		public boolean hasShell(Shell sh) {
			if (sh == shell) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void setEnabled(boolean enabled) {
			shell.setEnabled(enabled);
		}

		@Override
		public Shell getShell() {
			return shell;
		}

		@Override
		public void activate() {
			shell.setActive();
		}
	}

	/**
	 * Label over a gradient background image; font, colours and image are owned here.
	 */
	class StickyStyle implements Style, MenuDetectListener, DisposeListener, Listener {

		private Shell shell;
		private Label label;
		private Font font;
		private Color fontColor;
		private Image image;
		private Color color1;
		private Color color2;

		@Override
		public void create(Rectangle client) {
			message.windowStyle = 5;

			shell = createModeAwaredShell(false);
			shell.addShellListener(preventWindowMenuClosingAction);
			// INHERIT_FORCE lets the label show the gradient image.
			shell.setBackgroundMode(SWT.INHERIT_FORCE);
			FillLayout layout = new FillLayout();
			layout.marginHeight = 5;
			layout.marginWidth = 5;
			shell.setLayout(layout);

			setWindowIcon(shell);
			setWindowTitle(shell, Tool.head(message.message, 30));
			setWindowLocation(shell);
			setWindowSize(shell, client);
			setWindowLocation(shell);


			label = new Label(shell, SWT.WRAP);
			label.setText(Tool.escapeSWTLabelText(message.message));
			label.addMouseListener(getChangeToFrontAction());
			shell.addMouseListener(getChangeToFrontAction());
		    label.setMenu(getViewPopupMenu(shell, 5, true));
		    shell.addMenuDetectListener(this);
			label.addMouseListener(dragMoveAction);
			label.addMouseMoveListener(dragMoveAction);
			shell.addMouseListener(dragMoveAction);
			shell.addMouseMoveListener(dragMoveAction);
			shell.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
			label.addListener(SWT.Traverse, arrowKeyWindowMoveAction);
			shell.addTraverseListener(preventEscClosingAction);
			label.addTraverseListener(preventEscClosingAction);
			final String platform = SWT.getPlatform();
			if (platform.equals("cocoa") || platform.equals("carbon")) {
				createMenuBarForMac(shell, 5, false);
			} else {
				shell.addListener(SWT.KeyDown, getWsListener());
				shell.addListener(SWT.KeyDown, main.getAppGlobalShortcut());
				shell.addListener(SWT.KeyDown, main.getWindowSwitcher());
			}

			label.addDisposeListener(this);
			// Colours are applied before the resize listener is added.
			applyColorScheme(true);
			shell.addListener(SWT.Resize, this);
		}

		public void applyColorSchemeString(String colorSchemeString) {
			String[] colorSchemeStrArr = Tool.split(colorSchemeString, ',', 5);
			// The string must split into five fields; field 3 is the alpha.
			if (colorSchemeStrArr == null ||colorSchemeStrArr.length < 5) {
				return;
			}
			try {
				int alpha = Integer.parseInt(colorSchemeStrArr[3]);
				MessageColorScheme colorScheme = new MessageColorScheme(colorSchemeStrArr);

				MessageColorScheme cs = message.colorScheme;
				if (cs != null) {
					// The current sticky font settings are kept.
					colorScheme.stickyFontFace = cs.stickyFontFace;
					colorScheme.stickyFontSize = cs.stickyFontSize;
					colorScheme.stickyFontStyle = cs.stickyFontStyle;
				}
				message.alpha = alpha;
				message.colorScheme = colorScheme;
			} catch (NumberFormatException e) {
				return;
			} catch (IllegalArgumentException e) {
				// couldn't change colors
				return;
			}
			applyColorScheme(false);
		}

		public void applyColorScheme(boolean applyFont) {
			// Alpha is forced, then each set value replaces the old one before it is disposed.
			setAlpha(true);

			MessageColorScheme cs = message.colorScheme;
			Color old, col;
			if (cs != null) {
				if (applyFont) {
					if (cs.stickyFontFace != null) {
						Font oldFont = font;
						FontData f = new FontData(cs.stickyFontFace, cs.stickyFontSize, cs.stickyFontStyle);

						font = new Font(display, f);
						label.setFont(font);
						if (oldFont != null) {
							oldFont.dispose();
						}
					}
				}
				col = getColor(cs.stickyForeground, display);
				if (col != null) {
					old = fontColor;
					fontColor = col;
					label.setForeground(fontColor);
					if (old != null) {
						old.dispose();
					}
				}
				col = getColor(cs.stickyBackground1, display);
				if (col != null) {
					old = color1;
					color1 = col;
					if (old != null) {
						old.dispose();
					}
				}
				col = getColor(cs.stickyBackground2, display);
				if (col != null) {
					old = color2;
					color2 = col;
					if (old != null) {
						old.dispose();
					}
				}
			}
			drawGradient();
		}

		private Color getColor(int[] rgb, Display display) {
			// Only three-value colours are used.
			if (rgb != null && rgb.length == 3) {
				return new Color(display, rgb[0], rgb[1], rgb[2]);
			} else {
				return null;
			}
		}

		@Override
		public void menuDetected(MenuDetectEvent e) {
			label.getMenu().setVisible(true);
		}


		@Override
		public void dispose(boolean toChangeStyle) {
			shell.dispose();
		}

		@Override
		public boolean isDisposed() {
			if (shell == null || shell.isDisposed()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void synchMessage() {
			saveWindowLocationAndSize(shell, true);

			// Nothing is written when no colour or font was set.
			if (font == null && fontColor == null && color1 == null && color2 == null) {
				return;
			}
			if (message.colorScheme == null) {
				message.colorScheme = new MessageColorScheme();
			}
			MessageColorScheme cs = message.colorScheme;
			if (font != null) {
				FontData[] data = font.getFontData();
				cs.stickyFontFace = data[0].getName();
				cs.stickyFontSize = data[0].getHeight();
				cs.stickyFontStyle = data[0].getStyle();
			}
			if (fontColor != null) {
				cs.stickyForeground = getRGB(fontColor);
			}
			if (color1 != null) {
				cs.stickyBackground1 = getRGB(color1);
			}
			if (color2 != null) {
				cs.stickyBackground2 = getRGB(color2);
			}
		}

		private int[] getRGB(Color color) {
			return new int[]{color.getRed(), color.getGreen(), color.getBlue()};
		}

		@Override
		public void setVisible(boolean visible) {
			shell.setVisible(visible);
		}

		@Override
		public boolean hasShell(Shell sh) {
			if (sh == shell) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void setEnabled(boolean enabled) {
			shell.setEnabled(enabled);
		}

		@Override
		public Shell getShell() {
			return shell;
		}

		@Override
		public void activate() {
			shell.setActive();
		}

		@Override
		public void widgetDisposed(DisposeEvent event) {
			// Owned font, colours and gradient image are freed with the label.
			if (font != null) {
				font.dispose();
			}
			if (fontColor != null) {
				fontColor.dispose();
			}
			if (image != null) {
				image.dispose();
			}
			if (color1 != null) {
				color1.dispose();
			}
			if (color2 != null) {
				color2.dispose();
			}
		}

		@Override
		public void handleEvent(Event event) {
			if (event.type == SWT.Resize) {
				// Each resize redraws the gradient.
				drawGradient();
			}
		}

		private void drawGradient() {
			Rectangle rect = shell.getClientArea();
			Display display = Display.getDefault();
			// The image is at least 1 by 1, filled top to bottom from colour 1 (white by default)
			// to colour 2 (yellow by default); the old image is disposed after replacement.
			Image newImage = new Image(display, Math.max(1, rect.width), Math.max(1, rect.height));
			GC gc = new GC(newImage);

			if (color1 != null) {
				gc.setForeground(color1);
			} else {
				gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
			}
			if (color2 != null) {
				gc.setBackground(color2);
			} else {
				gc.setBackground(display.getSystemColor(SWT.COLOR_YELLOW));
			}
			gc.fillGradientRectangle(rect.x, rect.y, rect.width, rect.height, true);
			gc.dispose();
			shell.setBackgroundImage(newImage);
			if (image != null) {
				image.dispose();
			}
			image = newImage;
		}
	}}
