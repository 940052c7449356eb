/*
 * Splits character input into records of fields. It uses a separator character (tab by default)
 * and line ends of LF, CR or CRLF; double-quoted fields keep separators and line ends, and ""
 * inside them stands for one quote. readToken returns one field per call, then null once a record
 * is done, tracked by endOfLine. readRecord gathers fields up to that null, and readAllRecords
 * repeats until isEof. A single pushed-back character in unget lets the code look one character
 * ahead.
 */
package jp.selnolio.tools;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class SeparatedValueReader extends Reader {
	private char separator;
	private Reader r;

	/*
	 * unget値は-2(未設定)か-1..0xFFFFのいずれかを格納
	 */
	private int unget = -2;

	public SeparatedValueReader(final Reader r, final char separator) {
		this.r = r;
		this.separator = separator;
	}

	public SeparatedValueReader(final Reader r) {
		this(r, '\t');
	}

	public int read(final char[] cbuf, final int off, final int len) throws IOException {
		return -1;
	}

	public List readAllRecords() throws IOException {
		final ArrayList list = new ArrayList();
		// isEof peeks by reading and pushing back, so the character is not lost before readRecord.
		while (this.isEof() == false) {
			final String[] record = this.readRecord();
			list.add(record);
		}
		return list;
	}

	public String[] readRecord() throws IOException {
		final ArrayList list = new ArrayList();
		String col;
		for (;;) {
			col = this.readToken();
			if (col == null) {
				break;
			}
			list.add(col);
		}
		final String[] result = (String[]) list.toArray(new String[list.size()]);
		return result;
	}

	private boolean endOfLine = false;

	public String readToken() throws IOException {
		final StringBuffer sb = new StringBuffer();
		// The previous field ended the line, so this call only reports the end of the record and
		// clears the flag.
		if (this.endOfLine) {
			this.endOfLine = false;
			return null;
		}
		boolean quote = false;
		int c = this.getc();
		if (c == this.separator) {
			return "";
		}
		switch (c) {
		case -1:
			// An empty line yields one empty field: "\n" becomes the record {""}, and "a,\n"
			// becomes {"a",""}.
			this.endOfLine = true;
			return "";
		case (int) '\n':
			this.endOfLine = true;
			return "";
		case (int) '\r':
			int next = this.getc();
			if (next == (int) '\n') {
				this.endOfLine = true;
				return "";
			}
			// A lone CR ends the line; the character after it is pushed back to start the next
			// record.
			this.ungetc(next);
			this.endOfLine = true;
			return "";
		case (int) '"':
			quote = true;
			break;
		default:
			sb.append((char) c);
			break;
		}
		while (true) {
			c = this.getc();
			if (quote && c == -1) {
				/* unterminated quote */
				this.endOfLine = true;
				return sb.toString();
			}
			// Inside quotes, "" appends a single quote through the append below, so "a""b",x reads
			// as a"b and then x.
			if (quote && (c == '"')) {
				final int next = this.getc();
				if (next != (int) '"') {
					if (next != this.separator) {
						switch (next) {
						case -1:
							this.endOfLine = true;
							break;
						case (int) '\n':
							this.endOfLine = true;
							break;
						case (int) '\r':
							final int ch = this.getc();
							if (ch != (int) '\n') {
								this.ungetc(ch);
							}
							this.endOfLine = true;
							break;
						// Text after a closing quote is kept and read unquoted, so "ab"c,d gives
						// the field abc.
						default:
							sb.append((char) next);
							quote = false;
							continue;
						}
					}
					return sb.toString();
				}
			} else if (!quote) {
				if (c == this.separator) {
					return sb.toString();
				}
				if (c == (int) '\r') {
					final int ch = this.getc();
					if (ch != (int) '\n') {
						this.ungetc(ch);
					}
					this.endOfLine = true;
					return sb.toString();
				}
				if (c == (int) '\n') {
					this.endOfLine = true;
					return sb.toString();
				}
				if (c == -1) {
					this.endOfLine = true;
					return sb.toString();
				}
			}
			sb.append((char) c);
		}
	}

	private int getc() throws IOException {
		if (this.unget < -1) {
			return this.r.read();
		}
		// Hands back the pushed-back value once, then resets to -2 so the next call reads from the
		// reader again.
		final int c = this.unget;
		this.unget = -2;
		return c;
	}

	public boolean isEof() throws IOException {
		final int c = this.getc();
		this.ungetc(c);
		if (c == -1) {
			return true;
		}
		return false;
	}

	private void ungetc(final int c) {
		this.unget = c;
	}

	public void close() throws IOException {
		if (this.r != null) {
			this.r.close();
			this.r = null;
		}
	}

	public void reuse(final Reader r) throws IOException {
		// Closes the current reader before taking the new one and drops any pushed-back character.
		this.close();
		this.r = r;
		this.unget = -2;
	}
}
