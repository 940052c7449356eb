/*
 * Tests the message log viewer, the reaction to a changed local address and the unexpected-error
 * dialog in a running program. setUp starts the program with user erin and one launch
 * configuration. Only the address test creates a peer, so tearDown quits the peer when it is set
 * and then quits the program.
 */
package obbebex.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obbebex.IPAddressWatcher;
import obbebex.MessengerTransportTest.Peer;
import obbebex.TestHomes;
import obbebex.UniqueMember;

/** The message log, the network watch and unexpected errors in the running program. */
public class NetworkLogAndErrorTest {

	private File home;
	private RunningProgram program;
	private Peer peer;

	@Before
	public void setUp() throws Exception {
		home = TestHomes.newHome("app.userName=erin\n");
		TestHomes.writeLaunch(home, "ipm", "ipmsg", 2426, "port=2425\n");
		program = RunningProgram.start(home);
	}

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.quit();
		}
		program.quit();
	}

	@Test
	public void aNewLocalAddressMakesTheMembersBeSearchedAgain() throws Exception {
		// The peer uses 2426 and 2425, the same numbers as the launch configuration written in
		// setUp.
		peer = new Peer("dave", 2426, 2425, "");
		assertTrue(program.pumpUntil(new RunningProgram.Condition() {
			public boolean holds() {
				return program.main.members.getAllMembers().length == 1;
			}
		}, 10000));
		// The peer changes its name without telling anyone; only a new search shows it.
		peer.pref().getProperties().setProperty("app.userName", "dave2");

		// A separate watcher posts to the program's broker; run() is called directly rather than
		// scheduled.
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		try {
			IPAddressWatcher watcher = new IPAddressWatcher(scheduler, program.broker());
			// The first run records the current addresses; removing one makes the second run see
			// an address as new, which must start a new member search.
			watcher.run();
			List known = (List) RunningProgram.field(IPAddressWatcher.class, watcher, "lastAddressList");
			assertTrue(known.size() > 0);
			known.remove(0);
			watcher.run();
		} finally {
			// shutdownNow stops the scheduler even when an assertion fails.
			scheduler.shutdownNow();
		}
		assertTrue("the members were searched again", program.pumpUntil(new RunningProgram.Condition() {
			public boolean holds() {
				UniqueMember[] all = program.main.members.getAllMembers();
				return all.length == 1 && all[0].getUserName().equals("dave2");
			}
		}, 10000));
	}

	@Test
	public void openLogStartsTheLogViewerOnTheMessageLog() throws Exception {
		File args = new File(home, "viewer-args.txt");
		File viewer = new File(home, "viewer.sh");
		// The script echoes its arguments, space separated, into viewer-args.txt, so the test sees
		// what the viewer was started with.
		TestHomes.write(viewer, "#!/bin/sh\necho \"$@\" > " + args.getPath() + "\n");
		viewer.setExecutable(true);
		File log = new File(home, "messages.log");
		// Both preferences are set in memory after start, so the open-log action must read them
		// when it is called.
		program.pref().getProperties().setProperty("app.logViewer", viewer.getPath());
		program.pref().getProperties().setProperty("app.logPath", log.getPath());
		program.actions().doMenuFileOpenLog(null);
		final File written = args;
		assertTrue(program.pumpUntil(new RunningProgram.Condition() {
			public boolean holds() {
				return written.length() > 0;
			}
		}, 5000));
		// echo adds the newline; the single argument is the log path.
		assertEquals(log.getPath() + "\n", new String(Files.readAllBytes(args.toPath()), "UTF-8"));
	}

	@Test
	public void anUnexpectedErrorOpensTheDialogThatOffersToSendIt() throws Exception {
		final String[] seen = new String[2];
		// Queued before the event, since notifyEvent does not return while the dialog is open; the
		// timer records the comment text and the Send label and then presses Cancel.
		program.display.timerExec(500, new Runnable() {
			public void run() {
				Shell dialog = program.findShell("Unexpected Error");
				Text comment = (Text) RunningProgram.find(dialog, Text.class);
				seen[0] = comment.getText();
				seen[1] = RunningProgram.findButton(dialog, "Send").getText();
				RunningProgram.findButton(dialog, "Cancel").notifyListeners(SWT.Selection, new Event());
			}
		});
		// The dialog runs its own event loop until it is closed.
		program.broker().notifyEvent("UnexpectedErrorOccured", new IllegalStateException("boom"));
		// seen is filled only by the timer, so these checks also show that it ran.
		assertEquals("(Please write what you were doing when the error occurred.)", seen[0]);
		assertNotNull(seen[1]);
	}
}
