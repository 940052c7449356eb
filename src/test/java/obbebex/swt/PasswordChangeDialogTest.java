/*
 * Opens SWTPasswordChangeDialog on the default display, types into its three Text fields, presses
 * OK and checks the stored password it returns through Password. The first change starts from an
 * empty password, where the current-password field must be disabled; the second starts from the
 * result of the first.
 */
package obbebex.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

import jp.selnolio.tools.Password;

/** Changing the open password in its dialog. */
public class PasswordChangeDialogTest {

	private Display display = Display.getDefault();

	@After
	public void tearDown() {
		display.dispose();
	}

	/**
	 * Collects the shell's direct Text children in order, current, new and confirm; the array has
	 * room for three, and any that are absent stay null.
	 */
	private static Text[] fields(Shell shell) {
		org.eclipse.swt.widgets.Control[] c = shell.getChildren();
		Text[] texts = new Text[3];
		int n = 0;
		for (int i = 0; i < c.length; i++) {
			if (c[i] instanceof Text) {
				texts[n++] = (Text) c[i];
			}
		}
		return texts;
	}

	private String change(String stored, String current, String newPassword, boolean currentEnabled) {
		Shell parent = new Shell(display);
		SWTPasswordChangeDialog dialog = new SWTPasswordChangeDialog(parent, "Change Open Password");
		dialog.setPassword(stored);
		// open() returns while the dialog is still showing, which getShells()[0] then finds.
		dialog.open();
		Shell shell = parent.getShells()[0];
		Text[] texts = fields(shell);
		assertEquals(currentEnabled, texts[0].getEnabled());
		texts[0].setText(current);
		texts[1].setText(newPassword);
		texts[2].setText(newPassword);
		// OK must close the dialog; getPassword then gives the new password in its stored form.
		RunningProgram.findButton(shell, "OK").notifyListeners(SWT.Selection, new Event());
		assertTrue("OK closed the dialog", shell.isDisposed());
		parent.dispose();
		return dialog.getPassword();
	}

	@Test
	public void anEmptyPasswordIsReplacedWithoutAskingForItAndTheNewOneThenGuardsTheNext() throws Exception {
		String first = change(new Password("").getStoredPassword(), "", "pw", false);
		Password p = new Password();
		p.setStoredPassword(first);
		assertTrue(p.equals("pw"));
		assertFalse(p.isEmptyPassword());

		// Now the current field is enabled and must hold pw for the change to new to succeed.
		String second = change(first, "pw", "new", true);
		p.setStoredPassword(second);
		assertTrue(p.equals("new"));
	}
}
