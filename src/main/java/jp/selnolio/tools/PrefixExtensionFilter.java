/*
 * Accepts only regular files whose name begins with the given prefix and ends with the given
 * extension.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.FileFilter;

public class PrefixExtensionFilter implements FileFilter {
	private String prefix, extension;

	public PrefixExtensionFilter(final String prefix, final String extension) {
		this.prefix = prefix;
		this.extension = extension;
	}

	public boolean accept(final File pathname) {
		if (pathname.isFile() == false) {
			return false;
		}
		// Requiring room for both keeps them from overlapping: with prefix "ab" and extension "b",
		// the name "ab" is rejected.
		final int length = this.prefix.length() + this.extension.length();
		final String name = pathname.getName();
		if (name.length() < length) {
			return false;
		}
		if (name.startsWith(this.prefix) == false) {
			return false;
		}
		if (name.endsWith(this.extension) == false) {
			return false;
		}
		return true;
	}
}
