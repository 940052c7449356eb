/*
 * Reads device-independent bitmap data from the clipboard through SWT's byte-array transfer and
 * wraps it in a DibImage, and offers a static helper that turns such a DibImage into SWT
 * ImageData. Callers share one instance. The type id is a fixed constant paired with the name
 * "CF_DIB" rather than one obtained from registerType. Only reading is overridden, so writing
 * keeps the inherited byte-array behaviour.
 */
package jp.selnolio.swt.dnd;

import java.io.ByteArrayInputStream;

import jp.selnolio.graphics.DibImage;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.ImageData;

/**
 * <p>clipboard内のDIB(CF_DIB形式)の転送に使用するTransferです。</p>
 */
public class DibTransfer extends ByteArrayTransfer{
    
    /** タイプ名 **/
    private static final String[] TYPENAMES = {"CF_DIB"};
    
    /** DIB形式のタイプID */
    private static final int[] TYPEIDS = {8};
    
    /** インスタンス */
    private static DibTransfer _instance = new DibTransfer();
    
    /**
     * private constructor
     */
    private DibTransfer() {
    }
    
    /**
     * インスタンスを取得します。
     * @return インスタンス
     */
    public static DibTransfer getInstance() {
        return _instance;
    }
    
    /**
     * {@inheritDoc}
     * @see org.eclipse.swt.dnd.Transfer#getTypeIds()
     */
    protected int[] getTypeIds() {
        return TYPEIDS;
    }
    
    /**
     * {@inheritDoc}
     * @see org.eclipse.swt.dnd.Transfer#getTypeNames()
     */
    protected String[] getTypeNames() {
        return TYPENAMES;
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>nativeToJava()から{@link DibImage}を返すようにオーバーライドします。</p>
     * @see org.eclipse.swt.dnd.Transfer#nativeToJava(org.eclipse.swt.dnd.TransferData)
     */
    protected Object nativeToJava(TransferData transferData) {
        // Formats other than the one listed return null before the base class is asked to convert
        // anything.
        if (!isSupportedType(transferData)) {
            return null;
        }
        // The base class yields the raw bytes, or null when no data could be read.
        byte[] buffer = (byte[]) super.nativeToJava(transferData);
        if (buffer != null) {
            return new DibImage(buffer);
        } else {
            return null;
        }
    }
    
    /**
     * 帰ってきたDibクラスをImageDataに変換します。
     * @param dib 変換対象
     * @return 変換済みImageData
     */
    public static ImageData convertDibToImageData(DibImage dib) {
        // getBytes(false) feeds ImageData's stream constructor, which parses the bytes as an image
        // file; a null dib throws NullPointerException here.
        ByteArrayInputStream is = new ByteArrayInputStream(dib.getBytes(false));
        return new ImageData(is);
    }
}
