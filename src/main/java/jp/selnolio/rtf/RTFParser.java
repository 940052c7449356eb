/*
 * Converts an RTF byte stream into plain text plus a list of embedded pictures. parse() reads one
 * byte at a time through getc/ungetc, which share a one-slot pushback buffer. Each control word is
 * looked up in METHOD_MAP and run by reflection. A stack of RTFState objects gives each brace
 * group a copy of its parent's settings. Bytes from \'hh escapes wait in byteList until appendText
 * or the end of parse() decodes them with the current group's charset. Call parse() first, then
 * read the result with getText() and getPictureList().
 */
package jp.selnolio.rtf;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.selnolio.tools.ByteList;
import jp.selnolio.tools.Tool;

public class RTFParser {
    /**
     * Each character here is a control symbol that forms a complete key by itself after a
     * backslash. readControl returns its index into SYMBOLS_ARRAY.
     */
    private static final String SYMBOLS = "'*-:\\_{|}~";
    /**
     * One-character strings, filled in the static block, so that readControl returns keys that
     * equal the METHOD_MAP keys.
     */
    private static final String[] SYMBOLS_ARRAY = new String[SYMBOLS.length()];
    private final String EOL;
    private static final int EOF = -1;
    /**
     * -2 means the buffer is empty. It cannot be -1, because EOF itself can be pushed back and
     * read again.
     */
    private int buffer = -2; // 読み戻し用バッファ
    private StringBuffer text = new StringBuffer();
    /**
     * Raw bytes from \'hh escapes, kept until the charset is known at flush time. This lets
     * multibyte sequences decode as a whole.
     */
    private ByteList byteList = new ByteList();
    private InputStream in;
    /**
     * Set by \* and cleared only when an unknown control word consumes it, or by doWord_shppict.
     */
    private boolean ignorable;
    /**
     * The state of the innermost group is at the head. The constructor pushes the base state,
     * which must never be popped.
     */
    private LinkedList stack = new LinkedList();

    /**
     * Maps a control key (a symbol such as "'" or a word such as "par") to a no-argument Method of
     * this class.
     */
    private static final HashMap METHOD_MAP = new HashMap();
    /**
     * A null parameter-type array looks up the no-argument overload. A missing name throws
     * NoSuchMethodException, which the static block turns into a failed class initialisation.
     */
    private static void registerMethod(String id, String methodName)
        throws NoSuchMethodException {
        Class c = parserClass;
        if (c == null) {
            try {
                c = Class.forName("jp.selnolio.rtf.RTFParser");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            parserClass = c;
        }
        Method method = c.getDeclaredMethod(methodName, null);
        METHOD_MAP.put(id, method);
    }

    /**
     * eol is the string appended for \par and \row. CR and LF in the input are dropped by parse().
     */
    public RTFParser(InputStream in, String eol) {
        this.in = in;
        EOL = eol;
        RTFState state = new RTFState();
        stack.addFirst(state);
    }

    private void invokeAction(String id)
        throws IOException {
        Method method = (Method) METHOD_MAP.get(id);
        if (method == null) {
            // After \*, an unknown destination word causes its whole group to be skipped up to its
            // closing brace.
            if (ignorable) {
                skipGroup();
                ignorable = false;
            } else {
                // ignore control word.
                // 一応、パラメータを読み飛ばす
                readParameter(true, 0);
            }
            return;
        }
        try {
            // どのメソッドも引数を持たない
            method.invoke(this, null);
        } catch (Exception e) {
            throw Tool.newIOException("Invoke failed.", e);
        }
    }

    /**
     * RTF データのparseを行う。
     */
    public void parse()
        throws IOException {
        // The input is split into control sequences, group braces, and plain bytes. Braces must
        // balance: an extra '}' removes the base state, and the next peek() throws
        // NoSuchElementException.
        loop:
            while (true) {
                int c = getc();
                switch (c) {
                    case EOF:
                        break loop;
                    // NULと改行は読み飛ばす
                    case 0:
                    // Line breaks in RTF source are not text. Output line breaks come only from
                    // \par and \row.
                    case 0x0d:
                    case 0x0a:
                        continue;
                    case '\\': {
                        String key = readControl();
                        invokeAction(key);
                        continue;
                    }
                    case '{':
                        push();
                        continue;
                    case '}':
                        // skipGroup pushes back the closing '}', so it arrives here and pops the
                        // skipped group's state too.
                        pop();
                        continue;
                    default:
                        parseText(c);
                }
            }
        // Decodes any \'hh bytes still pending at EOF.
        flushByteList();
    }

    /**
     * Chooses how parseText reads a plain byte. TEXT_IGNORE is used while doWord_u skips its
     * fallback characters.
     */
    private static final int TEXT_NORMAL = 0;
    private static final int TEXT_BIN = 1;
    private static final int TEXT_HEX = 2;
    private static final int TEXT_IGNORE = 3;

    /**
     * Where decoded bytes go: the text byteList, nowhere, or the data of the latest picture.
     */
    private static final int DESTINATION_TEXT = 0;
    private static final int DESTINATION_SKIP = 1;
    private static final int DESTINATION_PICT = 2;

    /**
     * In TEXT_NORMAL the byte value becomes a char directly, with no charset. In TEXT_HEX, c is
     * the first hex digit. It is pushed back so readHex can read it as part of a two-digit pair,
     * for example "4f" gives 0x4F.
     */
    private void parseText(int c)
        throws IOException {
        switch (peek().textState) {
            case TEXT_NORMAL:
                // このテキストを追加するのはdestinationがSKIPでないときのみ
                if (peek().destination == DESTINATION_SKIP) {

                } else {
                    appendText((char) c);
                }
                break;
            case TEXT_HEX:
                ungetc(c);
                int hex = readHex();
                if (hex == -1) {
                    throw new IOException("Unexpected EOF.");
                }
                addByteToDestination(hex);
                break;
            case TEXT_BIN:
                addByteToDestination(c);
                break;
        }
    }

    private void addByteToDestination(int b) {
        switch (peek().destination) {
            case DESTINATION_SKIP:
                break;
            case DESTINATION_TEXT:
                byteList.add((byte) b);
                break;
            // Appends to the most recently added picture. doWord_pict ensures one exists before
            // this state is set.
            case DESTINATION_PICT:
                peekPicture().data.add((byte) b);
                break;
            default:
                // impossible
                break;
        }
    }

    private void push() {
        RTFState next = new RTFState(peek());
        stack.addFirst(next);
    }

    private void pop() {
        stack.removeFirst();
    }

    /**
     * Pending bytes are flushed first so the output order matches the input order, for example
     * \'82\'a0 followed by a literal char.
     */
    private void appendText(String str) {
        if (!byteList.isEmpty()) {
            flushByteList();
        }
        text.append(str);
    }

    private void appendText(char c) {
        if (!byteList.isEmpty()) {
            flushByteList();
        }
        text.append(c);
    }

    private void flushByteList() {
        if (!byteList.isEmpty()) {
            // Uses the charset of the group current at flush time. doWord_ansicpg flushes before
            // changing it, so earlier bytes keep the old charset.
            String s = byteList.toString(peek().cs);
            byteList.clear();
            text.append(s);
        }
    }

    private static boolean isdigit(int c) {
        if ('0' <= c && c <= '9') {
            return true;
        }
        return false;
    }

    /**
     * Returns the symbol as a one-char key, such as "'" for \'e9, or the run of ASCII letters,
     * such as "par" for \par12. The parameter is left unread for the handler.
     */
    private String readControl()
        throws IOException {
        int c = getc();
        // single character control word
        int n = indexOfSymbol(c);
        if (n != -1) {
            return SYMBOLS_ARRAY[n];
        }
        // A non-symbol character is pushed back and read again as the first letter of the word.
        ungetc(c);
        // control word
        StringBuffer sb = new StringBuffer();
        while (true) {
            c = getc();
            if (c == EOF) {
                // commandが終わる前にEOFになれば、ただ終わる
                break;
            }
            if (isControlWord(c)) {
                sb.append((char) c);
                continue;
            } else {
                ungetc(c);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Reads an optional '-' followed by digits. One trailing space is consumed as the delimiter
     * when skipBlank is set, and any other terminator is pushed back. With no number present,
     * defaultValue is returned. For example, "12 x" gives 12 and leaves "x" next, while a lone "-"
     * or an int overflow makes parseInt fail and also gives defaultValue.
     */
    private int readParameter(boolean skipBlank, int defaultValue)
        throws IOException {
        int c = getc();
        if (c != '-' && !isdigit(c)) {
            if (!skipBlank || c != ' ') {
                ungetc(c);
            }
            return defaultValue;
        }
        // The capacity fits a sign plus the ten digits of an int.
        StringBuffer sb = new StringBuffer(11);
        sb.append((char) c);
        while (true) {
            c = getc();
            if (c == EOF || !isdigit(c)) {
                if (c != EOF && (!skipBlank || c != ' ')) {
                    ungetc(c);
                }
                try {
                    return Integer.parseInt(sb.toString());
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
            sb.append((char) c);

        }
        // not reached
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-hex digit, and this method does not
     * catch it.
     */
    private int readHex()
        throws IOException {
        int c;
        {
            c = getc();
            // Two hex digits are read, skipping a line break between them; EOF on either returns -1.
            if (c == EOF) return -1;
            char[] buf = new char[2];
            buf[0] = (char) c;
            do { c = getc(); } while (c == 0x0d || c == 0x0a);
            if (c == EOF) return -1;
            buf[1] = (char) c;
            String s = new String(buf);
            return Integer.parseInt(s, 16);
        }
    }

    /**
     * グループ終端の"&#125;"まで読み飛ばし、その"&#125;"は読み戻す。
     */
    private void skipGroup()
        throws IOException {
        // Depth starts at 1 because the opening '{' was already read. For example, after
        // "{\fonttbl" the input "{\f0 A;}}" goes 2, 1, 0, and stops at the last brace.
        int cur = 1;
        while (true) {
            int c = getc();
            switch (c) {
                case EOF:
                    // 終端のないままデータが終わった
                    return;
                case '{':
                    cur++;
                    break;
                // The escaped character is consumed, so \{ and \} do not change the depth.
                case '\\':
                    getc(); // for esc sequence.
                    break;
                case '}':
                    cur--;
                    if (cur <= 0) {
                        // 最外の終端
                        ungetc(c);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        // not reached.
    }

    /**
     * Returns the pushed-back value if there is one, otherwise the next byte from the stream, or
     * -1 at EOF.
     */
    private int getc()
        throws IOException {
        if (buffer == -2) {
            return in.read();
        } else {
            int ret = buffer;
            buffer = -2;
            return ret;
        }
    }

    /**
     * Holds only one character. A second pushback before a read throws IOException.
     */
    private void ungetc(int c)
        throws IOException {
        if (buffer != -2) {
            throw new IOException("Already ungotten. old=" + buffer + ", new=" + c);
        }
        buffer = c;
    }

    private static boolean isControlWord(int c) {
        if (('a' <= c && c <= 'z') ||
            ('A' <= c && c <= 'Z')) {
            return true;
        }
        return false;
    }

    private static int indexOfSymbol(int c) {
        return SYMBOLS.indexOf(c);
    }

    /**
     * Decodes the two hex digits into one pending byte. The byte is dropped while doWord_u is
     * skipping fallback characters.
     */
    void doSymbol_quote()
        throws IOException {
        int x = readHex();
        if (x != -1) {
            if (peek().textState != TEXT_IGNORE) {
                byteList.add((byte) x);
            }
        }
    }

    void doSymbol_aster() {
        // 次のコマンドを読んで、無視できればそのグループをすべて無視する。
        ignorable = true;
    }

    void doSymbol_minus() {
        // optional hyphen
        appendText('\u00AD');
    }

    /**
     * Reads past the rest of the enclosing group. Its '}' is then popped by parse().
     */
    void doSymbol_colon()
        throws IOException {
        skipGroup();
    }

    /**
     * An escaped backslash or brace is literal text, not syntax.
     */
    void doSymbol_backslash() {
        appendText('\\');
    }

    void doSymbol_underbar() {
        // non-breaking hyphen.
        appendText('\u2011');
    }

    void doSymbol_leftbrace() {
        appendText('{');
    }

    void doSymbol_pipe()
        throws IOException {
        // formula character
        skipGroup();
    }

    void doSymbol_rightbrace() {
        appendText('}');
    }

    void doSymbol_tilde() {
        // &nbsp;
        appendText('\u00A0');
    }

    /**
     * A missing version number defaults to 1, so only 1 is accepted.
     */
    void doWord_rtf()
        throws IOException {
        int rtfver = readParameter(true, 1);
        if (rtfver != 1) {
            throw new IOException("Unsupported version.");
        }
    }

    /**
     * Maps a code page number to a Java charset name, for example 932 to "windows-31j". 0 and
     * unlisted numbers use the file.encoding system property.
     */
    void doWord_ansicpg()
        throws IOException {
        flushByteList();
        int p = readParameter(true, 0);
        String cs = null;
        switch (p) {
            // system
            case 0:
                cs = System.getProperty("file.encoding");
                break;
            case 10000: cs = "x-MacRoman"; break;
            case 10004: cs = "x-MacArabic"; break;
            case 10005: cs = "x-MacHebrew"; break;
            case 10006: cs = "x-MacGreek"; break;
            case 10007: cs = "x-MacCyrillic"; break;
            case 10029: cs = "x-MacCentralEurope"; break;
            case 10081: cs = "x-MacTurkish"; break;
            case 437: cs = "IBM437"; break;
            case 708: case 709: case 710: case 711: case 720: cs = "windows-1256"; break;
            case 819: cs = "ISO-8859-1"; break;
            case 850: cs = "IBM00858"; break;
            case 852: cs = "IBM852"; break;
            case 860: cs = "IBM860"; break;
            case 862: cs = "IBM862"; break;
            case 863: cs = "IBM863"; break;
            case 864: cs = "IBM864"; break;
            case 865: cs = "IBM865"; break;
            case 866: cs = "IBM866"; break;
            case 874: cs = "x-windows-874"; break;
            case 932: cs = "windows-31j"; break;
            case 936: cs = "x-mswin-936"; break;
            case 949: cs = "x-windows-949"; break;
            case 950: cs = "x-windows-950"; break;
            case 1250: cs = "windows-1250"; break;
            case 1251: cs = "windows-1251"; break;
            case 1252: cs = "windows-1252"; break;
            case 1253: cs = "windows-1253"; break;
            case 1254: cs = "windows-1254"; break;
            case 1255: cs = "windows-1255"; break;
            case 1256: cs = "windows-1256"; break;
            case 1257: cs = "windows-1257"; break;
            case 1258: cs = "windows-1258"; break;
            case 1361: cs = "x-Johab"; break;
            case 10001: cs = "windows-31j"; break;
            default:
                cs = System.getProperty("file.encoding");
        }
        // An unsupported or illegal name falls back to Tool.defaultCharset() instead of failing
        // the parse.
        try {
            peek().cs = Charset.forName(cs);
        } catch (Exception e) {
            peek().cs = Tool.defaultCharset();
        }
    }

    void doWord_uc()
        throws IOException {
        int c = readParameter(true, 1);
        peek().uc = c;
    }

    private RTFState peek() {
        return (RTFState) stack.getFirst();
    }

    void doWord_u()
        throws IOException {
        int c = readParameter(true, ' ');
        appendText((char) c);

        // peek()->uc分の文字を読み飛ばす
        int uc = peek().uc;
        // TEXT_IGNORE makes doSymbol_quote drop its byte, so \'hh counts as one skipped character
        // and adds nothing.
        int oldState = peek().textState;
        peek().textState = TEXT_IGNORE;

        for (int i = 0; i < uc; i++) {
            c = getc();
            switch (c) {
                // A control sequence among the fallbacks is read and run as a unit, counting as
                // one character. Plain bytes, including braces, are simply discarded.
                case '\\':
                    String key = readControl();
                    invokeAction(key);
                    break;
            }
        }
        peek().textState = oldState;
    }

    /**
     * The parameter read also consumes the space after the word. The same applies to \row and
     * \par.
     */
    void doWord_cell()
        throws IOException {
        appendText('\t');
        // skip one parameter
        readParameter(true, 0);
    }

    void doWord_row()
        throws IOException {
        appendText(EOL);
        // skip one parameter
        readParameter(true, 0);
    }

    void doWord_par()
        throws IOException {
        appendText(EOL);
        // skip one parameter
        readParameter(true, 0);
    }

    /**
     * Only takes effect inside \shppict or \nonshppict. If the tag equals the latest picture's
     * stored bliptag, the rest of the group is skipped. Otherwise the tag is recorded. A missing
     * number reads as Integer.MIN_VALUE.
     */
    void doWord_bliptag()
        throws IOException {
        if (peek().shppict == 0) {
            return;
        }
        RTFPicture pict = peekPicture();
        if (pict != null) {
            int blip = readParameter(true, Integer.MIN_VALUE);
            if (pict.bliptag == blip) {
                skipGroup();
            } else {
                pict.bliptag = blip;
            }
        }
    }

    /**
     * Marks the group as the preferred picture form and adds a picture with a U+FFFC placeholder
     * in the text.
     */
    void doWord_shppict() {
        // shppict is understood, so the group is not skipped
        ignorable = false;
        peek().shppict = shppict;
        addPicture(shppict);
    }

    /**
     * Records a picture entry with no placeholder character in the text.
     */
    void doWord_nonshppict() {
        peek().shppict = nonshppict;
        addPicture(nonshppict);
    }

    /**
     * Following bytes are read as hex pairs into picture data. Outside \shppict and \nonshppict, a
     * standalone picture is added here.
     */
    void doWord_pict() {
        peek().textState = TEXT_HEX;
        peek().destination = DESTINATION_PICT;
        if (peek().shppict == 0) {
            addPicture(0);
        }
    }

    private void addPicture(int t) {
        flushByteList();
        RTFPicture pict = new RTFPicture();
        // Flushed first, so position is the exact text index where the U+FFFC placeholder goes.
        pict.position = text.length();
        if (t != nonshppict) {
            text.append('\uFFFC');
        }
        pict.shppict = t;
        pictureList.add(pict);
    }

    void doWord_emfblip() {
        setPictType(PICT_TYPE_EMF);
    }

    void doWord_pngblip() {
        setPictType(PICT_TYPE_PNG);
    }

    void doWord_jpegblip() {
        setPictType(PICT_TYPE_JPEG);
    }

    void doWord_macpict() {
        setPictType(PICT_TYPE_MAC);
    }

    void doWord_wmetafile()
        throws IOException {
        // The \wmetafile parameter is added to the base, for example \wmetafile8 gives 5 + 8 = 13.
        setPictType(PICT_TYPE_WMF + readParameter(true, 0));
    }

    private void setPictType(int type) {
        RTFPicture pict = peekPicture();
        if (pict != null) {
            pict.pictType = type;
        }
    }

    ArrayList pictureList = new ArrayList();

    /**
     * position is the text index of the picture, shppict is 0, shppict or nonshppict, pictType is
     * one of the PICT_TYPE values, and data holds the decoded bytes.
     */
    public static class RTFPicture {
        public int position;
        public int shppict;
        public int pictType;
        public int bliptag;
        public ByteList data = new ByteList();
    }

    /**
     * These values run 1 through 5. WMF is last because its parameter is added to it.
     */
    public static final int PICT_TYPE_EMF = 1;
    public static final int PICT_TYPE_PNG = PICT_TYPE_EMF + 1;
    public static final int PICT_TYPE_JPEG = PICT_TYPE_PNG + 1;
    public static final int PICT_TYPE_MAC = PICT_TYPE_JPEG + 1;
    public static final int PICT_TYPE_WMF = PICT_TYPE_MAC + 1;

    private static final int shppict = 1;
    private static final int nonshppict = 2;

    static class RTFState {
        public RTFState() { }
        /**
         * Copies every field, so a new group inherits all the settings of its parent.
         */
        public RTFState(RTFState copy) {
            uc = copy.uc;
            ansicpg = copy.ansicpg;
            cs = copy.cs;
            destination = copy.destination;
            textState = copy.textState;
            shppict = copy.shppict;
        }
        // uc
        int uc = 1;
        int ansicpg;
        // ansicpg
        Charset cs = Tool.defaultCharset();
        // destination
        int destination = DESTINATION_TEXT;
        // binary or ignore
        int textState = TEXT_NORMAL;
        // shppict
        int shppict; // 0はshppictでもnonshppictでもない
    }

    /**
     * Returns the last added picture, or null before any has been added.
     */
    private RTFPicture peekPicture() {
        if (pictureList.isEmpty()) {
            return null;
        } else {
            return (RTFPicture) pictureList.get(pictureList.size() - 1);
        }
    }

    /**
     * Cached by registerMethod and reused by the static block for the doWord_ scan.
     */
    static Class parserClass;

    static {
	for (int i = 0; i < SYMBOLS.length(); i++) {
	    SYMBOLS_ARRAY[i] = (SYMBOLS.charAt(i) + "");
	}
        // The symbols and whole-group destinations are registered explicitly. skipGroup is mapped
        // for words whose content is dropped, such as fonttbl.
        try {
            registerMethod("'",         "doSymbol_quote");
            registerMethod("*",         "doSymbol_aster");
            registerMethod("-",         "doSymbol_minus");
            registerMethod(":",         "doSymbol_colon");
            registerMethod("\\",        "doSymbol_backslash");
            registerMethod("_",         "doSymbol_underbar");
            registerMethod("{",         "doSymbol_leftbrace");
            registerMethod("|",         "doSymbol_pipe");
            registerMethod("}",         "doSymbol_rightbrace");
            registerMethod("~",         "doSymbol_tilde");
            registerMethod("colortbl",  "skipGroup");
            registerMethod("fonttbl",   "skipGroup");
            registerMethod("stylesheet", "skipGroup");
            registerMethod("info",      "skipGroup");
            registerMethod("footnote",  "skipGroup");
            registerMethod("header",    "skipGroup");
            registerMethod("footer",    "skipGroup");
        } catch (SecurityException e) {
            throw e;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        Class c = parserClass;
        if (c == null) {
            try {
                c = Class.forName("jp.selnolio.rtf.RTFParser");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            parserClass = c;
        }
        // doWord_xxx は制御語 xxx に対応する
        Method[] methods = c.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().startsWith("doWord_")) {
                // Strips the 7-character "doWord_" prefix, so doWord_par is called for the control
                // word \par.
                METHOD_MAP.put(methods[i].getName().substring(7), methods[i]);
            }
        }
    }

    public String getText() {
        return text.toString();
    }

    /**
     * Returns the parser's own list, which holds RTFPicture entries in the order they were found.
     */
    public List getPictureList() {
        return pictureList;
    }
}
