package obbebex;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

public class SoundPlayerImpl implements Runnable, SoundPlayer {

    private AppPreferences pref;
    private final static int SOUND_NONE = 0;
    private final static int SOUND_BEEP = 1;
    private final static int SOUND_FILE = 2;
    private String loadedPath;
    private AudioClip clip;
    private boolean playing;

    public SoundPlayerImpl(AppPreferences pref) {
        this.pref = pref;
    }

    private int translateValue(String value) {
        if (value.equals("0"))
            return SOUND_NONE;
        if (value.equals("beep"))
            return SOUND_BEEP;
        if (value.equals("sound"))
            return SOUND_FILE;
        return -1;
    }

    public void play() {
        int currentPref = translateValue(pref.getPlaySound());
        switch (currentPref) {
        case SOUND_BEEP:
            clip = null;
            System.out.print('\u0007');
            return;
        case SOUND_NONE:
            clip = null;
            return;
        case SOUND_FILE:
            synchronized (this) {
                if (playing)
                    return;
                playing = true;
            }
            if (clip == null || !pref.getSoundUrl().equals(loadedPath))
                init();
            if (clip == null) {
                synchronized (this) {
                    playing = false;
                }
                return;
            }
            Thread th = new Thread(this, "SoundPlayer");
            th.start();
            return;
        default:
            clip = null;
        }

    }

    private void init() {
        loadedPath = pref.getSoundUrl();
        if (loadedPath == null || loadedPath.length() == 0) {
            this.clip = null;
            return;
        }
        URI uri;
        try {
            uri = new URI(loadedPath);
        } catch (URISyntaxException e) {
            // not a URI, treat it as a local file path
            File file = new File(loadedPath);
            uri = file.toURI();
        }
        if (!uri.isAbsolute())
            uri = new File(loadedPath).toURI();
        try {
            this.clip = Applet.newAudioClip(uri.toURL());
        } catch (MalformedURLException e) {
            this.clip = null;
        } catch (IllegalArgumentException e) {
            this.clip = null;
        }
    }

    public void run() {
        AudioClip current = this.clip;
        try {
            if (current != null)
                current.play();
        } finally {
            synchronized (this) {
                playing = false;
            }
        }
    }
}
