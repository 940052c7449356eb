/*
 * Compile stand-in for SWT's macOS-only org.eclipse.swt.internal.carbon.HICommand, which the GTK
 * build of SWT does not hold. Only the members that SWTMacOSXMenu uses; no behaviour.
 */
package org.eclipse.swt.internal.carbon;

public class HICommand {
	public static final int sizeof = 16;
	public int commandID;
}
