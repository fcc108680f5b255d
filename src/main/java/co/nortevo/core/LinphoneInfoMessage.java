/*
 * An INFO message received during a call, read through its content.
 */
package co.nortevo.core;

public interface LinphoneInfoMessage {
	LinphoneContent getContent();
}
