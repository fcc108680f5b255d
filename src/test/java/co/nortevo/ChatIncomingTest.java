package co.nortevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.RemoteSide;

public class ChatIncomingTest extends ChatTest {
    @Test
    public void specialTypes() throws Exception {
        MainActivity main = startMain();
        LinphoneCore lc = GappManager.getLc();
        lc.confMemberAdd("CONF1001", "15550100002", ME, "2024-01-01 10:00:00");
        lc.confMemberAdd("CONF1001", "15550100003", ME, "2024-01-01 10:00:00");
        Account account = new Account(ME, main.getString(R.string.ACCOUNT_TYPE));
        int syncs = ShadowContentResolver.getStatus(account, main.getString(R.string.provider_authority), true).syncRequests;
        RemoteSide.message(BOB, null, null, "sync", 0x43, null);
        // A profile picture from a sender who is no contact of the address book.
        RemoteSide.message(BOB, null, null, null, 0x2403, "https://localhost:18443/picture?number=" + BOB + "&file=1700000001.JPG");
        RemoteSide.message("CONF1001", "My%20Group", "sip:15550100002@server.example", "hello all", 0, null);
        idle();
        assertEquals(syncs + 1, ShadowContentResolver.getStatus(account, main.getString(R.string.provider_authority)).syncRequests);
        runServices();
        assertEquals(1700000001L, lc.gappContactGetPhotoTS(BOB));
        assertTrue(new File(Zing.profilePictureDirectory + "/" + BOB + "/1700000001.JPG").exists());
        assertEquals(LinphoneChatMessage.State.Delivered, room(BOB).getHistory(1)[0].getState());

        ListView list = main.findViewById(R.id.main_chat_list);
        assertEquals("My Group", text(list.getAdapter().getView(0, null, list), R.id.main_row_name));
        ChatFragment chat = open(main, 0);
        for (int i = 0; i < 5; i++) idle();
        assertEquals("2 members", text(chat.getView(), R.id.chatInfo));
        RemoteSide.message("CONF1001", "My%20Group", null, "left#15550100003#", 0x105, null);
        for (int i = 0; i < 5; i++) idle();
        assertEquals("1 members", text(chat.getView(), R.id.chatInfo));
    }

    @Test
    public void imdnAndRetry() throws Exception {
        MainActivity main = startMain();
        RemoteSide.message(BOB, "hi");
        idle();
        ChatFragment chat = open(main, 0);
        ((android.widget.EditText) v(chat, R.id.message)).setText("ping");
        v(chat, R.id.sendMessage).performClick();
        idle();
        ListView msgs = v(chat, R.id.chatMessageList);
        String callId = room(BOB).getHistory(1)[0].getCallId();
        RemoteSide.imdn(BOB, callId, LinphoneChatMessage.State.RemoteDelivered);
        idle();
        assertEquals(R.drawable.chat_message_remote_delivered, icon(last(msgs)));
        RemoteSide.imdn(BOB, callId, LinphoneChatMessage.State.RemoteSeen);
        idle();
        assertEquals(R.drawable.chat_message_remote_seen, icon(last(msgs)));

        // A voice note whose file is not there yet fails to upload, and is sent again later.
        v(chat, R.id.sendMessage).performClick();
        v(chat, R.id.sendRecording).performClick();
        runServices();
        LinphoneChatMessage note = room(BOB).getHistory(1)[0];
        assertNull(note.getExternalBodyUrl());
        java.nio.file.Files.write(new File(note.getAppData()).toPath(), new byte[100]);
        for (int i = 0; i < 40 && shadowOf(main.getApplication()).peekNextStartedService() == null; i++) idle();
        runServices();
        assertNotNull(note.getExternalBodyUrl());
    }

    static int icon(android.view.View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
    }
}
