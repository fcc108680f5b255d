/*
 * Wraps one private SharedPreferences file, named "GappPreferences", in typed getters and setters.
 * Every access fetches the file again from Zing, and setters write with apply, so a new value is
 * visible in memory at once and reaches disk later. The account count comes from the core, not
 * from the file. AccountBuilder collects account fields, and saveNewAccount turns them into a
 * proxy config and auth info in the core.
 */
package co.nortevo;

import android.content.Context;
import android.content.SharedPreferences;

import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.LinphoneAddress;
import co.nortevo.core.LinphoneAuthInfo;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneCoreException;
import co.nortevo.core.LinphoneCoreFactory;
import co.nortevo.core.LinphoneProxyConfig;

/**
 * The user's settings, kept in the SharedPreferences of the Zing application. Accounts live in the
 * core: AccountBuilder creates them there.
 */
public class GappPreferences {
    private static GappPreferences instance;

    public static synchronized GappPreferences instance() {
        if (instance == null)
            instance = new GappPreferences();
        return instance;
    }

    /**
     * Zing must already exist whenever a preference is read or written, since the file is looked
     * up through it on every call.
     */
    private SharedPreferences prefs() {
        return Zing.getInstance().getSharedPreferences("GappPreferences", Context.MODE_PRIVATE);
    }

    /**
     * The helpers return def for keys never written; a key stored with another type makes the
     * Android getter throw ClassCastException.
     */
    private boolean get(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private void set(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private String get(String key, String def) {
        return prefs().getString(key, def);
    }

    private void set(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    // Launch and push

    public boolean isFirstLaunch() {
        // Reads true until firstLaunchSuccessful stores false, so only runs before that call see a
        // first launch.
        return get("first_launch", true);
    }

    public void firstLaunchSuccessful() {
        set("first_launch", false);
    }

    public int getAccountCount() {
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        // Returns 0 when the manager is destroyed or has no core, so no call reaches a missing
        // core.
        return lc == null ? 0 : lc.getProxyConfigList().length;
    }

    public void setPushNotificationEnabled(boolean enable) {
        set("push_notification", enable);
    }

    public boolean isPushNotificationEnabled() {
        // Push is off until enabled, and the registration id reads null until one is stored.
        return get("push_notification", false);
    }

    public String getPushNotificationRegistrationID() {
        return get("push_notification_registration_id", null);
    }

    public void setPushNotificationRegistrationID(String regId) {
        set("push_notification_registration_id", regId);
    }

    // Network

    public void setStunServer(String stun) {
        set("stun_server", stun);
    }

    public void setIceEnabled(boolean enable) {
        set("ice", enable);
    }

    public boolean isWifiOnlyEnabled() {
        return get("wifi_only", false);
    }

    public void setWifiOnlyEnabled(boolean enable) {
        set("wifi_only", enable);
    }

    public boolean isDozeModeEnabled() {
        return get("doze_mode", false);
    }

    public void setDozeModeEnabled(boolean enable) {
        set("doze_mode", enable);
    }

    // Video

    public boolean isVideoEnabled() {
        // Video and the front camera default to on, while accepting video requests automatically
        // and starting calls with video default to off.
        return get("video", true);
    }

    public void setVideoEnabled(boolean enable) {
        set("video", enable);
    }

    public boolean shouldAutomaticallyAcceptVideoRequests() {
        return get("video_auto_accept", false);
    }

    public boolean shouldInitiateVideoCall() {
        return get("video_initiate", false);
    }

    public boolean useFrontCam() {
        return get("front_camera", true);
    }

    // Notifications and ringing: null or "default" means the system's choice.

    public String getNotificationSound() {
        return get("notification_sound", null);
    }

    public String getNotificationVibrate() {
        return get("notification_vibrate", null);
    }

    public String getNotificationLED() {
        return get("notification_led", null);
    }

    /** The device ringtone is used when the user wants it and the app may read it. */
    public boolean isDeviceRingtoneEnabled(Context context) {
        // Both must hold: the user setting, which defaults to true, and the storage permission
        // check. With the permission missing this returns false even when the user chose the
        // device ringtone.
        return get("device_ringtone", true) && Compatibility.onlyCheckExternalStoragePermission(context);
    }

    public void setDeviceRingtoneEnabled(boolean enable) {
        set("device_ringtone", enable);
    }

    public String getRingtone(String defaultRingtone) {
        // Returns the caller's defaultRingtone until a ringtone has been stored.
        return get("ringtone", defaultRingtone);
    }

    // Location

    public boolean isLocationTrackingEnabled() {
        return get("location_tracking", false);
    }

    public void setLocationTrackingEnabled(boolean enable) {
        set("location_tracking", enable);
    }

    public boolean isSendLocationEnabled() {
        return get("send_location", false);
    }

    public void setSendLocationEnabled(boolean enable) {
        set("send_location", enable);
    }

    // Profile picture

    public boolean getProfilePictureUploaded() {
        return get("profile_picture_uploaded", false);
    }

    public void setProfilePictureUploaded(boolean uploaded) {
        set("profile_picture_uploaded", uploaded);
    }

    /** Path of the user's own profile picture, or null. */
    public String getImage() {
        return get("image", null);
    }

    /** Builds an account and saves it in the core as the default one. */
    public static class AccountBuilder {
        /**
         * Every field stays null or false until its setter runs, and saveNewAccount skips the null
         * optional ones. Username, password and domain go into the identity and auth info as they
         * are.
         */
        private final LinphoneCore lc;
        private String username, domain, dialPrefix, password, proxy, expires, contactParameters;
        private LinphoneAddress.TransportType transport;
        private boolean outboundProxy;

        public AccountBuilder(LinphoneCore lc) {
            this.lc = lc;
        }

        public AccountBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        /** The account's username already is the number; nothing more is kept. */
        public AccountBuilder setPhoneNumber(String phoneNumber) {
            return this;
        }

        public AccountBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public AccountBuilder setDialPrefix(String dialPrefix) {
            this.dialPrefix = dialPrefix;
            return this;
        }

        public AccountBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountBuilder setProxy(String proxy) {
            this.proxy = proxy;
            return this;
        }

        public AccountBuilder setTransport(LinphoneAddress.TransportType transport) {
            this.transport = transport;
            return this;
        }

        public AccountBuilder setExpires(String expires) {
            this.expires = expires;
            return this;
        }

        public AccountBuilder setOutboundProxyEnabled(boolean enabled) {
            this.outboundProxy = enabled;
            return this;
        }

        public AccountBuilder setContactParameters(String contactParameters) {
            this.contactParameters = contactParameters;
            return this;
        }

        public void saveNewAccount() throws LinphoneCoreException {
            // Example with username U, domain D, no proxy and a transport set: the identity is
            // sip:U@D and the proxy is sip:D;transport=tls. With the outbound proxy enabled, the
            // same URI also becomes the route.
            String identity = "sip:" + username + "@" + domain;
            // The TLS transport is the only one the app asks for.
            String proxyUri = "sip:" + (proxy != null ? proxy : domain) + (transport != null ? ";transport=tls" : "");
            LinphoneProxyConfig cfg = lc.createProxyConfig(identity, proxyUri, outboundProxy ? proxyUri : null, true);
            // expires must be a decimal integer string; otherwise parseInt throws
            // NumberFormatException before anything is added to the core.
            if (expires != null)
                cfg.setExpires(Integer.parseInt(expires));
            if (dialPrefix != null)
                cfg.setDialPrefix(dialPrefix);
            if (contactParameters != null)
                cfg.setContactUriParameters(contactParameters);
            LinphoneAuthInfo authInfo = LinphoneCoreFactory.instance().createAuthInfo(username, password, null, domain);

            // The config and its credentials are added before the config is made the default, and
            // the new account becomes the default in place of any earlier one.
            lc.addProxyConfig(cfg);
            lc.addAuthInfo(authInfo);
            lc.setDefaultProxyConfig(cfg);
        }
    }
}
