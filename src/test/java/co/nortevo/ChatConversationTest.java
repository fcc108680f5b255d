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
import org.robolectric.annotation.Config;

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
        assertTrue(shown(main) instanceof ContactsMultiSelectFragment);
        Bundle args = shown(main).getArguments();
        assertEquals(room.getPeerAddress().asStringUriOnly(), args.getString("room"));
        assertEquals(forwarded, args.getInt("message"));
    }

    @Test
    public void draftTypingHeaderAndChannelComment() throws Exception {
        MainActivity main = startMain();
        RemoteSide.message(BOB, "hi");
        idle();
        ChatFragment chat = open(main, 0);
        ((EditText) v(chat, R.id.message)).setText("draft text");
        v(chat, R.id.back).performClick();
        idle();
        assertEquals("draft text", GappManager.getLc().getDraft(BOB));
        chat = open(main, 0);
        assertEquals("draft text", ((EditText) v(chat, R.id.message)).getText().toString());

        RemoteSide.presence(BOB, null, "750", null, null, null);
        RemoteSide.composing(BOB, null, true);
        idle();
        assertEquals(main.getString(R.string.typing), text(chat.getView(), R.id.chatInfo));
        RemoteSide.composing(BOB, null, false);
        RemoteSide.presence(BOB, null, "750", null, null, null);
        idle();
        assertEquals("online", text(chat.getView(), R.id.chatInfo));
        assertEquals(VISIBLE, v(chat, R.id.lastms).getVisibility());
        RemoteSide.presence(BOB, "7200", "750", null, null, null);
        idle();
        assertEquals("last seen 2 hours ago", text(chat.getView(), R.id.chatInfo));
        RemoteSide.presence(BOB, "7200", "750", null, null, "At work");
        idle();
        assertEquals("At work", text(chat.getView(), R.id.chatInfo));

        // A channel: read-only until a post is picked for a comment; its HTML is shown as text.
        RemoteSide.message("CHANNEWS", "Zing%20News", null, "<b>Headline</b>", 0, null);
        RemoteSide.message("CHANNEWS", "Zing%20News", null, "Second", 0, null);
        v(chat, R.id.back).performClick();
        idle();
        chat = open(main, 0);
        ListView msgs = v(chat, R.id.chatMessageList);
        EditText message = v(chat, R.id.message);
        assertFalse(message.isEnabled());
        assertEquals("Headline", text(msgs.getChildAt(0), R.id.message));
        msgs.performItemClick(msgs.getChildAt(0), 0, msgs.getItemIdAtPosition(0));
        v(chat, R.id.selectedReply).performClick();
        assertTrue(message.isEnabled());
        message.setText("Nice");
        v(chat, R.id.sendMessage).performClick();
        LinphoneChatMessage comment = room("CHANNEWS").getHistory(1)[0];
        assertEquals(2048L, comment.getMsgType());
        assertEquals(msgs.getItemIdAtPosition(0), comment.getReMessage());

        msgs.performItemClick(msgs.getChildAt(0), 0, msgs.getItemIdAtPosition(0));
        msgs.performItemClick(msgs.getChildAt(1), 1, msgs.getItemIdAtPosition(1));
        v(chat, R.id.selectedForward).performClick();
        idle();
        Bundle args = shown(main).getArguments();
        assertArrayEquals(new long[]{msgs.getItemIdAtPosition(0), msgs.getItemIdAtPosition(1)}, args.getLongArray("messageIds"));
    }

    @Test
    @Config(qualifiers = "land")
    public void keyboardClosingShowsHeaderAndGameBoardAgain() throws Exception {
        MainActivity main = startMain();
        main.createNewGame(BOB);
        idle();
        ChatFragment chat = chat(main);
        chat.showKeyboardVisibleMode();
        assertEquals(GONE, v(chat, R.id.header).getVisibility());
        assertEquals(GONE, v(chat, R.id.gameBoard).getVisibility());
        chat.hideKeyboardVisibleMode();
        assertEquals(VISIBLE, v(chat, R.id.header).getVisibility());
        assertEquals(VISIBLE, v(chat, R.id.gameBoard).getVisibility());
    }
}
