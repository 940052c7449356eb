/*
 * Runs the whole SWT program for user erin in a temporary home with its own attachment folder,
 * next to a windowless ipmsg peer named dave. One test attaches a file from the clipboard, sends
 * it through the Send dialog and lets the peer download it from the program; the other has the
 * peer send a small file that the program saves on arrival and lists in the message window's tray.
 * Because the program serves files while its event loop runs, every wait pumps it in short slices
 * and polls a queue or file between them.
 */
package obbebex.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jp.selnolio.swt.widgets.LabeledIconTray;
import obbebex.Attachment;
import obbebex.DownloadListener;
import obbebex.Message;
import obbebex.Messenger;
import obbebex.MessengerTransportTest.Peer;
import obbebex.TestHomes;

/** Attachments in the running program: files attached from the clipboard, and files that arrive. */
public class AttachmentTest {

	private File home;
	private File storage;
	private RunningProgram program;
	private Peer peer;
	private SWTMessageWindowManager windows;

	@Before
	public void setUp() throws Exception {
		// The storage line is appended after the home exists because its value is a path inside
		// that home.
		home = TestHomes.newHome("app.userName=erin\n");
		storage = new File(home, "attachments");
		TestHomes.addPreferences(home, "app.attachmentStorage=" + storage.getPath() + "\n");
		TestHomes.writeLaunch(home, "ipm", "ipmsg", 2426, "port=2425\n");
		program = RunningProgram.start(home);
		peer = program.startPeer("dave");
		windows = program.main.getSWTMessageWindowManager();
	}

	@After
	public void tearDown() throws Exception {
		peer.quit();
		program.quit();
	}


	@Test
	public void aFileCopiedToTheClipboardIsAttachedSentAndDownloadedByThePeer() throws Exception {
		File file = new File(home, "notes.txt");
		TestHomes.write(file, "clipboard file");
		Clipboard clipboard = new Clipboard(program.display);
		clipboard.setContents(new Object[] {new String[] {file.getPath()}}, new Transfer[] {FileTransfer.getInstance()});

		program.actions().doMenuFileNew(null);
		// Pumping lets the new message window appear before windows.get(0) looks it up.
		program.pump(300);
		SWTMessageWindow window = windows.get(0);
		SWTMessageWindow.Actions actions = RunningProgram.actionsOf(window);
		actions.doMenuFileAttachClipboardFile(null);
		program.pump(200);
		clipboard.dispose();
		LabeledIconTray tray = (LabeledIconTray) RunningProgram.find(RunningProgram.shellOf(window), LabeledIconTray.class);
		assertNotNull("the attachment tray appeared", tray);
		assertEquals(1, tray.getItemCount());
		((StyledText) RunningProgram.find(RunningProgram.shellOf(window), StyledText.class)).setText("see attached");

		actions.doMenuFileSendTo(null);
		program.pump(300);
		Shell dialog = program.findShell("Send");
		((Table) RunningProgram.find(dialog, Table.class)).select(0);
		RunningProgram.findButton(dialog, "Send").notifyListeners(SWT.Selection, new Event());
		Message got = null;
		// The peer's queue is polled without blocking between 100 ms pumps, for about ten seconds,
		// since a blocking poll would stall the program's event loop.
		for (int i = 0; i < 100 && got == null; i++) {
			program.pump(100);
			got = (Message) peer.messages.poll();
		}
		assertNotNull(got);
		assertEquals(1, got.attachments.size());

		File dest = Files.createTempDirectory("download").toFile();
		final BlockingQueue done = new LinkedBlockingQueue();
		Attachment att = (Attachment) got.attachments.get(0);
		att.listener = new DownloadListener() {
			public void onAdd(Messenger source, Attachment a) {}
			public void onConnect(Attachment a) {}
			public void onFinished(Attachment a) { done.add("finished"); }
			public void onAbort(Attachment a, String reason) { done.add(reason); }
			public void onSuspend(Attachment a) { done.add("suspended"); }
		};
		// The peer starts the download and the program serves it.
		peer.facade().saveAttachment(got, att, dest);
		// The program serves the file while its event loop runs.
		Object result = null;
		for (int i = 0; i < 100 && result == null; i++) {
			program.pump(100);
			result = done.poll();
		}
		assertEquals("finished", result);
		assertEquals("clipboard file", new String(Files.readAllBytes(new File(dest, "notes.txt").toPath()), "UTF-8"));
	}

	@Test
	public void aSmallAttachedFileIsDownloadedOnArrivalAndShownInTheTray() throws Exception {
		File file = new File(Files.createTempDirectory("peer").toFile(), "report.txt");
		TestHomes.write(file, "the report");
		Message msg = new Message();
		msg.initialNewMessage();
		msg.message = "report attached";
		msg.addAttachment(file.getPath());
		peer.send(msg, peer.waitForMember("erin"));
		final File saved = new File(storage, "report.txt");
		assertTrue("downloaded on arrival", program.pumpUntil(new RunningProgram.Condition() {
			public boolean holds() {
				// The length check, 10 bytes for the report text, keeps the condition from passing
				// on a file that exists but is not yet fully written.
				return saved.isFile() && saved.length() == 10;
			}
		}, 10000));
		assertEquals("the report", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

		// The DisplayWindow event brings up a message window, the first one in windows.
		program.broker().notifyEvent("DisplayWindow", null);
		program.pump(500);
		LabeledIconTray tray = (LabeledIconTray) RunningProgram.find(RunningProgram.shellOf(windows.get(0)), LabeledIconTray.class);
		assertEquals(1, tray.getItemCount());
		assertEquals("report.txt", tray.getItem(0).getText());
	}
}
