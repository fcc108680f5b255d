/*
 * Builds system notifications with Notification.Builder and performs small view and intent calls
 * for the app's compatibility layer. The message and general notification builders read sound,
 * vibration and LED choices from GappPreferences. They turn the value "default" (or a missing
 * value) into Notification default flags, which are applied in one setDefaults call. The service
 * notification skips these preferences and is marked ongoing. The class is package-private, so
 * only code in the compatibility package calls it.
 */
package co.nortevo.compatibility;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;

import co.nortevo.GappPreferences;

class ApiSixteenPlus {
	/**
	 * Message notification with the unread count as its number. It is auto-cancelled on tap, and
	 * sound, vibration and lights follow the user preferences.
	 */
	static Notification createMessageNotification(final Context context,
	                                              final String groupTitle,
	                                              final String message,
	                                              final int icon,
	                                              final Bitmap largeIcon,
	                                              final PendingIntent intent,
	                                              final int totalUnreadMessages) {
		boolean needToVibrate = false;
		boolean needDefaultSound = false;
		boolean needDefaultLights = false;
		final GappPreferences prefs = GappPreferences.instance();
		final String soundUriRaw = prefs.getNotificationSound();
		final String vibrate = prefs.getNotificationVibrate();
		final String notificationLED = prefs.getNotificationLED();
		final Notification.Builder myNotBuilder;
		myNotBuilder = new Notification.Builder(context)
		.setContentTitle(groupTitle)
		.setContentText(message)
		.setSmallIcon(icon)
		.setNumber(totalUnreadMessages)
		.setAutoCancel(true)
		.setContentIntent(intent)
		.setWhen(System.currentTimeMillis())
		.setLargeIcon(largeIcon);

		// A null or "default" sound becomes the system default sound flag, "none" sets no sound,
		// and any other value is parsed as a sound URI.
		if (soundUriRaw == null || soundUriRaw.equals("default")) {
			needDefaultSound = true;
		} else if (!soundUriRaw.equals("none")) {
			myNotBuilder.setSound(Uri.parse(soundUriRaw));
		}
		// A null or "default" value uses the system default vibration. Unrecognised values fall to
		// the default branch and leave vibration unset.
		if (vibrate == null || vibrate.equals("default")) {
			needToVibrate = true;
		} else {
			switch (vibrate) {
				case "long":
					// The pattern is {delay, on}: wait 1000 ms, then vibrate for 3000 ms. "short"
					// vibrates for 1000 ms instead.
					myNotBuilder.setVibrate(new long[] { 1000, 3000 });
					break;
				case "short":
					myNotBuilder.setVibrate(new long[] { 1000, 1000 });
					break;
				case "ifsilent":
					final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					if (audioManager != null) {
						// "ifsilent" adds the default vibration only when the ringer is in silent
						// mode; vibrate mode or normal mode gives none.
						needToVibrate = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
					} else {
						needToVibrate = false;
					}
					break;
				default:
					break;
			}
		}
		if (notificationLED == null || notificationLED.equals("default")) {
			needDefaultLights = true;
		} else if (!notificationLED.equals("none")) {
			// The preference holds the LED colour as decimal integer text, and the light blinks
			// 1500 ms on and 1500 ms off. Non-numeric text throws NumberFormatException here.
			myNotBuilder.setLights(Integer.valueOf(notificationLED), 1500, 1500);
		}

		// Collect the system defaults and apply them in a single call
		int defaults = 0;
		if (needDefaultSound) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (needToVibrate) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (needDefaultLights) {
			defaults |= Notification.DEFAULT_LIGHTS;
		}
		// setDefaults is skipped when no flag is set, so the custom sound, vibration and lights
		// set above stay unaffected.
		if (defaults != 0) {
			myNotBuilder.setDefaults(defaults);
		}
		return myNotBuilder.build();
	}

	/**
	 * Ongoing notification that ignores the sound, vibration and LED preferences. The large icon
	 * is scaled by screen density, and the int cast truncates: a 48x48 bitmap at density 1.5
	 * becomes 72x72.
	 */
	static Notification createServiceNotification(final Context context,
	                                              final String title,
	                                              final String message,
	                                              final int icon,
	                                              final Bitmap image,
	                                              final PendingIntent intent) {
		final float scale = context.getResources().getDisplayMetrics().density;
		final int width = (int) (image.getWidth() * scale);
		final int height = (int) (image.getHeight() * scale);
		return new Notification.Builder(context)
		.setContentTitle(title)
		.setContentText(message)
		.setSmallIcon(icon)
		.setAutoCancel(true)
		.setContentIntent(intent)
		.setWhen(System.currentTimeMillis())
		.setOngoing(true)
		.setLargeIcon(Bitmap.createScaledBitmap(image, width, height, false))
		.build();
	}

	/**
	 * Same preference handling as createMessageNotification, but without a count, and with the
	 * large icon scaled by density as in the service notification.
	 */
	static Notification createNotification(final Context context,
	                                       final String title,
	                                       final String message,
	                                       final int icon,
	                                       final Bitmap image,
	                                       final PendingIntent intent) {
		boolean needToVibrate = false;
		boolean needDefaultSound = false;
		boolean needDefaultLights = false;
		final GappPreferences prefs = GappPreferences.instance();
		final String soundUriRaw = prefs.getNotificationSound();
		final String vibrate = prefs.getNotificationVibrate();
		final String notificationLED = prefs.getNotificationLED();
		final float scale = context.getResources().getDisplayMetrics().density;
		final int width = (int) (image.getWidth() * scale);
		final int height = (int) (image.getHeight() * scale);
		final Notification.Builder myNotBuilder = new Notification.Builder(context).setContentTitle(title).setContentText(message).setSmallIcon(icon).setAutoCancel(true).setContentIntent(intent).setWhen(System.currentTimeMillis()).setLargeIcon(Bitmap.createScaledBitmap(image, width, height, false));

		if (soundUriRaw == null || soundUriRaw.equals("default")) {
			needDefaultSound = true;
		} else if (!soundUriRaw.equals("none")) {
			myNotBuilder.setSound(Uri.parse(soundUriRaw));
		}
		if (vibrate == null || vibrate.equals("default")) {
			needToVibrate = true;
		} else {
			switch (vibrate) {
				case "long":
					myNotBuilder.setVibrate(new long[] { 1000, 3000 });
					break;
				case "short":
					myNotBuilder.setVibrate(new long[] { 1000, 1000 });
					break;
				case "ifsilent":
					final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					if (audioManager != null) {
						needToVibrate = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
					} else {
						needToVibrate = false;
					}
					break;
				default:
					break;
			}
		}
		if (notificationLED == null || notificationLED.equals("default")) {
			needDefaultLights = true;
		} else if (!notificationLED.equals("none")) {
			myNotBuilder.setLights(Integer.valueOf(notificationLED), 1500, 1500);
		}

		// Collect the system defaults and apply them in a single call
		int defaults = 0;
		if (needDefaultSound) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (needToVibrate) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (needDefaultLights) {
			defaults |= Notification.DEFAULT_LIGHTS;
		}
		if (defaults != 0) {
			myNotBuilder.setDefaults(defaults);
		}
		return myNotBuilder.build();
	}

	static void removeGlobalLayoutListener(final ViewTreeObserver observer, final ViewTreeObserver.OnGlobalLayoutListener listener) {
		observer.removeOnGlobalLayoutListener(listener);
	}

	static void setBackground(final View view, final Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * Opens the messaging app with the number and body filled in through the "address" and
	 * "sms_body" extras; the user sends the message, not this code.
	 */
	static void sendSMS(final Activity activity, final String number, final String message) {
		final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setType("vnd.android-dir/mms-sms");
		sendIntent.putExtra("address", number);
		sendIntent.putExtra("sms_body", message);
		activity.startActivity(sendIntent);
	}
}
