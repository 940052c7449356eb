/*
 * Places application data and documents in folders named "Application Data" and "My Documents"
 * under the user.home directory.
 */
package jp.selnolio.tools;

import java.io.File;

public class WindowsDirectoryResolver extends AbstractDirectoryResolver {
	
	public File getApplicationData() {
		final String home = System.getProperty("user.home");
		return new File(home, "Application Data");
	}
	
	public File getMyDocuments() {
		final String home = System.getProperty("user.home");
		return new File(home, "My Documents");
	}
	
	/**
	 * Prints the application-data, documents and program directories, one per line.
	 */
	public static void main(final String[] args) {
		final WindowsDirectoryResolver r = new WindowsDirectoryResolver();
		System.out.println(r.getApplicationData());
		System.out.println(r.getMyDocuments());
		System.out.println(r.getProgramDirectory());
	}
}
