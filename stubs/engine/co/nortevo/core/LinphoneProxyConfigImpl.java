package co.nortevo.core;

/**
 * Stand-in for the engine's account (proxy config), kept in the user config file. done() saves it
 * and registers again.
 */
class LinphoneProxyConfigImpl implements LinphoneProxyConfig {
	LinphoneCoreImpl core;
	String identity, proxy, route, contactParams, dialPrefix;
	boolean register;
	int expires = 3600;
	boolean registered;

	LinphoneProxyConfigImpl(String identity, String proxy, String route, boolean register) {
		this.identity = identity;
		this.proxy = proxy;
		this.route = route;
		this.register = register;
	}

	@Override
	public void edit() {
	}

	@Override
	public void done() {
		if (core != null) {
			core.save();
			core.register();
		}
	}

	@Override
	public void enableRegister(boolean value) {
		register = value;
		if (!value) registered = false;
	}

	@Override
	public boolean registerEnabled() {
		return register;
	}

	@Override
	public boolean isRegistered() {
		return registered;
	}

	@Override
	public String getIdentity() {
		return identity;
	}

	@Override
	public String getDomain() {
		try {
			return LinphoneAddressImpl.parse(identity).host;
		} catch (LinphoneCoreException e) {
			return null;
		}
	}

	@Override
	public void setExpires(int delay) {
		expires = delay;
	}

	@Override
	public void setContactUriParameters(String params) {
		contactParams = params;
		if (core != null) core.save();
	}

	@Override
	public void setDialPrefix(String prefix) {
		dialPrefix = prefix;
	}
}
