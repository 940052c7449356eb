/*
 * Holds raw Windows metafile bytes and a mapping mode, checks the fixed 18-byte header, pulls DIB
 * images out of stretch-DIB records, and builds a new metafile around one DibImage. Sizes in the
 * header and records count 16-bit words, so each value read is doubled and each size written is
 * halved. getDibImages walks the records from byte 18 and passes each embedded bitmap to DibImage.
 * wrapDibImage goes the other way, using DibImage.getBytes in clipboard form.
 */
package jp.selnolio.graphics;

import java.util.ArrayList;
import java.util.List;

import jp.selnolio.tools.Tool;

/**
 * Windowsのメタファイル（WMF）を表すクラスです。
 */
public class WindowsMetafile {

    /**
     * META_STRETCHDIBレコードを表す定数。
     */
    private static final int META_STRETCHDIB = 0x0F43;

    private final int mapMode;

    /**
     * rawデータ。
     */
    private final byte[] bytes;

    /**
     * 指定したrawデータを表すオブジェクトを構築します。
     */
    public WindowsMetafile(byte[] bytes, int mapMode) {
        // とりあえず最低限の情報だけ保持。
        this.bytes = bytes;
        // Neither argument is checked here; isValidHeader does the checks, and getDibImages
        // expects a non-null array.
        this.mapMode = mapMode;
    }

    /**
     * このクリップボードのデータが、ファイルとしての形式としての要件を最低限満たしているかどうかを確認します。
     * 
     * @return データが有効な形式の場合はtrue。
     */
    public boolean isValidHeader() {
        // メタファイルヘッダの検証。
        if (bytes == null || bytes.length < 24) {
            return false;
        }
        // The mapping mode must be from 1 to 8; any other value fails before the data is read.
        if (!(1 <= mapMode && mapMode <= 8)) {
            return false;
        }
        // 0-1byte:データ種類コード(1、または2)
        int metafileType = Tool.bytesToShort(bytes, 0);
        if (!(metafileType == 1 || metafileType == 2)) {
            return false;
        }
        // 2-3byte:ヘッダサイズ（ワード数）。バイト数で18固定
        int headerSize = Tool.bytesToShort(bytes, 2) * 2;
        if (headerSize != 18) {
            return false;
        }
        // 4-5byte:バージョン：0X300/0X100固定
        int metafileVersion = Tool.bytesToShort(bytes, 4);
        if (!(metafileVersion == 0X300 || metafileVersion == 0X100)) {
            return false;
        }
        // 6-9byte:ファイルサイズ：実際のデータサイズ(ワード数)
        int fileSize = Tool.byteToInt(bytes, 6) * 2;
        // The size field counts words, so a valid 1000-byte metafile stores 500 here.
        if (fileSize != bytes.length) {
            return false;
        }
        // 12-15byte:最大レコードサイズ
        int maxRecordSize = Tool.byteToInt(bytes, 12) * 2;
        // The largest record must fit in what remains after the 18-byte header and a 6-byte
        // closing record.
        if (bytes.length - headerSize - 6 < maxRecordSize) {
            return false;
        }
        return true;
    }

    /**
     * このメタファイルに含まれるDIB画像のリストを返します。
     * 
     * @return META_STRETCHDIBレコードから取り出したDIB画像のリスト。
     */
    public List getDibImages() {
        List result = new ArrayList();
        int offset = 18;
        // Each pass needs room for the 6-byte record prefix. A size of zero, or one that runs past
        // the end, stops the walk; this also keeps a zero size from looping forever.
        while (offset + 6 <= bytes.length) {
            // 0-3バイト：レコードサイズ（ワード）
            int recSize = Tool.byteToInt(bytes, offset + 0) * 2;
            if (recSize <= 0 || offset + recSize > bytes.length) {
                // 不正なレコードサイズの場合は、それまでに取得できた画像だけを返す。
                break;
            }
            // A record of 28 bytes or less has no room for a bitmap after the fixed 28-byte
            // prefix, so it is skipped.
            if (recSize > 28) {
                // 4-5バイト：レコード種類
                int recType = Tool.bytesToShort(bytes, offset + 4);
                if (recType == META_STRETCHDIB) {
                    // STRETCHDIBの場合
                    // 28バイト以降はDIB形式の画像データ
                    byte[] dib = new byte[recSize - 28];
                    System.arraycopy(bytes, offset + 28, dib, 0, recSize - 28);
                    DibImage image = new DibImage(dib);
                    result.add(image);
                }
            }
            offset += recSize;
        }
        return result;
    }

    /**
     * 指定したDIB画像を挿入可能なWMFイメージとして返します。
     * 
     * @param img DIB画像。
     * @return WMFイメージ。
     */
    public static byte[] wrapDibImage(DibImage img) {
        byte[] dib = img.getBytes(true);
        // The buffer holds the header, two 10-byte records, the 28-byte prefix plus the bitmap,
        // and a 6-byte closing record; any position not written stays zero.
        byte[] wmf = new byte[18 + (5 * 4) + 28 + dib.length + 6];
        int offset = 18;
        Tool.writeInt32LittleEndian(wmf, offset + 0, 5);
        Tool.writeInt16LittleEndian(wmf, offset + 4, 0x20B);
        offset += 10;
        Tool.writeInt32LittleEndian(wmf, offset + 0, 5);
        Tool.writeInt16LittleEndian(wmf, offset + 4, 0x20C);
        // The second record carries height then width, both converted from pixels by
        // Tool.pixelToLogicalUnit.
        Tool.writeInt16LittleEndian(wmf, offset + 6, Tool.pixelToLogicalUnit(img.getHeight()));
        Tool.writeInt16LittleEndian(wmf, offset + 8, Tool.pixelToLogicalUnit(img.getWidth()));
        offset += 10;
        Tool.writeInt32LittleEndian(wmf, offset + 0, (28 + dib.length) / 2);
        Tool.writeInt16LittleEndian(wmf, offset + 4, META_STRETCHDIB);
        // Bytes 16 to 19 and 24 to 27 of this record are never written and stay zero.
        Tool.writeInt32LittleEndian(wmf, offset + 6, 0xCC0020);
        // 色の使用方法
        Tool.writeInt16LittleEndian(wmf, offset + 10, 0);
        // 元画像の高さ
        Tool.writeInt16LittleEndian(wmf, offset + 12, img.getHeight());
        // 元画像の幅
        Tool.writeInt16LittleEndian(wmf, offset + 14, img.getWidth());
        // 挿入先の高さと幅
        Tool.writeInt16LittleEndian(wmf, offset + 20, Tool.pixelToLogicalUnit(img.getHeight()));
        Tool.writeInt16LittleEndian(wmf, offset + 22, Tool.pixelToLogicalUnit(img.getWidth()));
        offset += 28;
        System.arraycopy(dib, 0, wmf, offset, dib.length);
        offset += dib.length;
        // Only the size of the closing record is written, 3 words, so its type field stays zero.
        wmf[offset] = 0x03;

        // The header is filled after the body. With a 1000-byte bitmap the file is 18 + 20 + 28 +
        // 1000 + 6 = 1072 bytes, stored as 536 words, and the largest record is (28 + 1000) / 2 =
        // 514 words.
        offset = 0;
        // 0-1バイト：ファイルの種類
        Tool.writeInt16LittleEndian(wmf, offset + 0, 0x01);
        // 2-3バイト：メタファイルヘッダの長さ
        Tool.writeInt16LittleEndian(wmf, offset + 2, 9);
        // 4-5バイト：バージョン
        Tool.writeInt16LittleEndian(wmf, offset + 4, 0x300);
        // 6-9:dataサイズ
        Tool.writeInt32LittleEndian(wmf, offset + 6, wmf.length / 2);
        // 12-15バイト：最大レコードサイズ
        Tool.writeInt32LittleEndian(wmf, offset + 12, (28 + dib.length) / 2);
        return wmf;
    }
}
