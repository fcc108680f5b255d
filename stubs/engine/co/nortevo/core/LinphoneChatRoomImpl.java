package co.nortevo.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine's chat room: its messages in storage id order, one unread counter, the
 * draft flag and who is typing. Conf members are in the core's Zing storage.
 */
class LinphoneChatRoomImpl implements LinphoneChatRoom {
	final LinphoneCoreImpl core;
	final LinphoneAddressImpl peer;
	final List<LinphoneChatMessageImpl> messages = new CopyOnWriteArrayList<>();
	final List<String> composers = new CopyOnWriteArrayList<>();
	volatile int unread, draft;
	LinphoneChatMessage lastMsg;

	LinphoneChatRoomImpl(LinphoneCoreImpl core, LinphoneAddressImpl peer) {
		this.core = core;
		this.peer = peer;
	}

	/** The stored message with this id, or null. */
	LinphoneChatMessageImpl find(int id) {
		for (LinphoneChatMessageImpl m : messages)
			if (m.storageId == id) return m;
		return null;
	}

	/** Stores an incoming message (RemoteSide). */
	void receive(LinphoneChatMessageImpl m) {
		m.read = false;
		saveMessage(m);
		unread++;
		composers.remove(m.xFrom == null ? peer.getUserName() : m.xFrom.replaceAll("^sips?:|@.*$", ""));
	}

	@Override
	public LinphoneAddress getPeerAddress() {
		return peer;
	}

	@Override
	public LinphoneChatMessage createLinphoneChatMessage(String text) {
		return new LinphoneChatMessageImpl(this, text);
	}

	@Override
	public LinphoneChatMessage createGappChatMessage(byte[] body) {
		return new LinphoneChatMessageImpl(this, new String(body, StandardCharsets.UTF_8));
	}

	@Override
	public void sendChatMessage(LinphoneChatMessage message) {
		saveMessage(message);
		final LinphoneChatMessageImpl m = (LinphoneChatMessageImpl) message;
		m.changeState(LinphoneChatMessage.State.InProgress);
		final long sent = System.nanoTime();
		// The message never ends in NotDelivered here, even while the core's network is set
		// unreachable, whereas the native engine reports a message it cannot send as not
		// delivered.
		core.post(new Runnable() {
			@Override
			public void run() {
				// A network takes a while: Delivered comes on the first iterate() 300 ms after sending.
				if (System.nanoTime() - sent < 300_000_000L) core.post(this);
				else m.changeState(LinphoneChatMessage.State.Delivered);
			}
		});
	}

	@Override
	public void sendGameChatMessage(LinphoneChatMessage message) {
		message.setMsgType(message.getMsgType() | 0x8L);
		sendChatMessage(message);
	}

	@Override
	public void resendMessage(LinphoneChatMessage message) {
		sendChatMessage(message);
	}

	@Override
	public void saveMessage(LinphoneChatMessage message) {
		LinphoneChatMessageImpl m = (LinphoneChatMessageImpl) message;
		if (m.storageId == 0) {
			m.storageId = core.nextStorageId();
			messages.add(m);
		}
	}

	@Override
	public void updateUrl(LinphoneChatMessage message) {
		// The URL is kept in the message itself, which is the stored one.
	}

	@Override
	public void deleteMessage(LinphoneChatMessage message) {
		messages.remove(message);
	}

	@Override
	public LinphoneChatMessage[] getHistory(int n) {
		return getHistoryRange(0, n - 1);
	}

	@Override
	public LinphoneChatMessage[] getHistoryRange(int begin, int end) {
		List<LinphoneChatMessageImpl> all = new ArrayList<>(messages);
		int to = Math.max(0, all.size() - begin), from = Math.max(0, all.size() - end - 1);
		return all.subList(Math.min(from, to), to).toArray(new LinphoneChatMessage[0]);
	}

	@Override
	public LinphoneChatMessage[] getHistoryIdRange(int from, int to) {
		List<LinphoneChatMessage> range = new ArrayList<>();
		for (LinphoneChatMessageImpl m : messages)
			if (m.storageId >= from && m.storageId < to) range.add(m);
		return range.toArray(new LinphoneChatMessage[0]);
	}

	@Override
	public LinphoneChatMessage[] getRetryMessages() {
		List<LinphoneChatMessage> retry = new ArrayList<>();
		for (LinphoneChatMessageImpl m : messages)
			if (m.retry) retry.add(m);
		return retry.toArray(new LinphoneChatMessage[0]);
	}

	@Override
	public int getFirstUnreadId() {
		for (LinphoneChatMessageImpl m : messages)
			if (!m.read) return m.storageId;
		return 0;
	}

	@Override
	public int getUnreadMessagesCount() {
		return unread;
	}

	@Override
	public int unreadCount() {
		return unread;
	}

	@Override
	public void setUnreadCount(int count) {
		unread = Math.max(0, count);
	}

	@Override
	public void setLastMsg(LinphoneChatMessage message) {
		lastMsg = message;
	}

	@Override
	public void setDraft(int draft) {
		this.draft = draft;
	}

	@Override
	public void compose() {
		// Nobody is on the other side to be told.
	}

	@Override
	public String[] getComposers() {
		return composers.toArray(new String[0]);
	}

	@Override
	public long[] getMembers() {
		return core.memberHandles(peer.getUserName());
	}
}
