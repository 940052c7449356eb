/*
 * Detects the running operating system once from the os.name property into a static id, which
 * setId can override and resetId re-detects; the is* checks compare against that id. Also runs a
 * system command to sleep or shut down the machine, waiting for it to exit, and parses os.version
 * into numbers.
 */
package jp.selnolio.tools;

import java.io.IOException;

public class Os {

	/**
	 * Initialised at class load; WINDOWS, MACOSX and OTHER are compile-time constants, so they are
	 * usable here despite being declared later.
	 */
	private static int os = getOperatingSystem();
	public static final int WINDOWS = 1;
	public static final int MACOSX = 2;
	public static final int OTHER = 0;

	private static int getOperatingSystem() {
		final String os = System.getProperty("os.name");
		// Substring match, e.g. "Windows 10" gives WINDOWS and "Mac OS X" gives MACOSX.
		if (os.indexOf("Windows") != -1) {
			return WINDOWS;
		}
		if (os.indexOf("Mac") != -1) {
			return MACOSX;
		}
		return OTHER;
	}

	public static void setId(final int id) {
		os = id;
	}

	public static void resetId() {
		os = getOperatingSystem();
	}

	public static int getId() {
		return os;
	}

	public static boolean isWindows() {
		return os == WINDOWS;
	}

	public static boolean isMacOSX() {
		return os == MACOSX;
	}

	public static boolean isOther() {
		return os == OTHER;
	}

	/**
	 * シャットダウンします.<br>
	 * OSによってシャットダウンメソッドは異なるため，
	 * 各OSのメソッドを公開している．<br>
	 * @param type
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void shutdown(final int type) throws IOException, InterruptedException {
		String[] command;

		// Type 0 and any value outside 1 to 4 run nothing.
		switch (type) {
		default:
		case 0:
			return;
		case 1:
			command = new String[] {System.getenv("windir") + "\\System32\\rundll32.exe",
				"powrprof.dll,SetSuspendState"};
			break;
		case 2:
			// for windows
			command = new String[] {"shutdown", "/s"};
			break;
		case 3:
			// mac suspend
			command = new String[] {"osascript", "-e", "tell application \"System Events\" to sleep"};
			break;
		case 4:
			command = new String[] {"shutdown", "-h", "now"};
			break;
		}
		final Process p = Runtime.getRuntime().exec(command);
		// Blocks the calling thread until the command process ends.
		p.waitFor();
	}

	public static int[] getOsVersion() {
		final String value = System.getProperty("os.version", "");
		final String[] vers = Tool.split(value, '.', -1);
		final int[] result = new int[vers.length];
		for (int i = 0; i < vers.length; ++i) {
			try {
				result[i] = Integer.parseInt(vers[i]);
			} catch (final NumberFormatException e) {
				// A piece that is not a plain integer, such as "7a", becomes 0, so the array keeps
				// one slot per piece.
				result[i] = 0;
			}
		}
		return result;
	}
}
