/*
 * A presence contact: its address and, once it has been received, its presence.
 */
package co.nortevo.core;

public interface LinphoneFriend {
	LinphoneAddress getAddress();
	/** Null until presence was received. */
	PresenceModel getPresenceModel();
}
