/*
 * Robolectric tests that seed the contacts provider with phone-book entries and with raw contacts
 * owned by the app's account, start the main screen, and drive the contacts, forward, group,
 * channel and buddy lists through their views. The helpers set up the data (add,
 * startWithContacts), answer the permission request the screen made (allowContacts), and run the
 * sync adapter service through its binder until it reports the end (runSync). Row helpers either
 * lay the list out before clicking a child or build rows straight from the adapter. Most steps end
 * with idle so that posted work and loaded results land before the next assertion.
 */
package co.nortevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.*;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.*;
import android.provider.ContactsContract.CommonDataKinds.*;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import co.nortevo.compatibility.ApiNinePlus;
import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneProxyConfig;
import co.nortevo.core.RemoteSide;
import co.nortevo.server.ZingServer;
import co.nortevo.sync.*;
import co.nortevo.sync.Profile;

/** Contacts list, forward, groups, channel and buddy search, the account and its sync. */
public class ContactsTest extends AppTest {
    /**
     * TYPE is the account type used by every synced raw contact and Account in these tests. ALICE
     * and BOB are the chat addresses expected for the numbers given to Alice and Bob in
     * startWithContacts.
     */
    static final String TYPE = "co.nortevo.gapp.account", ALICE = "sip:15550100001@server.example",
            BOB = "sip:15550100002@server.example";

    /** A contact as the Contacts app saves it, or (synced) as a sync left it in the account. */
    static void add(String name, String number, boolean synced) {
        // A synced contact belongs to the account and carries its number only in SYNC1, with a
        // name row and nothing else. An unsynced contact belongs to no account and gets both a
        // name row and a phone row.
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        if (synced) {
            v.put(RawContacts.ACCOUNT_NAME, ME);
            v.put(RawContacts.ACCOUNT_TYPE, TYPE);
            v.put(RawContacts.SYNC1, number);
        }
        // The id parsed from the returned URI links the data rows to this raw contact.
        Uri raw = cr.insert(RawContacts.CONTENT_URI, v);
        v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(Data.CONTENT_URI, v);
        if (synced) return;
        // Reusing the values keeps RAW_CONTACT_ID. Phone.NUMBER and StructuredName.DISPLAY_NAME
        // are both the DATA1 column, so the number replaces the name in this row.
        v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, number);
        cr.insert(Data.CONTENT_URI, v);
    }

    /** Alice and Bob (written with the country code, no +) use the app; Dave did */
    static MainActivity startWithContacts() throws Exception {
        // The numbers are written in different formats on purpose. Dave and Me each appear twice:
        // once as a phone-book entry and once as a raw contact already left in the account.
        add("Alice", "+1 555 010 0001", false);
        add("Bob", "1-555-010-0002", false);
        add("Dave", "555 019 9999", false);
        add("Dave", "15550199999", true);
        add("Me", "+" + ME, false);
        add("Me", ME, true);
        return startMain();
    }

    /** The user allows reading the contacts when the screen asks. */
    static void allowContacts(MainActivity main, int requestCode) {
        // The screen must have asked with this request code. The permission is then granted and
        // delivered as granted, since 0 is PERMISSION_GRANTED.
        assertEquals(requestCode, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
    }

    /** Runs the sync adapter to its end, as the system does for a requested sync. */
    static void runSync() throws Exception {
        // The service is built with the sync adapter action, so onBind returns the adapter's
        // binder and not some other interface.
        Intent intent = new Intent("android.content.SyncAdapter");
        CountDownLatch done = new CountDownLatch(1);
        // The binder call runs under the system uid, as a system-requested sync would. The uid is
        // reset right after so that later calls in the test are unaffected.
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(Robolectric.buildService(ContactsSyncAdapterService.class, intent).create().get().onBind(intent))
                .startSync(new ISyncContext.Stub() {
                    public void sendHeartbeat() {}
                    // Only onFinished matters here: it releases the latch that runSync waits on.
                    public void onFinished(SyncResult result) { done.countDown(); }
                }, ContactsContract.AUTHORITY, new Account(ME, TYPE), new Bundle());
        ShadowBinder.reset();
        // The test waits for onFinished instead of relying on startSync's return. idle then
        // applies whatever the sync posted to the main looper.
        until(() -> done.getCount() == 0);
        idle();
    }

    static void tap(ListView list, int position) throws Exception {
        // Measuring and laying out in a fixed 480x2000 area creates the child views, so getChildAt
        // has a view for the position. This assumes the list starts at position 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        idle();
    }

    /**
     * Builds a fresh row for every adapter position and reads its name. This works whether or not
     * the list has been laid out.
     */
    static String[] names(ListView list) {
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = text(list.getAdapter().getView(i, null, list), R.id.name);
        return names;
    }

    /**
     * Writes a width by width ARGB PNG and creates the parent directories first. The file is
     * returned so the caller can use its path in place.
     */
    static File png(File file, int width) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Null when the container holds no fragment, which the channel and buddy tests wait for after
     * confirming.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static String chat(MainActivity main) {
        return ((ChatFragment) shown(main)).getSipUri();
    }

    static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(MainActivity main, int id) {
        return text(main.findViewById(R.id.fragmentContainer), id);
    }

    static void open(MainActivity main, int menu) throws Exception {
        main.findViewById(menu).performClick();
        idle();
    }

    static void yes() {
        // Presses the positive button of the most recently shown alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void type(MainActivity main, String text) throws Exception {
        ((TextView) main.findViewById(R.id.searchField)).setText(text);
        idle();
    }

    @Test
    public void contactsList() throws Exception {
        MainActivity main = startWithContacts();
        open(main, R.id.main_contacts);
        ListView list = main.findViewById(R.id.contactsList);
        // Until READ_CONTACTS is granted, the list has no adapter.
        assertNull(list.getAdapter());
        allowContacts(main, 301);
        // The app list shows contacts with a raw contact in the account. Before a sync those are
        // the seeded Dave and Me. After it, Alice and Bob are added and Dave is gone.
        assertArrayEquals(new String[]{"Dave", "Me"}, names(list));
        runSync();
        assertArrayEquals(new String[]{"Alice", "Bob", "Me"}, names(list));
        // Bob's row shows the separator "B" because his initial differs from Alice's in the row
        // above.
        assertEquals("B", text(list.getAdapter().getView(1, null, list), R.id.separator));

        // With all contacts chosen, "a" matches Alice and Dave. Reopening the tab clears the
        // search but keeps the all-contacts mode, so all four names show.
        main.findViewById(R.id.allContacts).performClick();
        type(main, "a");
        assertArrayEquals(new String[]{"Alice", "Dave"}, names(list));
        open(main, R.id.main_contacts);
        list = main.findViewById(R.id.contactsList);
        assertArrayEquals(new String[]{"Alice", "Bob", "Dave", "Me"}, names(list));
        tap(list, 0); // the app's raw contact holds the synced picture
        assertEquals(256, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.contactPhoto)).getDrawable()).getBitmap().getWidth());
        open(main, R.id.main_contacts);
        list = main.findViewById(R.id.contactsList);
        // Back to the app's contacts only, "bo" leaves just Bob.
        main.findViewById(R.id.linphoneContacts).performClick();
        type(main, "bo");
        assertArrayEquals(new String[]{"Bob"}, names(list));

        // Robolectric counts requestSync calls per account and authority. A refresh must add
        // exactly one request.
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(new Account(ME, TYPE), ContactsContract.AUTHORITY);
        int requests = sync.syncRequests;
        ((ContactsFragment) shown(main)).onRefresh();
        assertEquals(requests + 1, sync.syncRequests);

        open(main, R.id.clearSearchField);
        // Once the search is cleared, row 2 of the app list is Me, and tapping one's own entry
        // opens the settings.
        tap(list, 2);
        assertTrue(shown(main) instanceof SettingsFragment);
        open(main, R.id.main_contacts);
        tap((ListView) main.findViewById(R.id.contactsList), 0);
        assertEquals("Alice", text(main, R.id.contactDisplayName));
        open(main, R.id.contactChat);
        assertEquals(ALICE, chat(main));

        open(main, R.id.main_new_chat);
        // In the new-chat picker, row 1 is Bob, and tapping it opens his chat directly.
        tap((ListView) main.findViewById(R.id.contactsList), 1);
        assertEquals(BOB, chat(main));
        open(main, R.id.main_new_game);
        // The new-game entry opens the picker with the GameOnly argument set to true.
        assertTrue(shown(main).getArguments().getBoolean("GameOnly"));
    }

    @Test
    public void appClosedOnTheContactsList() throws Exception {
        saveAccount();
        // setup takes the activity through create, start and resume, so the contacts list is
        // really shown before the teardown.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        open(app.get(), R.id.main_contacts);
        // The list is still shown when the main screen is destroyed
        app.pause().stop().destroy();
    }

    @Test
    public void forwardMessages() throws Exception {
        MainActivity main = startWithContacts();
        // Granting up front means the picker never shows a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        runSync();
        // Hello is kept so that its storage id can be forwarded again later.
        LinphoneChatMessage hello = RemoteSide.message("15550100001", "Hello");
        RemoteSide.message("15550100001", "World");
        idle();
        // The first chat is Alice's. Tapping both messages selects them, and the forward button
        // opens the contact picker.
        tap((ListView) main.findViewById(R.id.main_chat_list), 0);
        ListView messages = main.findViewById(R.id.chatMessageList);
        tap(messages, 0);
        tap(messages, 1);
        open(main, R.id.selectedForward);
        // The user leaves the app, comes back and searches the shown list while it reloads
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTasks are queued in held instead of running, so the list reload
        // started by resuming stays pending while the search is typed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Fragment select = shown(main);
        // Capping the fragment at STARTED and then at RESUMED runs pause and resume on the same
        // picker without replacing it.
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(select, Lifecycle.State.STARTED).commitNow();
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(select, Lifecycle.State.RESUMED).commitNow();
        ListView list = main.findViewById(R.id.contactsList);
        type(main, "bo");
        assertArrayEquals(new String[]{"Bob"}, names(list));
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The normal executor is restored, and then the held reload runs on top of the filtered
        // list.
        held.forEach(Runnable::run);
        type(main, "");
        assertArrayEquals(new String[]{"Alice", "Bob"}, names(list));
        // Alice is row 0 of the full list, and Bob is row 0 once "bo" filters it.
        tap(list, 0);
        type(main, "bo");
        assertArrayEquals(new String[]{"Bob"}, names(list));
        tap(list, 0);
        // Both picks are kept when the filter is cleared.
        type(main, "");
        open(main, R.id.ok);
        // OK opens the first pick's chat. Alice's room then holds her two messages plus the two
        // copies, and Bob's copies keep their order, with World at index 1.
        assertEquals(ALICE, chat(main));
        assertEquals(4, history(ALICE).length);
        assertEquals("World", history(BOB)[1].getText());

        // Forwarding one message by its storage id opens the picker directly. Picking Bob adds
        // Hello after the two earlier copies.
        main.displayMultiContactSelect(ALICE, hello.getStorageId());
        idle();
        type(main, "bo");
        tap((ListView) main.findViewById(R.id.contactsList), 0);
        open(main, R.id.ok);
        assertEquals("Hello", history(BOB)[2].getText());
    }

    static LinphoneChatMessage[] history(String sipUri) {
        return GappManager.getLc().getOrCreateChatRoom(sipUri).getHistory(10);
    }

    @Test
    public void createGroupAndAddMember() throws Exception {
        MainActivity main = startWithContacts();
        // Carol is added after startup and is taken into the account by the sync below.
        add("Carol", "5550100003", false);
        runSync();
        open(main, R.id.main_new_group);
        // The group screen asks for contacts with its own request code, 302.
        allowContacts(main, 302);
        ListView list = main.findViewById(R.id.contactsList);
        tap(list, 0);
        type(main, "bo");
        tap(list, 0);
        // Both picks are kept when the search is cleared.
        type(main, "");
        open(main, R.id.ok);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Friends");
        yes();
        // The group chat appears asynchronously. Its address starts with sip:CONF, and the two
        // picks give three members.
        until(() -> shown(main) instanceof ChatFragment);
        idle();
        assertTrue(chat(main).startsWith("sip:CONF"));
        assertEquals("Friends", text(main, R.id.contactName));
        assertEquals("3 members", text(main, R.id.chatInfo));

        open(main, R.id.confadd);
        // Confirming one more row from the add-member picker raises the count to four.
        tap((ListView) main.findViewById(R.id.contactsList), 2);
        open(main, R.id.ok);
        until(() -> shown(main) instanceof ChatFragment);
        idle();
        assertEquals("4 members", text(main, R.id.chatInfo));
        idle();
    }

    @Test
    public void joinChannelAndAddBuddy() throws Exception {
        MainActivity main = startMain();
        // A picture the channel sent, kept as a received profile picture is
        Zing.profilePictureDirectory = main.getCacheDir().getPath();
        png(new File(main.getCacheDir(), "CHANNEWS/1700000005.JPG"), 7);
        GappManager.getLc().gappContactSetPhotoTS("CHANNEWS", 1700000005L);

        open(main, R.id.main_channels);
        ListView list = main.findViewById(R.id.contactsList);
        // The channel list fills asynchronously, so the test waits for an adapter before reading
        // rows.
        until(() -> list.getAdapter() != null);
        assertEquals("Join a channel", text(main, R.id.title));
        assertArrayEquals(new String[]{"Zing News", "Sports Daily", "Music Lounge"}, names(list));
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
        // The icon loads after the row is built; idle lets it arrive before its width is checked.
        idle();
        assertEquals(7, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        type(main, "sport");
        until(() -> list.getAdapter().getCount() == 1);
        tap(list, 0);
        // Tapping a channel asks for confirmation with the channel's name. Confirming joins it and
        // empties the container.
        assertEquals("Sports Daily", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        until(() -> shown(main) == null);

        open(main, R.id.main_buddies);
        ListView buddies = main.findViewById(R.id.contactsList);
        until(() -> buddies.getAdapter() != null);
        // The buddy list also loads asynchronously. Row 1 is confirmed the same way a channel is.
        assertArrayEquals(new String[]{"Weather Bot", "Location Tracker"}, names(buddies));
        tap(buddies, 1);
        yes();
        until(() -> shown(main) == null);
    }

    @Test
    public void addAccountFromSettingsAndOpenProfile() throws Exception {
        saveAccount();
        Context app = RuntimeEnvironment.getApplication();
        // Resolving the authenticator action inside the package shows that the manifest wires it
        // to AccountAuthenticatorService.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        assertEquals(AccountAuthenticatorService.class.getName(), app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        shadowOf((android.app.Application) app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Bundle[] result = new Bundle[1];
        // addAccount answers through onResult with a bundle whose KEY_INTENT starts
        // AuthenticatorActivity. Running that activity creates the account.
        IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AccountAuthenticatorService.class, bind).create().get().onBind(bind))
                .addAccount(new IAccountAuthenticatorResponse.Stub() {
                    public void onResult(Bundle b) { result[0] = b; }
                    public void onRequestContinued() {}
                    public void onError(int code, String message) {}
                }, TYPE, null, null, new Bundle());
        Robolectric.buildActivity(AuthenticatorActivity.class, (Intent) result[0].getParcelable(AccountManager.KEY_INTENT)).setup();
        Account account = new Account(ME, TYPE);
        // Exactly one account of TYPE, named ME, exists, and it syncs contacts automatically.
        assertArrayEquals(new Account[]{account}, AccountManager.get(app).getAccountsByType(TYPE));
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));

        String type = app.getString(R.string.addressbook_mimetype);
        // The address-book mimetype resolves a VIEW intent to Profile, and the provider reports
        // that type for its URIs.
        Intent view = new Intent(Intent.ACTION_VIEW).setType(type).setPackage(app.getPackageName());
        assertEquals(Profile.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(Profile.class, view).setup();
        assertEquals("Profile", Zing.getActivityVisible());
        assertEquals(type, app.getContentResolver().getType(Uri.parse("content://co.nortevo.provider/x")));
    }

    @Test
    public void syncWritesAppContactsAndPictures() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The user's own picture, chosen in the settings
        String mine = png(new File(app.getCacheDir(), "me.png"), 5).getPath();
        // The user's picture path is stored under "image". The test ends by waiting for the upload
        // flag to be set.
        app.getSharedPreferences("GappPreferences", Context.MODE_PRIVATE).edit().putString("image", mine).commit();
        Zing.profilePictureDirectory = app.getCacheDir().getPath();
        startWithContacts();
        // The first picture comes back as no image, which decodes to none as on a device: the other
        // is still taken, and the first at the next sync
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The next /picture request fails. The first sync still stores the other picture, so
        // Alice's 256-wide picture is there after one sync, and the second sync fetches the one
        // that was missed.
        ZingServer.failNext("/picture");
        runSync();
        assertEquals(256, GappUtils.getContactPhoto(app, "15550100001").getWidth());
        runSync();

        // The ACCOUNT_NAME and ACCOUNT_TYPE query parameters limit the rows to the app's account.
        // They are sorted by sync1.
        Uri account = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, ME)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, TYPE).build();
        Cursor c = app.getContentResolver().query(account, new String[]{"sync1", "sync2", "display_name"}, null, null, "sync1");
        String rows = "";
        while (c.moveToNext()) rows += c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + ";";
        c.close();
        // Each app user's row holds the number in sync1 and the picture timestamp in sync2. The
        // user's own row has no timestamp, and Dave's row has been removed.
        assertEquals("15550100001 1700000001 Alice;15550100002 1700000002 Bob;15550100009 null Me;", rows);
        assertEquals(2, GappManager.getLc().gappContactGetContacts().length);
        // Pictures are stored as <number>/<sync2>.JPG under the picture directory.
        assertTrue(new File(app.getCacheDir(), "15550100001/1700000001.JPG").exists());
        assertEquals(256, GappUtils.getContactPhoto(app, "15550100001").getWidth());
        until(() -> GappPreferences.instance().getProfilePictureUploaded());
    }

    @Test
    public void noAccountBeforeTheSetup() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // No proxy config yet, then one without its auth info: no account is made
        assertTrue(Robolectric.buildActivity(AuthenticatorActivity.class).setup().get().isFinishing());
        LinphoneCore lc = GappManager.getLc();
        // The proxy config is created without auth info. The activity still finishes at once, and
        // no account is made.
        LinphoneProxyConfig proxy = lc.createProxyConfig("sip:" + ME + "@server.example", "server.example", null, true);
        lc.addProxyConfig(proxy);
        lc.setDefaultProxyConfig(proxy);
        assertTrue(Robolectric.buildActivity(AuthenticatorActivity.class).setup().get().isFinishing());
        assertEquals(0, AccountManager.get(app).getAccountsByType(TYPE).length);
        // and a sync ends at once
        boolean[] ended = {false};
        // The sync reports its end through a local broadcast, and the receiver records that it
        // arrived.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { ended[0] = true; }
        }, new IntentFilter("setSyncing_false"));
        runSync();
        assertTrue(ended[0]);
    }

    @Test
    public void appAndSipRowsOfAContact() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        add("Alice", "+1 555 010 0001", false);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // All three operations are queued for raw contact id "1" and then applied in one batch.
        ApiNinePlus.addSipAddressToContact(app, ops, "alice@sip.example", "1");
        ApiNinePlus.addAddressToContact(app, ops, "15550100001", "1");
        ApiNinePlus.updateAddressForContact(app, ops, "15550100002", "1");
        cr.applyBatch(ContactsContract.AUTHORITY, ops);
        // A null filter lists every SIP row; the app row alone takes the new address
        assertEquals(1, ApiNinePlus.getSIPContactsCursor(cr, null).getCount());
        // Only rows with the app's mimetype are counted, so a SIP or phone row that holds the same
        // number would not match.
        Cursor c = cr.query(Data.CONTENT_URI, null, Data.MIMETYPE + "=? AND " + Data.DATA1 + "=?",
                new String[]{app.getString(R.string.addressbook_mimetype), "15550100002"}, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
