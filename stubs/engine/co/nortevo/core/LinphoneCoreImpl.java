package co.nortevo.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Stand-in for the SIP/media engine (its native library is not available here). State is in
 * memory, except the accounts: proxy configs and auth infos are kept in the user config file
 * ([proxy_N], [auth_info_N], [sip] default_proxy) so they survive a new core. Callbacks are queued
 * and delivered from iterate(). RemoteSide makes traffic arrive. The rows of GappRoomImpl and
 * ChatroomMemberImpl are read by handle from native code (libzingengine, see field()).
 */
public class LinphoneCoreImpl implements LinphoneCore {
	static {
		System.loadLibrary("zingengine");
	}

	/** The core that RemoteSide and parcelled messages use: the last one created, until destroyed. */
	static volatile LinphoneCoreImpl current;
	private static final List<String[]> rows = new ArrayList<>();

	private final List<LinphoneCoreListener> listeners = new CopyOnWriteArrayList<>();
	private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
	private final String configPath;
	private final Map<String, Map<String, String>> config = new LinkedHashMap<>();
	private final List<LinphoneProxyConfigImpl> proxies = new CopyOnWriteArrayList<>();
	private final List<LinphoneAuthInfoImpl> auths = new CopyOnWriteArrayList<>();
	private volatile LinphoneProxyConfigImpl defaultProxy;
	private boolean registerPending, reachable = true, speaker, micMuted, calibrated;
	final List<LinphoneCallImpl> calls = new CopyOnWriteArrayList<>();
	final List<LinphoneCallLog> callLogs = new CopyOnWriteArrayList<>();
	private int maxCalls = 4;

	private final Map<String, LinphoneChatRoomImpl> rooms = new ConcurrentHashMap<>();
	private final AtomicInteger storageIds = new AtomicInteger();
	private final Map<String, String> drafts = new ConcurrentHashMap<>();
	final List<LinphoneFriendImpl> friends = new CopyOnWriteArrayList<>();
	private final LinphoneFriendImpl.FriendList friendList = new LinphoneFriendImpl.FriendList();
	private final LinphoneFriendImpl.Presence presence = new LinphoneFriendImpl.Presence();

	private final Map<String, Long> names = new ConcurrentHashMap<>();
	private final Map<String, List<Long>> members = new ConcurrentHashMap<>();
	private final Map<String, String> games = new ConcurrentHashMap<>();
	private final Set<String> contacts = ConcurrentHashMap.newKeySet();
	private final Map<String, String> lastSeen = new ConcurrentHashMap<>();
	private final Map<String, Long> photoTS = new ConcurrentHashMap<>();

	LinphoneCoreImpl(LinphoneCoreListener listener, String userConfig) {
		if (listener != null) listeners.add(listener);
		configPath = userConfig;
		load();
		current = this;
		register();
	}

	/** Native side: field i of the row with this handle (room: peer, name; member: peer, invitedby, date). */
	static synchronized String field(long handle, int i) {
		return rows.get((int) handle - 1)[i];
	}

	private static synchronized long handle(String[] row) {
		rows.add(row);
		return rows.size();
	}

	/** Zing storage key: the user part of a URI, upper case. */
	private static String key(String s) {
		return s.replaceAll("^sips?:|@.*$", "").toUpperCase(Locale.US);
	}

	void post(Runnable r) {
		queue.add(r);
	}

	void fire(Consumer<LinphoneCoreListener> callback) {
		for (LinphoneCoreListener l : listeners) callback.accept(l);
	}

	int nextStorageId() {
		return storageIds.incrementAndGet();
	}

	String domain() {
		LinphoneProxyConfigImpl pc = defaultProxy;
		String d = pc == null ? null : pc.getDomain();
		return d == null ? "server.example" : d;
	}

	LinphoneAddressImpl identity() {
		try {
			return LinphoneAddressImpl.parse(defaultProxy.identity);
		} catch (LinphoneCoreException | NullPointerException e) {
			return new LinphoneAddressImpl("", domain(), null);
		}
	}

	/** Registers the default proxy config on the next iterate(), if it has register enabled. */
	synchronized void register() {
		// Unlike the native engine, no RegistrationProgress comes first, and RegistrationOk comes
		// whenever any credentials are stored, matching the account or not, since no server checks
		// them.
		if (registerPending) return;
		registerPending = true;
		post(() -> {
			synchronized (this) {
				registerPending = false;
			}
			final LinphoneProxyConfigImpl pc = defaultProxy;
			if (pc == null || !pc.register || !reachable) return;
			pc.registered = !auths.isEmpty();
			fire(l -> l.registrationState(this, pc, pc.registered ? RegistrationState.RegistrationOk
					: RegistrationState.RegistrationFailed, pc.registered ? "Registration successful" : "No credentials"));
		});
	}

	private void load() {
		try {
			Map<String, String> section = null;
			for (String line : Files.readAllLines(new File(configPath).toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]"))
					config.put(line.substring(1, line.length() - 1), section = new LinkedHashMap<>());
				else if (section != null && eq > 0 && !line.startsWith("#"))
					section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} catch (IOException | RuntimeException e) {
			return;
		}
		for (int i = 0; config.containsKey("auth_info_" + i); i++) {
			Map<String, String> s = config.get("auth_info_" + i);
			auths.add(new LinphoneAuthInfoImpl(s.get("username"), s.get("password"), s.get("realm"), s.get("domain")));
		}
		for (int i = 0; config.containsKey("proxy_" + i); i++) {
			Map<String, String> s = config.get("proxy_" + i);
			LinphoneProxyConfigImpl pc = new LinphoneProxyConfigImpl(s.get("identity"), s.get("proxy"), s.get("route"),
					"1".equals(s.get("register")));
			pc.expires = Integer.parseInt(s.getOrDefault("expires", "3600"));
			pc.contactParams = s.get("contact_params");
			pc.core = this;
			proxies.add(pc);
		}
		int def = Integer.parseInt(config.getOrDefault("sip", Collections.emptyMap()).getOrDefault("default_proxy", "-1"));
		if (def >= 0 && def < proxies.size()) defaultProxy = proxies.get(def);
	}

	/** Writes the accounts into the user config file, keeping its other sections. */
	synchronized void save() {
		config.keySet().removeIf(k -> k.startsWith("proxy_") || k.startsWith("auth_info_"));
		for (int i = 0; i < proxies.size(); i++) {
			LinphoneProxyConfigImpl pc = proxies.get(i);
			Map<String, String> s = new LinkedHashMap<>();
			s.put("identity", pc.identity);
			s.put("proxy", pc.proxy);
			s.put("route", pc.route);
			s.put("register", pc.register ? "1" : "0");
			s.put("expires", String.valueOf(pc.expires));
			s.put("contact_params", pc.contactParams);
			config.put("proxy_" + i, s);
		}
		for (int i = 0; i < auths.size(); i++) {
			LinphoneAuthInfoImpl ai = auths.get(i);
			Map<String, String> s = new LinkedHashMap<>();
			s.put("username", ai.username);
			s.put("password", ai.password);
			s.put("realm", ai.realm);
			s.put("domain", ai.domain);
			config.put("auth_info_" + i, s);
		}
		config.computeIfAbsent("sip", k -> new LinkedHashMap<>()).put("default_proxy", String.valueOf(proxies.indexOf(defaultProxy)));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> section : config.entrySet()) {
			sb.append('[').append(section.getKey()).append("]\n");
			for (Map.Entry<String, String> e : section.getValue().entrySet())
				if (e.getValue() != null) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			sb.append('\n');
		}
		try {
			Files.write(new File(configPath).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void iterate() {
		for (int n = queue.size(); n > 0; n--) {
			Runnable r = queue.poll();
			if (r == null) break;
			r.run();
		}
	}

	@Override
	public void destroy() {
		queue.clear();
		listeners.clear();
		if (current == this) current = null;
	}

	@Override
	public void addListener(LinphoneCoreListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	@Override
	public void removeListener(LinphoneCoreListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void setContext(Object context) {
	}

	@Override
	public String getVersion() {
		// A fixed text here, where the native engine gives its library version.
		return "stand-in";
	}

	@Override
	public void setUserAgent(String name, String version) {
	}

	@Override
	public void setCpuCount(int count) {
	}

	// Files the native engine would use; this one keeps its state in memory.
	@Override
	public void setZrtpSecretsCache(String file) {
	}

	@Override
	public void setRing(String path) {
	}

	@Override
	public void setRingback(String path) {
	}

	@Override
	public void setRootCA(String path) {
	}

	@Override
	public void setClientCA(String path) {
	}

	@Override
	public void setPlayFile(String path) {
	}

	@Override
	public void setChatDatabasePath(String path) {
	}

	@Override
	public void setCallLogsDatabasePath(String path) {
	}

	@Override
	public void setFriendsDatabasePath(String path) {
	}

	@Override
	public boolean isNetworkReachable() {
		return reachable;
	}

	@Override
	public void setNetworkReachable(final boolean value) {
		if (value == reachable) return;
		reachable = value;
		post(() -> fire(l -> l.networkReachableChanged(this, value)));
		if (value) register();
		else if (defaultProxy != null) defaultProxy.registered = false;
	}

	@Override
	public void setDnsServers(String[] servers) {
	}

	@Override
	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
			throws LinphoneCoreException {
		LinphoneAddressImpl.parse(identity);
		return new LinphoneProxyConfigImpl(identity, proxy, route, enableRegister);
	}

	@Override
	public void addProxyConfig(LinphoneProxyConfig proxyCfg) throws LinphoneCoreException {
		LinphoneProxyConfigImpl pc = (LinphoneProxyConfigImpl) proxyCfg;
		pc.core = this;
		if (!proxies.contains(pc)) proxies.add(pc);
		save();
		register();
	}

	@Override
	public void setDefaultProxyConfig(LinphoneProxyConfig proxyCfg) {
		defaultProxy = (LinphoneProxyConfigImpl) proxyCfg;
		save();
		register();
	}

	@Override
	public LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxy;
	}

	@Override
	public LinphoneCallLog[] getCallLogs() {
		return callLogs.toArray(new LinphoneCallLog[0]);
	}

	@Override
	public LinphoneProxyConfig[] getProxyConfigList() {
		return proxies.toArray(new LinphoneProxyConfig[0]);
	}

	@Override
	public void addAuthInfo(LinphoneAuthInfo info) {
		auths.add((LinphoneAuthInfoImpl) info);
		save();
		register();
	}

	@Override
	public LinphoneAuthInfo[] getAuthInfosList() {
		return auths.toArray(new LinphoneAuthInfo[0]);
	}

	@Override
	public void unregister() {
		if (defaultProxy != null) defaultProxy.registered = false;
	}

	@Override
	public LinphoneAddress interpretUrl(String destination) throws LinphoneCoreException {
		return LinphoneAddressImpl.parse(destination.contains(":") ? destination : "sip:" + destination + "@" + domain());
	}

	/** Queues the states of a call, delivered in order by the next iterate(). */
	void step(final LinphoneCallImpl call, LinphoneCall.State... states) {
		for (final LinphoneCall.State s : states)
			post(() -> {
				call.state = s;
				if (s == LinphoneCall.State.CallEnd) calls.remove(call);
				fire(l -> l.callState(this, call, s, s.name()));
			});
	}

	/** Ends a call: Missed if incoming and ended by the remote side before it was answered. */
	void end(LinphoneCallImpl call, boolean byRemote) {
		if (call.ending) return;
		call.ending = true;
		call.log.status = call.answered ? LinphoneCallLog.CallStatus.Success
				: byRemote && call.direction == CallDirection.Incoming ? LinphoneCallLog.CallStatus.Missed
				: LinphoneCallLog.CallStatus.Aborted;
		call.log.local = identity();
		callLogs.add(0, call.log);
		step(call, LinphoneCall.State.CallEnd, LinphoneCall.State.CallReleased);
	}

	@Override
	public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
		if (!reachable || calls.size() >= maxCalls) throw new LinphoneCoreException("Cannot call now");
		LinphoneCallImpl call = new LinphoneCallImpl(LinphoneAddressImpl.parse(to.asString()), CallDirection.Outgoing,
				new LinphoneCallImpl.Params(params != null && params.getVideoEnabled()));
		calls.add(call);
		step(call, LinphoneCall.State.OutgoingInit, LinphoneCall.State.OutgoingProgress, LinphoneCall.State.OutgoingRinging);
		return call;
	}

	@Override
	public LinphoneCallParams createCallParams(LinphoneCall call) {
		return new LinphoneCallImpl.Params(call != null && call.getCurrentParams().getVideoEnabled());
	}

	@Override
	public LinphoneCall getCurrentCall() {
		for (int i = calls.size() - 1; i >= 0; i--) {
			LinphoneCall.State s = calls.get(i).state;
			if (s != LinphoneCall.State.Paused && s != LinphoneCall.State.Pausing) return calls.get(i);
		}
		return null;
	}

	@Override
	public LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[0]);
	}

	@Override
	public int getCallsNb() {
		return calls.size();
	}

	@Override
	public boolean isIncall() {
		return getCurrentCall() != null;
	}

	@Override
	public boolean isInComingInvitePending() {
		for (LinphoneCallImpl call : calls)
			if (call.state == LinphoneCall.State.IncomingReceived) return true;
		return false;
	}

	@Override
	public boolean isInConference() {
		// Always false here: no conference is ever made, whereas the native engine answers true
		// while the local side is in a conference.
		return false;
	}

	@Override
	public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		acceptCallWithParams(call, null);
	}

	@Override
	public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
		LinphoneCallImpl c = (LinphoneCallImpl) call;
		if (c == null || c.direction != CallDirection.Incoming || c.answered || c.ending)
			throw new LinphoneCoreException("No call to accept");
		c.answered = true;
		if (params != null) c.params = (LinphoneCallImpl.Params) params;
		step(c, LinphoneCall.State.Connected, LinphoneCall.State.StreamsRunning);
	}

	@Override
	public void deferCallUpdate(LinphoneCall call) throws LinphoneCoreException {
	}

	@Override
	public int updateCall(LinphoneCall call, LinphoneCallParams params) {
		((LinphoneCallImpl) call).params = (LinphoneCallImpl.Params) params;
		step((LinphoneCallImpl) call, LinphoneCall.State.CallUpdating, LinphoneCall.State.StreamsRunning);
		return 0;
	}

	@Override
	public int pauseCall(LinphoneCall call) {
		step((LinphoneCallImpl) call, LinphoneCall.State.Pausing, LinphoneCall.State.Paused);
		return 0;
	}

	@Override
	public int resumeCall(LinphoneCall call) {
		step((LinphoneCallImpl) call, LinphoneCall.State.Resuming, LinphoneCall.State.StreamsRunning);
		return 0;
	}

	@Override
	public void terminateCall(LinphoneCall call) {
		if (call != null && calls.contains(call)) end((LinphoneCallImpl) call, false);
	}

	@Override
	public int getMaxCalls() {
		return maxCalls;
	}

	@Override
	public void setMaxCalls(int max) {
		maxCalls = max;
	}

	@Override
	public void enableSpeaker(boolean value) {
		speaker = value;
	}

	@Override
	public boolean isSpeakerEnabled() {
		return speaker;
	}

	@Override
	public void muteMic(boolean isMuted) {
		micMuted = isMuted;
	}

	@Override
	public boolean isMicMuted() {
		return micMuted;
	}

	@Override
	public void setVideoDevice(int id) {
	}

	@Override
	public void playDtmf(char number, int duration) {
	}

	@Override
	public void setPlaybackGain(float gain) {
	}

	@Override
	public boolean needsEchoCalibration() {
		return !calibrated;
	}

	/** There is no sound here: the calibration ends at once with a fixed delay. */
	@Override
	public void startEchoCalibration(final LinphoneCoreListener listener) throws LinphoneCoreException {
		post(() -> {
			calibrated = true;
			Consumer<LinphoneCoreListener> done = l -> l.ecCalibrationStatus(this, EcCalibratorStatus.Done, 100, null);
			if (listener != null && !listeners.contains(listener)) done.accept(listener);
			fire(done);
		});
	}

	@Override
	public PresenceModel getPresenceModel() {
		return presence;
	}

	@Override
	public LinphoneFriendList[] getFriendLists() {
		return new LinphoneFriendList[] { friendList };
	}

	@Override
	public LinphoneFriendList getDefaultFriendList() {
		return friendList;
	}

	@Override
	public LinphoneFriend findFriendByAddress(String sipUri) {
		for (LinphoneFriendImpl f : friends)
			if (f.address.asStringUriOnly().equalsIgnoreCase(sipUri)) return f;
		return null;
	}

	@Override
	public LinphoneFriend createFriendWithAddress(String sipUri) {
		try {
			return new LinphoneFriendImpl(LinphoneAddressImpl.parse(sipUri));
		} catch (LinphoneCoreException e) {
			return null;
		}
	}

	@Override
	public void addFriend(LinphoneFriend lf) throws LinphoneCoreException {
		if (findFriendByAddress(lf.getAddress().asStringUriOnly()) != null)
			throw new LinphoneCoreException("Friend already added");
		friends.add((LinphoneFriendImpl) lf);
	}

	@Override
	public void setCoordinates(String latitude, String longitude) {
		presence.latitude = latitude;
		presence.longitude = longitude;
	}

	@Override
	public LinphoneChatRoom[] getChatRooms() {
		return rooms.values().toArray(new LinphoneChatRoom[0]);
	}

	@Override
	public LinphoneChatRoom getOrCreateChatRoom(String to) {
		LinphoneAddressImpl peer;
		try {
			peer = (LinphoneAddressImpl) interpretUrl(to);
		} catch (LinphoneCoreException e) {
			peer = new LinphoneAddressImpl(to, domain(), null);
		}
		final LinphoneAddressImpl address = peer;
		return rooms.computeIfAbsent(key(peer.getUserName()), k -> new LinphoneChatRoomImpl(this, address));
	}

	@Override
	public LinphoneChatMessage getMessage(int storageId) {
		for (LinphoneChatRoomImpl room : rooms.values()) {
			LinphoneChatMessageImpl m = room.find(storageId);
			if (m != null) return m;
		}
		return new LinphoneChatMessageImpl(null, null);
	}

	@Override
	public void saveDraft(String peer, String text) {
		drafts.put(key(peer), text);
	}

	@Override
	public String getDraft(String peer) {
		return drafts.get(key(peer));
	}

	@Override
	public void deleteDraft(String peer) {
		drafts.remove(key(peer));
	}

	@Override
	public GappRoom[] getConfs() {
		List<GappRoom> confs = new ArrayList<>();
		for (long h : names.values()) confs.add(new GappRoomImpl(h));
		return confs.toArray(new GappRoom[0]);
	}

	@Override
	public void nameUpdateOrInsert(String peer, String name) {
		Long h = names.get(key(peer));
		if (h == null) names.put(key(peer), handle(new String[] { key(peer), name }));
		else synchronized (LinphoneCoreImpl.class) {
			rows.get(h.intValue() - 1)[1] = name;
		}
	}

	long[] memberHandles(String confId) {
		List<Long> list = members.getOrDefault(key(confId), Collections.emptyList());
		long[] handles = new long[list.size()];
		for (int i = 0; i < handles.length; i++) handles[i] = list.get(i);
		return handles;
	}

	@Override
	public void confMemberAdd(String confId, String member, String invitedBy, String membershipDate) {
		List<Long> list = members.computeIfAbsent(key(confId), k -> new CopyOnWriteArrayList<>());
		list.removeIf(h -> field(h, 0).equalsIgnoreCase(member));
		list.add(handle(new String[] { member, invitedBy, membershipDate }));
	}

	@Override
	public void confMemberDelete(String confId, String member) {
		List<Long> list = members.getOrDefault(key(confId), Collections.emptyList());
		for (String m : member.split(","))
			list.removeIf(h -> field(h, 0).equalsIgnoreCase(m.trim()));
	}

	@Override
	public void gameAdd(String gameId, String json) {
		games.put(key(gameId), json);
	}

	@Override
	public void gameUpdate(String gameId, String json) {
		games.put(key(gameId), json);
	}

	@Override
	public String gameGetLastMessage(String gameId) {
		return games.get(key(gameId));
	}

	@Override
	public void gappContactAdd(String number) {
		contacts.add(key(number));
	}

	@Override
	public void gappContactRemove(String number) {
		contacts.remove(key(number));
	}

	@Override
	public String[] gappContactGetContacts() {
		return contacts.toArray(new String[0]);
	}

	@Override
	public void gappContactSetLastseen(String number, String seen) {
		// A contact's row is found by its number as given, as the engine's table does.
		lastSeen.put(number.toUpperCase(Locale.US), seen);
	}

	@Override
	public String gappContactGetLastseen(String number) {
		return lastSeen.get(number.toUpperCase(Locale.US));
	}

	@Override
	public void gappContactSetPhotoTS(String number, long timestamp) {
		photoTS.put(key(number), timestamp);
	}

	@Override
	public long gappContactGetPhotoTS(String number) {
		return photoTS.getOrDefault(key(number), 0L);
	}
}
