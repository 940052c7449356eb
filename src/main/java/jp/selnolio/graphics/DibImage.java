/*
 * Parses an uncompressed DIB into an optional 14-byte file header, a 40-byte info header, an
 * optional colour table and the remaining pixel bytes. The input is either a full BMP file or
 * clipboard data that starts at the info header. The constructor looks for the 'BM' signature to
 * pick the layout, then reads the info header to size the colour table before slicing off the rest
 * as image data. getBytes writes the parts back in the same order for either layout and builds a
 * file header when the input had none. The nested header classes keep raw bytes and read or write
 * their little-endian fields in place through byteToInt.
 */
package jp.selnolio.graphics;

/**
 * 非圧縮形式のディスクに保存されるDIB画像を表すクラスです。
 */
public class DibImage {
    // ビットマップファイルヘッダ。
    private FileHeader fileHeader;
    // 情報ヘッダ。
    private InfoHeader infoHeader;
    // パレット。
    private Pallet pallet;
    /**
     * ビットマップ画像のデータ。
     */
    byte[] imageData;

    /**
     * 指定されたバイト配列をもとにDIB画像を作成します。
     * 
     * @param bytes Windowsのクリップボードに保存された形式、またはファイル種別ヘッダを含んだBMPファイルの形式の「ディスクに保存されるDIB画像」。
     *　compressionが1，または2の場合はサポートしていません。
     */
    public DibImage(byte[] bytes) {
        // Input is treated as clipboard data when it is shorter than 54 bytes or does not start
        // with 'BM'. In that case the file header stays null and every later offset starts 14
        // bytes earlier.
        boolean fromClipboard = !hasFileHeader(bytes);
        if (!fromClipboard) {
            fileHeader = new FileHeader(bytes);
        }
        // The info header must be read first, because both the colour table size and the
        // compression setting come from its fields.
        infoHeader = new InfoHeader(bytes, fromClipboard);
        if (infoHeader.getPalletSize() > 0) {
            pallet = new Pallet(bytes, fromClipboard, infoHeader.getPalletSize());
        }
        // Pixel data starts after the 40-byte info header, the 14-byte file header when present,
        // and any colour table; the offset field read into fileHeader is not used here. For an
        // 8-bit BMP file with 256 table entries this gives 54 + 1024 = 1078.
        int offset = fromClipboard ? 40 : 54;
        if (pallet != null) {
            offset += pallet.getBytes().length;
        }
        // Everything after the colour table is kept, so when compression is 3 the 12 bytes of
        // compression settings stay at the front of imageData. The size stored in the info header
        // subtracts those 12 bytes, while imageData keeps them.
        int imageSize = bytes.length - offset;
        infoHeader.setImageDataSize(bytes.length - offset - infoHeader.getCompressionSettingSize());
        imageData = new byte[imageSize];
        System.arraycopy(bytes, offset, imageData, 0, imageSize);
    }

    /**
     * このオブジェクトを表すバイト配列を返します。
     * 
     * @param isClipboardFormat クリップボードに保存する形式の場合はtrue、それ以外の場合、つまりBMPファイルの形式の場合はfalse。
     * @return このオブジェクトを表すバイト配列。
     * @conform isClipboardFormat=false の場合、この関数で取得したバイト配列をファイルに書き込めばビットマップファイルとしてされます。
     */
    public byte[] getBytes(boolean isClipboardFormat) {

        // ヘッダー
        byte[] infoHeader = this.infoHeader.getBytes();
        // パレット
        byte[] pallet = this.pallet == null ? null : this.pallet.getBytes();
        // ビットマップファイルヘッダ(ファイル種別ヘッダ)
        byte[] fileHeader = null;
        if (!isClipboardFormat) {
            // A header from the input is reused as read; its size field was set to the input
            // length in the constructor, which equals the length reassembled here.
            if (this.fileHeader != null) {
                fileHeader = this.fileHeader.getBytes();
            } else {
                FileHeader h = new FileHeader();
                // Without an input file header, the pixel offset counts the file and info headers,
                // the colour table, and the 12 compression bytes when compression is 3. For an
                // 8-bit image with a full table and no compression this is 54 + 1024 = 1078.
                h.offset = 54 + (pallet == null ? 0 : pallet.length) + this.infoHeader.getCompressionSettingSize();
                // The total file size is the pixel offset plus imageData, less the compression
                // settings, which are counted in the offset and also held inside imageData.
                h.fileSize = h.offset + imageData.length - this.infoHeader.getCompressionSettingSize();
                fileHeader = h.getBytes();
            }
        }
        // The output length is the sum of the parts actually written, whatever the size field of
        // any file header says.
        int fileSize = 0;
        if (fileHeader != null) {
            fileSize += fileHeader.length;
        }
        fileSize += infoHeader.length;
        if (pallet != null) {
            fileSize += pallet.length;
        }
        fileSize += imageData.length;

        // バイト配列を作る
        byte[] result = new byte[fileSize];
        int pos = 0;
        if (fileHeader != null) {
            System.arraycopy(fileHeader, 0, result, 0, fileHeader.length);
            pos += fileHeader.length;
        }
        // Parts go out in file order: file header, info header, colour table, then imageData,
        // which still carries any compression settings at its front.
        System.arraycopy(infoHeader, 0, result, pos, infoHeader.length);

        pos += infoHeader.length;
        if (pallet != null) {
            System.arraycopy(pallet, 0, result, pos, pallet.length);
            pos += pallet.length;
        }
        System.arraycopy(imageData, 0, result, pos, imageData.length);
        return result;
    }

    /**
     * 画像の幅を返します。
     * 
     * @return 画像の幅。
     */
    public int getWidth() {
        // Reads the width field at offset 4 of the info header; the four bytes combine as a signed
        // 32-bit value, so a field with its top bit set comes back negative.
        return byteToInt(infoHeader.bytes, 4);
    }

    /**
     * 画像の高さを返します。
     * 
     * @return 画像の高さ。
     */
    public int getHeight() {
        // Reads the height field at offset 8 of the info header, with the same signed result as
        // getWidth.
        return byteToInt(infoHeader.bytes, 8);
    }

    /**
     * 指定したバイト配列にファイル種別ヘッダが含まれているかどうかを返します。
     */
    private static boolean hasFileHeader(byte[] bytes) {
        if (bytes == null || bytes.length < 54) {
            return false;
        }
        if (bytes[0] != 'B' || bytes[1] != 'M') {
            // BMの文字列を見つけられない場合はファイル種別ヘッダなし。
            return false;
        }
        return true;
    }

    /**
     * 指定したバイト配列をリトルエンディアンのintと見なして、それに該当するintを返します。
     */
    private static int byteToInt(byte[] bytes, int start) {
        // Builds the value from the highest byte down: each loop step adds one byte and shifts
        // left by 8, and the lowest byte is added after the loop so it is not shifted. For 01 02
        // 00 00 the result is 0x0201 = 513. Four bytes must exist from start.
        int result = 0;
        for (int i = start + 3; i > start; i--) {
            result += unsignedByteToInt(bytes[i]);
            result <<= 8;
        }
        result += unsignedByteToInt(bytes[start]);
        return result;
    }

    /**
     * 指定したbyteを符号なし値と見なして対応するintを返します。
     */
    private static int unsignedByteToInt(byte b) {
        // Java bytes are signed, so adding 256 maps -1 to 255 and -128 to 128, while 0 to 127 pass
        // through unchanged.
        int result = b;
        if (result < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * 指定したファイルデータからビットマップファイルヘッダを取得します。
     * 
     */
    private static class FileHeader {
        /**
         * ファイルサイズ。
         */
        long fileSize;
        /**
         * オフセット。
         */
        long offset;

        FileHeader() {
        }

        /**
         * Only the size and offset fields are kept; bytes 6 to 9 are not stored, so getBytes
         * writes them as zero.
         */
        FileHeader(byte[] bytes) {
            // 2-5byte:ファイルサイズ
            this.fileSize = byteToInt(bytes, 2);
            // 10-13byte:オフセット
            this.offset = byteToInt(bytes, 10);
            // ファイルの指定が実際のデータサイズと合わないときは実際のデータサイズを採用する。
            if (this.fileSize != bytes.length) {
                this.fileSize = bytes.length;
            }
        }

        byte[] getBytes() {
            // Builds the 14-byte header with the signature and both fields written low byte first.
            // Each position keeps one masked byte, so only the low 32 bits of the long fields are
            // written.
            byte[] result = new byte[14];
            result[0] = 'B';
            result[1] = 'M';
            // 2-5byte:ファイルサイズ
            result[2] = (byte) (fileSize & 0xFF);
            result[3] = (byte) ((fileSize & 0xFF00) >> 8);
            result[4] = (byte) ((fileSize & 0xFF0000) >> 16);
            result[5] = (byte) ((fileSize & 0xFF000000) >> 24);
            // 10-13byte:オフセット
            result[10] = (byte) (offset & 0xFF);
            result[11] = (byte) ((offset & 0xFF00) >> 8);
            result[12] = (byte) ((offset & 0xFF0000) >> 16);
            result[13] = (byte) ((offset & 0xFF000000) >> 24);
            return result;
        }
    }

    /**
     * 指定したファイルデータから情報ヘッダを取得します。
     */
    private static class InfoHeader {
        // 情報ヘッダ
        byte[] bytes;

        InfoHeader() {
        }

        /**
         * Copies exactly 40 bytes from offset 0 or 14; input too short for that makes
         * System.arraycopy throw IndexOutOfBoundsException.
         */
        InfoHeader(byte[] bytes, boolean isClipboardFormat) {
            int offset = isClipboardFormat ? 0 : 14;
            this.bytes = new byte[40];
            System.arraycopy(bytes, offset, this.bytes, 0, 40);
        }

        byte[] getBytes() {
            // Returns the internal array itself, so changes made by setImageDataSize show up in
            // the bytes later written out.
            return this.bytes;
        }

        /**
         * ビットカウントを取得します。
         * 
         * @return ビットカウント。
         */
        int getBitCount() {
            // Reads four bytes starting at offset 14 of the info header; getPalletSize compares
            // the result with 1, 4 and 8.
            return DibImage.byteToInt(bytes, 14);
        }

        /**
         * イメージデータのサイズを取得します。
         * 
         * @return イメージデータのサイズ。
         */
        int getImageDataSize() {
            return DibImage.byteToInt(bytes, 20);
        }

        /**
         * イメージデータのサイズを指定したサイズに変更します。
         * 
         * @param size 設定したいイメージデータのサイズ。
         */
        void setImageDataSize(int size) {
            // Writes size into the field at offset 20, low byte first, as the reverse of
            // getImageDataSize.
            bytes[20] = (byte) (size & 0xFF);
            bytes[21] = (byte) ((size & 0xFF00) >> 8);
            bytes[22] = (byte) ((size & 0xFF0000) >> 16);
            bytes[23] = (byte) ((size & 0xFF000000) >> 24);
        }

        /**
         * パレット情報を取得します。
         * 
         * @return パレット情報。
         */
        int getColorCount() {
            return DibImage.byteToInt(bytes, 32);
        }

        /**
         * パレットデータのサイズを取得します。
         * 
         * @return パレットデータのサイズ。
         */
        int getPalletSize() {
            // The colour count at offset 32 is checked first. A negative value, or one above
            // Integer.MAX_VALUE / 4, would overflow the multiplication by 4 below, so it throws
            // IllegalArgumentException.
            int usedColor = getColorCount();
            if (usedColor < 0 || usedColor > Integer.MAX_VALUE / 4) {
                throw new IllegalArgumentException("invalid color count: " + usedColor);
            }
            // A zero count means the table size follows from the bit count: 1, 4 and 8 give 2, 16
            // and 256 entries, and any other value means no table. For 8 bits with a zero count
            // the result is 256 * 4 = 1024 bytes.
            if (usedColor == 0) {
                // パレット情報の設定がない場合はBITCOUNTから判断。
                int bitCount = getBitCount();
                switch (bitCount) {
                case 1:
                    usedColor = 2;
                    break;
                case 4:
                    usedColor = 16;
                    break;
                case 8:
                    usedColor = 256;
                    break;
                default:
                    usedColor = 0;
                    break;
                }
            }
            // Each table entry takes four bytes.
            return usedColor * 4;
        }

        /**
         * 圧縮関連設定用のサイズを取得します。 圧縮設定を使っている場合は12byte、未使用の場合は0byteを返します。
         */
        int getCompressionSettingSize() {
            // Only compression value 3 reserves 12 extra bytes; every other value, including 1 and
            // 2, returns 0.
            int comp = DibImage.byteToInt(bytes, 16);
            return comp == 3 ? 12 : 0;
        }
    }

    /**
     * 指定したファイルデータからパレットを取得します。
     */
    private static class Pallet {
        // パレット
        byte[] bytes;

        Pallet() {
        }

        Pallet(byte[] bytes, boolean isClipboardFormat, int palletSize) {
            // A zero size leaves bytes null; the DibImage constructor creates a Pallet only for a
            // positive size, so it never takes this branch.
            if (palletSize == 0) {
                return;
            }
            int offset = isClipboardFormat ? 40 : 54;
            // The table starts right after the info header and must fit in the input. A colour
            // count claiming more entries than the remaining bytes throws IllegalArgumentException
            // instead of an index error.
            if (palletSize < 0 || bytes.length < offset || palletSize > bytes.length - offset) {
                throw new IllegalArgumentException("invalid pallet size: " + palletSize);
            }
            this.bytes = new byte[palletSize];
            System.arraycopy(bytes, offset, this.bytes, 0, palletSize);
        }

        byte[] getBytes() {
            return this.bytes;
        }
    }

}
