/*
 * Shows the settings screen and writes each switch straight into GappPreferences as the user flips
 * it. onCreateView loads the stored values into the switches and registers this fragment as
 * listener for the credit row and every switch, so onClick and onCheckedChanged are the only entry
 * points afterwards. Some switches also push the new value into GappManager at once, so the
 * running manager does not wait for a restart to notice it.
 */
package co.nortevo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.nortevo.compatibility.Compatibility;

/**
 * The settings screen: a row to the credit screen and a switch for each preference that only the
 * user sets.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);

        TextView credit = (TextView) view.findViewById(R.id.settingsCredit);
        credit.setText(R.string.pref_gappout);
        credit.setOnClickListener(this);

        // Switch states come from the stored preferences, so the screen opens showing what is
        // saved rather than layout defaults.
        GappPreferences prefs = GappPreferences.instance();
        initSwitch(view, R.id.settingsVideo, prefs.isVideoEnabled());
        initSwitch(view, R.id.settingsWifiOnly, prefs.isWifiOnlyEnabled());
        initSwitch(view, R.id.settingsPush, prefs.isPushNotificationEnabled());
        initSwitch(view, R.id.settingsLocationTracking, prefs.isLocationTrackingEnabled());
        initSwitch(view, R.id.settingsSendLocation, prefs.isSendLocationEnabled());
        initSwitch(view, R.id.settingsDozeMode, prefs.isDozeModeEnabled());
        // Unlike the others, the ringtone preference needs a Context, taken here from the
        // inflater.
        initSwitch(view, R.id.settingsDeviceRingtone, prefs.isDeviceRingtoneEnabled(inflater.getContext()));
        return view;
    }

    /**
     * Checking before attaching the listener keeps this initial setChecked from reaching
     * onCheckedChanged, which would write the same value back and poke GappManager.
     */
    private void initSwitch(View view, int id, boolean checked) {
        CompoundButton button = (CompoundButton) view.findViewById(id);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Highlights the settings entry of the main menu; skipped when no main activity instance
        // exists.
        if (MainActivity.instance() != null) {
            MainActivity.instance().selectMenu(FragmentsAvailable.SETTINGS);
        }
    }

    @Override
    public void onClick(View v) {
        MainActivity.instance().displayGappOut();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        GappPreferences prefs = GappPreferences.instance();
        // Switches are told apart by view id; an id not listed below is ignored.
        int id = button.getId();
        if (id == R.id.settingsVideo) {
            prefs.setVideoEnabled(checked);
        } else if (id == R.id.settingsWifiOnly) {
            prefs.setWifiOnlyEnabled(checked);
            // Lets the manager re-evaluate connectivity right away under the new Wi-Fi-only rule.
            GappManager.getInstance().connectivityChanged();
        } else if (id == R.id.settingsPush) {
            prefs.setPushNotificationEnabled(checked);
        } else if (id == R.id.settingsLocationTracking) {
            prefs.setLocationTrackingEnabled(checked);
            // As GappManager's start does: tracking needs Play services, whose error dialog needs an activity.
            if (!checked || GappManager.getInstance().checkPlayServices(getActivity()))
                GappManager.getInstance().activateLocationTracking(checked);
        } else if (id == R.id.settingsSendLocation) {
            prefs.setSendLocationEnabled(checked);
        } else if (id == R.id.settingsDozeMode) {
            // As DozeReceiver does: the manager follows the device's doze state while the
            // preference is on.
            prefs.setDozeModeEnabled(checked);
            // Example: turning the preference on while the device is awake passes false, since
            // only checked and idle together give true; turning it off passes false.
            GappManager.getInstance().setDozeModeEnabled(checked && Compatibility.isDozeModeEnabled(button.getContext()));
            // Connectivity is re-evaluated after the doze flag changes, as for the Wi-Fi-only
            // switch.
            GappManager.getInstance().connectivityChanged();
        } else if (id == R.id.settingsDeviceRingtone) {
            prefs.setDeviceRingtoneEnabled(checked);
        }
    }
}
