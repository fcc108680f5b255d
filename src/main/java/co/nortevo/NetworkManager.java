/*
 * Forwards every broadcast it receives to GappManager.connectivityChanged, but only while a
 * GappManager instance exists.
 */
package co.nortevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkManager extends BroadcastReceiver  {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(GappManager.isInstanciated()) {
			GappManager.getInstance().connectivityChanged();
		}
	}
}
