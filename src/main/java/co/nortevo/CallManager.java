/*
 * Builds call parameters from the core that GappManager holds and hands them back to that core.
 * One path places a new call; the other renegotiates the current call to add video.
 */
package co.nortevo;

import co.nortevo.core.LinphoneAddress;
import co.nortevo.core.LinphoneCall;
import co.nortevo.core.LinphoneCallParams;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneCoreException;

/**
 * Places calls and adds video to the current one.
 */
public class CallManager {
	private static CallManager instance;

	public static synchronized CallManager getInstance() {
		if (instance == null)
			instance = new CallManager();
		return instance;
	}

	/**
	 * inviteFlags is the quality the caller picked: 5 low, 10 normal, 30 high, 50 for calls between
	 * app users. Low quality, or a slow network, asks for low bandwidth. isGappCall tells a call to a
	 * person (true) from a channel's audio (false); both are placed the same way.
	 */
	public void inviteAddress(LinphoneAddress address, boolean videoEnabled, int inviteFlags, boolean isGappCall) throws LinphoneCoreException {
		LinphoneCore lc = GappManager.getLc();
		LinphoneCallParams params = lc.createCallParams(null);
		params.setVideoEnabled(videoEnabled);
		// inviteFlags 5 always asks for low bandwidth. inviteFlags 30 asks for it too when
		// GappUtils does not count the connection as high bandwidth; otherwise it does not.
		params.enableLowBandwidth(inviteFlags <= 5 || !GappUtils.isHighBandwidthConnection(Zing.getInstance()));
		lc.inviteAddressWithParams(address, params);
	}

	/** Asks the other side to add video to the current call; false if there is none or it has video already. */
	public boolean reinviteWithVideo() {
		LinphoneCore lc = GappManager.getLc();
		LinphoneCall call = lc.getCurrentCall();
		if (call == null)
			return false;
		// The parameters start from the current call's, so only the video flag is changed before
		// the update.
		LinphoneCallParams params = lc.createCallParams(call);
		if (params.getVideoEnabled())
			return false;
		params.setVideoEnabled(true);
		// A result of 0 from the core is taken as success; any other value returns false.
		return lc.updateCall(call, params) == 0;
	}
}
