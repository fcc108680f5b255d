package co.nortevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import java.io.File;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;


import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.RemoteSide;

public class ChatStickerEmojiTest extends ChatTest {
    @Test
    public void stickerFromDrawerAndEmojiFromPopup() throws Exception {
        MainActivity main = startMain();
        RemoteSide.message(BOB, "hi");
        idle();
        ChatFragment chat = open(main, 0);
        main.findViewById(R.id.main_left_toggle).performClick();
        ExpandableListView drawer = main.getLeftDrawer();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        drawer.getExpandableListAdapter().getChildView(0, 1, false, null, drawer).performClick();
        idle();
        LinphoneChatMessage sticker = room(BOB).getHistory(1)[0];
        assertEquals(main.getString(R.string.sticker_download_url) + "?identity=" + ME + "&group=0&number=2&type=sticker",
                sticker.getExternalBodyUrl());
        ListView msgs = v(chat, R.id.chatMessageList);
        assertEquals(R.drawable.sticker_0_2, shadowOf(((ImageView) last(msgs).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        RemoteSide.message(BOB, null, null, null, 0, main.getString(R.string.sticker_download_url) + "?identity=" + BOB + "&group=1&number=1&type=sticker");
        idle();
        msgs.setSelection(msgs.getCount() - 1);
        idle();
        runServices();
        // A sticker not bundled is downloaded from the server and shown.
        LinphoneChatMessage got = room(BOB).getHistory(1)[0];
        assertEquals(LinphoneChatMessage.State.Delivered, got.getState());
        assertTrue(new File(got.getAppData()).exists());
        assertNotNull(((ImageView) last(msgs).findViewById(R.id.image)).getDrawable());

        EditText message = v(chat, R.id.message);
        message.setText("ab");
        message.setSelection(1);
        v(chat, R.id.sendEmoji).performClick();
        View decor = main.getWindow().getDecorView();
        decor.layout(0, 0, decor.getWidth(), decor.getHeight() + 800);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        LinearLayout content = (LinearLayout) popup.getContentView();
        GridView grid = (GridView) content.getChildAt(1);
        grid.performItemClick(null, 0, 0);
        assertEquals("a\uD83D\uDE00b", message.getText().toString());
        content.getChildAt(0).performClick();
        assertEquals("ab", message.getText().toString());
    }
}
