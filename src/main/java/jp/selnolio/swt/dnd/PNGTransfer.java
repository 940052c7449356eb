/*
 * Converts images between SWT ImageData and PNG-encoded bytes under the two format names "PNG" and
 * "image/png", whose registered ids sit in the same order as the names. Writing encodes the
 * ImageData with ImageLoader before handing the bytes to the byte-array base class; reading
 * decodes the bytes back and keeps only the first frame. Callers use the single shared instance.
 */
package jp.selnolio.swt.dnd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * <p>PNG形式のイメージデータをTransferするためのクラスです。</p>
 */
public class PNGTransfer extends ByteArrayTransfer {
    
    /**
     * TypeIDs。
     */
    private static final int[] typeIds = new int[] {
        registerType("PNG"),
        registerType("image/png")
    };
    
    /**
     * TypeNames。
     */
    private static final String[] typeNames = new String[] {
        "PNG",
        "image/png"
    };
    
    /**
     * Created during class initialisation, after the type ids above have been registered.
     */
    private static final PNGTransfer instance = new PNGTransfer();
    
    protected int[] getTypeIds() {
        return typeIds;
    }
    
    protected String[] getTypeNames() {
        return typeNames;
    }
    
    public static PNGTransfer getInstance() {
        return instance;
    }
    
    public Object nativeToJava(TransferData transferData) {
        byte[] bytes = null;
        bytes = (byte[]) super.nativeToJava(transferData);
        if (bytes == null) {
            return null;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        
        ImageLoader loader = new ImageLoader();
        // ImageLoader.load decodes whatever image format the bytes hold; unreadable bytes make it
        // throw instead of returning null.
        ImageData[] data = loader.load(in);

        // Only the first frame is returned, so any further frames of a multi-frame image are
        // dropped.
        return data[0];
    }
    
    public void javaToNative(Object object, TransferData transferData) {
        // Anything other than ImageData fails here with ClassCastException.
        ImageData data = (ImageData) object;
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] { data };
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // A one-element data array makes the saved PNG hold exactly the given image.
        loader.save(os, SWT.IMAGE_PNG);
        
        super.javaToNative(os.toByteArray(), transferData);
    }
}
