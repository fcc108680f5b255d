// Stand-in for the media streaming library's device workarounds (the engine's native media library is
// not available here): recognises the Galaxy S models from android.os.Build.
package co.nortevo.mediastream.video.capture.hwconf;

import android.os.Build;

public class Hacks {
    private static boolean isGalaxyS() {
        return Build.MODEL.startsWith("GT-I9000") || Build.MODEL.startsWith("SGH-T959");
    }

    /** The Galaxy S is too loud at full volume. */
    public static boolean needSoftvolume() {
        return isGalaxyS();
    }

    /** The Galaxy S needs the audio mode reset to normal after ringing. */
    public static boolean needGalaxySAudioHack() {
        return isGalaxyS();
    }
}
