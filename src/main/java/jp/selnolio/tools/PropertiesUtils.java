/*
 * Static helpers that read and write typed values in a java.util.Properties, load and save a
 * properties file, and split a comma-separated value into a list of names. Every getter falls back
 * to the caller's default when the key is absent or its text does not parse.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

public class PropertiesUtils {
	
	/**
	 * Shared zero-length result that getArray returns for an absent or empty key.
	 */
	private static final String[] strings = new String[0];
	
	public static boolean getBoolean(final Properties prop, final String key, final boolean v) {
		// Properties.get looks only at this table, not at a defaults table given to the Properties
		// constructor.
		final String value = (String) prop.get(key);
		if (value == null || value.length() == 0) {
			return v;
		} else if (Character.isDigit(value.charAt(0))) {
			return !value.equals("0");
		} else if (value.equals("true")) {
			return true;
		} else if (value.equals("false")) {
			return false;
		} else {
			return v;
		}
	}

	public static void setBoolean(final Properties prop, final String key, final boolean tf) {
		// Writes "1" or "0", which getBoolean reads back through its digit branch.
		prop.setProperty(key, tf? "1": "0");
	}

	public static int getInt(final Properties prop, final String key, final int v) {
		final String value = (String) prop.get(key);
		if (value == null) {
			return v;
		}
		try {
			return Integer.parseInt(value);
		} catch (final NumberFormatException e) {
			/*
			 * The value is not a numeric.
			 */
		}
		return v;
	}
	public static void setInt(final Properties prop, final String key, final int v) {
		prop.setProperty(key, Integer.toString(v));
	}
	public static long getLong(final Properties prop, final String key, final long v) {
		final String value = (String) prop.get(key);
		if (value == null) {
			return v;
		}
		try {
			return Long.parseLong(value);
		} catch (final NumberFormatException e) {
			/*
			 * The value is not a numeric.
			 */
		}
		return v;
	}
	public static void setLong(final Properties prop, final String key, final long v) {
		prop.setProperty(key, Long.toString(v));
	}

	public static Properties getPropertiesByFile(final File file) throws IOException {
		if (file.canRead() == false) {
			// An unreadable or missing file gives null rather than an exception.
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			final Properties prop = new Properties();
			prop.load(in);
			return prop;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
	
	public static void saveProperties(final File file, final Properties prop, final String comments) throws IOException {
		FileOutputStream fo = null;
		try {
			// Replaces any existing file content.
			fo = new FileOutputStream(file);
			prop.store(fo, comments);
		} finally {
			if (fo != null) {
				fo.close();
			}
		}
	}

	public static String[] getArray(final Properties prop, final String key, final boolean dup) {
		final String value = prop.getProperty(key, "");
		if (value.length() == 0) {
			return strings;
		}
		final String[] confIds = Tool.split(value, ',', 0);
		// With dup false, a set drops repeats and keeps the first occurrence in order.
		final HashSet set = dup? null: new HashSet();
		final ArrayList result = new ArrayList(confIds.length);
		for (int i = 0; i < confIds.length; ++i) {
			// Entries are trimmed and blanks skipped: "a, b,,a" gives {"a","b"} without dup and
			// {"a","b","a"} with it.
			confIds[i] = confIds[i].trim();
			if (confIds[i].length() == 0) {
				continue;
			}
			final boolean notExists = dup? true: set.add(confIds[i]);
			if (notExists) {
				result.add(confIds[i]);
			}
		}
		if (set != null) {
			set.clear();
		}
		return (String[]) result.toArray(new String[result.size()]);
	}
}
