package co.nortevo;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneChatRoom;
import co.nortevo.core.RemoteSide;

public class ChatConversationTest extends ChatTest {
    @Test
    public void historyReplyCopyDeleteForward() throws Exception {
        MainActivity main = startMain();
        for (int i = 1; i <= 45; i++) RemoteSide.message(BOB, "m" + i);
        idle();
        ChatFragment chat = open(main, 0);
        ListView msgs = v(chat, R.id.chatMessageList);
        LinphoneChatRoom room = room(BOB);
        assertEquals(20, msgs.getCount());
        assertTrue(room.getUnreadMessagesCount() < 45);
        assertEquals("Chats (" + room.getUnreadMessagesCount() + ")", text(main.getWindow().getDecorView(), R.id.main_chats));
        chat.onRefresh();
        assertEquals(41, msgs.getCount());
        assertEquals(VISIBLE, v(chat, R.id.goUp).getVisibility());
        v(chat, R.id.goUp).performClick();
        idle();
        assertEquals(45, msgs.getCount());
        assertEquals("m1", ((LinphoneChatMessage) msgs.getItemAtPosition(0)).getText());

        View first = msgs.getChildAt(0).findViewById(R.id.message);
        int id = ((LinphoneChatMessage) msgs.getItemAtPosition(0)).getStorageId();
        menu(first, R.string.reply);
        assertEquals(VISIBLE, v(chat, R.id.replyLayout).getVisibility());
        assertEquals("m1", text(chat.getView(), R.id.replyMessage));
        EditText message = v(chat, R.id.message);
        message.setText("hello");
        v(chat, R.id.sendMessage).performClick();
        idle();
        LinphoneChatMessage sent = room.getHistory(1)[0];
        assertEquals("hello", sent.getText());
        assertEquals(id, sent.getReMessage());
        assertEquals(LinphoneChatMessage.State.Delivered, sent.getState());
        assertEquals("", message.getText().toString());

        menu(first, R.string.copy_text);
        ClipboardManager cb = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("m1", cb.getPrimaryClip().getItemAt(0).getText().toString());

        // Deleting one message keeps the conversation in the chat list.
        menu(first, R.string.delete);
        assertEquals(45, msgs.getCount());
        assertEquals(0, GappManager.getLc().getMessage(id).getStorageId());
        ListView list = main.findViewById(R.id.main_chat_list);
        assertEquals(1, list.getAdapter().getCount());

        // Multi-select: two rows checked, then deleted.
        msgs.performItemClick(msgs.getChildAt(0), 0, msgs.getItemIdAtPosition(0));
        msgs.performItemClick(msgs.getChildAt(1), 1, msgs.getItemIdAtPosition(1));
        assertEquals(VISIBLE, v(chat, R.id.selectedHeader).getVisibility());
        assertEquals(GONE, v(chat, R.id.mainHeader).getVisibility());
        assertEquals("2", text(chat.getView(), R.id.selectedRow));
        v(chat, R.id.selectedDelete).performClick();
        idle();
        assertEquals(43, msgs.getCount());
        assertEquals(1, list.getAdapter().getCount());

        long forwarded = msgs.getItemIdAtPosition(0);
        menu(msgs.getChildAt(0).findViewById(R.id.message), R.string.forward);
        Bundle args = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getArguments();
        assertEquals(room.getPeerAddress().asStringUriOnly(), args.getString("room"));
        assertEquals(forwarded, args.getInt("message"));
    }
}
