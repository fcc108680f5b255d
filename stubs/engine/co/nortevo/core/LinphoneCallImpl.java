package co.nortevo.core;

/**
 * Stand-in for the engine's call, with its parameters and call log. No media flows; the states
 * follow LinphoneCoreImpl and RemoteSide.
 */
class LinphoneCallImpl implements LinphoneCall {
	final LinphoneAddressImpl remote;
	final CallDirection direction;
	final Log log;
	volatile State state = State.Idle;
	Params params, remoteParams;
	volatile boolean answered, ending;
	boolean camera, fullScreen;

	LinphoneCallImpl(LinphoneAddressImpl remote, CallDirection direction, Params params) {
		this.remote = remote;
		this.direction = direction;
		this.params = params;
		log = new Log(direction, remote);
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public LinphoneAddress getRemoteAddress() {
		return remote;
	}

	@Override
	public CallDirection getDirection() {
		return direction;
	}

	@Override
	public LinphoneCallLog getCallLog() {
		return log;
	}

	@Override
	public LinphoneCallParams getRemoteParams() {
		return remoteParams;
	}

	@Override
	public LinphoneCallParams getCurrentParams() {
		return params;
	}

	@Override
	public LinphoneCall getReplacedCall() {
		// Always null here, whereas the native engine gives the call that this one replaces in a
		// transfer.
		return null;
	}

	@Override
	public void enableCamera(boolean enabled) {
		camera = enabled;
	}

	@Override
	public boolean cameraEnabled() {
		return camera;
	}

	@Override
	public void enableFullScreen(boolean enabled) {
		fullScreen = enabled;
	}

	static class Params implements LinphoneCallParams {
		boolean video, lowBandwidth;

		Params(boolean video) {
			this.video = video;
		}

		@Override
		public boolean getVideoEnabled() {
			return video;
		}

		@Override
		public void setVideoEnabled(boolean enabled) {
			video = enabled;
		}

		@Override
		public LinphoneCore.MediaDirection getVideoDirection() {
			return video ? LinphoneCore.MediaDirection.SendRecv : LinphoneCore.MediaDirection.Inactive;
		}

		@Override
		public void enableLowBandwidth(boolean enabled) {
			lowBandwidth = enabled;
		}
	}

	/** Direction and status; Missed when an incoming call ends unanswered by the remote side. */
	static class Log implements LinphoneCallLog {
		final CallDirection direction;
		final LinphoneAddress remote;
		final long timestamp = System.currentTimeMillis();
		LinphoneAddress local;
		CallStatus status = CallStatus.Aborted;

		Log(CallDirection direction, LinphoneAddress remote) {
			this.direction = direction;
			this.remote = remote;
		}

		@Override
		public LinphoneAddress getFrom() {
			return direction == CallDirection.Incoming ? remote : local;
		}

		@Override
		public LinphoneAddress getTo() {
			return direction == CallDirection.Incoming ? local : remote;
		}

		@Override
		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public CallDirection getDirection() {
			return direction;
		}

		@Override
		public CallStatus getStatus() {
			return status;
		}
	}
}
