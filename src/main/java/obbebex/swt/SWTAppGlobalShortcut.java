/*
 * Key listener that turns Cmd and Shift+Cmd shortcuts into named broker events. With Cmd, n, b, m
 * and j post OpenBlankMessageWindow, MinimizeAllWindows, DisplayWindow and FocusMainWindow. With
 * Shift+Cmd, n and d post OpenNewStickiesSet and ShowDesktopSearch. Any other key or modifier set
 * is ignored.
 */
package obbebex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import obbebex.EventBroker;

public class SWTAppGlobalShortcut implements Listener{

	private EventBroker broker;

	public SWTAppGlobalShortcut(EventBroker broker){
		this.broker = broker;
	}

	public void handleEvent(Event event){
		if(event.type != SWT.KeyDown) return;
		// stateMask must equal the modifiers exactly, so adding Alt or Ctrl to Cmd matches neither
		// branch.
		if(event.stateMask == SWT.MOD1){ //Cmd+ everywhere
			processMod1Event(event);
		}else if(event.stateMask == (SWT.MOD1 | SWT.MOD2)){ //Shift+Cmd+ everywhere
			processShiftMod1Event(event);
		}
	}

	private void processShiftMod1Event(Event event) {
		switch(event.keyCode){
		case 'n':
			broker.notifyEvent("OpenNewStickiesSet", null);
			break;
		case 'd':
			broker.notifyEvent("ShowDesktopSearch", null);
			break;
		}
	}

	private void processMod1Event(Event event){
		switch(event.keyCode){
		case 'n':
			broker.notifyEvent("OpenBlankMessageWindow", null);
			break;
		case 'b':
			broker.notifyEvent("MinimizeAllWindows", null);
			break;
		case 'm':
			broker.notifyEvent("DisplayWindow", null);
			break;
		case 'j':
			broker.notifyEvent("FocusMainWindow", null);
			break;
		}
	}
}
