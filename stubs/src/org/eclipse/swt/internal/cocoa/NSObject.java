/*
 * Compile stand-in for SWT's macOS-only org.eclipse.swt.internal.cocoa.NSObject, which the GTK
 * build of SWT does not hold. It has only the constructors that the program's code calls, and no
 * behaviour: the Cocoa code never runs on this platform.
 */
package org.eclipse.swt.internal.cocoa;

public class NSObject {

	public long id;

	public NSObject() {
	}

	public NSObject(long id) {
		this.id = id;
	}
}
