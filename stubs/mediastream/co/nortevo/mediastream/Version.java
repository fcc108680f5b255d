// Stand-in for the media streaming library's Version class (the engine's native media library is not
// available here): answers from android.os.Build and android.hardware.Camera.
package co.nortevo.mediastream;

import android.hardware.Camera;
import android.os.Build;

public class Version {
    public static boolean sdkAboveOrEqual(int value) {
        return Build.VERSION.SDK_INT >= value;
    }

    /** Video needs at least one camera. */
    public static boolean isVideoCapable() {
        return Camera.getNumberOfCameras() > 0;
    }
}
