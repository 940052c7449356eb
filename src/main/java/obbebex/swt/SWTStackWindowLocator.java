/*
 * Chooses a screen rectangle for a new window of the given size on the monitor under the pointer,
 * trying not to overlap visible shells. The size is first clamped to the monitor minus padding.
 * The search then starts on the bottom edge at a random x. searchBlankToTop tries to sidestep or
 * climb over overlapping shells. If that fails, a sweep tries column slots fanning out from the
 * centre and moves up 16 pixels per pass, nudging each candidate by the smallest step past the
 * shell it hits. null means no free spot was found.
 */
package obbebex.swt;

import java.util.Random;

import jp.selnolio.swt.util.SWTUtils;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class SWTStackWindowLocator implements SWTWindowLocator
{

    private Random random = new Random();

    /*
     * (non-Javadoc)
     * 
     * @see obbebex.swt.SWTWindowLocator#getLocation(int, int, int, int)
     */
    public Rectangle getLocation(
        int windowWidth, int windowHeight, int padding, int spacing)
    {
        Rectangle displaySize =
            SWTUtils.getPointedMonitorClient(Display.getDefault());
        // Clamps the size so that window plus padding on both sides fits; for example, a height of
        // 800 with padding 10 limits a 900-pixel window to 780.
        if (windowHeight > displaySize.height - (padding * 2)) {
            windowHeight = displaySize.height - (padding * 2);
        }
        if (windowWidth > displaySize.width - (padding * 2)) {
            windowWidth = displaySize.width - (padding * 2);
        }

        Rectangle[] rects = SWTUtils.getVisibleShellRects();

        // random horizontal start position, gaussian-distributed around the center
        double r;
        // Gaussian values beyond ±2 are redrawn, so r lies in [-2, 2]. Shifting by 2 and dividing
        // by 4 gives a fraction in [0, 1] of the free width, most often near the middle.
        do {
            r = random.nextGaussian();
        } while (Math.abs(r) > 2);
        r += 2;
        // For example, width 1000, window 200, padding 10 and r = 0 give a fraction of 0.5 and an
        // x of 395 plus the monitor's x.
        int initialX =
            (int) (((displaySize.width - windowWidth - padding) * r) / 4.0) + displaySize.x;
        // The window's bottom edge sits padding pixels above the bottom of the monitor's client
        // area.
        int initialY =
            displaySize.height + displaySize.y - windowHeight - padding;
        Rectangle windowRect =
            new Rectangle(initialX, initialY, windowWidth, windowHeight);

        // searchBlankToTop moves windowRect as it goes, so the sweep below resets both x and y.
        Point p = searchBlankToTop(padding, displaySize, rects, initialX, windowRect);
        if (p != null)
            return new Rectangle(p.x, p.y, windowWidth, windowHeight);

        windowRect.x = displaySize.x + (displaySize.width - windowWidth) / 2;
        windowRect.y = initialY;
        // There is one slot per window width, and the offsets alternate around the centre. A width
        // of 1200 with a window of 300 gives four slots: 0, -1, 1, -2.
        int[] targets = new int[displaySize.width / windowWidth];
        for (int i = 0; i < targets.length / 2; i++) {
            targets[i * 2] = i;
            targets[i * 2 + 1] = -1 * (i + 1);
        }
        if (targets.length % 2 != 0)
            targets[targets.length - 1] = -1 * targets.length / 2;

        int currentY = initialY;
        do {
            // The update step puts y back to the pass height after each slot, which undoes any
            // upward nudge from the previous slot.
            for (int i = 0; i < targets.length; i++, windowRect.y = currentY) {
                // Offset 0 puts the window's left edge at the horizontal centre; each unit moves
                // it by one window width.
                windowRect.x =
                    targets[i] * windowWidth + displaySize.width / 2 + displaySize.x;
                if (SWTUtils.withinDisplay(displaySize, windowWidth, windowHeight, padding, windowRect.x, windowRect.y)) {
                    Rectangle rect = SWTUtils.getIntersectRect(windowRect, rects);
                    if (rect == null) {
                        return windowRect;
                    } else if (SWTUtils.containsRect(rect, windowRect)) {
                        continue;
                    }
                    // rdiff moves the window's left edge onto the shell's right edge, ldiff moves
                    // its right edge onto the shell's left edge, and udiff moves its bottom onto
                    // the shell's top. The smallest absolute move wins.
                    int rdiff = rect.x + rect.width - windowRect.x;
                    int ldiff = rect.x - windowRect.width - windowRect.x;
                    int udiff = rect.y - windowRect.height - windowRect.y;
                    int minIndex =
                        minIndex(new int[] {
                            Math.abs(rdiff), Math.abs(ldiff), Math.abs(udiff),
                        });
                    switch (minIndex) {
                    case 0:
                        windowRect.x += rdiff;
                        break;
                    case 1:
                        windowRect.x += ldiff;
                        break;
                    case 2:
                        windowRect.y += udiff;
                        break;
                    }
                    if (SWTUtils.withinDisplay(displaySize, windowWidth, windowHeight, padding, windowRect.x, windowRect.y)) {
                        Rectangle oRect =
                            SWTUtils.getIntersectRect(windowRect, rects);
                        if (oRect == null) {
                            return windowRect;
                        }
                    }
                }
            }
            // Each full pass over the slots rises by 16 pixels until the pass height reaches the
            // monitor's top.
            currentY -= 16;
            windowRect.y = currentY;
        } while (displaySize.y < currentY);

        return null;
    }

    /**
     * Repeats two tries against the shell currently hit. The first places the window beside that
     * shell, to its left when the shell starts further right and otherwise to its right, and keeps
     * that spot if it is within the display and free. The second puts x back to initialX and sets
     * the window's bottom on the shell's top. The search gives up with null once that raised
     * position falls outside the display.
     */
    private Point searchBlankToTop(
        int padding, Rectangle displaySize, Rectangle[] rects, int initialX,
        Rectangle windowRect)
    {
        for (;;) {

            Rectangle origRect =
                SWTUtils.getIntersectRect(windowRect, rects);
            if (origRect == null) {
                return new Point(windowRect.x, windowRect.y);
            }
            if (origRect.x > windowRect.x) {
                windowRect.x = origRect.x - windowRect.width;
            } else {
                windowRect.x = origRect.x + origRect.width;
            }
            if (SWTUtils.withinDisplay(displaySize, windowRect.width, windowRect.height, padding, windowRect.x, windowRect.y)) {
                Rectangle hRect =
                    SWTUtils.getIntersectRect(windowRect, rects);
                if (hRect == null) {
                    return new Point(windowRect.x, windowRect.y);
                }
            }

            windowRect.x = initialX;
            windowRect.y = origRect.y - windowRect.height;
            if (!SWTUtils.withinDisplay(displaySize, windowRect.width, windowRect.height, padding, windowRect.x, windowRect.y))
                return null;
        }
    }

    /**
     * Ties keep the earliest index, so with equal moves the right-hand move beats the left-hand
     * one, which beats the upward one.
     */
    private static int minIndex(int[] nums)
    {
        int minIndex = 0;
        for (int i = 0; i < nums.length; i++) {
            if (nums[minIndex] > nums[i]) {
                minIndex = i;
            }
        }
        return minIndex;
    }

}
