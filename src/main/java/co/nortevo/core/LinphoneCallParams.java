/*
 * Media settings of a call, passed when inviting, accepting or updating it.
 */
package co.nortevo.core;

public interface LinphoneCallParams {
	boolean getVideoEnabled();
	void setVideoEnabled(boolean enabled);
	LinphoneCore.MediaDirection getVideoDirection();
	void enableLowBandwidth(boolean enabled);
}
