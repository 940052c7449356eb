/*
 * Subclasses SWT's internal Cocoa NSObject wrapper, passing both constructors straight through.
 */
package jp.selnolio.swt.util;

import org.eclipse.swt.internal.cocoa.NSObject;

public class SWTCocoaEnhancerDelegate extends NSObject {

	public SWTCocoaEnhancerDelegate() {
		super();
	}

	public SWTCocoaEnhancerDelegate(int id) {
		super(id);
	}
}
