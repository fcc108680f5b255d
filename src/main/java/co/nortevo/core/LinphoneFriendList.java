/*
 * A friend list whose presence subscriptions can be switched on or off and routed through an RLS
 * URI.
 */
package co.nortevo.core;

public interface LinphoneFriendList {
	void setRLSUri(String uri);
	void enableSubscriptions(boolean enabled);
}
