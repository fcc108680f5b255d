/*
 * One call as the engine reports it: its state, remote party, direction, log entry and media
 * parameters, plus switches for the camera and full screen.
 */
package co.nortevo.core;

public interface LinphoneCall {
	enum State {
		Idle, IncomingReceived, CallIncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging,
		Connected, StreamsRunning, Pausing, Paused, Resuming, PausedByRemote, CallUpdating,
		CallUpdatedByRemote, Error, CallEnd, CallReleased
	}

	State getState();
	LinphoneAddress getRemoteAddress();
	CallDirection getDirection();
	LinphoneCallLog getCallLog();
	/** Null unless the remote side has sent its parameters. */
	LinphoneCallParams getRemoteParams();
	LinphoneCallParams getCurrentParams();
	/** The call this one replaces after a transfer, or null. */
	LinphoneCall getReplacedCall();
	void enableCamera(boolean enabled);
	boolean cameraEnabled();
	/** Whether the call screen is shown full screen. */
	void enableFullScreen(boolean enabled);
}
