/*
 * Drives calls end to end through the screens and the core: outgoing calls from a chat, a contact
 * and the history, incoming calls answered, declined, missed or taken with the handset, network
 * loss, and channel audio inside a chat. RemoteSide plays the far end, and after each action
 * idle() lets the core and looper run before anything is asserted. Under Robolectric, activities
 * the app starts are only recorded, so open() builds each one from its recorded intent and keeps
 * its controller for teardown.
 */
package co.nortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import co.nortevo.core.LinphoneCall;
import co.nortevo.core.LinphoneCallLog;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.RemoteSide;

import java.util.ArrayList;
import java.util.List;

public class CallsTest extends AppTest {
    private static final String BOB = "15550100001";

    private static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * displayChat swaps the fragment in, and the container holds the chat only after the looper
     * has run.
     */
    private static ChatFragment openChat(MainActivity main, String peer) throws Exception {
        main.displayChat(peer);
        idle();
        return (ChatFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Controllers of opened activities, newest first, so teardown destroys the latest screen
     * before the ones under it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The next activity of cls that the app started, null if none. */
    private static Intent started(Class<?> cls) {
        Intent intent;
        // Consumes the started-activity queue: intents of other classes ahead of the match are
        // dropped, so a later call cannot find them.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent().getClassName().equals(cls.getName())) return intent;
        return null;
    }

    /** Opens the activity of cls that the app started; the test's end destroys it. */
    private <T extends Activity> T open(Class<T> cls) throws Exception {
        // Finished screens are torn down first, so a ringing screen that closed does not linger
        // under the next one.
        destroy(true);
        Intent intent = started(cls);
        assertNotNull(cls.getSimpleName() + " not started", intent);
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(0, c);
        idle();
        return c.get();
    }

    @After
    public void destroyOpened() {
        destroy(false);
    }

    private void destroy(boolean finishedOnly) {
        // With finishedOnly true only finishing activities are destroyed; with false, at the end
        // of a test, every one not yet destroyed is.
        for (ActivityController<?> c : opened)
            if (!c.get().isDestroyed() && (c.get().isFinishing() || !finishedOnly))
                c.pause().stop().destroy();
    }

    /** The remote side calls: GappManager brings MainActivity up, which starts the ringing screen. */
    private IncomingCallActivity ring(boolean video) throws Exception {
        // Grants the permissions the call screens use before those screens are opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_CONTACTS);
        // The device's ringtone, which the ringing plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo());
        // The incoming call makes the app start MainActivity, which starts IncomingCallActivity,
        // so they are opened in that order.
        RemoteSide.incomingCall(BOB, "Bob", video);
        idle();
        open(MainActivity.class);
        return open(IncomingCallActivity.class);
    }

    private static int icon(View button) {
        // The resource id the button's current drawable was created from, which tells which icon
        // it shows.
        return shadowOf(((android.widget.ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void outgoingFromChatShowsCallScreenUntilHangUp() throws Exception {
        MainActivity main = startMain();
        ChatFragment chat = openChat(main, BOB);
        View call = chat.getView().findViewById(R.id.call);
        // A long press opens a call options dialog with three items, and item 2 is the low
        // bandwidth call.
        call.performLongClick();
        android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, menu.getListView().getAdapter().getCount());
        assertEquals("Low bandwidth", menu.getListView().getAdapter().getItem(2).toString());
        shadowOf(menu).clickOnItem(2);
        idle();

        LinphoneCore lc = GappManager.getLc();
        // The call waits in OutgoingRinging until RemoteSide.answer moves it to StreamsRunning.
        assertEquals(LinphoneCall.State.OutgoingRinging, lc.getCalls()[0].getState());
        InCallActivity incall = open(InCallActivity.class);
        assertEquals(BOB, ((TextView) incall.findViewById(R.id.incallName)).getText().toString());
        // While the call is up, an ongoing notification carries the peer number as its title.
        android.app.Notification notification = shadowOf(nm()).getNotification(Zing.INCALL_NOTIF_ID);
        assertEquals(BOB, shadowOf(notification).getContentTitle().toString());
        assertEquals(main.getString(R.string.incall_notif_active), shadowOf(notification).getContentText().toString());

        RemoteSide.answer();
        idle();
        assertEquals(LinphoneCall.State.StreamsRunning, lc.getCalls()[0].getState());
        call.performClick(); // a tap during the call brings the call screen back
        assertNotNull(started(InCallActivity.class));
        // Volume keys change the call's volume; other keys are left to the screen.
        assertTrue(GappUtils.onKeyVolumeAdjust(android.view.KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(GappUtils.onKeyVolumeAdjust(android.view.KeyEvent.KEYCODE_BACK));
        incall.findViewById(R.id.incallSpeaker).performClick();
        assertTrue(lc.isSpeakerEnabled());
        // Hanging up empties the core's call list, finishes the call screen and removes the
        // notification.
        incall.findViewById(R.id.incallHangUp).performClick();
        idle();
        assertEquals(0, lc.getCallsNb());
        assertTrue(incall.isFinishing());
        assertNull(shadowOf(nm()).getNotification(Zing.INCALL_NOTIF_ID));
    }

    @Test
    public void incomingAcceptedGoesToCallScreenUntilRemoteHangsUp() throws Exception {
        saveAccount();
        IncomingCallActivity ringing = ring(false);
        // The caller is shown formatted, "15550100001" as "+1 555-010-0001", with the display name
        // below it.
        assertEquals("+1 555-010-0001", ((TextView) ringing.findViewById(R.id.incoming_caller_name)).getText().toString());
        assertEquals("Bob", ((TextView) ringing.findViewById(R.id.incoming_caller_name_alt)).getText().toString());
        // An audio-only offer hides the video accept button.
        assertEquals(View.GONE, ringing.findViewById(R.id.acceptVideo).getVisibility());
        ringing.findViewById(R.id.acceptAudio).performClick();
        idle();
        LinphoneCore lc = GappManager.getLc();
        assertEquals(LinphoneCall.State.StreamsRunning, lc.getCalls()[0].getState());
        assertFalse(lc.isSpeakerEnabled()); // the device ringtone stopped, the receiver took the audio
        assertTrue(ringing.isFinishing());
        InCallActivity incall = open(InCallActivity.class);

        // A hang-up from the far end ends the call and finishes the call screen.
        RemoteSide.hangUp();
        idle();
        assertEquals(0, lc.getCallsNb());
        assertTrue(incall.isFinishing());
        // The answered call is logged as Success, while the unanswered one in the decline test is
        // logged as Missed.
        assertEquals(LinphoneCallLog.CallStatus.Success, lc.getCallLogs()[0].getStatus());
    }

    @Test
    public void receiversPassTheNetworkAndTheHookToTheManager() throws Exception {
        saveAccount();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // Replaces the active network with a disconnected one of the same type and broadcasts the
        // change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                up.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        LinphoneCore lc = GappManager.getLc();
        assertFalse(lc.isNetworkReachable());
        shadowOf(cm).setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Restoring the network makes the core reachable again and registers the default proxy
        // config.
        assertTrue(lc.isNetworkReachable() && lc.getDefaultProxyConfig().isRegistered());

        // The desk phone's handset: lifted it answers the ringing call, put down it hangs up.
        ring(false);
        app.sendBroadcast(new Intent("com.base.module.phone.HOOKEVENT").putExtra("hookoff", true));
        idle();
        assertEquals(LinphoneCall.State.StreamsRunning, lc.getCalls()[0].getState());
        open(InCallActivity.class);
        app.sendBroadcast(new Intent("com.base.module.phone.HOOKEVENT").putExtra("hookoff", false));
        idle();
        assertEquals(0, lc.getCallsNb());
    }

    @Test
    public void videoOfferAcceptedWithVideo() throws Exception {
        saveAccount();
        IncomingCallActivity ringing = ring(true);
        // A video offer shows the video accept button, and accepting with it enables video in the
        // call's current params.
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.acceptVideo).getVisibility());
        ringing.findViewById(R.id.acceptVideo).performClick();
        idle();
        assertTrue(GappManager.getLc().getCalls()[0].getCurrentParams().getVideoEnabled());
        open(InCallActivity.class);
    }

    @Test
    public void declineEndsCallAndUnansweredGivesMissedNotification() throws Exception {
        saveAccount();
        IncomingCallActivity ringing = ring(false);
        ringing.findViewById(R.id.decline).performClick();
        idle();
        LinphoneCore lc = GappManager.getLc();
        assertEquals(0, lc.getCallsNb());
        // A declined call posts no missed-call notification.
        assertNull(shadowOf(nm()).getNotification(Zing.MISSED_NOTIF_ID));

        // With the device ringtone off the core rings with the app's ring file.
        GappPreferences.instance().setDeviceRingtoneEnabled(false);
        List<Object> rings = new ArrayList<>();
        // The proxy records the argument of every setRing call, and the next ring must pass the
        // app's ring file exactly once.
        watchCore((m, a) -> { if (m.getName().equals("setRing")) rings.add(a[0]); });
        ringing = ring(false);
        assertEquals(List.of(Zing.mRingSoundFile), rings);
        // Hanging up before an answer makes this call Missed and posts a notification that counts
        // it.
        RemoteSide.hangUp();
        idle();
        assertTrue(ringing.isFinishing());
        assertEquals(LinphoneCallLog.CallStatus.Missed, lc.getCallLogs()[0].getStatus());
        assertEquals("1 missed call", shadowOf(shadowOf(nm()).getNotification(Zing.MISSED_NOTIF_ID)).getContentTitle().toString());
    }

    @Test
    public void outgoingFromContactScreen() throws Exception {
        MainActivity main = startMain();
        ContentResolver cr = main.getContentResolver();
        // Builds a contact in the provider: a raw contact, then a name row and a phone row that
        // share one ContentValues.
        long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.Data.DATA1, "Alice");
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        // Reusing v keeps RAW_CONTACT_ID; only MIMETYPE and DATA1 are overwritten for the phone
        // row.
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.Data.DATA1, "+1 555 010 0002");
        cr.insert(ContactsContract.Data.CONTENT_URI, v);

        // Opens the screen of the raw contact just inserted, whose call button dials the stored
        // phone.
        main.displayContact(new Contact(null, raw, "Alice"), false, false);
        idle();
        main.findViewById(R.id.contactCall).performClick();
        idle();
        LinphoneCall call = GappManager.getLc().getCalls()[0];
        // The dialed "+1 555 010 0002" is reduced to digits and sent as user name
        // "OUT15550100002", with the contact's name as the display name.
        assertEquals("OUT15550100002", call.getRemoteAddress().getUserName());
        assertEquals("Alice", call.getRemoteAddress().getDisplayName());
        open(InCallActivity.class);
    }

    @Test
    public void historyRowOpensDetailWhoseButtonsWork() throws Exception {
        MainActivity main = startMain();
        // A call with no display name, hung up by the far end before any answer, leaves one missed
        // entry in the history.
        RemoteSide.incomingCall(BOB, null, false);
        idle();
        RemoteSide.hangUp();
        idle();

        main.findViewById(R.id.main_history).performClick();
        idle();
        ListView list = main.findViewById(R.id.historyList);
        assertEquals(1, list.getAdapter().getCount());
        // The row comes straight from the adapter and is passed to performItemClick, which runs
        // the list's item click listener.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Missed call", ((TextView) row.findViewById(R.id.historyDirection)).getText().toString());
        list.performItemClick(row, 0, 0);
        idle();
        assertEquals(BOB, ((TextView) main.findViewById(R.id.contactName)).getText().toString());
        assertEquals(BOB, ((TextView) main.findViewById(R.id.contactAddress)).getText().toString());
        assertEquals("Missed call", ((TextView) main.findViewById(R.id.callDirection)).getText().toString());
        // A number that matches no contact shows the add-to-contacts row.
        assertEquals(View.VISIBLE, main.findViewById(R.id.addContactRow).getVisibility());

        main.findViewById(R.id.dialBack).performClick();
        idle();
        assertEquals(BOB, GappManager.getLc().getCalls()[0].getRemoteAddress().getUserName());
        open(InCallActivity.class);

        // Registers an activity for INSERT_OR_EDIT of a contact item, so the app's add-to-contacts
        // intent resolves.
        ComponentName editor = new ComponentName("com.android.contacts", "Editor");
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSERT_OR_EDIT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(editor);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(editor, filter);
        main.findViewById(R.id.addToContacts).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The editor intent carries the number as the insert phone extra.
        assertEquals(BOB, edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        main.findViewById(R.id.chat).performClick();
        idle();
        ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The chat button opens the chat whose SIP URI contains the number.
        assertTrue(chat.getSipUri().contains(BOB));
    }

    @Test
    public void channelAudioStartsTurnsSpeakerOnAndStopsInTheChat() throws Exception {
        MainActivity main = startMain();
        // A chat with CHANNEWS hides the call button, and its audio control places a call to that
        // name.
        ChatFragment chat = openChat(main, "CHANNEWS");
        View control = chat.getView().findViewById(R.id.audioChanControl);
        View speaker = chat.getView().findViewById(R.id.audioChanSpeaker);
        assertEquals(View.GONE, chat.getView().findViewById(R.id.call).getVisibility());
        control.performClick();
        idle();
        LinphoneCore lc = GappManager.getLc();
        assertEquals("CHANNEWS", lc.getCalls()[0].getRemoteAddress().getUserName());
        // The control icon follows the call: progress while ringing, stop once streaming, play
        // after it ends.
        assertEquals(R.drawable.chat_mic_progress, icon(control));
        RemoteSide.answer();
        idle();
        assertEquals(R.drawable.chat_mic_stop, icon(control));

        speaker.performClick();
        assertTrue(lc.isSpeakerEnabled());
        assertEquals(R.drawable.speaker_circle_on, icon(speaker));
        // Stopping ends the call and turns the speaker off again, and no call screen is started
        // for channel audio.
        control.performClick();
        idle();
        assertEquals(0, lc.getCallsNb());
        assertEquals(R.drawable.chat_mic_play, icon(control));
        assertFalse(lc.isSpeakerEnabled());
        assertNull(started(InCallActivity.class));
    }
}
