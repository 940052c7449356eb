/*
 * Compile stand-in for SWT's macOS-only org.eclipse.swt.internal.carbon.OS, which the GTK build of
 * SWT does not hold. Only the members that SWTMacOSXMenu calls. The constants are the Carbon API's
 * four-character codes; the functions do nothing and report "not found", as Carbon is not on this
 * platform.
 */
package org.eclipse.swt.internal.carbon;

public class OS {
	public static final int kEventClassCommand = ('c' << 24) + ('m' << 16) + ('d' << 8) + 's';
	public static final int kEventProcessCommand = 1;
	public static final int kEventParamDirectObject = ('-' << 24) + ('-' << 16) + ('-' << 8) + '-';
	public static final int typeHICommand = ('h' << 24) + ('c' << 16) + ('m' << 8) + 'd';
	public static final int eventNotHandledErr = -9874;
	private static final int errNotFound = -1;

	public static int GetApplicationEventTarget() {
		return 0;
	}

	public static int InstallEventHandler(int target, int handler, int count, int[] list, int userData, int[] outRef) {
		return errNotFound;
	}

	public static int GetIndMenuItemWithCommandID(int menu, int commandId, int index, int[] outMenu, short[] outIndex) {
		return errNotFound;
	}

	public static int CFStringCreateWithCharacters(int alloc, char[] chars, int length) {
		return 0;
	}

	public static int InsertMenuItemTextWithCFString(int menu, int text, short after, int attributes, int commandId) {
		return errNotFound;
	}

	public static void CFRelease(int ref) {
	}

	public static void EnableMenuCommand(int menu, int commandId) {
	}

	public static void DisableMenuCommand(int menu, int commandId) {
	}

	public static int GetEventKind(int event) {
		return 0;
	}

	public static int GetEventParameter(int event, int name, int desiredType, int[] outType, int size, int[] outSize, HICommand data) {
		return errNotFound;
	}
}
