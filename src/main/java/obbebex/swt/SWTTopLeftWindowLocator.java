/*
 * Finds a free spot for a new window on the monitor under the mouse pointer, scanning from the
 * top-left corner of its client area. getLocation clamps the requested size to that area minus
 * padding on both sides and collects the rectangles of visible shells. getSimpleLocationRetry then
 * tries the full size, then 80%, 50% and 25% of it. Each try scans rightwards and then down until
 * a spot overlaps no shell. The result is null when no size fits.
 */
package obbebex.swt;

import java.util.Random;

import jp.selnolio.swt.util.SWTUtils;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Locate the target at top-left.
 */
public class SWTTopLeftWindowLocator implements SWTWindowLocator {
	public Rectangle getLocation(
			int windowWidth,
			int windowHeight,
			int padding,
			int spacing) {
		Rectangle displaySize = SWTUtils.getPointedMonitorClient(Display.getDefault());

		// Example: a client area 1280 wide with padding 10 allows at most 1260, so a requested
		// width of 1400 becomes 1260.
		if(windowWidth > displaySize.width - padding * 2)windowWidth = displaySize.width - padding * 2;
		if(windowHeight > displaySize.height - padding * 2)windowHeight = displaySize.height - padding * 2;

		Rectangle[] rects = SWTUtils.getVisibleShellRects();
		Point pt = getSimpleLocationRetry(
				windowWidth,
				windowHeight,
				padding,
				spacing,
				displaySize,
				rects);
		if(pt == null)return null;
		// The rectangle keeps the clamped size even when the point was found for a scaled-down
		// size.
		return new Rectangle(pt.x, pt.y, windowWidth, windowHeight);
	}

	private Point getSimpleLocation(
			int windowWidth,
			int windowHeight,
			int padding,
			int spacing,
			Rectangle displaySize,
			Rectangle[] rects) {
		// Start at the top-left corner
		Rectangle windowRect = new Rectangle(
				padding + displaySize.x,
				padding + displaySize.y,
				windowWidth,
				windowHeight);

		for(;;) {
			Rectangle rect = SWTUtils.getIntersectRect(windowRect, rects);
			if(rect == null) {
				// Found.
				Random r = new Random();
				// nextInt(spacing) gives 0 to spacing-1, so the point shifts up and left by at
				// most spacing-1 pixels; spacing 0 means no shift.
				int rx = spacing == 0 ? 0 : -r.nextInt(spacing);
				int ry = spacing == 0 ? 0 : -r.nextInt(spacing);
				return new Point(windowRect.x + rx, windowRect.y + ry);
			}

			// Next x-position
			windowRect.x = spacing + rect.x + rect.width;
			// When the window no longer fits horizontally, the scan moves down by spacing plus an
			// eighth of the height and restarts at the left edge; height 200 with spacing 4 steps
			// 29 pixels.
			if(!SWTUtils.withinDisplay(displaySize, windowWidth, windowHeight, padding, windowRect.x, windowRect.y)) {
				// Next line
				windowRect.y += spacing + (windowRect.height / 8);
				windowRect.x = padding + displaySize.x;
				if(!SWTUtils.withinDisplay(displaySize, windowWidth, windowHeight, padding, windowRect.x, windowRect.y)) {
					// No place found.
					return null;
				}
			}
		}
	}

	/**
	 * Scale factors for successive tries; 400x300 at 0.8 becomes 320x240.
	 */
	private static final double x[] = new double[] { 1, 0.8, 0.5, 0.25 };
	private Point getSimpleLocationRetry(
			int windowWidth,
			int windowHeight,
			int padding,
			int spacing,
			Rectangle displaySize,
			Rectangle[] rects) {
		for(int i = 0; i < x.length; i++) {
			Point p = getSimpleLocation(
					(int)(windowWidth * x[i]),
					(int)(windowHeight * x[i]),
					padding,
					spacing,
					displaySize,
					rects);
			if(p != null)return p;
		}
		return null;
	}

}
