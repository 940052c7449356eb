/*
 * Carries a single int value between drag-and-drop source and target inside the application, under
 * one custom MIME-style type name. Writing packs an Integer into a four-byte array with Tool
 * before the byte-array base class sends it; reading accepts only payloads of exactly four bytes
 * and unpacks them back into an Integer. TextUndoCommand.hashCodeAsInteger is documented as
 * producing the value sent this way. Callers share one instance.
 */
package jp.selnolio.swt.dnd;

import jp.selnolio.tools.Tool;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * <p>同アプリ間でのDnDで使用するTransferです。</p>
 */
public class PrivateDataTransfer extends ByteArrayTransfer {
    
    /**
     * TypeIDs。
     */
    private static final int[] typeIds = new int[] {
        registerType("application/x-obbebex-internal")
    };
    
    /**
     * TypeNames。
     */
    private static final String[] typeNames = new String[] {
        "application/x-obbebex-internal"
    };
    
    /**
     * インスタンス
     */
    private static final PrivateDataTransfer instance = new PrivateDataTransfer();
    
    /**
     * {@inheritDoc}
     * @see org.eclipse.swt.dnd.Transfer#getTypeIds()
     */
    protected int[] getTypeIds() {
        return typeIds;
    }
    
    /**
     * {@inheritDoc}
     * @see org.eclipse.swt.dnd.Transfer#getTypeNames()
     */
    protected String[] getTypeNames() {
        return typeNames;
    }
    
    /**
     * インスタンスを取得します。
     * @return インスタンス
     */
    public static PrivateDataTransfer getInstance() {
        return instance;
    }
    
    /**
     * {@inheritDoc}
     * @see org.eclipse.swt.dnd.ByteArrayTransfer#javaToNative(java.lang.Object, org.eclipse.swt.dnd.TransferData)
     */
    protected void javaToNative(Object object, TransferData transferData) {
        // Only Integer objects are accepted; any other type fails with ClassCastException.
        Integer hash = (Integer)object;
        // Four bytes is exactly the length nativeToJava accepts on the receiving side.
        byte[] bytes = new byte[4];
        Tool.writeInt32BigEndian(bytes, 0, hash);
        // The base class publishes the packed bytes in the registered format.
        super.javaToNative(bytes, transferData);
    }
    
    /**
     * {@inheritDoc}
     * @see org.eclipse.swt.dnd.ByteArrayTransfer#nativeToJava(org.eclipse.swt.dnd.TransferData)
     */
    protected Object nativeToJava(TransferData transferData) {
        byte[] bytes = null;
        bytes = (byte[]) super.nativeToJava(transferData);
        // Any other length, such as data from another source using the same name, yields null
        // instead of a partial value.
        if (bytes != null && bytes.length == 4) {
            // Reads from offset 0 with the big-endian reader, matching the writer used in
            // javaToNative.
            return new Integer(Tool.byteToIntBigEndian(bytes, 0));
        }else {
            return null;
        }
    }
}
