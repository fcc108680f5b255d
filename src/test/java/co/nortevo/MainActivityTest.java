/*
 * Checks that one incoming message adds a chat list row with its text and an unread count of 1,
 * and that it posts a notification. It also checks that clicking the row opens a ChatFragment for
 * that number.
 */
package co.nortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import co.nortevo.core.RemoteSide;

public class MainActivityTest extends AppTest {
    @Test
    public void incomingMessageShowsInChatListAndOpens() throws Exception {
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.main_chat_list);
        assertEquals(0, list.getAdapter().getCount());

        RemoteSide.message("15550100001", "Hello there");
        idle();

        assertEquals(1, list.getAdapter().getCount());
        // Measuring and then laying out gives the list a 480 by 800 size before its first row is
        // built.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Hello there", ((TextView) row.findViewById(R.id.main_row_message)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.main_row_unread)).getText().toString());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().size() > 0);

        list.performItemClick(row, 0, 0);
        idle();
        ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertNotNull(chat);
        // The fragment's SIP URI holds the sender's number, which shows that the click opened that
        // sender's chat.
        assertTrue(chat.getSipUri().contains("15550100001"));
    }
}
