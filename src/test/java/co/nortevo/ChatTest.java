/*
 * Robolectric tests that drive MainActivity and its ChatFragment through whole chat flows: paging
 * and trimming history, drafts and the presence header, channel comments and forwards, gallery,
 * camera and voice attachments, received files, stickers and emoji, special incoming message
 * types, delivery receipts and upload retries. Each test brings up a main activity, feeds traffic
 * with inherited helpers such as message, presence and imdn, pumps the main looper with idle(),
 * then checks views or the chat rooms kept by the core from GappManager.getLc(). The fields main
 * and chat are shared by every helper here, so a test must set them, through startMain and open or
 * by assignment, before calling v, click, send, check or lastRow. File transfers only happen when
 * runServices or startServices builds GappService instances from the start intents the app queued.
 */
package co.nortevo;

import static co.nortevo.R.id.*;
import static co.nortevo.core.LinphoneChatMessage.State.*;
import static co.nortevo.core.RemoteSide.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneChatRoom;
import co.nortevo.core.LinphoneCore;
import co.nortevo.ui.CropImageActivity;

/** The chat jobs from the chat list; the engine's remote side and the server stand-in are the other ends. */
public class ChatTest extends AppTest {
    /**
     * Peer of the default conversation; room() turns it into a SIP address, and open(text) puts a
     * message from it first so the chat list has a row.
     */
    static final String BOB = "15550100001";
    /**
     * Activity under test; startMain, open(text) or a controller replace it, and the view helpers
     * look things up through it.
     */
    MainActivity main;
    /**
     * Fragment currently shown in fragmentContainer, set by open or by hand; v() and text(int)
     * read its view, so it must belong to main.
     */
    ChatFragment chat;

    /**
     * History paging, then reply, copy and delete on the oldest row, counted as 45 received plus
     * one reply, minus m1, minus two checked rows, which leaves 43.
     */
    @Test
    public void historyReplyCopyDelete() throws Exception {
        main = startMain();
        // Every third message has two lines, so rows of other heights stand next to each other.
        for (int i = 1; i <= 45; i++) message(BOB, "m" + i + (i % 3 == 0 ? "\n." : ""));
        open();
        ListView msgs = v(chatMessageList);
        // Only the newest page is bound on opening.
        assertEquals(20, msgs.getCount());
        // Opening has already marked at least part of the 45 as read.
        assertTrue(room(BOB).getUnreadMessagesCount() < 45);
        // A refresh pulls in an older page, growing the list from 20 to 41 rows.
        chat.onRefresh();
        assertEquals(41, msgs.getCount());
        idle();
        // The up control loads the rest, so all 45 rows are present.
        click(goUp);
        assertEquals(45, msgs.getCount());
        sizesAsMeasured();
        // With the whole history loaded and the list at its top, child 0 is m1, and its item id is
        // what the reply must point back to.
        View m1 = msgs.getChildAt(0).findViewById(message);
        int id = (int) msgs.getItemIdAtPosition(0);
        menu(m1, R.string.reply);
        assertEquals("m1", text(replyMessage));
        send("hello");
        // The sent reply stores the quoted row's id as its reMessage.
        assertEquals(id, last(BOB).getReMessage());
        until(() -> last(BOB).getState() == Delivered);
        menu(m1, R.string.copy_text);
        assertEquals("m1", main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // Deleting one message, or several, keeps the conversation in the chat list.
        menu(m1, R.string.delete);
        // A storage id of 0 means the message is no longer in storage.
        assertEquals(0, GappManager.getLc().getMessage(id).getStorageId());
        sizesAsMeasured();
        ListView list = main.findViewById(main_chat_list);
        assertEquals(1, list.getCount());
        // Two rows are ticked, and the selection bar counts them.
        check(0, 1);
        assertEquals("2", text(selectedRow));
        click(selectedDelete);
        // 46 messages minus m1 minus the two checked rows gives 43.
        assertEquals(43, msgs.getCount());
        assertEquals(1, list.getCount());
    }

    /**
     * Draft kept on leaving, the header following presence and composing events, then a channel
     * conversation with comments, replies and forwarding.
     */
    @Test
    public void draftTypingHeaderCommentForward() throws Exception {
        open("hi");
        ((EditText) v(message)).setText("draft");
        click(back);
        // Going back stores the field's text in the core as BOB's draft, and reopening puts it
        // back.
        assertEquals("draft", GappManager.getLc().getDraft(BOB));
        open();
        assertEquals("draft", text(message));
        presence(BOB, null, "750", null, null, null);
        // While BOB is composing, the header shows the typing string instead of presence.
        composing(BOB, null, true);
        idle();
        assertEquals(main.getString(R.string.typing), text(chatInfo));
        composing(BOB, null, false);
        presence(BOB, null, "750", null, null, null);
        idle();
        // When composing stops, the header falls back to presence, and the last-seen view is shown
        // with it.
        assertEquals("online", text(chatInfo));
        assertTrue(v(lastms).isShown());
        presence(BOB, "7200", "750", null, null, "At work");
        idle();
        // A presence carrying a status text shows that text in the header.
        assertEquals("At work", text(chatInfo));

        // A channel: HTML posts, read-only until one is picked for a comment.
        message("CHANNEWS", null, null, "<b>Headline</b>", 0, null);
        message("CHANNEWS", "Second");
        click(back);
        open();
        ListView msgs = v(chatMessageList);
        // The compose field starts disabled in a channel.
        assertFalse(v(message).isEnabled());
        assertEquals("Headline", text(msgs.getChildAt(0), message));
        menu(msgs.getChildAt(1).findViewById(message), R.string.comment);
        assertTrue(v(message).isEnabled());
        send("Also");
        // The comment points at row 1, the post it was picked on.
        assertEquals(msgs.getItemIdAtPosition(1), last("CHANNEWS").getReMessage());
        // A reply made from the selection bar on row 0 is another path to the same kind of link.
        check(0);
        click(selectedReply);
        send("Nice");
        // The message type is checked against the value 2048 as written.
        assertEquals(2048L, last("CHANNEWS").getMsgType());
        assertEquals(msgs.getItemIdAtPosition(0), last("CHANNEWS").getReMessage());
        check(0, 1);
        click(selectedForward);
        // Forwarding opens the contact picker, with the checked ids passed in row order under
        // messageIds.
        assertTrue(shown() instanceof ContactsMultiSelectFragment);
        assertArrayEquals(new long[]{msgs.getItemIdAtPosition(0), msgs.getItemIdAtPosition(1)},
                shown().getArguments().getLongArray("messageIds"));
    }

    /**
     * In landscape, showing the keyboard mode hides the game board, and hiding it must bring back
     * both header and board.
     */
    @Test
    @Config(qualifiers = "land")
    public void keyboardClosingShowsGameBoardAgain() throws Exception {
        main = startMain();
        // createNewGame opens BOB's chat itself, so chat is read from the fragment container, not
        // set by open.
        main.createNewGame(BOB);
        idle();
        chat = (ChatFragment) shown();
        chat.showKeyboardVisibleMode();
        assertFalse(v(gameBoard).isShown());
        chat.hideKeyboardVisibleMode();
        assertTrue(v(header).isShown());
        assertTrue(v(gameBoard).isShown());
    }

    /**
     * A gallery picture goes through the cropper with a caption and is uploaded, then two camera
     * videos and a received document are shown and opened.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void galleryPictureWithCaptionAndCameraVideo() throws Exception {
        open("hi");
        File png = new File(main.getCacheDir(), "pic.png");
        // A 64×48 PNG in the cache is what the gallery pick hands back.
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        click(sendPicture);
        click(attachGallery);
        ShadowActivity sa = shadowOf(main);
        // The gallery request is answered with the file's URI, after which the app starts the
        // cropper for a result.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent crop = sa.getNextStartedActivityForResult().intent;
        // The cropper is built from the very intent the app started, so it sees the app's extras.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ((EditText) cropper.findViewById(crop_caption)).setText("Look");
        cropper.findViewById(crop_ok).performClick();
        // The cropper's result goes back to the app under the same request, as the system would
        // return it.
        sa.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // Before services run, the row shows its upload layout.
        assertTrue(lastRow().findViewById(uploadLayout).isShown());
        runServices();
        // Delivered comes after the upload's InProgress, however the two are ordered.
        until(() -> last(BOB).getState() == Delivered);
        assertEquals("Look", last(BOB).getText());
        // The body URL carries the file size and a numeric file name with the .png extension.
        assertTrue(last(BOB).getExternalBodyUrl().matches("https://localhost:18443/file\\?size=\\d+&name=\\d+\\.png"));
        lastRow().findViewById(image).performClick();
        assertEquals("image/*", shadowOf(Zing.getInstance()).getNextStartedActivity().getType());

        // A camera video; the compose bar comes back after it.
        shadowOf(Zing.getInstance()).grantPermissions(android.Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        // A resolver entry for video capture makes a camera activity available to the app.
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        click(sendPicture);
        click(attachCameraVideo);
        // The app made an empty .mp4 in the external cache before starting capture; the test gives
        // it 5000 bytes and a frame at time 0 to read.
        File video = main.getExternalCacheDir().listFiles((d, n) -> n.endsWith(".mp4"))[0];
        Files.write(video.toPath(), new byte[5000]);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, bitmap());
        // An empty result intent: the app uses the file it created itself.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(v(messageLayout).isShown());

        // One with no frame to read shows a placeholder; a received document opens in any viewer.
        click(sendPicture);
        click(attachCameraVideo);
        // No frame is registered for this second video.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertNotNull(((ImageView) lastRow().findViewById(image)).getDrawable());
        File doc = new File(main.getExternalCacheDir(), "doc.pdf");
        Files.write(doc.toPath(), new byte[100]);
        message(BOB, null, null, null, 0, "https://localhost:18443/file?size=100&name=doc.pdf").setAppData(doc.getPath());
        lastRow().findViewById(image).performClick();
        assertEquals("*/*", shadowOf(Zing.getInstance()).getNextStartedActivity().getType());
    }

    /**
     * Recording, playing and sending a voice note, downloading and cancelling received copies, odd
     * size parameters, and releasing the recorder on leaving.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void voiceNoteAndReceivedFiles() throws Exception {
        // Every media source reports a length of 1000, so the seekbar maximum is expected to be
        // 1000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        open("hi");
        // With the text field empty, sendMessage starts a recording here, as the last step of this
        // test also depends on.
        click(sendMessage);
        click(recControl);
        click(recControl);
        assertEquals(1000, ((SeekBar) v(playbackSeekbar)).getMax());
        // Once the clip has played, nothing of its progress stays queued.
        idle();
        // Two idles let the playback progress updates run out.
        idle();
        assertFalse(queued("ChatFragment"));
        click(sendRecording);
        LinphoneChatMessage note = last(BOB);
        // Its file is not there yet: the player can't open it and the control stays on play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(note.getAppData()), new IOException("no file"));
        TextView play = lastRow().findViewById(recControl);
        play.performClick();
        assertEquals(R.drawable.chat_mic_play, shadowOf(play.getBackground()).getCreatedFromResId());
        // Writing 3000 bytes lets the upload go through, which the URL's size=3000 then reflects.
        Files.write(new File(note.getAppData()).toPath(), new byte[3000]);
        runServices();
        until(() -> note.getState() == Delivered);
        String url = note.getExternalBodyUrl();
        assertTrue(url.matches(".*size=3000&name=\\d+\\.aac&type=audiochat"));

        // Received twice: downloaded once, cancelled once.
        message(BOB, null, null, null, 0, url);
        message(BOB, null, null, null, 0, url);
        // other is the newest row; received is the row just above it.
        View other = lastRow();
        ListView msgs = v(chatMessageList);
        View received = msgs.getChildAt(msgs.getChildCount() - 2);
        // The size parameter of 3000 bytes is shown as 3K.
        assertEquals("3K", text(received, info));
        received.findViewById(download).performClick();
        runServices();
        // getHistory(2)[0] is the older of the two newest messages, the one whose download was
        // clicked.
        LinphoneChatMessage got = room(BOB).getHistory(2)[0];
        assertEquals(Delivered, got.getState());
        assertEquals(3000, new File(got.getAppData()).length());
        assertTrue(msgs.getChildAt(msgs.getChildCount() - 2).findViewById(audioLayout).isShown());
        msgs.getChildAt(msgs.getChildCount() - 2).findViewById(recControl).performClick();
        // Four idles let the clip's progress updates stop posting.
        for (int i = 0; i < 4; i++) idle();
        assertFalse(queued("BubbleChat"));
        other.findViewById(download).performClick();
        // Only starting the services, without waiting, leaves the download running so the cancel
        // lands mid-transfer.
        startServices();
        other.findViewById(cancelUpload).performClick();
        runServices();
        assertEquals(FileDownloadCanceled, last(BOB).getState());
        // A cancelled download leaves no local path behind.
        assertNull(last(BOB).getAppData());

        // Links whose size is empty, or with another parameter ending in size, are shown and downloaded.
        for (String odd : new String[]{url.replace("3000", ""), url.replace("?", "?thumbsize=&")}) {
            message(BOB, null, null, null, 0, odd);
            lastRow().findViewById(download).performClick();
            runServices();
            assertEquals(Delivered, last(BOB).getState());
        }

        // Leaving the chat while recording releases the recorder.
        click(sendMessage);
        // The private mediaRecorder field is read by reflection, so renaming it breaks this line.
        MediaRecorder recorder = ReflectionHelpers.getField(chat, "mediaRecorder");
        click(back);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    /**
     * A bundled sticker sent from the drawer, two received stickers that must be downloaded, and
     * emoji typed from the popup.
     */
    @Test
    public void stickerFromDrawerAndEmojiFromPopup() throws Exception {
        open("hi");
        main.findViewById(main_left_toggle).performClick();
        ExpandableListView drawer = main.getLeftDrawer();
        // Child 1 of group 0 in the drawer is the sticker whose URL carries group=0 and number=2,
        // drawn from sticker_0_2.
        drawer.getExpandableListAdapter().getChildView(0, 1, false, null, drawer).performClick();
        String stickers = main.getString(R.string.sticker_download_url);
        assertEquals(stickers + "?identity=" + ME + "&group=0&number=2&type=sticker", last(BOB).getExternalBodyUrl());
        assertEquals(R.drawable.sticker_0_2, shadowOf(((ImageView) lastRow().findViewById(image)).getDrawable()).getCreatedFromResId());
        // Ones the app does not bundle are downloaded, each group's to its own file.
        for (int group = 1; group <= 2; group++)
            message(BOB, null, null, null, 0, stickers + "?identity=" + BOB + "&group=" + group + "&number=1&type=sticker");
        // Called only to idle and scroll to the end, so the two new rows are laid out before
        // services run.
        lastRow();
        runServices();
        LinphoneChatMessage[] got = room(BOB).getHistory(2);
        assertEquals(Delivered, got[1].getState());
        // mismatch returns -1 only for identical contents, which two names for one file would also
        // give.
        assertNotEquals(-1, Files.mismatch(new File(got[0].getAppData()).toPath(), new File(got[1].getAppData()).toPath()));

        EditText text = v(message);
        text.setText("ab");
        // The cursor sits between a and b.
        text.setSelection(1);
        click(sendEmoji);
        // The soft keyboard opens over the lower part of the window.
        View decor = main.getWindow().getDecorView();
        decor.layout(0, 0, decor.getWidth(), decor.getHeight() + 800);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        LinearLayout content = (LinearLayout) popup.getContentView();
        ((GridView) content.getChildAt(1)).performItemClick(null, 0, 0);
        assertEquals("a\uD83D\uDE00b", text.getText().toString());
        // The first child of the popup deletes the whole pair, both UTF-16 units, leaving ab.
        content.getChildAt(0).performClick();
        assertEquals("ab", text.getText().toString());
    }

    /**
     * A sync request, a profile picture from a stranger, a group message with an encoded name, a
     * message arriving mid-load, and a member-left event.
     */
    @Test
    public void incomingSpecialTypes() throws Exception {
        main = startMain();
        LinphoneCore lc = GappManager.getLc();
        // Two members are added to CONF1001, which the header counts as 2 members.
        lc.confMemberAdd("CONF1001", "15550100002", ME, "2024-01-01 10:00:00");
        lc.confMemberAdd("CONF1001", "15550100003", ME, "2024-01-01 10:00:00");
        Account account = new Account(ME, main.getString(R.string.ACCOUNT_TYPE));
        String authority = main.getString(R.string.provider_authority);
        // The sync counter is read first, so the check below needs exactly one more request.
        int syncs = ShadowContentResolver.getStatus(account, authority, true).syncRequests;
        message(BOB, null, null, "sync", 0x43, null);
        // A profile picture from a sender who is no contact of the address book.
        message(BOB, null, null, null, 0x2403, "https://localhost:18443/picture?number=" + BOB + "&file=1700000001.JPG");
        message("CONF1001", "My%20Group", null, "hello all", 0, null);
        idle();
        assertEquals(syncs + 1, ShadowContentResolver.getStatus(account, authority).syncRequests);
        runServices();
        // The digits in the picture's file name become the value gappContactGetPhotoTS returns for
        // BOB.
        assertEquals(1700000001L, lc.gappContactGetPhotoTS(BOB));
        assertEquals(Delivered, last(BOB).getState());
        ListView list = main.findViewById(main_chat_list);
        // The sender name My%20Group is shown decoded as My Group.
        assertEquals("My Group", text(list.getAdapter().getView(0, null, list), main_row_name));
        // A message that lands while the group's chat loads, before its members are read.
        PausedExecutorService tasks = new PausedExecutorService();
        // A paused executor holds the chat's async tasks; runNext lets only the first run, so the
        // message below lands between tasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        open();
        tasks.runNext();
        message("CONF1001", "My%20Group", null, "hi", 0, null);
        idle();
        // Restoring the default executor before runAll keeps later tasks from queueing on the
        // paused one.
        ShadowPausedAsyncTask.overrideExecutor(null);
        tasks.runAll();
        idle();
        assertEquals("2 members", text(chatInfo));
        // The event names the member who left; the count drops from 2 to 1.
        message("CONF1001", "My%20Group", null, "left#15550100003#", 0x105, null);
        idle();
        idle();
        assertEquals("1 members", text(chatInfo));
        // The system row is drawn at the 15sp it is measured with, so none of it is cut.
        TextView left = lastRow().findViewById(message);
        // The expected size is 15sp converted with this display's metrics, within 0.01 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, left.getResources().getDisplayMetrics()), left.getTextSize(), 0.01);
    }

    /**
     * Delivery and seen receipts update the status icon, a failed voice upload is retried off a
     * service start, and the activity is destroyed during an upload.
     */
    @Test
    public void imdnStatesAndRetriedUpload() throws Exception {
        saveAccount();
        // A controller keeps the lifecycle reachable, so the test can pause, stop and destroy the
        // activity at the end.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        message(BOB, "hi");
        open();
        send("ping");
        until(() -> last(BOB).getState() == Delivered);
        String callId = last(BOB).getCallId();
        // Delivered then seen for the same call id; the icon must show the later state.
        imdn(BOB, callId, RemoteDelivered);
        imdn(BOB, callId, RemoteSeen);
        idle();
        ImageView icon = lastRow().findViewById(status);
        assertEquals(R.drawable.chat_message_remote_seen, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A voice note whose file is not there yet fails to upload, and is sent again later.
        click(sendMessage);
        click(sendRecording);
        runServices();
        LinphoneChatMessage note = last(BOB);
        // With no file written before runServices, the upload leaves no body URL.
        assertNull(note.getExternalBodyUrl());
        // The retry pass reads the core on the UI thread, as iterate() does.
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        // Every thread that calls getChatRooms on the core is recorded.
        watchCore((m, a) -> { if (m.getName().equals("getChatRooms")) threads.add(Thread.currentThread()); });
        Files.write(new File(note.getAppData()).toPath(), new byte[100]);
        // Up to 40 idles, stopping once the retry has queued a service start.
        for (int i = 0; i < 40 && shadowOf(main.getApplication()).peekNextStartedService() == null; i++) idle();
        runServices();
        assertNotNull(note.getExternalBodyUrl());
        // The set holds only the main looper's thread.
        assertEquals(Set.of(Looper.getMainLooper().getThread()), threads);
        // Leaving the app while an upload's progress is on its way to the screen.
        click(sendMessage);
        click(sendRecording);
        startServices();
        // The test passes if tearing down while progress is still being posted throws nothing.
        c.pause().stop().destroy();
        idle();
    }

    /** Opens the first chat of the chat list (after a message from BOB when given). */
    void open(String... text) throws Exception {
        // With text, a fresh main activity is started and BOB's message put first; without it, the
        // current main and its list are reused.
        if (text.length > 0) {
            main = startMain();
            message(BOB, text[0]);
        }
        idle();
        ListView list = main.findViewById(main_chat_list);
        // The row is built through the adapter instead of taken from the list, so the click works
        // even before the list has laid out children.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        chat = (ChatFragment) shown();
    }

    Fragment shown() {
        // Whatever fragment is in the container now, which need not be a ChatFragment.
        return main.getSupportFragmentManager().findFragmentById(fragmentContainer);
    }

    <T extends View> T v(int id) {
        // The cast is unchecked: the caller's declared type decides, and a wrong one fails as a
        // ClassCastException at the caller.
        return (T) chat.getView().findViewById(id);
    }

    void click(int id) throws Exception {
        v(id).performClick();
        // Idling afterwards runs the work the click posted before the caller checks anything.
        idle();
    }

    void send(String text) throws Exception {
        ((EditText) v(message)).setText(text);
        click(sendMessage);
    }

    /**
     * Rows are addressed by child index, which matches the list position only while the list is
     * scrolled to its top.
     */
    void check(int... rows) throws Exception {
        ListView msgs = v(chatMessageList);
        for (int i : rows) msgs.performItemClick(msgs.getChildAt(i), i, msgs.getItemIdAtPosition(i));
        idle();
    }

    /** Each row's bubble is as high as when the sizes are measured afresh (a refresh with no older page). */
    void sizesAsMeasured() {
        ListView msgs = v(chatMessageList);
        // Height from the layout params of each freshly built row's first child, the bubble, for
        // the given position.
        IntUnaryOperator height = i -> ((ViewGroup) msgs.getAdapter().getView(i, null, msgs)).getChildAt(0).getLayoutParams().height;
        int[] cached = IntStream.range(0, msgs.getCount()).map(height).toArray();
        chat.onRefresh();
        // assertArrayEquals also fails if the refresh changed the number of rows.
        assertArrayEquals(IntStream.range(0, msgs.getCount()).map(height).toArray(), cached);
    }

    /** Whether a runnable of this class waits in the main looper's queue. */
    static boolean queued(String className) {
        // The dump is the only view into pending messages here; each runnable shows up by its
        // class name.
        StringBuilder queue = new StringBuilder();
        Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
        // Matching the dot and the dollar sign catches inner and anonymous classes of that simple
        // name in any package.
        return queue.toString().contains("." + className + "$");
    }

    View lastRow() throws Exception {
        ListView msgs = v(chatMessageList);
        idle();
        // Selecting the last position scrolls it into view, so the last child is the newest row.
        msgs.setSelection(msgs.getCount() - 1);
        idle();
        // Idling before and after the scroll binds newly arrived rows first.
        return msgs.getChildAt(msgs.getChildCount() - 1);
    }

    static Bitmap bitmap() {
        // Fresh blank 64×48 bitmap for each call.
        return Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    }

    static LinphoneChatRoom room(String peer) {
        // Creates the room if none exists, so a wrong peer gives an empty room instead of an
        // error.
        return GappManager.getLc().getOrCreateChatRoom("sip:" + peer + "@server.example");
    }

    static LinphoneChatMessage last(String peer) {
        // An empty room makes getHistory(1) an empty array, and the index then throws.
        return room(peer).getHistory(1)[0];
    }

    String text(int id) {
        return text(chat.getView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Long-presses a view and picks the context menu item with this title. */
    static void menu(View view, int title) throws Exception {
        // The long click must open an AlertDialog; the latest dialog is taken as its menu.
        view.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (view.getContext().getString(title).equals(items.getAdapter().getItem(i).toString()))
                items.performItemClick(null, i, i);
        idle();
    }

    /**
     * Runs the GappService starts the app made, as the system would, until their transfers end,
     * which they do while the main looper waits with the engine's iterate() calls queued.
     */
    static void runServices() throws Exception {
        // Up to 100 waits of 100 ms, about 10 seconds, for fileSharings to empty; then two idles
        // deliver the results.
        startServices();
        for (int i = 0; i < 100 && !Zing.getInstance().fileSharings.isEmpty(); i++) Thread.sleep(100);
        idle();
        idle();
    }

    static void startServices() {
        Intent intent;
        // Each pass reads the next queued start, so services started by services are drained as
        // well.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            Robolectric.buildService(GappService.class, intent).create().startCommand(0, 1);
    }
}
