/*
 * Supplies an SWT Image for a given string key.
 */
package obbebex.swt;

import org.eclipse.swt.graphics.Image;

public interface ImageProvider {
	public Image getImage(String key);
}
