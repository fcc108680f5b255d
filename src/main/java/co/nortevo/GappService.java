/*
 * Runs chat-message file uploads and downloads as a foreground service, driven by the action
 * string of each start intent. For a transfer action, onStartCommand posts a service notification,
 * enters the foreground and hands the message to one of three starters. Each starter builds a
 * FileSharing, adds it to the shared fileSharings collection of Zing.getInstance() and starts it
 * with this service as delegate. The delegate callbacks claim the FileSharing by removing it from
 * that collection, update and save the message state, and forward the result to MainActivity on
 * its UI thread. They then cancel the notification and stop the service; ACTION_STOP_FILESHARING
 * stops it directly.
 */
package co.nortevo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneChatRoom;

import java.util.Locale;

/*
 GappService is a service use to speacially manage file upload and download
 */

public final class GappService extends Service implements FileSharing.FileSharingDelegate {

    /**
     * These action strings are compared with equals in onStartCommand, and they are public and
     * non-final, so senders must build intents from these same values. ACTION_FROM_SERVICE is set
     * on the intent that the notification opens in MainActivity.
     */
    public static String ACTION_START_FILESHARING_UPLOAD = "ACTION_START_FILESHARING_UPLOAD";
    public static String ACTION_START_FILESHARING_UPLOADAUDIO = "ACTION_START_FILESHARING_UPLOADAUDIO";
    public static String ACTION_START_FILESHARING_DOWNLOAD = "ACTION_START_FILESHARING_DOWNLOAD";
    public static String ACTION_STOP_FILESHARING = "ACTION_STOP_FILESHARING";
    public static String ACTION_CALL = "ACTION_CALL";
    public static String ACTION_FROM_SERVICE = "ACTION_FROM_SERVICE";

    /**
     * Created in onCreate and returned from every onBind, so bound clients reach this instance
     * through getService.
     */
    private Binder binder;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the service.
     */
    public Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new Binder();
    }

    public Context getContext() {
        return this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service it had killed; with no
        // action to run, the service just stays started.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        // Upload branch: the local file path comes from the filePath extra and the chat message
        // from the parcelable message extra.
        if (intent.getAction().equals(ACTION_START_FILESHARING_UPLOAD)) {
            final String filePath = intent.getStringExtra("filePath");
            final LinphoneChatMessage message = intent.getParcelableExtra("message");

            //Start service as foreground service
            Intent i = new Intent(this, MainActivity.class);
            i.setAction(ACTION_FROM_SERVICE);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);

            Notification notif = Compatibility.createServiceNotification(this, "Zing", "Uploading...", "Uploading...",
                    R.drawable.icon_24x24, BitmapFactory.decodeResource(getResources(), R.drawable.icon_24x24),
                    getString(R.string.SERVICE_CHANNEL_ID), pendingIntent);

            NotificationManager mNotifMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is set up before notify so the notification has a channel to post to;
            // both calls are skipped when either the manager or the notification is null.
            if (mNotifMan != null && notif != null) {
                Compatibility.setNotificationManagerChannelHigh(mNotifMan, getString(R.string.service_channel_name), getString(R.string.service_channel_description), getString(R.string.SERVICE_CHANNEL_ID));
                mNotifMan.notify(Zing.SERVICE_NOTIF_ID, notif);
            }

            // The foreground notification uses the same id as notify, so the cancel calls in the
            // callbacks and stopForeground(true) remove this same notification.
            startForeground(Zing.SERVICE_NOTIF_ID, notif);

            sendMultipartMessage(filePath, message);
        } else if (intent.getAction().equals(ACTION_START_FILESHARING_DOWNLOAD)) {
            final LinphoneChatMessage message = intent.getParcelableExtra("message");

            //Start service as foreground service
            Intent i = new Intent(this, MainActivity.class);
            i.setAction(ACTION_FROM_SERVICE);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);

            Notification notif = Compatibility.createServiceNotification(this, "Zing", "Uploading...", "Uploading...",
                    R.drawable.icon_24x24, BitmapFactory.decodeResource(getResources(), R.drawable.icon_24x24),
                    getString(R.string.SERVICE_CHANNEL_ID), pendingIntent);

            NotificationManager mNotifMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mNotifMan != null && notif != null) {
                Compatibility.setNotificationManagerChannelHigh(mNotifMan, getString(R.string.service_channel_name), getString(R.string.service_channel_description), getString(R.string.SERVICE_CHANNEL_ID));
                mNotifMan.notify(Zing.SERVICE_NOTIF_ID, notif);
            }

            startForeground(Zing.SERVICE_NOTIF_ID, notif);

            downloadAttachment(message);
        } else if (intent.getAction().equals(ACTION_START_FILESHARING_UPLOADAUDIO)) {
            final String filePath = intent.getStringExtra("filePath");
            final LinphoneChatMessage message = intent.getParcelableExtra("message");

            //Start service as foreground service
            Intent i = new Intent(this, MainActivity.class);
            i.setAction(ACTION_FROM_SERVICE);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);

            Notification notif = Compatibility.createServiceNotification(this, "Zing", "Uploading...", "Uploading...",
                    R.drawable.icon_24x24, BitmapFactory.decodeResource(getResources(), R.drawable.icon_24x24),
                    getString(R.string.SERVICE_CHANNEL_ID), pendingIntent);

            NotificationManager mNotifMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mNotifMan != null && notif != null) {
                Compatibility.setNotificationManagerChannelHigh(mNotifMan, getString(R.string.service_channel_name), getString(R.string.service_channel_description), getString(R.string.SERVICE_CHANNEL_ID));
                mNotifMan.notify(Zing.SERVICE_NOTIF_ID, notif);
            }

            startForeground(Zing.SERVICE_NOTIF_ID, notif);

            sendAudioChatMessage(filePath, message);
        } else if (intent.getAction().equals(ACTION_CALL)) {
            Log.d("Zing", "Not implemented");
        } else if (intent.getAction().equals(ACTION_STOP_FILESHARING)) {
            // This explicit stop leaves the foreground, which removes the notification, and ends
            // the service without touching any FileSharing still held in fileSharings.
            stopForeground(true);
            stopSelf();
        }
        // Every path returns START_STICKY, so the system may recreate a killed service and call
        // this method again with a null intent, which the first check handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
    }

    //File Sharing Listener class
    @Override
    public void setProgress(final FileSharing which, final int progress) {
        // Progress is forwarded for any FileSharing, with no check against fileSharings. It is
        // posted with runOnUiThread, so loadProgress runs on MainActivity's UI thread whatever
        // thread the transfer reports from.
        final LinphoneChatMessage message = which.getMessage();

        //Reload the chat screen
        if(Zing.getInstance() != null && Zing.getInstance().mainActivity != null) {
            final MainActivity mainActivity = Zing.getInstance().mainActivity;
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.loadProgress(message, progress);
                }
            });
        }
    }

    /**
     * The check on fileSharings lets each FileSharing be handled at most once: the first callback
     * removes it, and any later callback finds it absent and returns. When Zing has no instance
     * there is nothing to check, so processing goes ahead.
     */
    @Override
    public void downloadDone(FileSharing which, String filePath) {
        boolean mine = true;
        if(Zing.getInstance() != null) {
            mine = Zing.getInstance().fileSharings.contains(which);

            if(!mine) { //Ensure we are the ones who process this FileSharing and we haven't already done it.
                return;
            } else {
                Zing.getInstance().fileSharings.remove(which);
            }
        }

        final LinphoneChatMessage message = which.getMessage();

        // The downloaded file's local path is stored as the message's app data, and the message is
        // marked Delivered before saveState persists it.
        message.setAppData(filePath);
        message.setStateCallback(LinphoneChatMessage.State.Delivered);
        message.saveState();

        //Save user picture
        if((message.getMsgType() & 0x2403L) == 9219L) {
            //If user profile picture, handle the profile picture
            final String userName = message.getFrom().getUserName().toUpperCase(Locale.US);
            // The mask and the compared value are equal (0x2403 is 9219), so the test passes only
            // when every bit of the mask is set in the message type. The sender's user name is
            // upper-cased with Locale.US so the cache key does not vary with device locale. It is
            // then removed from mMemoryCache so the next lookup reloads the picture, and
            // MainActivity is told which contact changed.
            if(Zing.getInstance() != null) {
                Zing.getInstance().mMemoryCache.remove(userName);

                if (Zing.getInstance().mainActivity != null) {
                    Zing.getInstance().mainActivity.contactPictureUpdated(userName);
                }
            }
        }

        //Reload the chat screen
        if(Zing.getInstance() != null && Zing.getInstance().mainActivity != null) {
            // Thumbnails are saved on the callback's thread before the UI post, and only while
            // MainActivity exists, because it is passed as the context. The attachment type is
            // judged from the message's external body URL, not from the local file.
            final MainActivity activity = Zing.getInstance().mainActivity;

            //Save hi-res thumbnail if it is an image or a video
            if (GappUtils.getAttachmentType(message.getExternalBodyUrl()) == GappUtils.AttachmentType.Picture)
                GappUtils.saveThumbnail(activity, filePath);
            else if (GappUtils.getAttachmentType(message.getExternalBodyUrl()) == GappUtils.AttachmentType.Video)
                GappUtils.saveVideoThumbnail(activity, filePath);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.downloadDone(message);
                }
            });
        }

        //Remove notification
        NotificationManager mNotifyMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // One finished transfer ends the whole service: the notification is cancelled,
        // stopForeground(true) leaves the foreground and stopSelf stops the service.
        if (mNotifyMan != null) mNotifyMan.cancel(Zing.SERVICE_NOTIF_ID);

        //Stop ourselves
        stopForeground(true);
        stopSelf();
    }

    /**
     * Upload completion follows the same claim on fileSharings as downloadDone. The returned url
     * becomes the message's external body URL, the room's stored copy is updated and the message
     * goes back to InProgress before it is resent.
     */
    @Override
    public void uploadDone(FileSharing which, String url) {
        boolean mine = true;
        if(Zing.getInstance() != null) {
            mine = Zing.getInstance().fileSharings.contains(which);

            if(!mine) { //Ensure we are the ones who process this FileSharing and we haven't already done it.
                return;
            } else {
                Zing.getInstance().fileSharings.remove(which);
            }
        }

        final LinphoneChatMessage message = which.getMessage();
        final LinphoneChatRoom room = message.getChatRoom();

        //Set url of the image in chat message
        message.setExternalBodyUrl(url);
        room.updateUrl(message);
        message.setStateCallback(LinphoneChatMessage.State.InProgress);
        message.saveState();

        //Add chat status listener
        if( Zing.getInstance() != null && Zing.getInstance().mainActivity != null) {
            final MainActivity mainActivity = Zing.getInstance().mainActivity;
            // The resend happens only while MainActivity exists. MainActivity is set as the
            // message listener to receive the later state changes, and ref() is called before
            // resendMessage. Without an activity, the message keeps the new URL and the InProgress
            // state but is not sent from here.
            message.setListener(mainActivity);
            message.ref();

            //Send message
            room.resendMessage(message);
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Refreshes the conversation-list entry keyed by the peer's user name, then
                    // lets MainActivity update the message row.
                    mainActivity.chatListRefreshUpsert(room.getPeerAddress().getUserName());
                    mainActivity.uploadDone(message);
                }
            });
        }

        //Remove notification
        NotificationManager mNotifyMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotifyMan != null) mNotifyMan.cancel(Zing.SERVICE_NOTIF_ID);

        //Stop ourselves
        stopForeground(true);
        stopSelf();
    }

    /**
     * A failed download sets the message to FileTransferError through setState, persists it and
     * calls addRetry, then notifies MainActivity on its UI thread.
     */
    @Override
    public void downloadError(FileSharing which) {
        boolean mine = true;
        if(Zing.getInstance() != null) {
            mine = Zing.getInstance().fileSharings.contains(which);

            if(!mine) { //Ensure we are the ones who process this FileSharing and we haven't already done it.
                return;
            } else {
                Zing.getInstance().fileSharings.remove(which);
            }
        }

        final LinphoneChatMessage message = which.getMessage();

        message.setState(LinphoneChatMessage.State.FileTransferError);
        message.saveState();
        message.addRetry();

        //Reload the chat screen
        if(Zing.getInstance() != null && Zing.getInstance().mainActivity != null) {
            final MainActivity mainActivity = Zing.getInstance().mainActivity;
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.downloadError(message);
                }
            });
        }

        //Remove notification
        NotificationManager mNotifyMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotifyMan != null) mNotifyMan.cancel(Zing.SERVICE_NOTIF_ID);

        //Stop ourselves
        stopForeground(true);
        stopSelf();
    }

    /**
     * A failed upload sets FileTransferError through setStateCallback, saves it and calls addRetry
     * before MainActivity.uploadError runs on the UI thread.
     */
    @Override
    public void uploadError(FileSharing which) {
        boolean mine = true;
        if(Zing.getInstance() != null) {
            mine = Zing.getInstance().fileSharings.contains(which);

            if(!mine) { //Ensure we are the ones who process this FileSharing and we haven't already done it.
                return;
            } else {
                Zing.getInstance().fileSharings.remove(which);
            }
        }

        final LinphoneChatMessage message = which.getMessage();

        message.setStateCallback(LinphoneChatMessage.State.FileTransferError);
        message.saveState();
        message.addRetry();

        //Reload the chat screen
        if(Zing.getInstance() != null && Zing.getInstance().mainActivity != null) {
            final MainActivity mainActivity = Zing.getInstance().mainActivity;
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.uploadError(message);
                }
            });
        }

        //Remove notification
        NotificationManager mNotifyMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotifyMan != null) mNotifyMan.cancel(Zing.SERVICE_NOTIF_ID);

        //Stop ourselves
        stopForeground(true);
        stopSelf();
    }

    /**
     * A cancelled download calls removeRetry before setting FileDownloadCanceled and saving,
     * unlike the error paths, which add a retry.
     */
    @Override
    public void downloadCanceled(FileSharing which) {
        boolean mine = true;
        if(Zing.getInstance() != null) {
            mine = Zing.getInstance().fileSharings.contains(which);

            if(!mine) { //Ensure we are the ones who process this FileSharing and we haven't already done it.
                return;
            } else {
                Zing.getInstance().fileSharings.remove(which);
            }
        }

        final LinphoneChatMessage message = which.getMessage();

        message.removeRetry();
        message.setStateCallback(LinphoneChatMessage.State.FileDownloadCanceled);
        message.saveState();

        //Reload the chat screen
        if(Zing.getInstance() != null && Zing.getInstance().mainActivity != null) {
            final MainActivity mainActivity = Zing.getInstance().mainActivity;
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.downloadCanceled(message);
                }
            });
        }

        //Remove notification
        NotificationManager mNotifyMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotifyMan != null) mNotifyMan.cancel(Zing.SERVICE_NOTIF_ID);

        //Stop ourselves
        stopForeground(true);
        stopSelf();
    }

    /**
     * A cancelled upload takes the same steps as downloadCanceled, with FileUploadCanceled as the
     * state and uploadCanceled as the activity call.
     */
    @Override
    public void uploadCanceled(FileSharing which) {
        boolean mine = true;
        if(Zing.getInstance() != null) {
            mine = Zing.getInstance().fileSharings.contains(which);

            if(!mine) { //Ensure we are the ones who process this FileSharing and we haven't already done it.
                return;
            } else {
                Zing.getInstance().fileSharings.remove(which);
            }
        }

        final LinphoneChatMessage message = which.getMessage();

        message.removeRetry();
        message.setStateCallback(LinphoneChatMessage.State.FileUploadCanceled);
        message.saveState();

        //Reload the chat screen
        if(Zing.getInstance() != null && Zing.getInstance().mainActivity != null) {
            final MainActivity mainActivity = Zing.getInstance().mainActivity;
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.uploadCanceled(message);
                }
            });
        }

        //Remove notification
        NotificationManager mNotifyMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotifyMan != null) mNotifyMan.cancel(Zing.SERVICE_NOTIF_ID);

        //Stop ourselves
        stopForeground(true);
        stopSelf();
    }
    //End File Sharing Listener class


    void sendMultipartMessage(final String filePath, LinphoneChatMessage message) {

        // The FileSharing is registered in fileSharings before it starts, so its completion
        // callback finds it there and is processed. If Zing has no instance, the transfer still
        // runs and the callbacks skip the check. The destination comes from the sharing_server
        // string resource.
        FileSharing fs = new FileSharing(filePath, message, FileSharing.Direction.UPLOAD, this);
        Zing instance = Zing.getInstance();

        if(instance != null)
            instance.fileSharings.add(fs);

        fs.newUploadFile(getString(R.string.sharing_server), this);
    }

    void sendAudioChatMessage(final String filePath, LinphoneChatMessage message) {

        // Same steps as sendMultipartMessage, except that the destination comes from the
        // upload_audiochat string.
        FileSharing fs = new FileSharing(filePath, message, FileSharing.Direction.UPLOAD, this);
        Zing instance = Zing.getInstance();

        if(instance != null)
            instance.fileSharings.add(fs);

        fs.newUploadFile(getString(R.string.upload_audiochat), this);
    }

    void downloadAttachment(LinphoneChatMessage message) {
        //Update state
        message.setStateCallback(LinphoneChatMessage.State.FileDownloadProgress);

        // The message is moved to FileDownloadProgress first. No local path exists yet, so the
        // FileSharing is built with null and the saved path arrives later through downloadDone.
        final String fileUrl = message.getExternalBodyUrl();

        //Download the file
        FileSharing fs = new FileSharing(null, message, FileSharing.Direction.DOWNLOAD, this);
        Zing instance = Zing.getInstance();

        if(instance != null)
            instance.fileSharings.add(fs);

        fs.newDownloadFile(fileUrl, this);
    }

    /**
     * Binder returned to bound clients; getService hands back the enclosing service instance.
     */
    public class Binder extends android.os.Binder {
        public GappService getService() {
            return GappService.this;
        }
    }
}
