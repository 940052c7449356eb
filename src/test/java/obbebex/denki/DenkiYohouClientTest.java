/*
 * Starts the program's DenkiYohouClient with the two messenger components switched off, serves its
 * demand CSV from a local HTTP server process and runs one client Task directly. The SWT event
 * loop is then pumped until the tray tooltip shows the computed usage, or until a shutdown call is
 * recorded once the usage passes the threshold. Each test must create server before tearDown stops
 * it.
 */
package obbebex.denki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obbebex.BaseMain;
import obbebex.Member;
import obbebex.Message;
import obbebex.ServerListener;
import obbebex.TestHomes;
import obbebex.WebStandInProcess;
import obbebex.swt.RunningProgram;

/** The Denki Yohou client downloads the demand CSV through the stand-in. */
public class DenkiYohouClientTest {

	static class Program extends BaseMain implements ServerListener {
		/**
		 * Writes a home with the denki launch configuration plus the given lines, starts the
		 * messengers and returns the one registered under the id denki.
		 */
		DenkiYohouClient start(String launch) throws Exception {
			File home = TestHomes.newHome("app.enableDenkiYohouClient=1\napp.enableIPMessengerComponent=0\napp.enablePetarouXComponent=0\n");
			TestHomes.writeLaunch(home, "denki", "denki", 8496, "company=TOKYO\n" + launch);
			System.setProperty("user.home", home.getPath());
			initialize();
			startMessengers(this);
			return (DenkiYohouClient) messengerFacade.getMessenger("denki");
		}
		void quit() { messengerFacade.quit(); }
		public void addMember(Member member) {}
		public void deleteMember(Member member) {}
		public void updateMember(Member member) {}
		public void onMessage(Message msg) {}
		public void onOpenNotice(Message msg) {}
		public void onError(String account, Throwable error) { error.printStackTrace(); }
	}

	private Display display;
	private Shell mainShell;
	private Program program = new Program();
	private WebStandInProcess server;

	@Before
	public void setUp() {
		display = Display.getDefault();
		// The program's main window; the client's notices hang on the first shell.
		mainShell = new Shell(display);
	}

	@After
	public void tearDown() throws Exception {
		program.quit();
		server.stop();
		// Disposing the default display lets the next Display.getDefault create a fresh one.
		display.dispose();
	}

	@Test
	public void theTrayShowsTheDownloadedDemandPeakAndRate() throws Exception {
		server = new WebStandInProcess(new File("stubs/www"), new File("target/feedback.txt"));
		DenkiYohouClient client = program.start("");
		// Calling run directly performs one fetch now; the tooltip is checked while pumpUntil
		// drives the event loop for up to five seconds.
		client.new Task().run();
		final TrayItem item = display.getSystemTray().getItem(0);
		assertTrue(RunningProgram.pumpUntil(display, new RunningProgram.Condition() {
			public boolean holds() {
				return item.getToolTipText().indexOf("93.00") >= 0;
			}
		}, 5000));
		String tip = item.getToolTipText();
		assertTrue(tip, tip.contains("Usage: 93.00%\nDemand: 46500 MW / Peak supply: 50000 MW"));
		assertTrue(tip, tip.contains("2026/12/17 11:00"));
		// The client keeps the CSV figure 4650, which the tooltip shows as 46500 MW; 46500 of
		// 50000 MW is 93.00%.
		assertEquals(4650, client.denki.demand);
	}

	@Test
	public void pastTheThresholdTheCountdownEndsInShutdown() throws Exception {
		File www = Files.createTempDirectory("www").toFile();
		String path = "www.tepco.co.jp/forecast/html/images/juyo-j.csv";
		String csv = new String(Files.readAllBytes(new File("stubs/www", path).toPath()), "US-ASCII");
		// The peak supply drops to 4700, so the demand of 4650 is 98.94%.
		TestHomes.write(new File(www, path), csv.replaceFirst("\n5000,", "\n4700,"));
		server = new WebStandInProcess(www, new File(www, "feedback.txt"));
		final File calls = new File("stubs/bin/shutdown-calls.txt");
		// Deleting any earlier record first means the file can only appear from this run.
		calls.delete();
		// A threshold of 95 lies below the 98.94% usage, so the countdown starts and must end in
		// the recorded shutdown call.
		DenkiYohouClient client = program.start("threshold=95\naction=4\ncountdown=1\n");
		client.new Task().run();
		assertTrue(RunningProgram.pumpUntil(display, new RunningProgram.Condition() {
			public boolean holds() {
				return calls.isFile();
			}
		}, 10000));
		assertEquals("-h now\n", new String(Files.readAllBytes(calls.toPath()), "US-ASCII"));
	}
}
