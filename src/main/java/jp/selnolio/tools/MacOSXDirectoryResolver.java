/*
 * Places application data in Library/Preferences and documents in Documents under the user's home
 * directory; the program directory comes from the superclass.
 */
package jp.selnolio.tools;

import java.io.File;

public class MacOSXDirectoryResolver extends AbstractDirectoryResolver {

    public File getApplicationData() {
        String home = System.getProperty("user.home");
        return new File(home, "Library/Preferences");
    }

    public File getMyDocuments() {
        String home = System.getProperty("user.home");
        return new File(home, "Documents");
    }

}
