/*
 * Static helpers grouped by concern: byte-array and integer codecs, string splitting and escaping,
 * simple XML element writing, file-name sanitizing and collision-free create/move, and
 * version-dependent fallbacks. The class holds no instance state; its only shared state is set
 * once by the static initializer. That initializer reads the OS to choose the forbidden file-name
 * rules, and parses the running Java version into javaMajor/javaMinor. The version flags derived
 * from that parse then steer normalize, defaultCharset and newIOException.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tool {
	
	/**
	 * Exact names a file may not take on non-Windows systems; null under Windows, where
	 * tabooNamePattern is used instead.
	 */
	private static String[] tabooName;
	/**
	 * Case-insensitive reserved device names checked by validateFileNameWin32; non-null only in
	 * the Windows branch.
	 */
	private static Pattern tabooNamePattern;
	/**
	 * Characters escapeTabooChars turns into '_' for the current OS.
	 */
	private static char[] tabooChars;
	/**
	 * Major and minor parts of the java.version property; they must be assigned before
	 * minJavaVersion runs.
	 */
	private static int javaMajor;
	private static int javaMinor;
	
	/**
	 * Computed once at class load from javaMajor/javaMinor; true for any major above 1 and for 1.5
	 * and later.
	 */
	public static final boolean javaVersion1_5_orHigher;
	public static final boolean javaVersion1_6_orHigher;
	
	static {
		// Windows gets a reserved-name pattern, macOS adds ':' to the forbidden characters, and
		// any other OS forbids only '/'.
		if (Os.isWindows()) {
			tabooNamePattern = Pattern.compile("(^(aux|con|nul|prn)$)|(^(com|lpt)[1-9]$)", Pattern.CASE_INSENSITIVE);
			tabooName = null;
			tabooChars = new char[]{'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
		} else if (Os.isMacOSX()) {
			tabooNamePattern = null;
			tabooName = new String[]{".", ".."};
			tabooChars = new char[]{'/', ':'};
		} else {
			tabooNamePattern = null;
			tabooName = new String[]{".", ".."};
			tabooChars = new char[]{'/'};
		}
		
		// On a parse failure the version stays 0.0, which makes both version flags false and
		// selects the older fallbacks.
		int major = 0;
		int minor = 0;
		try {
			// "1.6.0_45" splits into "1", "6", ... giving major 1 and minor 6; "11.0.2" gives
			// major 11.
			String[] v = System.getProperty("java.version").split("\\.");
			major = Integer.parseInt(v[0]);
			if (v.length >= 2)
				minor = Integer.parseInt(v[1]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		javaMajor = major;
		javaMinor = minor;

		// Runs after javaMajor/javaMinor are assigned, because minJavaVersion reads those fields.
		javaVersion1_5_orHigher = minJavaVersion(1, 5);
		javaVersion1_6_orHigher = minJavaVersion(1, 6);
	}
	
	/**
	 * @return 0...start is out of range
	 */
	public static int lengthToZero(byte[] sequence, int start, int max) {
		// A start at or past the end returns 0 before the loop can index out of range.
		if (sequence.length <= start) {
			return 0;
		}
		int result;
		// Counts bytes from start until a zero byte, the array end or the max bound; bytes
		// {65,66,0} from 0 give 2.
		for (result = 0; 
			 result <= max && sequence.length > start + result && sequence[start + result] != 0; 
			 ++result);
		return result;
	}
	
	/**
	 * Compares each byte with the char's value; when there is no match it returns sequence.length,
	 * not -1.
	 */
	public static int indexOf(byte[] sequence, int start, char c) {
		for (int i = start; i < sequence.length; ++i) {
			if (sequence[i] == c) {
				return i;
			}
		}
		return sequence.length;
	}
	
	/**
	 * 先頭から順に探す
	 * @return -1...not found
	 */
	public static int indexOf(int[] array, int search, int length) {
		// Only the first length elements are searched, so a partly filled array can be passed.
		for (int i = 0; i < length; ++i) {
			if (array[i] == search) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * java.lang.String.split(String)
	 * に似た分割（正規表現は使わない）
	 */
	public static String[] split(String str, String pattern){
		// Empty parts are kept, trailing ones included: "a,,b," with "," gives "a", "", "b", "".
		// An empty str gives one empty string.
		ArrayList result = new ArrayList();
		String tmp;
		int beginIndex = 0, endIndex = 0;
		
		while (beginIndex <= str.length()) {
			endIndex = str.indexOf(pattern, beginIndex);
			if (endIndex == -1) {
				endIndex = str.length();
			}
			tmp = beginIndex != endIndex ? str.substring(beginIndex, endIndex) : "";
			result.add(tmp);
			// Moving past the whole separator means the final step sets beginIndex beyond the
			// length and ends the loop.
			beginIndex = endIndex + pattern.length();
		}
		
		return (String[])result.toArray(new String[result.size()]);
	}
	
	/**
	 * java.lang.String.split(String, int)
	 * のclose版
	 */
	public static String[] split(String str, String pattern, int max) {
		ArrayList result = new ArrayList();
		String tmp;
		int beginIndex = 0, endIndex = 0;
		
		while (beginIndex <= str.length()) {
			endIndex = str.indexOf(pattern, beginIndex);
			// With max above 0, once max-1 parts are collected the rest of str becomes the last
			// part: "a,b,c" with max 2 gives "a" and "b,c". A max of 0 or less means no limit.
			if (endIndex == -1 || (max > 0 && result.size()+1 >= max)) {
				endIndex = str.length();
			}
			tmp = beginIndex != endIndex ? str.substring(beginIndex, endIndex) : "";
			result.add(tmp);
			beginIndex = endIndex + pattern.length();
		}
		
		return (String[])result.toArray(new String[result.size()]);
	}
	
	/**
	 * java.lang.String.split(String, int)
	 * のclose版
	 */
	public static String[] split(String str, char c, int max) {
		// The array size is precomputed as separators+1, capped at max when max is positive, so no
		// list is needed.
		int len = str.length();
		int size = 1;
		for (int i = 0; i < len; ++i) if (str.charAt(i) == c) ++size;
		if (max > 0) size = Math.min(max, size);
		String[] result = new String[size];
		String tmp;
		int beginIndex = 0, endIndex;
		for (int i = 0; i < size; ++i) {
			// The last slot always takes the rest of the string, which holds any separators left
			// over after capping.
			endIndex = (i == size - 1) ? len : str.indexOf(c, beginIndex);
			tmp = beginIndex != endIndex ? str.substring(beginIndex, endIndex) : "";
			result[i] = tmp;
			beginIndex = endIndex + 1;
		}
		
		return result;
	}

	/**
	 * Each line keeps its terminator; "\r\n" counts as one break. "a\r\nb\n" gives "a\r\n", "b\n"
	 * and a final "".
	 */
	public static String[] splitLines(String str) {
		ArrayList result = new ArrayList();
		int start = 0, end = 0;
		for (int i = 0; i < str.length(); ++i) {
			switch (str.charAt(i)) {
			case '\n':
				end = i+1;
				result.add(str.substring(start, end));
				start = end;
				break;
			case '\r':
				// Swallows the '\n' of a CRLF pair so it does not produce an extra empty line.
				if (i+1 < str.length() && str.charAt(i+1) == '\n') {
					++i;
				}
				end = i+1;
				result.add(str.substring(start, end));
				start = end;
				break;
			default:
				// NOP
			}
		}
		// Whatever follows the last break, possibly empty, is always added as the final element.
		result.add(str.substring(start));
		return (String[])result.toArray(new String[result.size()]);
	}
	
	// %で区切られた10進数の文字コード列を文字列に戻す
	public static String decode(String encoded){
		// "%97%98" splits into "", "97", "98"; the empty first part is skipped and each number
		// becomes one char by its code.
		StringBuffer sb=new StringBuffer();
		String[] chars=Tool.split(encoded,'%', 0);
		for(int i=0;i<chars.length;++i){
			if(chars[i]==null || chars[i].length()==0){
				continue;//先頭の%など
			}
			sb.append(valueToChar(chars[i]));
		}
		return sb.toString();
	}
	private static char valueToChar(String charValue){
		// A part that is not a decimal number throws NumberFormatException out of decode.
		char c=(char)Integer.parseInt(charValue);
		return c;
	}
	public static void replaceAll(StringBuffer str, String from, String to) {
		// Search restarts after the inserted text, so a replacement that contains from (such as
		// "&" to "&&") is not rescanned and cannot loop forever.
		int fromIndex = 0;
		while (fromIndex != -1) {
			fromIndex = str.indexOf(from, fromIndex);
			if (fromIndex == -1) return;
			str.replace(fromIndex, fromIndex + from.length(), to);
			fromIndex += to.length();
		}
	}
	
	/**
	 * java.lang.String.replaceAll(String, String)
	 * のclose版
	 */
	public static String replaceAll(String str, String from, String to) {
		StringBuffer sb = new StringBuffer(str);
		replaceAll(sb, from, to);
		return sb.toString();
	}

	/**
	 * byte型の引数を2桁の16進数の文字列に変換する
	 */
	public static String byteToHexString(byte b){
		// Adds 256 to negative bytes to get 0..255; -1 gives "ff" and 5 gives "05", in lowercase.
		int num = b;
		if(num < 0) num += 256;
		if(num < 16){
			return new StringBuffer("0")
				.append(Integer.toHexString(num))
				.toString();
		}else{
			return Integer.toHexString(num);
		}
	}
	
	/**
	 * 16進数文字列に変換し、1桁なら先頭に0を補って
	 * 文字列バッファに書き込む
	 */
	public static void intToHexString(StringBuffer sb,int i){
		// Pads only a single digit, so 5 becomes "05" and 255 becomes "ff".
		String hex=Integer.toHexString(i);
		if(hex.length()==1)sb.append('0');
		sb.append(hex);
	}
	
	/**
	 * Reads four bytes with the first as most significant: {0x12,0x34,0x56,0x78} gives 0x12345678.
	 * It needs offset+3 within the array.
	 */
	public static int byteToIntBigEndian(byte[] in,int offset){
		int result=0;
		for(int i=offset;i<offset+4;++i){
			result<<=8;
			result+=unsignedByteToInt(in[i]);
		}
		return result;
	}
	
	/**
	 * Little-endian: the loop builds from the highest byte down, and the byte at offset is added
	 * last without a shift, so {0x12,0x34,0x56,0x78} gives 0x78563412.
	 */
	public static int byteToInt(byte[] in,int offset){
		int result=0;
		for(int i=offset+3;i>offset;--i){
			result+=unsignedByteToInt(in[i]);
			result<<=8;
		}
		result+=unsignedByteToInt(in[offset]);
		return result;
	}
	
	/**
	 * Little-endian 16-bit read: {0x34,0x12} gives 0x12 shifted to 0x1200, plus 0x34, which is
	 * 0x1234.
	 */
	public static int bytesToShort(byte[] in, int offset){
		int result=0;
		for (int i = offset + 1; i > offset; --i) {
			result+=unsignedByteToInt(in[i]);
			result<<=8;
		}
		result+=unsignedByteToInt(in[offset]);
		return result;
	}
	
	public static int unsignedByteToInt(byte b){
		// Sign correction so that -1 maps to 255 and 127 stays 127.
		int result=b;
		if(result<0)result+=256;
		return result;
	}
	
	/**
	 * 16ビット値の上位バイトと下位バイトを入れ替える
	 */
	public static int exchangeEndian(int value) {
		assert value >= 0 && value < 0x10000;
		// 0x1234 gives 0x34*0x100 | 0x12 = 0x3412; the assert limits input to 16 bits when
		// assertions are enabled.
		return ((value & 0xFF) * 0x100) | (value >>> 8);
	}
	
	/**
	 *	コロン(:)をセミコロン(;)に置き換える
	 */
	public static String escapeColon(String str){
		if(str == null)return null;
		if(str.indexOf(':') == -1){
			return str;
		}
		StringBuffer sb = new StringBuffer(str);
		replaceAll(sb, ":", ";");
		return sb.toString();
	}
	
	/**
	 *	ダブルクォーテーションで囲み、中の " は "" にする
	 *	append(out, "abc")は "abc"
	 *	append(out, "a\"b\"c")は "a""b""c"
	 *	append(out, " a \" bc ")は " a "" bc "
	 */
	public static void escapeDoubleQuotation(StringBuffer out, String value){
		// Null and empty both write a pair of quotes, so the output always holds a quoted field.
		if(value == null || value.length() == 0){
			out.append("\"\"");
			return;
		}
		out.append('"');//"
		for(int i = 0; i < value.length(); ++i){
			char c = value.charAt(i);
			switch(c){
			case '"':out.append("\"\"");break;//"
			default:out.append(c);break;
			}
		}
		out.append('"');//"
	}
	
	public static String escapeControl(byte[] buf){
		// The buffer is sized ten percent over the input, allowing for some escapes without
		// growing.
		StringBuffer sb = new StringBuffer((int)(buf.length * 1.1));
		for(int i = 0; i < buf.length; ++i){
			int v = buf[i] & 0xFF;
			// A backslash is doubled so that escaped output can be told apart from literal text.
			if(v == 0x5C){//'\'
				sb.append("\\\\");
			}else if(0x20 <= v && v <= 0x7F){
				sb.append((char)buf[i]);
			}else if(v <= 0x0F){
				sb.append("\\x0").append(Integer.toHexString(v).toUpperCase());
			}else{
				sb.append("\\x").append(Integer.toHexString(v));
			}
		}
		return sb.toString();
	}
	
	/**
	 * @param str
	 * HTMLでやるエスケープ処理をする
	 */
	public static void escape(StringBuffer str){
		for(int i=0;i<str.length();++i){
			char c=str.charAt(i);
			switch(c){
			// Edits the buffer in place; i skips past the inserted entity so that its '&' is not
			// escaped again in later passes.
			case '<':	str.replace(i,i+1,"&lt;");i+=3;break;
			case '>':	str.replace(i,i+1,"&gt;");i+=3;break;
			case '"':	str.replace(i,i+1,"&quot;");i+=5;break;
			case '\'':	str.replace(i,i+1,"&apos;");i+=5;break;//'
			case '&':	str.replace(i,i+1,"&amp;");i+=4;break;
			default:
				//NOP
			}
		}
	}
	
	public static String escape(String str){
		StringBuffer sb = new StringBuffer();
		escape(sb,str);
		return sb.toString();
	}
	
	public static void escape(StringBuffer sb,String str){
		for(int i=0;i<str.length();++i){
			char c=str.charAt(i);
			switch(c){
			case '<':	sb.append("&lt;");break;
			case '>':	sb.append("&gt;");break;
			case '"':	sb.append("&quot;");break;
			case '\'':	sb.append("&apos;");break;//'
			case '&':	sb.append("&amp;");break;
			default:
				sb.append(c);
			}
		}
	}
	
	/**
	 * @param w
	 * @param str
	 * @throws IOException
	 * HTMLでやるエスケープ処理をする
	 */
	public static void escapeXml(Writer w, String str) throws IOException {
		// A null string writes nothing, so writeElement gives an empty element for null content.
		if (str == null) return;
		for (int i = 0; i < str.length(); ++i) {
			char c = str.charAt(i);
			switch (c) {
			case '<': w.write("&lt;");   break;
			case '>': w.write("&gt;");   break;
			case '"': w.write("&quot;"); break;
			case '\'':w.write("&apos;"); break;
			case '&': w.write("&amp;");  break;
			default : w.write(c);
			}
		}
	}
	
	/**
	 * The name is written as is; only content passed through escapeXml is escaped.
	 */
	public static void writeStartElement(Writer w, String name)
		throws IOException
	{
		w.write('<');
		w.write(name);
		w.write('>');
	}
	
	public static void writeEndElement(Writer w, String name)
		throws IOException
	{
		w.write('<');
		w.write('/');
		w.write(name);
		w.write('>');
	}
	
	public static void writeElement(Writer w, String element, String content)
		throws IOException
	{
		writeStartElement(w, element);
		escapeXml(w, content);
		writeEndElement(w, element);
	}
	
	public static void writeElement(Writer w, String element, boolean content)
		throws IOException
	{
		writeStartElement(w, element);
		if (content) {
			w.write('1');
		} else {
			w.write('0');
		}
		writeEndElement(w, element);
	}
	
	/**
	 * Writes the first three values as "r,g,b" inside the element, so values needs at least three
	 * entries.
	 */
	public static void writeColor(Writer w, String element, int[] values) 
		throws IOException
	{
		writeStartElement(w, element);
		w.write(Integer.toString(values[0]));
		w.write(',');
		w.write(Integer.toString(values[1]));
		w.write(',');
		w.write(Integer.toString(values[2]));
		writeEndElement(w, element);
	}
	
	
	/**
	 * @return 空白・ピリオド・制御文字以外の最後の文字の位置。無ければ -1
	 */
	private static int lastIndexOfNonePeriodSpace(String str){
		// Scans from the end; chars at or below ' ' are treated like spaces, so "a. \t" gives 0.
		for (int i = str.length() - 1; i >= 0; --i) {
			char c = str.charAt(i);
			if (c > ' ' && c != '.' && !Character.isISOControl(c)) return i;
		}
		return -1;
	}
	
	/**
	 * WinではAUX,CON,NUL,PRN,COMn,LPTnといった予約名や、
	 * ファイルの区切り文字やコントロールコードなどの禁止文字が
	 * ファイル名として使えないので置き換える。
	 * 末尾の空白とピリオドは削除する。
	 */
	private static String validateFileNameWin32(String filename){
		// A name made only of spaces, periods and control chars becomes "_".
		int pos = lastIndexOfNonePeriodSpace(filename);
		if (pos == -1) return "_";
		String trimed;
		if (pos == filename.length()-1) {
			//末尾に空白や.がついていない
			trimed = filename;
		} else {
			trimed = filename.substring(0, pos + 1);
		}
		// The split is at the first dot, so "con.tar.gz" gives name "con" and ext "tar.gz".
		int dot = trimed.indexOf('.');
		String name, ext;
		if (dot == -1) {
			name = trimed;
			ext = null;
		} else {
			name = trimed.substring(0, dot);
			ext = trimed.substring(dot + 1);
		}
		// Uses tabooNamePattern, which only the Windows branch of the static initializer sets.
		// "con.txt " is trimmed to "con.txt" and becomes "con_.txt".
		Matcher m = tabooNamePattern.matcher(name);
		if (m.find()) { 
			name += "_";
		}
		if (ext != null) name += "." + ext;
		
		return escapeTabooChars(name);
	}

	private static String validateFileNameOther(String file){
		// 前後の空白を削除する
		String file2 = file.trim();
		for (int i = 0; i < tabooName.length; ++i) {
			if (file2.equals(tabooName[i])) {
				return file2 + "_";
			}
		}
		return escapeTabooChars(file2);
	}
	
	private static String escapeTabooChars(String name){
		StringBuffer sb =  new StringBuffer();
		for(int i = 0; i < name.length(); ++i){
			char c = name.charAt(i);
			// Every control char and every entry of tabooChars is replaced one for one with '_',
			// so the length is unchanged: "a/b" gives "a_b".
			if(!Character.isISOControl(c)){
				int n = 0;
				for (; n < tabooChars.length; ++n) {
					if (c == tabooChars[n]) break;
				}
				if (n == tabooChars.length) {
					sb.append(c);
				} else {
					sb.append('_');
				}
			}else{
				sb.append('_');
			}
		}
		return sb.toString();
	}

	public static String validateFileName(String file){
		// Os.getId() value 1 takes the Win32 rules; every other value takes validateFileNameOther,
		// which reads tabooName.
		switch(Os.getId()){
		case 1:
			return validateFileNameWin32(file);
		default:
			return validateFileNameOther(file);
		}
	}	
	
	public static String getExtention(String path){
		File f = new File(path);
		// Only the last path component is inspected; "x.tar.gz" gives ".gz" with the dot, and
		// ".bashrc" gives the whole name.
		String name = f.getName();
		int index = name.lastIndexOf('.');
		if(index != -1){
			return name.substring(index);
		}else{
			return "";
		}
	}
	
	public static File createUniqueFile(File parentDir, String filename, int retry) {
		if (!parentDir.isDirectory()) return null;
		if (filename == null || filename.length() == 0) return null;
		// The suffix goes before the last dot: for "a.txt" the attempts are "a.txt", "a(2).txt",
		// "a(3).txt".
		int index = filename.lastIndexOf('.');
		String name, ext;
		if (index != -1) {
			name = filename.substring(0, index);
			ext = filename.substring(index);
		} else {
			name = filename;
			ext = "";
		}
		for (int i = 0; i < retry; ++i) {
			File f = new File(parentDir, makeFilename(name, ext, i+1));
			try {
				// createNewFile creates only when the name is absent, so a taken name moves on to
				// the next counter.
				if (f.createNewFile()) return f;
			} catch (IOException e) {
				// An IOException stops all further attempts, unlike a name collision.
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	public static File createUniqueDierectory(File parentDir, String dirname, int retry) {
		if (!parentDir.isDirectory()) return null;
		if (dirname == null || dirname.length() == 0) return null;
		for (int i = 0; i < retry; ++i) {
			File f = new File(parentDir, makeFilename(dirname, "", i+1));
			// mkdir returning false for any reason, not only because the name exists, moves on to
			// the next number.
			if (f.mkdir()) return f;
		}
		return null;
	}

	public static File move(File from, File destDir, int retry) {
		if (!from.exists()) return null;
		if (destDir.exists() && destDir.isDirectory()) {
			String fullname = from.getName();
			int index = fullname.lastIndexOf('.');
			String name, ext;
			// Directories and names whose only dot is leading (".profile") keep the whole name, so
			// the counter is appended at the end.
			if (from.isDirectory() || index <= 0 ) {
				name = fullname;
				ext = "";
			} else {
				name = fullname.substring(0, index);
				ext = fullname.substring(index);
			}
			
			for (int i = 0; i < retry; ++i) {
				File renamed = new File(destDir, makeFilename(name, ext, i+1));
				// Every failed rename tries the next numbered name; null means the destination is
				// missing or no attempt succeeded.
				if (from.renameTo(renamed)) return renamed;
			}
		}
		return null;
	}
	
	private static String makeFilename(String name, String ext, int count) {
		StringBuffer sb = new StringBuffer(name);
		// Count 1 adds nothing, so the first attempt always uses the plain name.
		if (count >= 2) sb.append("(").append(count).append(")");
		sb.append(ext);
		
		return sb.toString();
	}
	
	
	public static String getStackTraceString(Throwable th){
		if(th == null)return "";
		StringWriter inmem = new StringWriter();
		th.printStackTrace(new PrintWriter(inmem));
		return inmem.toString();
	}
	

	/**
	 * byte配列を16進数の文字列に変換
	 */
	public static String bytesToHexString(byte[] b) {
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			int tmpb = b[i];
			// Each byte gives two uppercase digits from its high and low nibble: -1 gives 255,
			// which becomes "FF".
			tmpb = tmpb < 0 ? tmpb + 256 : tmpb; // 実際の数字を取り出す
			strbuf.append(Integer.toString((tmpb / 16), 16).toUpperCase());
			strbuf.append(Integer.toString((tmpb % 16), 16).toUpperCase());
		}
		return strbuf.toString();
	}
	
	/**
	 * 16進数の文字列を byte配列に変換
	 * @throws IllegalArgumentException 引数の文字列の長さが偶数でない場合
	 */
	public static byte[] hexStringToBytes(String src) {
		// Odd lengths are rejected first, so each substring in the loop is exactly two characters.
		if(src.length() % 2 != 0) 
			throw new IllegalArgumentException("Length of the argument src must be even.");
		byte[] b = new byte[src.length() / 2];
		for (int i = 0; i < src.length(); i += 2) {
			int buf = Integer.parseInt(src.substring(i, (i + 2 > src.length() ? src.length() : i + 2)), 16);
			// Values above 127 are wrapped to negative so the byte cast keeps the bit pattern:
			// "ff" gives -1.
			if(buf > 127) buf -= 256;
			b[i / 2] = (byte) buf;
		}
		return b;
	}
	
	public static String getQuotedText(String text, String quoteString, boolean insertNewLineToHead) {
		if (text == null || text.length() == 0) return "";
		if (quoteString == null) quoteString = "";
		StringBuffer sb = new StringBuffer();
		if (insertNewLineToHead) {
			// Inserts two platform line separators before the quoted block.
			sb.append(System.getProperty("line.separator"))
			.append(System.getProperty("line.separator"));
		}
		sb.append(quoteString);
		char prev = 0;
		for (int i = 0; i < text.length(); ++i) {
			// The quote string is added after each '\n' only when another char follows, so a
			// trailing newline leaves no dangling quote.
			if (prev == '\n') {
				// 行頭に引用文字列を付加する
				sb.append(quoteString);
			}
			char c = text.charAt(i);
			sb.append(c);
			prev = c;
		}
		// Ends with a platform separator unless the text already ends in CR or LF: "a\nb" with ">
		// " gives "> a", "> b" and a separator.
		if (prev != '\n' && prev != '\r' && prev != 0) {
			sb.append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}
	
	public static String getFirstLine(String text, int max) {
		// 先頭にある空行を無視する
		int from = 0;
		while (from < text.length() && 
				(text.charAt(from) == '\n' || text.charAt(from) == '\r')) 
		{
			++from;
		}
		if (from == text.length()) {
			// 本文がすべてのテキストが改行文字だけから成り立っていた場合
			return "";
		}
		
		// Ends the line at whichever of CR or LF comes first: "\n\nabc\r\ndef" skips two chars,
		// finds '\r' at 5, and returns "abc".
		boolean findN = false;
		int posN = text.indexOf("\n", from); if (posN != -1) findN = true;
		boolean findR = false;
		int posR = text.indexOf("\r", from); if (posR != -1) findR = true;
		int end;
		if (!findN) { end = posR; }
		else if (!findR) { end = posN; }
		else { end = (posR < posN) ? posR : posN; }
		if (end == -1) { end = text.length(); }
		// The line is then cut to at most max chars.
		if (end - from > max) end = from + max;
		return text.substring(from, end);
	}
	
	public static String head(String text, int max) {
		if (text == null) return "";
		// Trims, then collapses each run of spaces or control chars into one space, and stops once
		// max chars are produced.
		StringBuffer sb = new StringBuffer(max);
		boolean space = false;
		text = text.trim();
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			if (c == ' ' || Character.isISOControl(c)) {
				if (!space) {
					sb.append(' ');
					space = true;
				}
			} else {
				sb.append(c);
				space = false;
			}
			if (sb.length() >= max) break;
		}
		return sb.toString();
	}
	
	public static String escapeSWTToolTipText(String plain) {
		if (plain == null || plain.length() == 0) return "";
		if (plain.indexOf('&') == -1) return plain;
		// Each run of n ampersands becomes 2n+1: "&" gives "&&&" and "&&" gives "&&&&&".
		return plain.replaceAll("(&+)", "&$1$1");
	}
	public static String escapeSWTLabelText(String plain) {
		if (plain == null || plain.length() == 0) return "";
		if (plain.indexOf('&') == -1) return plain;
		// Each '&' is doubled: "a&b" gives "a&&b".
		return replaceAll(plain, "&", "&&");
	}
	
	public static int readComplete(InputStream r, byte[] buf, int length) throws IOException {
		if (buf.length < length) throw new IllegalArgumentException("buf is too short.");
		int readSize = 0;
		int added;
		do {
			// Keeps reading until length bytes arrive; at end of stream it returns the shorter
			// count read so far.
			if ((added = r.read(buf, readSize, length - readSize)) == -1) return readSize;
			readSize += added;
		} while (readSize < length);
		return readSize;
	}
	
	/**
	 * @param r
	 * @param buf
	 * @return 読み込めたバイト数
	 * @throws IOException
	 * 
	 * 新たにバッファを確保しないように、
	 * InputStreamに既存の配列を渡して完了まで読み込み
	 */
	public static int readComplete(InputStream r, byte[] buf) throws IOException {
		return readComplete(r, buf, buf.length);
	}
	
	public static boolean equals(String str1, String str2) {
		// Null-safe: two nulls are equal, and null never equals a non-null string.
		return (str1 == null) ? str2 == null : str1.equals(str2);
	}
	public static boolean equalsIgnoreCase(String str1, String str2) {
		return (str1 == null) ? str2 == null : str1.equalsIgnoreCase(str2);
	}
	
	public static int compareTo(Comparable obj1, Comparable obj2) {
		// Null sorts before any non-null value; identical references, two nulls included, give 0.
		if (obj1 == obj2) return 0;
		if (obj1 == null) return -1;
		if (obj2 == null) return 1;
		return obj1.compareTo(obj2);
	}
	
	public static int compareToIgnoreCase(String str1, String str2) {
		if (str1 == null && str2 == null) return 0;
		if (str1 == null) return -1;
		if (str2 == null) return 1;
		return str1.compareToIgnoreCase(str2);
	}
	
	public static boolean hasFlag(long value, long flag) {
		// True when any bit of flag is set, not all: 0b0101 with 0b0011 is true.
		if ( (value & flag) != 0) {
			return true;
		}
		return false;
	}
	public static boolean hasFlag(int value, int flag) {
		if ( (value & flag) != 0) {
			return true;
		}
		return false;
	}
	
	private static boolean minJavaVersion(int major, int minor) {
		// A higher major wins outright; with an equal major the minor must be at least the one
		// asked for.
		if (javaMajor > major || (javaMajor >= major && javaMinor >= minor)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String convertLineDelimiter(String src, String delimiter) {
		if (delimiter == null) return src;
		if (src == null || src.length() == 0) return src;
		
		StringBuffer sb = new StringBuffer(src);
		// CRLF is replaced first so it becomes one "\n" rather than two; "a\r\nb\rc" with "\r\n"
		// gives "a\r\nb\r\nc".
		Tool.replaceAll(sb, "\r\n", "\n");
		Tool.replaceAll(sb, "\r",   "\n");
		Tool.replaceAll(sb, "\n",   delimiter);
		
		return sb.toString();
	}
	

	/**
	 * 複数文字の改行区切りを1文字として数えたindexを求める。
	 * @param platformIndex OSの文字座標としてのindex
	 * @param textBoxText
	 * @return int
	 */
	public static int getStorableIndex(int platformIndex, String textBoxText, String delim) {
		// One-char delimiters need no change. Otherwise each delimiter starting before
		// platformIndex counts as one char: "a\r\nb" index 3 gives 2.
		if (delim.length() == 1 || platformIndex == 0) return platformIndex;
		int count = 0;
		// 読み取り中のシーク位置
		int pos = 0;
		while ((pos = textBoxText.indexOf(delim, pos)) != -1 && pos < platformIndex) {
			++count;
			pos += delim.length();
		}
		return platformIndex - count;
	}
	
	public static int getPlatformIndex(int storableIndex, String textBoxText, String delim) {
		if (delim.length() == 1 || storableIndex == 0) return storableIndex;
		int pos = 0;
		// The inverse of getStorableIndex: the bound grows as delimiters are found, so index 2 in
		// "a\r\nb" becomes 3.
		while ((pos = textBoxText.indexOf(delim, pos)) != -1 && pos < storableIndex) {
			++storableIndex;
			pos += delim.length();
		}
		return storableIndex;
	}
	
	/**
	 * Writes the most significant byte first; 0x12345678 gives 12 34 56 78 from start.
	 */
	public static void writeInt32BigEndian(byte[] bytes, int start, int value){
		bytes[start]     = (byte)((value >> 24) & 0xFF);
		bytes[start + 1] = (byte)((value >> 16) & 0xFF);
		bytes[start + 2] = (byte)((value >> 8) & 0xFF);
		bytes[start + 3] = (byte)(value & 0xFF);
	}
	
	/**
	 * Writes the low byte at start and the high byte next; bits above 16 are dropped.
	 */
	public static void writeInt16LittleEndian(byte[] bytes, int start, int value) {
		bytes[start + 1] = (byte)((value >> 8) & 0xFF);
		bytes[start] = (byte)(value & 0xFF);
	}

	public static void writeInt32LittleEndian(byte[] bytes, int start, int value) {
		bytes[start + 3] = (byte)((value >> 24) & 0xFF);
		bytes[start + 2] = (byte)((value >> 16) & 0xFF);
		bytes[start + 1] = (byte)((value >> 8) & 0xFF);
		bytes[start] = (byte)(value & 0xFF);
	}
	
	public static String normalize(CharSequence str) {
		// NFC through java.text.Normalizer on 1.6 and later; on older runtimes the call goes to
		// this package's Normalizer.
		if (javaVersion1_6_orHigher) {
			return java.text.Normalizer.normalize(str, java.text.Normalizer.Form.NFC);
		} else {
			return Normalizer.normalize(str);
		}
	}

	public static int[] parseIntArray(String str) {
		// "1,2,3" gives {1,2,3}; any part that is not an integer, such as the empty part in
		// "1,,2", makes the whole result null.
		if (str == null || str.length() == 0) return null;
		String[] numstr = Tool.split(str, ',', 0);
		if (numstr.length == 0) return null;
		try {
			int[] result = new int[numstr.length];
			for (int i = 0; i < numstr.length; ++i) {
				result[i] = Integer.parseInt(numstr[i]);
			}
			return result;
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	public static int[] parseInt24(String ffffff) 
		throws NumberFormatException
	{
		// Splits a hex string into three 8-bit parts: "FF8000" gives {255,128,0}.
		int num = Integer.parseInt(ffffff, 16);
		return new int[]{
			(num >> 16) & 0xFF,
			(num >> 8 ) & 0xFF,
			 num        & 0xFF
		};
	}

	public static String formatInt24(int[] rgb, String defaultString){
		// The reverse of parseInt24 for values up to 255: {255,128,0} gives "ff8000" in lowercase.
		if (rgb == null || rgb.length < 3) return defaultString;
		StringBuffer sb = new StringBuffer(6);
		for(int i=0;i<3;++i){
			intToHexString(sb, rgb[i]);
		}
		return sb.toString();
	}
	
	public static void dumpCharCode (StringBuffer out, String str) {
		if (str == null) {
			out.append("null");
			return;
		}
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			// Writes each char's hex code, then the char itself only when it is not a control
			// char: "A\n" gives "41 A a ".
			out.append(Integer.toHexString(c));
			out.append(' ');
			if (!Character.isISOControl(c)) {
				out.append(c).append(' ');
			}
		}
	}
	
	/**
	 * Caches the Class found by copyFromResource so Class.forName runs only on the first call.
	 */
	static Class toolClass;
	
	/**
	 * @param out
	 * @param resourcePath
	 * @throws IOException
	 * 
	 * クラスファイルと同じクラスパス内にあるリソースを、既存のOutputStreamへコピーする
	 */
	public static void copyFromResource (OutputStream out, String resourcePath) 
		throws IOException 
	{
		InputStream is = null;
		try {
			Class c = toolClass;
			if (c == null) {
				try {
					c = Class.forName("jp.selnolio.tools.Tool");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				toolClass = c;
			}
			is = c.getResourceAsStream(resourcePath);
			if (is == null) throw new IOException("No resource found:"+resourcePath);
			int b;
			// Copies one byte at a time; only the input stream is closed, and out stays open for
			// the caller.
			while ((b = is.read()) != -1) {
				out.write(b);
			}
		} finally {
			if (is != null) is.close();
		}
	}
	
	public static boolean makeDirectory(File f) {
		// Also true when the directory already existed, so callers can treat "exists as a
		// directory" as success.
		if (f.mkdirs()) { return true; }
		return f.isDirectory();
	}
	
	public static boolean isImageFile (String path) {
		if (path == null) return false;
		// Matches by extension only, case-insensitively; the file contents are not checked.
		String lower = path.toLowerCase();
		if (lower.endsWith(".png")  ||
			lower.endsWith(".jpg")  || lower.endsWith(".jpeg") ||
			lower.endsWith(".gif")  || lower.endsWith(".bmp")  ||
			lower.endsWith(".ico")
		) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String unindent(String str) {
		// Finds the longest leading run of spaces and tabs shared by every non-blank line. If any
		// non-blank line starts with another char, the string is returned unchanged.
		String[] lines = splitLines(str);
		String leading = null;
		for (int i = 0; i < lines.length; ++i) {
			if (lines[i].length() == 0) continue;
			switch (lines[i].charAt(0)) {
			case ' ':
			case '\t':
				if (leading == null) {
					Pattern pat = Pattern.compile("^[\\t\\x20]+");
					Matcher m = pat.matcher(lines[i]);
					if (m.find()) leading = m.group();
				} else {
					// Shortens the shared prefix one char at a time until this line starts with
					// it; the empty string always matches, so the loop ends.
					while (!lines[i].startsWith(leading)) {
						leading = chop(leading);
					}
				}
				break;
			case '\r':
			case '\n':
				break;
			default:
				return str;
			}
		}
		if (leading != null) {
			for (int i = 0; i < lines.length; ++i) {
				if (lines[i].length() == 0) continue;
				switch (lines[i].charAt(0)) {
				case '\r':
				case '\n':
					break;
				default:
					// Blank lines, which start with a line break, are left as they are; all others
					// lose the shared prefix.
					lines[i] = lines[i].substring(leading.length());
				}
			}
			str = "";
			for (int i = 0; i < lines.length - 1; ++i) {
				str += lines[i];
			}
			str += lines[lines.length-1];
		}
		return str;
	}
	
	public static String chop(String str){
		if(str == null || str.length() == 0){
			return str;
		}
		return str.substring(0, str.length() - 1);
	}
	
	/**
	 * 96dpiのピクセルを0.01mm単位に変換する
	 */
	public static int pixelToLogicalUnit(int px){
		// One inch is 96 px and 2540 hundredths of a mm, so 96 gives 2540; multiplying first keeps
		// precision, and 1 gives 26 after truncation.
		return 2540 * px / 96;
	}
	
	/**
	 * 96dpiのピクセルをtwip(1/1440インチ)に変換する
	 */
	public static int pixelToTwip(int px){
		// One inch is 1440 twips, so 96 px gives 1440 and 1 px gives 15.
		return 1440 * px / 96;
	}
	
	public static Set newSetFromArray(Object[] array) {
		// Duplicate elements collapse, so the set may be smaller than the array.
		Set result = new HashSet(array.length);
		for (int i = 0; i < array.length; ++i) {
			result.add(array[i]);
		}
		return result;
	}
	
	public static Charset defaultCharset() {
		if (javaVersion1_5_orHigher) {
			return Charset.defaultCharset();
		} else {
			// Before 1.5 the charset comes from the file.encoding property.
			return Charset.forName(System.getProperty("file.encoding"));
		}
	}
	
	/**
	 * 1.6未満では原因のスタックトレースをメッセージに含める
	 */
	public static IOException newIOException (String message, Throwable cause) {
		if (javaVersion1_6_orHigher) {
			return new IOException(message, cause);
		} else {
			// Without the cause constructor, the cause's stack trace text is appended to the
			// message after a newline.
			return new IOException(message + "\n" + Tool.getStackTraceString(cause));
		}
	}
}
