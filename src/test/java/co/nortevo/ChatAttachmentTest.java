package co.nortevo;

import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.RemoteSide;
import co.nortevo.ui.CropImageActivity;

@Config(qualifiers = "h1600dp")
public class ChatAttachmentTest extends ChatTest {
    @Test
    public void galleryPictureWithCaption() throws Exception {
        MainActivity main = startMain();
        RemoteSide.message(BOB, "hi");
        idle();
        ChatFragment chat = open(main, 0);
        File png = new File(main.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        v(chat, R.id.sendPicture).performClick();
        assertEquals(VISIBLE, v(chat, R.id.attachLayout).getVisibility());
        v(chat, R.id.attachGallery).performClick();
        ShadowActivity sa = shadowOf(main);
        Intent pick = sa.getNextStartedActivityForResult().intent;
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        Intent crop = sa.getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ((EditText) cropper.findViewById(R.id.crop_caption)).setText("Look");
        cropper.findViewById(R.id.crop_ok).performClick();
        sa.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        idle();
        LinphoneChatMessage sent = room(BOB).getHistory(1)[0];
        assertEquals("Look", sent.getText());
        assertEquals(LinphoneChatMessage.State.FileUploadProgress, sent.getState());
        ListView msgs = v(chat, R.id.chatMessageList);
        assertEquals(VISIBLE, last(msgs).findViewById(R.id.uploadLayout).getVisibility());
        runServices();
        assertTrue(sent.getExternalBodyUrl().matches("https://localhost:18443/file\\?size=\\d+&name=\\d+\\.png"));
        assertEquals(VISIBLE, last(msgs).findViewById(R.id.status).getVisibility());
        assertEquals("Look", text(last(msgs), R.id.message));
        last(msgs).findViewById(R.id.image).performClick();
        Intent view = shadowOf(Zing.getInstance()).getNextStartedActivity();
        assertEquals("image/*", view.getType());

        // A video from the camera; the compose bar comes back after it.
        shadowOf(Zing.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        v(chat, R.id.sendPicture).performClick();
        v(chat, R.id.attachCameraVideo).performClick();
        Intent capture = sa.getNextStartedActivityForResult().intent;
        File video = main.getExternalCacheDir().listFiles((d, n) -> n.endsWith(".mp4"))[0];
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[5000]);
        }
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        sa.receiveResult(capture, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(VISIBLE, v(chat, R.id.messageLayout).getVisibility());
        runServices();
        assertTrue(room(BOB).getHistory(1)[0].getExternalBodyUrl().matches(".*size=5000&name=\\d+\\.mp4"));
        msgs.setSelection(msgs.getCount() - 1);
        idle();
        last(msgs).findViewById(R.id.image).performClick();
        assertEquals("video/mp4", shadowOf(Zing.getInstance()).getNextStartedActivity().getType());
    }

    @Test
    public void voiceNoteAndReceivedFileDownloadAndCancel() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = startMain();
        RemoteSide.message(BOB, "hi");
        idle();
        ChatFragment chat = open(main, 0);
        v(chat, R.id.sendMessage).performClick();
        assertEquals(VISIBLE, v(chat, R.id.recordingLayout).getVisibility());
        v(chat, R.id.recControl).performClick();
        v(chat, R.id.recControl).performClick();
        idle();
        assertEquals(1000, ((SeekBar) v(chat, R.id.playbackSeekbar)).getMax());
        v(chat, R.id.sendRecording).performClick();
        assertEquals(VISIBLE, v(chat, R.id.messageLayout).getVisibility());
        LinphoneChatMessage note = room(BOB).getHistory(1)[0];
        Files.write(new File(note.getAppData()).toPath(), new byte[3000]);
        runServices();
        String url = note.getExternalBodyUrl();
        assertTrue(url.matches(".*size=3000&name=\\d+\\.aac&type=audiochat"));

        RemoteSide.message(BOB, null, null, null, 0, url);
        RemoteSide.message(BOB, null, null, null, 0, url);
        idle();
        ListView msgs = v(chat, R.id.chatMessageList);
        msgs.setSelection(msgs.getCount() - 1);
        idle();
        View received = msgs.getChildAt(msgs.getChildCount() - 2);
        assertEquals("3K", text(received, R.id.info));
        received.findViewById(R.id.download).performClick();
        runServices();
        LinphoneChatMessage got = room(BOB).getHistory(2)[0];
        assertEquals(LinphoneChatMessage.State.Delivered, got.getState());
        assertTrue(new File(got.getAppData()).length() == 3000);
        assertEquals(VISIBLE, msgs.getChildAt(msgs.getChildCount() - 2).findViewById(R.id.audioLayout).getVisibility());

        View other = last(msgs);
        other.findViewById(R.id.download).performClick();
        startServices();
        assertEquals(VISIBLE, other.findViewById(R.id.uploadLayout).getVisibility());
        other.findViewById(R.id.cancelUpload).performClick();
        runServices();
        assertEquals(LinphoneChatMessage.State.FileDownloadCanceled, room(BOB).getHistory(1)[0].getState());
        assertNull(room(BOB).getHistory(1)[0].getAppData());
    }
}
