/*
 * Looks up text by key in a ResourceBundle and, when arguments are given, fills them into the
 * pattern with MessageFormat. The static factories load the bundle by name. If the bundle cannot
 * be found, they return a map whose every lookup reports the missing bundle instead of failing, so
 * callers always get a String back.
 */
package jp.selnolio.tools;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageMap {

	/**
	 * Marker that get(key) passes on; only this exact array, compared by identity, skips
	 * formatting, so a caller's own empty array still goes through MessageFormat.
	 */
	private static final Object[] EMPTY = new Object[0];
	private final ResourceBundle bndl;

	public MessageMap(final ResourceBundle bndl) {
		this.bndl = bndl;
	}

	public static MessageMap getMessageMap(final Class clazz) {
		return getMessageMap(clazz.getName());
	}

	public static MessageMap getMessageMap() {
		return getMessageMap("messages");
	}

	public static MessageMap getMessageMap(final String name) {
		try {
			final ResourceBundle bundle = ResourceBundle.getBundle(name);
			return new MessageMap(bundle);
		} catch (final MissingResourceException e) {
			return new MessageMap(null) {
				public String get(final String key, final Object[] args) {
					return new StringBuffer()
						.append("Resource ")
						.append('"')
						.append(name)
						.append('"')
						.append(" not found.")
						.toString();
				}
			};
		}
	}

	public String get(final String key) {
		return this.get(key, EMPTY);
	}

	public String get(final String key, final Object[] args) {
		String val;
		try {
			val = this.bndl.getString(key);
		} catch (final MissingResourceException e) {
			// A missing key yields text such as "title" not found. rather than an exception.
			return new StringBuffer("\"").append(key).append("\" not found.").toString();
		}
		if (args == EMPTY) {
			return val;
		}
		try {
			// For example the pattern "{0} items" with args {3} gives "3 items".
			return MessageFormat.format(val, args);
		} catch (final IllegalArgumentException e) {
			return new StringBuffer("Illegal format:").append(val).toString();
		}
	}
}
