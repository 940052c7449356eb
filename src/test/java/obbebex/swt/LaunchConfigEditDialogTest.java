/*
 * Builds the shared services for a home holding one ipmsg configuration with limited broadcast on,
 * and opens SWTLaunchConfigEditDialog over them. The test class is the dialog's callback, so added
 * and updated record what OK hands back. Buttons are pressed by firing their selection listeners,
 * and the conflict check gets hand-made configurations whose list positions are asserted.
 */
package obbebex.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obbebex.LaunchConfiguration;
import obbebex.Services;
import obbebex.TestHomes;

/** Adding and editing launch configurations, and their conflict check. */
public class LaunchConfigEditDialogTest implements SWTLaunchConfigEditDialog.LaunchConfigCallback {

	private Display display;
	private Services services;
	private LaunchConfiguration added;
	private LaunchConfiguration updated;

	public void addLaunchConfiguration(LaunchConfiguration conf) {
		added = conf;
	}

	public void updateLaunchConfiguration(LaunchConfiguration conf) {
		updated = conf;
	}

	@Before
	public void setUp() throws Exception {
		display = Display.getDefault();
		File home = TestHomes.newHome("");
		// Limited broadcast on: the dialog starts checked. No messenger is started here.
		TestHomes.writeLaunch(home, "ipm", "ipmsg", 2426, "port=2425\nlimitedBroadcast=1\n");
		services = new Services(home);
	}

	@After
	public void tearDown() {
		display.dispose();
	}

	/**
	 * Firing Selection runs the button's handlers without the event loop, so the effects of OK are
	 * visible once click returns.
	 */
	private static void click(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void clearingLimitedBroadcastStopsTheBroadcastToAll() throws Exception {
		List confs = services.launchConfigurations().getConfigurations();
		LaunchConfiguration conf = (LaunchConfiguration) confs.get(0);
		SWTLaunchConfigEditDialog dialog = new SWTLaunchConfigEditDialog(services.pref(), services.facade(), this,
				new org.eclipse.swt.widgets.Shell(display), conf);
		Button limited = RunningProgram.findButton(dialog.getShell(), "Limited broadcast");
		assertNotNull(limited);
		limited.setSelection(false);
		click(RunningProgram.findButton(dialog.getShell(), "OK"));

		assertEquals(conf, updated);
		InetSocketAddress[] to = updated.getBroadcastAddresses(services.pref(), new InetSocketAddress("127.0.0.1", 2425));
		assertEquals(1, to.length);
		assertEquals(new InetSocketAddress("127.0.0.1", 2426), to[0]);
	}

	@Test
	public void theWizardAddsAConfigurationOfTheChosenProtocol() throws Exception {
		// As on the first run: no parent window.
		SWTLaunchConfigEditDialog dialog = new SWTLaunchConfigEditDialog(services.pref(), services.facade(), this, null, null);
		click(RunningProgram.findButton(dialog.getShell(), "Next"));
		click(RunningProgram.findButton(dialog.getShell(), "OK"));
		assertNotNull(added);
		assertEquals("ipmsg", added.getProtocol());
		assertEquals("New configuration", added.getName());
		assertEquals(true, dialog.getShell().isDisposed());
	}

	/**
	 * bind is an index into the local address list, as TestHomes.addressIndex gives it, and an
	 * empty bind means all addresses.
	 */
	private static LaunchConfiguration conf(String id, String protocol, String bind, String port, boolean valid) throws Exception {
		java.util.Properties p = new java.util.Properties();
		p.setProperty("protocol", protocol);
		p.setProperty("name", id);
		p.setProperty("isValid", valid ? "1" : "0");
		p.setProperty("bindAddress", bind);
		p.setProperty("port", port);
		LaunchConfiguration c = new LaunchConfiguration(p, new File(id));
		c.setId(id);
		return c;
	}

	@Test
	public void theConflictCheckFindsTheFirstConfigurationThatSharesAnAddressAndPort() throws Exception {
		String lo = Integer.toString(TestHomes.addressIndex("127.0.0.1"));
		List confs = new java.util.ArrayList();
		confs.add(conf("a", "ipmsg", lo, "2425", true));
		confs.add(conf("b", "ipmsg", lo, "2426", true));
		confs.add(conf("c", "petax", lo, "2425", true));
		confs.add(conf("off", "ipmsg", lo, "2425", false));
		assertEquals("other ports, another protocol's fixed port, a disabled one", -1,
				services.facade().getConflictConfiguration(confs));
		confs.add(conf("same", "ipmsg", lo, "2425", true));
		// The result is the index of the second entry of the first clashing pair: same at 4
		// clashes with a at 0.
		assertEquals("the same address and port", 4, services.facade().getConflictConfiguration(confs));
		confs.remove(4);
		confs.add(conf("all", "ipmsg", "", "2425", true));
		assertEquals("all addresses after one address on that port", 4, services.facade().getConflictConfiguration(confs));
		confs.add(0, confs.remove(4));
		// With all moved to the front, a at index 1 becomes the second of the pair, so list order
		// decides which index is reported.
		assertEquals("one address after all addresses on that port", 1, services.facade().getConflictConfiguration(confs));
	}
}
