/*
 * A chat message with its delivery state, type bits, reply link, attachment path and retry flag,
 * created by a LinphoneChatRoom and stored under a storage id.
 */
package co.nortevo.core;

import android.os.Parcelable;

/**
 * A chat message. It parcels as its room and storage id and is the stored message again when read
 * back.
 */
public interface LinphoneChatMessage extends Parcelable {
	/**
	 * imdnReceived reports one of these for the message whose getCallId matches its messageId.
	 */
	enum State {
		Idle, InProgress, Delivered, NotDelivered, FileTransferError, FileTransferDone, RemoteDelivered,
		RemoteSeen, FileUploadProgress, FileUploadCanceled, FileDownloadProgress, FileDownloadCanceled
	}

	/**
	 * Set with setListener; setStateCallback is the call that invokes it with the new state.
	 */
	interface LinphoneChatMessageListener {
		void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, State state);
	}

	/** 0 until the message is saved or sent. */
	int getStorageId();
	/** ms since the epoch. */
	long getTime();
	String getText();
	LinphoneAddress getFrom();
	/** The author of a message in a group, as a URI. */
	String getXFrom();
	/** The SIP Call-ID that IMDNs refer to. */
	String getCallId();
	LinphoneChatRoom getChatRoom();
	/** Bits telling the kind of message (system, game, file…). */
	long getMsgType();
	void setMsgType(long type);
	/** Storage id of the message this one replies to, 0 for none. */
	int getReMessage();
	/**
	 * Pass the target's getStorageId; that id is 0 until the target is saved, and 0 here reads as
	 * no reply.
	 */
	void setReMessage(int storageId);
	/** Local path of the attached file. */
	String getAppData();
	void setAppData(String data);
	String getExternalBodyUrl();
	/**
	 * LinphoneChatRoom.updateUrl is the call that stores this URL.
	 */
	void setExternalBodyUrl(String url);
	boolean isSystem();
	boolean isGame();
	boolean isOutgoing();
	void setOutgoing();
	boolean isRead();
	void markRead();
	State getState();
	void setState(State state);
	/** Sets the state and tells the listener. */
	void setStateCallback(State state);
	/** Stores the state. */
	void saveState();
	/** Flags the message for the retry pass (LinphoneChatRoom.getRetryMessages). */
	void addRetry();
	/**
	 * Clears the flag set by addRetry, which takes the message out of getRetryMessages.
	 */
	void removeRetry();
	void setListener(LinphoneChatMessageListener listener);
	void ref();
}
