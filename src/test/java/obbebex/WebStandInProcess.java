/*
 * Launches a separate JVM running stubs/web/WebStandIn.java as an HTTP server on loopback and
 * routes this JVM's plain HTTP through it as a proxy until stop. The constructor returns only
 * after the child prints its listening line, and stop ends the child and clears the proxy
 * settings.
 */
package obbebex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Runs stubs/web/WebStandIn.java in its own JVM on a free loopback port, and points this JVM's
 * HTTP proxy at it, as start.sh does for the program.
 */
public class WebStandInProcess {

	public final int port;
	public final File feedbackLog;
	private final Process process;

	public WebStandInProcess(File www, File feedbackLog) throws IOException {
		// Port 0 lets the system choose a free port, and the socket is closed at once so the child
		// process can bind it.
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		port = s.getLocalPort();
		s.close();
		this.feedbackLog = feedbackLog;
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		process = new ProcessBuilder(new String[] {java, "stubs/web/WebStandIn.java", Integer.toString(port),
				www.getPath(), feedbackLog.getPath()}).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = r.readLine();
		if (line == null || !line.startsWith("WebStandIn listening")) {
			process.destroy();
			throw new IOException("the web stand-in did not start: " + line);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
