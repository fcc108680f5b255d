/*
 * Builds Android notifications and registers the notification channels they are posted on, using
 * the channel-aware platform APIs. The message and call-style builders read sound, vibration and
 * LED settings from the shared GappPreferences instance. Each string setting becomes either an
 * explicit builder call or a bit in a defaults mask that is applied once at the end. Every builder
 * first snapshots a public copy whose title is the channel name and which has no text, then adds
 * the real title and text, so the redacted copy is what a locked screen shows. On Android 8 and
 * later, a notification posted to a channel id that was never created through one of the two
 * channel methods is not shown.
 */
package co.nortevo.compatibility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;

import co.nortevo.GappPreferences;

// SDK version 26 or later methods
class ApiTwentySixPlus {
    /**
     * Message-style builder that also sets a badge count; unlike the other two builders it uses
     * the large icon as given, without density scaling.
     */
    @SuppressWarnings("SameParameterValue")
    static Notification createMessageNotification(Context context,
                                                  String title,
                                                  String text,
                                                  int smallIcon,
                                                  Bitmap largeIcon,
                                                  PendingIntent contentIntent,
                                                  String channelId,
                                                  String channelName,
                                                  int badgeCount) {
        // Sound is tracked in its own flag and folded into the defaults mask only after vibration
        // and LED have been decided.
        boolean defaultSound = false;
        int defaultFeatures = 0;

        // Get our Preferences
        GappPreferences gappPreferences = GappPreferences.instance();
        String notificationSound = gappPreferences.getNotificationSound();
        String notificationVibrate = gappPreferences.getNotificationVibrate();
        String notificationLED = gappPreferences.getNotificationLED();

        // The title starts as the channel name on purpose, because the public copy taken below
        // must not reveal the real title.
        Notification.Builder builder = new Notification.Builder(context, channelId)
            .setContentTitle(channelName)
            .setSmallIcon(smallIcon)
            .setChannelId(channelId)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setNumber(badgeCount)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setLargeIcon(largeIcon);

        // A null or "default" setting means the system sound through DEFAULT_SOUND, "none" leaves
        // sound unset, and any other value is parsed as a sound URI.
        if (notificationSound == null || notificationSound.equals("default")) {
            defaultSound = true;
        } else if (!notificationSound.equals("none")) {
            builder.setSound(Uri.parse(notificationSound));
        }

        // A null or "default" setting uses the system vibration; assigning here instead of OR-ing
        // is harmless because the mask is still zero. Values other than the three cases below
        // leave vibration unset.
        if (notificationVibrate == null || notificationVibrate.equals("default")) {
            defaultFeatures = Notification.DEFAULT_VIBRATE;
        } else {
            switch (notificationVibrate) {
                case "long":
                    // Vibration patterns alternate delay and duration in milliseconds, so this
                    // waits one second and then vibrates for three.
                    builder.setVibrate(new long[]{1000, 3000});
                    break;
                case "short":
                    builder.setVibrate(new long[]{1000, 1000});
                    break;
                // The ringer mode is read once, when the notification is built, not when it is
                // displayed; outside silent mode nothing vibrates.
                case "ifsilent": {
                    // determine if silent mode
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null &&
                        audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        defaultFeatures |= Notification.DEFAULT_VIBRATE;
                    }
                    break;
                }
            }
        }

        // A value other than "default" or "none" is parsed as an integer ARGB colour and blinks
        // 1500 ms on and 1500 ms off; a non-numeric string makes Integer.valueOf throw
        // NumberFormatException.
        if (notificationLED == null || notificationLED.equals("default")) {
            defaultFeatures |= Notification.DEFAULT_LIGHTS;
        } else if (!notificationLED.equals("none")) {
            builder.setLights(Integer.valueOf(notificationLED), 1500, 1500);
        }

        if (defaultSound) {
            defaultFeatures |= Notification.DEFAULT_SOUND;
        }
        // With every setting at "default" the mask is DEFAULT_VIBRATE | DEFAULT_LIGHTS |
        // DEFAULT_SOUND; with sound "none", vibrate "short" and LED "none" it stays zero and
        // setDefaults is skipped.
        if (defaultFeatures != 0) {
            builder.setDefaults(defaultFeatures);
        }
        // The public copy is built now, while the title is the channel name and no text is set;
        // the title and text added next appear only in the private version.
        builder.setPublicVersion(builder.build().clone());
        builder.setContentText(text);
        builder.setContentTitle(title);
        return builder.build();
    }

    /**
     * Same preference handling as the message builder, but with the call category, no badge count
     * and a density-scaled large icon.
     */
    @SuppressWarnings("SameParameterValue")
    static Notification createNotification(Context context,
                                           String title,
                                           String text,
                                           int smallIcon,
                                           Bitmap largeIcon,
                                           PendingIntent contentIntent,
                                           String channelId,
                                           String channelName) {
        boolean defaultSound = false;
        int defaultFeatures = 0;

        // Get our Preferences
        GappPreferences gappPreferences = GappPreferences.instance();
        String notificationSound = gappPreferences.getNotificationSound();
        String notificationVibrate = gappPreferences.getNotificationVibrate();
        String notificationLED = gappPreferences.getNotificationLED();

        // Scale large ICON to density
        float density = context.getResources().getDisplayMetrics().density;
        // Multiplies the pixel size by screen density and truncates, so a 48x48 bitmap at density
        // 2.0 becomes 96x96 and at 1.5 becomes 72x72; a null largeIcon throws here.
        Bitmap scaledIcon = Bitmap.createScaledBitmap(largeIcon, (int) (largeIcon.getWidth() * density), (int) (largeIcon.getHeight() * density), false);

        Notification.Builder builder = new Notification.Builder(context, channelId)
            .setContentTitle(channelName)
            .setSmallIcon(smallIcon)
            .setChannelId(channelId)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setLargeIcon(scaledIcon);

        if (notificationSound == null || notificationSound.equals("default")) {
            defaultSound = true;
        } else if (!notificationSound.equals("none")) {
                builder.setSound(Uri.parse(notificationSound));
        }

        if (notificationVibrate == null || notificationVibrate.equals("default")) {
            defaultFeatures = Notification.DEFAULT_VIBRATE;
        } else {
            switch (notificationVibrate) {
                case "long":
                    builder.setVibrate(new long[]{1000, 3000});
                    break;
                case "short":
                    builder.setVibrate(new long[]{1000, 1000});
                    break;
                case "ifsilent": {
                    // determine if silent mode
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null &&
                        audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        defaultFeatures |= Notification.DEFAULT_VIBRATE;
                    }
                    break;
                }
            }
        }

        if (notificationLED == null || notificationLED.equals("default")) {
            defaultFeatures |= Notification.DEFAULT_LIGHTS;
        } else if (!notificationLED.equals("none")) {
            builder.setLights(Integer.valueOf(notificationLED), 1500, 1500);
        }

        if (defaultSound) {
            defaultFeatures |= Notification.DEFAULT_SOUND;
        }
        if (defaultFeatures != 0) {
            builder.setDefaults(defaultFeatures);
        }

        // Same order as in the message builder: snapshot the redacted public copy first, then add
        // the private title and text.
        builder.setPublicVersion(builder.build().clone());
        builder.setContentText(text);
        builder.setContentTitle(title);

        return builder.build();
    }

    /**
     * Builds an ongoing status notification that reads no preferences, so its sound and vibration
     * come only from the channel it is posted on.
     */
    @SuppressWarnings("SameParameterValue")
    static Notification createServiceNotification(Context context,
                                                  String title,
                                                  String text,
                                                  int smallIcon,
                                                  Bitmap largeIcon,
                                                  PendingIntent contentIntent,
                                                  String channelId,
                                                  String channelName) {
        // Scale large ICON to density
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap scaledIcon = Bitmap.createScaledBitmap(largeIcon, (int) (largeIcon.getWidth() * density), (int) (largeIcon.getHeight() * density), false);

        // setOngoing keeps the notification from being swiped away, while setAutoCancel still
        // removes it when its content intent is tapped.
        Notification.Builder builder = new Notification.Builder(context, channelId)
            .setContentTitle(channelName)
            .setSmallIcon(smallIcon)
            .setChannelId(channelId)
            .setCategory(Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setOngoing(true)
            .setLargeIcon(scaledIcon);

        // The public copy is taken while the title is still the channel name and no text is set.
        builder.setPublicVersion(builder.build().clone());
        builder.setContentText(text);
        builder.setContentTitle(title);

        return builder.build();
    }

    /**
     * Registers a high-importance channel, which lets notifications posted on it make sound and
     * appear as heads-up alerts. Calling this again with an existing id updates only the name and
     * description; the platform keeps the original importance.
     */
    static void setNotificationManagerChannelHigh(NotificationManager manager,
                                                  CharSequence channelName,
                                                  String channelDescription,
                                                  String channelID) {
        NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channelDescription);
        manager.createNotificationChannel(channel);
    }

    static void setNotificationManagerChannelService(NotificationManager manager,
                                                     CharSequence channelName,
                                                     String channelDescription,
                                                     String channelID) {
        // Default importance with a null sound and the badge turned off, so notifications on this
        // channel, such as the ongoing service one, neither sound nor count toward the app badge.
        NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null);
        channel.setShowBadge(false);
        channel.setDescription(channelDescription);
        manager.createNotificationChannel(channel);
    }
}
