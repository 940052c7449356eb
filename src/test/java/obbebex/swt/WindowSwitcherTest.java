/*
 * Opens two message windows as the user gus, with no peer, and steps the main window's window
 * switcher forward and back. The switcher's private list and shell are read by reflection. A Ctrl
 * key-up sent straight to the switcher must then close the list and leave the highlighted window
 * visible.
 */
package obbebex.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obbebex.TestHomes;

/** The window switcher's list. */
public class WindowSwitcherTest {

	private RunningProgram program;

	@Before
	public void setUp() throws Exception {
		File home = TestHomes.newHome("app.userName=gus\n");
		TestHomes.writeLaunch(home, "ipm", "ipmsg", 2426, "port=2425\n");
		program = RunningProgram.start(home);
	}

	@After
	public void tearDown() throws Exception {
		program.quit();
	}

	@Test
	public void theListShowsTheWindowsAndMovesThroughThemInOrder() throws Exception {
		program.actions().doMenuFileNew(null);
		program.actions().doMenuFileNew(null);
		program.pump(300);
		// Two message windows plus the main window give the three rows checked below.
		assertEquals(2, program.main.getSWTMessageWindowManager().size());

		// The first ListNext opens the list; the pump lets it be built before the field is read.
		program.actions().doMenuWindowListNext(null);
		program.pump(100);
		SWTWindowSwitcher switcher = (SWTWindowSwitcher) RunningProgram.field(SWTMainWindow.class, program.main, "switcher");
		Table list = (Table) RunningProgram.field(SWTWindowSwitcher.class, switcher, "list");
		assertNotNull("the list opened", list);
		assertEquals("the main window and both message windows", 3, list.getItemCount());
		int first = list.getSelectionIndex();
		program.actions().doMenuWindowListNext(null);
		// The selection wraps modulo 3, so if first is 2, Next selects 0.
		assertEquals((first + 1) % 3, list.getSelectionIndex());
		program.actions().doMenuWindowListPrevious(null);
		// Two steps back from first + 1 land on first - 1, which is (first + 2) % 3; for example,
		// with first 0 the selection goes 1, 0, 2.
		program.actions().doMenuWindowListPrevious(null);
		assertEquals((first + 2) % 3, list.getSelectionIndex());
		// Each row's data holds the Shell it stands for.
		Shell chosen = (Shell) list.getItem(list.getSelectionIndex()).getData();

		// Releasing Ctrl commits the highlighted window and closes the list.
		Event release = new Event();
		release.type = SWT.KeyUp;
		// SWT.MOD1 is Ctrl on Windows and Linux and Command on macOS.
		release.keyCode = SWT.MOD1;
		switcher.handleEvent(release);
		program.pump(300);
		assertNull(RunningProgram.field(SWTWindowSwitcher.class, switcher, "shell"));
		assertTrue(chosen.isVisible());
	}
}
