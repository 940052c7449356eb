package obbebex.swt;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.BaseMain;
import obbebex.EventBroker;
import obbebex.MessengerTransportTest.Peer;
import org.junit.Assert;

/**
 * The program as SWTMainWindow.main starts it (initialize, the first-run wizard, open), with the
 * test thread as the UI thread pumping its events.
 */
public class RunningProgram {

	public interface Condition {
		boolean holds() throws Exception;
	}

	public final SWTMainWindow main;
	public final Display display;

	private RunningProgram(SWTMainWindow main) {
		this.main = main;
		this.display = Display.getDefault();
	}

	public static RunningProgram start(File home) throws Exception {
		System.setProperty("user.home", home.getPath());
		Constructor c = SWTMainWindow.class.getDeclaredConstructor();
		c.setAccessible(true);
		SWTMainWindow main = (SWTMainWindow) c.newInstance();
		invoke(BaseMain.class, main, "initialize");
		// main() takes its logger once initialize has configured logging.
		Field logger = SWTMainWindow.class.getDeclaredField("logger");
		logger.setAccessible(true);
		logger.set(null, jp.selnolio.logging.Logger.getLogger(SWTMainWindow.class));
		invoke(SWTMainWindow.class, main, "startFirstWizard");
		invoke(SWTMainWindow.class, main, "open");
		return new RunningProgram(main);
	}

	public static Object invoke(Class cls, Object target, String name) throws Exception {
		Method m = cls.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}

	public static Object field(Class cls, Object target, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	public SWTMainWindow.Actions actions() throws Exception {
		return (SWTMainWindow.Actions) field(SWTMainWindow.class, main, "actions");
	}

	public AppPreferences pref() throws Exception {
		return (AppPreferences) invoke(BaseMain.class, main, "getAppPreferences");
	}

	public EventBroker broker() throws Exception {
		return (EventBroker) invoke(BaseMain.class, main, "getEventBroker");
	}

	/** Runs the event loop until the condition holds; false after the timeout. */
	public boolean pumpUntil(Condition condition, long millis) throws Exception {
		return pumpUntil(display, condition, millis);
	}

	public static boolean pumpUntil(Display display, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			while (display.readAndDispatch()) {
			}
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Waits until the program holds the given number of message windows. */
	public void waitForWindows(final int count) throws Exception {
		final SWTMessageWindowManager windows = main.getSWTMessageWindowManager();
		Assert.assertTrue(count + " message windows", pumpUntil(new Condition() {
			public boolean holds() {
				return windows.size() == count;
			}
		}, 5000));
	}

	/** Starts a peer on port 2426 and waits until it and the program know each other. */
	public Peer startPeer(String name) throws Exception {
		final Peer peer = new Peer(name, 2426, 2425, "");
		Assert.assertTrue("the program and the peer found each other", pumpUntil(new Condition() {
			public boolean holds() {
				return main.members.getAllMembers().length > 0 && peer.members.getAllMembers().length > 0;
			}
		}, 10000));
		return peer;
	}

	public static Object styleOf(SWTMessageWindow window) throws Exception {
		return field(SWTMessageWindow.class, window, "currentStyle");
	}

	public static Shell shellOf(SWTMessageWindow window) throws Exception {
		Object style = styleOf(window);
		return (Shell) style.getClass().getMethod("getShell").invoke(style);
	}

	public static SWTMessageWindow.Actions actionsOf(SWTMessageWindow window) throws Exception {
		return (SWTMessageWindow.Actions) field(SWTMessageWindow.class, window, "actions");
	}

	public void pump(long millis) throws Exception {
		pumpUntil(new Condition() {
			public boolean holds() {
				return false;
			}
		}, millis);
	}

	/** The first button under the composite whose text, without mnemonics, starts with the prefix. */
	public static Button findButton(Composite parent, String prefix) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Button
					&& ((Button) children[i]).getText().replaceAll("&", "").startsWith(prefix)) {
				return (Button) children[i];
			}
			if (children[i] instanceof Composite) {
				Button b = findButton((Composite) children[i], prefix);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** The first control of the given class under the composite. */
	public static Control find(Composite parent, Class cls) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (cls.isInstance(children[i])) {
				return children[i];
			}
			if (children[i] instanceof Composite) {
				Control c = find((Composite) children[i], cls);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/** The newest open shell other than the main window whose text starts with the prefix. */
	public Shell findShell(String prefix) {
		Shell[] shells = display.getShells();
		for (int i = shells.length - 1; i >= 0; i--) {
			if (!shells[i].isDisposed() && shells[i] != main.getShell() && shells[i].getText().startsWith(prefix)) {
				return shells[i];
			}
		}
		return null;
	}

	/** Quits as File > Quit does, then disposes the display as main does. */
	public void quit() throws Exception {
		if (display.isDisposed()) {
			return;
		}
		actions().doMenuFileQuit(null);
		pumpUntil(new Condition() {
			public boolean holds() {
				return main.getShell().isDisposed();
			}
		}, 10000);
		display.dispose();
	}
}
