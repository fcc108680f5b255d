package co.nortevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncContext;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.app.AlertDialog;
import android.widget.EditText;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.RemoteSide;
import co.nortevo.sync.ContactsSyncAdapterService;

public class ContactsTest extends AppTest {
    static final String ACCOUNT_TYPE = "co.nortevo.gapp.account";

    /** A device contact with one number, as the Contacts app saves it. */
    static long addContact(String name, String number) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        long raw = Long.parseLong(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, number);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        return raw;
    }

    /** Runs the sync adapter as the system does for a requested sync, to its end. */
    static void runSync() throws Exception {
        Intent intent = new Intent("android.content.SyncAdapter");
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(ContactsSyncAdapterService.class, intent).create().get().onBind(intent));
        final CountDownLatch done = new CountDownLatch(1);
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {}
            public void onFinished(SyncResult result) { done.countDown(); }
        }, ContactsContract.AUTHORITY, new Account(ME, ACCOUNT_TYPE), new Bundle());
        org.robolectric.shadows.ShadowBinder.reset();
        for (int i = 0; i < 100 && !done.await(10, TimeUnit.MILLISECONDS); i++) idle();
        idle();
    }

    static MainActivity startWithContacts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        addContact("Alice", "+1 555 010 0001");
        addContact("Bob", "(555) 010-0002");
        addContact("Dave", "555 019 9999");
        return startMain();
    }

    /** Lays the list out and taps its row, as a finger on the screen does. */
    static void tap(ListView list, int position) throws Exception {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
        idle();
    }

    static String[] names(ListView list) {
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString();
        return names;
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void contactsListAllOrAppUsersSearchRefreshOwnEntry() throws Exception {
        MainActivity main = startWithContacts();
        long meRaw = addContact("Me", "+" + ME);
        ContentValues mine = new ContentValues();
        mine.put(ContactsContract.RawContacts.ACCOUNT_NAME, ME);
        mine.put(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
        mine.put(ContactsContract.RawContacts.SYNC1, ME);
        main.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, mine);
        new Zing.findAppNumbersAndSubscribeAndSync().execute();
        main.findViewById(R.id.main_contacts).performClick();
        idle();
        ListView list = main.findViewById(R.id.contactsList);
        assertArrayEquals(new String[]{"Me"}, names(list));

        runSync();
        assertArrayEquals(new String[]{"Alice", "Bob", "Me"}, names(list));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("B", ((TextView) row.findViewById(R.id.separator)).getText().toString());

        addContact("Carol", "5550100003");
        runSync();
        assertArrayEquals(new String[]{"Alice", "Bob", "Carol", "Me"}, names(list));

        main.findViewById(R.id.allContacts).performClick();
        idle();
        assertArrayEquals(new String[]{"Alice", "Bob", "Carol", "Dave", "Me"}, names(list));
        ((TextView) main.findViewById(R.id.searchField)).setText("a");
        assertArrayEquals(new String[]{"Alice", "Carol", "Dave"}, names(list));
        main.findViewById(R.id.clearSearchField).performClick();
        main.findViewById(R.id.linphoneContacts).performClick();
        ((TextView) main.findViewById(R.id.searchField)).setText("bo");
        assertArrayEquals(new String[]{"Bob"}, names(list));

        Account account = new Account(ME, ACCOUNT_TYPE);
        int requests = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests;
        ((ContactsFragment) shown(main)).onRefresh();
        assertEquals(requests + 1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);

        main.findViewById(R.id.clearSearchField).performClick();
        click(list, 3);
        assertTrue(shown(main) instanceof SettingsFragment);

        main.findViewById(R.id.main_contacts).performClick();
        idle();
        list = main.findViewById(R.id.contactsList);
        click(list, 0);
        assertTrue(shown(main) instanceof ContactFragment);
        assertEquals("Alice", ((TextView) main.findViewById(R.id.contactDisplayName)).getText().toString());
        main.findViewById(R.id.contactChat).performClick();
        idle();
        assertEquals("sip:15550100001@server.example", ((ChatFragment) shown(main)).getSipUri());

        main.findViewById(R.id.main_new_chat).performClick();
        idle();
        click((ListView) main.findViewById(R.id.contactsList), 1);
        assertEquals("sip:15550100002@server.example", ((ChatFragment) shown(main)).getSipUri());

        main.findViewById(R.id.main_new_game).performClick();
        idle();
        assertTrue(shown(main).getArguments().getBoolean("GameOnly"));
    }

    static void click(ListView list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    @Test
    public void forwardMessagesToSeveralContacts() throws Exception {
        MainActivity main = startWithContacts();
        runSync();
        LinphoneChatMessage hello = RemoteSide.message("15550100001", "Hello");
        RemoteSide.message("15550100001", "World");
        idle();
        click((ListView) main.findViewById(R.id.main_chat_list), 0);
        String alice = ((ChatFragment) shown(main)).getSipUri();
        ListView messages = main.findViewById(R.id.chatMessageList);
        tap(messages, 0);
        tap(messages, 1);
        main.findViewById(R.id.selectedForward).performClick();
        idle();
        Fragment select = shown(main);
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(select, Lifecycle.State.STARTED).commitNow();
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(select, Lifecycle.State.RESUMED).commitNow();
        idle();
        ListView list = main.findViewById(R.id.contactsList);
        assertArrayEquals(new String[]{"Alice", "Bob"}, names(list));
        tap(list, 0);
        ((TextView) main.findViewById(R.id.searchField)).setText("bo");
        assertArrayEquals(new String[]{"Bob"}, names(list));
        tap(list, 0);
        main.findViewById(R.id.ok).performClick();
        idle();
        assertEquals(alice, ((ChatFragment) shown(main)).getSipUri());
        assertEquals(4, history(alice).length);
        String bob = "sip:15550100002@server.example";
        assertEquals("World", history(bob)[1].getText());

        main.displayMultiContactSelect(alice, hello.getStorageId());
        idle();
        ((TextView) main.findViewById(R.id.searchField)).setText("bo");
        tap((ListView) main.findViewById(R.id.contactsList), 0);
        main.findViewById(R.id.ok).performClick();
        idle();
        LinphoneChatMessage[] toBob = history(bob);
        assertEquals("Hello", toBob[2].getText());
        assertTrue(toBob[2].isOutgoing());
    }

    static LinphoneChatMessage[] history(String sipUri) {
        return GappManager.getLc().getOrCreateChatRoom(sipUri).getHistory(10);
    }

    @Test
    public void createGroupThenAddMember() throws Exception {
        MainActivity main = startWithContacts();
        addContact("Carol", "5550100003");
        runSync();
        main.findViewById(R.id.main_new_group).performClick();
        idle();
        ListView list = main.findViewById(R.id.contactsList);
        tap(list, 0);
        tap(list, 1);
        main.findViewById(R.id.ok).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Friends");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((ChatFragment) shown(main)).getSipUri().startsWith("sip:CONF"));
        TextView name = main.findViewById(R.id.contactName), info = main.findViewById(R.id.chatInfo);
        assertEquals("Friends", name.getText().toString());
        assertEquals("3 members", info.getText().toString());

        main.findViewById(R.id.confadd).performClick();
        idle();
        tap((ListView) main.findViewById(R.id.contactsList), 2);
        main.findViewById(R.id.ok).performClick();
        idle();
        info = main.findViewById(R.id.chatInfo);
        assertEquals("4 members", info.getText().toString());
        idle();
    }

    /** Runs the looper until the server's reply shows, at most some seconds. */
    static void until(java.util.function.BooleanSupplier shown) throws Exception {
        for (int i = 0; i < 50 && !shown.getAsBoolean(); i++) idle();
        assertTrue(shown.getAsBoolean());
    }

    @Test
    public void findAndJoinChannelOrAddBuddy() throws Exception {
        MainActivity main = startMain();
        // A picture the channel sent, kept as a received profile picture is
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "CHANNEWS");
        dir.mkdirs();
        Zing.profilePictureDirectory = dir.getParent();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "1700000005.JPG"))) {
            Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GappManager.getLc().gappContactSetPhotoTS("CHANNEWS", 1700000005L);

        main.findViewById(R.id.main_channels).performClick();
        idle();
        final ListView list = main.findViewById(R.id.contactsList);
        until(() -> list.getAdapter() != null);
        assertEquals("Join a channel", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertArrayEquals(new String[]{"Zing News", "Sports Daily", "Music Lounge"}, names(list));
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
        idle();
        assertEquals(7, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        ((TextView) main.findViewById(R.id.searchField)).setText("sport");
        until(() -> list.getAdapter().getCount() == 1);
        tap(list, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sports Daily", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shown(main) == null);

        main.findViewById(R.id.main_buddies).performClick();
        idle();
        final ListView buddies = main.findViewById(R.id.contactsList);
        until(() -> buddies.getAdapter() != null);
        assertArrayEquals(new String[]{"Weather Bot", "Location Tracker"}, names(buddies));
        tap(buddies, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shown(main) == null);
    }
}
