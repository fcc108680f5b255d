/*
 * Prepares Firebase and external storage in the test application before the app's own start-up
 * runs.
 */
package co.nortevo;

import android.os.Environment;

import com.google.firebase.FirebaseApp;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Zing application as Robolectric hosts it: Robolectric runs no manifest providers, so the
 * Firebase init that FirebaseInitProvider makes on a device comes first here.
 */
public class TestZing extends Zing {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        // Robolectric starts with external storage unmounted; the app keeps its files there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Called last so that the app's start-up already finds both in place.
        super.onCreate();
    }
}
