package co.nortevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import co.nortevo.core.LinphoneChatRoom;

/** Helpers of the chat tests: open a chat from the chat list, menus, the transfer service. */
abstract class ChatTest extends AppTest {
    static final String BOB = "15550100001";

    static ChatFragment open(MainActivity main, int row) throws Exception {
        ListView list = main.findViewById(R.id.main_chat_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        idle();
        return chat(main);
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static ChatFragment chat(MainActivity main) {
        return (ChatFragment) shown(main);
    }

    static LinphoneChatRoom room(String peer) {
        return GappManager.getLc().getOrCreateChatRoom("sip:" + peer + "@server.example");
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T v(ChatFragment chat, int id) {
        return (T) chat.getView().findViewById(id);
    }

    static View last(ListView list) {
        return list.getChildAt(list.getChildCount() - 1);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Long-presses a view and picks the context menu item with this title. */
    static void menu(View view, int title) throws Exception {
        view.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String want = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < items.getCount(); i++)
            if (want.equals(items.getAdapter().getItem(i).toString()))
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        idle();
    }

    /** Runs the GappService starts the app made, as the system would, until their transfers end. */
    static void runServices() throws Exception {
        startServices();
        for (int i = 0; i < 100 && !Zing.getInstance().fileSharings.isEmpty(); i++)
            idle();
        idle();
        idle();
    }

    static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            Robolectric.buildService(GappService.class, intent).create().startCommand(0, 1);
    }
}
