/*
 * Application singleton that holds the app's process-wide state. At startup it fixes the file
 * paths, starts the GappManager, sizes a bitmap cache and creates the notification channels. It
 * keeps per-sender counters that feed the message and missed-call notifications, and tracks
 * visible activities so the core unregisters when the last one stops. It maps phone numbers to raw
 * contacts of the app's own sync account, queries the address book for contact lists, and runs
 * HTTPS POSTs that trust only a bundled CA certificate. Most other classes reach it through
 * getInstance(), which is only set once onCreate has run.
 */
package co.nortevo;

import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.LruCache;

import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneChatRoom;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneFriendList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;

public class Zing extends Application {
	public static final int INCALL_NOTIF_ID = 2;
	public static final int MESSAGE_NOTIF_ID = 3;
	public static final int MISSED_NOTIF_ID = 5;
	/**
	 * Has the same value, 5, as MISSED_NOTIF_ID, so posting or cancelling either one acts on the
	 * same system notification slot.
	 */
	public static final int MISSED_OUT_NOTIF_ID = 5;
	public static final int SERVICE_NOTIF_ID = 6;

	/**
	 * Absolute path of the app's private files directory, set by setPaths; every file path below
	 * is built from it.
	 */
	public static String basePath;

	public static String dataDirectory;
	public static String profilePictureDirectory;
	public static String picturesDirectory;
	public static String videosDirectory;
	public static String stickerDirectory;

	public static String mLPConfigXsd;
	public static String mLinphoneFactoryConfigFile;
	public static String mLinphoneConfigFile;
	public static String mLinphoneRootCaFile;
	public static String mGappClientCaFile;
	public static String mRingSoundFile;
	public static String mRingbackSoundFile;
	public static String mPauseSoundFile;
	public static String mChatDatabaseFile;
	public static String mCallLogDatabaseFile;
	public static String mFriendsDatabaseFile;
	public static String mErrorToneFile;
	public static String mSmsOut;
	public static String mCallOut;

	public static GappManager manager;

	/**
	 * Count of started activities; activityStarted and activityStopped keep it, and reaching zero
	 * triggers the unregister in activityStopped.
	 */
	private static int nActivity = 0;
	private static Zing instance;

	public boolean addressbookDirty = false;

	/**
	 * Name of the activity currently shown, or null; it is only stored here for other code to
	 * read.
	 */
	private static String activityVisible = null;

	static public void setActivityVisible(final String activity) {
		activityVisible = activity;
	}

	static public String getActivityVisible() {
		return activityVisible;
	}

	public NotificationManager mNM;
	/**
	 * Unread message count per sender number or application, read when the combined message
	 * notification is built.
	 */
	public HashMap<String, Integer> notifs = new HashMap<String, Integer>();
	/**
	 * Missed incoming call count per number; cleared by resetMissedCallNotifCount.
	 */
	public HashMap<String, Integer> missedNums = new HashMap<String, Integer>();
	/**
	 * Missed outgoing call count per number; cleared by resetMissedOutCallNotifCount.
	 */
	public HashMap<String, Integer> missedOutNums = new HashMap<String, Integer>();

	//sync related
	public ArrayList<String> appNumberList;
	/**
	 * Number to raw contact id for this app's sync account, with the first id found kept per
	 * number; the contact code relies on it.
	 */
	public HashMap<String, Long> rawContacts;
	/**
	 * Reverse of rawContacts (raw id to number), rebuilt on every getContactNameMap call and empty
	 * until then.
	 */
	private HashMap<Long, String> rawIdNumberMap;
	public MainActivity mainActivity;

	/**
	 * Bitmap cache keyed by URI string and sized in kilobytes, not item count.
	 */
	LruCache<String, Bitmap> mMemoryCache;

	// files being shared
	public List<FileSharing> fileSharings = new ArrayList<FileSharing>();

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come before the createAndStart call below, because getInstance() only returns this
		// object once it is assigned.
		instance = this;

		setPaths(this);

		manager = GappManager.createAndStart(getInstance());

		appNumberList = new ArrayList<String>();
		rawContacts = new HashMap<String, Long>();
		rawIdNumberMap = new HashMap<Long, String>();

		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};

		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (mNM != null) {
			String name, description, id;

			// Create chat notification channel
			name = getString(R.string.msg_channel_name);
			description = getString(R.string.msg_channel_description);
			id = getString(R.string.MSG_CHANNEL_ID);

			Compatibility.setNotificationManagerChannelHigh(mNM, name, description, id);

			// Create call notification channel
			name = getString(R.string.call_channel_name);
			description = getString(R.string.call_channel_description);
			id = getString(R.string.CALL_CHANNEL_ID);

			Compatibility.setNotificationManagerChannelHigh(mNM, name, description, id);

			// Create service notification channel
			name = getString(R.string.service_channel_name);
			description = getString(R.string.service_channel_description);
			id = getString(R.string.SERVICE_CHANNEL_ID);

			Compatibility.setNotificationManagerChannelService(mNM, name, description, id);

			// Clears any notifications left by an earlier run of the process so stale call or
			// message alerts do not linger.
			mNM.cancel(INCALL_NOTIF_ID);
			mNM.cancel(MESSAGE_NOTIF_ID);
			mNM.cancel(MISSED_NOTIF_ID);
			mNM.cancel(MISSED_OUT_NOTIF_ID);
			mNM.cancel(SERVICE_NOTIF_ID);
		}
	}

	public static Zing getInstance() {
		return instance;
	}

	public static void activityStarted() {
		nActivity++;
	}

	public static void activityStopped() {
		// Pre-decrements, so the cleanup runs only when the count hits exactly zero. It then stops
		// presence subscriptions on the default friend list and unregisters the core, with null
		// checks at each step.
		if (--nActivity == 0) {
			GappManager g = manager;
			if (g != null) {
				LinphoneCore lc = g.getCore();
				if (lc != null) {
					LinphoneFriendList lfl = lc.getDefaultFriendList();
					if (lfl != null) {
						lfl.enableSubscriptions(false);
					}

					lc.unregister();
				}
			}
		}
	}

	public void resetMessageNotifCount() {
		notifs.clear();
	}

	/**
	 * Drops the counter of a single sender, so the next notification is built without it.
	 */
	public void resetMessageNotifCount(String numberOrApplication) {
		notifs.remove(numberOrApplication);
	}

	public void resetMissedOutCallNotifCount() {
		missedOutNums.clear();
	}

	public void resetMissedCallNotifCount() {
		missedNums.clear();
	}

	/**
	 * Must run before any of the path fields are read; all of them are fixed names under the files
	 * directory, which here is taken from the given context.
	 */
	public static void setPaths(Context context) {
		basePath = context.getFilesDir().getAbsolutePath();

		mLPConfigXsd = basePath + "/cxipconfig.xsd";
		mLinphoneFactoryConfigFile = basePath + "/cxipconfig";
		mLinphoneConfigFile = basePath + "/.cxipconfig";
		mLinphoneRootCaFile = basePath + "/rootca.pem";
		mGappClientCaFile = basePath + "/client.pem";
		mRingSoundFile = basePath + "/ring.wav";
		mRingbackSoundFile = basePath + "/ringback.wav";
		mPauseSoundFile = basePath + "/hold.wav";
		mChatDatabaseFile = basePath + "/cxip_chats.db";
		mCallLogDatabaseFile = basePath + "/gappcalllogs.db";
		mFriendsDatabaseFile = basePath + "/gappfriends.db";
		mErrorToneFile = basePath + "/error.wav";
		mSmsOut = basePath + "/smsout";
		mCallOut = basePath + "/callout";
	}

	/**
	 * Builds a socket factory whose trust store holds only the CA certificate in the raw resource,
	 * so servers are accepted only if that certificate signs their chain. Any failure (parsing,
	 * key store or TLS context) is printed and returns null.
	 */
	public static SSLSocketFactory zingSocketFactory(Context context) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = context.getResources().openRawResource(R.raw.cacert);
			Certificate ca = cf.generateCertificate(caInput);
			caInput.close();
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			// The protocol name comes from Compatibility, so the TLS version can vary by platform
			// level.
			SSLContext sslctx = SSLContext.getInstance(Compatibility.getTLSVersion());
			sslctx.init(null, tmf.getTrustManagers(), null);
			return sslctx.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends vars as a POST body over HTTPS using the bundled-CA socket factory and returns the
	 * whole response body as a string. Any exception is printed and yields null, and the
	 * connection is always disconnected in finally.
	 */
	public static String httpsRequest(Context context, String url, List<NameValuePair> vars) {
		String response = null;
		HttpsURLConnection httpUrlConnect = null;

		try {
			httpUrlConnect = (HttpsURLConnection) new URL(url).openConnection();
			httpUrlConnect.setDoInput(true);
			httpUrlConnect.setDoOutput(true);
			httpUrlConnect.setUseCaches(false);
			httpUrlConnect.setRequestMethod("POST");
			httpUrlConnect.setSSLSocketFactory(Zing.zingSocketFactory(context));
			httpUrlConnect.setRequestProperty("Connection", "Keep-Alive");

			DataOutputStream request = new DataOutputStream(httpUrlConnect.getOutputStream());

			// writeBytes keeps only the low byte of each char, so the formatted body must already
			// be ASCII-safe.
			request.writeBytes(GappUtils.format(vars, "UTF-8"));

			request.flush();
			request.close();
			InputStream is = httpUrlConnect.getInputStream();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int bytesRead = 0;

			while ((bytesRead = is.read(chunk)) != -1) {
				baos.write(chunk, 0, bytesRead);
			}

			byte[] data = baos.toByteArray();
			baos.close();
			is.close();

			// Decodes with the platform default charset.
			response = new String(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpUrlConnect != null) {
				httpUrlConnect.disconnect();
			}
		}

		return response;
	}

	/**
	 * Uploads a file as multipart/form-data to an HTTPS URL off the UI thread; params[0] is the
	 * local file path and params[1] the URL.
	 */
	public static class AsyncUploadProfilePicture extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String filename = params[0];
			String url = params[1];
			HttpsURLConnection httpUrlConnect = null;
			String response = null;

			try (FileInputStream in = new FileInputStream(new File(filename))) {
				httpUrlConnect = (HttpsURLConnection) new URL(url).openConnection();
				httpUrlConnect.setDoInput(true);
				httpUrlConnect.setDoOutput(true);
				httpUrlConnect.setUseCaches(false);
				httpUrlConnect.setRequestMethod("POST");
				httpUrlConnect.setSSLSocketFactory(Zing.zingSocketFactory(Zing.getInstance()));
				httpUrlConnect.setRequestProperty("Connection", "Keep-Alive");

				String boundary = "---------------------------14737809831466499882746641449";

				httpUrlConnect.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				httpUrlConnect.setRequestProperty("ENCTYPE", "multipart/form-data");
				// The uploaded name is the user's identity plus the file's extension from the last
				// dot, for example a path ending in "p.jpg" gives identity + ".jpg". A path with
				// no dot makes substring(-1) throw, which the catch turns into no upload.
				httpUrlConnect.setRequestProperty("UPLOADED_FILE", MainActivity.me + filename.substring(filename.lastIndexOf(".")));
				httpUrlConnect.setRequestProperty("X-IDENTITY", MainActivity.me);
				httpUrlConnect.setRequestProperty("X-NAME", filename);

				DataOutputStream request = new DataOutputStream(httpUrlConnect.getOutputStream());

				// Opening part boundary; the part headers, then a blank line, must come before the
				// file bytes.
				request.writeBytes(new StringBuilder().append("\r\n").append("--").append(boundary).append("\r\n").toString());
				request.writeBytes("Content-Disposition: form-data; name=\"userfile\"; filename=\"" + filename + "\"\r\n");
				request.writeBytes(new StringBuilder().append("Content-Type: application/octet-stream").append("\r\n").toString());
				request.writeBytes("\r\n");

				int bytesRead, bytesAvailable, bufferSize;
				final int maxBufferSize = 1 * 1024 * 1024;
				byte[] buffer;
				// Chunk size follows available(), capped at 1 MB; the loop ends once read returns
				// 0 or -1.
				bytesAvailable = in.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];

				bytesRead = in.read(buffer, 0, bufferSize);

				while (bytesRead > 0) {
					request.write(buffer, 0, bufferSize);
					bytesAvailable = in.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = in.read(buffer, 0, bufferSize);
				}

				request.writeBytes("\r\n");
				// Closing boundary with the trailing "--" ends the multipart body.
				request.writeBytes(new StringBuilder().append("--").append(boundary).append("--").append("\r\n").toString());

				request.flush();
				request.close();
				InputStream is = httpUrlConnect.getInputStream();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				int len = 0;

				while ((len = is.read(chunk)) != -1) {
					baos.write(chunk, 0, len);
				}

				byte[] data = baos.toByteArray();
				baos.close();
				is.close();

				response = new String(data);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (httpUrlConnect != null) {
					httpUrlConnect.disconnect();
				}
			}

			// Any response body, even an error page, counts as success; only an exception leaves
			// response null.
			if (response != null) {
				GappPreferences.instance().setProfilePictureUploaded(true);
			}

			return null;
		}
	}

	/**
	 * Loads the numbers on this app's sync account from the contacts provider, subscribes to each
	 * one's presence and publishes them as the app number list. It then asks the system to sync
	 * the address book at once.
	 */
	public static class findAppNumbersAndSubscribeAndSync extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			// Does nothing until a MainActivity has registered itself.
			if (Zing.getInstance().mainActivity == null) {
				return null;
			}

			HashMap<String, Long> rawContacts = Zing.getInstance().rawContacts;
			String str_uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, MainActivity.me).appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, Zing.getInstance().getResources().getString(R.string.ACCOUNT_TYPE)).build().toString();
			Uri uri = Uri.parse(str_uri);
			// SYNC1 of each non-deleted raw contact on the account holds its number, and _ID holds
			// its raw id.
			Cursor res = Zing.getInstance().getContentResolver().query(uri, new String[]{ContactsContract.RawContacts.SYNC1, ContactsContract.RawContacts._ID}, "DELETED=0", null, null);

			if (res == null) {
				return null;
			}

			while (res.moveToNext()) {
				String number = res.getString(0);
				Long rawId = res.getLong(1);

				// Existing entries win, so a number with several raw contacts keeps the first id
				// stored.
				if (!rawContacts.containsKey(number)) {
					rawContacts.put(number, rawId);
				}

				// Skips the user's own number so the app does not subscribe to itself.
				if (!number.equals(MainActivity.me)) {
					GappManager.getInstance().subscribeTo(number);
				}
			}

			res.close();

			ArrayList<String> appNumbers = new ArrayList<String>(rawContacts.keySet());

			// Checked again because the activity may have been cleared while the query ran.
			if (Zing.getInstance().mainActivity != null) {
				Zing.getInstance().appNumberList = appNumbers;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);

			// Runs on the UI thread; it skips the sync if the core is gone or the user identity is
			// not known.
			if (GappManager.getLcIfManagerNotDestroyedOrNull() == null) {
				return;
			}

			if (MainActivity.me == null) {
				return;
			}

			// force address book sync
			Account mAccount = new Account(MainActivity.me, Zing.getInstance().getResources().getString(R.string.ACCOUNT_TYPE));
			Bundle bundle = new Bundle();
			// The expedited and manual flags ask the sync framework to run this sync now, ahead of
			// its normal scheduling.
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			String authority = Zing.getInstance().getResources().getString(R.string.provider_authority);
			ContentResolver.requestSync(mAccount, authority, bundle);
		}
	}

	/**
	 * Replaces the app number list and rebuilds rawContacts from it with one query per number. A
	 * list whose hashCode differs from the current one sets addressbookDirty.
	 */
	public HashMap<String, Long> setAppNumbers(ArrayList<String> appNumberList) {
		if (this.appNumberList.hashCode() != appNumberList.hashCode()) {
			addressbookDirty = true;//sync
		}

		this.appNumberList = appNumberList;

		rawContacts = findRawContacts(appNumberList);//sync

		return rawContacts;
	}

	public ArrayList<String> getAppNumbers() {
		return appNumberList;
	}

	public String getNumberFromRawId(Long rawId) {
		return rawIdNumberMap.get(rawId);
	}

	public Long getRawIdFromNumber(String number) {
		return rawContacts.get(number);
	}

	/**
	 * Returns display name to Contact, in case-insensitive name order, for address book phone rows
	 * whose normalized number is an app number with a known raw id. The optional filter matches
	 * any substring of the name. It returns null if the query fails or no app number list exists,
	 * and it rebuilds rawIdNumberMap as a side effect.
	 */
	public LinkedHashMap<String, Contact> getContactNameMap(String filter) {
		ContentResolver cr = getContentResolver();
		String what_we_need[] = new String[]{
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER
		};

		String criteria;
		String[] criteriaArgs = null;

		if (filter != null) {
			criteria = "(" + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND " +
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IS NOT NULL AND " +
					ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " +
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?)";
			// The filter is passed as a bound argument, wrapped as %filter% for a substring LIKE.
			criteriaArgs = new String[]{"%" + filter + "%"};
		} else {
			criteria = "(" + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND " +
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IS NOT NULL AND " +
					ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "')";
		}

		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, what_we_need, criteria, criteriaArgs,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");

		if (cur == null) {
			return null;
		}

		ArrayList<String> appNumbers = getInstance().getAppNumbers();

		if (appNumbers == null) {
			cur.close();
			return null;
		}

		HashMap<Long, String> rawIdTempMap = new HashMap<Long, String>();
		LinkedHashMap<String, Contact> nameNumberMap = new LinkedHashMap<String, Contact>();

		while (cur.moveToNext()) {
			// Normalizing with the dial plan makes the number match the format stored in
			// appNumbers.
			String number = MainActivity.normalizeWithDialPlan(cur.getString(2));

			if (appNumbers.contains(number)) {
				Long contactId = cur.getLong(0);
				String name = cur.getString(1);
				Long rawId = rawContacts.get(number);
				if (rawId == null) {
					continue;
				}

				Contact contact = nameNumberMap.get(number);

				if (!rawIdTempMap.containsKey(rawId)) {
					rawIdTempMap.put(rawId, number);
				}

				if (contact == null) {
					nameNumberMap.put(number, new Contact(rawId, contactId, name, number));
				} else {
					contact.addNumber(number);
				}
			}
		}

		cur.close();

		// Swapped in whole only after the cursor is read, so lookups never see a half-built map.
		rawIdNumberMap = rawIdTempMap;

		LinkedHashMap<String, Contact> nameMap = new LinkedHashMap<String, Contact>();

		// Merges contacts that share a display name into one entry.
		for (Map.Entry<String, Contact> entry : nameNumberMap.entrySet()) {
			String name = entry.getValue().getName();
			Contact thisContact = nameMap.get(name);

			if (thisContact == null) {
				nameMap.put(name, entry.getValue());
			} else {
				Long rawId = thisContact.getRawId();
				Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
						ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
						new String[]{String.valueOf(rawId)}, null);

				// keep the raw contact that has a photo
				if (c == null || !c.moveToFirst() || c.getBlob(0) == null) {
					// If the kept raw contact has no photo row, or its photo is null, the entry
					// switches to the later contact's raw id. The first one is kept only when it
					// has a photo.
					thisContact.setRawId(entry.getValue().getRawId());
				}

				if (c != null) {
					c.close();
				}
			}
		}

		return nameMap;
	}

	/**
	 * Issues one provider query per number, matching SYNC1 on non-deleted raw contacts of the app
	 * account, and keeps the first raw id per number. Numbers with no match, or whose query
	 * returns null, are left out of the map.
	 */
	protected HashMap<String, Long> findRawContacts(ArrayList<String> numbers) {//sync
		HashMap<String, Long> rawContacts = new HashMap<String, Long>();
		String str_uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, MainActivity.me).appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, getString(R.string.ACCOUNT_TYPE)).build().toString();
		Uri uri = Uri.parse(str_uri);

		for (String number : numbers) {
			Cursor res = getContentResolver().query(uri, new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.SYNC1 + "=? AND  DELETED=0", new String[]{String.valueOf(number)}, null);

			if (res == null) {
				continue;
			}

			while (res.moveToNext()) {
				Long rawId = res.getLong(0);

				if (!rawContacts.containsKey(number)) {
					rawContacts.put(number, rawId);
				}
			}

			res.close();
		}

		return rawContacts;
	}

	/**
	 * Prefers the live GappManager singleton and falls back to the reference stored at startup.
	 */
	public static GappManager getManager() {
		if (GappManager.isInstanciated()) {
			return GappManager.getInstance();
		}

		return manager;
	}

	/**
	 * Raises this sender's unread count, starting at 1 on the first message. It then rebuilds one
	 * notification from all counts under MESSAGE_NOTIF_ID, which replaces the previous one.
	 */
	public void createMessageNotification(String contact) {
		if (notifs.get(contact) == null) {
			notifs.put(contact, 1);
		} else {
			notifs.put(contact, notifs.get(contact) + 1);
		}

		Notification notification = Compatibility.createMessageNotification(getInstance(), notifs);

		if (notification != null) {
			mNM.notify(MESSAGE_NOTIF_ID, notification);
		}
	}

	/**
	 * Same counting as for messages: a second missed call from a number raises its count from 1 to
	 * 2 before the notification is reposted.
	 */
	public void createMissedCallsNotification(String number) {
		if (missedNums.get(number) == null) {
			missedNums.put(number, 1);
		} else {
			missedNums.put(number, missedNums.get(number) + 1);
		}

		Notification notification = Compatibility.createMissedCallNotification(getInstance(), missedNums);

		if (notification != null) {
			mNM.notify(MISSED_NOTIF_ID, notification);
		}
	}

	public void createOutMissedCallsNotification(String number) {
		if (missedOutNums.get(number) == null) {
			missedOutNums.put(number, 1);
		} else {
			missedOutNums.put(number, missedOutNums.get(number) + 1);
		}

		Notification notification = Compatibility.createMissedOutCallNotification(getInstance(), missedOutNums);

		if (notification != null) {
			mNM.notify(MISSED_OUT_NOTIF_ID, notification);
		}
	}

	/**
	 * Posts the in-call notification with the contact's name (or the number) and avatar. Title and
	 * message both come from the same string resource.
	 */
	public void displayCallNotification(String number, int iconId, int text) {
		String numberOrName = GappUtils.getContactNameFromNumber(number, getInstance());
		Bitmap bitMap = GappUtils.getNumberAvatar(getInstance(), number);
		String title = getString(text);
		String message = getString(text);

		Notification notification = Compatibility.createInCallNotification(getInstance(), numberOrName, message, iconId, bitMap, title);

		if (notification != null) {
			mNM.notify(INCALL_NOTIF_ID, notification);
		}
	}

	void removeMessageNotification() {
		mNM.cancel(MESSAGE_NOTIF_ID);
	}

	void removeMissedNotification() {
		mNM.cancel(MISSED_NOTIF_ID);
	}

	void removeMissedOutNotification() {
		mNM.cancel(MISSED_OUT_NOTIF_ID);
	}

	void removeIncallNotification() {
		mNM.cancel(INCALL_NOTIF_ID);
	}

	/**
	 * Cancels every transfer whose message has this storage id, not just the first.
	 */
	public void fileSharingCancelMessage(long messageStorageId) {
		for (FileSharing fileSharing : fileSharings) {
			if (fileSharing.getMessage().getStorageId() == messageStorageId) {
				fileSharing.cancel();
			}
		}
	}

	/**
	 * Cancel all file transfers for the specified chat room
	 * @param room remove file transfers for this chat room
	 */
	void fileSharingCancelRoom(LinphoneChatRoom room) {
		for (FileSharing fileSharing : fileSharings) {
			LinphoneChatMessage message = fileSharing.getMessage();

			if (message != null && message.getChatRoom() == room) {
				fileSharing.cancel();
			}
		}
	}

	/**
	 * Calls cancel on each transfer but leaves them in fileSharings.
	 */
	public void fileSharingCancelAll() {
		for (FileSharing fileSharing : fileSharings) {
			fileSharing.cancel();
		}
	}

	/**
	 * Get file transfer associated with a specified message
	 * @param messageStorageId message storage ID
	 * @return associated file transfer
	 */
	public FileSharing getFileSharing(int messageStorageId) {
		for (FileSharing fs : fileSharings) {
			if (fs.getMessage().getStorageId() == messageStorageId) {
				return fs;
			}
		}

		return null;
	}

	Bitmap getCachedBitmap(String uri) {
		// Android's LruCache throws on a null key, so a null URI returns null here first.
		if (uri == null) {
			return null;
		}

		return mMemoryCache.get(uri);
	}

	void putCachedBitmap(String uri, Bitmap bitmap) {
		mMemoryCache.put(uri, bitmap);
	}
}
