/*
 * Builds one chat bubble view from a LinphoneChatMessage. configure inflates a system, outgoing or
 * incoming layout, looks up its child views, and maps the message's text, reply reference, group
 * sender, attachment size and attachment into them; it then calls updateMessageState to set the
 * status and transfer views for the current state. A message with a local file (app data) goes to
 * SetAudio, SetImage, SetVideo or SetFile, while one with only a remote http URL gets a download
 * button or a bundled sticker. Audio uses one MediaPlayer held in a field: startPlayback creates
 * it, stopPlayback stops it, and ditchMediaPlayback releases it. configure also releases it before
 * rebinding, so a reused bubble does not keep the previous message's player. Later transfer
 * changes arrive through setState followed by updateMessageState, or through setProgress.
 */
package co.nortevo.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import co.nortevo.ChatFragment;
import co.nortevo.FileSharing;
import co.nortevo.GappManager;
import co.nortevo.GappUtils;
import co.nortevo.R;
import co.nortevo.Zing;
import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneCore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * RelativeLayout whose single child, once configure has run, is the inflated bubble layout held in
 * mainLayout. configure can be called again on the same instance to rebind it to another message.
 */
public class BubbleChat extends RelativeLayout {

    /**
     * Child views looked up from the inflated layout on each configure. These are public, so code
     * outside the class can reach them, and each is null when the inflated layout has no view with
     * that id.
     */
    public RelativeLayout audioLayout;
    public ProgressBar progressBar;
    public ProgressBar spinner;
    public Button downloadBtn;
    public RelativeLayout uploadLayout;
    public RelativeLayout tsLayout;
    public RelativeLayout replyLayout;
    EmojiconTextView msgView;
    TextView replyFrom;
    TextView replyMessage;
    ImageView replyImageView;
    TextView timeView;
    TextView infoView;
    TextView senderView;
    /**
     * Message body; null hides the text view in both the system and user branches.
     */
    String textMessage;
    /**
     * Fragment that registers the context menus of the views tagged with id.
     */
    ChatFragment chatFragment;
    private ImageView statusView;
    private ImageView imageView;
    private Context context;
    private LinearLayout mainLayout;
    /**
     * Storage id of the message. It becomes the view id when positive, the tag on views that carry
     * a context menu, and the key passed to fileSharingCancelMessage.
     */
    private int id;
    /**
     * Width passed to configure; it caps the width of a generated video thumbnail.
     */
    private int myWidth;
    /**
     * PLAY means the next tap on recControl starts audio, and STOP means the next tap stops and
     * releases it.
     */
    private ChatFragment.RecordingControls recControlState;
    private TextView recControl;
    /**
     * The bubble's only player, or null when none is held. The seekbar listener, the timer's UI
     * runnable and ditchMediaPlayback all test for null before using it.
     */
    private MediaPlayer mediaPlayer;
    private SeekBar playbackSeekbar;
    private Chronometer audioTimer;
    /**
     * Last known message state. setState changes it without touching the views until
     * updateMessageState runs.
     */
    private LinphoneChatMessage.State state;
    private LinphoneChatMessage nativeMessage;
    private ImageView cancelUpload;
    /**
     * Set in configure from the message. isExternal needs a URL starting with "http", and isConf
     * needs an incoming sender whose user name starts with CONF.
     */
    boolean isOutgoing;
    boolean isExternal;
    boolean isSystem;
    boolean isConf;
    /**
     * Storage id of the message being replied to; a value above zero turns on the reply preview.
     */
    int reId;
    /**
     * Sender address inside a group chat, shown as the sender name when isConf is set.
     */
    String xFrom;

    /**
     * The three framework constructors never call configure, so the child view fields stay null
     * until configure is called on the instance.
     */
    public BubbleChat(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    public BubbleChat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleChat(Context context) {
        super(context);
    }

    /**
     * Builds and binds in one step. A zero width with a zero height, or a null message, returns
     * before configure and leaves an empty view with no child.
     */
    @SuppressWarnings("deprecation")
    public BubbleChat(Context context, ChatFragment fragment, LinphoneChatMessage message, int wid, int hei, ViewGroup viewGroup) {

        super(context);
        if (wid == 0 && hei == 0) {
            return;
        }
        if (message == null) {
            return;
        }

        // The field is already null on a new object, so the ditchMediaPlayback call inside
        // configure finds nothing to release here.
        mediaPlayer = null;

        configure(context, fragment, message, wid, hei, viewGroup);
    }

    /**
     * Rebinds this bubble to message, rebuilding everything, so a second call replaces the prior
     * layout, player and listeners. wid and hei size the inner layout, while the bubble itself
     * takes MATCH_PARENT by WRAP_CONTENT list params so it fits an AbsListView row.
     */
    @SuppressWarnings("deprecation")
    public void configure(Context context, ChatFragment fragment, LinphoneChatMessage message, int wid, int hei, ViewGroup viewGroup) {
        LayoutParams params;
        AbsListView.LayoutParams listParams;

        // Removing the prior layout first keeps the bubble to a single child when a list reuses
        // it.
        if (mainLayout != null) {
            removeView(mainLayout);
        }

        // clean up previous mediaPlayer
        ditchMediaPlayback();

        chatFragment = fragment;
        nativeMessage = message;
        reId = message.getReMessage();
        textMessage = message.getText();
        state = message.getState();
        id = message.getStorageId();
        xFrom = message.getXFrom();

        String url = message.getExternalBodyUrl();
        String file = message.getAppData();

        // Upper-cased with Locale.US so the CONF and CHAN prefix tests below give the same result
        // whatever the device locale's casing rules are.
        String remoteSender = message.getFrom().getUserName().toUpperCase(Locale.US);
        this.context = context;
        myWidth = wid;
        // startsWith("http") also accepts https URLs, and a null URL makes the message
        // non-external.
        isExternal = url != null && url.startsWith("http");
        isOutgoing = message.isOutgoing();
        isSystem = message.isSystem();
        isConf = !isOutgoing && remoteSender.startsWith("CONF");

        boolean isGame = message.isGame();

        params = new LayoutParams(wid, hei);

        // System and game messages share the centered system layout. Other outgoing messages align
        // right and incoming ones align left.
        if (isSystem || isGame) {
            mainLayout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.chat_bubble_system, viewGroup, false);

            params.addRule(CENTER_IN_PARENT);
            Compatibility.setBackground(mainLayout, Compatibility.getDrawable(this.context, R.drawable.chat_bubble_system));
        } else if (isOutgoing) {
            mainLayout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.chat_bubble_outgoing, viewGroup, false);

            params.addRule(ALIGN_PARENT_RIGHT);

            // A sticker URL keeps the layout's own background, so the sticker is not drawn inside
            // a bubble; any other outgoing message gets the outgoing bubble drawable.
            if (url == null || GappUtils.getAttachmentType(url) != GappUtils.AttachmentType.Sticker) {
                Compatibility.setBackground(mainLayout, Compatibility.getDrawable(this.context, R.drawable.chat_bubble_outgoing));
            }
        } else {
            mainLayout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.chat_bubble_incoming, viewGroup, false);

            params.addRule(ALIGN_PARENT_LEFT);

            if (url == null || GappUtils.getAttachmentType(url) != GappUtils.AttachmentType.Sticker) {
                Compatibility.setBackground(mainLayout, Compatibility.getDrawable(this.context, R.drawable.chat_bubble_incoming));
            }
        }

        // setMargins takes pixels, so these gaps are not scaled for screen density.
        params.setMargins(10, 5, 10, 5);
        mainLayout.setLayoutParams(params);

        // keeps the child views of the bubble from taking focus
        mainLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // findViewById returns null for an id absent from the inflated layout, so which of these
        // views exist depends on which of the three layouts was chosen.
        progressBar = (ProgressBar) mainLayout.findViewById(R.id.progressbar);
        spinner = (ProgressBar) mainLayout.findViewById(R.id.spinner);
        uploadLayout = (RelativeLayout) mainLayout.findViewById(R.id.uploadLayout);
        tsLayout = (RelativeLayout) mainLayout.findViewById(R.id.tsLayout);
        audioLayout = (RelativeLayout) mainLayout.findViewById(R.id.audioLayout);
        audioTimer = (Chronometer) mainLayout.findViewById(R.id.audioTimer);
        recControl = (TextView) mainLayout.findViewById(R.id.recControl);
        playbackSeekbar = (SeekBar) mainLayout.findViewById(R.id.playbackSeekbar);
        msgView = (EmojiconTextView) mainLayout.findViewById(R.id.message);
        imageView = (ImageView) mainLayout.findViewById(R.id.image);
        cancelUpload = (ImageView) mainLayout.findViewById(R.id.cancelUpload);

        downloadBtn = (Button) mainLayout.findViewById(R.id.download);
        timeView = (TextView) mainLayout.findViewById(R.id.time);

        infoView = (TextView) mainLayout.findViewById(R.id.info);
        statusView = (ImageView) mainLayout.findViewById(R.id.status);
        senderView = (TextView) mainLayout.findViewById(R.id.sender);
        replyLayout = (RelativeLayout) mainLayout.findViewById(R.id.replyLayout);

        // The progress bar is inset by 24 pixels from the bubble width; a wid of 600 gives a bar
        // 576 wide. SetVideo uses the same inset for thumbnails.
        if (progressBar != null)
            progressBar.getLayoutParams().width = wid - 24;

        // Row params for the list that hosts the bubble, applied to this view near the end of
        // configure.
        listParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

        /*
         * Mapping operation (Message -> GUI)
         */
        if (isSystem || isGame) {

            msgView.setVisibility(View.VISIBLE);
            // ChatFragment measures system and game lines at 15sp.
            msgView.setTextSize(15);
            audioLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);

            // A local file becomes an image via SetImage. A remote URL only shows the image view,
            // plus progress views while a download is running. With neither, the image view is
            // hidden.
            if (file != null) {
                SetImage(file);
            } else if (isExternal) {

                if (state == LinphoneChatMessage.State.FileDownloadProgress) {

                    progressBar.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.VISIBLE);
                }
                imageView.setVisibility(View.VISIBLE);

            } else {

                imageView.setVisibility(View.GONE);
            }

            // Game text is converted by gameToReadable and centered. System text is converted by
            // systemToReadable and gets LinkMovementMethod so any link spans in it respond to
            // taps.
            if (textMessage == null) {

                msgView.setVisibility(View.GONE);
            } else {

                msgView.setVisibility(View.VISIBLE);
                if (isGame) {
                    msgView.setText(GappUtils.gameToReadable(context, nativeMessage));
                    msgView.setGravity(Gravity.CENTER);
                } else {
                    msgView.setText(GappUtils.systemToReadable(context, nativeMessage));
                    msgView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        } else {

            // User messages start with every transfer view hidden; updateMessageState later shows
            // the ones that fit the state.
            audioLayout.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.GONE);
            if (downloadBtn != null) {
                downloadBtn.setVisibility(View.GONE);
            }

            /*
             * Handle reply content
             */
            if (reId > 0) {

                // Reply preview. The replied-to message is fetched from the core by its storage
                // id. When the manager yields no core, the reply layout stays visible with nothing
                // filled in.
                replyFrom = (TextView) mainLayout.findViewById(R.id.replyFrom);
                replyMessage = (TextView) mainLayout.findViewById(R.id.replyMessage);
                replyImageView = (ImageView) mainLayout.findViewById(R.id.replyImage);
                replyLayout.setVisibility(View.VISIBLE);

                LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
                if (lc != null) {

                    LinphoneChatMessage msg = lc.getMessage(reId);
                    // A returned message with storage id 0 is shown as deleted rather than with
                    // its content.
                    if (msg.getStorageId() == 0) {
                        replyImageView.setVisibility(View.GONE);
                        replyMessage.setText(R.string.deleted_message);
                    } else {
                        /*
                         * Name of the person who sent the replied message
                         */
                        String rUrl = msg.getExternalBodyUrl();
                        String rFile = msg.getAppData();
                        String rXFrom = msg.getXFrom();
                        String rFrom;
                        // In a group the xFrom address names the sender; otherwise the name comes
                        // from the From address.
                        if (rXFrom == null) {
                            rFrom = GappUtils.getURIName(msg.getFrom().asStringUriOnly(), context);
                        } else {
                            rFrom = GappUtils.getURIName(rXFrom, context);
                        }
                        replyFrom.setText(rFrom);

                        GappUtils.AttachmentType type;
                        Bitmap bm;
                        Options options;

                        /*
                         * Content of the replied message in terms of text and image
                         */
                        if (rFile != null) {
                            // A local reply attachment picks its preview by type. Any other type
                            // leaves the image view visible with no content and the reply text
                            // unset.
                            type = GappUtils.getAttachmentType(rFile);

                            replyImageView.setVisibility(View.VISIBLE);

                            if (type == GappUtils.AttachmentType.GappAudioChat || type == GappUtils.AttachmentType.Audio) {

                                replyImageView.setBackgroundResource(R.drawable.voicemessageplaceholder);
                                replyMessage.setText(R.string.audio);

                            } else if (type == GappUtils.AttachmentType.Picture) {

                                // With inJustDecodeBounds set, the first decode only fills the
                                // outWidth and outHeight fields without allocating pixels. The
                                // sample size computed from them for a 32 by 32 target then
                                // shrinks the real decode.
                                options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(rFile, options);

                                options.inSampleSize = GappUtils.calculateInSampleSize(options, 32, 32);
                                options.inJustDecodeBounds = false;

                                bm = BitmapFactory.decodeFile(rFile, options);
                                replyImageView.setImageBitmap(bm);
                                replyMessage.setText(R.string.photo);

                            } else if (type == GappUtils.AttachmentType.Video) {

                                replyImageView.setBackgroundResource(R.drawable.videoplaceholder);
                                replyMessage.setText(R.string.video);
                            }

                        } else if (rUrl != null) {
                            // A remote-only reply attachment is never decoded. It gets a
                            // placeholder by type, falls back to the image placeholder, and always
                            // gets the "attachment" label.
                            type = GappUtils.getAttachmentType(rUrl);

                            replyImageView.setVisibility(View.VISIBLE);

                            if (type == GappUtils.AttachmentType.Picture) {
                                replyImageView.setBackgroundResource(R.drawable.imageplaceholder);
                            } else if (type == GappUtils.AttachmentType.Video) {
                                replyImageView.setBackgroundResource(R.drawable.videoplaceholder);
                            } else if (type == GappUtils.AttachmentType.GappAudioChat || type == GappUtils.AttachmentType.Audio) {
                                replyImageView.setBackgroundResource(R.drawable.voicemessageplaceholder);
                            } else {
                                replyImageView.setBackgroundResource(R.drawable.imageplaceholder);
                            }
                            replyMessage.setText(R.string.attachment);

                        } else {

                            // A plain-text reply hides the image and shows the replied text.
                            replyImageView.setVisibility(View.GONE);
                            replyMessage.setText(msg.getText());
                        }
                    }
                }
            } // reply attachment done

            /*
             * Group Chat way of distinguishing incoming messages
             */
            if (isConf) {

                // Group messages show who sent them, resolved from xFrom.
                senderView.setText(GappUtils.getURIName(xFrom, context));
                senderView.setVisibility(View.VISIBLE);
            }

            /*
             * Attached file size
             */
            if (isExternal && url != null && url.split("[?&]size=").length > 1) {

                String tmp[];
                tmp = url.split("[?&]size=");
                String sizeStr = tmp[1];
                tmp = sizeStr.split("&", 2);

                // A size that is empty or no number is not shown.
                try {
                    String size = GappUtils.sizeToString(Long.valueOf(tmp[0]));
                    infoView.setText(size);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            /*
             * External Attachment Handling
             */
            if (isExternal && url != null && file == null) {

                // A sticker URL carries group= and number= parameters; substring(6) and
                // substring(7) drop those prefixes. For "...&group=2&number=5" the drawable looked
                // up is sticker_2_5, and a missing parameter stays "0". If no such drawable field
                // exists, the attachment is downloaded instead.
                if (GappUtils.getAttachmentType(url) == GappUtils.AttachmentType.Sticker) {

                    imageView.setVisibility(View.VISIBLE);

                    String groupStr = "0";
                    String numberStr = "0";
                    String[] parts = url.split("&");

                    for (String part : parts) {
                        if (part.startsWith("group")) {
                            groupStr = part.substring(6);
                        }
                        if (part.startsWith("number")) {

                            numberStr = part.substring(7);
                        }
                    }

                    try {
                        Field field = R.drawable.class.getDeclaredField("sticker_" + groupStr + "_" + numberStr);
                        // The R.drawable fields are static, so getInt ignores its argument and
                        // returns the resource id.
                        imageView.setImageResource(field.getInt(field));
                    } catch (Exception e) {

                        GappManager.downloadAttachment(nativeMessage, Zing.getInstance());
                    }

                } else {

                    // While a download runs, only the spinner shows. Otherwise a download button
                    // shows, with a placeholder matching the attachment type.
                    if (state == LinphoneChatMessage.State.FileDownloadProgress) {

                        downloadBtn.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);
                        tsLayout.setVisibility(View.GONE);
                        spinner.setVisibility(View.VISIBLE);

                    } else {

                        GappUtils.AttachmentType type = GappUtils.getAttachmentType(url);
                        if (type == GappUtils.AttachmentType.Picture) {
                            downloadBtn.setBackgroundResource(R.drawable.imageplaceholder);
                        } else if (type == GappUtils.AttachmentType.Video) {
                            downloadBtn.setBackgroundResource(R.drawable.videoplaceholder);
                        } else if (type == GappUtils.AttachmentType.GappAudioChat || type == GappUtils.AttachmentType.Audio) {
                            downloadBtn.setBackgroundResource(R.drawable.voicemessageplaceholder);
                        } else {
                            downloadBtn.setBackgroundResource(R.drawable.fileplaceholder);
                        }

                        imageView.setVisibility(View.GONE);
                        downloadBtn.setVisibility(View.VISIBLE);
                        // The tag carries the storage id so the fragment's context menu can tell
                        // which message was pressed.
                        downloadBtn.setTag(id);

                        fragment.registerForContextMenu(downloadBtn);
                        // Wires both the download button and the cancel control in the transfer
                        // row.
                        setDownloadButtonListener();
                    }
                }

                /*
                 * Internal Attachment Handling
                 */
            } else if (file != null) {

                // A local file is dispatched by attachment type; anything not audio, picture or
                // video is shown as a generic file.
                GappUtils.AttachmentType type = GappUtils.getAttachmentType(file);

                if (type == GappUtils.AttachmentType.GappAudioChat || type == GappUtils.AttachmentType.Audio) {

                    audioLayout.setVisibility(View.VISIBLE);
                    SetAudio(file);

                } else if (type == GappUtils.AttachmentType.Picture) {

                    audioLayout.setVisibility(View.GONE);
                    SetImage(file);

                } else if (type == GappUtils.AttachmentType.Video) {

                    audioLayout.setVisibility(View.GONE);
                    SetVideo(file);

                } else {
                    audioLayout.setVisibility(View.GONE);
                    SetFile(file);
                }

            } else {

                // With no attachment, the image view is hidden so only text shows.
                imageView.setVisibility(View.GONE);
            }

            /*
             * Text message handling, works alone or with attachment
             */
            if (textMessage == null) {

                msgView.setVisibility(View.GONE);
            } else {

                msgView.setVisibility(View.VISIBLE);

                // Messages from senders whose name starts with CHAN are rendered as HTML; all
                // others are set as plain text.
                if (remoteSender.startsWith("CHAN")) {
                    msgView.setText(Compatibility.HtmlfromHtml(textMessage));
                } else {
                    msgView.setText(textMessage);
                }

                // Lets any link spans in the text respond to taps.
                msgView.setMovementMethod(LinkMovementMethod.getInstance());
                msgView.setTag(id);
                fragment.registerForContextMenu(msgView);
            }
        }
        /*
         * End of Mapping Operation
         */

        updateMessageState();

        // Bubble-level row params, as opposed to the inner params set on mainLayout.
        setLayoutParams(listParams);

        // An id of 0 or less leaves the view id unchanged rather than assigning an invalid one.
        if (id > 0) {
            setId(id);
        }

        long date = message.getTime();
        // The timestamp is written only when the layout has a time view and the message time is
        // positive.
        if (timeView != null && date > 0) {
            timeView.setText(GappUtils.timestampToHumanDate(this.context, date));
        }

        // The layout is attached only after every child has been set up.
        addView(mainLayout);
    }

    /**
     * Stores the state only; the caller must then call updateMessageState to refresh the views.
     */
    public void setState(LinphoneChatMessage.State state) {

        this.state = state;
    }

    /**
     * Maps state to the visibility of the timestamp row, the transfer row, the status icon and the
     * spinner. A state not listed leaves the views as they were, and system messages return at
     * once with what configure set.
     */
    public void updateMessageState() {

        if (nativeMessage.isSystem()) {
            return;
        }

        if (nativeMessage.isOutgoing()) {

            // Outgoing messages show the timestamp row in every finished state. The status icon
            // tracks delivery, FileTransferError reuses the in-progress icon, and Idle and
            // FileUploadCanceled hide the icon.
            if (state == LinphoneChatMessage.State.Idle) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);

            } else if (state == LinphoneChatMessage.State.InProgress) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.chat_message_inprogress);
                spinner.setVisibility(View.GONE);

            } else if (state == LinphoneChatMessage.State.Delivered) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.chat_message_delivered);
                spinner.setVisibility(View.GONE);

            } else if (state == LinphoneChatMessage.State.NotDelivered) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.chat_message_not_delivered);
                spinner.setVisibility(View.GONE);

            } else if (state == LinphoneChatMessage.State.RemoteDelivered) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.chat_message_remote_delivered);
                spinner.setVisibility(View.GONE);

            } else if (state == LinphoneChatMessage.State.FileTransferError) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.chat_message_inprogress);
                spinner.setVisibility(View.GONE);

            } else if (state == LinphoneChatMessage.State.RemoteSeen) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.chat_message_remote_seen);
                spinner.setVisibility(View.GONE);

            } else if (state == LinphoneChatMessage.State.FileUploadProgress) {

                // An upload in progress hides the timestamp in favour of the transfer row.
                // Progress is read from the FileSharing entry for this storage id when one exists;
                // otherwise the bar keeps its current value.
                setUploadButtonListener();
                uploadLayout.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                tsLayout.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);

                FileSharing fs = Zing.getInstance().getFileSharing(nativeMessage.getStorageId());
                if (fs != null) {

                    progressBar.setProgress(fs.getProgress());
                }

            } else if (state == LinphoneChatMessage.State.FileUploadCanceled) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
            }

        } else { // incoming

            // Incoming messages never change the status icon; only the timestamp row, transfer row
            // and spinner follow the state.
            if (state == LinphoneChatMessage.State.Idle) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);

            } else if (state == LinphoneChatMessage.State.InProgress) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);

            } else if (state == LinphoneChatMessage.State.Delivered) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);

            } else if (state == LinphoneChatMessage.State.FileTransferError) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);

            } else if (state == LinphoneChatMessage.State.FileTransferDone) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);

            } else if (state == LinphoneChatMessage.State.FileDownloadProgress) {

                // A download in progress mirrors the upload case. Its listener setup also rewires
                // the download button.
                setDownloadButtonListener();
                uploadLayout.setVisibility(View.VISIBLE);
                tsLayout.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);

                FileSharing fs = Zing.getInstance().getFileSharing(nativeMessage.getStorageId());
                if (fs != null) {

                    progressBar.setProgress(fs.getProgress());
                }

            } else if (state == LinphoneChatMessage.State.FileDownloadCanceled) {

                tsLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancel asks for the transfer with this storage id to be cancelled and resets the bar to 0.
     * Download hides the button, image and timestamp and shows the spinner and transfer row before
     * it requests the download, so the bubble looks busy before any progress arrives.
     */
    private void setDownloadButtonListener() {

        cancelUpload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Zing.getInstance().fileSharingCancelMessage(id);

                uploadLayout.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        });

        downloadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                downloadBtn.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                tsLayout.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.VISIBLE);

                GappManager.downloadAttachment(nativeMessage, Zing.getInstance());
            }
        });
    }

    /**
     * Uploads need only the cancel control, which behaves the same as in the download case.
     */
    private void setUploadButtonListener() {

        cancelUpload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Zing.getInstance().fileSharingCancelMessage(id);

                uploadLayout.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        });
    }

    /**
     * Passes the value to the progress bar unchanged, against the maximum set by the layout, and
     * shows the spinner. The state field is left untouched.
     */
    public void setProgress(int percent) {

        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
    }

    @SuppressWarnings("deprecation")
    private void SetFile(final String file) {

        imageView.setImageResource(R.drawable.fileplaceholder);
        imageView.setTag(id);

        downloadBtn.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);

        chatFragment.registerForContextMenu(imageView);

        imageView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri myUri = Compatibility.UriFromFile(context, new File(file));
                intent.setDataAndType(myUri, "*/*");
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the Uri, and
                // FLAG_ACTIVITY_NEW_TASK allows starting an activity from a context that may not
                // be an Activity.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No application to view this file
                    Toast.makeText(context, "No application to open this type of file", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shows a video preview with a play icon drawn over its center. A missing file gets the image
     * placeholder and no tap handler.
     */
    private void SetVideo(final String file) {

        Bitmap bm;

        if (new File(file).exists()) {

            // Thumbnail path: "/a/b/clip.mp4" gives index 5 and extIndex 9, so the path becomes
            // "/a/b/thumb_clip.png".
            int index = file.lastIndexOf(File.separator) + 1;
            int extIndex = file.lastIndexOf('.');

            String thumb_file = file.substring(0, index) + "thumb_" + file.substring(index, extIndex) + ".png";

            // if thumbnail exists, just use it
            if (new File(thumb_file).exists()) {

                Options options = new Options();
                // ARGB_8888 keeps full color depth for the thumbnail.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bm = BitmapFactory.decodeFile(thumb_file, options);

            } else { // thumbnail doesn't exist, grab the first frame of the video

                // Without a stored thumbnail, the frame nearest time 0 is read from the video.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(file);
                Bitmap bitmap = retriever.getFrameAtTime(0); // first frame
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A video with no frame to read shows the video placeholder under the play icon.
                if (bitmap == null)
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.videoplaceholder);

                int mHeight = bitmap.getHeight();
                int mWidth = bitmap.getWidth();
                int heightFinal = mHeight;
                // The thumbnail width is the frame width, at most the bubble width less 24, the
                // same inset the progress bar uses. For a 1280x720 frame and myWidth 600,
                // widthFinal is 576 and heightFinal is 720*576/1280 = 324. The height is only
                // rescaled when the frame is wider than that target.
                int widthFinal = Math.min(mWidth, myWidth - 24);

                if (mWidth > widthFinal) {
                    heightFinal = (mHeight * widthFinal) / mWidth;
                }

                bm = Bitmap.createScaledBitmap(bitmap, widthFinal, heightFinal, true);
                // The full-size frame is recycled once the scaled copy exists; at the same size the
                // copy is the frame itself.
                if (bm != bitmap)
                    bitmap.recycle(); // huge portion of memory is used for bitmap
            } // end else - thumbnail grabbed

            // The icon is drawn centered; a 576 by 324 frame with a 96 by 96 icon places it at
            // 240, 114. The result is a new bitmap, so the frame can be recycled after drawing.
            int bmWidth = bm.getWidth();
            int bmHeight = bm.getHeight();
            Bitmap playButton = BitmapFactory.decodeResource(getResources(), R.drawable.pause_on_default);
            Bitmap combined = Bitmap.createBitmap(bmWidth, bmHeight, bm.getConfig());
            Canvas canvas = new Canvas(combined);

            canvas.drawBitmap(bm, new Matrix(), null); // draw background bitmap
            canvas.drawBitmap(playButton,
                    (bmWidth - playButton.getWidth()) / 2.0F,
                    (bmHeight - playButton.getHeight()) / 2.0F, null);
            bm.recycle(); // done with it

            // Only the combined bitmap is kept; it is tagged and registered for the context menu
            // like other attachments.
            imageView.setImageBitmap(combined);
            imageView.setTag(id);
            chatFragment.registerForContextMenu(imageView);

            imageView.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri myUri = Compatibility.UriFromFile(context, new File(file));
                    // The tap hands the file to a viewer as video/mp4, whatever the file's actual
                    // extension.
                    intent.setDataAndType(myUri, "video/mp4");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

        } else {

            // No file on disk means no preview and no tap handler.
            imageView.setImageResource(R.drawable.imageplaceholder);
        }

        downloadBtn.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the stored thumbnail if present; otherwise the full image is decoded at full size with
     * no sampling. A failed decode shows the placeholder and sets no tap handler.
     */
    private void SetImage(final String file) {

        Bitmap bm;

        // Same thumbnail naming as in SetVideo: "/a/b/pic.jpg" maps to "/a/b/thumb_pic.png".
        int index = file.lastIndexOf(File.separator) + 1;
        int extIndex = file.lastIndexOf('.');

        String thumb_file = file.substring(0, index) + "thumb_" + file.substring(index, extIndex) + ".png";

        // if thumbnail exists, just use it
        if (new File(thumb_file).exists()) {

            Options options = new Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bm = BitmapFactory.decodeFile(thumb_file, options);

        } else {

            Options options = new Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bm = BitmapFactory.decodeFile(file, options);
        }

        if (bm == null) {
            imageView.setImageResource(R.drawable.imageplaceholder);
        } else {

            imageView.setImageBitmap(bm);
            imageView.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Compatibility.UriFromFile(context, new File(file));
                    // The tap opens the full file, not the thumbnail, as any image type.
                    intent.setDataAndType(uri, "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }

        imageView.setTag(id);

        if (downloadBtn != null) {
            downloadBtn.setVisibility(View.GONE);
        }
        imageView.setVisibility(View.VISIBLE);

        chatFragment.registerForContextMenu(imageView);
    }

    /**
     * Wires the play/stop control and the seekbar for a local audio file. The control starts in
     * PLAY state with no player held.
     */
    private void SetAudio(final String file) {

        chatFragment.registerForContextMenu(audioLayout);

        audioLayout.setTag(id);
        recControlState = ChatFragment.RecordingControls.PLAY;

        playbackSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while a player exists. Progress set by the timer
                // also fires this callback, but with fromUser false.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                }
            }
        });

        recControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stop tap halts the timer and playback, then releases the player, so the next
                // play tap builds a new one from the start.
                if (recControlState == ChatFragment.RecordingControls.STOP) {
                    recControlState = ChatFragment.RecordingControls.PLAY;
                    recControl.setBackgroundResource(R.drawable.chat_mic_play);
                    playbackSeekbar.setVisibility(View.VISIBLE);
                    audioTimer.stop();
                    stopPlayback();
                    ditchMediaPlayback();
                } else if (recControlState == ChatFragment.RecordingControls.PLAY) {
                    // A play tap resets the chronometer to zero before starting playback.
                    recControlState = ChatFragment.RecordingControls.STOP;
                    recControl.setBackgroundResource(R.drawable.chat_mic_stop);
                    audioTimer.setBase(SystemClock.elapsedRealtime());
                    audioTimer.start();
                    try {
                        startPlayback(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A player that failed to open or prepare the file can't be stopped, so it
                        // is released and the control goes back to play.
                        recControlState = ChatFragment.RecordingControls.PLAY;
                        recControl.setBackgroundResource(R.drawable.chat_mic_play);
                        audioTimer.stop();
                        ditchMediaPlayback();
                    }
                }
            }
        });
    }

    /**
     * With no player, this creates one, sets the file and listeners, then calls prepare(), which
     * runs synchronously. The prepared listener sets the seekbar maximum, starts the progress
     * timer and starts playback. With a player already held, it only calls start().
     */
    private void startPlayback(final String file) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {

        // The Handler binds to the calling thread's looper, which here is the main thread, since
        // this runs from a click; timer ticks are posted back to it.
        final Handler mHandler = new Handler();
        if (mediaPlayer == null) {
            final Timer mTimer = new Timer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer _mediaPlayer) {
                    final int duration = mediaPlayer.getDuration();
                    playbackSeekbar.setMax(duration);
                    // Runs on the Timer thread every 1000 ms starting at once. The player is read on
                    // the main thread, where it is released, and the seekbar updated there. The
                    // task cancels itself once the player is gone, has reached the duration, or is
                    // no longer playing.
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mediaPlayer == null || mediaPlayer.getCurrentPosition() >= duration || !mediaPlayer.isPlaying()) {
                                        mTimer.cancel();
                                        cancel();
                                    }
                                    if (mediaPlayer != null) {
                                        int progress = mediaPlayer.getCurrentPosition();
                                        playbackSeekbar.setProgress(progress);
                                    }
                                }
                            });
                        }
                    }, 0, 1000); // repeats in a 1 sec time interval
                    mediaPlayer.start();
                }
            });
            // On completion the timer stops, the seekbar is filled and the control returns to
            // PLAY. The player is kept, so the next play tap calls start() on it, and a completed
            // player restarts from the beginning.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer _mediaPlayer) {
                    audioTimer.stop();
                    mTimer.cancel();
                    playbackSeekbar.setProgress(mediaPlayer.getDuration());
                    recControlState = ChatFragment.RecordingControls.PLAY;
                    recControl.setBackgroundResource(R.drawable.chat_mic_play);
                }
            });

            mediaPlayer.prepare();
        } else
            mediaPlayer.start();
    }

    /**
     * Stops without releasing; the stop tap calls ditchMediaPlayback right after.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * Setting mediaPlayer to null after release matters because the timer task's UI runnable and
     * the seekbar listener both test for null before touching the player.
     */
    private void ditchMediaPlayback() {
        // With no player held this does nothing, so both configure and the stop tap can call it
        // freely.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
} // end BubbleChat class
