/*
 * Credentials the engine stores with addAuthInfo; only the username is readable here.
 */
package co.nortevo.core;

public interface LinphoneAuthInfo {
	String getUsername();
}
