/*
 * Receives a broadcast and ignores it, because onReceive has an empty body.
 */
package co.nortevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
