/*
 * Checked failure thrown by engine and factory calls, carrying only a message.
 */
package co.nortevo.core;

public class LinphoneCoreException extends Exception {
	public LinphoneCoreException(String message) {
		super(message);
	}
}
