package co.nortevo.core;

/**
 * Stand-in for the engine's factory (the native engine is not available here); it makes the
 * in-memory engine of LinphoneCoreImpl.
 */
public class LinphoneCoreFactoryImpl extends LinphoneCoreFactory {
	/**
	 * Ignored here; the native factory turns engine logging on or off with this tag.
	 */
	@Override
	public void setDebugMode(boolean enable, String tag) {
	}

	@Override
	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
			Object userdata, Object context) {
		return new LinphoneCoreImpl(listener, userConfig);
	}

	@Override
	public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
		return LinphoneAddressImpl.parse(address);
	}

	@Override
	public LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain) {
		return new LinphoneAuthInfoImpl(username, password, realm, domain);
	}
}
