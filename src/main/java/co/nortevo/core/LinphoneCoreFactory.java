/*
 * A lazily created singleton that builds the engine and its addresses and credentials. The
 * concrete factory is loaded by class name on first use.
 */
package co.nortevo.core;

/**
 * Makes the engine's objects. instance() is the factory of the engine in use.
 */
public abstract class LinphoneCoreFactory {
	private static LinphoneCoreFactory theLinphoneCoreFactory;

	/**
	 * Synchronized so that concurrent first calls create only one factory; a failed load leaves
	 * the field null, so the next call tries again.
	 */
	public static synchronized LinphoneCoreFactory instance() {
		if (theLinphoneCoreFactory == null) {
			try {
				theLinphoneCoreFactory = (LinphoneCoreFactory) Class.forName("co.nortevo.core.LinphoneCoreFactoryImpl")
						.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("No engine", e);
			}
		}
		return theLinphoneCoreFactory;
	}

	public abstract void setDebugMode(boolean enable, String tag);

	public abstract LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig,
			String factoryConfig, Object userdata, Object context) throws LinphoneCoreException;

	public abstract LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException;

	public abstract LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain);
}
