/*
 * Drives a started program in a new home through its main window. The tests cover the title, menus
 * and tray after start, closing the window, the startup script, opening the settings folder,
 * romaji search, and quitting. setUp writes preferences with a user name, a group and the
 * iconify-on-close flag, one launch configuration named ipm and a small migemo dictionary, then
 * starts the program; tearDown quits it, so each test gets a fresh home and program. Tests read
 * private state through RunningProgram.field and wait with pump and pumpUntil while the display's
 * events run.
 */
package obbebex.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obbebex.TestHomes;

/** Start, storage box, search, help menu and quit through the running program. */
public class MainWindowTest {

	/**
	 * Home directory made for each test; later checks read the files the program writes under its
	 * .obbebex folder.
	 */
	private File home;
	private RunningProgram program;

	@Before
	public void setUp() throws Exception {
		// The user name and group give the title erin(dev), and iconifyInstedOfQuitting=1 is what
		// the close test relies on.
		home = TestHomes.newHome("app.userName=erin\napp.group=dev\napp.iconifyInstedOfQuitting=1\n");
		TestHomes.writeLaunch(home, "ipm", "ipmsg", 2426, "port=2425\n");
		// Three readings: kaish must reach the words of かいしゃ, toukyou reaches 東京, and かいぎ gives 会議
		// as a word that must not match.
		TestHomes.write(new File(home, ".obbebex/migemo/dict"),
				"; a few lines in the format of cmigemo's dictionary\nかいしゃ\t会社\t会者\nかいぎ\t会議\nとうきょう\t東京\n");
		program = RunningProgram.start(home);
	}

	@After
	public void tearDown() throws Exception {
		// quitSavesTheDesktop... replaces program with a restarted one, so this quits whichever
		// program the field holds last.
		program.quit();
	}

	@Test
	public void startShowsTheTitleTheMenusAndTheTrayAndStartsTheMessengers() throws Exception {
		final SWTMainWindow main = program.main;
		// Waits up to 5000 ms for the title built as name(group) from app.userName and app.group.
		assertTrue(program.pumpUntil(new RunningProgram.Condition() {
			public boolean holds() {
				return main.getShell().getText().equals("erin(dev) - Obbebex");
			}
		}, 5000));
		Menu bar = main.getShell().getMenuBar();
		assertEquals("&File", bar.getItem(0).getText());
		assertEquals("&Help", bar.getItem(bar.getItemCount() - 1).getText());
		assertTrue(main.getShell().isEnabled());
		// Exactly one tray item must exist after start.
		assertEquals(1, program.display.getSystemTray().getItemCount());
		// messengerFacade is private to BaseMain, so it is read by reflection; isSendable shows
		// that a messenger runs for the ipm launch configuration.
		assertTrue("a messenger runs", ((obbebex.MessengerFacade) RunningProgram.field(obbebex.BaseMain.class, main, "messengerFacade")).isSendable());
	}

	@Test
	public void closingTheMainWindowIconifiesInsteadOfQuitting() throws Exception {
		// With app.iconifyInstedOfQuitting=1 the close must leave the shell undisposed, the
		// runtime not quit and the messenger still able to send.
		program.main.getShell().close();
		program.pump(200);
		assertFalse(program.main.getShell().isDisposed());
		assertFalse("still running", program.pref().getRuntime().isQuit());
		assertTrue(((obbebex.MessengerFacade) RunningProgram.field(obbebex.BaseMain.class, program.main, "messengerFacade")).isSendable());
	}

	@Test
	public void theStartupScriptForWindowsGetsItsTextsInPlaceOfTheIncludeLine() throws Exception {
		// Windows only: Help > Register at Startup copies /shortcut.vbs before running it with wscript.
		java.lang.reflect.Method copy = SWTMainWindow.Actions.class.getDeclaredMethod("copyScript");
		copy.setAccessible(true);
		// The copy is deleted once its text is read, so no script file stays behind after the
		// test.
		File script = (File) copy.invoke(program.actions());
		String text = new String(Files.readAllBytes(script.toPath()));
		script.delete();
		// No line may still start with 'include, and str1 and str8 must carry their texts in its
		// place.
		assertFalse(text.contains("\n'include"));
		assertTrue(text, text.contains("str1 = \"Obbebex\""));
		assertTrue(text, text.contains("str8 = \"The shortcut could not be made.\""));
		assertTrue(text, text.contains("CreateShortcut"));
	}

	@Test
	public void helpOpensTheSettingsFolderInTheFileManager() throws Exception {
		// The file manager found by the test writes its arguments here; deleting it first keeps an
		// earlier run's output from passing the check.
		final File calls = new File("stubs/bin/nautilus-calls.txt");
		calls.delete();
		// The call must return in under 10 seconds, so the menu action may not wait for the
		// started process to end.
		long start = System.currentTimeMillis();
		program.actions().doMenuHelpOpenConfigFolder(null);
		// The stand-in stays running a minute, as an open file manager window does.
		assertTrue("opening the folder blocked the UI thread", System.currentTimeMillis() - start < 10000);
		assertTrue("the file manager was started", program.pumpUntil(new RunningProgram.Condition() {
			public boolean holds() {
				return calls.length() > 0;
			}
		}, 5000));
		// The file manager gets the .obbebex folder under the home as its only argument, written
		// as one line.
		assertEquals(new File(home, ".obbebex").getPath() + "\n", new String(Files.readAllBytes(calls.toPath()), "UTF-8"));
	}

	@Test
	public void romajiFindsJapaneseWordsThroughTheMigemoDictionary() throws Exception {
		// The dictionaries are detached in finally, so they are detached even when an assertion
		// fails.
		program.main.attachMigemoDictionaries(false);
		try {
			// kaish is a prefix of the romaji for かいしゃ: the pattern must match that reading's
			// kanji word, its katakana form and the typed letters in any case, while 会議, read かいぎ,
			// stays unmatched.
			Matcher m = program.main.compileMigemo("kaish");
			assertTrue(m.reset("株式会社です").find());
			// The match is 会社 alone, not 株式会社, so only the dictionary word is covered.
			assertEquals("会社", m.group());
			assertTrue("katakana", m.reset("カイシャ").find());
			assertTrue("the typed text itself", m.reset("KAISH").find());
			assertFalse("another reading", m.reset("会議").find());
			assertTrue(program.main.compileMigemo("toukyou").reset("東京都").find());
		} finally {
			program.main.detachMigemoDictionaries();
		}
	}

	@Test
	public void theSearchWindowFindsTheOpenMessageByRomaji() throws Exception {
		// One Japanese text that only romaji can find, and one ASCII text, each typed into its own
		// new window.
		String[] texts = {"株式会社の予定", "hello"};
		for (int i = 0; i < texts.length; i++) {
			program.actions().doMenuFileNew(null);
			// Waiting for i + 1 windows lets get(i) return the window just opened.
			program.waitForWindows(i + 1);
			SWTMessageWindow window = program.main.getSWTMessageWindowManager().get(i);
			((StyledText) RunningProgram.find(RunningProgram.shellOf(window), StyledText.class)).setText(texts[i]);
			// synchMessage is called after typing, so the message the search returns holds the new
			// text.
			window.synchMessage();
		}
		program.actions().doMenuFileSearchMessage(null);
		program.pump(200);
		obbebex.swt.logic.SWTMessageSearch search = (obbebex.swt.logic.SWTMessageSearch) RunningProgram.field(SWTMainWindow.class, program.main, "messageSearch");
		org.eclipse.swt.widgets.Table table = (org.eclipse.swt.widgets.Table) RunningProgram.field(obbebex.swt.logic.SWTMessageSearch.class, search, "table");
		// findItem fills the table with matching messages; each row's data must equal the window's
		// Message.
		search.findItem("kaish", 0, false);
		assertEquals(1, table.getItemCount());
		assertEquals(program.main.getSWTMessageWindowManager().get(0).getMessage(), table.getItem(0).getData());
		// A second search replaces the rows: hel finds only the second window's message.
		search.findItem("hel", 0, false);
		assertEquals(1, table.getItemCount());
		assertEquals(program.main.getSWTMessageWindowManager().get(1).getMessage(), table.getItem(0).getData());
	}

	@Test
	public void quitSavesTheDesktopWindowsThePreferencesAndTheLaunchConfigurations() throws Exception {
		// Opens a blank message window through the event broker rather than a menu action.
		program.broker().notifyEvent("OpenBlankMessageWindow", null);
		program.waitForWindows(1);
		Shell shell = RunningProgram.shellOf(program.main.getSWTMessageWindowManager().get(0));
		((StyledText) RunningProgram.find(shell, StyledText.class)).setText("left on the desktop");
		File launch = new File(home, ".obbebex/launch/launch_ipm.properties");
		// With the launch file deleted, only a save during quit can bring it back.
		launch.delete();

		// Quitting writes desktop.xml, obbebex.properties and the launch files before the checks
		// below read them.
		program.quit();

		String desktop = new String(Files.readAllBytes(new File(home, ".obbebex/desktop.xml").toPath()), "UTF-8");
		assertTrue(desktop, desktop.contains("left on the desktop"));
		String pref = new String(Files.readAllBytes(new File(home, ".obbebex/obbebex.properties").toPath()), "ISO-8859-1");
		assertTrue(pref, pref.contains("app.userName=erin"));
		assertTrue("the launch configuration was saved again", launch.isFile());

		// The desktop's windows come back after a restart.
		program = RunningProgram.start(home);
		program.waitForWindows(1);
		assertEquals("left on the desktop", program.main.getSWTMessageWindowManager().get(0).getMessage().message);
	}

	@Test
	public void theShutdownHookSavesTheDesktopAsAQuitDoes() throws Exception {
		program.broker().notifyEvent("OpenBlankMessageWindow", null);
		program.waitForWindows(1);
		Shell shell = RunningProgram.shellOf(program.main.getSWTMessageWindowManager().get(0));
		((StyledText) RunningProgram.find(shell, StyledText.class)).setText("saved by the hook");
		// Runs SWTShutdown on its own thread as a shutdown hook would; this thread keeps pumping
		// events until the hook ends, allowing up to 10 s.
		final Thread hook = new Thread(new SWTShutdown(program.main, program.pref().getRuntime()));
		hook.start();
		assertTrue(program.pumpUntil(new RunningProgram.Condition() {
			public boolean holds() {
				return !hook.isAlive();
			}
		}, 10000));
		// Disposing the display ends the UI without a quit, so the text in desktop.xml can only
		// come from the hook.
		program.display.dispose();
		String desktop = new String(Files.readAllBytes(new File(home, ".obbebex/desktop.xml").toPath()), "UTF-8");
		assertTrue(desktop, desktop.contains("saved by the hook"));
	}
}
