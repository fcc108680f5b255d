/*
 * A subscribe or publish event, read by its name and a reason string.
 */
package co.nortevo.core;

public interface LinphoneEvent {
	String getEventName();
	String getReason();
}
