/*
 * A SIP address with a user name, a display name that can be changed, and two string forms.
 */
package co.nortevo.core;

public interface LinphoneAddress {
	enum TransportType { LinphoneTransportTls }

	String getUserName();
	/** May be null. */
	String getDisplayName();
	void setDisplayName(String name);
	/** "sip:user@domain" */
	String asStringUriOnly();
	String asString();
}
