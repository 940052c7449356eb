/*
 * Contract for choosing where a window of a given size is placed, or null when none fits.
 */
package obbebex.swt;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Locate the target.
 */
public interface SWTWindowLocator {
	public Rectangle getLocation(
			int windowWidth,
			int windowHeight,
			int padding,
			int spacing);
}
