/*
 * One account's registration settings; changes go between edit() and done(), and the registration
 * state is read from it.
 */
package co.nortevo.core;

public interface LinphoneProxyConfig {
	/** Starts a change; done() applies it. */
	void edit();
	void done();
	void enableRegister(boolean value);
	boolean registerEnabled();
	boolean isRegistered();
	String getIdentity();
	String getDomain();
	void setExpires(int delay);
	void setDialPrefix(String prefix);
	void setContactUriParameters(String params);
}
