/*
 * Resolves both the application-data and the documents directory to the user's home directory from
 * the user.home property.
 */
package jp.selnolio.tools;

import java.io.File;

public class UnixDirectoryResolver extends AbstractDirectoryResolver {

	public File getApplicationData() {
		return this.getHome();
	}

	public File getMyDocuments() {
		return this.getHome();
	}

	private File getHome() {
		final String home = System.getProperty("user.home");
		return new File(home);
	}
}
