/*
 * A presence note as PresenceModel.getNote returns it per language, giving access to its text
 * content.
 */
package co.nortevo.core;

public interface PresenceNote {
	String getContent();
}
