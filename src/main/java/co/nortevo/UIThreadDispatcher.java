/*
 * Queues a Runnable on the main looper; it runs later, never inline.
 */
package co.nortevo;

import android.os.Handler;
import android.os.Looper;

/** Runs code on the main (UI) thread. */
public class UIThreadDispatcher {
    public static void dispatch(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
