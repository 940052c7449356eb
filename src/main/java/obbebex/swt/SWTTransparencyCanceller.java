/*
 * Shell listener that raises a translucent message window to full opacity while it is active and
 * restores its message's alpha when it is deactivated. Both handlers resolve the event widget to a
 * shell and look it up in the message window manager. They act only when the shell belongs to a
 * message window whose alpha is below 255.
 */
package obbebex.swt;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Makes a translucent message window opaque while it is active.
 */
public class SWTTransparencyCanceller extends ShellAdapter {
	private final SWTMessageWindowManager desktopMessages;
	public SWTTransparencyCanceller(SWTMessageWindowManager desktopMessages) {
		this.desktopMessages = desktopMessages;
	}

	public void shellActivated(ShellEvent e) {
		// set alpha to 255 when activated
		Shell sh = getShell(e.widget);
		if(sh == null)return;

		SWTMessageWindow mw = desktopMessages.get(sh);
		if(mw != null && mw.getMessage().alpha < 255) {
			sh.setAlpha(255);
		}
	}
	public void shellDeactivated(ShellEvent e) {
		// restore alpha when deactivated
		Shell sh = getShell(e.widget);
		if(sh == null)return;

		SWTMessageWindow mw = desktopMessages.get(sh);
		if(mw != null && mw.getMessage().alpha < 255) {
			// use alpha given by desktop message manager
			sh.setAlpha(mw.getMessage().alpha);
		}
	}
	/**
	 * Accepts a Text, using its owning shell, or a Shell itself; any other widget, or a disposed
	 * one, yields null so the handlers do nothing.
	 */
	private Shell getShell(Widget widget) {
		Shell sh = null;
		if(widget instanceof Text) {
			Text text = (Text)widget;
			if(text.isDisposed())return null;
			sh = text.getShell();
		}else if(widget instanceof Shell) {
			sh = (Shell)widget;
		}
		if(sh == null || sh.isDisposed())return null;

		return sh;
	}

}
