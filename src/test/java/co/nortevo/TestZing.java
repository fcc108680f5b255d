package co.nortevo;

import com.google.firebase.FirebaseApp;

/**
 * The Zing application as Robolectric hosts it: Robolectric runs no manifest providers, so the
 * Firebase init that FirebaseInitProvider makes on a device comes first here.
 */
public class TestZing extends Zing {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
