package co.nortevo.core;

/**
 * Stand-in for the other side of the SIP traffic: the start, a test or a person makes messages,
 * IMDNs, typing, presence and calls arrive at the current core (the last one created). Each
 * arrives from the core's next iterate(). Peers are numbers or ids (CONF…, GAME…) or SIP URIs.
 */
public final class RemoteSide {
	/** Message type bits the engine reads: the message is a system line / a game move. */
	public static final long SYSTEM = 0x4L, GAME = 0x8L;

	private RemoteSide() {
	}

	private static LinphoneCoreImpl core() {
		LinphoneCoreImpl core = LinphoneCoreImpl.current;
		if (core == null) throw new IllegalStateException("No engine core");
		return core;
	}

	private static LinphoneChatRoomImpl room(String peer) {
		return (LinphoneChatRoomImpl) core().getOrCreateChatRoom(peer);
	}

	private static LinphoneAddressImpl address(String peer, String displayName) {
		try {
			LinphoneAddressImpl a = (LinphoneAddressImpl) core().interpretUrl(peer);
			return new LinphoneAddressImpl(a.user, a.host, displayName);
		} catch (LinphoneCoreException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static LinphoneChatMessage message(String from, String text) {
		return message(from, null, null, text, 0, null);
	}

	/**
	 * A chat message from a peer. displayName is the URL-encoded name of a CONF/GAME/CHAN/BUDD
	 * peer; xFrom is the author's URI in a group; type holds the message type bits (0x43 sync,
	 * 0x2403 attachment, 0x105 member change with "#members#" in the text, 0x29 new game…); url is
	 * the attachment's download URL.
	 */
	public static LinphoneChatMessage message(String from, String displayName, String xFrom, String text, long type,
			String url) {
		final LinphoneCoreImpl core = core();
		final LinphoneChatRoomImpl room = room(from);
		final LinphoneChatMessageImpl m = new LinphoneChatMessageImpl(room, text);
		m.from = new LinphoneAddressImpl(room.peer.user, room.peer.host, displayName);
		m.xFrom = xFrom;
		m.type = type;
		m.url = url;
		m.state = LinphoneChatMessage.State.Delivered;
		core.post(() -> {
			room.receive(m);
			core.fire(l -> l.messageReceived(core, room, m));
		});
		return m;
	}

	/** A delivery or display notification (RemoteDelivered, RemoteSeen) for a sent message. */
	public static void imdn(String peer, final String callId, final LinphoneChatMessage.State state) {
		final LinphoneCoreImpl core = core();
		final LinphoneChatRoomImpl room = room(peer);
		core.post(() -> {
			for (LinphoneChatMessageImpl m : room.messages)
				if (callId.equals(m.callId)) m.state = state;
			core.fire(l -> l.imdnReceived(core, room, callId, state));
		});
	}

	/** who (a user name; null for the peer itself) starts or stops typing in the peer's room. */
	public static void composing(String peer, String who, final boolean typing) {
		final LinphoneCoreImpl core = core();
		final LinphoneChatRoomImpl room = room(peer);
		final String user = who == null ? room.peer.getUserName() : who;
		core.post(() -> {
			room.composers.remove(user);
			if (typing) room.composers.add(user);
			core.fire(l -> l.isComposingReceived(core, room, "sip:" + user + "@" + core.domain()));
		});
	}

	/** Presence of a number: seconds since last seen, round trip in ms, coordinates, note (each may be null). */
	public static void presence(String number, String lastSeen, String lastms, String latitude, String longitude,
			String note) {
		final LinphoneCoreImpl core = core();
		final LinphoneFriendImpl.Presence p = new LinphoneFriendImpl.Presence();
		p.lastSeen = lastSeen;
		p.lastms = lastms;
		p.latitude = latitude;
		p.longitude = longitude;
		p.note = note;
		final String uri = address(number, null).asStringUriOnly();
		core.post(() -> {
			LinphoneFriendImpl f = (LinphoneFriendImpl) core.findFriendByAddress(uri);
			if (f == null) {
				f = (LinphoneFriendImpl) core.createFriendWithAddress(uri);
				core.friends.add(f);
			}
			f.presence = p;
			final LinphoneFriend lf = f;
			core.fire(l -> l.notifyPresenceReceived(core, lf));
		});
	}

	/** An incoming call; null when the core takes no more calls (see setMaxCalls). */
	public static LinphoneCall incomingCall(String from, String displayName, boolean video) {
		final LinphoneCoreImpl core = core();
		if (core.calls.size() >= core.getMaxCalls()) return null;
		final LinphoneCallImpl call = new LinphoneCallImpl(address(from, displayName), CallDirection.Incoming,
				new LinphoneCallImpl.Params(video));
		call.remoteParams = new LinphoneCallImpl.Params(video);
		core.post(() -> core.calls.add(call));
		core.step(call, LinphoneCall.State.IncomingReceived);
		return call;
	}

	/** The callee answers the latest outgoing call. */
	public static void answer() {
		LinphoneCoreImpl core = core();
		for (int i = core.calls.size() - 1; i >= 0; i--) {
			LinphoneCallImpl call = core.calls.get(i);
			if (call.direction == CallDirection.Outgoing && !call.answered && !call.ending) {
				call.answered = true;
				call.remoteParams = new LinphoneCallImpl.Params(call.params.video);
				core.step(call, LinphoneCall.State.Connected, LinphoneCall.State.StreamsRunning);
				return;
			}
		}
	}

	/** The other side hangs up the latest call. */
	public static void hangUp() {
		LinphoneCoreImpl core = core();
		for (int i = core.calls.size() - 1; i >= 0; i--)
			if (!core.calls.get(i).ending) {
				core.end(core.calls.get(i), true);
				return;
			}
	}
}
