/*
 * Starts the manager's echo canceller calibration as soon as the view is built. When the core
 * reports a calibration status, or when starting the calibration throws, SetupActivity is told the
 * calibration finished so the wizard can move on.
 */
package co.nortevo.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import co.nortevo.GappManager;
import co.nortevo.R;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneCoreException;
import co.nortevo.core.LinphoneCoreListenerBase;

public class EchoCancellerCalibrationFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_echo_calibration, container,
				false);

		try {
			GappManager.getInstance().startEcCalibration(new LinphoneCoreListenerBase() {
				@Override
				public void ecCalibrationStatus(LinphoneCore lc,
						LinphoneCore.EcCalibratorStatus status, int delayMs, Object data) {
					// The status arrives later from the core, when SetupActivity.instance() may
					// already be null, so the callback checks for an instance first.
					if (SetupActivity.instance() != null)
						SetupActivity.instance().echoCalibrationFinished();
				}
			});
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
			SetupActivity.instance().echoCalibrationFinished();
		}
		return view;
	}
}
