package co.nortevo.core;

public interface LinphoneCallLog {
	enum CallStatus { Success, Aborted, Missed }

	CallStatus getStatus();
}
