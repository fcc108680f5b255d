/*
 * A conversation with one peer or a conf: it creates, sends, stores and pages through messages,
 * and tracks unread counts, drafts and who is typing.
 */
package co.nortevo.core;

public interface LinphoneChatRoom {
	LinphoneAddress getPeerAddress();
	/**
	 * Messages made here keep storage id 0 until sendChatMessage or saveMessage stores them.
	 */
	LinphoneChatMessage createLinphoneChatMessage(String text);
	/** A message whose text is the UTF-8 body. */
	LinphoneChatMessage createGappChatMessage(byte[] body);
	void sendChatMessage(LinphoneChatMessage message);
	void sendGameChatMessage(LinphoneChatMessage message);
	/** Sends a stored message again. */
	void resendMessage(LinphoneChatMessage message);
	/** Stores the message without sending it; it gets its storage id. */
	void saveMessage(LinphoneChatMessage message);
	/** Stores the external body URL. */
	void updateUrl(LinphoneChatMessage message);
	void deleteMessage(LinphoneChatMessage message);
	/** The newest n messages, oldest first. */
	LinphoneChatMessage[] getHistory(int n);
	/** Messages begin..end counted from the newest (0), oldest first. */
	LinphoneChatMessage[] getHistoryRange(int begin, int end);
	/** Messages with storage ids from..to, oldest first. */
	LinphoneChatMessage[] getHistoryIdRange(int from, int to);
	/**
	 * Returns the messages flagged by addRetry; pass each one to resendMessage to send it again.
	 */
	LinphoneChatMessage[] getRetryMessages();
	int getFirstUnreadId();
	int getUnreadMessagesCount();
	int unreadCount();
	void setUnreadCount(int count);
	void setLastMsg(LinphoneChatMessage message);
	/** 1 when a draft is stored, 0 when not. */
	void setDraft(int draft);
	void compose();
	/** Who is typing now; never null. */
	String[] getComposers();
	/** Handles of the conf members, for ChatroomMemberImpl. */
	long[] getMembers();
}
