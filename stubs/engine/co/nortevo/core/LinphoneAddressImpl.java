package co.nortevo.core;

/**
 * Stand-in for the engine's SIP address: "Name" <sip:user@host;params> or sip:user@host.
 */
class LinphoneAddressImpl implements LinphoneAddress {
	final String user, host;
	private String displayName;

	LinphoneAddressImpl(String user, String host, String displayName) {
		this.user = user;
		this.host = host;
		this.displayName = displayName;
	}

	static LinphoneAddressImpl parse(String uri) throws LinphoneCoreException {
		if (uri == null) throw new LinphoneCoreException("No address");
		String s = uri.trim(), name = null;
		int lt = s.indexOf('<');
		if (lt >= 0 && s.endsWith(">")) {
			name = s.substring(0, lt).trim().replace("\"", "");
			s = s.substring(lt + 1, s.length() - 1);
			if (name.isEmpty()) name = null;
		}
		int colon = s.indexOf(':');
		if (colon < 0 || !(s.startsWith("sip:") || s.startsWith("sips:")))
			throw new LinphoneCoreException("Not a SIP address: " + uri);
		s = s.substring(colon + 1).split(";")[0];
		int at = s.indexOf('@');
		String user = at < 0 ? "" : s.substring(0, at), host = s.substring(at + 1);
		if (host.isEmpty()) throw new LinphoneCoreException("No host: " + uri);
		return new LinphoneAddressImpl(user, host, name);
	}

	@Override
	public String getUserName() {
		return user;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public void setDisplayName(String name) {
		displayName = name;
	}

	@Override
	public String asStringUriOnly() {
		// Unlike the native engine's address, URI parameters after ';' are dropped, a port stays
		// inside host, and a sips: address is written back as sip:.
		return "sip:" + (user.isEmpty() ? "" : user + "@") + host;
	}

	@Override
	public String asString() {
		return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
	}

	@Override
	public String toString() {
		return asString();
	}
}
