package obbebex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * PetarouX and Petarou use fixed ports, so their two peers need two addresses. Each case runs
 * TwoPeersMain in a network namespace of its own (unshare, as root) with 127.0.0.2 added to lo.
 */
public class PetarouProtocolsTest {

	private static String runTwoPeers(String protocol) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		String script = "ip link set lo up && ip addr add 127.0.0.2/8 dev lo && exec \"" + java + "\" -cp \""
				+ System.getProperty("java.class.path") + "\" obbebex.TwoPeersMain " + protocol;
		Process p = new ProcessBuilder(new String[] {"unshare", "-n", "sh", "-c", script}).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			out.write(b, 0, n);
		}
		String log = out.toString("UTF-8");
		assertEquals(log, 0, p.waitFor());
		return log;
	}

	@Test
	public void petarouXPeersFindEachOtherAndExchangeAMessage() throws Exception {
		runTwoPeers("petax");
	}

	@Test
	public void petarouPeersExchangeAMessageAndItsOpenNoticeWhileAnotherConnectionStaysSilent() throws Exception {
		String log = runTwoPeers("peta");
		assertEquals(true, log.contains("alice got the open notice: true"));
	}
}
