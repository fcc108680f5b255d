/*
 * The engine the app drives, behind one interface: setup paths, accounts, calls, audio, presence,
 * chat and app storage. Listeners added with addListener receive its events. The proxy configs,
 * calls and chat rooms it returns are changed through their own interfaces and then handed back to
 * it.
 */
package co.nortevo.core;

/**
 * The engine: accounts, calls, chat rooms, presence and the Zing storage (confs, names, app
 * contacts, games, drafts). Callbacks reach the listeners from iterate().
 */
public interface LinphoneCore {
	enum RegistrationState { RegistrationOk, RegistrationFailed }
	enum EcCalibratorStatus { Done }
	/**
	 * AuthMethod, RemoteProvisioningState, LogCollectionUploadState and GlobalState declare no
	 * constants, so callbacks typed with them can only receive null.
	 */
	enum AuthMethod { }
	enum RemoteProvisioningState { }
	enum LogCollectionUploadState { }
	enum GlobalState { }
	enum MediaDirection { Inactive, SendRecv }

	/**
	 * Must be called repeatedly for listener callbacks to arrive, and those callbacks run inside
	 * this call, on the calling thread.
	 */
	void iterate();
	void destroy();
	void addListener(LinphoneCoreListener listener);
	void removeListener(LinphoneCoreListener listener);
	void setContext(Object context);
	String getVersion();
	void setUserAgent(String name, String version);
	void setCpuCount(int count);

	void setZrtpSecretsCache(String file);
	void setRing(String path);
	void setRingback(String path);
	void setRootCA(String path);
	/** The client certificate (PEM) presented to the server. */
	void setClientCA(String path);
	void setPlayFile(String path);
	void setChatDatabasePath(String path);
	void setCallLogsDatabasePath(String path);
	void setFriendsDatabasePath(String path);

	boolean isNetworkReachable();
	void setNetworkReachable(boolean reachable);
	void setDnsServers(String[] servers);

	/**
	 * Build an account with createProxyConfig, then call addProxyConfig and setDefaultProxyConfig;
	 * unregister acts on whichever config is the default at that time.
	 */
	LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException;
	void addProxyConfig(LinphoneProxyConfig proxyCfg) throws LinphoneCoreException;
	void setDefaultProxyConfig(LinphoneProxyConfig proxyCfg);
	LinphoneProxyConfig getDefaultProxyConfig();
	LinphoneCallLog[] getCallLogs();
	LinphoneProxyConfig[] getProxyConfigList();
	void addAuthInfo(LinphoneAuthInfo info);
	LinphoneAuthInfo[] getAuthInfosList();
	/** Unregisters the default proxy config. */
	void unregister();

	/**
	 * Turns a dialled string into an address for inviteAddressWithParams, and throws when it
	 * cannot.
	 */
	LinphoneAddress interpretUrl(String destination) throws LinphoneCoreException;
	LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException;
	LinphoneCallParams createCallParams(LinphoneCall call);
	LinphoneCall getCurrentCall();
	LinphoneCall[] getCalls();
	int getCallsNb();
	boolean isIncall();
	boolean isInComingInvitePending();
	boolean isInConference();
	void acceptCall(LinphoneCall call) throws LinphoneCoreException;
	void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException;
	void deferCallUpdate(LinphoneCall call) throws LinphoneCoreException;
	int updateCall(LinphoneCall call, LinphoneCallParams params);
	int pauseCall(LinphoneCall call);
	int resumeCall(LinphoneCall call);
	void terminateCall(LinphoneCall call);
	int getMaxCalls();
	void setMaxCalls(int max);

	void enableSpeaker(boolean value);
	boolean isSpeakerEnabled();
	void muteMic(boolean isMuted);
	boolean isMicMuted();
	void setVideoDevice(int id);
	void playDtmf(char number, int duration);
	void setPlaybackGain(float gain);
	boolean needsEchoCalibration();
	/**
	 * Its outcome is reported through ecCalibrationStatus on the listener passed here.
	 */
	void startEchoCalibration(LinphoneCoreListener listener) throws LinphoneCoreException;

	PresenceModel getPresenceModel();
	LinphoneFriendList[] getFriendLists();
	LinphoneFriendList getDefaultFriendList();
	LinphoneFriend findFriendByAddress(String sipUri);
	LinphoneFriend createFriendWithAddress(String sipUri);
	void addFriend(LinphoneFriend lf) throws LinphoneCoreException;
	/** Own coordinates sent in presence; null, null for none. */
	void setCoordinates(String latitude, String longitude);

	LinphoneChatRoom[] getChatRooms();
	LinphoneChatRoom getOrCreateChatRoom(String to);
	/** The message with this storage id; one with storage id 0 when there is none. */
	LinphoneChatMessage getMessage(int storageId);
	/**
	 * Drafts are keyed by the peer string; the room's own draft flag is set separately through
	 * LinphoneChatRoom.setDraft.
	 */
	void saveDraft(String peer, String text);
	String getDraft(String peer);
	void deleteDraft(String peer);

	/**
	 * Conf storage: getConfs lists the stored confs, and members are added or deleted by conf id,
	 * together with who invited them and when they joined.
	 */
	GappRoom[] getConfs();
	void nameUpdateOrInsert(String peer, String name);
	void confMemberAdd(String confId, String member, String invitedBy, String membershipDate);
	void confMemberDelete(String confId, String member);
	/**
	 * Game state is kept as JSON text keyed by game id, added once with gameAdd and changed with
	 * gameUpdate.
	 */
	void gameAdd(String gameId, String json);
	void gameUpdate(String gameId, String json);
	String gameGetLastMessage(String gameId);
	/**
	 * App contacts are keyed by number, each with a last-seen string and a photo timestamp held as
	 * a long.
	 */
	void gappContactAdd(String number);
	void gappContactRemove(String number);
	String[] gappContactGetContacts();
	void gappContactSetLastseen(String number, String lastSeen);
	String gappContactGetLastseen(String number);
	void gappContactSetPhotoTS(String number, long timestamp);
	long gappContactGetPhotoTS(String number);
}
