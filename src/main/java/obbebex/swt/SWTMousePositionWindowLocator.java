/*
 * Computes where to place a window of the requested size near the mouse cursor, on the monitor
 * that contains the cursor. It first shrinks the size to fit inside that monitor's client area
 * with padding on every side. It then centers the window horizontally on the cursor and shifts it
 * back inside the padded area where needed.
 */
package obbebex.swt;

import jp.selnolio.swt.util.SWTUtils;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;

public class SWTMousePositionWindowLocator implements SWTWindowLocator {
    
    public Rectangle getLocation(int windowWidth , int windowHeight , int padding , int spacing) {
        Display display = Display.getDefault();
        Point pos = display.getCursorLocation();
        Monitor monitor = SWTUtils.getMonitorByCoordinate( pos.x , pos.y , display );
        Rectangle client = monitor.getClientArea();

        // Clamping the size first lets the later shifts fit both edges inside the area; for
        // example, a client height of 700 with padding 10 caps the height at 680.
        if ( windowHeight > client.height - padding * 2 ) {
            windowHeight = client.height - padding * 2;
        }
        if ( windowWidth > client.width - padding * 2 ) {
            windowWidth = client.width - padding * 2;
        }
        
        // A cursor at (500, 300) with width 200 gives x = 400 and y = 292, so the window is
        // centered on the pointer and starts 8 pixels above it.
        Rectangle result = new Rectangle( pos.x - windowWidth / 2 , pos.y - 8 , windowWidth , windowHeight );
        if ( result.x < client.x + padding ) {
            result.x = client.x + padding;
        }
        else if ( result.x + windowWidth > client.x + client.width - padding ) {
            result.x = client.x + client.width - windowWidth - padding;
        }
        if ( result.y < client.y + padding ) {
            result.y = client.y + padding;
        }
        else if ( result.y + windowHeight > client.y + client.height - padding ) {
            result.y = Math.max( client.y + client.height - windowHeight - padding, client.y + padding );
        }
        return result;
    }
}
