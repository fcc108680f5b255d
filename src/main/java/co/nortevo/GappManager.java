/*
 * Keeps one process-wide manager that owns the VoIP core, wires it to Android audio, power,
 * sensor, connectivity and location services, and receives every core callback as its listener.
 * createAndStart builds the instance, copies raw resources into private files, creates and
 * configures the core, registers broadcast receivers, and starts a 20 ms timer that runs the
 * core's iterate on the UI thread and periodically resends pending chat messages. The callbacks
 * then drive the rest: callState handles ringing, audio focus and mode, wake locks and
 * notifications, and messageReceived routes chat traffic by its type bits and caches group names.
 * The static instance and sExited flag are shared by every static accessor, and destroy tears the
 * manager down so that later lookups throw or return null.
 */
package co.nortevo;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.CallDirection;
import co.nortevo.core.GappRoom;
import co.nortevo.core.LinphoneAddress;
import co.nortevo.core.LinphoneAuthInfo;
import co.nortevo.core.LinphoneCall;
import co.nortevo.core.LinphoneCallLog;
import co.nortevo.core.LinphoneCallParams;
import co.nortevo.core.LinphoneCallStats;
import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneChatRoom;
import co.nortevo.core.LinphoneContent;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneCoreException;
import co.nortevo.core.LinphoneCoreFactory;
import co.nortevo.core.LinphoneCoreListener;
import co.nortevo.core.LinphoneEvent;
import co.nortevo.core.LinphoneFriend;
import co.nortevo.core.LinphoneFriendList;
import co.nortevo.core.LinphoneInfoMessage;
import co.nortevo.core.LinphoneProxyConfig;
import co.nortevo.core.PresenceActivityType;
import co.nortevo.core.PresenceModel;
import co.nortevo.core.PublishState;
import co.nortevo.core.SubscriptionState;
import co.nortevo.games.Backgammon;
import co.nortevo.mediastream.Version;
import co.nortevo.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import co.nortevo.mediastream.video.capture.hwconf.Hacks;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class GappManager implements LinphoneCoreListener,
                                      GoogleApiClient.ConnectionCallbacks,
                                      GoogleApiClient.OnConnectionFailedListener,
                                      SensorEventListener
{

    /**
     * Only stream whose volume adjustVolume and startEcCalibration read and set.
     */
    private static final int LINPHONE_VOLUME_STREAM = AudioManager.STREAM_VOICE_CALL;
    /**
     * Playback gain, in dB, per volume step below the maximum in adjustVolume on older SDKs; three
     * steps below maximum gives -12.
     */
    private static final int dbStep = 4;

    /**
     * Source of a dial target for newOutgoingCall(AddressType): the text is the number or URI to
     * call, and the displayed name is set on the parsed address.
     */
    public interface AddressType {
        void setText(CharSequence s);
        CharSequence getText();
        void setDisplayedName(String s);
        String getDisplayedName();
    }

    private GappPreferences mPrefs;
    /**
     * The core every method delegates to; doDestroy sets it to null, and the timer callback and
     * subscribeTo check for that.
     */
    private LinphoneCore mLc;
    /**
     * Partial wake lock created lazily once streams run and released when the last call ends or
     * fails.
     */
    private PowerManager.WakeLock mIncallWakeLock;

    /**
     * Non-null only while startRinging's own player exists; stopRinging stops, releases and clears
     * it.
     */
    private MediaPlayer mRingerPlayer;
    /**
     * Call that started ringing; any later state of this same call stops the ringing in callState.
     */
    private LinphoneCall ringingCall;
    private boolean isRinging;

    private Vibrator mVibrator;
    private PowerManager mPowerManager;
    private AudioManager mAudioManager;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private ConnectivityManager mConnectivityManager;
    private Resources mR;
    /**
     * Drives the 20 ms iterate loop; cancelled first in doDestroy.
     */
    private Timer mTimer;
    /**
     * When true, callState neither brings the main screen forward nor auto-answers incoming calls.
     */
    private boolean callGsmON;

    /**
     * Counts timer ticks so that the retry pass runs once every 100 ticks.
     */
    private long mainloopTickCounter;

    /**
     * Guards requestAudioFocus so that focus is requested once and released only when the last
     * call ends.
     */
    private boolean mAudioFocused;
    /**
     * Maps an upper-cased peer user name to its group display name; seeded from the core's
     * conferences at start and grown by messageReceived for new group-type peers.
     */
    private HashMap<String, String> confNames;

    /**
     * Zero means SIP calls are not blocked; otherwise holds the max-calls value to restore once
     * the GSM line is idle.
     */
    private int savedMaxCallWhileGsmIncall;
    private boolean mProximitySensingEnabled;
    private PowerManager.WakeLock mProximityWakelock;

    /**
     * When true, updateNetworkReachability marks the network unreachable regardless of the actual
     * connection.
     */
    private boolean dozeModeEnabled;
    private BroadcastReceiver mDozeReceiver;
    private IntentFilter mDozeIntentFilter;
    private BroadcastReceiver mNetworkReceiver;
    private BroadcastReceiver mHookReceiver;
    private BroadcastReceiver mKeepAliveReceiver;
    /**
     * Starts at -1 so that the first connected network always counts as a type change.
     */
    private int mLastNetworkType = -1;

    /**
     * Set by destroy and cleared by the constructor; lets getInstance tell a destroyed manager
     * from one never created.
     */
    private static boolean sExited;
    private static GappManager instance;


    /**
     * Tracks the handset mode chosen in setHandsetMode.
     */
    private boolean handsetON = false;

    /**
     * Set by permissionAccessFineLocation and reused to remove the same location updates; null
     * until then.
     */
    private PendingIntent pendingLocationIntent;

    // Google Play Services
    private GoogleApiClient mGoogleApiClient = null;    // activate location tracking
    /**
     * Time in ms of the last presence change; changeStatusTo allows one change per 5 s, and
     * initLiblinphone resets it to 0.
     */
    private long lastSentNotify;


    /**
     * Bluetooth SCO is dropped first so that audio leaves a headset before the core chooses
     * speaker or earpiece.
     */
    private void routeAudioToSpeakerHelper(boolean speakerOn) {
        BluetoothManager.getInstance().disableBluetoothSCO();
        mLc.enableSpeaker(speakerOn);
    }

    void routeAudioToSpeaker() {
        routeAudioToSpeakerHelper(true);
    }

    public void routeAudioToReceiver() {
        routeAudioToSpeakerHelper(false);
    }

    /**
     * Only fetches system services; the core is created later by startLibLinphone, so mLc is null
     * until createAndStart goes on. mProximity stays null when there is no sensor manager.
     */
    protected GappManager(Context c) {
        sExited = false;
        mPrefs = GappPreferences.instance();
        mAudioManager = ((AudioManager) c.getSystemService(Context.AUDIO_SERVICE));
        mVibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        mPowerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        mConnectivityManager = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE));
        mSensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        mProximity = (mSensorManager != null) ? mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
        mR = c.getResources();
        confNames = new HashMap<String, String>();
    }

    /**
     * Idempotent: a second call returns the existing manager and ignores its context.
     */
    static synchronized GappManager createAndStart(Context c) {
        if (instance != null)
            return instance;

        // instance is assigned before the core starts, so setGsmIdle below finds it.
        instance = new GappManager(c);
        instance.startLibLinphone(c);

        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM call already in progress at start blocks SIP calls by setting the core's max calls
        // to 0; an idle line leaves them allowed.
        setGsmIdle(tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE);
        return instance;
    }

    /**
     * Sends nothing unless the manager exists, the default proxy is registered and 5 s have passed
     * since the last change; calls at 0 ms and 3000 ms set the status once, and one at 5000 ms
     * passes again because 5000 < 5000 is false.
     */
    void changeStatusTo(PresenceActivityType status) {
        if (!isInstanciated()) return;
        LinphoneCore lc = getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return;
        LinphoneProxyConfig defaultProxyConfig = lc.getDefaultProxyConfig();
        if (defaultProxyConfig == null) return;
        if (!defaultProxyConfig.isRegistered()) return;
        if (System.currentTimeMillis() - lastSentNotify < 5*1000) return;
        PresenceModel model = lc.getPresenceModel();
        // The throttle timestamp moves only when a presence model exists, so a missing model does
        // not delay the next attempt.
        if (model != null) {
            model.setActivity(status, "Ready...");
            Log.d("Zing", "Status set to:" + status);
            lastSentNotify = System.currentTimeMillis();
        }
    }

    /**
     * Never returns null; the message says whether destroy already ran or the manager was never
     * created.
     */
    public static synchronized GappManager getInstance() {
        if (instance != null)
            return instance;
        if (sExited)
            throw new RuntimeException("Manager was destroyed, use getLcIfManagerNotDestroyed and check returned value");
        throw new RuntimeException("Manager should be created before accessed");
    }

    /**
     * Throws through getInstance when no manager exists.
     */
    public static synchronized LinphoneCore getLc() {
        return getInstance().mLc;
    }

    /**
     * Unlike getLc, returns null after destroy instead of throwing.
     */
    public  LinphoneCore getCore() {
        if (!sExited && instance != null)
            return mLc;
        return null;
    }

    void newOutgoingCall(AddressType address) {
        String to = address.getText().toString();
        // Targets starting with OUT use invite flags 10, all others 50; "OUT123" gives 10.
        if (to.startsWith("OUT")) {
            newOutgoingCall(to, address.getDisplayedName(), 10, true);
        } else {
            newOutgoingCall(to, address.getDisplayedName(), 50, true);
        }
    }

    /**
     * Parses the target with the core, refuses to call the user's own identity, then invites
     * through CallManager with video only when the build supports video and both video preferences
     * are on.
     */
    public void newOutgoingCall(String to, String displayName, int inviteFlags, boolean isGappcall) {
        LinphoneAddress lAddress;
        try {
            lAddress = mLc.interpretUrl(to);
            LinphoneProxyConfig lpc = mLc.getDefaultProxyConfig();
            // Compares the URI-only form of the target with the default proxy identity; with no
            // proxy config, no self check happens.
            if (lpc != null && lAddress.asStringUriOnly().equals(lpc.getIdentity())) {
                Log.e("Zing", "Error: cannot call self ("+lpc.getIdentity()+")");
                return; // cannot call self
            }
        } catch (LinphoneCoreException e) {
            return;
        }
        lAddress.setDisplayName(displayName);
        // With no reachable network, nothing is sent and the user sees a toast, or a log line when
        // no main screen exists.
        if (mLc.isNetworkReachable()) {
            try {
                if (Version.isVideoCapable()) {
                    boolean prefVideoEnable = mPrefs.isVideoEnabled();
                    boolean prefInitiateWithVideo = mPrefs.shouldInitiateVideoCall();
                    CallManager.getInstance().inviteAddress(lAddress, prefVideoEnable && prefInitiateWithVideo, inviteFlags, isGappcall);
                } else {
                    CallManager.getInstance().inviteAddress(lAddress, false, inviteFlags, isGappcall);
                }
            } catch (LinphoneCoreException e) {
                if (MainActivity.instance() != null) {
                    MainActivity.instance().displayCustomToast("Error making call", Toast.LENGTH_LONG);
                } else
                    Log.e("Zing", "Error making call, exception occured");
                e.printStackTrace();
            }
        } else {
            if (MainActivity.instance() != null) {
                MainActivity.instance().displayCustomToast(getString(R.string.error_network_unreachable), Toast.LENGTH_LONG);
            } else {
                Log.e("Zing", "Error: " + getString(R.string.error_network_unreachable));
            }
        }
    }

    /**
     * Picks the last camera whose facing matches the preference and falls back to id 0 when none
     * match; with back camera 0 and front camera 1 and the front preference on, id 1 is chosen.
     */
    private void resetCameraFromPreferences() {
        boolean useFrontCam = mPrefs.useFrontCam();
        int camId = 0;
        AndroidCameraConfiguration.AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
        for (AndroidCameraConfiguration.AndroidCamera androidCamera : cameras) {
            if (androidCamera.frontFacing == useFrontCam)
                camId = androidCamera.id;
        }

        getLc().setVideoDevice(camId);
    }

    /**
     * The icon is refreshed from the core's current call, which may differ from the call passed
     * in.
     */
    private void enableCamera(LinphoneCall call, boolean enable) {
        if (call != null) {
            call.enableCamera(enable);
            refreshIncallIcon(mLc.getCurrentCall());
        }
    }

    /**
     * Suppresses the tone only when the system dial-tone setting exists and is 0; a missing
     * setting is logged and the tone still plays.
     */
    public void playDtmf(ContentResolver r, char dtmf) {
        try {
            if (Settings.System.getInt(r, Settings.System.DTMF_TONE_WHEN_DIALING) == 0) {
                return;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // A duration of -1 is handed to the core as is.
        getLc().playDtmf(dtmf, -1);
    }

    /**
     * Only the current call is ended; with no call in progress nothing happens.
     */
    public void terminateCall() {
        if (mLc.isIncall()) {
            mLc.terminateCall(mLc.getCurrentCall());
        }
    }

    /**
     * Order matters: resources are copied before the core is created, because the core is built
     * from the config files copied there, and the timer starts only after the core is configured.
     */
    private synchronized void startLibLinphone(Context c) {
        try {
            copyAssetsFromPackage(c);

            buildExternalStorageDirs();

            boolean enableDebugLogs = !mR.getBoolean(R.bool.disable_every_log);
            LinphoneCoreFactory.instance().setDebugMode(enableDebugLogs, getString(R.string.app_name));

            // The core is created with this object as its listener, so every callback below runs
            // for this manager.
            mLc = LinphoneCoreFactory.instance().createLinphoneCore(this, Zing.mLinphoneConfigFile
                    , Zing.mLinphoneFactoryConfigFile, null, c);

            initLiblinphone(c);

            // Post a regular "iterate" task
            mainloopTickCounter = 0;
            // The timer thread only posts work; iterate and the retry pass run on the UI thread
            // through the dispatcher.
            TimerTask lTask = new TimerTask() {
                @Override
                public void run() {
                    UIThreadDispatcher.dispatch(new Runnable() {
                        @Override
                        public void run() {
                            // Guards against ticks posted after doDestroy cleared the core.
                            if (mLc != null) {
                                mLc.iterate();
                                mainloopTickCounter++;
                                // The timer ticks every 20 ms, so this fires after 100 ticks,
                                // about every 2 seconds, and runs a retry pass here on the UI
                                // thread only while the network is reachable.
                                if (mainloopTickCounter > 99) {
                                    if (mLc.isNetworkReachable()) {
                                        new RetrySendAll().doInBackground();
                                    }
                                    mainloopTickCounter = 0;
                                }
                            }
                        }
                    });
                }
            };
            mTimer = new Timer("Zing scheduler");
            // First tick at once, then every 20 ms.
            mTimer.schedule(lTask, 0, 20);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Zing", "Cannot start Zing");
        }
    }

    private synchronized void initLiblinphone(Context c) {
        boolean enableDebugLogs = !mR.getBoolean(R.bool.disable_every_log);
        LinphoneCoreFactory.instance().setDebugMode(enableDebugLogs, getString(R.string.app_name));
        mLc.setContext(c);
        mLc.setZrtpSecretsCache(Zing.basePath + "/zrtp_secrets");
        try {
            // Falls back to the numeric version code when the package has no version name.
            String versionName = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            if (versionName == null) {
                versionName = String.valueOf(c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode);
            }
            // User agent is built from SDK level, device, model and the core's own version.
            String userAgent = "Android" + Build.VERSION.SDK_INT + "/" + Build.DEVICE + "/" + Build.MODEL + "/" + getLc().getVersion();
            mLc.setUserAgent(userAgent, versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("Zing", "cannot get version name");
        }

        lastSentNotify = 0;
        mLc.setRing(null);
        mLc.setRingback(Zing.mRingbackSoundFile);
        mLc.setRootCA(Zing.mLinphoneRootCaFile);

        // A client certificate is set only when its file exists.
        if(new File(Zing.mGappClientCaFile).exists()) {
            mLc.setClientCA(Zing.mGappClientCaFile);
        }

        // Files set here come from copyAssetsFromPackage, which must run first.
        mLc.setPlayFile(Zing.mPauseSoundFile); // play this file for the moment the remote plays while we are in pause
        mLc.setChatDatabasePath(Zing.mChatDatabaseFile);
        mLc.setCallLogsDatabasePath(Zing.mCallLogDatabaseFile);
        mLc.setFriendsDatabasePath(Zing.mFriendsDatabaseFile);

        enableDeviceRingtone(true);

        // set existing conference names in HashMap
        for (GappRoom room: mLc.getConfs()) {
            confNames.put(room.getPeer(), room.getName());
        }

        int availableCores = Runtime.getRuntime().availableProcessors();
        mLc.setCpuCount(availableCores);


        // Get the Instance ID token and register it to the PROXY CONFIG
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Zing", "getInstanceId failed", task.getException());
                            return;
                        }

                        if (task.getResult() != null) {
                            String token = task.getResult().getToken();
                            LinphoneProxyConfig lpc = mLc.getDefaultProxyConfig();
                            if (lpc != null) {
                                GappPreferences.instance().setPushNotificationRegistrationID(token);
                                // The push parameters are carried as contact URI parameters of the
                                // default proxy config.
                                lpc.setContactUriParameters("app-id=" + getString(R.string.push_sender_id) + ";pn-type=google;pn-tok=" + token);
                            }
                        }
                    }
                });


        LinphoneProxyConfig lpc = mLc.getDefaultProxyConfig();
        if (lpc != null) {
            // The list subscription URI uses the proxy's domain; the first friend list must exist,
            // because index 0 is read without a check.
            String rlsUri = "sip:rls@" + lpc.getDomain();
            LinphoneFriendList friendList = mLc.getFriendLists()[0];
            friendList.setRLSUri(rlsUri);
        }

        // Ensures a friend entry for HELPER exists in the core.
        subscribeTo("HELPER");

        IntentFilter screenFilter = new IntentFilter(android.content.Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(android.content.Intent.ACTION_SCREEN_OFF);
        mKeepAliveReceiver = new KeepAliveReceiver();
        // Screen on and off broadcasts go to the keep-alive receiver for the manager's lifetime.
        c.registerReceiver(mKeepAliveReceiver, screenFilter);

        mDozeIntentFilter = new IntentFilter();
        // The doze action is added only on M or later, so on older SDKs the filter stays empty.
        boolean isPostMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (isPostMarshmallow) {
            mDozeIntentFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        }

        mDozeReceiver = null;
        // The doze receiver is registered only when both the preference and Compatibility say doze
        // is on; otherwise mDozeReceiver stays null and dozeManager does nothing.
        if (mPrefs.isDozeModeEnabled()) {
            dozeModeEnabled = Compatibility.isDozeModeEnabled(c);
            if (dozeModeEnabled) {
                mDozeReceiver = new DozeReceiver();
                c.registerReceiver(mDozeReceiver, mDozeIntentFilter);
            }
        }

        IntentFilter hookFilter = new IntentFilter("com.base.module.phone.HOOKEVENT");
        // Priority 999 puts this receiver ahead of lower-priority receivers for ordered broadcasts
        // of the hook event.
        hookFilter.setPriority(999);
        mHookReceiver = new HookReceiver();
        c.registerReceiver(mHookReceiver, hookFilter);

        mProximityWakelock = Compatibility.getProximityWakeLock(mPowerManager);



        // Registered only above M; doDestroy uses the same test to unregister it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            mNetworkReceiver = new NetworkManager();
            IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            c.registerReceiver(mNetworkReceiver, networkIntentFilter);
        }
        // Sets the starting reachability without waiting for a connectivity broadcast.
        updateNetworkReachability();

        // Google play services stuff
        if ((GappPreferences.instance().isLocationTrackingEnabled()) || GappPreferences.instance().isSendLocationEnabled()) {
            // Google play services
            if (checkPlayServices(Zing.getInstance())) {
                if (GappPreferences.instance().isLocationTrackingEnabled())
                    activateLocationTracking(true);
            }
        }
        // Camera choice is applied after the core is configured, through getLc, which needs
        // instance already set.
        resetCameraFromPreferences();
        // Starts with no GSM call flagged; only setCallGsmON changes it later.
        callGsmON = false;
    }

    /**
     * A .nomedia file is written only when the directory was just created and noMedia is true; an
     * existing directory is left unchanged.
     */
    private void createPath(File path, boolean noMedia) {
        if (!path.mkdirs())
            return;

        if (!noMedia)
            return;

        File f = new File(path, ".nomedia");
        try {
            if (!f.createNewFile()) {
                Log.d("Zing", "Unable to create .nomedia file in " + path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when external storage is not mounted, leaving the Zing directory fields as
     * they were.
     */
    private void buildExternalStorageDirs() {
        String directory = null;
        File storage = Environment.getExternalStorageDirectory();
        if (storage == null ||  ! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return;

        // Pictures and videos get no .nomedia file, so the media scanner can index them; profile
        // pictures, data and stickers are hidden from it.
        File appDir = new File(storage + File.separator + "Zing");
        if (!appDir.exists())
            createPath(appDir,false);
        directory = appDir.toString();


        File profilePictureDirectory = new File(directory + File.separator + "Profile Pictures");
        if (!profilePictureDirectory.exists())
            createPath(profilePictureDirectory,true);

        Zing.profilePictureDirectory = profilePictureDirectory.toString();


        File photoDir = new File(directory + File.separator + "Pictures");
        if (!photoDir.exists())
            createPath(photoDir,false);
        Zing.picturesDirectory = photoDir.toString();

        File videoDir = new File(directory + File.separator + "Videos");
        if (!videoDir.exists())
            createPath(videoDir,false);
        Zing.videosDirectory = videoDir.toString();

        File dataDir = new File(directory + File.separator + "data");
        if (!dataDir.exists())
            createPath(dataDir,true);
        Zing.dataDirectory = dataDir.toString();

        File stickerDir = new File(directory + File.separator + "stickers");
        if (!stickerDir.exists())
            createPath(stickerDir,true);
        Zing.stickerDirectory = stickerDir.toString();

    }

    /**
     * With an incoming invite and true, answers it and opens the in-call screen; with true during
     * a call, turns on the speaker; with false, hangs up the current call. True with neither case
     * does nothing.
     */
    void setHandsetMode(Boolean sethandset) {
        if (mLc.isInComingInvitePending() && sethandset) { // if there is an incoming call
            handsetON = true;
            try {
                mLc.acceptCall(mLc.getCurrentCall());
                // MainActivity.instance() must be non-null here; the call is not guarded.
                MainActivity.instance().startIncallActivity(mLc.getCurrentCall().getState());
            } catch (LinphoneCoreException e) {
                e.printStackTrace();
            }
        } else if (sethandset && InCallActivity.isInstanciated()) {
            handsetON = true;
            InCallActivity.instance().setSpeakerEnabled(true);
            InCallActivity.instance().refreshInCallActions();
        } else if (!sethandset) {
            handsetON = false;
            GappManager.getInstance().terminateCall();

        }
    }

    boolean isHansetModeOn() {
        return handsetON;
    }

    /**
     * Every file is copied only when absent, except the factory config, which is rewritten on each
     * start so that updated defaults take effect.
     */
    private void copyAssetsFromPackage(Context c) throws IOException {
        copyIfNotExist(R.raw.ring, Zing.mRingSoundFile, c);
        copyIfNotExist(R.raw.ringback, Zing.mRingbackSoundFile, c);
        copyIfNotExist(R.raw.hold, Zing.mPauseSoundFile, c);
        copyIfNotExist(R.raw.incoming_chat, Zing.mErrorToneFile, c);
        copyIfNotExist(R.raw.cxipconfig_default, Zing.mLinphoneConfigFile, c);
        // Only the file name is passed on, because openFileOutput always writes into the app's
        // private files directory.
        copyFromPackage(R.raw.cxipconfig_factory, new File(Zing.mLinphoneFactoryConfigFile).getName(), c);
        copyIfNotExist(R.raw.cxipconfig, Zing.mLPConfigXsd, c);
        copyIfNotExist(R.raw.rootca, Zing.mLinphoneRootCaFile, c);
        copyIfNotExist(R.raw.smsout, Zing.mSmsOut, c);
        copyIfNotExist(R.raw.callout, Zing.mCallOut, c);
    }

    /**
     * The existence check uses the full target path while the copy writes by name into the private
     * files directory, so the two match only when the target lives there.
     */
    private void copyIfNotExist(int ressourceId, String target, Context c) throws IOException {
        File lFileToCopy = new File(target);
        if (!lFileToCopy.exists()) {
            copyFromPackage(ressourceId, lFileToCopy.getName(), c);
        }
    }

    /**
     * Streams the raw resource in 8048-byte chunks into a private file, replacing any file with
     * that name.
     */
    private void copyFromPackage(int ressourceId, String target, Context c) throws IOException {
        FileOutputStream lOutputStream = c.openFileOutput(target, Context.MODE_PRIVATE);
        InputStream lInputStream = mR.openRawResource(ressourceId);
        int readByte;
        byte[] buff = new byte[8048];
        while ((readByte = lInputStream.read(buff)) != -1) {
            lOutputStream.write(buff, 0, readByte);
        }
        lOutputStream.flush();
        lOutputStream.close();
        lInputStream.close();
    }

    /**
     * Decides reachability in order: not connected, then doze, then the wifi-only rule, then a
     * normal connection; the core always receives an explicit true or false.
     */
    void updateNetworkReachability() {
        if(mConnectivityManager == null){
			return;
        }

        boolean connected = false;

        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            connected = true;
        }

        // On Lollipop and later, when no active network is reported, the first connected network
        // among all networks is used instead.
        if (info == null && Version.sdkAboveOrEqual(Build.VERSION_CODES.LOLLIPOP)) {
            for (Network network : mConnectivityManager.getAllNetworks()) {
                if (network == null)
                    continue;
                info = mConnectivityManager.getNetworkInfo(network);
                if (info != null && info.isConnected()) {
                    connected = true;// We use the first connected network
                    break;
                }
            }
        }

        // Covers both no network at all and a network found but not connected.
        if (info == null || !connected) {
            mLc.setNetworkReachable(false);
        } else if (dozeModeEnabled) {
            mLc.setNetworkReachable(false);
        } else if (GappPreferences.instance().isWifiOnlyEnabled()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                setDnsServers();
                mLc.setNetworkReachable(true);
            } else {
                mLc.setNetworkReachable(false);
            }
        } else {
            int curtype = info.getType();
            // Toggle reachability off first when the network type has changed
            if (curtype != mLastNetworkType){
                mLc.setNetworkReachable(false);
            }
            setDnsServers();
            mLc.setNetworkReachable(true);
            mLastNetworkType = curtype;
        }

        // Re-sets the push preference to its current value whenever reachable, so that the setting
        // is applied again.
        if (mLc.isNetworkReachable()) {
            GappPreferences prefs = GappPreferences.instance();
            prefs.setPushNotificationEnabled(prefs.isPushNotificationEnabled());
        }
    }

    /**
     * Cancels the timer before destroying the core so that no new ticks are scheduled; the finally
     * block unregisters receivers and clears the statics even if the core throws.
     */
    private void doDestroy() {
        Zing.getInstance().fileSharingCancelAll();
        BluetoothManager.getInstance().destroy();

        try {
            try {
                mTimer.cancel();
                mLc.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } finally {
            // Each receiver is unregistered in its own try, so one failure does not skip the
            // others.
            try {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    Zing.getInstance().unregisterReceiver(mNetworkReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        
            try {
                Zing.getInstance().unregisterReceiver(mHookReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Zing.getInstance().unregisterReceiver(mKeepAliveReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        
            try {
                dozeManager(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLc = null;
            // With sExited already true, later getInstance calls throw the destroyed message and
            // getLcIfManagerNotDestroyedOrNull returns null.
            instance = null;
        }
    }

    /**
     * Does nothing when no doze receiver was created at start.
     */
    private void dozeManager(boolean on) {
        if (mDozeReceiver == null)
            return;

        if (on) {
            Zing.getInstance().registerReceiver(mDozeReceiver, mDozeIntentFilter);
            dozeModeEnabled = true;
        } else {
            Zing.getInstance().unregisterReceiver(mDozeReceiver);
            dozeModeEnabled = false;
        }
    }

    /**
     * Idempotent in both directions; turning it off also releases the proximity wake lock so the
     * screen is not left off.
     */
    void enableProximitySensing(boolean enable) {
        if (enable) {
            if (!mProximitySensingEnabled) {
                mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
                mProximitySensingEnabled = true;
            }
        } else {
            if (mProximitySensingEnabled) {
                mSensorManager.unregisterListener(this);
                mProximitySensingEnabled = false;
                if (mProximityWakelock != null && mProximityWakelock.isHeld()) {
                    mProximityWakelock.release();
                }
            }
        }
    }

    /**
     * Near means below 4.001 cm, or below the maximum range for sensors whose range is at most
     * that; a binary sensor reading 0 or 5 keeps 4.001, so 0 is near and 5 is not, while a sensor
     * with range 3 reading 3 is not near.
     */
    private static Boolean isProximitySensorNearby( final SensorEvent event) {
        float threshold = 4.001f; // <= 4 cm is near

        float distanceInCm = event.values[0];
        float maxDistance = event.sensor.getMaximumRange();

//See if we have an other scale (ex binary: 0 or 5)
        if (maxDistance <= threshold) {
//Use the distance in cm as is
            threshold = maxDistance;
        }

        return (distanceInCm < threshold);
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events with no timestamp are ignored.
        if(event.timestamp == 0)
            return;

        Boolean isNear = isProximitySensorNearby(event);
        // Holding the proximity wake lock while near, and releasing it when far, turns the screen
        // off only while something is close.
        if (isNear) {
            if (mProximityWakelock != null && !mProximityWakelock.isHeld()) {
                mProximityWakelock.acquire();
            }
        } else {
            if (mProximityWakelock != null && mProximityWakelock.isHeld()) {
                mProximityWakelock.release();
            }
        }
    }

    // Destroy GappManager
    public static synchronized void destroy() {
        // A second destroy, or one before creation, returns without effect.
        if (instance == null)
            return;
        sExited = true;
        instance.doDestroy();
    }

    private String getString(int key) {
            return mR.getString(key);
    }


    /**
     * Re-runs the whole reachability decision.
     */
    void connectivityChanged() {
        updateNetworkReachability();
    }

    /**
     * DNS servers are refreshed on every reachability change, whatever the new value.
     */
    @Override public void networkReachableChanged(LinphoneCore linphoneCore, boolean connected) {
        setDnsServers();
    }

    /**
     * Gives the core coordinates only when sending location is on, the location client is
     * connected and fine location is granted; otherwise the coordinates are cleared.
     */
    @Override public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend friend, String url) {
        Log.d("Zing", "Subscribe received for " + friend.getAddress().getUserName());

        if (GappPreferences.instance().isSendLocationEnabled()) {
            if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected() && (Zing.getInstance().getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Zing.getInstance().getPackageName()) == PackageManager.PERMISSION_GRANTED)) {
                Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                // With no last known location, the core keeps whatever coordinates it had.
                if (mLastLocation != null) {
                    double latitude = mLastLocation.getLatitude();
                    double longitude = mLastLocation.getLongitude();
                    lc.setCoordinates(String.valueOf(latitude), String.valueOf(longitude));
                }
            } else
                lc.setCoordinates(null, null);
        } else
            lc.setCoordinates(null, null);
    }

    @Override public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {
        // The SIP address of the message sender
        LinphoneAddress from = lf.getAddress();
        // Stores the peer's last-seen text from its presence model in the core, keyed by user
        // name; nothing is stored without a model or a value.
        Log.d("notifyPresenceReceived", from.toString());
        String peer = from.getUserName();
        PresenceModel model = lf.getPresenceModel();
        if (model != null) {
            String activity = model.getLastSeen();

            if(activity != null)
                lc.gappContactSetLastseen(peer, activity);
        }

    }  // notifyPresenceReceived

    @Override public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, final LinphoneChatMessage message) {
        // The SIP address of the message sender, as stored in chat_message table of the database
        LinphoneAddress from = message.getFrom();

        // The sender SIP number or nickname.
        String peer = from.getUserName().toUpperCase(Locale.US);

        long msgType = message.getMsgType();

        // Each test needs every bit of its mask set, and the first match wins; a type of 0x2443
        // also contains 0x43, so it takes this branch and not the next.
        if ((msgType & 0x43L) == 0x43L) {
            Account account = new Account(MainActivity.me, Zing.getInstance().getString(R.string.ACCOUNT_TYPE));
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            // Requests a manual sync of the account for the provider authority.
            ContentResolver.requestSync(account, Zing.getInstance().getString(R.string.provider_authority), extras);

        } else if ((msgType & 0x2403L) == 0x2403L) {
            String url = message.getExternalBodyUrl();
            if (url != null) {
                Long flags = 0L;
                // The flag number is the text between "file=" and a case-insensitive ".JPG", whose
                // dot matches any character; "...file=123.jpg" yields 123.
                String[] urlParts = url.split("file=");
                if (urlParts.length > 1) {
                    String[] flagParts = urlParts[1].split("(?i).JPG");
                    if (flagParts.length > 0) {
                        try {
                            flags = Long.valueOf(flagParts[0]);
                        } catch (NumberFormatException e) {
                            Log.w("Zing", "Unexpected attachment url format");
                        }
                    }
                }
                // A positive number downloads at once while the main screen exists; a missing or
                // non-numeric number stays 0 and a sync is requested instead.
                if (Zing.getInstance().mainActivity != null && flags > 0) {
                    downloadAttachment(message, Zing.getInstance());
                } else {
                    Account account = new Account(MainActivity.me, Zing.getInstance().getString(R.string.ACCOUNT_TYPE));
                    Bundle extras = new Bundle();
                    extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    ContentResolver.requestSync(account, Zing.getInstance().getString(R.string.provider_authority), extras);
                }
            }

        } else if ((msgType & 0x105L) == 0x105L) {    // conference (re)load
            String txt = message.getText();
            if (txt != null) {
                // Text between the first and last # is the member list; "x#A,B#y" reloads "A,B",
                // and text with fewer than two # is ignored.
                int first = txt.indexOf("#");
                int last = txt.lastIndexOf("#");
                if (first >= 0 && last > first) {
                    txt = txt.substring(first + 1, last);
                    MainActivity.instance().confReloadMembers(txt);
                }
            }
        }
        // Runs for every message type; a group peer is named only the first time it is seen, using
        // the URI-decoded display name or a default for its prefix.
        String name = from.getDisplayName();
        if (!confNames.containsKey(peer)) {
            if (peer.startsWith("CONF")) {
                if (name==null)  name = "Group";
                else name = Uri.decode(name);
                getLc().nameUpdateOrInsert(peer, name);
                confNames.put(peer, name);
            } else if (peer.startsWith("GAME")) {
                if (name==null)  name = "Game";
                else name = Uri.decode(name);
                getLc().nameUpdateOrInsert(peer, name);
                confNames.put(peer, name);
                // For a newly seen game peer with all 0x29 bits set, a game is created with the
                // local side playing black.
                if ((msgType & 0x29L) == 0x29L) {
                    new Backgammon(lc, peer, Backgammon.PieceColor.Black);
                }
            } else if (peer.startsWith("CHAN")) {
                if (name==null)  name = "Channel";
                else name = Uri.decode(name);
                getLc().nameUpdateOrInsert(peer, name);
                confNames.put(peer, name);
            } else if (peer.startsWith("BUDD")) {
                if (name==null) name = "Buddy";
                else name = Uri.decode(name);
                getLc().nameUpdateOrInsert(peer, name);
                confNames.put(peer, name);
                // A new location buddy prompts to turn on tracking when it is off; the main screen
                // must exist for the dialog.
                if (peer.startsWith("BUDDLOC") && !GappPreferences.instance().isLocationTrackingEnabled()) {
                    new AlertDialog.Builder(MainActivity.instance())
                            .setMessage("Please activate location tracking")
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    GappPreferences.instance().setLocationTrackingEnabled(true);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Handles each call state in turn: ringing and auto-answer on incoming, audio mode and focus
     * on connect and outgoing, cleanup when the last call ends, deferral of remote video updates,
     * missed-call notifications, the in-call icon and the wake lock.
     */
    @Override public void callState(LinphoneCore lc, final LinphoneCall call, LinphoneCall.State state, String message) {
        // Brings the main screen forward for any incoming call unless a GSM call is flagged.
        if (state == LinphoneCall.State.IncomingReceived && !getInstance().getCallGsmON()) {
            Zing.getInstance().startActivity(new Intent().setClass(Zing.getInstance(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        // An incoming call that is not current and replaces another call is left to the
        // transferring side; returning here skips all later handling for this event.
        if (state == LinphoneCall.State.IncomingReceived && !call.equals(lc.getCurrentCall()))        {
            if (call.getReplacedCall() != null) {
                // attended transfer
                // it will be accepted by the transferer
                return;
            }
        }
        // Auto-answer only when enabled in resources and no GSM call is flagged; audio goes to the
        // earpiece.
        if (state == LinphoneCall.State.IncomingReceived && mR.getBoolean(R.bool.auto_answer_calls) && !getCallGsmON()) {
            call.enableFullScreen(true);
            try {
                mLc.acceptCall(call);
                routeAudioToReceiver();
                MainActivity.instance().startIncallActivity(call.getState());
            } catch (LinphoneCoreException e) {
                e.printStackTrace();
            }
        } else if (state == LinphoneCall.State.IncomingReceived || (state == LinphoneCall.State.CallIncomingEarlyMedia
                && mR.getBoolean(R.bool.allow_ringing_while_early_media))) {
            call.enableFullScreen(true);
            // Rings only for the first call; a second incoming call during a call gets no
            // ringtone.
            if (mLc.getCallsNb() == 1) {
                requestAudioFocus(AudioManager.STREAM_RING);
                ringingCall = call;
                startRinging();
            }
        } else if (call == ringingCall && isRinging) {
            stopRinging();
        }

        if (state == LinphoneCall.State.Connected) {
            if (mLc.getCallsNb() == 1 && call.getDirection() == CallDirection.Incoming) {
                // Enter audio mode
                setAudioManagerInCallMode();
                // Drops the audio focus held since ringing before the voice call focus request.
                mAudioManager.abandonAudioFocus(null);
                requestAudioFocus(AudioManager.STREAM_VOICE_CALL);
            }
            if (Hacks.needSoftvolume()) {  // Do not use maxvolume with Galaxy S, it's too loud
                Log.w("Zing", "Using soft audio volume");
                // An adjustment of 0 re-applies the current volume level.
                adjustVolume(0); // Synchronize
            }
        }

        // Only when the last call has ended or failed: proximity sensing, audio focus and the
        // in-call wake lock are all released.
        if ((state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) && mLc.getCallsNb() == 0) {
            // Disabling proximity sensor
            enableProximitySensing(false);

            if (mAudioFocused) {
                int res = mAudioManager.abandonAudioFocus(null);
                Log.d("Zing", "Audio focus released a bit later: " + (res==AudioManager.AUDIOFOCUS_REQUEST_GRANTED?"Granted":"Denied"));
                mAudioFocused = false;
            }

            TelephonyManager tm = (TelephonyManager) Zing.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            // Normal audio mode and earpiece routing are restored only when no GSM call is active,
            // so a cellular call is not disturbed.
            if (tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                // Restore audio mode
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                routeAudioToReceiver();
            }

            if (mIncallWakeLock != null && mIncallWakeLock.isHeld())
                mIncallWakeLock.release();
        }

        if (state == LinphoneCall.State.CallUpdatedByRemote) {
            // Defer the update when the remote adds video and video requests are not auto-accepted
            boolean remoteVideo = call.getRemoteParams().getVideoEnabled();
            boolean localVideo = call.getCurrentParams().getVideoEnabled();
            boolean autoAcceptCameraPolicy = GappPreferences.instance().shouldAutomaticallyAcceptVideoRequests();
            // Defers the update when the remote adds video that is off locally, auto-accept is off
            // and no conference runs; the app answers it later.
            if (remoteVideo && !localVideo && !autoAcceptCameraPolicy  && !getLc().isInConference()) {
                try {
                    getLc().deferCallUpdate(call);
                } catch (LinphoneCoreException e) {
                    e.printStackTrace();
                }
            }
        }

        // Outgoing calls take in-call mode, voice focus and Bluetooth routing from the start.
        if(state == LinphoneCall.State.OutgoingInit){
            setAudioManagerInCallMode();
            requestAudioFocus(AudioManager.STREAM_VOICE_CALL);
            startBluetooth();
        }
        // Missed calls from OUT numbers use a separate notification; the number is upper-cased
        // first.
        if(state == LinphoneCall.State.CallEnd && call.getCallLog().getStatus() == LinphoneCallLog.CallStatus.Missed) {
            final String number = call.getRemoteAddress().getUserName().toUpperCase(Locale.US);
            if(number.startsWith("OUT"))
                Zing.getInstance().createOutMissedCallsNotification(number);
            else
                Zing.getInstance().createMissedCallsNotification(number);
        }

        // While streams run the icon follows this call; for any other state it follows the core's
        // current call.
        if (state == LinphoneCall.State.StreamsRunning)
            refreshIncallIcon(call);
        else
            refreshIncallIcon(getLc().getCurrentCall());

        if(state == LinphoneCall.State.StreamsRunning) {
            startBluetooth();
            setAudioManagerInCallMode();
            // Created on first use and reused; acquired at most once while held.
            if (mIncallWakeLock == null) {
                mIncallWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zing:incallwakelock");
            }
            if (!mIncallWakeLock.isHeld())
                mIncallWakeLock.acquire();
        }

    }
    /**
     * Routes to a Bluetooth headset only when one is available; otherwise routing is left
     * unchanged.
     */
    private void startBluetooth() {
        // Go in bluetooth mode if available
        if( BluetoothManager.getInstance().isBluetoothHeadsetAvailable() ) {
            BluetoothManager.getInstance().routeAudioToBluetooth();
        }
    }
    /**
     * Forces speaker, in-call mode and voice focus, raises the call volume to maximum while
     * calibration starts, then restores the saved volume as soon as the start call returns.
     */
    public void startEcCalibration(LinphoneCoreListener listener) throws LinphoneCoreException{

        routeAudioToSpeaker();
        setAudioManagerInCallMode();
        requestAudioFocus(AudioManager.STREAM_VOICE_CALL);

        int savedVolume = mAudioManager.getStreamVolume(LINPHONE_VOLUME_STREAM);
        int maxVolume = mAudioManager.getStreamMaxVolume(LINPHONE_VOLUME_STREAM);
        mAudioManager.setStreamVolume(LINPHONE_VOLUME_STREAM, maxVolume, 0);
        mLc.startEchoCalibration(listener);
        mAudioManager.setStreamVolume(LINPHONE_VOLUME_STREAM, savedVolume, 0);
    }
    /**
     * Transient focus on the given stream; the flag is set only when granted, so a denied request
     * is retried on the next call.
     */
    private void requestAudioFocus(int stream) {
        if (!mAudioFocused) {
            int res = mAudioManager.requestAudioFocus(null, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                mAudioFocused = true;
        }
    }

    @Override
    public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
    }
    @Override
    public void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state) {
        Log.d("Zing", "Publish state changed to " + state + " for event name " + ev.getEventName());
    }
    @Override
    public void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev, SubscriptionState state) {
        String eventName = ev.getEventName();
        Log.d("Zing", "Subscription state changed to " + state + " event name is " + eventName + " and reason is " + ev.getReason());
    }
    @Override
    public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) {
        Log.d("Zing", "Notify received for event " + eventName);
    }

    @Override public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
    }
    @Override public void show(LinphoneCore lc) {
    }
    @Override public void displayStatus(LinphoneCore lc, String message) {
    }
    @Override
    public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data) {
    }   // ecCalibrationStatus

    @Override public void authInfoRequested(LinphoneCore lc, String realm, String username, String Domain) {
    }
    @Override public void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method) {
    }
    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String message) {
        // A successful registration turns on presence subscriptions for the default friend list.
        if (state == LinphoneCore.RegistrationState.RegistrationOk) {
            LinphoneFriendList friendList = lc.getDefaultFriendList();
            if (friendList != null)
                friendList.enableSubscriptions(true);
        }
    }
    @Override public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message) {
    }
    @Override public void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress) {
    }
    @Override public void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size) {
    }
    /**
     * Always reports 0 bytes supplied for a file transfer.
     */
    @Override public
    int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) {
        return 0;
    }
    @Override public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr, String s) {
    }

    @Override public void displayWarning(LinphoneCore lc, String message) {
    }
    @Override public void displayMessage(LinphoneCore lc, String message) {
    }


    /**
     * Saves the current max calls and sets it to 0; a second call while blocked keeps the first
     * saved value. With max 3, 3 is saved and 0 set, and allowSIPCalls later restores 3.
     */
    private synchronized void preventSIPCalls() {
        if (savedMaxCallWhileGsmIncall != 0)
        {
            Log.w("Zing","Calls blocked while GSM call active");
            return;
        }

        savedMaxCallWhileGsmIncall = mLc.getMaxCalls();
        mLc.setMaxCalls(0);
    }
    private synchronized void allowSIPCalls() {
        // A saved 0 means nothing was blocked, so there is nothing to restore.
        if (savedMaxCallWhileGsmIncall == 0)
            return;
        mLc.setMaxCalls(savedMaxCallWhileGsmIncall);
        savedMaxCallWhileGsmIncall = 0;
    }

    /**
     * Does nothing before the manager exists; true allows SIP calls and false blocks them.
     */
    private static void setGsmIdle(boolean on) {
        if (instance == null)
            return;

        if (on)
            instance.allowSIPCalls();
        else
            instance.preventSIPCalls();
    }

    /**
     * Sets in-call mode only when it is not already set.
     */
    private void setAudioManagerInCallMode() {
        if (mAudioManager.getMode() == AudioManager.MODE_IN_CALL) {
            return;
        }
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
    }
    /**
     * True clears the core's own ring file; false points the core at the bundled ring sound.
     */
    private void enableDeviceRingtone(boolean use) {
        if (use) {
            mLc.setRing(null);
        } else {
            mLc.setRing(Zing.mRingSoundFile);
        }
    }
    /**
     * Without the device ringtone preference, the core rings with the bundled file through the
     * speaker and the method returns before isRinging is set.
     */
    private synchronized void startRinging() {
        // Use Zing ringtone if the user wants it or if there is no other choice
        if (!GappPreferences.instance().isDeviceRingtoneEnabled(Zing.getInstance())) {
            enableDeviceRingtone(false);
            routeAudioToSpeaker();
            return;
        }

        enableDeviceRingtone(true);
        routeAudioToSpeaker();
        // With the device ringtone, the app plays it itself in ringtone mode through the speaker
        // and vibrates.
        mAudioManager.setMode(AudioManager.MODE_RINGTONE);
        try {
            // Vibrates in vibrate and normal ringer modes only, so silent mode stays silent.
            if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                ||  mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                if (mVibrator != null) {
                    // Pattern {0, 1000, 1000} with repeat index 1 starts at once, then vibrates 1
                    // s and pauses 1 s, repeating until cancel.
                    long[] pattern ={0,1000 , 1000};
                    mVibrator.vibrate(pattern, 1);
                }
            }

            // An existing player means ringing is already on, so no second player is started.
            if (mRingerPlayer == null) {
                requestAudioFocus(AudioManager.STREAM_RING);
                mRingerPlayer = new MediaPlayer();
                mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);

                // Defaults to the system ringtone URI; content URIs are opened through the
                // resolver and anything else as a file path.
                String path = GappPreferences.instance().getRingtone(Settings.System.DEFAULT_RINGTONE_URI.toString());
                try {
                    if (path.startsWith("content://")) {
                        mRingerPlayer.setDataSource(Zing.getInstance(), Uri.parse(path));
                    } else {
                        FileInputStream fis = new FileInputStream(path);
                        mRingerPlayer.setDataSource(fis.getFD());
                        fis.close();
                    }
                } catch (IOException e) {
                    Log.e("Zing", "Cannot set ringtone");
                    e.printStackTrace();
                }

                mRingerPlayer.prepare();
                mRingerPlayer.setLooping(true);
                mRingerPlayer.start();
            } else {
                Log.w("Zing", "already ringing");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Zing", "cannot handle incoming call");
        }
        // Set even when starting the player threw, so stopRinging still runs on the next state of
        // the ringing call.
        isRinging = true;
    }
    /**
     * Releases the player and vibration, then routes audio to the speaker on tablets or the
     * earpiece otherwise, unless a Bluetooth headset is available.
     */
    private synchronized void stopRinging() {
        if (mRingerPlayer != null) {
            mRingerPlayer.stop();
            mRingerPlayer.release();
            mRingerPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        if (Hacks.needGalaxySAudioHack()) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        isRinging = false;
        // You may need to call galaxys audio hack after this method
        if(!BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            if(Zing.getInstance().getResources().getBoolean(R.bool.isTablet)) {
                routeAudioToSpeaker();
            } else {
                routeAudioToReceiver();
            }
        }
    }

    private static boolean reinviteWithVideo() {
        return CallManager.getInstance().reinviteWithVideo();
    }

    /**
     * Turns on the camera of the current call, then asks CallManager to reinvite with video and
     * returns its result.
     */
    boolean addVideo() {
        enableCamera(mLc.getCurrentCall(), true);
        return reinviteWithVideo();
    }
    /**
     * Accepts only the core's current call, and only while an incoming invite is pending; true
     * when an accept was sent.
     */
    public boolean acceptCallIfIncomingPending() throws LinphoneCoreException {
        if (mLc.isInComingInvitePending()) {
            mLc.acceptCall(mLc.getCurrentCall());
            return true;
        }
        return false;
    }

    /**
     * False when the core refuses the call, with the exception logged.
     */
    boolean acceptCallWithParams(LinphoneCall aCall, LinphoneCallParams params) {
        try {
            mLc.acceptCallWithParams(aCall, params);
            return true;
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
            Log.i("Zing","Accept call failed");
        }
        return false;
    }

    /**
     * Before ICS MR1 the stream volume is not changed; a playback gain is computed instead: volume
     * 5 of 7 with i = -1 gives 4 and a gain of (4 - 7) * 4 = -12. Later versions move the system
     * volume one step with its UI, using only the sign of i.
     */
    void adjustVolume(int i) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int oldVolume = mAudioManager.getStreamVolume(LINPHONE_VOLUME_STREAM);
            int maxVolume = mAudioManager.getStreamMaxVolume(LINPHONE_VOLUME_STREAM);

            int nextVolume = oldVolume + i;
            if (nextVolume > maxVolume)
                nextVolume = maxVolume;
            if (nextVolume < 0)
                nextVolume = 0;

            mLc.setPlaybackGain((nextVolume - maxVolume) * dbStep);
        } else  {
            mAudioManager.adjustStreamVolume(LINPHONE_VOLUME_STREAM, i < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Returns null instead of throwing when destroyed or never created.
     */
    public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        if(sExited) {
            return null;
        }
        if(instance == null) {
            Log.w("Zing", "Manager not instanciated");
            return null;
        }
        return getLc();
    }

    public  static boolean isInstanciated() {
        return instance != null;
    }

    /**
     * Changes the flag without re-running the reachability check; the new value takes effect at
     * the next update.
     */
    void setDozeModeEnabled(boolean enabled) {
        dozeModeEnabled = enabled;
    }

    /**
     * Hands the core the host-address strings of the platform's DNS servers; with no manager or no
     * list, the core keeps its servers.
     */
    private void setDnsServers() {
        if(mConnectivityManager == null){
            return;
        }
        List<InetAddress> servers;
        servers = Compatibility.getDnsServers(mConnectivityManager);
        if (servers == null){
            return;
        }
        String[] dnsServers = new String[servers.size()];
        int index = 0;
        for(InetAddress server : servers) {
            dnsServers[index] = server.getHostAddress();
            index++;
        }
        mLc.setDnsServers(dnsServers);
    }

    boolean getCallGsmON() {
        return callGsmON;
    }

    void setCallGsmON(boolean onOrOff) {
        callGsmON = onOrOff;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("Zing", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Once the client connects, tracking is started again, now taking the connected path of
        // activateLocationTracking.
        if (GappPreferences.instance().isLocationTrackingEnabled()) {
            activateLocationTracking(true);
        }
    }

    public interface EcCalibrationListener {
        void onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus status, int delayMs);
    }

    /**
     * Activating while disconnected builds the client once and connects, and onConnected then
     * re-enters here; once connected, updates start only when fine location is granted.
     * Deactivating removes updates only while connected.
     */
    void activateLocationTracking (boolean activate) {
        if (activate) {
            if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
                // Request code 400 identifies this permission request to the activity.
                if (Compatibility.checkAndRequestFineLocation(MainActivity.instance(),400)) {
                    permissionAccessFineLocation();
                }
            } else {
                checkPlayServices(Zing.getInstance());
                if (mGoogleApiClient == null) {
                    mGoogleApiClient = new GoogleApiClient.Builder(Zing.getInstance())
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build();
                }
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                }
            }

        } else {
            if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingLocationIntent);
            }
        }
    }

    void permissionAccessFineLocation() {
        // When location tracking is enabled set up a pending intent that starts LocationUpdateService
        // with location updates every 10 seconds or after a move of at least 10 meters
        Zing context = Zing.getInstance();
        // Location updates are sent to LocationUpdateService through the pending intent, which
        // stays stored for removal.
        Intent intent = new Intent(context,LocationUpdateService.class);
        pendingLocationIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        LocationRequest locationRequest = new LocationRequest();
        // Updates every 10 s at most, down to 5 s when available, and only after a move of 10 m or
        // more.
        locationRequest.setInterval(10000).setFastestInterval(5000).setSmallestDisplacement((float) 10).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, pendingLocationIntent);
    }

    /**
     * Returns true only when play services are available; otherwise shows the error dialog when an
     * activity can host it and returns false.
     */
    boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.w("Zing", "Google play services not available!");
            // Callers may hand the application, which cannot show a dialog: the main screen shows it then.
            Activity activity = context instanceof Activity ? (Activity) context : MainActivity.instance();
            if (activity != null)
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 0).show();

            return false;
        }
        return true;
    }

    @Override
    public void uploadProgressIndication(LinphoneCore lc, int offset, int total) {

    }

    @Override
    public void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info) {

    }

    @Override
    public void friendListCreated(LinphoneCore lc, LinphoneFriendList list) {

    }

    @Override
    public void friendListRemoved(LinphoneCore lc, LinphoneFriendList list) {

    }

    @Override
    public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {

    }

    @Override
    public void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) {
        // Logs the info message and, when present, its content type and body.
        Log.d("Zing", "Info message received from "+call.getRemoteAddress().asString());
        LinphoneContent content = info.getContent();
        if (content != null) {
            Log.d("Zing", "Info received with body with mime type "+content.getType()+"/"+content.getSubtype()
                    +" and data ["+content.getDataAsString()+"]");
        }
    }

    @Override
    public void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) {

    }

    @Override
    public void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state) {

    }

    @Override
    public void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message) {

    }

    @Override
    public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {

    }

    @Override
    public void optionsReceived(LinphoneCore lc) {

    }

    /**
     * Resends chat messages the core marks for retry; the timer calls doInBackground directly, so
     * the pass runs synchronously on the UI thread.
     */
    private static class RetrySendAll extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... voids) {
            synchronized (this) {
                LinphoneCore lc = getLcIfManagerNotDestroyedOrNull();
                if (lc == null) {
                    return null;
                }
                final MainActivity mainActivity= Zing.getInstance().mainActivity;
                LinphoneChatRoom[] chatRooms = lc.getChatRooms();
                // Visits every retry message of every room, skipping those still in progress,
                // uploading or downloading.
                for (final LinphoneChatRoom room : chatRooms) {
                    LinphoneChatMessage[] retryMessages = room.getRetryMessages();
                    for (final LinphoneChatMessage message : retryMessages) {
                        // The manager may be destroyed while this pass runs. It stops at the next
                        // message once the instance is gone.
                        if (instance == null) { // maybe it was logged off in a mean time
                            return null;
                        }
                        LinphoneChatMessage.State state = message.getState();
                        if (!((state == LinphoneChatMessage.State.InProgress) ||
                                (state == LinphoneChatMessage.State.FileDownloadProgress) ||
                                (state == LinphoneChatMessage.State.FileUploadProgress))) {
                            String filePath = message.getAppData();  // this is for uploading an attachment
                            String downUrl = message.getExternalBodyUrl(); // this is for downloading an attachment
                            // App data with no URL means an upload to restart; a URL with no app
                            // data means an IMDN resend or a download; anything else, including
                            // both set, is resent as text.
                            if ((filePath != null) && (downUrl == null)) {
                                // The state is marked and saved before the work starts so that the
                                // next pass skips this message.
                                message.setState(LinphoneChatMessage.State.FileUploadProgress);
                                message.saveState();
                                GappManager.sendMultipartMessage(filePath, message, Zing.getInstance());
                            } else if ((downUrl != null) && (filePath == null)) {
                                if (downUrl.equalsIgnoreCase("message/imdn+xml")) { // This is for resending an IMDN
                                    message.setState(LinphoneChatMessage.State.InProgress);
                                    message.saveState();
                                    if (mainActivity != null) {
                                        message.setListener(mainActivity);
                                    }
                                    // The message gets a reference before the room resends it.
                                    message.ref();
                                    room.resendMessage(message);
                                } else { // Download the attachment
                                    // The retry mark is removed before the download is started, so
                                    // the next pass does not start it again.
                                    message.removeRetry();
                                    GappManager.downloadAttachment(message, Zing.getInstance());
                                }
                            } else { // Just a text message
                                message.setState(LinphoneChatMessage.State.InProgress);
                                message.saveState();
                                if (mainActivity != null) {
                                    message.setListener(mainActivity);
                                }
                                message.ref();
                                room.resendMessage(message);
                            }

                            // The chat list and message state refresh on the UI thread only while
                            // the main screen exists.
                            if (mainActivity != null)
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainActivity.chatListRefreshUpsert(room.getPeerAddress().getUserName());
                                        mainActivity.messageStateChanged(message);
                                    }   //run
                                }); // runOnUIThread
                        } // if (!(state == InProgress ...
                    }    // message
                } // chat room
            }   // synchronized
            return null;
        }
    }

    /**
     * Builds a random file path in the directory for the attachment type under a per-user folder,
     * creating it when absent; displayName must contain a dot. "photo.jpg&size=2" keeps ".jpg" as
     * the extension.
     */
    public static String getUniqueName(String displayName, String username, GappUtils.AttachmentType attType) {
        String path = "";
        if (attType== GappUtils.AttachmentType.Video)
            path = Zing.videosDirectory + File.separator + username;
        else if (attType == GappUtils.AttachmentType.Picture)
            path =  Zing.picturesDirectory + File.separator + username;
        else
            path =  Zing.dataDirectory + File.separator + username;
        File pDir = new File(path);
        if (!pDir.exists()) {
            pDir.mkdirs();
        }
        int index = displayName.lastIndexOf(".");
        String ext = displayName.substring(index); //.jpg
        ext = ext.split("&")[0];
        String uuid = UUID.randomUUID().toString();
        String fileName = path + "/" + uuid + ext;
        return fileName;
    }

    @Override
    public void imdnReceived(LinphoneCore core, LinphoneChatRoom room, String id, LinphoneChatMessage.State state) {
        // Delivery notices reach the main screen only while it exists; otherwise they are dropped
        // here.
        if (MainActivity.instance()!=null) {
            String from = room.getPeerAddress().asStringUriOnly();
            MainActivity.instance().updateIMDNStatus(from, id, state);
        }
    }

    /**
     * Sums the unread counts of all the core's chat rooms; 0 with no rooms.
     */
    int getUnreadMessageCount() {
        int totalUnreadMessages = 0;
        LinphoneChatRoom[] chatRooms = mLc.getChatRooms();
        for (LinphoneChatRoom chatRoom : chatRooms) {
            int unreadMessagesInThisRoom = chatRoom.getUnreadMessagesCount();
            totalUnreadMessages += unreadMessagesInThisRoom;
        }

        return totalUnreadMessages;
    }

    /**
     * Hands the upload to GappService with the file path and message as intent extras.
     */
    static void sendMultipartMessage(String fileName, LinphoneChatMessage message, Context context) {
        Intent intent = new Intent( context, GappService.class);
        intent.setAction(GappService.ACTION_START_FILESHARING_UPLOAD);
        intent.putExtra("filePath", fileName);
        intent.putExtra("message", message);
        context.startService(intent);
    }

    /**
     * Same as sendMultipartMessage, but with the audio upload action.
     */
    static void sendAudioChatMessage(String fileName, LinphoneChatMessage message, Context context) {
        Intent intent = new Intent( context, GappService.class);
        intent.setAction(GappService.ACTION_START_FILESHARING_UPLOADAUDIO);
        intent.putExtra("filePath", fileName);
        intent.putExtra("message", message);
        context.startService(intent);
    }

    /**
     * Starts the download in GappService; no file path is sent, only the message.
     */
    public static void downloadAttachment(LinphoneChatMessage message, Context context) {
        Intent intent = new Intent( context, GappService.class);
        intent.setAction(GappService.ACTION_START_FILESHARING_DOWNLOAD);
        intent.putExtra("message", message);
        context.startService(intent);
    }

    /**
     * Callers should pass upper-cased peer names to match the keys messageReceived stores.
     */
    void confNamesPut(String from, String displayName) {
        confNames.put(from, displayName);
    }

    String confNamesGet(String from) {
        return confNames.get(from);
    }

    void confNamesDelete(String from) {
        confNames.remove(from);
    }

    /**
     * Adds a friend for the given user on a fixed domain only when none exists; does nothing
     * without a core, and an add failure is only logged.
     */
    public void subscribeTo(String uri) {
        if ( mLc ==null) return;
        String addr = "sip:" + uri + "@server.example";
        LinphoneFriend friend = mLc.findFriendByAddress(addr);
        if (friend == null) {
            friend = mLc.createFriendWithAddress(addr);
            if (friend != null) {
                try {
                    mLc.addFriend(friend);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //
// Incall notification helper methods
//
    private enum IncallIconState {
        /**
         * States of the ongoing-call notification.
         */
        INCALL, PAUSE, VIDEO, IDLE;
    }

    /**
     * Last state shown; a repeat request with the same state does nothing.
     */
    private IncallIconState mCurrentIncallIconState = IncallIconState.IDLE;
    /**
     * The new state is recorded before anything is shown, so with no calls it returns without a
     * notification, and a later request for that same state is then ignored too.
     */
    private synchronized void setIncallIcon(IncallIconState state) {
        if (state == mCurrentIncallIconState) {
            return;
        }

        int iconID = 0, stringID = 0;
        mCurrentIncallIconState = state;
        switch (state) {
            // Idle removes the notification instead of showing one.
            case IDLE: {
                Zing.getInstance().removeIncallNotification();
                return;
            }
            case VIDEO: {
                iconID = R.drawable.notification_white_video;
                stringID = R.string.incall_notif_video;
                break;
            }
            case INCALL: {
                iconID = R.drawable.notification_white_audio;
                stringID = R.string.incall_notif_active;
                break;
            }
            case PAUSE: {
                iconID = R.drawable.conf_status_paused;
                stringID = R.string.incall_notif_paused;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown state " + state);
            }
        }
        if (( getLc().getCallsNb()) == 0){
            return;
        }
        // The notification names the first call in the core's list, not necessarily the one that
        // caused the refresh.
        String name = getLc().getCalls()[0].getRemoteAddress().getUserName();

        Zing.getInstance().displayCallNotification(name, iconID, stringID);
    }

    /**
     * A given call shows video when video is negotiated and its camera is on, otherwise in-call;
     * with no call given, no calls means idle, a conference means in-call, and otherwise paused.
     */
    public void refreshIncallIcon(LinphoneCall currentCall) {
        LinphoneCore lc = getLc();
        if (currentCall != null) {
            if ((currentCall.getCurrentParams().getVideoEnabled())&&(currentCall.cameraEnabled())) {
                setIncallIcon(IncallIconState.VIDEO);
            } else {
                setIncallIcon(IncallIconState.INCALL);
            }
        } else if (lc.getCallsNb() == 0) {
            setIncallIcon(IncallIconState.IDLE);
        } else if(lc.isInConference()) {
            setIncallIcon(IncallIconState.INCALL);
        } else {
            setIncallIcon(IncallIconState.PAUSE);
        }
    }

}
