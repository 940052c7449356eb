/*
 * Key listener for a table: the down arrow selects the first row when nothing is selected and rows
 * exist, then moves focus to the table.
 */
package obbebex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Table;

public final class ArrowDownBehavior extends KeyAdapter {
	private final Table target;
	public ArrowDownBehavior(Table target){
		this.target = target;
	}

	public void keyPressed(KeyEvent e){
		if(e.keyCode == SWT.ARROW_DOWN){
			if(target.getSelectionCount() <= 0 && target.getItemCount() > 0){
				target.setSelection(0);
				// Calling setSelection does not send selection events, so one is sent by hand for
				// the table's listeners.
				target.notifyListeners(SWT.Selection, null);
			}
			target.setFocus();
			return;
		}
	}
}
