/*
 * One entry of the call history from LinphoneCore.getCallLogs: its outcome, direction, both
 * addresses and start time.
 */
package co.nortevo.core;

public interface LinphoneCallLog {
	enum CallStatus { Success, Aborted, Missed }

	CallStatus getStatus();

	CallDirection getDirection();

	LinphoneAddress getFrom();

	LinphoneAddress getTo();

	/** Start of the call, in milliseconds since the epoch. */
	long getTimestamp();
}
