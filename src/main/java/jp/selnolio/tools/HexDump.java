/*
 * Builds the dump row by row: each 16 bytes get an eight-digit hex offset, two hex digits per byte
 * with blanks padding a short last row, then the printable ASCII with dots for the rest.
 */
package jp.selnolio.tools;

/**
 * Formats bytes as a readable hex dump: 16 bytes a line, with the offset and the ASCII text.
 */
public class HexDump {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String dump(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer();
		for (int offset = 0; offset < data.length; offset += 16) {
			appendHex(sb, offset >> 24);
			appendHex(sb, offset >> 16);
			appendHex(sb, offset >> 8);
			appendHex(sb, offset);
			sb.append(' ');
			for (int i = 0; i < 16; i++) {
				sb.append(' ');
				if (offset + i < data.length) {
					appendHex(sb, data[offset + i]);
				} else {
					sb.append("  ");
				}
			}
			sb.append("  ");
			for (int i = 0; i < 16 && offset + i < data.length; i++) {
				int c = data[offset + i] & 0xff;
				sb.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private static void appendHex(StringBuffer sb, int b) {
		// Only the low eight bits are printed, so the offset goes out one shifted byte at a time
		// and a negative byte such as -1 still gives ff.
		sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
	}
}
