/*
 * Wraps SDK-dependent Android calls behind static methods, choosing by the level stored in SDK
 * which ApiXPlus helper or plain platform call serves each request. All permission helpers funnel
 * into checkAndRequest, so prompting and the granted result are decided in one place. Notification
 * builders first compute the shared pieces here, titles, counts, avatars and the tap intent, then
 * hand them to the helper for the running level, so every level gets the same title, text and
 * image. Contact and media lookups query a ContentResolver and close each cursor they open except
 * one they return.
 */
package co.nortevo.compatibility;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.nortevo.Contact;
import co.nortevo.GappUtils;
import co.nortevo.InCallActivity;
import co.nortevo.MainActivity;
import co.nortevo.R;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's single door to APIs that differ between SDK levels: it picks the ApiXPlus class for the
 * running SDK. The permission helpers return true when everything is granted already; otherwise
 * they ask (when given an Activity, whose onRequestPermissionsResult gets requestCode) and return
 * false.
 */
public class Compatibility {
	/**
	 * Read once at class load; every branch below compares against this value.
	 */
	private static final int SDK = Build.VERSION.SDK_INT;

	public static void setRequestedOrientation(Activity activity) {
		// Tablets (R.bool.isTablet) may rotate freely; everything else is held in portrait.
		activity.setRequestedOrientation(activity.getResources().getBoolean(R.bool.isTablet)
			? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	// Permissions

	private static boolean checkAndRequest(Context context, int requestCode, String... permissions) {
		// Only permissions not yet granted are collected, so the dialog asks for nothing already
		// held; with no permissions given or all granted, the result is true without any prompt.
		List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		if (missing.isEmpty())
			return true;
		// A non-Activity context cannot show the request dialog, so the call only reports false
		// and the caller must ask again later.
		if (context instanceof Activity)
			ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), requestCode);
		return false;
	}

	public static boolean requestExternalStoragePermission(Context context, int requestCode) {
		return checkAndRequestExternalStoragePermission(context, requestCode);
	}

	/**
	 * From SDK 33 on the storage permissions are no longer granted to apps, so they count as
	 * granted without asking.
	 */
	public static boolean checkAndRequestExternalStoragePermission(Context context, int requestCode) {
		// Below SDK 33 read and write storage are asked in one request, and both must already be
		// granted for true.
		return SDK >= 33 || checkAndRequest(context, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean onlyCheckExternalStoragePermission(Context context) {
		// Checks the write permission alone and never prompts, so it fits places where no dialog
		// may appear.
		return SDK >= 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean checkAndRequestCameraPermission(Context context, int requestCode) {
		return checkAndRequest(context, requestCode, Manifest.permission.CAMERA);
	}

	public static boolean checkAndRequestCameraAndAudioPermission(Activity activity, int requestCode) {
		return checkAndRequest(activity, requestCode, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	public static boolean checkAndRequestRecordAudioPermission(Activity activity, int requestCode) {
		return checkAndRequest(activity, requestCode, Manifest.permission.RECORD_AUDIO);
	}

	public static boolean checkAndRequestReadContactsPermission(Activity activity, int requestCode) {
		return checkAndRequest(activity, requestCode, Manifest.permission.READ_CONTACTS);
	}

	public static boolean checkAndRequestFineLocation(Activity activity, int requestCode) {
		return checkAndRequest(activity, requestCode, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	// Text, files and views

	/** Null when the number cannot be formatted. */
	public static String getFormattedPhoneNumber(String number) {
		return ApiTwentyOnePlus.getFormattedPhoneNumber(number);
	}

	@SuppressWarnings("deprecation")
	public static Spanned HtmlfromHtml(String source) {
		return SDK >= 24 ? ApiTwentyFourPlus.HtmlfromHtml(source) : Html.fromHtml(source);
	}

	public static Uri UriFromFile(Context context, File file) {
		return SDK >= 24 ? ApiTwentyFourPlus.UriFromFile(context, file) : Uri.fromFile(file);
	}

	@SuppressWarnings("deprecation")
	public static void ContentProviderClientRelease(ContentProviderClient client) {
		if (SDK >= 24)
			ApiTwentyFourPlus.ContentProviderClientRelease(client);
		else
			client.release();
	}

	public static void removeGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
		ApiSixteenPlus.removeGlobalLayoutListener(observer, listener);
	}

	public static void setBackground(View view, Drawable drawable) {
		ApiSixteenPlus.setBackground(view, drawable);
	}

	public static Drawable getDrawable(Context context, int id) {
		return ContextCompat.getDrawable(context, id);
	}

	public static void copyTextToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/** The file behind a picked item: the path of a file URI, or the media store's DATA column. Null if unknown. */
	public static String getRealPathFromURI(Context context, Uri uri) {
		// File URIs already carry the path, so no provider query is needed.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		// Other URIs ask their provider for the DATA column; a null cursor or an empty result
		// gives null.
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor == null)
			return null;
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}

	/** Height of the screen that the app can use (without the navigation bar). */
	@SuppressWarnings("deprecation")
	public static int getUsableScreenHeight(Activity activity, View rootView) {
		Point size = new Point();
		// Display.getSize reports the area apps may draw in, which leaves out the navigation bar.
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size.y;
	}

	/** Gives a drawer header (a list row) the height of 9/16 of the screen width. */
	public static void setViewSize(Activity activity, View view) {
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		// Example: a 1080 px wide screen gives 1080 * 9 / 16 = 607 px, the fraction dropped by
		// integer division; AbsListView params are needed because the header sits in a list.
		view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 9 / 16));
	}

	/** right = width, bottom = height as shown (rotation applied); empty when the file can't be read. */
	public static Rect getVideoSize(String path) {
		// Starts empty (all zero), which is what callers get when any step below throws.
		Rect size = new Rect();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// A missing width or height makes parseInt throw, so such files end in the catch with
			// the empty rect.
			int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			// Rotated video swaps the sides: a 1920x1080 recording with rotation 90 yields right
			// 1080 and bottom 1920.
			if ("90".equals(rotation) || "270".equals(rotation))
				size.set(0, 0, height, width);
			else
				size.set(0, 0, width, height);
			retriever.release();
		} catch (Exception e) {
			Log.w("Zing", "Cannot read video size of " + path);
		}
		return size;
	}

	// Contacts

	public static Cursor getContactsCursor(ContentResolver cr, String filter) {
		return ApiNinePlus.getContactsCursor(cr, filter);
	}

	public static int getCursorDisplayNameColumnIndex(Cursor cursor) {
		// Returns -1 when the cursor has no display name column.
		return cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	}

	/**
	 * The contact at position of a contacts cursor (contact id and display name columns, and the
	 * raw contact id when the cursor has it).
	 */
	public static Contact getContact(ContentResolver cr, Cursor cursor, int position) {
		// The cursor is moved first so the reads below come from that row.
		cursor.moveToPosition(position);
		// getColumnIndex gives -1 when the column is absent, as in cursors without raw contact
		// ids, and the Contact then gets a null raw id.
		int rawIdColumn = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
		return new Contact(rawIdColumn < 0 ? null : cursor.getLong(rawIdColumn),
			cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)),
			cursor.getString(getCursorDisplayNameColumnIndex(cursor)));
	}

	/** The contact's current display name, null if it is gone. */
	public static String refreshContactName(ContentResolver cr, String contactId) {
		// The id is bound as the argument of the ? placeholder rather than spliced into the SQL.
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME},
			ContactsContract.Contacts._ID + "=?", new String[]{contactId}, null);
		if (cursor == null)
			return null;
		// No row means the contact is gone, and null is returned.
		String name = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return name;
	}

	// System

	/** True while the device is in doze (idle) mode. */
	public static boolean isDozeModeEnabled(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The SDK test comes first so isDeviceIdleMode, which exists only from SDK 23, is never
		// called on older devices; a missing power service counts as not dozing.
		return SDK >= 23 && pm != null && pm.isDeviceIdleMode();
	}

	public static PowerManager.WakeLock getProximityWakeLock(PowerManager pm) {
		return ApiTwentyOnePlus.getProximityWakeLock(pm);
	}

	/** DNS servers of the active network; null when unknown. */
	public static List<InetAddress> getDnsServers(ConnectivityManager cm) {
		// getActiveNetwork exists only from SDK 23, so older levels report unknown.
		if (SDK < 23)
			return null;
		Network network = cm.getActiveNetwork();
		// No active network, or no link properties for it, also gives null.
		LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
		return properties == null ? null : properties.getDnsServers();
	}

	/** SSLContext protocol for the app's HTTPS requests. */
	public static String getTLSVersion() {
		// TLS 1.3 is enabled by default only from Android 10 (SDK 29), so older devices ask for
		// TLS 1.2.
		return SDK >= 29 ? "TLSv1.3" : "TLSv1.2";
	}

	// Notifications

	public static void setNotificationManagerChannelHigh(NotificationManager manager, CharSequence name, String description, String id) {
		// Notification channels exist only from SDK 26; below that this does nothing.
		if (SDK >= 26)
			ApiTwentySixPlus.setNotificationManagerChannelHigh(manager, name, description, id);
	}

	public static void setNotificationManagerChannelService(NotificationManager manager, CharSequence name, String description, String id) {
		if (SDK >= 26)
			ApiTwentySixPlus.setNotificationManagerChannelService(manager, name, description, id);
	}

	/** An ongoing notification; sender is what a locked screen shows. */
	public static Notification createServiceNotification(Context context, String title, String message, String sender, int icon,
														 Bitmap image, String channelId, PendingIntent intent) {
		// Only the SDK 26 path takes the channel id; below SDK 21 the sender is dropped, since
		// that builder gets no lock-screen text.
		if (SDK >= 26)
			return ApiTwentySixPlus.createServiceNotification(context, title, message, icon, image, intent, channelId, sender);
		if (SDK >= 21)
			return ApiTwentyOnePlus.createServiceNotification(context, title, message, icon, image, intent, sender);
		return ApiSixteenPlus.createServiceNotification(context, title, message, icon, image, intent);
	}

	/** The unread messages, counts per contact: the contacts' names and the total; a tap opens the main screen. */
	public static Notification createMessageNotification(Context context, HashMap<String, Integer> unreadPerContact) {
		// Example: {numberA=2, numberB=1} gives the title "NameA, NameB" in HashMap order and the
		// text "3 new messages"; a single unread gives "1 new message".
		String title = names(context, unreadPerContact);
		int count = total(unreadPerContact);
		String text = count + (count == 1 ? " new message" : " new messages");
		// A picture is shown only for a single contact; several contacts get no large icon rather
		// than the app icon avatar would return.
		Bitmap image = unreadPerContact.size() == 1 ? avatar(context, unreadPerContact) : null;
		String channelName = context.getString(R.string.msg_channel_name);
		PendingIntent intent = openMain(context);
		if (SDK >= 26)
			return ApiTwentySixPlus.createMessageNotification(context, title, text, R.drawable.icon_24x24, image, intent,
				context.getString(R.string.MSG_CHANNEL_ID), channelName, count);
		if (SDK >= 21)
			return ApiTwentyOnePlus.createMessageNotification(context, title, text, R.drawable.icon_24x24, image, intent, channelName, count);
		return ApiSixteenPlus.createMessageNotification(context, title, text, R.drawable.icon_24x24, image, intent, count);
	}

	public static Notification createMissedCallNotification(Context context, HashMap<String, Integer> missedPerNumber) {
		return missedCalls(context, missedPerNumber, "missed call");
	}

	public static Notification createMissedOutCallNotification(Context context, HashMap<String, Integer> missedPerNumber) {
		// Same layout as missed calls with another word: a total of 3 gives "3 missed out-calls".
		return missedCalls(context, missedPerNumber, "missed out-call");
	}

	/** The ongoing call: a locked screen shows only the title; a tap opens the call screen. */
	public static Notification createInCallNotification(Context context, String nameOrNumber, String message, int icon, Bitmap image, String title) {
		// FLAG_ACTIVITY_NEW_TASK lets the call screen start from the notification outside any
		// existing task.
		Intent intent = new Intent(context, InCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The arguments shift places: nameOrNumber becomes the visible title and title becomes the
		// sender, the only text a locked screen shows.
		return createServiceNotification(context, nameOrNumber, message, title, icon, image, context.getString(R.string.CALL_CHANNEL_ID),
			PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}

	private static Notification missedCalls(Context context, HashMap<String, Integer> missedPerNumber, String what) {
		int count = total(missedPerNumber);
		// The plural "s" is appended to the word: total 1 gives "1 missed call", total 2 gives "2
		// missed calls", and a total of 0 also takes the plural.
		String title = count + " " + what + (count == 1 ? "" : "s");
		String text = names(context, missedPerNumber);
		String channelName = context.getString(R.string.call_channel_name);
		// Unlike message notifications, missed-call ones always carry an image: the caller's
		// avatar for one number, the app icon for several.
		Bitmap image = avatar(context, missedPerNumber);
		PendingIntent intent = openMain(context);
		int icon = android.R.drawable.stat_notify_missed_call;
		if (SDK >= 26)
			return ApiTwentySixPlus.createNotification(context, title, text, icon, image, intent, context.getString(R.string.CALL_CHANNEL_ID), channelName);
		if (SDK >= 21)
			return ApiTwentyOnePlus.createNotification(context, title, text, icon, image, intent, channelName);
		return ApiSixteenPlus.createNotification(context, title, text, icon, image, intent);
	}

	private static int total(HashMap<String, Integer> counts) {
		// An empty map totals 0.
		int total = 0;
		for (int count : counts.values())
			total += count;
		return total;
	}

	private static String names(Context context, HashMap<String, Integer> counts) {
		StringBuilder names = new StringBuilder();
		for (String number : counts.keySet())
			names.append(names.length() > 0 ? ", " : "").append(GappUtils.getContactNameFromNumber(number, context));
		return names.toString();
	}

	/** The picture of the only contact, the app's icon for several. */
	private static Bitmap avatar(Context context, HashMap<String, Integer> counts) {
		// Only a map with exactly one key gets a contact picture; empty or larger maps fall back
		// to the 57x57 app icon.
		if (counts.size() == 1)
			return GappUtils.getNumberAvatar(context, counts.keySet().iterator().next());
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_57x57);
	}

	private static PendingIntent openMain(Context context) {
		Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Every notification here uses request code 0 with FLAG_UPDATE_CURRENT, so they share one
		// PendingIntent; FLAG_IMMUTABLE keeps other apps from filling in the intent.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
