/*
 * Passes doze-mode changes on to GappManager and ignores them until the manager exists.
 */
package co.nortevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.nortevo.compatibility.Compatibility;

/**
 * Told when the device enters or leaves doze mode: the core counts the network as unreachable
 * while the device dozes.
 */
public class DozeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!GappManager.isInstanciated())
			return;
		GappManager manager = GappManager.getInstance();
		// The doze flag is stored before connectivityChanged runs, so the check it triggers
		// already sees the new state.
		manager.setDozeModeEnabled(Compatibility.isDozeModeEnabled(context));
		manager.connectivityChanged();
	}
}
