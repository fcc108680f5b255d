/*
 * Reacts only to the screen turning on, and only once GappManager exists, by asking it to check
 * connectivity again.
 */
package co.nortevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen on and off. When the screen comes back on, the network state is checked again, so the core
 * reconnects at once if the network changed while the screen was off.
 */
public class KeepAliveReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && GappManager.isInstanciated())
			GappManager.getInstance().connectivityChanged();
	}
}
