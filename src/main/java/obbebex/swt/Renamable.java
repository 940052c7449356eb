/*
 * Callback receiving an old and a new File.
 */
package obbebex.swt;

import java.io.File;

public interface Renamable {
	public void setChangedFile(File oldFile, File newFile);
}
