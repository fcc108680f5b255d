/*
 * Keeps a static reference to the running call screen and follows the core's call events while the
 * screen is visible. The listener is added in onResume and removed in onPause, and each event
 * either closes the screen or refreshes it. The views come from AudioCallFragment through
 * bindAudioFragment; until then refreshInCallActions does nothing.
 */
package co.nortevo;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import co.nortevo.core.LinphoneCall;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneCoreListenerBase;

/**
 * The call screen. It hosts AudioCallFragment, whose R.layout.audio holds the remote name
 * (incallName), the speaker switch (incallSpeaker) and the hang-up button (incallHangUp). It closes
 * when no call is left.
 */
public class InCallActivity extends FragmentActivity {
	/**
	 * Set in onCreate and cleared in onDestroy only by the same activity.
	 */
	private static InCallActivity instance;
	private LinphoneCoreListenerBase mListener;
	private TextView remoteName;
	private ImageView speaker;

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static InCallActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// The fragment is added only on a first creation. After a recreation the fragment manager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AudioCallFragment()).commit();
		mListener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
				// Any state change closes the screen once the core has no calls left; otherwise it
				// only redraws.
				if (lc.getCallsNb() == 0)
					finish();
				else
					refreshInCallActions();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		// When the screen returns with no core or no call, it closes before registering the
		// listener.
		if (lc == null || lc.getCallsNb() == 0) {
			finish();
			return;
		}
		lc.addListener(mListener);
		refreshInCallActions();
	}

	@Override
	protected void onPause() {
		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null)
			lc.removeListener(mListener);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A newer call screen may already own the static field, so each instance clears only
		// itself.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	void bindAudioFragment(AudioCallFragment fragment) {
		// The fragment's view must already exist, so this runs only after the fragment has created
		// it.
		View view = fragment.getView();
		remoteName = (TextView) view.findViewById(R.id.incallName);
		speaker = (ImageView) view.findViewById(R.id.incallSpeaker);
		speaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the core's current speaker state and then redraws the icon from that
				// state.
				setSpeakerEnabled(!GappManager.getLc().isSpeakerEnabled());
				refreshInCallActions();
			}
		});
		view.findViewById(R.id.incallHangUp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GappManager.getInstance().terminateCall();
			}
		});
		refreshInCallActions();
	}

	/** The audio screen schedules nothing (no controls that hide themselves), so nothing is pending. */
	void removeCallbacks() {
	}

	public void setSpeakerEnabled(boolean enabled) {
		if (enabled)
			GappManager.getInstance().routeAudioToSpeaker();
		else
			GappManager.getInstance().routeAudioToReceiver();
	}

	/** Shows the remote party of the first call and the speaker state. */
	public void refreshInCallActions() {
		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null || remoteName == null)
			return;
		if (lc.getCallsNb() > 0)
			remoteName.setText(GappUtils.getContactNameFromNumber(lc.getCalls()[0].getRemoteAddress().getUserName(), this));
		speaker.setImageResource(lc.isSpeakerEnabled() ? R.drawable.speaker_circle_on : R.drawable.speaker_circle_off);
	}
}
