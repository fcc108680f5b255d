package co.nortevo.core;

/**
 * Stand-in for the engine's credentials of an account, kept in the user config file.
 */
class LinphoneAuthInfoImpl implements LinphoneAuthInfo {
	final String username, password, realm, domain;

	LinphoneAuthInfoImpl(String username, String password, String realm, String domain) {
		this.username = username;
		this.password = password;
		this.realm = realm;
		this.domain = domain;
	}

	@Override
	public String getUsername() {
		return username;
	}
}
