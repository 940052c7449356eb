/*
 * Serves version.properties from a temporary web root through a local HTTP server process and runs
 * CheckForUpdates for a fresh home, collecting what its listener receives. Repeated runs show that
 * a newer build is announced once and recorded as the last build number, while an older build or a
 * missing file adds no message.
 */
package obbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The update check against the stand-in update server. */
public class CheckForUpdatesTest {

	@Test
	public void aNewerBuildArrivesAsAMessageOnceAndAnOlderOneNot() throws Exception {
		File www = Files.createTempDirectory("www").toFile();
		File info = new File(www, "updates.example/obbebex/version.properties");
		TestHomes.write(info, "build.number=200\nversion.text=1.1.0\nversion.stage=Release\n");
		WebStandInProcess server = new WebStandInProcess(www, new File(www, "feedback.txt"));
		try {
			// Setting user.home before initialize makes the base read the preferences of the fresh
			// home.
			System.setProperty("user.home", TestHomes.newHome("").getPath());
			BaseMain base = new BaseMain() {};
			base.initialize();
			AppPreferences pref = base.getAppPreferences();
			final List messages = new ArrayList();
			ServerListener listener = new ServerListener() {
				public void addMember(Member member) {}
				public void deleteMember(Member member) {}
				public void updateMember(Member member) {}
				public void onMessage(Message msg) { messages.add(msg); }
				public void onOpenNotice(Message msg) {}
				public void onError(String account, Throwable error) {}
			};
			CheckForUpdates check = new CheckForUpdates(pref, listener, base.getEventBroker());

			check.run();
			assertEquals(1, messages.size());
			String body = ((Message) messages.get(0)).message;
			assertTrue(body, body.contains("1.1.0") && body.contains("200"));
			assertEquals(200, pref.getLastBuildNumberAsInt());

			check.run();
			assertEquals("the same build is announced once", 1, messages.size());

			TestHomes.write(info, "build.number=100\nversion.text=1.0.0\nversion.stage=Release\n");
			// Resetting the last build number to 0 shows that build 100 is withheld because it is
			// not newer than the running build, not because an announcement was already recorded.
			pref.setLastBuildNumber("0");
			check.run();
			assertEquals("the running build is not older", 1, messages.size());

			info.delete();
			check.run();
			assertEquals("a 404 gives nothing", 1, messages.size());
		} finally {
			server.stop();
		}
	}
}
