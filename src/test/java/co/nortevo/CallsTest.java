package co.nortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import co.nortevo.core.LinphoneCall;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.RemoteSide;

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
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), started.getComponent().getClassName());
        InCallActivity incall = Robolectric.buildActivity(InCallActivity.class, started).setup().get();
        assertEquals(BOB, ((TextView) incall.findViewById(R.id.incallName)).getText().toString());
        assertNotNull(shadowOf(nm()).getNotification(Zing.INCALL_NOTIF_ID));

        RemoteSide.answer();
        idle();
        assertEquals(LinphoneCall.State.StreamsRunning, lc.getCalls()[0].getState());
        incall.findViewById(R.id.incallSpeaker).performClick();
        assertTrue(lc.isSpeakerEnabled());
        incall.findViewById(R.id.incallHangUp).performClick();
        idle();
        assertEquals(0, lc.getCallsNb());
        assertTrue(incall.isFinishing());
        assertNull(shadowOf(nm()).getNotification(Zing.INCALL_NOTIF_ID));
    }
}
