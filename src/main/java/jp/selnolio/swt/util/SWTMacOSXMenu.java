package jp.selnolio.swt.util;

import org.eclipse.swt.internal.Callback;
import org.eclipse.swt.internal.carbon.HICommand;
import org.eclipse.swt.internal.carbon.OS;
import org.eclipse.swt.widgets.Display;

import obbebex.swt.SWTMainWindow;

/**
 * SWTでMac OS XのApplicationのメニューを拾う。
 */
public class SWTMacOSXMenu implements Runnable {
	
	/**
	 * Each constant packs four ASCII characters into one int, first character in the high byte;
	 * 'p' (0x70) contributes 0x70000000.
	 */
	private final static int kHICommandPreferences = ('p' << 24) + ('r' << 16) + ('e' << 8) + 'f';
	private final static int kHICommandAbout = ('a' << 24) + ('b' << 16) + ('o' << 8) + 'u';
	private final static int kHICommandServices = ('s' << 24) + ('e' << 16) + ('r' << 8) + 'v';
	
	private SWTMainWindow.Actions actions;
	
	private Callback commandCallback;
	
	/**
	 * フックする。
	 * @param display ディスプレイ
	 * @param nameOfAbout Aboutのメニューを開いたときの表記名
	 * @param actions アクション
	 */
	public void hookApplicationMenu(Display display, String nameOfAbout, SWTMainWindow.Actions actions) {
		this.actions = actions;
		// The callback targets commandProc with three int arguments, so that method's signature
		// must stay (int, int, int) returning int.
		commandCallback = new Callback(this, "commandProc", 3);
		//1.Gets the address of the event callback procedure.
		int commandProc = (int) commandCallback.getAddress();
		// An address of 0 means no native callback could be made; nothing is installed and the
		// callback is freed.
		if (commandProc == 0) {
			commandCallback.dispose();
			return;
		}
		//2.Creates event type specification for installing event handler.
		int[] mask = new int[]{OS.kEventClassCommand, OS.kEventProcessCommand};
		//3.Installs the event procedure object onto the application event target.
		OS.InstallEventHandler(OS.GetApplicationEventTarget(), commandProc, mask.length / 2, mask, 0, null);
		//4.Gets a menu item associated with a specified command ID in a menu.
		int [] outMenu = new int [1];
		short [] outIndex = new short [1];
		// Finds the first item carrying the Preferences command in any menu; About is then
		// inserted into that same menu.
		int error = OS.GetIndMenuItemWithCommandID(0, kHICommandPreferences, 1, outMenu, outIndex);
		if (error == 0) {
			if (outMenu[0] != 0) {
				//5.Inserts the About menu item with the given name.
				int menu = outMenu[0];
				// The name is copied into a char array because CFStringCreateWithCharacters takes
				// a character buffer and length. The CFString is released once inserted.
				char[] buffer = new char[nameOfAbout.length()];
				nameOfAbout.getChars(0, buffer.length, buffer, 0);
				int cFString = OS.CFStringCreateWithCharacters(0, buffer, buffer.length);
				OS.InsertMenuItemTextWithCFString(menu, cFString, (short)0, 0, kHICommandAbout);
				OS.CFRelease(cFString);
				//6.Inserts a separator after the About item.
				OS.InsertMenuItemTextWithCFString(menu, 0, (short)1, (1 << 6), 0);
				//7.Enables "Preferences" command.
				OS.EnableMenuCommand(menu, kHICommandPreferences);
				//8.Disables "Services" command.
				OS.DisableMenuCommand(menu, kHICommandServices);
			}
		}
		//9.Disposes callback when display is disposed.
		display.disposeExec(this);
	}
	
	public void run() {
		// Frees the native callback created in hookApplicationMenu; disposeExec calls this when
		// the display is disposed.
		commandCallback.dispose();
	}
	
	/**
	 * イベントを取得します。
	 */
	public int commandProc(int nextHandler, int theEvent, int userData) {
		// Only kEventProcessCommand is examined; every other kind reaches eventNotHandledErr.
		int kind = OS.GetEventKind(theEvent);
		switch (kind) {
			case OS.kEventProcessCommand:
				HICommand command = new HICommand();
				OS.GetEventParameter(theEvent, OS.kEventParamDirectObject, OS.typeHICommand, null, HICommand.sizeof, null, command);
				switch (command.commandID) {
					//Responses to the About menu
					case kHICommandAbout:
						// The action receives a null event, so it must accept null.
						actions.doMenuHelpAbout(null);
						// Returning 0 marks the event handled, so the default handler does not
						// also run.
						return 0;
					//Responses to the Preferences menu.
					case kHICommandPreferences:
						actions.doMenuFileConfig(null);
						return 0;
					//Responses to the Services menu is not necessary.
				}
				break;
		}
		//Not handled - lets the default handler process the event.
		return OS.eventNotHandledErr;
	}

}
