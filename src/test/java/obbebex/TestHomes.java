package obbebex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.file.Files;

import jp.selnolio.tools.InetAddressUtils;

/**
 * Preference folders for tests, kept on loopback: every launch configuration binds 127.0.0.1 and
 * broadcasts only to the given peer port.
 */
public class TestHomes {

	/** A new home folder whose .obbebex holds obbebex.properties with the given extra lines. */
	public static File newHome(String extraPreferences) throws IOException {
		File home = Files.createTempDirectory("obbebex-home").toFile();
		File pref = new File(home, ".obbebex");
		new File(pref, "launch").mkdirs();
		write(new File(pref, "obbebex.properties"), "app.checkForUpdates=0\napp.limitedBroadcast=0\n"
				+ "app.directedBroadcast=0\napp.broadcast=127.0.0.1\n" + extraPreferences);
		return home;
	}

	/** Appends preference lines that depend on the home folder itself. */
	public static void addPreferences(File home, String lines) throws IOException {
		Files.write(new File(home, ".obbebex/obbebex.properties").toPath(), lines.getBytes("UTF-8"),
				java.nio.file.StandardOpenOption.APPEND);
	}

	/** The index of the address in InetAddressUtils.getLocalAddresses(), which bindAddress holds. */
	public static int addressIndex(String address) throws IOException {
		InetAddress[] addrs = InetAddressUtils.getLocalAddresses();
		for (int i = 0; i < addrs.length; i++) {
			if (addrs[i].getHostAddress().equals(address)) {
				return i;
			}
		}
		throw new IOException(address + " is not a local address");
	}

	/** Writes launch/launch_<id>.properties bound to 127.0.0.1 and broadcasting to peerPort. */
	public static void writeLaunch(File home, String id, String protocol, int peerPort, String extra) throws IOException {
		writeLaunch(home, id, protocol, "127.0.0.1", "127.0.0.1:" + peerPort, extra);
	}

	/** Writes launch/launch_<id>.properties bound to the address and broadcasting only to the list. */
	public static void writeLaunch(File home, String id, String protocol, String bind, String broadcast, String extra) throws IOException {
		write(new File(home, ".obbebex/launch/launch_" + id + ".properties"), "protocol=" + protocol
				+ "\nname=" + id + "\nisValid=1\nbindAddress=" + addressIndex(bind)
				+ "\nuseDefaultBroadcast=0\nbroadcast=" + broadcast
				+ "\nlimitedBroadcast=0\ndirectedBroadcast=0\n" + extra);
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			w.write(text);
		} finally {
			w.close();
		}
	}
}
