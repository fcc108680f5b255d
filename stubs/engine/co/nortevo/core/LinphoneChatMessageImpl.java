package co.nortevo.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * Stand-in for the engine's chat message, stored in memory by its room. Type bits: 0x4 system,
 * 0x8 game (see RemoteSide.message). It parcels as its room's peer and storage id and is the
 * stored message again when read back.
 */
class LinphoneChatMessageImpl implements LinphoneChatMessage {
	final LinphoneChatRoomImpl room;
	final long time = System.currentTimeMillis();
	final String text;
	int storageId;
	LinphoneAddressImpl from;
	String xFrom, callId = UUID.randomUUID().toString(), appData, url;
	long type;
	int reMessage;
	boolean outgoing, read = true, retry;
	volatile State state = State.Idle;
	LinphoneChatMessageListener listener;

	LinphoneChatMessageImpl(LinphoneChatRoomImpl room, String text) {
		this.room = room;
		this.text = text;
	}

	/** Sets the state and tells the listener. */
	void changeState(State s) {
		state = s;
		if (s == State.Delivered) retry = false;
		LinphoneChatMessageListener l = listener;
		if (l != null) l.onLinphoneChatMessageStateChanged(this, s);
	}

	@Override
	public int getStorageId() {
		return storageId;
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public LinphoneAddress getFrom() {
		return room == null ? from : outgoing ? room.core.identity() : from != null ? from : room.peer;
	}

	@Override
	public String getXFrom() {
		return xFrom;
	}

	@Override
	public String getCallId() {
		return callId;
	}

	@Override
	public LinphoneChatRoom getChatRoom() {
		return room;
	}

	@Override
	public long getMsgType() {
		return type;
	}

	@Override
	public void setMsgType(long type) {
		this.type = type;
	}

	@Override
	public int getReMessage() {
		return reMessage;
	}

	@Override
	public void setReMessage(int storageId) {
		reMessage = storageId;
	}

	@Override
	public String getAppData() {
		return appData;
	}

	@Override
	public void setAppData(String data) {
		appData = data;
	}

	@Override
	public String getExternalBodyUrl() {
		return url;
	}

	@Override
	public void setExternalBodyUrl(String url) {
		this.url = url;
	}

	@Override
	public boolean isSystem() {
		return (type & 0x4L) != 0;
	}

	@Override
	public boolean isGame() {
		return (type & 0x8L) != 0;
	}

	@Override
	public boolean isOutgoing() {
		return outgoing;
	}

	@Override
	public void setOutgoing() {
		outgoing = true;
	}

	@Override
	public boolean isRead() {
		return read;
	}

	@Override
	public void markRead() {
		read = true;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public void setState(State state) {
		this.state = state;
	}

	@Override
	public void setStateCallback(State state) {
		changeState(state);
	}

	@Override
	public void saveState() {
		// The state is kept in the message itself, which is the stored one.
	}

	@Override
	public void addRetry() {
		retry = true;
	}

	@Override
	public void removeRetry() {
		retry = false;
	}

	@Override
	public void setListener(LinphoneChatMessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Empty here; the native engine takes a reference on its native message, and this object is a
	 * plain Java one.
	 */
	@Override
	public void ref() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(room == null ? null : room.peer.asStringUriOnly());
		dest.writeInt(storageId);
	}

	public static final Parcelable.Creator<LinphoneChatMessageImpl> CREATOR = new Parcelable.Creator<LinphoneChatMessageImpl>() {
		@Override
		public LinphoneChatMessageImpl createFromParcel(Parcel in) {
			String peer = in.readString();
			int id = in.readInt();
			LinphoneCoreImpl core = LinphoneCoreImpl.current;
			LinphoneChatMessageImpl m = core == null || peer == null ? null
					: ((LinphoneChatRoomImpl) core.getOrCreateChatRoom(peer)).find(id);
			return m != null ? m : new LinphoneChatMessageImpl(null, null);
		}

		@Override
		public LinphoneChatMessageImpl[] newArray(int size) {
			return new LinphoneChatMessageImpl[size];
		}
	};
}
