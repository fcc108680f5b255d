/*
 * Forwards each hook broadcast to GappManager as a handset flag and does nothing until the manager
 * exists.
 */
package co.nortevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The handset hook of desk phones (the vendor broadcast com.base.module.phone.HOOKEVENT, extra
 * "hookoff"): lifting the handset answers or takes the call, putting it down hangs up.
 */
public class HookReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without the extra reads as false, the same as a handset put down.
		if (GappManager.isInstanciated())
			GappManager.getInstance().setHandsetMode(intent.getBooleanExtra("hookoff", false));
	}
}
