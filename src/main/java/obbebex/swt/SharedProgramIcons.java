/*
 * Cache of images keyed either by bundled icon file name or by file extension. The constructor
 * loads every bundled icon through TransparentImage and skips those not found. getIcon returns a
 * cached image, else asks the platform for the program tied to the extension and caches its icon,
 * falling back to the blank "white.gif". release disposes every cached image and drops the map.
 */
package obbebex.swt;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;

/**
 * This class is a helper of file icons.
 */
public class SharedProgramIcons {
	private Device device;
	private static final String[] imageLocations = new String[] {
		"appl.png",
		"appl16.png",
		"display_new_message.gif",
		"feedback.gif",
		"help.gif",
		"loupe.gif",
		"mainwindow.gif",
		"message.gif",
		"messagebox.gif",
		"preference.gif",
		"quit.gif",
		"reply.gif",
		"save.gif",
		"send.gif",
		"sendto.gif",
		"status_absence.png",
		"status_absence_file.png",
		"status_offline.png",
		"status_online.png",
		"status_online_file.png",
		"folder.gif",
		"aborted.gif",
		"stickies16.gif",
		"white.gif"
	};
	/**
	 * Bundled names and extensions share this map, so an extension equal to a bundled name returns
	 * that icon.
	 */
	private HashMap icons = new HashMap();

	public SharedProgramIcons(Device device) {
		this.device = device;

		for(int i = 0; i < imageLocations.length; i++) {
			Image img = TransparentImage.get(device, imageLocations[i]);
			if(img != null) {
				icons.put(imageLocations[i], img);
			}
		}
	}
	public void release() {
		Iterator itr = icons.values().iterator();
		while(itr.hasNext()) {
			Image img = (Image)itr.next();
			if(!img.isDisposed()) {
				img.dispose();
			}
		}
		// Afterwards getIcon and getFolderIcon throw NullPointerException on the null map.
		icons = null;
	}

	public Image getIcon(String extention) {
		if(icons.containsKey(extention)) {
			return (Image)icons.get(extention);
		}
		Program p = Program.findProgram(extention);
		if(p == null) {
			// The fallback is not cached, so extensions without a program repeat the platform
			// lookup on each call.
			return (Image)icons.get("white.gif");
		}
		ImageData data = p.getImageData();
		if(data == null) {
			return (Image)icons.get("white.gif");
		}
		Image image = new Image(device, data);
		icons.put(extention, image);
		return image;
	}

	public Image getFolderIcon() {
		return (Image)icons.get("folder.gif");
	}
}
