/*
 * Reads the build number, version text and stage from /version.properties on the classpath the
 * first time any getter needs them, and caches them in static fields. A missing file or key yields
 * "Unknown".
 */
package jp.selnolio.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Version {

	private static String buildNumber = null;
	private static String versionText = null;
	private static String stage = null;

	public static String getBuildNumber() {
		// buildNumber alone marks whether init has run; if loading threw an IOException, all three
		// stay null and the next call tries again.
		if (buildNumber == null) {
			init();
		}
		return buildNumber;
	}

	public static int getBuildNumberAsInt() {
		try {
			return Integer.parseInt(getBuildNumber());
		} catch (final NumberFormatException e) {
			// Also covers "Unknown" and a null value, both of which give -1.
			return -1;
		}
	}

	public static String getVersionText() {
		if (buildNumber == null) {
			init();
		}
		return versionText;
	}

	public static String getStage() {
		if (buildNumber == null) {
			init();
		}
		return stage;
	}

	private static void init() {
		final String UNKNOWN = "Unknown";
		final InputStream is = Version.class.getResourceAsStream("/version.properties");
		if (is == null) {
			buildNumber = UNKNOWN;
			versionText = UNKNOWN;
			stage = UNKNOWN;
			return;
		}
		try {
			final Properties prop = new Properties();
			prop.load(is);
			buildNumber = prop.getProperty("build.number", "Unknown");
			versionText = prop.getProperty("version.text", "Unknown");
			stage = prop.getProperty("version.stage", "Unknown");
		} catch (final IOException ignore) {
			/*
			 * ignore
			 */
		} finally {
			try {
				is.close();
			} catch (final IOException ignore) {
				/*
				 * ignore
				 */
			}
		}
	}
}
