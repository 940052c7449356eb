/*
 * Builds an SWTQualityFeedback form as Help > Feedback does and posts it with
 * SWTQualityFeedbackSendAction to a WebStandInProcess, which writes the posted fields to
 * received.txt. The test then checks the logged field=value lines and the Send button's state,
 * first after a post that succeeds and then after a post to the stopped server.
 */
package obbebex.swt.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import obbebex.WebStandInProcess;
import obbebex.swt.RunningProgram;
import obbebex.swt.SWTQualityFeedback;

/** The feedback form posts its fields to the stand-in feedback server. */
public class QualityFeedbackTest {

	@Test
	public void theFeedbackIsPostedOnceAndARefusedPostLetsTheUserRetry() throws Exception {
		// Display.getDefault creates the display on this thread; the finally block disposes it.
		Display display = Display.getDefault();
		File dir = Files.createTempDirectory("feedback").toFile();
		File log = new File(dir, "received.txt");
		WebStandInProcess server = new WebStandInProcess(dir, log);
		SWTQualityFeedback feedback = new SWTQualityFeedback();
		try {
			// As the main window's Help > Feedback builds it.
			feedback.initialize(true);
			feedback.setButtonText("&Send", "&Cancel");
			feedback.addElement("Comment", "", false);
			feedback.addElement("Application", "Obbebex");
			((Text) RunningProgram.find(feedback.getShell(), Text.class)).setText("works well & fast");
			Button send = RunningProgram.findButton(feedback.getShell(), "Send");

			// The log is read as soon as send returns, so the test relies on the post being
			// complete by then.
			new SWTQualityFeedbackSendAction(feedback, false).send(true);
			String posted = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			// The ampersand must come back unchanged, so the form has to encode it rather than let
			// it split the field.
			assertTrue(posted, posted.contains("Comment=works well & fast\n"));
			assertTrue(posted, posted.contains("Application=Obbebex\n"));
			assertFalse("a sent report can't be sent again", send.getEnabled());

			// With the server stopped, the second post fails, and Send must be enabled again.
			server.stop();
			new SWTQualityFeedbackSendAction(feedback, false).send(true);
			assertTrue("after a failure the user may retry", send.getEnabled());
		} finally {
			server.stop();
			feedback.getShell().dispose();
			display.dispose();
		}
	}
}
