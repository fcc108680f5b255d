/*
 * Builds system notifications that carry a category, private visibility and high priority. Each
 * also carries a public version: the builder is built and cloned while its title is still the
 * sender and before the message text is set, so the lock screen copy shows only the sender. The
 * message and general builders apply the sound, vibration and LED preferences from
 * GappPreferences, with "default" or a missing value turned into Notification default flags. The
 * class also formats phone numbers for the default locale's country and creates a proximity wake
 * lock.
 */
package co.nortevo.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;

import co.nortevo.GappPreferences;

import java.util.Locale;

class ApiTwentyOnePlus
{
    static String getFormattedPhoneNumber(final String number)
    {
        // The region is the two-letter country of the default locale, so formatting follows the
        // device locale, not the number's own country.
        return PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
    }

	static PowerManager.WakeLock getProximityWakeLock(final PowerManager pm)
	{
		// A proximity wake lock turns the screen off while the sensor is covered. The caller must
		// acquire and release it; this method only creates it.
		return pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "zing:manager_proximity_sensor");
	}


    public static Notification createMessageNotification(final Context ct, final String title, final String message, final int smallIcon, final Bitmap largeicon, final PendingIntent contentIntent, final String sender, final int count)
    {
        boolean needToVibrate = false;
	    boolean needDefaultSound = false;
	    boolean needDefaultLights = false;
	    final GappPreferences prefs = GappPreferences.instance();
	    final String soundUriRaw = prefs.getNotificationSound();
	    final String vibrate = prefs.getNotificationVibrate();
	    final String notificationLED = prefs.getNotificationLED();

        // The title starts as the sender because this state is cloned into the public version; the
        // real title and message are set only afterwards.
        final Notification.Builder myNotBuilder = new Notification.Builder(ct)
            .setContentTitle(sender)
            .setSmallIcon(smallIcon)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPriority(Notification.PRIORITY_HIGH)
            .setNumber(count)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setLargeIcon(largeicon);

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
			        final AudioManager audioManager = (AudioManager)ct.getSystemService(Context.AUDIO_SERVICE);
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
    		// The LED preference is parsed as a decimal colour integer, blinking 1500 ms on and
    		// 1500 ms off. Non-numeric text throws NumberFormatException.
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

        // The public version only shows the sender; the full one adds title and message
        myNotBuilder.setPublicVersion(myNotBuilder.build().clone());
        myNotBuilder.setContentText(message);
        myNotBuilder.setContentTitle(title);
        // The final build carries title, message and the defaults set above, with the sender-only
        // clone as its public version.
        return myNotBuilder.build();
    }

    /**
     * Ongoing call-category notification with no preference-driven sound, vibration or lights. The
     * large icon is scaled by density; for example, 64x64 at density 2.0 becomes 128x128.
     */
    static Notification createServiceNotification(final Context ct, final String title, final String message, final int smallIcon, final Bitmap largeicon, final PendingIntent contentIntent, final String sender)
    {
        final float scale = ct.getResources().getDisplayMetrics().density;
        final int width = (int) (largeicon.getWidth() * scale);
        final int height = (int) (largeicon.getHeight() * scale);

        final Notification.Builder myNotBuilder = new Notification.Builder(ct)
            .setContentTitle(sender)
            .setSmallIcon(smallIcon)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPriority(Notification.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setOngoing(true)
            .setLargeIcon(Bitmap.createScaledBitmap(largeicon, width, height, false));

        // Cloned before the message and title are set, so the public copy shows only the sender.
        myNotBuilder.setPublicVersion(myNotBuilder.build().clone());
        myNotBuilder.setContentText(message);
        myNotBuilder.setContentTitle(title);
        return myNotBuilder.build();
    }


    /**
     * Same as the service notification, but not ongoing, and sound, vibration and lights follow
     * the user preferences as in createMessageNotification.
     */
    static Notification createNotification(final Context ct, final String title, final String message, final int smallIcon, final Bitmap largeicon, final PendingIntent contentIntent, final String sender)
    {
        boolean needToVibrate = false;
	    boolean needDefaultSound = false;
	    boolean needDefaultLights = false;
	    final GappPreferences prefs = GappPreferences.instance();
	    final String soundUriRaw = prefs.getNotificationSound();
	    final String vibrate = prefs.getNotificationVibrate();
	    final String notificationLED = prefs.getNotificationLED();
        final float scale = ct.getResources().getDisplayMetrics().density;
        final int width = (int) (largeicon.getWidth() * scale);
        final int height = (int) (largeicon.getHeight() * scale);

        final Notification.Builder myNotBuilder = new Notification.Builder(ct)
            .setContentTitle(sender)
            .setSmallIcon(smallIcon)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPriority(Notification.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setLargeIcon(Bitmap.createScaledBitmap(largeicon, width, height, false));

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
			        final AudioManager audioManager = (AudioManager)ct.getSystemService(Context.AUDIO_SERVICE);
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
    		// Same LED rule as above: decimal colour text, 1500 ms on and 1500 ms off, and
    		// NumberFormatException for non-numeric text.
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

        // The defaults flags are set before this clone, so the public copy shares the sound,
        // vibration and light settings and differs only in its text.
        myNotBuilder.setPublicVersion(myNotBuilder.build().clone());
        myNotBuilder.setContentText(message);
        myNotBuilder.setContentTitle(title);
        return myNotBuilder.build();
    }
}
