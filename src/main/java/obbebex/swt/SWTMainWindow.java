/*
 * Builds and runs the desktop main window of a messaging client on SWT. main() checks the
 * environment and initializes the base application. It may then run a first-time
 * launch-configuration wizard before open() creates the display, shell, menus, tray icon, dialogs
 * and event-broker listeners, starts the messengers, and hands control to the event loop, which
 * runs until the shell is disposed. Menu and tray items call methods of the inner Actions class,
 * which mostly raise broker events or open dialogs. Closing the shell either minimizes it or, when
 * explicitlyQuit is set, runs shutdown(), which stops background work and then saves
 * configurations, window state, desktop messages and preferences in that order.
 */
package obbebex.swt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.CocoaUIEnhancer;
import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTMacOSXMenu;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.FolderOpener;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.Tool;
import jp.selnolio.tools.Version;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.monazilla.migemo.Migemo;

import obbebex.AppPreferences;
import obbebex.ApplicationException;
import obbebex.BaseMain;
import obbebex.DeathGazer;
import obbebex.EventBroker;
import obbebex.HotkeyEventBridge;
import obbebex.IPAddressWatcher;
import obbebex.LaunchConfiguration;
import obbebex.LaunchConfigurations;
import obbebex.LaunchException;
import obbebex.Message;
import obbebex.MessageStorageIOException;
import obbebex.Policy;
import obbebex.RuntimeProperties;
import obbebex.SoundPlayer;
import obbebex.SoundPlayerImpl;
import obbebex.StartupException;
import obbebex.logic.EndAutoAbsence;
import obbebex.logic.NewMessageReceived;
import obbebex.logic.StartAutoAbsence;
import obbebex.swt.logic.SWTCheckForUpdates;
import obbebex.swt.logic.SWTDisplayWindow;
import obbebex.swt.logic.SWTFocusMainWindow;
import obbebex.swt.logic.SWTMessageSearch;
import obbebex.swt.logic.SWTMinimizeAllWindows;
import obbebex.swt.logic.SWTNewMessageReceived;
import obbebex.swt.logic.SWTOpenBlankMessageWindow;
import obbebex.swt.logic.SWTOpenLogViewer;
import obbebex.swt.logic.SWTOpenNewStickiesSet;
import obbebex.swt.logic.SWTOpenNoticeReceived;
import obbebex.swt.logic.SWTQualityFeedbackSendAction;
import obbebex.swt.logic.UnexpectedErrorOccured;

/**
 * Serves as the image source for child windows and as the callback target of the
 * launch-configuration dialog. The constructor is private, so the only instance is the one main()
 * creates.
 */
public class SWTMainWindow extends BaseMain
                           implements ImageProvider,
                                      SWTLaunchConfigEditDialog.LaunchConfigCallback {

	private static final MessageMap mm = MessageMap.getMessageMap();
	/**
	 * Assigned in main() only after initialize(), so it is still null during the earliest startup
	 * steps. The error handlers in main() check for null before using it.
	 */
	private static Logger logger;
	
	/**
	 * Set when main() finishes.
	 */
	static volatile boolean exit;

	/**
	 * Decides what closing the shell means. When true, shellClosed runs shutdown(); when false,
	 * the close is cancelled and the window is minimized instead. open() seeds it from a
	 * preference, and both the Quit action and the display close event force it to true.
	 */
	boolean explicitlyQuit;
	/**
	 * Set by the shell dispose listener so that the display close handler never calls close() on a
	 * shell that is already disposed.
	 */
	private boolean shellDisposed;
	
	private Display display;
	private Shell shell;
	SWTSendDialog sendDialog;
	SWTMessageStorage savedMessageWindow;
	/**
	 * Holds the open desktop message windows. shutdown() walks it to store each window's message
	 * before the storage is written.
	 */
	private SWTMessageWindowManager desktopMessages = new SWTMessageWindowManagerImpl();

	private SharedProgramIcons icons;
	private SoundPlayer soundPlayer;
	private SWTTaskTray tray;

	private SWTPresenceWatcher absenceWatcher;
	private SWTServerListener serverListener;
	
	private HotkeyEventBridge hotkeyEventBridge;
	
	private Actions actions;
	private SWTWindowSwitcher switcher;

	private SWTMessageSearch messageSearch;
	private SWTAppGlobalShortcut appGlobalShortcut;
	private SWTTransparencyCanceller transparencyCanceller;

	/**
	 * Stays null when the runtime is older than Java 1.5, which is why shutdown() checks it before
	 * stopping the scheduler.
	 */
	private ScheduledExecutorService scheduler;

	// Reference count of users of the Migemo dictionaries.
	private int migemoReference;

	private SWTMainWindow() {
	}

	/**
	 * Registered in open() only for the Close and Dispose display events, so the default branch
	 * logs anything else as unknown.
	 */
	private class DisplayListener implements Listener {

		public void handleEvent(Event event) {

			switch(event.type) {
			case SWT.Dispose:
				logger.debug("Display SWT.Dispose Event.");
				break;
			case SWT.Close:
				logger.debug("Display SWT.Close start.");

				// Forcing the flag makes the following shell close run shutdown() instead of being
				// turned into a minimize.
				explicitlyQuit = true;
				if (!shellDisposed) {
					shell.close();
				} else {
					logger.info("Display SWT.Close: shell is already disposed by previous event.");
				}
				logger.debug("Display SWT.Close end.");
				break;
			default:
				logger.error(new StringBuffer("Unknown event.").append(event.type).toString());
				break;
			}
		}
	}

	private void loadImages() {
		// Called once from open(), after the display exists; the icons loaded here are released
		// again near the end of shutdown().
		assert icons == null;
		assert display != null;

		icons = new SharedProgramIcons(display);
	}
	
	/**
	 * Returns the shared icon for a file name such as "appl.png", so loadImages() must already
	 * have run.
	 */
	public Image getImage(String key) {
		return icons.getIcon(key);
	}

	/**
	 * The steps here depend on each other's results. The display must exist before icons and the
	 * shell; the message storage must exist before the tray, which needs its pending count; and
	 * the tray, storage, search and server listener must exist before setupEventBroker(), whose
	 * listeners take them as arguments.
	 */
	private void open() {

		AppPreferences pref = getAppPreferences();

		//Display.setAppName() is called before Display.getDefault().
		Display.setAppName(BaseMain.APP_NAME);
		display = Display.getDefault();
		DisplayListener listener = new DisplayListener();
		display.addListener(SWT.Close, listener);
		display.addListener(SWT.Dispose, listener);
		loadImages();
		soundPlayer = new SoundPlayerImpl(pref);

		// Close, minimize and title decorations only, so the frame offers no resize or maximize.
		shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.TITLE);
		if (!Os.isMacOSX()) {
			// The window icon is set on platforms other than OS X.
			shell.setImage(getImage("appl.png"));
		}
		ShellAction sa = new ShellAction();
		shell.addShellListener(sa);
		shell.addDisposeListener(sa);
		actions = new Actions();
		switcher = new SWTWindowSwitcher(desktopMessages);
		createMenuBar(actions);

		// Sizing runs before the saved location is applied and before the shell opens, so pack()
		// does not move a restored position.
		setMainWindowSize();
		restoreWindowLocation(pref);
		
		setWindowTitle(mm.get("SWTMainWindow.title.startup"));
		// The shell stays disabled until the messengers have started, so menu actions cannot run
		// against half-built state. It is enabled again a few steps below.
		shell.setEnabled(false);
		shell.open();

		appGlobalShortcut = new SWTAppGlobalShortcut(getEventBroker());
		transparencyCanceller = new SWTTransparencyCanceller(desktopMessages);

		sendDialog = new SWTSendDialog(this, pref, messengerFacade, getMessageLogger(), getEventBroker());
		savedMessageWindow = new SWTMessageStorage(this, pref, messengerFacade, getMessageLogger(), getEventBroker());
		// For example, a storage holding two pending messages gives true, so the tray starts in
		// its pending state.
		boolean hasPending = savedMessageWindow.getPendingCount() > 0;
		tray = new SWTTaskTray(getEventBroker(), display, shell, createTaskTrayMenu(actions), hasPending);

		messageSearch = new SWTMessageSearch(this, shell, pref, desktopMessages, getEventBroker());
		//register listener for connection monitor.
		serverListener = new SWTServerListener(this, pref, messengerFacade, super.getEventBroker());
		//register our listeners
		setupEventBroker(pref);
		// On a launch failure the runtime quit flag is set before the shell is disposed, so
		// shutdown() returns at once if it is invoked later. Disposing the shell also ends the
		// event loop in main().
		try {
			super.startMessengers(serverListener);
		} catch (LaunchException e) {
			logger.warn(mm.get("SWTMainWindow.quitBecauseOfStartupException"), e);
			messengerFacade.quit();
			SWTUtils.showError(shell, mm.get("SWTMainWindow.quitBecauseOfPortCompetition"));
			getAppPreferences().getRuntime().setQuit(true);
			shell.dispose();
			return;
		}
		// The register message is sent only once the messengers have started successfully.
		messengerFacade.sendRegister();
		setWindowTitle();
		if (pref.isMinimizedAtStartup()) {
			// This goes through the broker, so the same handler as the Minimize All menu item
			// performs it.
			getEventBroker().notifyEvent("MinimizeAllWindows", null);
		} else {
			shell.setActive();
		}
		// For example, with iconifyInstedOfQuitting true the flag becomes false, and the window's
		// close button then minimizes instead of quitting.
		explicitlyQuit = ! pref.iconifyInstedOfQuitting();
		shell.setEnabled(true);
		controlAbsence();
		// Sets up the update check's schedule; a second SWTCheckForUpdates instance is also
		// registered for the Resumed event.
		new SWTCheckForUpdates(getAppPreferences(), serverListener, getEventBroker()).scheduleVersionCheck();

		scheduleWatcher();
		setupHotkeys();
	}

	private void scheduleWatcher() {

		// On older runtimes this returns without creating a scheduler, leaving the field null.
		if (!Tool.javaVersion1_5_orHigher) {
			return;
		}
		scheduler = Executors.newScheduledThreadPool(1);
		// A single-thread pool runs the IP address watcher, which is handed both the scheduler and
		// the broker. Its first run happens 5 seconds after startup, and shutdown() stops the pool
		// with shutdownNow().
		scheduler.schedule(new IPAddressWatcher(scheduler, getEventBroker()), 5, TimeUnit.SECONDS);
	}

	/**
	 * Server-listener event transmission is off while the messengers quit and the send dialog
	 * resets. It is switched back on just before the messengers start again.
	 */
	void restartMessengers() {

		logger.info("Restarting messengers: start");
		serverListener.setEventTransmission(false);
		logger.debug("Quit messengers.");
		messengerFacade.quit();
		sendDialog.reset();
		// Reloads the start-up configurations so the restart uses the current saved set.
		getLaunchConfigurations().reloadStartups();
		serverListener.setEventTransmission(true);
		try {
			super.startMessengers(serverListener);
		} catch (LaunchException e) {
			// The error names the protocol and name of the configuration that failed. The register
			// message below is sent whether or not this exception occurred.
			LaunchConfiguration launchConf = e.getLaunchConfiguration();
			String msg = mm.get("SWTMainWindow.restartException", new Object[] {
								e.getMessage(), launchConf.getProtocol(), launchConf.getName()});
			SWTUtils.showError(shell, msg);
		}
		messengerFacade.sendRegister();
		logger.info("Restarting messengers: end");
	}

	/**
	 * Register hotkeys to JIntellitype.
	 */
	void setupHotkeys() {

		// Hotkeys are wired only on Windows. Other platforms return here, so hotkeyEventBridge
		// stays null and later null checks skip it.
		if (!Os.isWindows()) {
			return;
		}
		// On a repeat call the existing hotkeys are removed first and the same bridge is reused,
		// so bindings are never registered twice.
		if (hotkeyEventBridge != null) {
			//clear current hotkeys.
			hotkeyEventBridge.removeAllHotkeys();
		}

		AppPreferences appPref = getAppPreferences();
		try {
			if (hotkeyEventBridge == null) {
				hotkeyEventBridge = new HotkeyEventBridge(getEventBroker());
			}
			// Each event name here is also registered in setupEventBroker(), so a hotkey raises
			// the same broker event that the matching menu or tray action does.
			hotkeyEventBridge.addHotkey("DisplayWindow", appPref.getHotkeyDisplayWindow());
			hotkeyEventBridge.addHotkey("ShowInIndependentWindow", appPref.getHotkeyShowInIndependentWindow());
			hotkeyEventBridge.addHotkey("OpenBlankMessageWindow", appPref.getHotkeyOpenBlankMessageWindow());
			hotkeyEventBridge.addHotkey("OpenBlankIndependentMessageWindow", appPref.getHotkeyOpenBlankIndependentMessageWindow());
			hotkeyEventBridge.addHotkey("OpenLogViewer", appPref.getHotkeyOpenLogViewer());
		} catch (ApplicationException e) {

			// A failing bridge is disposed and cleared, so shutdown() and later calls see no
			// bridge.
			logger.error(e);
			if (hotkeyEventBridge != null) {
				hotkeyEventBridge.dispose();
				hotkeyEventBridge = null;
			}
			SWTUtils.showError(shell, mm.get("SWTMainWindow.JIntellitypeNotFound"));

		} catch (NoClassDefFoundError e) {

			// A missing class is reported as fatal, but the bridge field is left as it was.
			String msg = mm.get("SWTMainWindow.broken");
			logger.fatal(msg, e);
			SWTUtils.showError(shell, msg);
		}
	}

	private void restoreWindowLocation(AppPreferences pref) {
		
		int x = pref.getMainWindowLeft();
		int y = pref.getMainWindowTop();
		Monitor[] monitors = display.getMonitors();
		// The saved top-left corner is applied only if it lies on a connected monitor; an index of
		// -1 means none. For example, a position saved on a screen that is no longer attached is
		// ignored, and the shell keeps its default place.
		if (SWTUtils.getMonitorIndexByCoordinate(monitors, x, y) != -1) {
			shell.setLocation(x, y);
		}
	}
	
	/** register my listeners.  */
	private void setupEventBroker(AppPreferences pref) {

		//setup business logic
		EventBroker broker = getEventBroker();
		// Two listeners are registered for NewMessageReceived: the shared message logic and the
		// SWT handler that is given the tray and the storage window.
		broker.addListener("NewMessageReceived",
							new NewMessageReceived(pref, getMessageLogger(), savedMessageWindow, soundPlayer, messengerFacade));
		broker.addListener("NewMessageReceived",
							new SWTNewMessageReceived(tray, savedMessageWindow));

		broker.addListener("OpenNoticeReceived",
				new SWTOpenNoticeReceived(pref, tray));
		// One SWTDisplayWindow instance handles both display events, and below, one blank-window
		// handler serves both blank-window events.
		SWTDisplayWindow displayWindow = new SWTDisplayWindow(this, pref, messengerFacade, savedMessageWindow, tray, getMessageLogger());
		broker.addListener("DisplayWindow", displayWindow);
		broker.addListener("ShowInIndependentWindow", displayWindow);
		SWTOpenBlankMessageWindow openBlankMessageWindow = new SWTOpenBlankMessageWindow(this, pref, messengerFacade, getMessageLogger());
		broker.addListener("OpenBlankMessageWindow", openBlankMessageWindow);
		broker.addListener("OpenBlankIndependentMessageWindow", openBlankMessageWindow);
		broker.addListener("OpenNewStickiesSet",
				new SWTOpenNewStickiesSet(this, pref, messengerFacade, getMessageLogger()));
		broker.addListener("UnexpectedMessengerError",
				new UnexpectedErrorOccured());
		broker.addListener("UnexpectedErrorOccured",
				new UnexpectedErrorOccured());
		broker.addListener("FocusMainWindow",
				new SWTFocusMainWindow(this));
		broker.addListener("MinimizeAllWindows",
				new SWTMinimizeAllWindows(this));
		broker.addListener("OpenLogViewer",
				new SWTOpenLogViewer(this));
		broker.addListener("ShowDesktopSearch", messageSearch);

		// Auto-absence listeners are added only if the preference is on when open() runs.
		// setupEventBroker() is called nowhere else, so turning the preference on later adds no
		// listeners.
		if (pref.useAutoAbsence()) {
			broker.addListener("StartAutoAbsence",
					new StartAutoAbsence(pref, messengerFacade));
			broker.addListener("EndAutoAbsence",
					new EndAutoAbsence(pref, messengerFacade));
		}
		
		// The Resumed and NetworkChanged events are wired only on Java 1.5 or higher, the same
		// condition that gates the IP address watcher.
		if (Tool.javaVersion1_5_orHigher) {
			broker.addListener("Resumed", sendDialog);
			broker.addListener("Resumed",
					new SWTCheckForUpdates(getAppPreferences(), serverListener, getEventBroker()));
			broker.addListener("NetworkChanged", sendDialog);
		}
	}

	/** Hack minimal size. */
	private void setMainWindowSize() {

		//Fix minimum width of shell.
		Composite blank = new Composite(shell, SWT.NONE);
		// An invisible 180×1 composite in the widget background colour makes pack() give the shell
		// a width of at least 180 pixels.
		Color menu = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		blank.setBackground(menu);
		blank.setSize(180, 1);
		shell.pack();
	}

	private void controlAbsence() {

		AppPreferences pref = super.getAppPreferences();
		if (pref.useAutoAbsence()) {
			// The preference is in seconds and the watcher takes milliseconds; for example, 300
			// becomes 300000.
			absenceWatcher = new SWTPresenceWatcher(display, getEventBroker(), pref.getAutoAbsenceLimit() * 1000); 
			absenceWatcher.startWatching();
		}
		if (! pref.isAbsenceAtStartup()) {
			return;
		}
		// The true argument tells the absence dialog it is being opened at startup, while the File
		// menu action passes false.
		new SWTAbsenceDialog(shell, messengerFacade, pref, true);
	}
	
	void setWindowTitle() {
		AppPreferences pref = getAppPreferences();
		String userName = pref.getUserName();
		// For example, user "user1" in group "sales" gives "user1(sales)". A null or empty group
		// gives just the name, and setWindowTitle2 then appends " - " and APP_NAME.
		StringBuffer sb = new StringBuffer(userName);
		String group = pref.getGroupName();
		if (group != null && group.length() != 0) {
			sb.append('(').append(group).append(')');
		}
		setWindowTitle(sb.toString());
	}
	
	private void setWindowTitle(final String title) {
		// On platforms classed as other, the title is set in a later asyncExec. That runnable
		// checks for disposal because the shell may be gone by the time it runs.
		if (Os.isOther()) {
			// On other platforms the title is set asynchronously.
			display.asyncExec(new Runnable() {
				public void run() {
					if (shell.isDisposed()) {
						return;
					}
					setWindowTitle2(title);
				}
			});
		} else {
			setWindowTitle2(title);
		}
	}
	
	private void setWindowTitle2(String title) {
		// String.valueOf turns a null title into "null" rather than throwing.
		shell.setText(new StringBuffer(String.valueOf(title)).append(" - ").append(APP_NAME).toString());		
	}

	private void createMenuBar(Actions actions) {
		Menu menuBar = SWTMenuUtils.addMenuBar(shell);
		//File
		Menu menuFile = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMainWindow.menu.file"));
		createMenuFile(actions, menuFile, true);
		// Outside OS X, the Window submenu and Quit sit under File. On OS X, Window becomes a
		// top-level menu and no Quit item is added here; the application menu is hooked instead,
		// through the Carbon helper or CocoaUIEnhancer.
		if (!Os.isMacOSX()) {
			//Window
			createMenuWindow(menuFile, true, true, true);
			SWTMenuUtils.addSeparator(menuFile);
			createMenuFileQuit(actions, menuFile, true);
			
		} else {
			createMenuWindow(menuBar, true, true, false);
		}

		//Help
		Menu menuHelp = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMainWindow.menu.help"));
		createMenuHelp(actions, menuHelp, true);
		
		if (Os.isMacOSX()) {

			if (SWTUtils.isCarbon()) {
				new SWTMacOSXMenu().hookApplicationMenu(
						display, mm.get("SWTMainWindow.menu.app.about",
						new Object[] {BaseMain.APP_NAME}), actions);
			} else {
				CocoaUIEnhancer enhancer = new CocoaUIEnhancer(actions);
				enhancer.earlyStartup();
			}
		}
	}
	
	/**
	 * The tray popup reuses the same builders with showKey false, so no accelerator text is
	 * displayed. It adds Quit on every platform except OS X.
	 */
	private Menu createTaskTrayMenu(Actions actions) {

		Menu menu = new Menu(shell, SWT.POP_UP);
		createMenuFile(actions, menu, false);
		SWTMenuUtils.addSeparator(menu);
		createMenuHelp(actions, menu, false);
		if (!Os.isMacOSX()) {
			SWTMenuUtils.addSeparator(menu);
			createMenuFileQuit(actions, menu, false);
		}
		return menu;
	}
	
	/**
	 * Each item pairs a displayed key text with an SWT accelerator whose MOD1 is the platform's
	 * primary modifier. The last argument before showKey names the Actions method to invoke, so
	 * renaming a method requires changing that string too.
	 */
	private void createMenuFile(Actions actions, Menu menu, boolean showKey) {

		createMenuFileMessage(menu, showKey, false, false);

		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.openStorage"),
				"Ctrl+O", SWT.MOD1 | 'O',
				getImage("messagebox.gif"), actions, "doMenuFileOpenStorage", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.openLog"),
				"Ctrl+Shift+O", SWT.MOD1 | SWT.MOD2 | 'O',
				getImage("message.gif"), actions, "doMenuFileOpenLog", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.absenceMode"),
				"Ctrl+A", SWT.MOD1 | 'A', null, actions, "doMenuFileAbsence", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.preference"),
				"Ctrl+D", SWT.MOD1 | 'D',
				getImage("preference.gif"), actions, "doMenuFileConfig", showKey);

		// These two items are added with no accelerator and no icon, in both the menu bar and the
		// tray menu, and they call the tray diagnostic actions.
		SWTMenuUtils.addMenuItem(menu, "Test system tray 1", null, 0, null, actions, "doMenuFileTestTray1", showKey);
		SWTMenuUtils.addMenuItem(menu, "Test system tray 2", null, 0, null, actions, "doMenuFileTestTray2", showKey);
	}

	void createMenuFileMessage(Menu menu, boolean showKey, boolean createSeparator, boolean cascade) {

		// With cascade true the items go into a new Message submenu. The optional separator is
		// then added inside whichever menu receives the items.
		if (cascade) {
			menu = SWTMenuUtils.addCascade(menu, mm.get("SWTMainWindow.menu.file.message"));
		}
		if (createSeparator) {
			SWTMenuUtils.addSeparator(menu);
		}
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.message.new"),
				"Ctrl+N", SWT.MOD1 | 'N',
				getImage("message.gif"), actions, "doMenuFileNew", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.message.newStickiesSet"),
				"Ctrl+Shift+N", SWT.MOD1 | SWT.MOD2 | 'N',
				getImage("stickies16.gif"), actions, "doMenuFileNewStickiesSet", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.message.display"),
				"Ctrl+M", SWT.MOD1 | 'M',
				getImage("display_new_message.gif"), actions, "doMenuFileDisplay", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.message.search"),
				"Ctrl+Shift+D", SWT.MOD1 | SWT.MOD2 | 'D',
				getImage("loupe.gif"), actions, "doMenuFileSearchMessage", showKey);
	}
	
	void createMenuWindow(Menu menu, boolean showKey, boolean hideMainWindow, boolean createSeparator) {

		if (createSeparator) {
			SWTMenuUtils.addSeparator(menu);
		}
		Menu menuFileWindow = SWTMenuUtils.addCascade(menu, mm.get("SWTMainWindow.menu.window"));
		// Passing hideMainWindow true leaves out the Main Window item; the main window's own menu
		// bar passes true.
		if (! hideMainWindow) {
			SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.mainWindow"),
					"Ctrl+J", SWT.MOD1 | 'J', null, actions, "doMenuWindowFocusMainWindow", showKey);
			SWTMenuUtils.addSeparator(menuFileWindow);
		}
		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.minimizeAll"),
				"Ctrl+B", SWT.MOD1 | 'B', null, actions, "doMenuFileMinimize", showKey);
		SWTMenuUtils.addSeparator(menuFileWindow);
		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.nextInList"),
				"Ctrl+F6", SWT.MOD1 | SWT.F6, null, actions, "doMenuWindowListNext", showKey);
		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.previousInList"),
				"Ctrl+Shift+F6", SWT.MOD1 | SWT.MOD2 | SWT.F6, null, actions, "doMenuWindowListPrevious", showKey);
		// On OS X the method returns before the Ctrl+PageDown and Ctrl+PageUp window items are
		// added.
		if (Os.isMacOSX()) {
			return;
		}
		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.next"),
				"Ctrl+PageDown", SWT.MOD1 | SWT.PAGE_DOWN, null, actions, "doMenuWindowNext", showKey);
		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.previous"),
				"Ctrl+PageUp", SWT.MOD1 | SWT.PAGE_UP, null, actions, "doMenuWindowPrevious", showKey);
	}

	private void createMenuFileQuit(Actions actions, Menu menu, boolean showKey) {
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.quit"),
				"Ctrl+Q", SWT.MOD1 | 'Q',
				getImage("quit.gif"), actions, "doMenuFileQuit", showKey);
	}

	private void createMenuHelp(Actions actions, Menu menu, boolean showKey) {

		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.help"),
				"Ctrl+?", SWT.MOD1 | '?',
				getImage("help.gif"), actions, "doMenuHelpHelp", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.feedback"),
				"Ctrl+Shift+F", SWT.MOD1 | SWT.MOD2 | 'F',
				getImage("feedback.gif"), actions, "doMenuHelpFeedback", showKey);
				
		SWTMenuUtils.addSeparator(menu);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.javaCacheViewer"),
				"Ctrl+Shift+Alt+W", SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'W', null, actions, "doMenuHelpJavawsViewer", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.openConfigFolder"),
				"Ctrl+Shift+Alt+C", SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'C', null, actions, "doMenuHelpOpenConfigFolder", showKey);
		// Startup-registration items appear only on Windows. In sandbox mode there are two
		// variants; otherwise there is a single local one. Each maps to a different option of
		// registerStartup.
		if (Os.isWindows()) {
			SWTMenuUtils.addSeparator(menu);
			if (getAppPreferences().getRuntime().isSandBox()) {
				SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.registerJwsStable"),
						"Ctrl+Shift+U", SWT.MOD1 | SWT.MOD2 | 'U', null, actions, "doMenuHelpRegisterStartupStable", showKey);
				SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.registerJwsDev"),
						"", 0, null, actions, "doMenuHelpRegisterStartupDevelop", showKey);
			} else {
				SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.registerLocal"),
						"Ctrl+Shift+U", SWT.MOD1 | SWT.MOD2 | 'U', null, actions, "doMenuHelpRegisterStartup", showKey);
			}
		}

		SWTMenuUtils.addSeparator(menu);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.openWebSite", new Object[] {BaseMain.APP_NAME}),
				"", 0, null, actions, "doMenuHelpOpenWebSite", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.about", new Object[] {BaseMain.APP_NAME}),
				"Ctrl+T", SWT.MOD1 | 'T',
				getImage("appl16.png"), actions, "doMenuHelpAbout", showKey);
	}

	/**
	 * Handles shell lifecycle events and is registered in open() as both a shell listener and a
	 * dispose listener.
	 */
	private class ShellAction extends ShellAdapter implements DisposeListener {

		/** Marks the shell as disposed for the display close handler. */
		public void widgetDisposed(DisposeEvent event) {
			
			logger.debug("Shell SWT.Dispose");
			shellDisposed = true;
		}

		public void shellClosed(ShellEvent event) {

			logger.debug("Shell SWT.Close start.");
			if (explicitlyQuit) {
				shutdown();

			} else {
				// Setting doit to false cancels the close, so the shell stays alive and is only
				// minimized.
				event.doit = false;
				shell.setMinimized(true);
			}
			logger.debug("Shell SWT.Close end.");
		}

		public void shellIconified(ShellEvent event) {

			AppPreferences pref = getAppPreferences();
			if (pref.hideOnIconified()) {
				// Cancelling the iconify and hiding the shell takes the window off screen instead
				// of minimizing it, when the preference asks for that.
				event.doit = false;
				hide();
			}
		}
	}

	/**
	 * The shell is un-minimized before being made visible, so a minimized or hidden window both
	 * come back; forceActive runs only when activation is requested.
	 */
	public void show(boolean activate) {
		
		shell.setMinimized(false);
		shell.setVisible(true);
		if (activate) {
			shell.forceActive();
		}
	}
	
	public boolean getVisible() {

		// The window counts as visible only when it is shown and not minimized, so both hide() and
		// minimize() make this return false.
		if (shell.getVisible() && ! shell.getMinimized()) {
			return true;
		}
		return false;
	}
	
	private void hide() {
		shell.setVisible(false);
	}
	
	public void setFocus() {

		// A visible window is simply activated; otherwise show(true) restores and forces it
		// active.
		if (getVisible()) {
			shell.setActive();
		} else {
			show(true);
		}
	}
	
	public void minimize() {
		shell.setMinimized(true);
	}
	
	public void openLogViewer() {
		// Passes a null event, which doMenuFileOpenLog never reads.
		actions.doMenuFileOpenLog(null);
	}

	public void attachMigemoDictionaries(boolean background) {

		// The first attach, with the count at zero or below, clears Migemo and loads every regular
		// file in the policy's dictionary directory. Later attaches only raise the count. If that
		// path is not a directory, the method returns before the count is incremented.
		if (migemoReference <= 0) {
			Policy p = getAppPreferences().getPolicy();
			File path = p.getMigemoDictionariesPath();
			if (!path.isDirectory()) {
				return;
			}

			Migemo.clearDictionary();
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					Migemo.loadDictionary(files[i]);
				}
			}
		}
		migemoReference++;
	}

	public void detachMigemoDictionaries() {

		migemoReference--;
		// The detach that brings the count to zero or below clears the dictionaries.
		if (migemoReference <= 0) {
			Migemo.clearDictionary();
		}
	}

	public Matcher compileMigemo(String text) {

		String regex;
		if (Tool.javaVersion1_5_orHigher) {
			// Text is matched literally as well as through Migemo. For example, "a.b" becomes
			// "\Qa.b\E|" followed by the lookup result. Older runtimes use the lookup alone.
			regex = new StringBuffer(Pattern.quote(text))
									.append('|')
									.append(Migemo.lookup(text)).toString();
		} else {
			regex = Migemo.lookup(text);
		}
		System.out.println(regex);
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		// The matcher is bound to an empty string, so callers must reset it with their own input
		// before matching.
		return p.matcher("");
	}

	/**
	 * Runs from shellClosed when explicitlyQuit is set. It first stops input sources (hotkeys,
	 * listener events, the scheduler and the messengers), then saves state, then releases the tray
	 * and icons.
	 */
	private void shutdown() {

		logger.info("shutdown start.");

		AppPreferences pref = super.getAppPreferences();
		RuntimeProperties rp = pref.getRuntime();
		Policy policy = pref.getPolicy();

		// The runtime quit flag allows the shutdown to run only once; a startup failure in open()
		// also sets it, so nothing is saved in that case.
		if (rp.isQuit()) {
			logger.info("Already quitted.");
			return;
		}

		logger.debug("Switch to termination mode.");
		rp.setQuit(true);
		// The shell is disabled and the title steps through quit messages so the user sees
		// progress while saving.
		shell.setEnabled(false);
		setWindowTitle(mm.get("SWTMainWindow.title.quit.1"));
       
		if (hotkeyEventBridge != null) {
			hotkeyEventBridge.dispose();
		}
		
		// Event transmission is stopped before the messengers quit, in the same way as in
		// restartMessengers().
		serverListener.setEventTransmission(false);
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		logger.debug("Quitting messengers.");
		messengerFacade.quit();

		boolean retry = true;
		// Launch configurations are saved only when the policy allows editing them.
		if (policy.canEditLaunchConfiguration()) {
			//save launch configurations
			logger.debug("Saving launch configurations.");
	
			LaunchConfigurations confs = super.getLaunchConfigurations();
			// On an IOException the user is asked whether to retry. Choosing retry loops again,
			// and declining breaks out with the configurations left unsaved. The two loops below
			// follow the same pattern.
			while (retry) {
				try {
					confs.saveLaunchConfigurations();
					retry = false;
				} catch (IOException e) {
					String s = mm.get("SWTMainWindow.failedToSaveLaunchConfig");
					if (showErrorAndAskToRetry(s, e)) {
						break;
					}
				}
			}
		}


		//=== Save/write preference ===
		logger.debug("Saving main window location.");
		// Window positions go into the preferences here, before pref.save() further down, so they
		// are written along with the rest.
		saveWindowStatus();
		sendDialog.saveWindowStatus();
		messageSearch.saveWindowStatus();
		savedMessageWindow.saveWindowStatus();
		savedMessageWindow.setVisible(false);

		logger.debug("Saving desktop message windows.");
		for (int i = 0; i < desktopMessages.size(); i++) {
			SWTMessageWindow swtmw = desktopMessages.get(i);
			// Each window copies its on-screen text into its message before the message is taken.
			// It is then marked desktop and added to the storage written below.
			swtmw.synchMessage();
			Message mw = swtmw.getMessage();
			mw.desktop = true;
			savedMessageWindow.addDesktop(mw);
		}

		setWindowTitle(mm.get("SWTMainWindow.title.quit.2"));
		logger.debug("Saving message storage.");
		retry = true;
		while (retry) {
			try {
				savedMessageWindow.write();
				retry = false;
			} catch (MessageStorageIOException e) {
				String s = mm.get("SWTMainWindow.failedToSaveStorageBox");
				if (showErrorAndAskToRetry(s, e)) {
					break;
				}
			}
		}

		setWindowTitle(mm.get("SWTMainWindow.title.quit.3"));
		//Save preference
		retry = true;
		while (retry) {
			try {
				logger.debug("Saving Application preferences.");
				pref.save();
				retry = false;
			} catch (IOException e) {
				String s = mm.get("SWTMainWindow.failedToSavePreference");
				if (showErrorAndAskToRetry(s, e)) {
					break;
				}
			}
		}

		//Global dispose:
		tray.dispose();
		// The tray and the icons are released after every save step, since the dialogs shown while
		// saving still use the shell.
		icons.release();

		if (getAppPreferences().getRuntime().isSandBox()) {
			// In sandbox mode a DeathGazer thread is started as the last step of shutdown.
			DeathGazer death = new DeathGazer();
			death.start();
		}
		logger.debug("shutdown end.");
	}

	/** Returns true when the user chooses not to retry. */
	private boolean showErrorAndAskToRetry(String message, Exception e) {

		// Shows the message and the exception text on separate lines. The confirm result is
		// inverted, so true means stop retrying.
		logger.error(message, e);
		return ! SWTUtils.showErrorAndConfirm(
				shell, mm.get("SWTMainWindow.failedToSave"),
				new StringBuffer(String.valueOf(message))
						.append('\n')
						.append(e.getMessage()).toString());
	}

	private void openFeedbackWindow() {

		// The feedback form holds an editable comment field plus fixed application, build, SWT and
		// system-property fields. The send button is wired to SWTQualityFeedbackSendAction.
		SWTQualityFeedback feedback = new SWTQualityFeedback();
		feedback.initialize(true);
		feedback.getShell().setText(mm.get("SWTMainWindow.qualityFeedback"));
		feedback.setButtonText(mm.get("SWTMainWindow.qualityFeedback.send"),
				mm.get("SWTMainWindow.qualityFeedback.cancel"));
		feedback.setExplanation(mm.get("SWTMainWindow.feedback.note"));
		feedback.addElement(mm.get("SWTMainWindow.feedback.comment"), "", false);
		feedback.addElement("Application", "Obbebex");
		feedback.addElement("Build number", Version.getBuildNumber());
		feedback.addElement("Version", Version.getVersionText());
		feedback.addElement("Stage", Version.getStage());
		feedback.addElement("SWT Version", Integer.toString(SWT.getVersion()));
		feedback.addElement("SWT Platform", SWT.getPlatform());
		feedback.addSystemPropertyElement("os.name");
		feedback.addSystemPropertyElement("os.version");
		feedback.addSystemPropertyElement("os.arch");
		feedback.addSystemPropertyElement("sun.os.patch.level");
		feedback.addSystemPropertyElement("sun.arch.data.model");
		feedback.addSystemPropertyElement("user.language");
		feedback.addSystemPropertyElement("user.country");
		feedback.addSystemPropertyElement("user.variant");
		feedback.addSystemPropertyElement("java.version");
		feedback.addSystemPropertyElement("java.runtime.name");
		feedback.addSystemPropertyElement("java.runtime.version");
		feedback.addSystemPropertyElement("java.vm.vendor");
		feedback.addSystemPropertyElement("java.vm.name");
		feedback.addSystemPropertyElement("java.vm.info");
		feedback.addSystemPropertyElement("java.home");
		feedback.addSystemPropertyElement("java.library.path");
		feedback.addSendButtonListener(new SWTQualityFeedbackSendAction(feedback, false));
		feedback.open();
	}
	
	/**
	 * Menu and tray items invoke these public methods through their name strings; each method
	 * receives the selection event.
	 */
	public class Actions extends ListenerDelegate {

		protected void handleException(Exception e) {
			// Any exception raised inside an action is turned into an UnexpectedErrorOccured
			// broker event.
			getEventBroker().notifyEvent("UnexpectedErrorOccured", e);
		}
		
		public void doMenuFileTestTray1(SelectionEvent event) {

			TrayItem item = tray.getTrayItem();
			logger.info(new StringBuffer("TrayItem visible=").append(item.getVisible()).toString());
			Tray tr = display.getSystemTray();
			// Reads the first item of the system tray to compare its visibility with the tray item
			// held by the wrapper.
			TrayItem item2 = tr.getItem(0);
			logger.info(new StringBuffer("TrayItem visible=").append(item2.getVisible()).toString());
			tray.setNotifyImage();
		}

		public void doMenuFileTestTray2(SelectionEvent event) {

			TrayItem item = tray.getTrayItem();
			logger.info(new StringBuffer("TrayItem visible=").append(item.getVisible()).toString());
			Tray tr = display.getSystemTray();
			TrayItem item2 = tr.getItem(0);
			logger.info(new StringBuffer("TrayItem visible=").append(item2.getVisible()).toString());
			tray.showBalloon("テスト", "バルーンのテストです。", false);
		}

		//*** menu file ***
		public void doMenuFileNew(SelectionEvent event) {

			// With shared (non-independent) message windows, a hidden main window is shown first
			// without activation. The new message window is opened after that.
			if (!getAppPreferences().getUseIndependentMessageWindow() &&
					! getVisible()) {
				show(false);
			}
			SWTMessageWindow.openNewMessageWindow(
					SWTMainWindow.this, getAppPreferences(), messengerFacade,
					getMessageLogger(), null, false, false);
		}

		public void doMenuFileNewStickiesSet(SelectionEvent event) {

			if (!getAppPreferences().getUseIndependentMessageWindow() &&
					! getVisible()) {
				show(false);
			}
			SWTMessageWindow.openNewStickiesSet(
					SWTMainWindow.this, getAppPreferences(), messengerFacade,
					getMessageLogger());
		}
		
		public void doMenuFileDisplay(SelectionEvent event) {

			EventBroker broker = getEventBroker();
			broker.notifyEvent("DisplayWindow", null);
		}

		public void doMenuFileSearchMessage(SelectionEvent event) {

			EventBroker broker = getEventBroker();
			broker.notifyEvent("ShowDesktopSearch", null);
		}

		public void doMenuFileOpenStorage(SelectionEvent event) {
			savedMessageWindow.show(true);
		}

		public void doMenuFileOpenLog(SelectionEvent event) {

			AppPreferences pref = getAppPreferences();
			String pathToLog = pref.getMessageLogPath();
			String pathToViewer = pref.getLogViewerPath();
			// Both the viewer path and the log path must be non-empty; otherwise an information
			// dialog is shown and nothing runs.
			if (pathToViewer == null || pathToViewer.length() == 0 ||
					pathToLog == null || pathToLog.length() == 0) {
				SWTUtils.showInformation(getShell(),
						mm.get("SWTMainWindow.openLog.error.title"),
						mm.get("SWTMainWindow.openLog.error.message"));
				return;
			}
			Runtime runtime = Runtime.getRuntime();
			try {
				// The array form passes each path as a single argument, so spaces inside a path do
				// not split it.
				runtime.exec(new String[] {pathToViewer, pathToLog});
			} catch (IOException e) {
				logger.error("Could not start the log viewer.", e);
				SWTUtils.showError(getShell(), String.valueOf(e.getMessage()));
			}
		}

		public void doMenuFileAbsence(SelectionEvent event) {
			new SWTAbsenceDialog(shell, messengerFacade, getAppPreferences(), false);
		}

		public void doMenuFileConfig(SelectionEvent event) {

			SWTConfigurationDialog dialog =
					new SWTConfigurationDialog(SWTMainWindow.this, SWTMainWindow.this,
							messengerFacade, getAppPreferences(), getLaunchConfigurations());
			dialog.open();
		}

		public void doMenuFileMinimize(SelectionEvent event) {
			getEventBroker().notifyEvent("MinimizeAllWindows", null);
		}

		public void doMenuFileQuit(SelectionEvent event) {
			explicitlyQuit = true;
			// Setting the flag before close() makes shellClosed run shutdown() instead of
			// minimizing.
			shell.close();
		}

		public void doMenuHelpHelp(SelectionEvent event) {

			SWTUtils.showInformation(shell,
					mm.get("SWTMainWindow.help.title", new Object[] {BaseMain.APP_NAME}),
					mm.get("SWTMainWindow.help.message"));
		}
		
		public void doMenuHelpOpenWebSite(SelectionEvent event) {
			Program.launch("http://obbebex.example/index.html");
		}

		public void doMenuHelpAbout(SelectionEvent event) {

	       	long totalMemory = Runtime.getRuntime().totalMemory();
			long freeMemory = Runtime.getRuntime().freeMemory();
	       	// Committed memory is derived as total minus free; for example, total 64000000 and
	       	// free 20000000 give 44000000.
	       	long committedMemory = totalMemory - freeMemory;

	       	String msg = mm.get(
					"SWTMainWindow.about.message",
					new Object[] {
							BaseMain.APP_NAME,
							"Copyright 2003-2013, Example Author.\n" +
								"http://obbebex.example/\n",
								Version.getVersionText(), Version.getBuildNumber(), 
								new Long(totalMemory), new Long(freeMemory), new Long(committedMemory)});
	       	//Add host information.
			StringBuffer sb = new StringBuffer();
			sb.append(msg);
			RuntimeProperties rp = getAppPreferences().getRuntime();
			// Adds login@host, then each local address on its own line with no newline after the
			// last, then the OS and JRE lines.
			sb.append(rp.getLoginName()).append('@').append(InetAddressUtils.getHostName());
			sb.append('\n');
			//HostAddress
			String[] addrs = InetAddressUtils.getLocalAddressesString();
			for (int i = 0; i < addrs.length; i++) {
				sb.append(addrs[i]);
				if (i != addrs.length - 1) {
					sb.append('\n');
				}
			}

			//OS
			sb.append('\n');
			sb.append(System.getProperty("os.name"));
			sb.append('(');
			sb.append(System.getProperty("os.version"));
			sb.append(", ");
			sb.append(System.getProperty("os.arch"));
			sb.append(", ");
			//e.g; Service Pack 2
			sb.append(System.getProperty("sun.os.patch.level"));
			sb.append(")\n");

			//JRE
			sb.append(System.getProperty("java.runtime.name"));
			sb.append("\n(");
			sb.append(System.getProperty("java.runtime.version"));
			sb.append(", ");
			sb.append(System.getProperty("java.vm.vendor"));
			sb.append(")\n");
			sb.append(System.getProperty("java.vm.name"));
			sb.append(", ");
			sb.append(System.getProperty("java.vm.info"));
			sb.append('\n');
			sb.append("java.home=").append(System.getProperty("java.home"));

	
			SWTUtils.showInformation(shell,
				mm.get("SWTMainWindow.about.title", new Object[] {BaseMain.APP_NAME}),
				sb.toString());
		}
		
		public void doMenuHelpFeedback(SelectionEvent event) {
			openFeedbackWindow();
		}

		public void doMenuHelpJavawsViewer(SelectionEvent event) {
			
			try {
				// Failures are only logged; the user gets no dialog.
				Runtime.getRuntime().exec("javaws -viewer");
			} catch (IOException ex) {
				logger.error("Exception occurred during execution of Java Cache Viewer.", ex);
			}
		}

		public void doMenuHelpRegisterStartup(SelectionEvent event) {
			// The three register actions differ only in the option string, which registerStartup
			// passes as the third wscript argument.
			registerStartup("0");
		}

		public void doMenuHelpRegisterStartupStable(SelectionEvent event) {
			registerStartup("1");
		}

		public void doMenuHelpRegisterStartupDevelop(SelectionEvent event) {
			registerStartup("2");
		}

		private void registerStartup(String option) {

			File f = null;
			try {
				// If the script cannot be copied, the error is logged and wscript is not run.
				f = copyScript();
			} catch (IOException e) {
				logger.error("Could not create shortcut.", e);
				return;
			}
			try {
				String[] args = new String[] {"wscript", f.getAbsolutePath(), option};
				Runtime.getRuntime().exec(args);
			} catch (IOException e) {
				logger.error("Could not execute creating shortcut.", e);
			}
		}

		/** Copies the shortcut script to a temporary file, expanding the 'include line into localized strings. */
		private File copyScript() throws IOException {

			File f = null;
			FileOutputStream out = null;
			OutputStreamWriter osw = null;
			BufferedWriter w = null;
			try {
				// Creates a temporary file with prefix "shortcut" and suffix ".vbs"; it is not
				// deleted here.
				f = File.createTempFile("shortcut", ".vbs");
				out = new FileOutputStream(f);
				// Neither the writer nor the reader names a charset, so both use the platform
				// default encoding.
				osw = new OutputStreamWriter(out);
				w = new BufferedWriter(osw);
	
				InputStream in = null;
				InputStreamReader isr = null;
				BufferedReader r = null;
				try {
					final String resourcePath = "/shortcut.vbs";
					in = SWTMainWindow.class.getResourceAsStream(resourcePath);
					if (in == null) {
						throw new IOException("No resource found:" + resourcePath);
					}
					isr = new InputStreamReader(in);
					r = new BufferedReader(isr);
					String line = null;
					while ((line = r.readLine()) != null) {
						// Only a line that is exactly "'include" is replaced. It becomes eight
						// assignments, str1 to str8, each set to the quoted text of the matching
						// message key; for example, str1 = "<text of shortcut.vbs.str1>".
						if (line.equals("'include")) {
							for (int i = 1; i <= 8; i += 1) {
								StringBuffer entry = new StringBuffer("str").append(i).append(" = ");
								entry.append('"').append(mm.get("shortcut.vbs.str" + i)).append('"');
								w.write(entry.toString());
								w.newLine();
							}
							// Skips the copy step below, so the marker line itself is not written.
							continue;
						}
						w.write(line);
						w.newLine();
					}
				} finally {
					if (r != null) {
						r.close();
					}
				}
			} finally {

				if (w != null) {
					// Closing the outer buffered writer also closes the wrapped writer and file
					// stream.
					w.close();
				}
			}
			return f;
		}


		public void doMenuHelpOpenConfigFolder(SelectionEvent event) {

			Policy policy = getAppPreferences().getPolicy();
			// Opens the folder holding the preferences, as given by the policy.
			File path = policy.getPreferenceLocation();
			FolderOpener.openFolder(path, false);
		}

		public void doMenuWindowFocusMainWindow(SelectionEvent event) {
			setFocus();
		}

		public void doMenuWindowListNext(SelectionEvent event) {

			// Builds a synthetic Selection event with F6 and MOD1, the same keys as this item's
			// Ctrl+F6 accelerator. The Previous variant adds MOD2, as in Ctrl+Shift+F6.
			Event ev = new Event();
			ev.type = SWT.Selection;
			ev.keyCode = SWT.F6;
			ev.stateMask = SWT.MOD1;
			switcher.handleEvent(ev);
		}
	
		public void doMenuWindowListPrevious(SelectionEvent event) {

			Event ev = new Event();
			ev.type = SWT.Selection;
			ev.keyCode = SWT.F6;
			ev.stateMask = SWT.MOD1 | SWT.MOD2;
			switcher.handleEvent(ev);
		}
	
		public void doMenuWindowNext(SelectionEvent event) {

			Event ev = new Event();
			// Unlike the list variants, these send KeyDown events carrying PAGE_DOWN or PAGE_UP
			// with MOD1 to the same switcher.
			ev.type = SWT.KeyDown;
			ev.keyCode = SWT.PAGE_DOWN;
			ev.stateMask = SWT.MOD1;
			switcher.handleEvent(ev);
		}
	
		public void doMenuWindowPrevious(SelectionEvent event) {

			Event ev = new Event();
			ev.type = SWT.KeyDown;
			ev.keyCode = SWT.PAGE_UP;
			ev.stateMask = SWT.MOD1;
			switcher.handleEvent(ev);
		}
	}
	
	public SWTMessageWindowManager getSWTMessageWindowManager() {
		return desktopMessages;
	}
	
	public SWTAppGlobalShortcut getAppGlobalShortcut() {
		return appGlobalShortcut;
	}

	public SWTWindowSwitcher getWindowSwitcher() {
		return switcher;
	}

	public SWTTransparencyCanceller getTransparencyCanceller() {
		return transparencyCanceller;
	}
	
	Shell getShell() {
		return shell;
	}

	private static void checkAssert() {

		boolean asserts = false;
		// The assignment inside assert runs only when assertions are enabled, so asserts becomes
		// true only under that JVM setting.
		assert asserts = true;
		if (asserts) {
			System.out.println("assertion enabled.");
		}
	}

	private static void setupShutdownHook(SWTMainWindow mainWindow) {
		// Registers a named thread that runs SWTShutdown, given the window and the runtime
		// properties, when the JVM exits.
		SWTShutdown sd = new SWTShutdown(mainWindow, mainWindow.getAppPreferences().getRuntime());
		Thread sdThread = new Thread(sd);
		sdThread.setName("Shutdown hook");
		Runtime.getRuntime().addShutdownHook(sdThread);
	}

	void saveWindowStatus() {

		logger.debug("saveWindowStatus() called.");
		// Only the location is stored; the size comes from setMainWindowSize() on each start.
		Point location = shell.getLocation();

		//save frame bound
		AppPreferences pref = getAppPreferences();
		pref.setMainWindowLeft(location.x);
		pref.setMainWindowTop(location.y);
	}
	
	public void addLaunchConfiguration(LaunchConfiguration conf) {

		List confs = getLaunchConfigurations().getConfigurations();
		// The new configuration joins the live list before the conflict check and stays there in
		// both branches. An index of -1 means no conflict, in which case the list is saved and the
		// startups reloaded.
		confs.add(conf);
		int index = messengerFacade.getConflictConfiguration(confs);
		if (index == -1) {
			try {
				getLaunchConfigurations().saveLaunchConfigurations();
				getLaunchConfigurations().reloadStartups();
			} catch (IOException e) {
				logger.error("Failed to save launch configrations.", e);
				SWTUtils.showError(getShell(), mm.get("SWTMainWindow.failedToSaveLaunchConf"));
			}
		} else {
			LaunchConfiguration config = (LaunchConfiguration)confs.get(index);
			// The conflicting entry is marked invalid and the user is warned with its name and
			// protocol.
			config.setIsValid(false);
			SWTUtils.showWarning(getShell(), mm.get("SWTMainWindow.conflictDetected", new Object[] {
					                         config.getName(), config.getProtocol()}));
		}
	}

	/**
	 * Implements the dialog callback as a no-op.
	 */
	public void updateLaunchConfiguration(LaunchConfiguration conf) {
	}

	/**
	 * Entry point: initializes the application and runs the SWT event loop.
	 *
	 * @param args Command line arguments.
	 */
	public static void main(String[] args) {

		// The start time is kept to log how long startup took once open() returns.
		long start = System.currentTimeMillis();

		checkAssert();
		// The headless property is set before any other startup work.
		setAwtHeadless();

		SWTMainWindow mainWindow = null;
		try {
			// The encoding check runs before the window object exists. Its StartupException has
			// logging disabled, so it is printed and shown in the error dialog.
			checkEncodingSupported();
			mainWindow = new SWTMainWindow();
			mainWindow.initialize();
			// The logger is assigned only after initialize(); catch blocks test it for null.
			logger = Logger.getLogger(SWTMainWindow.class);

			// The shutdown hook is registered before the wizard and the window open.
			setupShutdownHook(mainWindow);

			logger.info("Shutdown hook is registered.");

			mainWindow.startFirstWizard();
			mainWindow.open();
			logger.info(new StringBuffer("SWTMainWindow is started: ").append((System.currentTimeMillis() - start)).append(" ms.").toString());

			// The loop runs until the shell is disposed, either by a startup failure in open() or
			// by a close that shutdown() allowed to proceed.
			while (! mainWindow.shell.isDisposed()) {
				try {
					if (!mainWindow.display.readAndDispatch()) {
						mainWindow.display.sleep();
					}
				} catch (SWTException e) {
					logger.error("Unexpected UI exception.", e);
					UnexpectedErrorOccured fb = new UnexpectedErrorOccured();
					fb.listen("UnexpectedErrorOccured", e);
				} catch (SWTError e) {
					logger.error("Unexpected UI error.", e);
					UnexpectedErrorOccured fb = new UnexpectedErrorOccured();
					fb.listen("UnexpectedErrorOccured", e);
				}
			}
			
			mainWindow.display.dispose();
		} // end of wide scope try
		catch (StartupException e) {

			// Depending on the exception, the error goes to the logger or is printed, and in both
			// cases the full stack trace is shown in a dialog.
			if (e.isLoggingEnabled()) {
				Logger logger = Logger.getLogger(SWTMainWindow.class);
				logger.error("Initialization error has occured.", e);
			} else {
				e.printStackTrace();
			}
			String message = Tool.getStackTraceString(e);
			showInitializingErrorDialog("Initialization error has occured.\n" + message);

		} catch (UnsatisfiedLinkError e) {
			// A missing native library is reported with java.library.path so the load path can be
			// checked.
			StringBuffer sb = new StringBuffer("Native library(maybe SWT) not found. ");
			sb.append("java.library.path=");
			sb.append(System.getProperty("java.library.path"));

			if (SWTMainWindow.logger != null) {
				logger.fatal(sb, e);
			} else {
				e.printStackTrace();
				System.err.println(sb);
			}

		} catch (Throwable th) {

			if (SWTMainWindow.logger != null) {
				logger.fatal("Unexpected error occured.", th);
			} else {
				th.printStackTrace();
			}

			// After an unexpected failure the messengers, and later the hotkey bridge, are stopped
			// if they were created, because open() may have started them.
			if (mainWindow != null) {
				if (SWTMainWindow.logger != null) {
					logger.debug("Quitting messengers.");
				}
				if (mainWindow.messengerFacade != null) {
					mainWindow.messengerFacade.quit();
				}
			}
			UnexpectedErrorOccured fb = new UnexpectedErrorOccured();
			fb.listen("UnexpectedErrorOccured", th);
			
			if (mainWindow != null) {
				if (SWTMainWindow.logger != null) {
					logger.debug("Quitting hotkey thread.");
				}
				if (mainWindow.hotkeyEventBridge != null) {
					mainWindow.hotkeyEventBridge.dispose();
				}
			}
			Display.getDefault().dispose();
			
		} finally {
			if (SWTMainWindow.logger != null) {
				logger.info("Set a SWTMainWindow.exit true and exit.");
			}
			// Runs on every path out of main(), so exit is always set when main() finishes.
			exit = true;
		}
	}
	
	private void startFirstWizard() {

		AppPreferences pref = getAppPreferences();
		// The wizard appears only on the first run and only when no launch configuration exists.
		if (! pref.isFirsttime() ||
				!getLaunchConfigurations().getConfigurations().isEmpty()) {
			return;
		}

		SWTLaunchConfigEditDialog dialog = new SWTLaunchConfigEditDialog(pref, messengerFacade, SWTMainWindow.this, shell, null);

		//wait until the dialog is closed.
		Display display = Display.getDefault();
		// A nested event loop keeps dispatching until the wizard dialog is disposed, which is what
		// makes this method block.
		while (! dialog.getShell().isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		List list = getLaunchConfigurations().getConfigurations();
		if (list.isEmpty()) {
			Shell sh = new Shell(display);
			// Passes 1 on OS X and 0 elsewhere as an argument to the cancel message, which is
			// shown if the wizard left no configurations.
			int os = Os.isMacOSX() ? 1 : 0;
			SWTUtils.showInformation(sh, mm.get("SWTLaunchConfigEditDialog.wizard"), mm.get("SWTLaunchConfigEditDialog.canceledMessage", new Object[] {new Integer(os)}));
			sh.dispose();
		}
	}

	private static void showInitializingErrorDialog(String message) {

		Display display = Display.getDefault();
		// A hidden shell serves as the dialog parent. The display is disposed afterwards, so this
		// is used only on startup failure.
		Shell shell = new Shell(display);
		shell.setVisible(false);
		SWTUtils.showError(shell, message);
		shell.dispose();
		display.dispose();
	}

	private static void checkEncodingSupported() {

		// If the Windows-31J charset is not supported, startup fails with a StartupException whose
		// logging is disabled.
		if (!Charset.isSupported("Windows-31J")) {
			String s = mm.get("SWTMainWindow.encodingError");
			throw new StartupException(false, s);
		}
	}
	
	private static void setAwtHeadless() {
		// Sets java.awt.headless to true for the whole process.
		System.setProperty("java.awt.headless", "true");
	}
}
