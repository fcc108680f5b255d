/*
 * Receives fused location results by intent and passes the last fix's latitude and longitude to
 * the core as decimal strings. It then stops itself.
 */
package co.nortevo;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.google.android.gms.location.LocationResult;

/**
 * Started by the fused location updates that GappManager requests: gives the newest position to
 * the core, which sends it with presence.
 */
public class LocationUpdateService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && LocationResult.hasResult(intent) && GappManager.isInstanciated()) {
			Location location = LocationResult.extractResult(intent).getLastLocation();
			if (location != null)
				GappManager.getLc().setCoordinates(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
		}
		// The service stops for this start id whether or not a result was used. START_NOT_STICKY
		// keeps the system from restarting it without a new intent.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
