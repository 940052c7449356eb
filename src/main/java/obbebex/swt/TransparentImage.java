/*
 * Loads an image from the classpath folder "/icons/" and builds it with the transparency mask
 * taken from its own data, so transparent pixels stay see-through. A missing resource is logged
 * and yields null. The stream is closed in every case, and a failure to close is logged, not
 * thrown.
 */
package obbebex.swt;

import java.io.IOException;
import java.io.InputStream;

import jp.selnolio.logging.Logger;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Created image with transparent area
 */
public class TransparentImage {
	private static final Logger logger = Logger.getLogger(TransparentImage.class);
	public static Image get(Device device, String fileName) {
		String path = new StringBuffer("/icons/").append(fileName).toString();
		InputStream is = TransparentImage.class.getResourceAsStream(path);
		if(is == null) {
			logger.warn(new StringBuffer("No resource found:").append(path).toString());
			return null;
		}

		try {
			// Decoding errors reach the caller; only the close is guarded.
			ImageData imageData = new ImageData(is);
			ImageData mask = imageData.getTransparencyMask();
			Image image = new Image(device, imageData, mask);
			return image;
		}finally {
			try {
				is.close();
			}catch(IOException e) {
				logger.error("Exception occurred while closing input stream.", e);
			}
		}
	}
}
