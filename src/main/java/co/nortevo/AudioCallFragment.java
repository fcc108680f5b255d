/*
 * Fragment that shows the audio layout and, on each start, hands itself to the hosting
 * InCallActivity and asks that activity to remove its callbacks.
 */
package co.nortevo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class AudioCallFragment extends Fragment {
	InCallActivity incallActvityInstance;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.audio, container, false);
	}
	@Override
	public void onStart() {
		super.onStart();
		// The cast throws if the host is not an InCallActivity. The null check covers a fragment
		// with no attached activity.
		incallActvityInstance = (InCallActivity) getActivity();

		if (incallActvityInstance != null) {
			incallActvityInstance.bindAudioFragment(this);
			incallActvityInstance.removeCallbacks();
		}
	}

}
