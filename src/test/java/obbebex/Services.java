package obbebex;

import java.io.File;

/** The shared services that BaseMain.initialize builds for a home folder, without windows. */
public class Services extends BaseMain {

	public Services(File home) {
		System.setProperty("user.home", home.getPath());
		initialize();
	}

	public AppPreferences pref() {
		return getAppPreferences();
	}

	public MessengerFacade facade() {
		return messengerFacade;
	}

	public LaunchConfigurations launchConfigurations() {
		return getLaunchConfigurations();
	}
}
