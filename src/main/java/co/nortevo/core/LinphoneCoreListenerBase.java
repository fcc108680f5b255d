/*
 * Lets a listener override only the events it cares about: every method here has an empty body, so
 * any event a subclass does not override is dropped without a trace. Pass a subclass to
 * LinphoneCore.addListener.
 */
package co.nortevo.core;

import java.nio.ByteBuffer;

/** A listener that does nothing; subclasses override what they need. */
public class LinphoneCoreListenerBase implements LinphoneCoreListener {
	@Override
	public void networkReachableChanged(LinphoneCore lc, boolean enable) { }

	@Override
	public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url) { }

	@Override
	public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) { }

	@Override
	public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) { }

	@Override
	public void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) { }

	/**
	 * Typing notices are ignored here; override this method to react to them.
	 */
	@Override
	public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr, String from) { }

	/**
	 * Because this body is empty, delivery and read receipts change no message state unless a
	 * subclass acts on them.
	 */
	@Override
	public void imdnReceived(LinphoneCore lc, LinphoneChatRoom cr, String messageId, LinphoneChatMessage.State state) { }

	/**
	 * Call state changes stop here unless this is overridden, and that includes the changes for
	 * incoming calls.
	 */
	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) { }

	@Override
	public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) { }

	@Override
	public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) { }

	@Override
	public void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state) { }

	@Override
	public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) { }

	@Override
	public void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) { }

	/**
	 * Both notifyReceived overloads are empty; a subclass that handles events must override the
	 * right one by signature, since the call form and the event form differ only in their
	 * parameter types.
	 */
	@Override
	public void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) { }

	@Override
	public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) { }

	@Override
	public void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state) { }

	@Override
	public void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev, SubscriptionState state) { }

	/**
	 * Registration success and failure both vanish here; override this method to observe them.
	 */
	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) { }

	@Override
	public void authInfoRequested(LinphoneCore lc, String realm, String username, String domain) { }

	@Override
	public void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method) { }

	/**
	 * Overriding this is the way to receive the result of startEchoCalibration when this listener
	 * is the one passed to it.
	 */
	@Override
	public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data) { }

	@Override
	public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message) { }

	@Override
	public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) { }

	@Override
	public void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress) { }

	@Override
	public void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size) { }

	/**
	 * Returns 0 and leaves buffer untouched; a subclass that sends file content overrides this to
	 * fill buffer and return its own value.
	 */
	@Override
	public int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) { return 0; }

	@Override
	public void uploadProgressIndication(LinphoneCore lc, int offset, int total) { }

	@Override
	public void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info) { }

	@Override
	public void friendListCreated(LinphoneCore lc, LinphoneFriendList list) { }

	@Override
	public void friendListRemoved(LinphoneCore lc, LinphoneFriendList list) { }

	@Override
	public void optionsReceived(LinphoneCore lc) { }

	@Override
	public void show(LinphoneCore lc) { }

	@Override
	public void displayStatus(LinphoneCore lc, String message) { }

	@Override
	public void displayMessage(LinphoneCore lc, String message) { }

	@Override
	public void displayWarning(LinphoneCore lc, String message) { }
}
