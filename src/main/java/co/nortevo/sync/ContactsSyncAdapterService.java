/*
 * Runs the contacts sync: the framework binds the service, gets the binder of a SyncAdapterImpl
 * and calls onPerformSync, which hands off to performSync. performSync stores the account and
 * content resolver in static fields, may start a profile picture upload, then findAppContacts
 * posts the own number and every address book phone number to the ab_url server. processContacts
 * parses the reply into added or removed app numbers, inserts or deletes raw contacts under the
 * sync account and collects remote photo timestamps. processProfilePictures downloads each picture
 * newer than the stored one, scales it and saves it as the contact photo. The UI follows progress
 * through local broadcasts, and the contact helpers rely on the static fields that performSync
 * sets.
 */
package co.nortevo.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.nortevo.GappManager;
import co.nortevo.GappPreferences;
import co.nortevo.MainActivity;
import co.nortevo.R;
import co.nortevo.Zing;
import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.LinphoneCore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;

public class ContactsSyncAdapterService extends Service {
    /**
     * An instance field, so each service instance builds its own adapter; the static lock only
     * serializes that creation.
     */
    private SyncAdapterImpl sSyncAdapter = null;
    /**
     * Set on each performSync call; addAppContact, removeAppContact, updateContactPhoto and
     * getContactPhotoTS read these, so they must not run before a sync has set them.
     */
    private static ContentResolver mContentResolver = null;
    private static Account mAccount;
    private static final Object sSyncAdapterLock = new Object();
    /**
     * The raw contact column SYNC2 holds the photo timestamp as text; getContactPhotoTS reads it
     * back as a long.
     */
    private final static String PhotoTimestampColumn = ContactsContract.RawContacts.SYNC2;

    public ContactsSyncAdapterService(){
        super();
    }

    /*
        Implementation of AbstractThreadedSyncAdapter for sync contacts
    */
    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private Context mContext;

        public SyncAdapterImpl(Context context) {
            // autoInitialize is true, so initialization requests are handled by the base class
            // instead of reaching onPerformSync.
            super(context, true);
            mContext = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            performSync(mContext, account);
        }
    }

    @Override
    public IBinder onBind(Intent intent){
        // Each bind to this service instance returns the binder of the same adapter.
        return getSyncAdapter().getSyncAdapterBinder();
    }

    private SyncAdapterImpl getSyncAdapter(){
        // The lock keeps two concurrent binds from each creating an adapter.
        synchronized (sSyncAdapterLock){
            if (sSyncAdapter == null){
                sSyncAdapter = new SyncAdapterImpl(this);
            }
        }
        return sSyncAdapter;
    }

    private static void performSync(Context context, Account account){
        // Stored before the check below, so these stay set even when the sync stops early.
        mAccount = account;
        mContentResolver = context.getContentResolver();
        // Without a core the sync ends silently: neither setSyncing_true nor setSyncing_false is
        // sent and nothing is posted.
        if (GappManager.getLcIfManagerNotDestroyedOrNull() == null){
            return;
        }
        boolean uploaded = GappPreferences.instance().getProfilePictureUploaded();
        // execute starts the upload in the background and returns at once, so findAppContacts runs
        // without waiting for it; a null or nonexistent image path skips the upload, and this
        // method never sets the uploaded flag.
        if (!uploaded) {
            // Upload profile picture, then continue with findAppContacts()
            String picture = GappPreferences.instance().getImage();
            if (picture != null && new File(picture).exists()) {
                new Zing.AsyncUploadProfilePicture().execute(picture, context.getResources().getString(R.string.profile_picture_upload_url));
            }
        }
        // sendBroadcastSync runs the registered receivers before returning; findAppContacts sends
        // setSyncing_false on each of its exits, including failures it catches.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("setSyncing_true"));
        findAppContacts(context);
    }

    /**
     * Creates one raw contact under the sync account: a name row with the display name of the
     * first phone lookup match, and a row of the app's addressbook mimetype holding the number
     * with the label Gapp. SYNC1 keeps the number so removeAppContact can find the row again.
     */
    @SuppressWarnings("unused")
    private static void addAppContact(String number, Context context){
        String name = "";
        String[] nameProjection = {ContactsContract.Data.DISPLAY_NAME};
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        Cursor cursor = context.getContentResolver().query(uri, nameProjection, null, null, null);
        // A null cursor adds nothing, while a lookup with no match still adds a contact whose name
        // is empty.
        if (cursor != null){
            if (cursor.moveToFirst()){
                name = cursor.getString(0);
            }
            cursor.close();
        } else {
            return;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // CALLER_IS_SYNCADAPTER marks these writes as coming from the sync adapter, so the
        // provider does not flag them as dirty.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, mAccount.name);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, mAccount.type);
        builder.withValue(ContactsContract.RawContacts.SYNC1, number);

        operations.add(builder.build());

        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        // Back reference 0 fills RAW_CONTACT_ID with the id produced by the first operation of
        // this batch, so the raw contact insert must stay first.
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        operations.add(builder.build());

        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.addressbook_mimetype));
        builder.withValue(ContactsContract.Data.DATA1, number);
        builder.withValue(ContactsContract.Data.DATA2,"Gapp");
        operations.add(builder.build());

        // A failed batch is only printed; the caller is not told that the contact was not created.
        try{
            if (operations.size() > 0)
                mContentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up contacts matching the number, then for each one deletes the raw contacts of the
     * sync account whose CONTACT_ID matches and whose SYNC1 equals the number exactly: first their
     * data rows, then the raw contact itself. Raw contacts of other accounts are left untouched by
     * the account filter on the URI.
     */
    @SuppressWarnings("unused")
    public static void removeAppContact(String number, Context context){
        String[] idProjection = {ContactsContract.PhoneLookup._ID};
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        Cursor cursor = context.getContentResolver().query(uri, idProjection, null, null, null);
        if (cursor != null){
            while(cursor.moveToNext()) {
                Long contactID = cursor.getLong(0);
                Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, mAccount.name)
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, mAccount.type).build();
                Cursor c = context.getContentResolver().query(rawContactUri, new String[]{BaseColumns._ID}, ContactsContract.RawContacts.CONTACT_ID + "=? AND " + ContactsContract.RawContacts.SYNC1 + "=?", new String[]{String.valueOf(contactID), number}, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        long rawContactId = c.getLong(0);
                        context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                                new String[]{Long.toString(rawContactId)});
                        // Deleting with CALLER_IS_SYNCADAPTER removes the raw contact outright
                        // instead of only marking it deleted.
                        Uri ctUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId).buildUpon()
                                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
                        // A provider client is acquired and released again for each raw contact
                        // deleted.
                        ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
                        if (provider != null) {
                            try {
                                provider.delete(ctUri, null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Compatibility.ContentProviderClientRelease(provider);
                        }
                    }
                    c.close();
                }
            }
            cursor.close();
        }
    }

    /**
     * Replaces the photo of one raw contact in a single batch: deletes its photo rows, and when
     * photo is not null inserts the new photo row and writes timestamp into SYNC2. A null photo
     * only clears the photo and leaves the stored timestamp as it was.
     */
    @SuppressWarnings("unused")
    public static void updateContactPhoto(long rawContactId, String number, byte[] photo, Long timestamp){
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // The delete comes first in the batch, so afterwards the new row is the only photo row.
        ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        op.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = '" + rawContactId + "' AND " + ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/photo'" ,
                null);
        operations.add(op.build());
        if (photo != null){
            try {
                op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                op.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                op.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                op.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
                op.withValue(ContactsContract.Data.DATA1, number);
                operations.add(op.build());

                op = ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI);
                op.withSelection(ContactsContract.RawContacts._ID + " = '" + rawContactId + "'", null);
                // Stored as text; checkPictureNeedsDownload compares it on the next sync after
                // getContactPhotoTS reads it as a long.
                op.withValue(PhotoTimestampColumn, String.valueOf(timestamp));
                operations.add(op.build());
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        try {
            if (operations.size() > 0)
                mContentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the raw contact has no photo row or a query returns null; otherwise the SYNC2
     * value as a long, from the last matching row.
     */
    private static Long getContactPhotoTS(Long rawContactId){
        Long ts = (long)0;
        Cursor c = null;
        c = mContentResolver.query(ContactsContract.Data.CONTENT_URI,new String[] { ContactsContract.Data._ID },
                ContactsContract.Data.RAW_CONTACT_ID + "=? AND " +
                        ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                new String[] { String.valueOf(rawContactId) }, null);
        if (c != null) {
            // SYNC2 is read only while a photo row exists, so a stored timestamp without a photo
            // still counts as absent.
            if (c.moveToFirst()) {
                c.close();
                c = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ PhotoTimestampColumn},
                        ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(rawContactId)}, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        ts = c.getLong(c.getColumnIndex(PhotoTimestampColumn));
                    }
                    c.close();
                }
            } else{
                c.close();
            }
        }
        return ts;
    }

    /**
     * Synchronized on the class, so two syncs never post and process at once. The posted pairs are
     * Identity with the own number, then one pair per phone row with the display name as key and
     * the normalized number as value; rows that normalize to the own number are left out, and
     * repeated names stay separate pairs.
     */
    private static synchronized void findAppContacts(Context context){
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        // Without an auth info there is no own number to send as Identity.
        if (lc == null || lc.getAuthInfosList().length == 0){
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("setSyncing_false"));
            return;
        } else {
            // The username of the first auth info serves as the own number, as in
            // AuthenticatorActivity.
            String myNumber = GappManager.getLc().getAuthInfosList()[0].getUsername();
            nameValuePairs.add(new BasicNameValuePair("Identity", myNumber));
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // A null name becomes an empty key, while a row with a null number is skipped.
                    if (contactName == null){
                        contactName = "";
                    }
                    if (contactNumber != null) {
                        String normalizedContactNumber = MainActivity.normalizeWithDialPlan(contactNumber);
                        // Only the contact's number is normalized before the case-insensitive
                        // comparison with the own number.
                        if (!normalizedContactNumber.equalsIgnoreCase(myNumber))
                            nameValuePairs.add(new BasicNameValuePair(contactName, normalizedContactNumber));
                    }
                }
                cursor.close();
            } else {
                LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("setSyncing_false"));
                return;
            }
            try {
                // post contact numbers and get reply
                String reply = Zing.httpsRequest(context, context.getResources().getString(R.string.ab_url), nameValuePairs);
                processContacts(reply, context);
            } catch (Exception e) {
                e.printStackTrace();
                LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("setSyncing_false"));
                return;
            }
        }
    }

    /**
     * Parses a reply of number=value pairs joined by &: 0 removes a known app contact, 1 adds one,
     * and any longer value adds it and records the value as its remote photo timestamp. Pairs with
     * no = or an empty number are skipped, as is any other single character. Example: with 5553000
     * already known, 5552000=1&5553000=0&5554000=1700 adds 5552000, removes 5553000, and adds
     * 5554000 with timestamp 1700.
     */
    private static void processContacts(String data, Context context){
        String[] pairs;
        String[] parts;
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        HashMap<String, Long> remoteTimestamps = new HashMap<String, Long>();
        ArrayList<String> gapps;
        // Without a Zing instance the list starts empty, so every number marked 1 or timestamped
        // counts as new in this run.
        if (Zing.getInstance() != null) {
            gapps = Zing.getInstance().getAppNumbers();
        } else {
            gapps = new ArrayList<>();
        }
        ArrayList<String> listChanged = new ArrayList<String>();
        pairs = data.split("&");
        for(String pair: pairs){
            parts = pair.split("=");
            if ((parts.length >= 2) && (parts[0] != null) && (!parts[0].equals(""))){
                // A 0 for a number not in gapps does nothing.
                if (parts[1].equals("0")){
                    // No longer registered
                    if (gapps.contains(parts[0])){
                        removeAppContact(parts[0], context);
                        gapps.remove((parts[0]));
                        if (lc != null){
                            lc.gappContactRemove(parts[0]);
                        }
                    }
                } else if (parts[1].equals("1")){
                    // Registered without timestamp
                    if (lc != null)
                        lc.gappContactAdd(parts[0]);
                    // gappContactAdd runs for every registered number, but the contact row, the
                    // list entry and the later subscription happen only for numbers not yet in
                    // gapps.
                    if (!gapps.contains(parts[0])) {
                        gapps.add(parts[0]);
                        addAppContact(parts[0], context);
                        listChanged.add(parts[0]);
                    }
                } else if (parts[1].length() > 1){
                    // Registered with timestamp
                    if (lc != null)
                        lc.gappContactAdd(parts[0]);
                    if (!gapps.contains(parts[0])) {
                        gapps.add(parts[0]);
                        addAppContact(parts[0], context);
                        listChanged.add(parts[0]);
                    }
                    try {
                        // A non-numeric value throws, is printed and keeps no timestamp, but the
                        // number has already been added above.
                        Long timestamp = Long.valueOf(parts[1]);
                        // If the reply repeats a number, only its first timestamp is kept.
                        if (!remoteTimestamps.containsKey(parts[0])) {
                            remoteTimestamps.put(parts[0], timestamp);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }// else end of data or server error
        }
        // Sync complete UI bits
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("setSyncing_false"));
        // setSyncing_false goes out before the picture downloads, so the syncing state ends while
        // downloads may still be running. The values of the returned map are later used as raw
        // contact ids; without the app instance none is known.
        HashMap<String, Long> rawContactIds = Zing.getInstance() != null ? Zing.getInstance().setAppNumbers(gapps) : new HashMap<String, Long>();
        // The list is notified before subscriptions and picture downloads, and once more after the
        // pictures are processed.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("contactsFragment_notifyListUpdate"));
        // Subscribe to new app contacts
        for(String number: listChanged){
            // Only numbers added in this run are subscribed; numbers that were already known are
            // not subscribed again.
            GappManager.getInstance().subscribeTo(number);
        }
        // process profile pictures
        processProfilePictures(remoteTimestamps, rawContactIds, context);
        // again: notify adapter
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("contactsFragment_notifyListUpdate"));
    }

    /**
     * Numbers missing from rawContactIds are skipped. For the others, that raw contact id is used
     * when checking and storing the photo.
     */
    static void processProfilePictures(HashMap<String, Long> remoteTimestamps, HashMap<String, Long> rawContactIds, Context context){
        Iterator it = remoteTimestamps.keySet().iterator();

        while (it.hasNext()) {
            String key = (String) it.next();
            Long rawContactId = rawContactIds.get(key);
            Long remoteTimestamp = remoteTimestamps.get(key);
            if (rawContactId == null){
                continue;
            }
            // Downloads run one after another on the calling sync thread; each successful one
            // sends contactPictureUpdated with the number in the contact extra.
            boolean needsPicture = checkPictureNeedsDownload(rawContactId, remoteTimestamp);
            if (needsPicture){
                // For example, key 5554000 gives the configured download URL followed by
                // ?file=5554000.
                String url = context.getResources().getString(R.string.profile_picture_download_url) + "?file=" + key;
                String pictureFile = downloadPicture(key, rawContactId, remoteTimestamp, url);
                if (pictureFile != null){
                    Intent intent = new Intent("contactPictureUpdated");
                    intent.putExtra("contact", key);
                    LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
                }
            }
        }
    }

    /**
     * Compares the stored timestamp with remote: 0, meaning no photo, always downloads; a positive
     * value downloads only when it is strictly smaller than remote; a negative value never does.
     * Example: local 1600 against remote 1700 gives true, and 1700 against 1700 gives false.
     */
    static boolean checkPictureNeedsDownload(Long rawContactId, Long remote){
        boolean ret = false;

        Long localTimestamp = ContactsSyncAdapterService.getContactPhotoTS(rawContactId);
        if (localTimestamp == 0) {
            // picture absent
            ret = true;
        } else if (localTimestamp > 0){
            // known, check if there's a newer version
            if (localTimestamp < remote){
                ret = true;
            }
        } else {
            // unknown profile picture timestamp
            ret = false;
        }

        return ret;
    }

    // Downloads the picture, stores it on disk, scales it and updates the contact photo
    public static String downloadPicture(String number, Long rawContactID, Long timestamp, String url){
        byte[] bytes;
        try {
            URL u = new URL(url);
            // The cast below requires an https URL; any other connection type throws and is
            // caught, so the method returns null.
            URLConnection c = u.openConnection();

            ((HttpsURLConnection)c).setSSLSocketFactory(Zing.zingSocketFactory(Zing.getInstance()));
            InputStream is = c.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current;
            // Reads one byte at a time until end of stream; the buffer starts at 50 bytes and
            // grows as needed.
            while ((current = bis.read()) != -1) {
                baf.append((byte)current);
            }
            bytes = baf.toByteArray();
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Each number gets its own directory under profilePictureDirectory.
        String path = Zing.profilePictureDirectory + File.separator + number;

        File out = new File(path);
        try {
            // The canonical parent of the number directory must equal the canonical base
            // directory, so a number containing .. or a separator, such as ../x, makes the method
            // return null.
            File base = new File(Zing.profilePictureDirectory + File.separator).getCanonicalFile();
            if (!base.equals(out.getCanonicalFile().getParentFile())) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // If the directory cannot be made, opening the file below fails and the method returns
        // null.
        out.mkdir();
        // Named by timestamp, for example 5554000/1700.JPG, so each new version is a new file
        // beside the earlier ones.
        String fileName = path + File.separator + timestamp + ".JPG";
        out = new File(fileName);
        try (OutputStream os = new FileOutputStream(out)) {
            os.write(bytes);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        //resize image
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // An empty or non-image body decodes to null: no contact photo, and a later sync tries again.
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = 256;
        int newHeight = 256;

        // Scales so the longer side becomes 256 and the aspect ratio is kept, with the int cast
        // truncating: 1000x500 gives 256x128, 300x600 gives 128x256, and a square gives 256x256,
        // so small images are enlarged.
        if(height > width) { // portrait
            float tmp = (float) width / (float) height;
            newWidth = (int) (256 * tmp);
        } else if(width > height) { // landscape
            float tmp = (float) height / (float) width;
            newHeight = (int) (256 * tmp);
        }

        // filter false scales without bilinear filtering.
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

        // get byte array
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // Only the contact photo gets this scaled JPEG; the file on disk keeps the downloaded
        // bytes unchanged.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, blob);

        // Writes the photo and the SYNC2 timestamp in one batch, and checkPictureNeedsDownload
        // compares that timestamp on the next sync.
        updateContactPhoto(rawContactID, number, blob.toByteArray(), timestamp);
        bitmap.recycle();

        // The photo is already stored at this point; without a core the method still returns null,
        // so no contactPictureUpdated broadcast is sent.
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null){
            lc.gappContactSetPhotoTS(number, timestamp);
        } else {
            return null;
        }


        return fileName;
    }
}
