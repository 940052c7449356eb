package jp.selnolio.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import obbebex.swt.SWTMainWindow;

/**
 * Hooks the About and Preferences items of the Mac OS X application menu on Cocoa SWT, as
 * SWTMacOSXMenu does on Carbon.
 */
public class CocoaUIEnhancer implements Listener {

	private SWTMainWindow.Actions actions;

	public CocoaUIEnhancer(SWTMainWindow.Actions actions) {
		this.actions = actions;
	}

	public void earlyStartup() {
		// Only the Mac has a system menu; elsewhere there is nothing to hook.
		Menu menu = Display.getDefault().getSystemMenu();
		if (menu == null) {
			return;
		}
		MenuItem[] items = menu.getItems();
		for (int i = 0; i < items.length; i++) {
			int id = items[i].getID();
			if (id == SWT.ID_ABOUT || id == SWT.ID_PREFERENCES) {
				items[i].addListener(SWT.Selection, this);
			}
		}
	}

	public void handleEvent(Event event) {
		if (((MenuItem) event.widget).getID() == SWT.ID_ABOUT) {
			actions.doMenuHelpAbout(null);
		} else {
			actions.doMenuFileConfig(null);
		}
	}
}
