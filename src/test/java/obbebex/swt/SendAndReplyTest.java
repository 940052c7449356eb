/*
 * Runs the program as RunningProgram starts it, with the user name erin, against a Peer named
 * dave, and drives it through the menu actions of the main window and its message windows. Each
 * step pumps the SWT event loop on the test thread and then checks either the program's window
 * manager or the peer's queue of received messages. setUp must start the program before the peer,
 * because startPeer waits until each side lists the other. The second test also saves a received
 * message and checks the Storage Box's table, Open and Delete.
 */
package obbebex.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obbebex.Message;
import obbebex.MessengerTransportTest.Peer;
import obbebex.TestHomes;

/** Send, reply and the storage box through the running program and a peer. */
public class SendAndReplyTest {

	/**
	 * Each of these fields is set afresh by setUp for every test.
	 */
	private RunningProgram program;
	private Peer peer;
	/**
	 * The tests read windows by index and expect each newly opened window to come last.
	 */
	private SWTMessageWindowManager windows;

	@Before
	public void setUp() throws Exception {
		// erin is the sender name the peer sees, as the first test asserts on got.userName.
		File home = TestHomes.newHome("app.userName=erin\n");
		TestHomes.writeLaunch(home, "ipm", "ipmsg", 2426, "port=2425\n");
		program = RunningProgram.start(home);
		// startPeer asserts within 10 seconds that both sides list a member, so every test begins
		// with dave already known.
		peer = program.startPeer("dave");
		windows = program.main.getSWTMessageWindowManager();
	}

	@After
	public void tearDown() throws Exception {
		peer.quit();
		program.quit();
	}




	/**
	 * Pumps the program for 100 ms before each poll of the peer's queue, for up to 100 rounds
	 * (about 10 seconds), so the UI thread keeps dispatching while the message travels; null means
	 * nothing arrived.
	 */
	private Message waitForPeerMessage() throws Exception {
		for (int i = 0; i < 100; i++) {
			program.pump(100);
			Message m = (Message) peer.messages.poll();
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void aNewMessageIsSentToTheMemberPickedInTheSendDialog() throws Exception {
		program.actions().doMenuFileNew(null);
		program.waitForWindows(1);
		SWTMessageWindow window = windows.get(0);
		((StyledText) RunningProgram.find(RunningProgram.shellOf(window), StyledText.class)).setText("hello dave");
		// Send To opens the member dialog; the 300 ms pump lets it open before findShell looks for
		// it.
		RunningProgram.actionsOf(window).doMenuFileSendTo(null);
		program.pump(300);

		Shell dialog = program.findShell("Send");
		assertNotNull(dialog);
		Table table = (Table) RunningProgram.find(dialog, Table.class);
		// Only dave is known, so the table holds one row with the name in column 0.
		assertEquals(1, table.getItemCount());
		assertEquals("dave", table.getItem(0).getText(0));
		table.select(0);
		// notifyListeners runs the button's Selection listeners directly, without a real click.
		RunningProgram.findButton(dialog, "Send").notifyListeners(SWT.Selection, new Event());

		Message got = waitForPeerMessage();
		assertNotNull("dave received it", got);
		assertEquals("hello dave", got.message);
		assertEquals("erin", got.userName);
	}

	@Test
	public void aQuotedReplyGoesBackToTheSenderAndTheMessageIsSavedInTheStorageBox() throws Exception {
		peer.send("question?", peer.waitForMember("erin"), false);
		// The incoming message is held as pending rather than opened at once, so the test waits
		// until the count is 1.
		assertTrue(program.pumpUntil(new RunningProgram.Condition() {
			public boolean holds() {
				return program.main.savedMessageWindow.getPendingCount() == 1;
			}
		}, 10000));
		// The DisplayWindow event through the broker is what turns the pending message into a
		// window, checked by waitForWindows(1).
		program.broker().notifyEvent("DisplayWindow", null);
		program.waitForWindows(1);
		SWTMessageWindow received = windows.get(0);

		RunningProgram.actionsOf(received).doMenuFileReplyWindowWithQuote(null);
		program.waitForWindows(2);
		SWTMessageWindow reply = windows.get(1);
		StyledText text = (StyledText) RunningProgram.find(RunningProgram.shellOf(reply), StyledText.class);
		assertTrue(text.getText(), text.getText().contains(">question?"));
		// append puts the answer after the quoted text, which is why got.message must end with
		// "answer".
		text.append("answer");
		RunningProgram.actionsOf(reply).doMenuFileSendReply(null);
		Message got = waitForPeerMessage();
		assertNotNull("dave received the reply", got);
		assertTrue(got.message, got.message.contains(">question?") && got.message.endsWith("answer"));

		// File > Save puts the received message into the storage box.
		MenuItem save = new MenuItem(new Menu(program.main.getShell(), SWT.POP_UP), SWT.PUSH);
		// java.util.EventObject rejects a null source, so the SelectionEvent needs an Event whose
		// widget is set; a throwaway popup MenuItem supplies one.
		Event e = new Event();
		e.widget = save;
		RunningProgram.actionsOf(received).doMenuFileSave(new SelectionEvent(e));
		program.actions().doMenuFileOpenStorage(null);
		program.pump(300);
		Shell box = program.findShell("Storage Box");
		Table table = (Table) RunningProgram.find(box, Table.class);
		assertEquals(1, table.getItemCount());
		assertEquals("dave", table.getItem(0).getText(0));
		assertTrue(table.getItem(0).getText(2).startsWith("question?"));
		// The count is taken before Open, so the opened window is found at index open.
		int open = windows.size();
		table.select(0);
		RunningProgram.findButton(box, "Open").notifyListeners(SWT.Selection, new Event());
		program.waitForWindows(open + 1);
		assertEquals("question?", windows.get(open).getMessage().message);
		// Delete acts on the row still selected, which leaves the table empty.
		RunningProgram.findButton(box, "Delete").notifyListeners(SWT.Selection, new Event());
		assertEquals(0, table.getItemCount());
	}
}
