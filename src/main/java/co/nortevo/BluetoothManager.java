/*
 * Switches call audio to and from a Bluetooth SCO link through the system AudioManager, which one
 * lazily created singleton holds. Callers check isBluetoothHeadsetAvailable before calling
 * routeAudioToBluetooth. disableBluetoothSCO undoes the route, and destroy also drops the
 * singleton.
 */
package co.nortevo;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Routes call audio to a Bluetooth headset over SCO, when one is connected.
 */
public class BluetoothManager {
	private static BluetoothManager instance;
	private final AudioManager mAudioManager;

	private BluetoothManager() {
		mAudioManager = (AudioManager) Zing.getInstance().getSystemService(Context.AUDIO_SERVICE);
	}

	public static synchronized BluetoothManager getInstance() {
		if (instance == null)
			instance = new BluetoothManager();
		return instance;
	}

	/** True when a headset that takes call audio (SCO) is connected. */
	public boolean isBluetoothHeadsetAvailable() {
		// AudioManager.getDevices exists only from API 23, so older systems always report that no
		// headset is present.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;
		for (AudioDeviceInfo device : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
				return true;
		}
		return false;
	}

	public void routeAudioToBluetooth() {
		mAudioManager.setBluetoothScoOn(true);
		mAudioManager.startBluetoothSco();
	}

	public void disableBluetoothSCO() {
		// Nothing happens when SCO is already off, so a second call, or a call from destroy after
		// the route was undone, changes nothing.
		if (mAudioManager.isBluetoothScoOn()) {
			mAudioManager.stopBluetoothSco();
			mAudioManager.setBluetoothScoOn(false);
		}
	}

	public void destroy() {
		disableBluetoothSCO();
		// The next getInstance builds a fresh manager with a newly fetched AudioManager.
		instance = null;
	}
}
