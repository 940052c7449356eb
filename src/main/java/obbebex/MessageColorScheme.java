/*
 * Holds sticky-note font and three RGB colours for messages. The colours can be parsed from a
 * string array, deep-copied with duplicate, written out as XML elements, or formatted back into a
 * comma-separated colour string. Colours are three-element int arrays, and null means not set.
 */
package obbebex;

import java.io.IOException;
import java.io.Writer;

import jp.selnolio.tools.Tool;

/** メッセージのカラースキーム。 */
public class MessageColorScheme {
    
    /**
     * The font fields are only set by direct assignment; neither constructor fills them.
     */
    public String stickyFontFace = null;
    public int stickyFontSize = 0;
    public int stickyFontStyle = 0;
    /**
     * Each colour is an int array of length 3, one element per channel, or null.
     */
    public int[] stickyForeground = null;
    public int[] stickyBackground1 = null;
    public int[] stickyBackground2 = null;
    
    /** Create empty color scheme. */
    public MessageColorScheme() {
    }

    /**
     * Create color scheme by colorScheme string array.
     * @param schemeString color scheme
     * @throws IllegalArgumentException schemeStringが無効な場合。
     */
    public MessageColorScheme(final String[] schemeString) throws IllegalArgumentException {
        // At least five elements are required, yet only the first three are read as colours.
        if(schemeString.length < 5) {
            throw new IllegalArgumentException(
                new StringBuffer("Invalid scheme string:").append(schemeString).toString());
        }
        
        try {
            // Tool.parseInt24 turns each entry into an RGB array; a NumberFormatException from any
            // of them is rethrown as IllegalArgumentException with its stack trace text, and
            // colours parsed before the failure stay assigned.
            stickyForeground = Tool.parseInt24(schemeString[0]);
            stickyBackground1 = Tool.parseInt24(schemeString[1]);
            stickyBackground2 = Tool.parseInt24(schemeString[2]);
        } catch(final NumberFormatException e) {
            throw new IllegalArgumentException(
                new StringBuffer("Invalid scheme string:").append(schemeString)
                    .append("\n").append(Tool.getStackTraceString(e)).toString());
        }
    }

    /**
     * This object copy duplicated.
     * @return copied MessageColorScheme object.
     */
    public MessageColorScheme duplicate() {
        // Arrays are copied rather than shared, so editing the duplicate's colours leaves this
        // scheme unchanged.
        final MessageColorScheme result = new MessageColorScheme();
        result.stickyFontFace = this.stickyFontFace;
        result.stickyFontSize = this.stickyFontSize;
        result.stickyFontStyle = this.stickyFontStyle;
        result.stickyForeground = copyRGB(this.stickyForeground);
        result.stickyBackground1 = copyRGB(this.stickyBackground1);
        result.stickyBackground2 = copyRGB(this.stickyBackground2);
        return result;
    }

    /** RGBデータをコピー (クローン)。 */
    private static int[] copyRGB(final int[] rgb) {
        // Any array that is not exactly three long comes back as null, so duplicate drops
        // malformed colours instead of copying them.
        if(rgb == null || rgb.length != 3) {
            return null;
        }
        final int[] result = new int[3];
        System.arraycopy(rgb, 0, result, 0, 3);
        return result;
    }

    /** 色をXMLに書き出します。 */
    public void writeXml(final Writer w) throws IOException {
        // Size and style are written only together with a face, and then even when they are 0;
        // each null colour is left out of the XML.
        if(stickyFontFace != null) {
            Tool.writeElement(w, "stfontface", stickyFontFace);
            Tool.writeElement(w, "stfontsize", Integer.toString(stickyFontSize));
            Tool.writeElement(w, "stfontstyle", Integer.toString(stickyFontStyle));
        }
        if(stickyForeground != null) {
            Tool.writeColor(w, "stforeground", stickyForeground);
        }
        if(stickyBackground1 != null) {
            Tool.writeColor(w, "stbackground1", stickyBackground1);
        }
        if(stickyBackground2 != null) {
            Tool.writeColor(w, "stbackground2", stickyBackground2);
        }
    }

    /** この色スキームをcolor scheme stringにして返す。
     * @return カラースキーム 
     */
    public String toColorSchemeString() {
        final StringBuffer result = new StringBuffer(20);
        // Null colours fall back to the fixed default string passed to formatInt24, so the result
        // always has three fields; it is upper-cased at the end.
        result.append(Tool.formatInt24(stickyForeground, "000000"));
        result.append(',');
        result.append(Tool.formatInt24(stickyBackground1, "FFFFFF"));
        result.append(',');
        result.append(Tool.formatInt24(stickyBackground2, "FFFF00"));
        return result.toString().toUpperCase();
    }
}
