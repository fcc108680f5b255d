/*
 * Shows the profile_activity layout and reports its lifecycle to Zing: onStart and onStop call
 * activityStarted and activityStopped, while onResume marks this class's simple name as the
 * visible activity and onPause clears it to null.
 */
package co.nortevo.sync;

import android.app.Activity;
import android.os.Bundle;

import co.nortevo.R;
import co.nortevo.Zing;

public class Profile extends Activity {


    ///////////////////////////////////////////////////////////////////////
    // Activity overrides
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Zing.activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Zing.activityStopped();
    }

	@Override
    protected void onPause() {
		super.onPause();
		Zing.setActivityVisible(null);
	}

	@Override
	protected void onResume() {
        super.onResume();
        Zing.setActivityVisible(Profile.class.getSimpleName());
    }
}
