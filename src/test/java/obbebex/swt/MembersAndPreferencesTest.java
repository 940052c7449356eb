/*
 * Checks what a peer messenger named dave, started beside the program, sees of the user. The tests
 * cover absence from the dialog and from idle events, a new screen name from the preferences, and
 * registering dave as a frequent recipient. setUp writes app.userName=erin, app.autoAbsence=1 and
 * one launch configuration, then starts the program and then the peer; tearDown quits them in the
 * other order. waitForPeerToSee polls the peer's member list while the program's events run, since
 * a status change reaches the peer over the network.
 */
package obbebex.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obbebex.MessengerTransportTest.Peer;
import obbebex.TestHomes;
import obbebex.UniqueMember;

/** Members, absence and preferences, as a peer sees them. */
public class MembersAndPreferencesTest {

	private File home;
	private RunningProgram program;
	private Peer peer;

	@Before
	public void setUp() throws Exception {
		home = TestHomes.newHome("app.userName=erin\napp.autoAbsence=1\n");
		TestHomes.writeLaunch(home, "ipm", "ipmsg", 2426, "port=2425\n");
		program = RunningProgram.start(home);
		peer = program.startPeer("dave");
	}

	@After
	public void tearDown() throws Exception {
		peer.quit();
		program.quit();
	}

	/**
	 * Holds only when the peer knows exactly one member whose name starts with userName and whose
	 * status equals status; startsWith allows text after the name, so erin would also match erin2.
	 */
	private void waitForPeerToSee(final String userName, final int status) throws Exception {
		assertTrue(userName + " with status " + status, program.pumpUntil(new RunningProgram.Condition() {
			public boolean holds() {
				UniqueMember[] all = peer.members.getAllMembers();
				return all.length == 1 && all[0].getUserName().startsWith(userName) && all[0].getStatus() == status;
			}
		}, 10000));
	}

	/**
	 * Fires Selection with an empty Event, as a click would, without going through the mouse.
	 */
	private static void click(org.eclipse.swt.widgets.Widget w) {
		w.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void theAbsenceDialogMakesThePeerSeeUsAbsentUntilItCloses() throws Exception {
		program.actions().doMenuFileAbsence(null);
		program.pump(200);
		// The dialog is searched from the active shell when there is one, else from the main
		// shell; the button's getShell() then gives the dialog shell itself.
		Shell dialog = (Shell) RunningProgram.findButton(program.display.getActiveShell() != null
				? program.display.getActiveShell() : program.main.getShell(), "Start Absence").getShell();
		click(RunningProgram.findButton(dialog, "Start Absence"));
		waitForPeerToSee("erin", UniqueMember.ABSENCE_FILE);
		// Pressing Start Absence may already have closed the dialog; otherwise closing it must end
		// the absence.
		if (!dialog.isDisposed()) {
			dialog.close();
		}
		waitForPeerToSee("erin", UniqueMember.ONLINE_FILE);
	}

	@Test
	public void idleTimeMakesUsAbsentAndActivityPresentAgain() throws Exception {
		// What the presence watcher posts when the user has been idle, and when the user is back.
		program.broker().notifyEvent("StartAutoAbsence", null);
		waitForPeerToSee("erin", UniqueMember.ABSENCE_FILE);
		program.broker().notifyEvent("EndAutoAbsence", null);
		waitForPeerToSee("erin", UniqueMember.ONLINE_FILE);
	}

	@Test
	public void aNewScreenNameIsSavedShownAndSentToThePeer() throws Exception {
		program.actions().doMenuFileConfig(null);
		program.pump(200);
		Shell dialog = program.findShell("Preferences");
		assertNotNull(dialog);
		// The first Text of the dialog holds the screen name, filled from app.userName.
		Text name = (Text) RunningProgram.find(dialog, Text.class);
		assertEquals("erin", name.getText());
		name.setText("erin2");
		// OK must save the name, send it to the peer and retitle the main window; with no group
		// set the title is just the name.
		click(RunningProgram.findButton(dialog, "OK"));
		waitForPeerToSee("erin2", UniqueMember.ONLINE_FILE);
		assertTrue(program.pumpUntil(new RunningProgram.Condition() {
			public boolean holds() {
				return program.main.getShell().getText().equals("erin2 - Obbebex");
			}
		}, 2000));
		String saved = new String(Files.readAllBytes(new File(home, ".obbebex/obbebex.properties").toPath()), "ISO-8859-1");
		assertTrue(saved, saved.contains("app.userName=erin2"));
	}

	@Test
	public void aRegisteredMemberIsOfferedAmongTheFrequentRecipients() throws Exception {
		program.actions().doMenuFileNew(null);
		program.pump(300);
		SWTMessageWindow window = program.main.getSWTMessageWindowManager().get(0);
		SWTMessageWindow.Actions actions = RunningProgram.actionsOf(window);
		actions.doMenuFileSendTo(null);
		program.pump(300);
		Shell send = program.findShell("Send");
		Table table = (Table) RunningProgram.find(send, Table.class);
		// Row 0 is dave, the only member the program knows.
		table.select(0);
		table.notifyListeners(SWT.Selection, new Event());
		// The register dialog runs its own event loop: OK is pressed from inside it.
		final Shell[] register = new Shell[1];
		// 500 ms leaves time for the register dialog to open; register[0] being set shows the
		// timer ran before the Register click returned.
		program.display.timerExec(500, new Runnable() {
			public void run() {
				register[0] = program.findShell("Register a Member");
				click(RunningProgram.findButton(register[0], "OK"));
			}
		});
		click(RunningProgram.findButton(send, "Register"));
		assertNotNull(register[0]);
		// dave is the program's only known member, hence index 0.
		UniqueMember dave = program.main.members.getAllMembers()[0];
		assertTrue(program.main.members.isRegistered(dave));

		Shell shell = RunningProgram.shellOf(window);
		MenuItem frequent = null;
		// Item 0 of the menu bar is File; the loop keeps the last item starting with Send to
		// &Frequent, where & marks the mnemonic.
		MenuItem[] file = shell.getMenuBar().getItem(0).getMenu().getItems();
		for (int i = 0; i < file.length; i++) {
			if (file[i].getText().startsWith("Send to &Frequent")) {
				frequent = file[i];
			}
		}
		assertNotNull(frequent);
		// The item is armed, as hovering over it would, before its submenu is read; the submenu
		// must then hold dave alone.
		frequent.notifyListeners(SWT.Arm, new Event());
		Menu recipients = frequent.getMenu();
		assertEquals(1, recipients.getItemCount());
		assertTrue(recipients.getItem(0).getText(), recipients.getItem(0).getText().startsWith("dave"));
	}
}
