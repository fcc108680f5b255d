/*
 * Contract for a presence record: setting an activity with a description, reading a note per
 * language, and the last-seen, round-trip and position values as text.
 */
package co.nortevo.core;

/**
 * Presence of a friend or of oneself. The Zing values are decimal text, null when not sent.
 */
public interface PresenceModel {
	int setActivity(PresenceActivityType activity, String description);
	PresenceNote getNote(String lang);
	/** Seconds since the friend was last seen. */
	String getLastSeen();
	/** Round trip in ms. */
	String getLastms();
	String getLatitude();
	String getLongitude();
}
