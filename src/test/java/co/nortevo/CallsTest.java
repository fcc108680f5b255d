package co.nortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    private static ChatFragment openChat(MainActivity main, String peer) throws Exception {
        main.displayChat(peer);
        idle();
        return (ChatFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void outgoingFromChatShowsCallScreenUntilHangUp() throws Exception {
        MainActivity main = startMain();
        ChatFragment chat = openChat(main, BOB);
        View call = chat.getView().findViewById(R.id.call);
        Menu menu = new com.android.internal.view.menu.ContextMenuBuilder(main);
        chat.onCreateContextMenu((android.view.ContextMenu) menu, call, null);
        assertEquals(3, menu.size());
        assertEquals("Low bandwidth", menu.getItem(2).getTitle());
        chat.onContextItemSelected(menu.getItem(2));
        idle();

        LinphoneCore lc = GappManager.getLc();
        assertEquals(LinphoneCall.State.OutgoingRinging, lc.getCalls()[0].getState());
        InCallActivity incall = open(InCallActivity.class);
        assertEquals(BOB, ((TextView) incall.findViewById(R.id.incallName)).getText().toString());
        assertNotNull(shadowOf(nm()).getNotification(Zing.INCALL_NOTIF_ID));

        RemoteSide.answer();
        idle();
        assertEquals(LinphoneCall.State.StreamsRunning, lc.getCalls()[0].getState());
        call.performClick(); // a tap during the call brings the call screen back
        assertEquals(InCallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        incall.findViewById(R.id.incallSpeaker).performClick();
        assertTrue(lc.isSpeakerEnabled());
        incall.findViewById(R.id.incallHangUp).performClick();
        idle();
        assertEquals(0, lc.getCallsNb());
        assertTrue(incall.isFinishing());
        assertNull(shadowOf(nm()).getNotification(Zing.INCALL_NOTIF_ID));
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Opens the activity of cls that the app started last; the test's end destroys it. */
    private <T extends Activity> T open(Class<T> cls) throws Exception {
        destroy(true);
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) throw new AssertionError(cls.getSimpleName() + " not started");
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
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
        for (ActivityController<?> c : opened)
            if (!c.get().isDestroyed() && (c.get().isFinishing() || !finishedOnly))
                c.pause().stop().destroy();
    }

    /** The remote side calls: GappManager brings MainActivity up, which starts the ringing screen. */
    private IncomingCallActivity ring(boolean video) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_CONTACTS);
        RemoteSide.incomingCall(BOB, "Bob", video);
        idle();
        open(MainActivity.class);
        return open(IncomingCallActivity.class);
    }

    @Test
    public void incomingAcceptedGoesToCallScreenUntilRemoteHangsUp() throws Exception {
        saveAccount();
        IncomingCallActivity ringing = ring(false);
        assertEquals("+1 555-010-0001", ((TextView) ringing.findViewById(R.id.incoming_caller_name)).getText().toString());
        assertEquals("Bob", ((TextView) ringing.findViewById(R.id.incoming_caller_name_alt)).getText().toString());
        assertEquals(View.GONE, ringing.findViewById(R.id.acceptVideo).getVisibility());
        ringing.findViewById(R.id.acceptAudio).performClick();
        idle();
        LinphoneCore lc = GappManager.getLc();
        assertEquals(LinphoneCall.State.StreamsRunning, lc.getCalls()[0].getState());
        assertTrue(ringing.isFinishing());
        InCallActivity incall = open(InCallActivity.class);

        RemoteSide.hangUp();
        idle();
        assertEquals(0, lc.getCallsNb());
        assertTrue(incall.isFinishing());
        assertEquals(LinphoneCallLog.CallStatus.Success, lc.getCallLogs()[0].getStatus());
    }

    @Test
    public void videoOfferAcceptedWithVideo() throws Exception {
        saveAccount();
        IncomingCallActivity ringing = ring(true);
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
        assertNull(shadowOf(nm()).getNotification(Zing.MISSED_NOTIF_ID));

        ringing = ring(false);
        RemoteSide.hangUp();
        idle();
        assertTrue(ringing.isFinishing());
        assertEquals(LinphoneCallLog.CallStatus.Missed, lc.getCallLogs()[0].getStatus());
        assertEquals("1 missed call", shadowOf(shadowOf(nm()).getNotification(Zing.MISSED_NOTIF_ID)).getContentTitle().toString());
    }
}
