/*
 * Mouse listener that lets the user drag a shell by pressing the left button on one of its
 * widgets. mouseDown records the press point and the target shell. Each later move shifts the
 * shell by the offset from that point, and mouseUp ends the drag. It must be added as both mouse
 * and mouse-move listener on the same widget.
 */
package obbebex.swt;

import jp.selnolio.swt.util.SWTUtils;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * Event listener for moving the window.
 */
public class SWTWindowDragMoveAction extends MouseAdapter implements MouseMoveListener {
	private Shell target;
	private boolean drag;
	private int x;
	private int y;
	public SWTWindowDragMoveAction() {
	}

	public void mouseDown(MouseEvent event) {
		// Drag move
		if(event.button != 1)return; // ignore
		drag = true;
		x = event.x;
		y = event.y;
		target = SWTUtils.getShellFromWidget(event.widget);
	}

	public void mouseUp(MouseEvent event) {
		drag = false;
		target = null;
	}

	public void mouseMove(MouseEvent event) {
		if(drag && target != null) {
			// This shell needed to be moved
			Shell shell = SWTUtils.getShellFromWidget(event.widget);
			// A move reported from a widget of another shell cancels the drag.
			if(target != shell) {
				// Invalid target, give up dragging.
				drag = false;
				target = null;
				return;
			}

			Point location = shell.getLocation();
			// Event coordinates are relative to the widget, which moves with the shell, so the
			// offset from the press point is the shift needed: press at (10,5), move at (14,8)
			// moves the shell by (4,3).
			shell.setLocation(location.x + event.x - x,
						location.y + event.y - y);
		}
	}
}
