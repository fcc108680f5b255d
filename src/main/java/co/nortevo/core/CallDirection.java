/*
 * Tells whether a call or call log entry was incoming or outgoing.
 */
package co.nortevo.core;

public enum CallDirection {
	Incoming, Outgoing
}
