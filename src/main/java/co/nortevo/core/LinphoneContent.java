/*
 * Typed payload of an event notify or an INFO message, read as text.
 */
package co.nortevo.core;

public interface LinphoneContent {
	String getType();
	String getSubtype();
	String getDataAsString();
}
