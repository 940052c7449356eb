/*
 * Has the peer dave send messages to the user carol and follows them through the program. A
 * message waits as pending with a tray notice, is shown after a tray click, is opened by a double
 * click or by the open password, and is switched through each view style. setUp stores the open
 * password pw, enables a UTF-8 message log in the home and starts the program and the peer.
 * receive is the common path every test begins with: it returns the first message window. Private
 * fields, styles and shells are read through RunningProgram's reflection helpers.
 */
package obbebex.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import jp.selnolio.tools.Password;
import obbebex.Message;
import obbebex.MessengerTransportTest.Peer;
import obbebex.TestHomes;
import obbebex.UniqueMember;

/**
 * Receiving, sealed messages and window styles in the running program: a peer's message arrives,
 * waits as pending, is displayed in a message window, is opened, and changes through every window
 * style.
 */
public class ReceiveAndDisplayTest {

	private File home;
	private RunningProgram program;
	private Peer peer;

	@Before
	public void setUp() throws Exception {
		// The open password is written in Password's stored form, which the password test's entry
		// of pw must match.
		home = TestHomes.newHome("app.userName=carol\napp.logEnabled=1\napp.logEncodingUtf8=1\napp.openPassword="
				+ new Password("pw").getStoredPassword() + "\n");
		// Backslashes become slashes because the properties format treats a backslash as an
		// escape, which would drop it from a Windows path.
		TestHomes.addPreferences(home, "app.logPath=" + new File(home, "messages.log").getPath().replace("\\", "/") + "\n");
		TestHomes.writeLaunch(home, "ipm", "ipmsg", 2426, "port=2425\n");
		program = RunningProgram.start(home);
		peer = program.startPeer("dave");
	}

	@After
	public void tearDown() throws Exception {
		peer.quit();
		program.quit();
	}

	private SWTMessageWindow receive(String text, boolean sealed) throws Exception {
		return receive(text, sealed, false);
	}

	private SWTMessageWindow receive(String text, boolean sealed, boolean password) throws Exception {
		// Waits until the peer knows carol, so send has a recipient.
		UniqueMember carol = peer.waitForMember("carol");
		Message msg = new Message();
		msg.initialNewMessage();
		msg.message = text;
		// isOpened false marks the message sealed; password adds the open-password requirement on
		// top.
		msg.isOpened = !sealed;
		msg.isPasswordRequired = password;
		peer.send(msg, carol);
		final SWTMessageStorage storage = (SWTMessageStorage) RunningProgram.field(SWTMainWindow.class, program.main, "savedMessageWindow");
		final Object tray = RunningProgram.field(SWTMainWindow.class, program.main, "tray");
		// NOTIFY is a static field of SWTTaskTray, hence the null target.
		final Object notify = RunningProgram.field(SWTTaskTray.class, null, "NOTIFY");
		// Exactly one pending message and a tray status equal to NOTIFY must hold together within
		// 10 s.
		assertTrue("the message waits as pending and the tray icon shows the notice", program.pumpUntil(new RunningProgram.Condition() {
			public boolean holds() throws Exception {
				return storage.getPendingCount() == 1 && notify.equals(RunningProgram.field(SWTTaskTray.class, tray, "status"));
			}
		}, 10000));

		// A click on the tray icon shows the pending messages.
		TrayItem item = program.display.getSystemTray().getItem(0);
		// Selection on the tray item, as a click sends; the pending count must then fall to 0.
		item.notifyListeners(SWT.Selection, new Event());
		program.waitForWindows(1);
		assertEquals(0, storage.getPendingCount());
		return program.main.getSWTMessageWindowManager().get(0);
	}


	@Test
	public void aSealedMessageIsDisplayedOnItsBackAndOpeningItSendsTheOpenNotice() throws Exception {
		SWTMessageWindow window = receive("sealed hello", true);
		// A sealed message opens in BackStyle, and the peer must not have received an open notice
		// yet.
		assertEquals("BackStyle", RunningProgram.styleOf(window).getClass().getSimpleName());
		assertTrue(peer.notices.isEmpty());

		Shell back = RunningProgram.shellOf(window);
		// A double click on the back turns the window to its front.
		Event click = new Event();
		click.button = 1;
		// The double click, with button 1, goes to the back shell's first child.
		back.getChildren()[0].notifyListeners(SWT.MouseDoubleClick, click);
		program.pump(200);
		assertEquals("OpenStyle", RunningProgram.styleOf(window).getClass().getSimpleName());
		assertEquals("sealed hello", window.getMessage().message);
		// Waits up to 10 s for the peer's notice of the opening; its userName is the reader,
		// carol.
		Message notice = (Message) peer.notices.poll(10, TimeUnit.SECONDS);
		assertNotNull("the sender got the open notice", notice);
		assertEquals("carol", notice.userName);

		// The received message was written to the message log.
		String log = new String(Files.readAllBytes(new File(home, "messages.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("sealed hello"));
	}

	@Test
	public void aPasswordMessageOpensOnlyWithTheOpenPassword() throws Exception {
		SWTMessageWindow window = receive("for your eyes", true, true);
		Object back = RunningProgram.styleOf(window);
		assertEquals("BackStyle", back.getClass().getSimpleName());
		Shell shell = RunningProgram.shellOf(window);
		// The back of a password message must not show the text in the shell title.
		assertTrue("the text stays out of the title", shell.getText().indexOf("for your eyes") < 0);
		((Text) RunningProgram.find(shell, Text.class)).setText("pw");
		RunningProgram.findButton(shell, "OK").notifyListeners(SWT.Selection, new Event());
		program.pump(200);
		assertEquals("OpenStyle", RunningProgram.styleOf(window).getClass().getSimpleName());
		assertNotNull("the sender got the open notice", peer.notices.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void theViewMenuChangesThroughEveryStyleAndBack() throws Exception {
		SWTMessageWindow window = receive("styles", false);
		SWTMessageWindow.Actions actions = RunningProgram.actionsOf(window);
		// What a View menu radio item sends when it becomes checked.
		MenuItem item = new MenuItem(new Menu(program.main.getShell(), SWT.POP_UP), SWT.RADIO);
		item.setSelection(true);
		Event e = new Event();
		e.widget = item;
		SelectionEvent checked = new SelectionEvent(e);
		// The styles in the order they are reached; the last, OpenStyle, brings the window back to
		// its front.
		String[] names = {"OneLineStyle", "BackStyle", "IconStyle", "QRCodeStyle", "StickyStyle", "OpenStyle"};
		for (int i = 0; i < names.length; i++) {
			switch (i) {
			case 0: actions.doMenuViewOneLine(checked); break;
			case 1: actions.doMenuViewReverse(checked); break;
			case 2: actions.doMenuViewIcon(checked); break;
			case 3: actions.doMenuViewQRCode(checked); break;
			case 4: actions.doMenuViewSticky(checked); break;
			default: actions.doMenuViewFront(checked);
			}
			program.pump(100);
			Object style = RunningProgram.styleOf(window);
			assertEquals(names[i], style.getClass().getSimpleName());
			Shell shell = RunningProgram.shellOf(window);
			// shellOf is read anew on each turn, and every style must leave its shell visible.
			assertTrue(names[i] + " is shown", shell.isVisible());
			if (names[i].equals("QRCodeStyle")) {
				// qrImage, private to the QR style, must decode back to the message text.
				assertEquals("the QR code reads back", "styles", decode((Image) RunningProgram.field(style.getClass(), style, "qrImage")));
			}
			// The message text must stay the same through every style.
			assertEquals("styles", window.getMessage().message);
		}
	}

	/**
	 * Turns the image into 0xRRGGBB ints through its palette, so any depth or palette works, then
	 * has ZXing's HybridBinarizer and QRCodeReader read it; decode throws when no code is found.
	 */
	private static String decode(Image image) throws Exception {
		ImageData data = image.getImageData();
		int[] pixels = new int[data.width * data.height];
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				RGB rgb = data.palette.getRGB(data.getPixel(x, y));
				// For example red 0x12, green 0x34 and blue 0x56 give 0x123456.
				pixels[y * data.width + x] = (rgb.red << 16) | (rgb.green << 8) | rgb.blue;
			}
		}
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(data.width, data.height, pixels)));
		return new QRCodeReader().decode(bitmap).getText();
	}
}
