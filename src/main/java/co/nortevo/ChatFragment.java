package co.nortevo;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Chronometer;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.ChatroomMember;
import co.nortevo.core.ChatroomMemberImpl;
import co.nortevo.core.LinphoneAddress;
import co.nortevo.core.LinphoneCall;
import co.nortevo.core.LinphoneCall.State;
import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneChatRoom;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneCoreException;
import co.nortevo.core.LinphoneCoreListenerBase;
import co.nortevo.core.LinphoneFriend;
import co.nortevo.core.PresenceModel;
import co.nortevo.core.PresenceNote;
import co.nortevo.games.Backgammon;
import co.nortevo.ui.BubbleChat;
import co.nortevo.ui.ChatListView;
import co.nortevo.ui.CropImageActivity;
import co.nortevo.ui.EmojiconEditText;
import co.nortevo.ui.EmojiconGridView;
import co.nortevo.ui.EmojiconTextView;
import co.nortevo.ui.EmojiconsPopup;
import co.nortevo.ui.RoundedImageView;
import co.nortevo.ui.Sticker;
import co.nortevo.ui.StickerAdapter;
import co.nortevo.ui.emoji.Emojicon;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the send button, as the item click listener for message rows
 * (installed by setChatRoom once the adapter exists) and as the pull-to-refresh listener that
 * prepends older pages.
 */
public class ChatFragment extends Fragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Item ids for the context menus that onCreateContextMenu builds and onContextItemSelected
	 * dispatches. Message items carry the message storage id as their group id, so these values
	 * only need to be unique among the items of one menu.
	 */
	private static final int MENU_DELETE_MESSAGE = 0;
	private static final int MENU_COMMENT_MESSAGE = 9;
	private static final int MENU_REPLY_MESSAGE = 8;
	private static final int MENU_FORWARD_MESSAGE = 7;
	private static final int MENU_COPY_TEXT = 6;
	private static final int MENU_PICTURE_REAL = 5;
	private static final int MENU_PICTURE_LARGE = 4;
	private static final int MENU_PICTURE_MEDIUM = 3;
	private static final int MENU_PICTURE_SMALL = 2;
	private static final int MENU_SAVE_PICTURE = 1;
	/**
	 * Request code for the crop activity launched by showPopupMenuAskingImageSize; its result
	 * carries the output path and an optional caption of the picture to send.
	 */
	private static final int CROP_PROFILEPHOTO = 1338;
	/**
	 * Call quality items; onContextItemSelected maps them to 30, 10 and 5 as the third argument of
	 * newOutgoingCall.
	 */
	private static final int MENU_CALL_HIGH = 20;
	private static final int MENU_CALL_MEDIUM = 21;
	private static final int MENU_CALL_LOW = 22;
	/**
	 * Request codes passed to startActivityForResult and switched on in onActivityResult.
	 */
	private static final int ACTION_CAMERA_PHOTO = 100;
	private static final int ACTION_CAMERA_VIDEO = 101;
	private static final int ACTION_GALLERY_PHOTO = 102;
	/**
	 * Page size of history: the first load fetches this many of the newest rows, and each pull to
	 * refresh asks for this many older ones.
	 */
	private static int MAXROWS = 20;
	/**
	 * These are static, so every ChatFragment and all inner adapters and tasks see the values set
	 * by the most recent onCreateView. contactNum is the upper-cased user name taken from sipUri,
	 * and its prefix selects the chat kind throughout the class.
	 */
	private static String contactNum;
	private static String sipUri;
	private static String ABContactName;
	/**
	 * Set in onCreateView and handed to the sticker drawer in setChatRoom; isInstanciated reports
	 * whether it has been set.
	 */
	private static ChatFragment instance;
	View gameView;
	/**
	 * The picture size menu on sendPicture is only built while this is true, and building it
	 * resets it to false.
	 */
	private boolean fromChooser = false;
	private RelativeLayout chatContainer;
	private LinearLayout topBar;
	/**
	 * Null until setChatRoom's background step creates it, so click handlers and callbacks check
	 * it before use.
	 */
	private ChatMessageAdapter adapter = null;
	private ChatListView messagesList;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private TextWatcher textWatcher;
	private ImageButton sendMessage;
	private EmojiconEditText message;
	private LinearLayout mainHeader;
	private LinearLayout chatInfoLayout;
	private LinearLayout selectedHeader;
	private TextView selectedRow;
	private TextView selectedReply;
	private TextView selectedForward;
	private RoundedImageView contactPicture;
	private TextView confAdd;
	private TextView selectedDelete;
	private TextView selectedCancel;
	private TextView chatInfo;
	private TextView contactName;
	private ImageButton goUp;
	private ImageButton goDown;
	private ImageButton callButton;
	private RelativeLayout messageLayout;
	private RelativeLayout attachLayout;
	private ImageButton sendImage;
	private ImageButton attachCameraPicture;
	private ImageButton attachCameraVideo;
	private ImageButton attachGallery;

	private boolean keyboardVisible = false;
	private TextView remoteComposing;
	private TextView backButton;
	private View chatView;
	private ImageView chatBackground;
	private LayoutInflater mInflater;
	/**
	 * Cache of bubble sizes keyed by list position: right holds the width and bottom the height.
	 * Since the keys are positions, prepending rows must clear it and deleting a row must drop the
	 * entries from its position onward.
	 */
	private SparseArray<Rect> messageSizes;
	private TextView lastmsBtn;
	private TextView locationBtn;
	private Backgammon game;
	/**
	 * Bound to the looper of the thread that creates the fragment; core listener callbacks and the
	 * playback timer post their view updates through it.
	 */
	private Handler mHandler = new Handler();
	private LinphoneChatRoom chatRoom;
	/**
	 * Path of the camera output or gallery pick. It is saved in onSaveInstanceState so a camera
	 * result delivered after recreation can still find the file.
	 */
	private String imageToUploadPath;
	private LinphoneCoreListenerBase mListener;
	/**
	 * Width available to the message list: the full display width, or 60% of it when a second
	 * fragment container is filled. calculateSize derives every bubble width from it.
	 */
	private int myWidth;

	private ImageButton audioChanControl;
	private ImageButton audioChanSpeaker;

	private ProgressBar recordingProgressbar;

	/**
	 * Mode of the record/play button: STOP while recording or playing, PLAY when the next tap
	 * starts playback, PAUSE when the next tap pauses.
	 */
	private RecordingControls recControlState;

	private SeekBar playbackSeekbar;

	private Chronometer timer;

	private ImageButton recControl;
	private ImageButton cancelRecording;
	private ImageButton sendRecording;
	private RelativeLayout recordingLayout;
	/**
	 * Path returned by beginRecording; it is null when recording failed to start, in which case
	 * sendRecording sends nothing.
	 */
	private String recordedAudioFile;
	private MediaPlayer mediaPlayer;
	private MediaRecorder mediaRecorder;
	private RelativeLayout replyLayout;
	private TextView replyFrom;
	private TextView replyMessage;
	private ImageButton replyCancel;
	private ImageView replyImage;
	/**
	 * True while onResume writes the stored draft into the box, so the text watcher skips the
	 * composing notice for text the user didn't type.
	 */
	private boolean isSettingDraft;
	/**
	 * Storage id of the message the next outgoing message replies to or comments on; -1 while none
	 * is chosen.
	 */
	private int replyToId = -1;
	private int commentOnId = -1;
	private FrameLayout gameBoard;
	/**
	 * Tracks whether the game board is visible, toggled by the switch button and by keyboard mode
	 * changes.
	 */
	private boolean gameBoardShowing;
	/**
	 * Kept so onPause can remove the same listener that onResume added.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

	/**
	 * Reloads the header avatar only when the updated address equals this chat's contact number,
	 * ignoring case.
	 */
	void contactPictureUpdated(String addr) {
		if (addr.equalsIgnoreCase(contactNum)) {
			new setProfilePicture().execute(getContext());
		}
	}
	/**
	 * The static field is assigned in onCreateView and not cleared anywhere in this class, so this
	 * reports whether any ChatFragment has built its view.
	 */
	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retains the fragment instance across configuration changes, so fields such as chatRoom,
		// the recorder and the player survive while the view is rebuilt.
		setRetainInstance(true);
	}

	/**
	 * Binds every view first, then returns early with no listeners wired if there is no activity,
	 * no arguments or no core. Past that point it configures the layout for the chat kind, wires
	 * all listeners, starts the history and avatar tasks, measures myWidth and sets up the emoji
	 * popup.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending camera path so a result that arrives after recreation still points
		// at the right file.
		if (savedInstanceState != null) {
			imageToUploadPath = savedInstanceState.getString("imageToUploadPath");
		}
		instance = this;
		messageSizes = new SparseArray<>();

		mInflater = inflater;
		chatView = inflater.inflate(R.layout.chat, container, false);
		chatBackground = (ImageView) chatView.findViewById(R.id.background);
		chatContainer = (RelativeLayout) chatView.findViewById(R.id.chatContainer);
		RelativeLayout  gameLayout = (RelativeLayout) chatView.findViewById(R.id.gameLayout);
		contactPicture = (RoundedImageView) chatView.findViewById(R.id.contactPicture);
		confAdd = (TextView) chatView.findViewById(R.id.confadd);
		contactName = (TextView) chatView.findViewById(R.id.contactName);
		chatInfo = (TextView) chatView.findViewById(R.id.chatInfo);
		lastmsBtn = (TextView) chatView.findViewById(R.id.lastms);
		locationBtn = (TextView) chatView.findViewById(R.id.location);
		messagesList = (ChatListView) chatView.findViewById(R.id.chatMessageList);
		mSwipeRefreshLayout = (SwipeRefreshLayout) chatView.findViewById(R.id.chat_refresh);
		sendMessage = (ImageButton) chatView.findViewById(R.id.sendMessage);
		message = (EmojiconEditText) chatView.findViewById(R.id.message);
		topBar = (LinearLayout) chatView.findViewById(R.id.header);
		mainHeader = (LinearLayout) chatView.findViewById(R.id.mainHeader);
		chatInfoLayout = (LinearLayout) chatView.findViewById(R.id.chatInfoLayout);
		messageLayout = (RelativeLayout) chatView.findViewById(R.id.messageLayout);
		attachLayout = (RelativeLayout) chatView.findViewById(R.id.attachLayout);
		remoteComposing = (TextView) chatView.findViewById(R.id.remoteComposing);
		backButton = (TextView) chatView.findViewById(R.id.back);
		callButton = (ImageButton) chatView.findViewById(R.id.call);
		RelativeLayout audioChanLayout = (RelativeLayout) chatView.findViewById(R.id.audioChanLayout);
		audioChanControl = (ImageButton) chatView.findViewById(R.id.audioChanControl);
		audioChanSpeaker = (ImageButton) chatView.findViewById(R.id.audioChanSpeaker);
		goUp = (ImageButton) chatView.findViewById(R.id.goUp);
		goDown = (ImageButton) chatView.findViewById(R.id.goDown);
		selectedHeader = (LinearLayout) chatView.findViewById(R.id.selectedHeader);
		selectedCancel = (TextView) chatView.findViewById(R.id.selectedCancel);
		selectedRow = (TextView) chatView.findViewById(R.id.selectedRow);
		selectedReply = (TextView) chatView.findViewById(R.id.selectedReply);
		selectedForward = (TextView) chatView.findViewById(R.id.selectedForward);
		selectedDelete = (TextView) chatView.findViewById(R.id.selectedDelete);

		// Without a MainActivity the inflated but unwired view is returned, since most handlers
		// below call into it.
		final MainActivity mainActivity = (MainActivity) getActivity();

		if (mainActivity == null) return chatView;

		Bundle extras = getArguments();
		if (extras == null) return chatView;

		// contactNum is upper-cased with US rules, so the prefix tests that follow are exact and
		// case-sensitive.
		sipUri = extras.getString("SipUri");
		contactNum = GappUtils.getUsernameFromAddress(sipUri).toUpperCase(Locale.US);
		ABContactName = GappUtils.getContactNameFromNumber(contactNum, chatView.getContext());

		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();

		if (lc == null) return  chatView;

		// Gets the existing room for this address or creates one; every send path and history read
		// below goes through it.
		chatRoom = lc.getOrCreateChatRoom(sipUri);
		isSettingDraft = false;

		// Registered in onResume and removed in onPause. Any non-empty text sends a composing
		// notice unless a draft is being restored, and the send button shows the send icon; an
		// empty box shows the mic icon, matching onClick, which records audio when the box is
		// empty.
		textWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!message.getText().toString().equals(""))
				{
					if (!isSettingDraft && chatRoom != null) {
						chatRoom.compose();
						isSettingDraft = false;
					}
					sendMessage.setImageResource(R.drawable.chat_send_default);
				} else {
					sendMessage.setImageResource(R.drawable.chat_mic_default);
				}

			}
		};

		// The drawable is mutated before its tile mode changes so the change stays on this
		// instance and doesn't alter the state shared with other users of the same resource.
		BitmapDrawable bg = (BitmapDrawable) chatBackground.getDrawable();
		bg.mutate();
		bg.setTileModeXY(Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);

		// The prefix tests run in order and each chat kind sets visibility of the game area,
		// add-member button, picture, audio channel bar and the message hint. A number starting
		// BUDDLOC enters the BUDD branch and is then handled by the location test inside it.
		if (contactNum.startsWith("CONF")) {
			gameLayout.setVisibility(GONE);
			confAdd.setVisibility(VISIBLE);
			contactPicture.setVisibility(GONE);
			audioChanLayout.setVisibility(GONE);
			message.setEnabled(true);
			message.setHint(R.string.messageHint);
		}
		else if (contactNum.startsWith("OUT")) {
			gameLayout.setVisibility(GONE);
			contactPicture.setVisibility(GONE);
			audioChanLayout.setVisibility(GONE);
			message.setEnabled(true);
			message.setHint(R.string.SMS);
		}
		else if (contactNum.startsWith("CHAN")) {
			// CHAN chats start with input disabled and use the reply button as a comment button;
			// input is enabled only once a message is picked to comment on.
			gameLayout.setVisibility(GONE);
			confAdd.setVisibility(GONE);
			contactPicture.setVisibility(VISIBLE);
			callButton.setVisibility(GONE);
			audioChanLayout.setVisibility(VISIBLE);
			message.setEnabled(false);
			message.setHint(R.string.select_to_comment);
			selectedReply.setBackgroundResource(R.drawable.comment);

		}
		else if (contactNum.startsWith("BUDD")) {
			// BUDD chats hide the add-member button and the audio channel bar but keep normal text
			// input.
			gameLayout.setVisibility(GONE);
			confAdd.setVisibility(GONE);
			contactPicture.setVisibility(VISIBLE);
			audioChanLayout.setVisibility(GONE);
			message.setEnabled(true);
			message.setHint(R.string.messageHint);

			// BUDDLOC numbers reuse the call button as a location tracking toggle whose icon
			// reflects the stored preference; other BUDD numbers hide the button.
			if (contactNum.startsWith("BUDDLOC")) {
				if (GappPreferences.instance().isLocationTrackingEnabled())
					callButton.setImageResource(R.drawable.location_default);
				else
					callButton.setImageResource(R.drawable.location_disabled);
			}
			else callButton.setVisibility(GONE);


		}
		else if (contactNum.startsWith("GAME")) {
			// GAME chats keep the contact picture hidden and instead host a game view inside the
			// game layout.
			audioChanLayout.setVisibility(GONE);
			message.setEnabled(true);
			message.setHint(R.string.messageHint);

			gameView = mInflater.inflate(R.layout.gamelayout, gameLayout, false);
			gameLayout.addView(gameView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			gameLayout.setVisibility(VISIBLE);

			contactPicture.setVisibility(GONE);

			String game_saved_state = extras.getString("game");
			// A saved game state from the arguments restores the board; without one a fresh game
			// is created and its initial state is sent. sendGameMoves adds a row only when an
			// adapter already exists, since the history task starts later.
			game = new Backgammon(lc, contactNum, game_saved_state);
			if (game_saved_state == null) {
				sendGameMoves(game.toString());
			}
			// A surrendered board is sized and shows its state too, so its views are bound as well.
			game.showGame(gameView, this);

			gameBoard = (FrameLayout) gameView.findViewById(R.id.gameBoard);
			gameBoardShowing = true;
			final ImageButton switchGameBoard = (ImageButton) gameView.findViewById(R.id.switchBoard);
			// Flips board visibility and the tracking flag together so keyboard handling can tell
			// whether to restore it.
			switchGameBoard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (gameBoardShowing)
						gameBoard.setVisibility(GONE);
					else
						gameBoard.setVisibility(VISIBLE);

					gameBoardShowing = !gameBoardShowing;
				}
			});
		}
		else {
			audioChanLayout.setVisibility(GONE);
			gameLayout.setVisibility(GONE);
			confAdd.setVisibility(GONE);
			contactPicture.setVisibility(VISIBLE);
			message.setEnabled(true);
			message.setHint(R.string.messageHint);
		}

		// Added to the core in onResume and removed in onPause. callState maps the state of the
		// call with this contact to icons on the audio channel control and call button, turning
		// the speaker off on end or error. Presence and composing callbacks only act for this
		// room's peer and post setComposer to the handler.
		mListener = new LinphoneCoreListenerBase() {
			 @Override
			 public void callState(LinphoneCore lc, final LinphoneCall call, State cstate, String message) {

				 // Calls with other users are ignored; user names are compared without case.
				 if (call.getRemoteAddress().getUserName().equalsIgnoreCase(contactNum))
					 if (cstate == State.OutgoingProgress || cstate == State.OutgoingRinging) {
						 audioChanControl.setImageResource(R.drawable.chat_mic_progress);
						 callButton.setImageResource(R.drawable.dialpad);
					 }
					 else if (cstate == State.CallEnd || cstate == State.CallReleased || cstate == State.Error) {
						 audioChanSpeaker.setImageResource(R.drawable.speaker_circle_off);
						 audioChanControl.setImageResource(R.drawable.chat_mic_play);
						 callButton.setImageResource(R.drawable.call_state_ringing_default);
						 lc.enableSpeaker(false);
					 }
					 else if (cstate == State.Paused || cstate == State.PausedByRemote || cstate == State.Pausing) {
						 audioChanControl.setImageResource(R.drawable.chat_mic_pause);
					 }
					 else if (cstate == State.Resuming) {
						 audioChanControl.setImageResource(R.drawable.chat_mic_play);
					 }
					 else if (cstate == State.StreamsRunning) {
						 callButton.setImageResource(R.drawable.dialpad);
						 audioChanControl.setImageResource(R.drawable.chat_mic_stop);
					 }

			 }

			@Override
			public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {
				String username = lf.getAddress().getUserName();

				if (chatRoom == null) return;
				if (!chatRoom.getPeerAddress().getUserName().equalsIgnoreCase(username)) return;

				// setComposer touches views, so the update is posted to the handler's thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setComposer();
					}
				});
			}

			@Override
			public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr, String sipAddress) {
				if (chatRoom == null) return;
				if (cr == null) return;
				if (!cr.getPeerAddress().getUserName().equalsIgnoreCase(chatRoom.getPeerAddress().getUserName()))
					return;

				// Stores 0 as the contact's last-seen value; setChatInfo falls back to this stored
				// value when presence gives none and shows 0 as online.
				lc.gappContactSetLastseen(GappUtils.getUsernameFromAddress(sipAddress), "0");

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setComposer();
					}
				});
			}
		};


		mSwipeRefreshLayout.setOnRefreshListener(this);
		messagesList.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				int topRowVerticalPosition;

				// With no rows or no adapter the top offset counts as 0, so refresh is allowed on
				// an empty list.
				if (messagesList == null || messagesList.getChildCount() == 0 || adapter == null)
					topRowVerticalPosition = 0;
				else
					topRowVerticalPosition = messagesList.getChildAt(0).getTop();

				// disable refresh on the first row not on top
				mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition == 0));
			}

			public void onScrollStateChanged (AbsListView view, int scrollState) {}
		});

		// Prepends stored messages back to the first unread one and marks them read via
		// goUpToFirstUnread, updates the unread badge, then jumps to row 0 once the list has laid
		// out the new rows.
		goUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (adapter == null) return;

				adapter.goUpToFirstUnread();
				mainActivity.updateMissedChatCount(GappManager.getInstance().getUnreadMessageCount());
				goUp.setVisibility(GONE);
				messagesList.post(new Runnable() {
										 @Override
										 public void run() {
											 messagesList.setSelection(0);
										 }
									 });

			}
		});

		goDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				int unreadAfterBrowsedCount = 0;
				int lastVisible = messagesList.getLastVisiblePosition();
				final List currentChats = adapter.getHistory();

				// Marks every unread row from the last visible position to the end as read. For
				// example with 30 rows, last visible 24 and rows 26 and 29 unread, two rows are
				// marked and the room's unread count drops by 2.
				for (int i = lastVisible; i < currentChats.size(); i++) {
					LinphoneChatMessage lcm = (LinphoneChatMessage)currentChats.get(i);
					if (!lcm.isRead()) {
						lcm.markRead();
						unreadAfterBrowsedCount++;
					}
				}

				// The room count is lowered by hand because markRead on a loaded message doesn't
				// adjust it here.
				chatRoom.setUnreadCount(chatRoom.unreadCount() - unreadAfterBrowsedCount);
				mainActivity.updateMissedChatCount(GappManager.getInstance().getUnreadMessageCount());

				goDown.setVisibility(GONE);
				messagesList.post(new Runnable() {
											 @Override
											 public void run() {
												 messagesList.setSelection(currentChats.size() -1);
											 }
										 });
			}
		});

		// Hides the keyboard before switching screens and opens member selection with the room id,
		// the number after its four-character CONF prefix; for example CONF42 passes 42.
		confAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputManager != null)
					inputManager.hideSoftInputFromWindow(chatView.getWindowToken(), 0);
				mainActivity.displayConfMultiContactSelect(contactNum.substring(4));
			}
		});

		// The send button is handled by this fragment's onClick, which either sends text or starts
		// recording.
		sendMessage.setOnClickListener(this);

		remoteComposing.setVisibility(View.GONE);

		// MENU HEADER LISTENERS
		selectedCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores the normal header and clears every checked row.
				mainHeader.setVisibility(View.VISIBLE);
				selectedHeader.setVisibility(View.GONE);
				unCheckAll();
			}
		});

		// The reply button is only visible when exactly one row is checked (see onItemClick), so
		// the first checked id is the target. In CHAN chats it re-enables input and makes a
		// comment instead of a reply.
		selectedReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainHeader.setVisibility(View.VISIBLE);
				selectedHeader.setVisibility(View.GONE);

				// Checked ids are message storage ids because the adapter reports stable ids from
				// getItemId.
				long[] checkedIds = messagesList.getCheckedItemIds();
				if (contactNum.startsWith("CHAN")) {
					message.setEnabled(true);
					commentMessage((int)checkedIds[0]);
				}
				else
				replyMessage((int)checkedIds[0]);
				unCheckAll();
			}
		});

		selectedForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainHeader.setVisibility(View.VISIBLE);
				selectedHeader.setVisibility(View.GONE);

				long[] checkedIds = messagesList.getCheckedItemIds();
				// Passes the room address and all checked storage ids so several messages are
				// forwarded at once.
				mainActivity.displayMultiContactSelect(sipUri, checkedIds);
				unCheckAll();
			}
		});

		// Each checked message has any file transfer cancelled and is removed from history and
		// storage; the list and the chat list row are refreshed once after the loop.
		selectedDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainHeader.setVisibility(View.VISIBLE);
				selectedHeader.setVisibility(View.GONE);
				long[] checkedIds = messagesList.getCheckedItemIds();
				for (long selectedId : checkedIds) {
					Zing.getInstance().fileSharingCancelMessage(selectedId);
					adapter.deleteChatEntryById((int)selectedId);
				}

				adapter.notifyDataSetChanged();
				chatListAfterDelete(mainActivity);
			}

		});


		ImageButton attachCancel = (ImageButton) chatView.findViewById(R.id.attachCancel);
		attachCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				attachLayout.setVisibility(GONE);
				messageLayout.setVisibility(VISIBLE);
			}
		});

		// Swaps the message bar for the attachment bar; attachCancel and every attachment result
		// swap them back.
		sendImage = (ImageButton) chatView.findViewById(R.id.sendPicture);
		sendImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attachLayout.setVisibility(VISIBLE);
				messageLayout.setVisibility(GONE);
			}
		});

		attachCameraPicture = (ImageButton) chatView.findViewById(R.id.attachCameraPicture);
		// Requires storage permission already granted, else a dialog explains it. The camera
		// permission check uses request code 11 and the camera opens only when that check returns
		// true.
		attachCameraPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = getContext();
				if(Compatibility.onlyCheckExternalStoragePermission(context))
				{
					if(Compatibility.checkAndRequestCameraPermission(context, 11)) {
						pickImageCamera(context);
					}
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
					.setMessage("Access to SD card is required to store pictures. please go to settings and activate it")
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}

		});

		attachCameraVideo = (ImageButton) chatView.findViewById(R.id.attachCameraVideo);
		// Same flow as the photo button, with request code 12 for the camera permission check.
		attachCameraVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = getContext();
				if(Compatibility.onlyCheckExternalStoragePermission(context)) {
					if(Compatibility.checkAndRequestCameraPermission(context, 12)) {
						pickVideoCamera(context);
					}
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
					.setMessage("Access to SD card is required to store videos. please go to settings and activate it")
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});

		attachGallery = (ImageButton) chatView.findViewById(R.id.attachGallery);
		// Uses request code 10 and opens the gallery only when the storage permission check
		// returns true.
		attachGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(Compatibility.checkAndRequestExternalStoragePermission(getContext(), 10))
					pickImageGallery();
			}
		});


		// Hides the keyboard, resets the requested orientation and returns to the chat list.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputManager != null)
					inputManager.hideSoftInputFromWindow(chatView.getWindowToken(), 0);
				Compatibility.setRequestedOrientation(mainActivity);
				mainActivity.displayChatList();

			}
		});

		// For BUDDLOC the button toggles location tracking in both preferences and manager, then
		// returns. Otherwise, with a reachable network, it starts a call (third argument 10) when
		// there is no call with this contact or it has ended, and brings a live call to the
		// in-call screen in full screen.
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contactNum.startsWith("BUDDLOC")) {
					if (GappPreferences.instance().isLocationTrackingEnabled()) {
						callButton.setImageResource(R.drawable.location_disabled);
						GappPreferences.instance().setLocationTrackingEnabled(false);
						GappManager.getInstance().activateLocationTracking(false);
					} else {
						callButton.setImageResource(R.drawable.location_default);
						GappPreferences.instance().setLocationTrackingEnabled(true);
						GappManager.getInstance().activateLocationTracking(true);
					}
					return;
				}

				// Start a new call
				LinphoneCore core =  GappManager.getLcIfManagerNotDestroyedOrNull();

				if (core != null && core.isNetworkReachable())  {
					LinphoneCall call = getCurrentCall(core);
					if (call == null) {
						GappManager.getInstance().newOutgoingCall(contactNum, null, 10, true);
					} else {
						LinphoneCall.State cstate = call.getState();
						if (cstate == LinphoneCall.State.CallEnd || cstate == LinphoneCall.State.CallReleased || cstate == LinphoneCall.State.Error)
							GappManager.getInstance().newOutgoingCall(contactNum, null, 10, true);
						else
						{
							call.enableFullScreen(true);
							mainActivity.startIncallActivity(call.getState());
						}
					}
				} else {
					mainActivity.displayCustomToast(getString(R.string.error_network_unreachable), Toast.LENGTH_LONG);
				}
			}
		});
		// A long press on the call button opens the quality menu built in onCreateContextMenu.
		registerForContextMenu(callButton);

		//+++++++++++++++++++++++++++++++++++++
		// PlayBack Media
		recordingProgressbar = (ProgressBar) chatView.findViewById(R.id.recordingProgressbar);
		playbackSeekbar = (SeekBar) chatView.findViewById(R.id.playbackSeekbar);
		// Seeks only for drags by the user; progress set by the playback timer arrives with
		// fromUser false and is ignored.
		playbackSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				if (fromUser && mediaPlayer != null) {
					mediaPlayer.seekTo(progress);
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		//+++++++++++++++++++++++++++++++++++++

		//+++++++++++++++++++++++++++++++++++++
		// Reply
		replyLayout = (RelativeLayout) chatView.findViewById(R.id.replyLayout);
		replyMessage = (TextView) chatView.findViewById(R.id.replyMessage);
		replyFrom = (TextView) chatView.findViewById(R.id.replyFrom);
		replyImage = (ImageView) chatView.findViewById(R.id.replyImage);
		replyCancel = (ImageButton) chatView.findViewById(R.id.replyCancel);

		// Clears both targets back to -1 and hides the bar, so the next message is sent without a
		// reference.
		replyCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				replyToId = -1;
				commentOnId = -1;
				replyLayout.setVisibility(GONE);
			}
		});


		//+++++++++++++++++++++++++++++++++++++
		// Audio Recording

		recordingLayout = (RelativeLayout) chatView.findViewById(R.id.recordingLayout);
		cancelRecording = (ImageButton) chatView.findViewById(R.id.cancelRecording);
		// Returns the controls to the PLAY layout and stops then releases both recorder and
		// player, discarding the recording. Stopping comes before release so an active recorder is
		// finalised first.
		cancelRecording.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				messageLayout.setVisibility(VISIBLE);
				recordingLayout.setVisibility(GONE);
				recControlState = RecordingControls.PLAY;
				recControl.setImageResource(R.drawable.chat_mic_play);
				recordingProgressbar.setVisibility(GONE);
				playbackSeekbar.setVisibility(VISIBLE);
				stopRecording();
				ditchMediaRecorder();
				stopPlayback();
				ditchMediaPlayback();
			}
		});

		sendRecording = (ImageButton) chatView.findViewById(R.id.sendRecording);
		// Resets controls and media the same way as cancel, then, if a file exists, creates a
		// bodiless message holding the file path as app data. It is saved in upload-progress state
		// before sendAudioChatMessage takes it, then appended to the list.
		sendRecording.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				messageLayout.setVisibility(VISIBLE);
				recordingLayout.setVisibility(GONE);
				recControlState = RecordingControls.PLAY;
				recControl.setImageResource(R.drawable.chat_mic_play);
				recordingProgressbar.setVisibility(GONE);
				playbackSeekbar.setVisibility(VISIBLE);
				stopRecording();
				ditchMediaRecorder();
				stopPlayback();
				ditchMediaPlayback();

				if (recordedAudioFile == null) return;

				LinphoneChatMessage lcm = chatRoom.createLinphoneChatMessage(null);
				lcm.setOutgoing();
				lcm.setAppData(recordedAudioFile);

				// The reply reference wins over the comment reference; each is reset to 0 after
				// use so it applies to one message only.
				if (replyToId > 0) {
					lcm.setReMessage(replyToId);
					replyToId = 0;
					replyLayout.setVisibility(GONE);
				}
				else if (commentOnId > 0) {
					lcm.setReMessage(commentOnId);
					lcm.setMsgType(2048L);
					commentOnId = 0;
					replyLayout.setVisibility(GONE);
				}
				lcm.setState(LinphoneChatMessage.State.FileUploadProgress);
				chatRoom.saveMessage(lcm);
				GappManager.sendAudioChatMessage(recordedAudioFile, lcm, Zing.getInstance());

				adapter.addChatEntry(lcm);
				adapter.notifyDataSetChanged();
			}
		});

		timer = (Chronometer) chatView.findViewById(R.id.audioTimer);
		recControl = (ImageButton) chatView.findViewById(R.id.recControl);
		// STOP stops and releases recorder and player and returns to PLAY. PLAY restarts the timer
		// at zero and plays recordedAudioFile, going back to PLAY if that throws. PAUSE pauses
		// playback and returns to PLAY.
		recControl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(recControlState == RecordingControls.STOP)
				{
					recControlState = RecordingControls.PLAY;
					recControl.setImageResource(R.drawable.chat_mic_play);
					recordingProgressbar.setVisibility(GONE);
					playbackSeekbar.setVisibility(VISIBLE);
					stopRecording();
					ditchMediaRecorder();
					stopPlayback();
					ditchMediaPlayback();
				}
				else if(recControlState == RecordingControls.PLAY)
				{
					recControlState = RecordingControls.STOP;
					recControl.setImageResource(R.drawable.chat_mic_stop);
					timer.setBase(SystemClock.elapsedRealtime());
					timer.start();
					try {
						startPlayback(recordedAudioFile);
					} catch (Exception e) {
						e.printStackTrace();
						// A player that failed to open or prepare the file can't be stopped, so
						// it is released and the control goes back to play.
						recControlState = RecordingControls.PLAY;
						recControl.setImageResource(R.drawable.chat_mic_play);
						timer.stop();
						ditchMediaPlayback();
					}
				}
				else if(recControlState == RecordingControls.PAUSE)
				{
					recControlState = RecordingControls.PLAY;
					recControl.setImageResource(R.drawable.chat_mic_play);
					pausePlayback();
				}
			}
		});

		// Acts only with a reachable network and flips the speaker and its icon from the core's
		// current speaker state.
		audioChanSpeaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneCore core =  GappManager.getLcIfManagerNotDestroyedOrNull();

				if (core != null && core.isNetworkReachable()) {
					if (core.isSpeakerEnabled()) {
						audioChanSpeaker.setImageResource(R.drawable.speaker_circle_off);
						core.enableSpeaker(false);
					} else {
						audioChanSpeaker.setImageResource(R.drawable.speaker_circle_on);
						core.enableSpeaker(true);
					}
				}
			}
		});

		// With no call to this contact, or an ended one, invites the contact's address. A running
		// call is hung up and a paused one resumed; other states, such as ringing, are left alone.
		audioChanControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start a new call
				LinphoneCore core =  GappManager.getLcIfManagerNotDestroyedOrNull();

				if (core != null && core.isNetworkReachable())  {
					try {
					LinphoneCall call = getCurrentCall(core);
					if (call == null) {
						LinphoneAddress address = core.interpretUrl(contactNum);
						CallManager.getInstance().inviteAddress(address, false, 30, false);
					} else {
						LinphoneCall.State cstate = call.getState();
						if (cstate == LinphoneCall.State.StreamsRunning)
							core.terminateCall(call);
						else if (cstate == LinphoneCall.State.CallEnd || cstate == LinphoneCall.State.CallReleased || cstate == LinphoneCall.State.Error)
						{
							LinphoneAddress address = core.interpretUrl(contactNum);
							CallManager.getInstance().inviteAddress(address, false, 30, false);
						}
						else if (cstate == LinphoneCall.State.Paused || cstate == LinphoneCall.State.PausedByRemote || cstate == LinphoneCall.State.Pausing) {
							core.resumeCall(call);
						}
					}
					} catch (LinphoneCoreException e) {
						e.printStackTrace();
					}
				} else {
					mainActivity.displayCustomToast(getString(R.string.error_network_unreachable), Toast.LENGTH_LONG);
				}
			}
		});

		// History and avatar load off the main thread; setChatRoom's onPostExecute attaches the
		// adapter, so handlers above that need it may run before it exists.
		new setChatRoom().execute(this);
		new setProfilePicture().execute(getContext());

		InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null)
			inputManager.hideSoftInputFromWindow(chatView.getWindowToken(), 0);

		Fragment dynamic = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer2);
		Point point = new Point();
		mainActivity.getWindowManager().getDefaultDisplay().getSize(point);

		// For example on a 1080-pixel wide display with the second container filled, myWidth is
		// 648.
		if (dynamic == null) myWidth = point.x;
		else myWidth = (int)(point.x * 0.6);


		// Give the topmost view of your activity layout hierarchy. This will be used to measure soft keyboard height
		final ImageView emojiButton = (ImageView) chatView.findViewById(R.id.sendEmoji);
		final View rootView = chatView.findViewById(R.id.top_layout);
		// The popup is sized against the root layout so it can take the place of the soft
		// keyboard.
		final EmojiconsPopup popup = new EmojiconsPopup(rootView, chatView.getContext());
		popup.setSizeForSoftKeyboard();

		//If the emoji popup is dismissed, change emojiButton to smiley icon
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				changeEmojiKeyboardIcon(emojiButton, R.drawable.chat_emoji_default);
			}
		});

		//If the text keyboard closes,  also dismiss the emoji popup
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {

			}

			@Override
			public void onKeyboardClose() {
				if (popup.isShowing())
					popup.dismiss();
			}
		});

		//On emoji clicked, add it to edittext
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				if (message == null || emojicon == null) {
					return;
				}

				// Inserts at the caret or replaces the selection, ordering its ends because a
				// selection can run backwards; with no selection (start below 0) the emoji is
				// appended.
				int start = message.getSelectionStart();
				int end = message.getSelectionEnd();
				if (start < 0) {
					message.append(emojicon.getEmoji());
				} else {
					message.getText().replace(Math.min(start, end),
							Math.max(start, end), emojicon.getEmoji(), 0,
							emojicon.getEmoji().length());
				}
			}
		});

		//On backspace clicked, emulate the KEYCODE_DEL key event
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// The synthetic delete key lets the edit text remove an emoji exactly as the
				// keyboard's backspace would.
				KeyEvent event = new KeyEvent(
						0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				message.dispatchKeyEvent(event);
			}
		});

		//On emoji button clicked, open the emoji popup
		emojiButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(!popup.isShowing())
				{

					//If keyboard is visible, simply show the emoji popup
					if(popup.isKeyBoardOpen())
					{
						popup.showAtBottom();
						changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
					}

					//else, open the text keyboard first and immediately after that show the emoji popup
					else
					{
						message.setFocusableInTouchMode(true);
						message.requestFocus();
						popup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (inputMethodManager != null)
							inputMethodManager.showSoftInput(message, InputMethodManager.SHOW_IMPLICIT);
						changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
					}
				}

				//If popup is showing, simply dismiss it to show the undelying text keyboard
				else
				{
					popup.dismiss();
				}
			}
		});

		return chatView;
	}

	private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId){
		iconToBeChanged.setImageResource(drawableResourceId);
	}
	/**
	 * Prepends the next older page. The size cache is cleared first because every loaded row moves
	 * to a new position, and the spinner is set and reset within the same call since loading is
	 * synchronous.
	 */
	@Override
	public void onRefresh() {

		if (adapter == null)
			return;

		mSwipeRefreshLayout.setRefreshing(true);
		messageSizes.clear();
		adapter.showMorePages();
		mSwipeRefreshLayout.setRefreshing(false);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("imageToUploadPath", imageToUploadPath);
	}

	/**
	 * Shows goDown when unread rows lie after the last visible one and goUp when the rest of the
	 * room's unread count lies elsewhere, including messages not yet loaded. Example: 5 unread
	 * with 2 after the last visible row shows both, since 5 - 2 = 3; with all 5 below only goDown
	 * shows.
	 */
	private void refreshUpDown(int lastVisibleItem) {
		int unreadCount = chatRoom.getUnreadMessagesCount();
		if (unreadCount > 0) {

			if (adapter == null) {
				goUp.setVisibility(GONE);
				goDown.setVisibility(GONE);
				return;
			}

			int unreadAfterBrowsedCount = 0;
			List messages = adapter.getHistory();
			int size = messages.size();
			for (int i = lastVisibleItem + 1; i < size; i++) {
				LinphoneChatMessage lcm = (LinphoneChatMessage)messages.get(i);
				if (!lcm.isRead()) {
					unreadAfterBrowsedCount++;
				}
			}

			if (unreadAfterBrowsedCount > 0)
				goDown.setVisibility(VISIBLE);
			else
				goDown.setVisibility(GONE);

			if (unreadCount - unreadAfterBrowsedCount > 0)
				goUp.setVisibility(VISIBLE);
			else
				goUp.setVisibility(GONE);
		} else {
			goUp.setVisibility(GONE);
			goDown.setVisibility(GONE);
		}
	}
	/**
	 * Deselect checked rows
	 */
	private void unCheckAll() {
		SparseBooleanArray checkedItems = messagesList.getCheckedItemPositions();
		int checkSize = checkedItems.size();

		// Unchecked rows stay in the array as false, so only the keys held as true are unchecked.
		for (int i = 0; i < checkSize; i++) {
			if (checkedItems.valueAt(i)) {
				messagesList.setItemChecked(checkedItems.keyAt(i), false);
			}
		}
	}

	/**
	 * Display user info, lastms and lastx
	 */

	private void setChatInfo() {

		// Starts empty so a contact without last-seen data or note shows no stale text. The note,
		// when present, is written last and so replaces the last-seen text.
		chatInfo.setText("");

		LinphoneCore lc = GappManager.getLc();
		// Without a matching friend entry both badges are hidden and the info line stays empty.
		LinphoneFriend lf = lc.findFriendByAddress("sip:" + contactNum + "@server.example");

		if (lf == null) {
			lastmsBtn.setVisibility(GONE);
			locationBtn.setVisibility(GONE);
			return;
		}

		PresenceModel pm = lf.getPresenceModel();

		String lastms = null;
		String lastx = null;
		if (pm == null) {
			lastmsBtn.setVisibility(GONE);
			locationBtn.setVisibility(GONE);
		} else {
			lastms = pm.getLastms();
			lastx = pm.getLastSeen();

			final String latitude = pm.getLatitude();
			final String longitude = pm.getLongitude();

			// The location button needs both coordinates non-empty; the captured values are passed
			// to MapActivity with the room address.
			if (latitude != null && longitude != null && latitude.length() > 0 && longitude.length() > 0) {
				locationBtn.setVisibility(View.VISIBLE);
				locationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(MainActivity.instance(), MapActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("sipUri", sipUri);
						bundle.putString("latitude", latitude);
						bundle.putString("longitude", longitude);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
			} else
				locationBtn.setVisibility(GONE);
		}

		if (lastms == null || lastms.length() == 0)
			lastmsBtn.setVisibility(GONE);
		else
		{
			lastmsBtn.setVisibility(VISIBLE);
			// The value is parsed as an int and thresholds 500, 1000 and 2000 pick indicators 3, 2
			// and 1, with 2000 or more picking 0. For example 750 shows indicator 2.
			int intLastMs = Integer.parseInt(lastms);
			if (intLastMs < 500)
				lastmsBtn.setBackgroundResource(R.drawable.call_quality_indicator_3);
			else if (intLastMs < 1000)
				lastmsBtn.setBackgroundResource(R.drawable.call_quality_indicator_2);
			else if (intLastMs < 2000)
				lastmsBtn.setBackgroundResource(R.drawable.call_quality_indicator_1);
			else
				lastmsBtn.setBackgroundResource(R.drawable.call_quality_indicator_0);
		}

		// Falls back to the value stored in the core, which the composing callback sets to 0.
		if (lastx == null || lastx.length() == 0)
			lastx = lc.gappContactGetLastseen(contactNum);

		if (lastx != null && lastx.length() > 0) {
			// The divisors 60, 3600 and 86400 turn the count into minutes, hours and days: 600
			// gives 10 minutes, 7200 gives 2 hours, and anything of 20 or less, such as 0, shows
			// online.
			long intLastX = Long.parseLong(lastx);
			String lxText;
			if (intLastX > 20 && intLastX < 80) {
				lxText = "Last seen a minute ago";
			} else if (intLastX > 79 && intLastX < 3600) {
				lxText = "last seen " + Long.valueOf(intLastX / 60).intValue() + " minutes ago";
			} else if (intLastX > 3509 && intLastX < 86400) {
				lxText = "last seen " + Long.valueOf(intLastX / 3600).intValue() + " hours ago";
			} else if (intLastX > 86399 && intLastX < 31536001) {
				lxText = "last seen " + Long.valueOf(intLastX / 86400).intValue() + " days ago";
			} else if (intLastX > 31536000) {
				lxText = "last seen more than a year ago";
			} else
				lxText = "online";
			chatInfo.setText(lxText);
		}

		if (pm != null) {
			PresenceNote note = pm.getNote(null);
			// A non-empty note overrides the last-seen text set above.
			if (note != null) {
				String noteText = note.getContent();
				if (noteText != null && noteText.length() > 0)
					chatInfo.setText(noteText);
			}
		}
	}

	/**
	 * Detect virtual keyboard visiblity change
	 */
	public void addVirtualKeyboardVisiblityListener() {

		// Each layout pass refreshes the up/down arrows, then compares the usable screen height
		// with the visible window frame to decide keyboard mode.
		keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				refreshUpDown(messagesList.getLastVisiblePosition());


				MainActivity mainActivity = (MainActivity)getActivity();
				if (mainActivity == null) return;

				View rootView = mainActivity.getWindow().getDecorView().getRootView();
				Rect r = new Rect();

				rootView.getWindowVisibleDisplayFrame(r);

				int usableScreenHeight = Compatibility.getUsableScreenHeight(mainActivity, rootView);
				// Example: usable height 1920, visible frame 1100 tall and a 72-pixel status bar
				// give 1920 - 1100 - 72 = 748, which counts as an open keyboard.
				int heightDiff = usableScreenHeight - (r.bottom - r.top);

				int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					heightDiff -= getResources().getDimensionPixelSize(resourceId);
				}

				if (heightDiff > 200) { // if more than 200 pixels, its probably a keyboard...
					// On KitKat and later the container is padded by the keyboard height so the
					// input bar stays above the keyboard.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						chatContainer.setPadding(0, 0, 0, heightDiff);
					}
					showKeyboardVisibleMode();
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						chatContainer.setPadding(0, 0, 0, 0);
					}
					hideKeyboardVisibleMode();
				}
			}
		};
		MainActivity mainActivity = (MainActivity)getActivity();
		if (mainActivity == null) return;

		mainActivity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
	}

	public void removeVirtualKeyboardVisiblityListener() {
		Compatibility.removeGlobalLayoutListener(chatView.getViewTreeObserver(), keyboardListener);
	}

	/**
	 * Show only compose and send zone
	 */
	public void showKeyboardVisibleMode() {

		// Without the activity there is no configuration to test, so nothing changes.
		if (MainActivity.instance() == null) {
			return;
		}
		boolean landscapemode = MainActivity.instance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		if (landscapemode) {
			if (topBar != null)
				topBar.setVisibility(View.GONE);
		}

		// setComposer reads this to show composing notices in the floating line while typing
		// rather than in the hidden header.
		keyboardVisible = true;

		// Picture
		contactPicture.setVisibility(View.GONE);
		chatInfoLayout.setVisibility(GONE);
		if (gameBoard != null) {
			gameBoard.setVisibility(GONE);
			gameBoardShowing = false;
		}
	}

	/**
	 * After messages are deleted: when rows remain, the room's last message is reset from its
	 * newest stored message and the chat list row updated. Otherwise the row is removed from the
	 * chat list.
	 */
	private void chatListAfterDelete(MainActivity mainActivity) {
		// Rows remaining in the adapter mean the room still has messages, so the newest stored one
		// becomes the room's last message for the chat list.
		if (adapter.getCount() > 0 && MainActivity.isInstanciated()) {
			LinphoneChatMessage [] chats = chatRoom.getHistory(1);
			chatRoom.setLastMsg(chats[0]);
			mainActivity.chatListRefreshUpdate(chatRoom.getPeerAddress().getUserName());
		} else {
			mainActivity.chatListRefreshDelete(chatRoom.getPeerAddress().getUserName());
		}
	}

	/**
	 * Show tabs and history
	 */
	public void hideKeyboardVisibleMode() {

		// Cleared before the isAdded check so the flag is correct even when the fragment is
		// detached; wasVisible keeps what the board test below needs.
		boolean wasVisible = keyboardVisible;
		keyboardVisible = false;
		if (!isAdded()) {
			return;
		}

		boolean landscapemode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		if (landscapemode) {
			if (topBar != null)
				topBar.setVisibility(View.VISIBLE);
		}

		// Picture
		if (contactNum.startsWith("CONF"))
			contactPicture.setVisibility(View.VISIBLE);
		else if (contactNum.startsWith("OUT"))
			contactPicture.setVisibility(View.VISIBLE);
		else if (contactNum.startsWith("GAME")) {
			if (landscapemode) {
				if (wasVisible) {
					gameBoard.setVisibility(VISIBLE);
					gameBoardShowing = true;
				}
				// The game is resized only when its board size differs from the view's and the
				// view is wider than tall, which avoids resizing with a stale portrait
				// measurement.
				if (gameBoardShowing) {
					if (game.getBoardWidth() != gameBoard.getWidth() && gameBoard.getWidth() > gameBoard.getHeight() && game.getBoardHeight() != gameBoard.getHeight())
						game.setBoardSize(gameBoard.getWidth(), gameBoard.getHeight());
				}
			} else if (gameBoardShowing && game.getBoardWidth() != gameBoard.getWidth())
				// In portrait the board takes the space it is given.
				game.setBoardSize(gameBoard.getWidth(), gameBoard.getHeight());
		}
		else
			contactPicture.setVisibility(View.VISIBLE);

		chatInfoLayout.setVisibility(VISIBLE);
	}

	/**
	 * Builds one of three menus: picture sizes for sendPicture, call quality for the call button,
	 * or otherwise a message menu for the long-pressed row. Message items use the row's storage id
	 * as group id so onContextItemSelected can recover which message was chosen.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.sendPicture) {
			if (!fromChooser)
				return;
			fromChooser = false;
			menu.add(0, MENU_PICTURE_SMALL, 0, getString(R.string.share_picture_size_small));
			menu.add(0, MENU_PICTURE_MEDIUM, 0, getString(R.string.share_picture_size_medium));
			menu.add(0, MENU_PICTURE_LARGE, 0, getString(R.string.share_picture_size_large));
			menu.add(0, MENU_PICTURE_REAL, 0, getString(R.string.share_picture_size_real));
			return;
		}

		if (v.getId() == R.id.call) {
			menu.add(0, MENU_CALL_HIGH, 0, getString(R.string.HDVoice));
			menu.add(0, MENU_CALL_MEDIUM, 0, getString(R.string.normal_quality));
			menu.add(0, MENU_CALL_LOW, 0, getString(R.string.low_speed));
			return;
		}

		// A row's tag holds the message storage id; tags of 0 or less, and missing or system
		// messages, get no menu.
		int id = Integer.parseInt(v.getTag().toString());
		if (id <= 0)
			return;

		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null)
			return;
		LinphoneChatMessage chat = lc.getMessage(id);

		if (chat == null || chat.isSystem()) {
			return;
		}

		menu.add(id, MENU_FORWARD_MESSAGE, 0, getString(R.string.forward));
		if (contactNum.startsWith("CHAN"))
		menu.add(id, MENU_COMMENT_MESSAGE, 0, getString(R.string.comment));
		else
		menu.add(id, MENU_REPLY_MESSAGE, 0, getString(R.string.reply));

		// Matches the exact class name, so only a plain ImageView qualifies and subclasses such as
		// RoundedImageView don't.
		if (v.getClass().getName().equalsIgnoreCase("android.widget.ImageView")) {
			menu.add(id, MENU_SAVE_PICTURE, 0, getString(R.string.save_picture));
		}

		// Any TextView, including subclasses, offers text copy.
		if (v instanceof TextView)
			menu.add(id, MENU_COPY_TEXT, 0, getString(R.string.copy_text));

		menu.add(id, MENU_DELETE_MESSAGE, 0, getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For message items the group id carries the message id; call items ignore it. Every item
		// is reported as handled.
		int id = item.getGroupId();
		switch (item.getItemId()) {
		case MENU_SAVE_PICTURE:
			saveImageToMediaStore(id);
			break;
		case MENU_FORWARD_MESSAGE:
			InputMethodManager inputManager = (InputMethodManager) MainActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(chatView.getWindowToken(), 0);
			if (MainActivity.instance() != null) {
				MainActivity.instance().displayMultiContactSelect(sipUri, id);
			}
			break;
		case MENU_REPLY_MESSAGE:
			replyMessage(id);
			break;
		case MENU_COMMENT_MESSAGE:
			message.setEnabled(true);
			commentMessage(id);
			break;
		case MENU_COPY_TEXT:
			copyTextMessageToClipboard(id);
			break;
		case MENU_DELETE_MESSAGE:
			// Cancels any transfer of the message before deleting it from the list and storage,
			// then updates the chat list row.
			Zing.getInstance().fileSharingCancelMessage(id);
			adapter.deleteChatEntryById(id);
			adapter.notifyDataSetChanged();
			if (MainActivity.instance() != null)
				chatListAfterDelete(MainActivity.instance());
			break;
			// audio/video calls
		case MENU_CALL_HIGH:
			GappManager.getInstance().newOutgoingCall(contactNum, null, 30, true);
			break;
		case MENU_CALL_MEDIUM:
			GappManager.getInstance().newOutgoingCall(contactNum, null, 10, true);
			break;
		case MENU_CALL_LOW:
			GappManager.getInstance().newOutgoingCall(contactNum, null, 5, true);
			break;
		}
		return true;
	}

	/**
	 * Undoes what onResume added: text watcher, keyboard listener and core listener. The draft is
	 * saved while the core is still available.
	 */
	@Override
	public void onPause() {
		message.removeTextChangedListener(textWatcher);

		removeVirtualKeyboardVisiblityListener();
		Zing.getInstance().removeMessageNotification();

		if (GappManager.isInstanciated()) {
			doDrafts();
		}

		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.removeListener(mListener);
		}

		super.onPause();
	}

	/**
	 * The inner adapters hold a reference to this fragment, so clearing the drawers releases them
	 * along with it. A recording or playback still running is stopped and its recorder or player
	 * released, which frees the microphone.
	 */
	@Override
	public void onDestroy() {
		if ( MainActivity.instance() != null) {
			MainActivity.instance().getRightDrawer().setAdapter(null);
			MainActivity.instance().getLeftDrawer().setAdapter((ExpandableListAdapter) null);
		}
		stopRecording();
		ditchMediaRecorder();
		stopPlayback();
		ditchMediaPlayback();

		super.onDestroy();
	}


	/**
	 * Non-empty text is stored as the contact's draft and flags the room with 1; empty text
	 * deletes the draft and sets 0. The chat list row is upserted in the first case and updated in
	 * the second.
	 */
	public void doDrafts() {
		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null) return;

		if (!message.getText().toString().equals(""))
		{
			chatRoom.setDraft(1);
			lc.saveDraft(contactNum, message.getText().toString());
			if (MainActivity.instance() != null)
				MainActivity.instance().chatListRefreshUpsert(chatRoom.getPeerAddress().getUserName());
		}
		else
		{
			chatRoom.setDraft(0);
			lc.deleteDraft(contactNum);
			if (MainActivity.instance() != null)
				MainActivity.instance().chatListRefreshUpdate(chatRoom.getPeerAddress().getUserName());
		}
	}


	@Override
	public void onResume() {
		super.onResume();

		message.addTextChangedListener(textWatcher);

		addVirtualKeyboardVisiblityListener();


		// When unread messages exist and the first entry of getHistoryRange(0, 0) has a larger
		// storage id than the last loaded row, the current span of maxRows rows is reloaded and
		// the list scrolls to the first unread row after layout.
		if (chatRoom.getUnreadMessagesCount() > 0 && adapter != null) {
			ArrayList<LinphoneChatMessage> history = adapter.getHistory();
			if (history.size() == 0 || chatRoom.getHistoryRange(0, 0)[0].getStorageId() > history.get(history.size() -1).getStorageId()) {
				ArrayList<LinphoneChatMessage> messages = adapter.refreshHistory();
				adapter.notifyDataSetChanged();
				for (int i = 0; i < messages.size(); i++) {

					if (!messages.get(i).isRead()) {
						final int pos = i;
						messagesList.post(new Runnable() {
							@Override
							public void run() {
								messagesList.setSelection(pos);
							}
						});
						break;
					}
				}
			}
		}

		if (message.getText().toString().equals("")) {
			sendMessage.setImageResource(R.drawable.chat_mic_default);
		} else {
			sendMessage.setImageResource(R.drawable.chat_send_default);
		}

		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {

			MainActivity mainActivity =(MainActivity)getActivity();
			if (mainActivity != null) {
				mainActivity.selectMenu(FragmentsAvailable.CHAT);
				mainActivity.updateChatFragment(this);
			}

			// isSettingDraft brackets setText so the watcher skips the composing notice; a null
			// draft clears the box and no caret is placed.
			String draft_string = lc.getDraft(contactNum);
			isSettingDraft = true;
			message.setText(draft_string);
			if (draft_string != null)
				message.setSelection(draft_string.length());
			isSettingDraft = false;

			lc.addListener(mListener);

			// Replays the current call's state through the listener so the icons match a call that
			// changed while the screen was paused.
			LinphoneCall call = getCurrentCall(lc);
			if (call != null)
				mListener.callState(lc, call, call.getState(), null);
			else if (contactNum.startsWith("BUDDLOC")) {
				if (GappPreferences.instance().isLocationTrackingEnabled())
					callButton.setImageResource(R.drawable.location_default);
				else
					callButton.setImageResource(R.drawable.location_disabled);
			}
			else
				callButton.setImageResource(R.drawable.call_state_ringing_default);

			if (lc.isSpeakerEnabled())
				audioChanSpeaker.setImageResource(R.drawable.speaker_circle_on);
			else
				audioChanSpeaker.setImageResource(R.drawable.speaker_circle_off);
		}

		setComposer();
	}

	/**
	 * With composers present, they show in the floating line when the keyboard is up or in the
	 * header info when it is down. With none, CONF chats show the member count from the drawer
	 * adapter and other chats fall back to setChatInfo.
	 */
	synchronized public void setComposer() {
		// OUT chats show a fixed label with the number after its three-letter prefix; OUT123 shows
		// "OUT: +123".
		if (contactNum.startsWith("OUT"))
			chatInfo.setText(MessageFormat.format("OUT: +{0}", contactNum.substring(3)));
		else {
		String[] forwhom = chatRoom.getComposers();

		if (forwhom.length > 0) {
			if (contactNum.startsWith("CONF")) {
				if (keyboardVisible) {
					remoteComposing.setText(GappUtils.composeString(forwhom, remoteComposing.getContext()));
					remoteComposing.setVisibility(View.VISIBLE);
				}
				else
					chatInfo.setText(GappUtils.composeString(forwhom, remoteComposing.getContext()));
			}
			else
			for (String who : forwhom) {
				// In chats other than CONF only the contact's own entry among the composers
				// counts.
				if (who.equals(contactNum))
					if (keyboardVisible) {
						remoteComposing.setText(R.string.typing);
						remoteComposing.setVisibility(VISIBLE);
					}
					else
						chatInfo.setText(R.string.typing);
			}
		} else {
			remoteComposing.setVisibility(View.GONE);

			if (contactNum.startsWith("CONF")) {
				String chatInfoText = "";
				ChatroomMember[] members = null;
				// For CONF chats the right drawer holds a ConfRightDrawerAdapter set by
				// ConfSetMembers. Until then it holds none or the plain one of setChatRoom.
				ListAdapter adapter = MainActivity.instance().getRightDrawer().getAdapter();
				// Any other adapter leaves members null, which shows an empty info line.
				if (adapter instanceof ConfRightDrawerAdapter)
					members = ((ConfRightDrawerAdapter)adapter).getMembers();
				if (members != null && members.length > 1) {
					// Slot 0 of members is reserved for the drawer header, so a 4-entry array
					// shows 3 members.
					chatInfoText = String.format(Locale.getDefault(), "%d members", members.length - 1);
				}
				chatInfo.setText(chatInfoText);
			}
			else
				setChatInfo();
		}
		}
	}

	/**
	 * Empty box: clears the previous path, shows the recording bar in STOP mode and starts
	 * recording, with a toast and a null path on failure. Otherwise the text is sent as a new
	 * message after the stored draft is deleted.
	 */
	@Override
	public void onClick(View v) {
		MainActivity mainActivity = (MainActivity)getActivity();
		if (mainActivity == null) return;

		if (message.getText().toString().equals("")) {
			recordedAudioFile = null;

			messageLayout.setVisibility(View.GONE);
			recordingLayout.setVisibility(View.VISIBLE);
			recordingProgressbar.setVisibility(View.VISIBLE);
			playbackSeekbar.setVisibility(View.GONE);
			recControlState = RecordingControls.STOP;
			recControl.setImageResource(R.drawable.chat_mic_stop);
			try {
				recordedAudioFile = beginRecording();
			} catch (Exception e) {
				e.printStackTrace();
				mainActivity.displayCustomToast("An error occured while preparing to record audio",
						Toast.LENGTH_SHORT);
			}
		} else {
			// For OUT chats the peer's display name, when present, is stored under the number.
			if (contactNum.startsWith("OUT")) {
				String addressName = chatRoom.getPeerAddress().getDisplayName();
				if (addressName != null) {
					GappManager.getLc().nameUpdateOrInsert(contactNum, addressName);
				}
			}
			chatRoom.setDraft(0);
			GappManager.getLc().deleteDraft(contactNum);

			LinphoneChatMessage chatMessage = chatRoom.createGappChatMessage(message.getText().toString().getBytes());
			chatMessage.setListener(mainActivity);

			chatMessage.setOutgoing();

			// Clearing the box makes the watcher switch the button back to the mic icon.
			message.setText("");

			// replyToId and commentOnId hold the target message id. -1 and 0 both mean none, so
			// only positive values attach a reference. Comments set the same reference plus
			// message type 2048. Both are reset to 0 and the bar hidden once used.
			if (replyToId > 0) {
				chatMessage.setReMessage(replyToId);
				replyToId = 0;
				replyLayout.setVisibility(GONE);
			}
			else if (commentOnId > 0) {
				chatMessage.setReMessage(commentOnId);
				chatMessage.setMsgType(2048L);
				commentOnId = 0;
				replyLayout.setVisibility(GONE);
			}
			chatMessage.setState(LinphoneChatMessage.State.InProgress);
			chatRoom.sendChatMessage(chatMessage);

			adapter.addChatEntry(chatMessage);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends a bodiless message whose external URL names the sticker group and number;
	 * calculateSize parses those two values back out to size the row.
	 */
	public void sendSticker(Sticker sticker) {
		LinphoneChatMessage lcm = chatRoom.createLinphoneChatMessage(null);
		lcm.setOutgoing();
		// For group 2 and number 5 the URL ends in "&group=2&number=5&type=sticker".
		String url = getResources().getString(R.string.sticker_download_url)+ "?identity=" +
						MainActivity.me + "&group=" + sticker.getGroup() + "&number=" + sticker.getNumber() + "&type=sticker";

		lcm.setExternalBodyUrl(url);
		if (replyToId > 0) {
			lcm.setReMessage(replyToId);
			replyToId = 0;
			replyLayout.setVisibility(GONE);
		}
		else if (commentOnId > 0) {
			lcm.setReMessage(commentOnId);
			lcm.setMsgType(2048L);
			commentOnId = 0;
			replyLayout.setVisibility(GONE);
		}
		lcm.setState(LinphoneChatMessage.State.InProgress);
		chatRoom.sendChatMessage(lcm);
		adapter.addChatEntry(lcm);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows the bar with id as comment target and previews the message: sender name, then a local
	 * file (audio, video or a small decoded picture), a remote URL (placeholder by type) or text.
	 * Text from CHAN senders has its HTML removed and game or system messages are made readable.
	 * Finally focuses the box and asks for the keyboard.
	 */
	private void commentMessage(int id) {
		replyLayout.setVisibility(View.VISIBLE);
		commentOnId = id;

		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {

			LinphoneChatMessage chat = lc.getMessage(id);

			// A message with storage id 0 keeps the bar open and the target set, but skips the
			// preview and the keyboard request.
			if (chat.getStorageId() == 0) return;

			String url = chat.getExternalBodyUrl();
			String emb_path = chat.getAppData();
			String xfrom = chat.getXFrom();

			// The X-From value, when present, is used for the sender name instead of the From
			// address.
			String uriName = GappUtils.getURIName(xfrom == null? chat.getFrom().asStringUriOnly(): xfrom, MainActivity.instance());
			replyFrom.setText(uriName);

			if (emb_path != null) {
				replyImage.setVisibility(View.VISIBLE);

				GappUtils.AttachmentType type = GappUtils.getAttachmentType(emb_path);

				if (type == GappUtils.AttachmentType.GappAudioChat || type == GappUtils.AttachmentType.Audio) {
					replyImage.setBackgroundResource(R.drawable.voicemessageplaceholder);
					replyMessage.setText(R.string.audio);
				}
				else if (type== GappUtils.AttachmentType.Video ) {
					replyImage.setBackgroundResource(R.drawable.videoplaceholder);
					replyMessage.setText(R.string.video);
				}
				else if (type == GappUtils.AttachmentType.Picture) {
					// Two-pass decode: the first reads only the bounds, from which a sample size
					// for a 32 by 32 target is chosen, so a large photo isn't loaded whole.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(emb_path, options);
					options.inSampleSize = GappUtils.calculateInSampleSize(options, 32, 32);
					options.inJustDecodeBounds = false;
					Bitmap bm = BitmapFactory.decodeFile(emb_path, options);
					replyImage.setImageBitmap(bm);
					replyMessage.setText(R.string.photo);
				}
			} else if (url != null) {
				replyImage.setVisibility(View.VISIBLE);

				if (GappUtils.getAttachmentType(url) == GappUtils.AttachmentType.Picture) {
					replyImage.setBackgroundResource(R.drawable.imageplaceholder);
					replyMessage.setText(R.string.photo);
				} else if (GappUtils.getAttachmentType(url) == GappUtils.AttachmentType.Video) {
					replyImage.setBackgroundResource(R.drawable.videoplaceholder);
					replyMessage.setText(R.string.video);
				} else if (GappUtils.getAttachmentType(url) == GappUtils.AttachmentType.GappAudioChat) {
					replyImage.setBackgroundResource(R.drawable.voicemessageplaceholder);
					replyMessage.setText(R.string.audio);
				} else {
					replyImage.setBackgroundResource(R.drawable.imageplaceholder);
					replyMessage.setText(R.string.attachment);
				}
			} else {
				//no embeded content, no URL
				String txt = chat.getText();
				if (txt != null && !txt.equals("")) {
					boolean is_system = chat.isSystem();
					boolean is_game = chat.isGame();

					if (!is_system && !is_game) {
						if (chat.getFrom().getUserName().toUpperCase(Locale.US).startsWith("CHAN"))
						txt = Compatibility.HtmlfromHtml(txt).toString();
					} else {
						if (is_game)
							txt = GappUtils.gameToReadable(MainActivity.instance(), chat);
						else
							txt = GappUtils.systemToReadable(MainActivity.instance(), chat);
					}
				}
				replyImage.setVisibility(View.GONE);
				replyMessage.setText(txt);
			}
		}
		message.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) MainActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null)
			inputManager.showSoftInput(message, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Same preview as commentMessage but sets replyToId; local audio is recognised only as
	 * GappAudioChat, while commentMessage also accepts Audio.
	 */
	private void replyMessage(int id) {
		replyLayout.setVisibility(View.VISIBLE);
		replyToId = id;

		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {

			LinphoneChatMessage chat = lc.getMessage(id);

			if (chat.getStorageId() == 0) return;

			String url = chat.getExternalBodyUrl();
			String emb_path = chat.getAppData();
			String xfrom = chat.getXFrom();

			String uriName = GappUtils.getURIName(xfrom == null? chat.getFrom().asStringUriOnly(): xfrom, MainActivity.instance());
			replyFrom.setText(uriName);

			if (emb_path != null) {
				replyImage.setVisibility(View.VISIBLE);

				if (GappUtils.getAttachmentType(emb_path) == GappUtils.AttachmentType.GappAudioChat) {
					replyImage.setBackgroundResource(R.drawable.voicemessageplaceholder);
					replyMessage.setText(R.string.audio);
				}
				else if (GappUtils.getAttachmentType(emb_path) == GappUtils.AttachmentType.Video ) {
					replyImage.setBackgroundResource(R.drawable.videoplaceholder);
					replyMessage.setText(R.string.video);
				}
				else if (GappUtils.getAttachmentType(emb_path) == GappUtils.AttachmentType.Picture) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(emb_path, options);
					options.inSampleSize = GappUtils.calculateInSampleSize(options, 32, 32);
					options.inJustDecodeBounds = false;
					Bitmap bm = BitmapFactory.decodeFile(emb_path, options);
					replyImage.setImageBitmap(bm);
					replyMessage.setText(R.string.photo);
				}
			} else if (url != null) {
				replyImage.setVisibility(View.VISIBLE);

				if (GappUtils.getAttachmentType(url) == GappUtils.AttachmentType.Picture) {
					replyImage.setBackgroundResource(R.drawable.imageplaceholder);
					replyMessage.setText(R.string.photo);
				} else if (GappUtils.getAttachmentType(url) == GappUtils.AttachmentType.Video) {
					replyImage.setBackgroundResource(R.drawable.videoplaceholder);
					replyMessage.setText(R.string.video);
				} else if (GappUtils.getAttachmentType(url) == GappUtils.AttachmentType.GappAudioChat) {
					replyImage.setBackgroundResource(R.drawable.voicemessageplaceholder);
					replyMessage.setText(R.string.audio);
				} else {
					replyImage.setBackgroundResource(R.drawable.imageplaceholder);
					replyMessage.setText(R.string.attachment);
				}
			} else {
				//no embeded content, no URL
				String txt = chat.getText();
				if (txt != null && !txt.equals("")) {
					boolean is_system = chat.isSystem();
					boolean is_game = chat.isGame();

					if (!is_system && !is_game) {
						if (chat.getFrom().getUserName().toUpperCase(Locale.US).startsWith("CHAN"))
							txt = Compatibility.HtmlfromHtml(txt).toString();
					} else {
						if (is_game)
							txt = GappUtils.gameToReadable(MainActivity.instance(), chat);
						else
							txt = GappUtils.systemToReadable(MainActivity.instance(), chat);
					}
				}
				replyImage.setVisibility(View.GONE);
				replyMessage.setText(txt);
			}
		}
		message.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) MainActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null)
			inputManager.showSoftInput(message, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Releases any earlier recorder, records microphone AAC in an MPEG-4 container to a new unique
	 * path and restarts the timer at zero. prepare must come before start; either may throw, and
	 * onClick catches it.
	 */
	private String beginRecording() throws IllegalStateException, IOException {
		ditchMediaRecorder();
		String file = GappManager.getUniqueName(".aac", MainActivity.me, GappUtils.AttachmentType.GappAudioChat);
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setOutputFile(file);
		mediaRecorder.prepare();
		mediaRecorder.start();

		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
		return file;
	}

	/**
	 * The timer is stopped first so it halts even if the recorder stop throws, which it does when
	 * nothing was recorded or it was already stopped; the exception is logged so cleanup can go on
	 * to release.
	 */
	private void stopRecording() {
		if (timer != null) {
			timer.stop();
		}
		try {
			if (mediaRecorder != null) {
				mediaRecorder.stop();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nulling the field makes later stop and release calls no-ops and lets beginRecording start
	 * fresh.
	 */
	private void ditchMediaRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
		}
		mediaRecorder = null;
	}

	/**
	 * The first call builds the player for the file and prepares it; onPrepared sets the seek bar
	 * range, starts the once-per-second update task and starts playback. With a player already
	 * present it only calls start, resuming or restarting it.
	 */
	private void startPlayback(String file) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {

		if (mediaPlayer == null) {
			final Timer mTimer = new Timer();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(file);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {

					// Duration and positions are both in milliseconds, so seek bar progress maps
					// straight onto seekTo.
					final int duration = mediaPlayer.getDuration();
					playbackSeekbar.setMax(duration);

					// Updates the seek bar once per second on the UI thread, where the player is
					// also released. The task cancels itself once playback ends or the player is
					// gone.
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
										int currentPosition = mediaPlayer.getCurrentPosition();
										playbackSeekbar.setProgress(currentPosition);
									}
								}
							});
						}
					},  0, 1000);

					mediaPlayer.start();
				}
			});

			// Stops the timer and update task and returns the control to PLAY. The player is kept,
			// so the next PLAY tap goes through the start-only branch.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					timer.stop();
					mTimer.cancel();

					recControlState = RecordingControls.PLAY;
					recControl.setImageResource(R.drawable.chat_mic_play);
				}
			});

			mediaPlayer.prepare();
		} else {
			mediaPlayer.start();
		}
	}

	private void pausePlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Stops without releasing; ditchMediaPlayback must follow before the field is reused.
	 */
	private void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}

	private void ditchMediaPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;
	}

	/**
	 * Searches only the loaded rows by storage id; a message not loaded or without text copies
	 * nothing and shows no toast.
	 */
	private void copyTextMessageToClipboard(int id) {
		LinphoneChatMessage chat = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			LinphoneChatMessage lcm = adapter.getItem(i);
			if (lcm.getStorageId() == id) {
				chat = lcm;
				break;
			}
		}

		if (chat != null) {
			String txt = chat.getText();
			if (txt != null) {
				Compatibility.copyTextToClipboard(getActivity(), txt);
				MainActivity.instance().displayCustomToast(getString(R.string.text_copied_to_clipboard), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Appends the message, which also upserts the chat list row, redraws and refreshes the header
	 * text.
	 */
	public void onMessageReceived(LinphoneChatMessage message) {
		adapter.addChatEntry(message);
		adapter.notifyDataSetChanged();
		setComposer();
	}

	public String getSipUri() {
		return sipUri;
	}

	/**
	 * Creates a temporary .jpg in the external cache for the camera to write into, falling back to
	 * a unique app path if that fails, and keeps the path in imageToUploadPath for
	 * onActivityResult.
	 */
	public void pickImageCamera(Context context) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File cacheDir = context.getExternalCacheDir();
		File photoFile;
		try {
			photoFile = File.createTempFile("zing", ".jpg", cacheDir);
		} catch (IOException e) {
			e.printStackTrace();
			photoFile = new File(GappManager.getUniqueName(".jpg", MainActivity.me, GappUtils.AttachmentType.Picture));
		}
		imageToUploadPath = photoFile.getPath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Compatibility.UriFromFile(context, photoFile));
		startActivityForResult(intent, ACTION_CAMERA_PHOTO);
	}

	public void pickImageGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACTION_GALLERY_PHOTO);
	}

	/**
	 * Same as pickImageCamera with an .mp4 file and quality extra 1; the camera is started only if
	 * some activity resolves the intent.
	 */
	public void pickVideoCamera(Context context) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		File cacheDir = context.getExternalCacheDir();
		File videoFile;
		try {
			videoFile = File.createTempFile("zing", ".mp4", cacheDir);
		} catch (IOException e) {
			e.printStackTrace();
			videoFile = new File(GappManager.getUniqueName(".mp4", MainActivity.me, GappUtils.AttachmentType.Picture));
		}
		imageToUploadPath = videoFile.getPath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Compatibility.UriFromFile(context, videoFile));
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		if (intent.resolveActivity(MainActivity.instance().getPackageManager()) != null) {
			startActivityForResult(intent, ACTION_CAMERA_VIDEO);
		}
	}

	/**
	 * Finds the loaded message with this storage id and inserts its local file into the media
	 * store; failures are logged.
	 */
	private void saveImageToMediaStore(int id) {
		for (LinphoneChatMessage chat : adapter.getHistory()) {
			if (chat.getStorageId() != id)
				continue;

			String localFile = chat.getAppData();
			try {
				MediaStore.Images.Media.insertImage(MainActivity.instance().getContentResolver(), localFile, "", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Restores the message bar, then, for a valid path, sends the picture to the crop activity in
	 * mode 2 with a 1:1 aspect and 128 by 128 output. A null path shows an error dialog instead.
	 */
	private void showPopupMenuAskingImageSize(String filePath) {
		attachLayout.setVisibility(GONE);
		messageLayout.setVisibility(VISIBLE);

		if (filePath == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
					.setMessage("Error: invalid image, no file name")
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			return;
		}

		// The substring keeps the leading slash, so "/dir/a.jpg" passes "/a.jpg" to getUniqueName.
		String outputPath = GappManager.getUniqueName(filePath.substring(filePath.lastIndexOf("/")), MainActivity.me,
				GappUtils.AttachmentType.Picture);
		Intent intent = new Intent(MainActivity.instance(), CropImageActivity.class);
		intent.putExtra("MODE", 2);
		intent.putExtra("image-path", filePath);
		intent.putExtra("output-path", outputPath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		startActivityForResult(intent, CROP_PROFILEPHOTO);
	}

	/**
	 * Anything but RESULT_OK is ignored. Camera photos and gallery picks go through the crop step,
	 * while camera video and crop results are saved and sent right away.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != Activity.RESULT_OK) return;

		switch (requestCode) {
		case ACTION_CAMERA_PHOTO:
			showPopupMenuAskingImageSize(imageToUploadPath);
			break;
		// Writes a thumbnail for the video, builds a bodiless message holding its path, saves it
		// in upload-progress state and starts the multipart upload.
		case ACTION_CAMERA_VIDEO: {
			attachLayout.setVisibility(GONE);
			messageLayout.setVisibility(VISIBLE);
			GappUtils.saveVideoThumbnail(MainActivity.instance(), imageToUploadPath);

			LinphoneChatMessage lcm = chatRoom.createLinphoneChatMessage(null);
			lcm.setOutgoing();
			lcm.setAppData(imageToUploadPath);

			if (replyToId > 0) {
				lcm.setReMessage(replyToId);
				replyToId = 0;
				replyLayout.setVisibility(GONE);
			}
			else if (commentOnId > 0) {
				lcm.setReMessage(commentOnId);
				lcm.setMsgType(2048L);
				commentOnId = 0;
				replyLayout.setVisibility(GONE);
			}
			lcm.setState(LinphoneChatMessage.State.FileUploadProgress);
			chatRoom.saveMessage(lcm);

			// If the adapter doesn't exist yet, only the chat list row is refreshed; the message
			// is already saved, so it shows once history loads.
			if (adapter == null) {
				MainActivity mainActivity = (MainActivity)getActivity();
				if (mainActivity != null)
					mainActivity.chatListRefreshUpsert(lcm.getChatRoom().getPeerAddress().getUserName());
			} else {
				adapter.addChatEntry(lcm);
				adapter.notifyDataSetChanged();
			}
			GappManager.sendMultipartMessage(imageToUploadPath, lcm, Zing.getInstance());
			break;
		}
		case ACTION_GALLERY_PHOTO: {
			Uri selectedImage = data.getData();
			// A path that can't be resolved is null, and showPopupMenuAskingImageSize then shows
			// its error dialog.
			imageToUploadPath = Compatibility.getRealPathFromURI(getContext(), selectedImage);
			showPopupMenuAskingImageSize(imageToUploadPath);
			break;
		}
		case CROP_PROFILEPHOTO: {
			String outputPath = data.getStringExtra("output-path");
			String caption = data.getStringExtra("TEXT");
			// An empty caption sends no text, only the picture.
			String text = "".equals(caption) ? null : caption;

			if (outputPath == null) return;

			GappUtils.saveThumbnail(MainActivity.instance(), outputPath);

			LinphoneChatMessage lcm = chatRoom.createLinphoneChatMessage(text);
			lcm.setOutgoing();
			lcm.setAppData(outputPath);

			if (replyToId > 0) {
				lcm.setReMessage(replyToId);
				replyToId = 0;
				replyLayout.setVisibility(GONE);
			}
			else if (commentOnId > 0) {
				lcm.setReMessage(commentOnId);
				lcm.setMsgType(2048L);
				commentOnId = 0;
				replyLayout.setVisibility(GONE);
			}
			lcm.setState(LinphoneChatMessage.State.FileUploadProgress);
			chatRoom.saveMessage(lcm);

			if (adapter == null) {
				MainActivity mainActivity = (MainActivity)getActivity();
				if (mainActivity != null)
					mainActivity.chatListRefreshUpsert(lcm.getChatRoom().getPeerAddress().getUserName());
			} else {
				adapter.addChatEntry(lcm);
				adapter.notifyDataSetChanged();
			}
			GappManager.sendMultipartMessage(outputPath, lcm, Zing.getInstance());
			break;
		}
		}
	}

	/**
	 * Returns the loaded instance with the same storage id, only when lcm belongs to this room;
	 * callers change that instance so a redraw picks up the new state.
	 */
	private LinphoneChatMessage findMessageInHistory(LinphoneChatMessage lcm) {
		if (adapter == null) return null;

		if (chatRoom != null && chatRoom.getPeerAddress().getUserName()
				.equalsIgnoreCase(lcm.getChatRoom().getPeerAddress().getUserName())) {
			for (LinphoneChatMessage chat : adapter.getHistory()) {
				if (lcm.getStorageId() == chat.getStorageId())
					return chat;
			}
		}
		return null;
	}

	/**
	 * Scans only the visible positions; the child index is the position minus the first visible
	 * one. With first visible 10 and a match at 13 the child is 3. Returns null when the row is
	 * scrolled off.
	 */
	private View findViewInList(LinphoneChatMessage lcm) {
		int firstVisible = messagesList.getFirstVisiblePosition();
		int lastVisible = messagesList.getLastVisiblePosition();
		for (int i = firstVisible; i <= lastVisible; i++) {
			LinphoneChatMessage chat = (LinphoneChatMessage) messagesList.getItemAtPosition(i);
			if (chat.getStorageId() == lcm.getStorageId())
				return messagesList.getChildAt(i - firstVisible);
		}
		return null;
	}

	/**
	 * Copies the downloaded file path into the loaded message and marks it delivered. Its cached
	 * size is dropped and the visible row rebound, so the bubble is measured again with the file.
	 */
	public void downloadDone(LinphoneChatMessage lcm) {
		LinphoneChatMessage chat = findMessageInHistory(lcm);
		if (chat == null) return;

		chat.setAppData(lcm.getAppData());
		chat.setState(LinphoneChatMessage.State.Delivered);

		int firstVisible = messagesList.getFirstVisiblePosition();
		int lastVisible = messagesList.getLastVisiblePosition();
		for (int i = firstVisible; i <= lastVisible; i++) {
			LinphoneChatMessage item = (LinphoneChatMessage) messagesList.getItemAtPosition(i);
			if (item.getStorageId() == lcm.getStorageId()) {
				View row = messagesList.getChildAt(i - firstVisible);
				messageSizes.delete(i);
				adapter.getView(i, row, messagesList);
			}
		}
	}

	/**
	 * Marks the message in progress and, if its row is visible, shows the in-progress icon and
	 * time and hides the spinner and upload bar.
	 */
	public void uploadDone(LinphoneChatMessage lcm) {
		LinphoneChatMessage chat = findMessageInHistory(lcm);
		if (chat == null) return;

		chat.setState(LinphoneChatMessage.State.InProgress);
		View row = findViewInList(chat);
		if (row != null) {
			ImageView status = (ImageView) row.findViewById(R.id.status);
			status.setVisibility(VISIBLE);
			status.setImageResource(R.drawable.chat_message_inprogress);
			((TextView) row.findViewById(R.id.time)).setText(GappUtils.timestampToHumanDate(MainActivity.instance(), chat.getTime()));
			row.findViewById(R.id.spinner).setVisibility(GONE);
			row.findViewById(R.id.uploadLayout).setVisibility(GONE);
			row.findViewById(R.id.tsLayout).setVisibility(VISIBLE);
		}
	}

	/**
	 * Marks the download cancelled and restores the time line of a visible row without changing
	 * its status icon.
	 */
	public void downloadCanceled(LinphoneChatMessage lcm) {
		LinphoneChatMessage chat = findMessageInHistory(lcm);
		if (chat == null) return;

		chat.setState(LinphoneChatMessage.State.FileDownloadCanceled);
		View row = findViewInList(chat);
		if (row != null) {
			((TextView) row.findViewById(R.id.time)).setText(GappUtils.timestampToHumanDate(MainActivity.instance(), chat.getTime()));
			row.findViewById(R.id.spinner).setVisibility(GONE);
			row.findViewById(R.id.uploadLayout).setVisibility(GONE);
			row.findViewById(R.id.tsLayout).setVisibility(VISIBLE);
		}
	}

	/**
	 * Marks the upload cancelled, hides the status icon of a visible row and restores its time
	 * line.
	 */
	public void uploadCanceled(LinphoneChatMessage lcm) {
		LinphoneChatMessage chat = findMessageInHistory(lcm);
		if (chat == null) return;

		chat.setState(LinphoneChatMessage.State.FileUploadCanceled);
		View row = findViewInList(chat);
		if (row != null) {
			row.findViewById(R.id.status).setVisibility(GONE);
			((TextView) row.findViewById(R.id.time)).setText(GappUtils.timestampToHumanDate(MainActivity.instance(), chat.getTime()));
			row.findViewById(R.id.spinner).setVisibility(GONE);
			row.findViewById(R.id.uploadLayout).setVisibility(GONE);
			row.findViewById(R.id.tsLayout).setVisibility(VISIBLE);
		}
	}

	/**
	 * Marks the transfer failed and rebinds the visible row so the bubble shows the error state;
	 * its cached size is kept.
	 */
	public void downloadError(LinphoneChatMessage lcm) {
		LinphoneChatMessage chat = findMessageInHistory(lcm);
		if (chat == null) return;

		chat.setState(LinphoneChatMessage.State.FileTransferError);

		int firstVisible = messagesList.getFirstVisiblePosition();
		int lastVisible = messagesList.getLastVisiblePosition();
		for (int i = firstVisible; i <= lastVisible; i++) {
			LinphoneChatMessage item = (LinphoneChatMessage) messagesList.getItemAtPosition(i);
			if (item.getStorageId() == lcm.getStorageId()) {
				View row = messagesList.getChildAt(i - firstVisible);
				adapter.getView(i, row, messagesList);
			}
		}
	}

	/**
	 * Marks the transfer failed and resets a visible row to the in-progress icon with its time
	 * line shown.
	 */
	public void uploadError(LinphoneChatMessage lcm) {
		LinphoneChatMessage chat = findMessageInHistory(lcm);
		if (chat == null) return;

		chat.setState(LinphoneChatMessage.State.FileTransferError);
		View row = findViewInList(chat);
		if (row != null) {
			((ImageView) row.findViewById(R.id.status)).setImageResource(R.drawable.chat_message_inprogress);
			((TextView) row.findViewById(R.id.time)).setText(GappUtils.timestampToHumanDate(MainActivity.instance(), chat.getTime()));
			row.findViewById(R.id.spinner).setVisibility(GONE);
			row.findViewById(R.id.uploadLayout).setVisibility(GONE);
			row.findViewById(R.id.tsLayout).setVisibility(VISIBLE);
		}
	}

	/**
	 * Passes progress to the visible bubble of the message with this storage id; nothing happens
	 * when it is off screen.
	 */
	public void loadProgress(int id, int progress) {
		if (adapter == null) return;

		int firstVisible = messagesList.getFirstVisiblePosition();
		int lastVisible = messagesList.getLastVisiblePosition();
		for (int i = firstVisible; i <= lastVisible; i++) {
			LinphoneChatMessage item = (LinphoneChatMessage) messagesList.getItemAtPosition(i);
			if (item.getStorageId() == id) {
				((BubbleChat) messagesList.getChildAt(i - firstVisible)).setProgress(progress);
				break;
			}
		}
	}

	/**
	 * Copies the new state into the visible bubble and asks it to redraw its state display; an
	 * off-screen row picks it up when next bound.
	 */
	public void messageStateChanged(LinphoneChatMessage lcm) {
		if (adapter == null) return;

		int id = lcm.getStorageId();
		int firstVisible = messagesList.getFirstVisiblePosition();
		int lastVisible = messagesList.getLastVisiblePosition();
		for (int i = firstVisible; i <= lastVisible; i++) {
			LinphoneChatMessage item = (LinphoneChatMessage) messagesList.getItemAtPosition(i);
			if (item.getStorageId() == id) {
				BubbleChat bubble = (BubbleChat) messagesList.getChildAt(i - firstVisible);
				bubble.setState(lcm.getState());
				bubble.updateMessageState();
				break;
			}
		}
	}

	/**
	 * Acts only for this room: its peer URI must start with the part of address before "@". The
	 * loaded message with this call id gets its state, and its visible row's icon is updated
	 * without going backwards.
	 */
	public void updateStatusByCallId(String address, String callId, LinphoneChatMessage.State state) {
		if (adapter == null) return;

		if (chatRoom == null || address == null) return;
		if (!chatRoom.getPeerAddress().asStringUriOnly().startsWith(address.split("@")[0])) return;

		LinphoneChatMessage chat = null;
		for (LinphoneChatMessage lcm : adapter.getHistory()) {
			if (callId.equals(lcm.getCallId())) {
				chat = lcm;
				break;
			}
		}
		if (chat == null) return;

		int firstVisible = messagesList.getFirstVisiblePosition();
		int lastVisible = messagesList.getLastVisiblePosition();
		for (int i = firstVisible; i <= lastVisible; i++) {
			LinphoneChatMessage item = (LinphoneChatMessage) messagesList.getItemAtPosition(i);
			if (!callId.equals(item.getCallId()))
				continue;

			ImageView status = (ImageView) messagesList.getChildAt(i - firstVisible).findViewById(R.id.status);
			if (status != null) {
				// Delivered doesn't override remote delivered or seen, and RemoteDelivered doesn't
				// override seen, so late reports can't downgrade the icon.
				LinphoneChatMessage.State current = item.getState();
				if (state == LinphoneChatMessage.State.Delivered
						&& current != LinphoneChatMessage.State.RemoteDelivered
						&& current != LinphoneChatMessage.State.RemoteSeen)
					status.setImageResource(R.drawable.chat_message_delivered);
				else if (state == LinphoneChatMessage.State.RemoteDelivered
						&& current != LinphoneChatMessage.State.RemoteSeen)
					status.setImageResource(R.drawable.chat_message_remote_delivered);
				else if (state == LinphoneChatMessage.State.RemoteSeen)
					status.setImageResource(R.drawable.chat_message_remote_seen);
			}
			break;
		}
		// The state is stored even when the row is off screen, after the icon check has read the
		// previous one.
		chat.setState(state);
	}

	/**
	 * Multiple choice mode has already toggled the row. The checked count decides between the
	 * selection header and the main header, and reply shows only for exactly one row. Redrawing
	 * applies the selected colour to checked bubbles.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (messagesList.isItemChecked(position))
			messagesList.setItemChecked(position, true);
		else
			messagesList.setItemChecked(position, false);

		int checkedCount = messagesList.getCheckedItemCount();
		if (checkedCount > 0) {
			if (checkedCount == 1)
				selectedReply.setVisibility(VISIBLE);
			else
				selectedReply.setVisibility(GONE);
			mainHeader.setVisibility(GONE);
			selectedHeader.setVisibility(VISIBLE);
			selectedRow.setText(String.valueOf(checkedCount));
		} else {
			mainHeader.setVisibility(VISIBLE);
			selectedHeader.setVisibility(GONE);
			selectedRow.setText("");
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Deletes the member locally and rebuilds the drawer from the stored members; passing true
	 * keeps ConfSetMembers from fetching from the server again.
	 */
	public void confReloadMembers(String member) {
		GappManager.getLc().confMemberDelete(contactNum, member);
		new ConfSetMembers().execute(true);
	}

	/**
	 * The listener is set only when the activity exists, and the row is added only when the
	 * adapter exists, so this can run during view creation.
	 */
	public void sendGameMoves(String moves) {
		LinphoneChatMessage lcm = chatRoom.createGappChatMessage(moves.getBytes());
		MainActivity mainActivity = (MainActivity)getActivity();
		if (mainActivity != null)
			lcm.setListener(mainActivity);
		lcm.setOutgoing();
		lcm.setState(LinphoneChatMessage.State.InProgress);
		chatRoom.sendGameChatMessage(lcm);
		if (adapter != null) {
			adapter.addChatEntry(lcm);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the first call whose remote user name equals contactNum ignoring case, or null when
	 * there is none.
	 */
	private LinphoneCall getCurrentCall(LinphoneCore core) {
		for (LinphoneCall call : core.getCalls()) {
			if (call.getRemoteAddress().getUserName().equalsIgnoreCase(contactNum))
				return call;
		}
		return null;
	}

	public enum RecordingControls {
		PLAY, STOP, PAUSE
	}

	/**
	 * Member drawer for CONF and GAME chats. Position 0 is a header with the room name and member
	 * count; members[0] is an empty slot kept for that header, so real members start at index 1.
	 */
	private class ConfRightDrawerAdapter extends ArrayAdapter<ChatroomMember> {
		Context mContext;
		int layoutResourceId;
		ChatroomMember[] members;

		public ConfRightDrawerAdapter(Context mContext, int layoutResourceId, ChatroomMember[] data) {
			super(mContext, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.mContext = mContext;
			this.members = data;
		}

		/**
		 * Two view types keep recycled headers and member cells apart, since a view is inflated
		 * only when convertView is null.
		 */
		static final int TYPE_ITEM = 0;
		static final int TYPE_HEADER = 1;
		static final int TYPE_MAX_COUNT = 2;

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				if (position == 0)
					convertView = mInflater.inflate(R.layout.conf_right_drawer_header, parent, false);
				else
					convertView = mInflater.inflate(layoutResourceId, parent, false);

			}

			if (position == 0) {
				Compatibility.setViewSize(MainActivity.instance(), convertView);
				RoundedImageView avatarImage = (RoundedImageView) convertView.findViewById(R.id.avatarImage);
				TextView memberName = (TextView) convertView.findViewById(R.id.contactName);
				TextView memberInfo = (TextView) convertView.findViewById(R.id.contactInfo);
				avatarImage.setImageResource(R.drawable.conf_default);
				memberName.setText(ABContactName);
				memberInfo.setText(String.format(Locale.getDefault(), "%d members", members.length - 1));
			} else {
				RoundedImageView memberPicture = (RoundedImageView) convertView.findViewById(R.id.avatarImage);
				TextView memberName = (TextView) convertView.findViewById(R.id.contactName);
				TextView memberInfo = (TextView) convertView.findViewById(R.id.contactInfo);
				ChatroomMember member = members[position];

				String peer = member.getPeer();
				String invitedby = member.getInvitedby();
				String membershipDate = member.getMembershipDate();


				// The membership date is read as UTC in "yyyy-MM-dd HH:mm:ss" form and reformatted
				// in the device time zone; only its first ten characters, the date part, are
				// shown.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				String strMembershipDate;

				try {
					Date date = sdf.parse(membershipDate);
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					sdf.setTimeZone(TimeZone.getDefault());
					strMembershipDate = sdf.format(date);
				} catch (ParseException e) {
					strMembershipDate = "";
					e.printStackTrace();
				}

				// Members matching the own identity show as "Me"; others are looked up in the
				// address book.
				memberName.setText(!peer.equals(MainActivity.me) ? GappUtils.getContactNameFromNumber(peer, convertView.getContext()) : "Me");

				String strInvitedby = !invitedby.equals(MainActivity.me) ? GappUtils.getContactNameFromNumber(invitedby, convertView.getContext()) : "Me";
				String strDay = strMembershipDate.length() >= 10 ? strMembershipDate.substring(0, 10) : strMembershipDate;
				memberInfo.setText(strDay + " by " + strInvitedby);
				// The tag lets SetChatMemberPicture check that a recycled view still shows this
				// peer before setting the picture.
				memberPicture.setTag(peer);
				new SetChatMemberPicture().execute(peer, memberPicture);
			}

			return convertView;
		}

		public ChatroomMember[] getMembers() {
			return members;
		}


		@Override
		public int getItemViewType(int position) {
			return position == 0 ? TYPE_HEADER : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

	}

	/**
	 * Drawer for plain and other non-OUT chats: row 0 loads the contact's avatar and row 1 shows
	 * name and formatted number without an avatar.
	 */
	private class RightDrawerAdapter extends BaseAdapter {
		static final int TYPE_ITEM = 0;
		static final int TYPE_HEADER = 1;
		static final int TYPE_MAX_COUNT = 2;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				if (position == 0)
					convertView = mInflater.inflate(R.layout.conf_right_drawer_header, parent, false);
				else
					convertView = mInflater.inflate(R.layout.conf_right_drawer_cell, parent, false);
			}

			if (position == 0) {
				Compatibility.setViewSize(MainActivity.instance(), convertView);
				RoundedImageView avatarImage =(RoundedImageView) convertView.findViewById(R.id.avatarImage);
				avatarImage.setTag(contactNum);
				new SetChatMemberPicture().execute(contactNum, avatarImage);
			} else if (position == 1) {
				RoundedImageView avatarImage =(RoundedImageView) convertView.findViewById(R.id.avatarImage);
				TextView memberName = (TextView) convertView.findViewById(R.id.contactName);
				TextView memberInfo = (TextView) convertView.findViewById(R.id.contactInfo);
				avatarImage.setVisibility(GONE);
				memberName.setText(ABContactName);
				memberInfo.setText(Compatibility.getFormattedPhoneNumber(contactNum));
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? TYPE_HEADER : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}
	}

	/**
	 * Drawer for OUT chats with a single header row showing the name and a fixed label.
	 */
	private class OutRightDrawerAdapter extends BaseAdapter {
		static final int TYPE_ITEM = 0;
		static final int TYPE_HEADER = 1;
		static final int TYPE_MAX_COUNT = 2;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
					convertView = mInflater.inflate(R.layout.conf_right_drawer_header, parent, false);
			}

			if (position == 0) {
				Compatibility.setViewSize(MainActivity.instance(), convertView);
				RoundedImageView avatarImage =(RoundedImageView) convertView.findViewById(R.id.avatarImage);
				TextView memberName = (TextView) convertView.findViewById(R.id.contactName);
				TextView memberInfo = (TextView) convertView.findViewById(R.id.contactInfo);
				avatarImage.setVisibility(GONE);
				memberName.setText(ABContactName);
				memberInfo.setText(R.string.pref_gappout);
			}


			return convertView;
		}



		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? TYPE_HEADER : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

	}

	/**
	 * Loads a contact photo off the main thread. onPostExecute compares the tag by reference,
	 * which works because the same String object is passed as tag and parameter, and a failed load
	 * shows the default picture.
	 */
	private class SetChatMemberPicture extends AsyncTask<Object, Void, Bitmap> {

		RoundedImageView memberPicture;
		String memberNum;

		@SuppressWarnings("deprecation")
		@Override
		protected Bitmap doInBackground(Object... params) {
			memberNum = (String) params[0];
			memberPicture = (RoundedImageView) params[1];

			Bitmap bm = GappUtils.getContactPhoto(MainActivity.instance(), memberNum);

			if (bm != null) {
				return bm;
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			if (memberPicture.getTag() != memberNum)
				return;

			if (result != null) {
				memberPicture.setImageBitmap(result);
			}

			else {
					memberPicture.setImageResource(R.drawable.unknown_small);
			}

		}
	}

	/**
	 * Loads the contact avatar off the main thread; onPostExecute sets it and makes a tap open the
	 * stored profile picture in an image viewer when the file exists.
	 */
	private class setProfilePicture extends AsyncTask<Object, Void, Bitmap> {

		Context context;

		@Override
		protected Bitmap doInBackground(Object... params) {

			context = (Context) params[0];

			Bitmap bm = GappUtils.getNumberAvatar(context, contactNum);

			if (bm != null) {
				return bm;
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// A null result clears the image rather than keeping an older one.
			contactPicture.setImageBitmap(result);
			contactPicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
					if (lc != null) {
						long photo_ts = lc.gappContactGetPhotoTS(contactNum);
						// The file sits in a folder named after the number and is named by the
						// photo timestamp stored in the core.
						String filepath_string = Zing.profilePictureDirectory + File.separator + contactNum + File.separator + photo_ts + ".JPG";
						File file = new File (filepath_string);
						if (file.exists()) {

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Compatibility.UriFromFile(context, file), "image/*");
							// Grants the viewer read access to the content URI it receives.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							try {
								context.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(context, "No application to open this type of file", Toast.LENGTH_LONG).show();
							}

						}
					}
				}
			});
		}

	}

	/**
	 * Loads the newest MAXROWS messages and builds the adapter and right drawer off the main
	 * thread. onPostExecute attaches the adapter, sets multiple choice and item clicks, installs
	 * both drawers and scrolls to the first unread row.
	 */
	private class setChatRoom extends AsyncTask<Object, Void, Void> {

		ChatFragment chatFragment;
		LinphoneChatMessage [] chatHistory;

		ListAdapter rightDrawerAdapter = null;
		BaseExpandableListAdapter  leftDrawerAdapter = null;

		List<String> listDataHeader;

		@Override
		protected Void doInBackground(Object... params) {
			chatFragment = (ChatFragment)params[0];
			// The new adapter starts positions afresh, so sizes cached for an earlier list are
			// cleared.
			messageSizes.clear();

			chatHistory = chatRoom.getHistory(MAXROWS);

			adapter = new ChatMessageAdapter(Zing.getInstance(), chatFragment, chatHistory);

			if (contactNum.startsWith("CONF") || contactNum.startsWith("GAME")) {
				// Starts the member chain for CONF and GAME rooms: stored members first, then a
				// server fetch.
				new ConfSetMembers().execute(false);
			}
			if (contactNum.startsWith("OUT"))
				rightDrawerAdapter = new OutRightDrawerAdapter();
			else
				rightDrawerAdapter = new RightDrawerAdapter();

			listDataHeader = new ArrayList<String>();
			listDataHeader.add("Zing");

			return null;
		}

		@Override
		protected void onPostExecute(Void value) {
			super.onPostExecute(value);

			// The sticker drawer gets the static instance so picks go to the current fragment's
			// sendSticker.
			leftDrawerAdapter = new StickerAdapter(Zing.getInstance(), R.array.stickers_0, listDataHeader, ChatFragment.instance);

			contactName.setText(ABContactName);
			contactName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
					if (lc != null) {
						long photo_ts = lc.gappContactGetPhotoTS(contactNum);
						String filepath_string = Zing.profilePictureDirectory + File.separator + contactNum + File.separator + photo_ts + ".JPG";
						Intent intent = new Intent(Intent.ACTION_VIEW);
						File file = new File(filepath_string);
						intent.setDataAndType(Compatibility.UriFromFile(Zing.getInstance(), file), "image/*");
						ChatFragment.this.startActivity(intent);
					}
				}
			});


			messagesList.setAdapter(adapter);
			// Multiple choice mode lets onItemClick and getCheckedItemIds work with several rows.
			messagesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			messagesList.setOnItemClickListener(chatFragment);

			adapter.notifyDataSetChanged();
			List<LinphoneChatMessage> messages = adapter.getHistory();
			// The scan runs before the list draws, so the unread flags are still intact when the
			// first unread row is chosen; getView marks rows read only as they are drawn.
			for (int i = 0; i < messages.size(); i++) {

				if (!messages.get(i).isRead()) {
					final int pos = i;
					messagesList.post(new Runnable() {
						@Override
						public void run() {
							messagesList.setSelection(pos);
						}
					});
					break;
				}
			}

			MainActivity mainActivity = (MainActivity)getActivity();
			if (mainActivity == null) return;

			if (rightDrawerAdapter != null)
				mainActivity.getRightDrawer().setAdapter(rightDrawerAdapter);

			ExpandableListView leftDrawerView = mainActivity.getLeftDrawer();

			leftDrawerView.setAdapter(leftDrawerAdapter);
			leftDrawerView.expandGroup(0);
		}
	}

	/**
	 * Requests the member list for the room id with the user's identity and stores each entry in
	 * the core: keys are accounts, values hold invitedby and membershipdate. A failed request
	 * leaves the result empty, which fails JSON parsing and returns without storing; a bad entry
	 * is skipped.
	 */
	private class ConfGetMembers extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String confid = params[0];
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("Identity", MainActivity.me));
			nameValuePairs.add(new BasicNameValuePair("CONFID", confid));

			String result = "";
			try {
				result = Zing.httpsRequest(Zing.getInstance(), getResources().getString(R.string.conf_get_members), nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			JSONObject json;
			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

			// Each key is an account; entries missing a field throw and are skipped while the rest
			// are still stored.
			Iterator<String> iter =  json.keys();
			while (iter.hasNext()) {
				String account = iter.next();
				try {
					JSONObject values = json.getJSONObject(account);
					String invitedby = (String) values.get("invitedby");
					String membershipdate = (String) values.get("membershipdate");

					GappManager.getLc().confMemberAdd(confid, account, invitedby, membershipdate);


				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			new ConfSetMembers().execute(true);
		}
	}

	/**
	 * Reads stored member ids into slots 1 to n, leaving slot 0 for the header, and builds the
	 * drawer adapter. On the main thread it sets the info line to composers or member count,
	 * installs the drawer and calls setComposer.
	 */
	private class ConfSetMembers extends AsyncTask<Object, Void, String []> {

		ListAdapter rightDrawerAdapter;
		ChatroomMember[] members = null;
		boolean calledFromConfGetMembers;

		@Override
		protected String [] doInBackground(Object... params) {
			calledFromConfGetMembers = (boolean)params[0];
			long[] confMembers = chatRoom.getMembers();
			// A null or empty list gives a one-slot array, and the info line stays empty.
			int length = confMembers != null && confMembers.length > 0 ? confMembers.length : 0;
			members = new ChatroomMember[length + 1];
			for (int i = 0; i < length; i++) {
				members[i + 1] = new ChatroomMemberImpl(confMembers[i]);
			}

			if (MainActivity.instance() != null)
				rightDrawerAdapter = new ConfRightDrawerAdapter(MainActivity.instance(), R.layout.conf_right_drawer_cell, members);

			return chatRoom.getComposers();
		}

		@Override
		protected void onPostExecute(String [] forwhom) {
			// The false run chains one server fetch, whose completion runs this task with true and
			// so ends the chain.
			if (!calledFromConfGetMembers) {
				new ConfGetMembers().execute(contactNum);
			}

			String chatInfoString = "";

			if (forwhom.length > 0) {
				if (contactNum.startsWith("CONF") && !keyboardVisible)
					chatInfoString = GappUtils.composeString(forwhom, remoteComposing.getContext());
			} else {
			if (members != null && members.length > 1) {
					chatInfoString = (members.length - 1) + " members";
				}
			}

			chatInfo.setText(chatInfoString);

			if (MainActivity.instance() != null)
				MainActivity.instance().getRightDrawer().setAdapter(rightDrawerAdapter);


			setComposer();
		}
	}

	/**
	 * Holds the loaded slice of history, oldest first and newest last. maxRows counts how many of
	 * the newest stored rows it covers so a reload fetches the same span.
	 */
	private class ChatMessageAdapter extends BaseAdapter {

		Context context;
		ChatFragment chatFragment;
		ArrayList<LinphoneChatMessage> history;
		int maxRows;

		ChatMessageAdapter(Context context, ChatFragment fragment, LinphoneChatMessage [] messages) {
			this.context = context;
			this.chatFragment = fragment;

			this.history = new ArrayList<>(Arrays.asList(messages));
			maxRows = MAXROWS;
		}

		/**
		 * Ids are storage ids, which is what lets getCheckedItemIds return message ids.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * System and game rows can't be clicked or checked.
		 */
		@Override
		public boolean isEnabled(int position) {
			LinphoneChatMessage message = history.get(position);
			return !(message.isSystem() || message.isGame());
		}

		/**
		 * For GAME chats each unread game message is fed to the game before redrawing. getView
		 * marks rows read as they are drawn, so a move is fed on every redraw until its row has
		 * been displayed.
		 */
		@Override
		synchronized public void notifyDataSetChanged() {

			if (contactNum.startsWith("GAME")) {
				for (int i = 0; i < history.size(); i++) {
					LinphoneChatMessage lcm = history.get(i);
					if (!lcm.isRead() && lcm.isGame())
						game.newMoveReceived(lcm.getText());
				}
			}
			super.notifyDataSetChanged();
		}

		/**
		 * Fetches the stored messages between the room's first unread id and the first loaded id,
		 * prepends them, grows maxRows by their count, redraws and marks them read. history.get(0)
		 * needs at least one loaded row.
		 */
		synchronized void goUpToFirstUnread() {

			int firstId = history.get(0).getStorageId();
			int lastId = chatRoom.getFirstUnreadId();

			List<LinphoneChatMessage> olderMessages = new ArrayList<>(Arrays.asList(chatRoom.getHistoryIdRange(lastId, firstId)));
			int numberOfNew = olderMessages.size();
			if (numberOfNew > 0) {

				// Rows put in front shift every position, so the position-keyed sizes are dropped.
				messageSizes.clear();
				olderMessages.addAll(history);

				history = (ArrayList<LinphoneChatMessage>) olderMessages;
				maxRows = maxRows + numberOfNew;
			}
			notifyDataSetChanged();

			for(int i = 0; i < numberOfNew; i++) {
				LinphoneChatMessage lcm = history.get(i);
				if (!lcm.isRead())
					lcm.markRead();
			}
		}

		/**
		 * Reloads the newest maxRows rows into the same list object and returns it, so callers and
		 * getHistory share it.
		 */
		synchronized ArrayList<LinphoneChatMessage> refreshHistory() {

			history.clear();
			history.addAll(Arrays.asList(chatRoom.getHistory(maxRows)));

			return history;
		}

		/**
		 * Requests stored history from maxRows to maxRows + MAXROWS, older than the loaded rows,
		 * and prepends it. With 20 loaded it asks for 20 to 40; if 15 come back, maxRows becomes
		 * 35.
		 */
		synchronized void showMorePages() {

			List<LinphoneChatMessage> olderMessages = new ArrayList<>(Arrays.asList(chatRoom.getHistoryRange(maxRows, maxRows + MAXROWS)));
			olderMessages.addAll(history);

			history = (ArrayList<LinphoneChatMessage>) olderMessages;
			maxRows = history.size();
		}

		/**
		 * Appends at the end, where the newest message belongs, and upserts the chat list row when
		 * the activity exists.
		 */
		synchronized void addChatEntry(LinphoneChatMessage message) {
			history.add(message);
			MainActivity mainActivity = (MainActivity)getActivity();
			if (mainActivity != null)
				mainActivity.chatListRefreshUpsert(message.getChatRoom().getPeerAddress().getUserName());
		}

		public ArrayList<LinphoneChatMessage> getHistory() {
			return history;
		}

		/**
		 * Removes the first message with this id from the list and from storage, and drops the
		 * cached sizes from its position on, since the rows after it move up one position.
		 */
		void deleteChatEntryById(int id) {
			ListIterator<LinphoneChatMessage> iterator = history.listIterator();
			while(iterator.hasNext()) {
				int pos = iterator.nextIndex();
				LinphoneChatMessage chat = iterator.next();
				if(chat.getStorageId() == id) {
					iterator.remove();
					chatRoom.deleteMessage(chat);
					// SparseArray keys stay sorted, so trimming from the end removes exactly the
					// positions at or after the deleted one. With keys 3, 7 and 9 and a deletion
					// at 7, entries 7 and 9 go and 3 stays.
					while (messageSizes.size() > 0 && messageSizes.keyAt(messageSizes.size() - 1) >= pos)
						messageSizes.removeAt(messageSizes.size() - 1);
					break;
				}
			}
		}

		@Override
		public int getCount() {
			return history.size();
		}

		@Override
		public LinphoneChatMessage getItem(int position) {
			return history.get(position);
		}

		/**
		 * Positions past the end give 0.
		 */
		@Override
		public long getItemId(int position) {

			int messageId = 0;
			if (position < history.size())
				messageId = history.get(position).getStorageId();

			return messageId;
		}

		/**
		 * Uses the cached size or computes it, marks the message read on first display, lowering
		 * the room's unread count by one and updating the badge, then builds or reconfigures a
		 * BubbleChat with that width and height and tints checked rows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinphoneChatMessage message = history.get(position);
			Rect sizes = messageSizes.get(position);

			if (sizes == null) {
				sizes = calculateSize(position);
			}

			if (!message.isRead()) {
				message.markRead();
				chatRoom.setUnreadCount(chatRoom.unreadCount() - 1);
				MainActivity.instance().updateMissedChatCount(GappManager.getInstance().getUnreadMessageCount());
			}

			BubbleChat view = null;

			if (convertView == null)
				view = new BubbleChat(context, chatFragment, message, sizes.right, sizes.bottom, parent);
			else {
				view = (BubbleChat) convertView;
				view.configure(context, chatFragment, message, sizes.right, sizes.bottom, parent);
			}

			// Recycled views are explicitly reset to no background so a selected colour doesn't
			// carry over.
			if (messagesList.isItemChecked(position))
				view.setBackgroundResource(R.color.bubble_selected);
			else
				view.setBackgroundResource(0);


			return view;
		}


		/**
		 * Estimates the bubble width (right) and height (bottom) in steps: measured text, any
		 * attachment, padding for the lines under the bubble, and extra height for a quoted
		 * message. Text and media widths are capped at three quarters of myWidth.
		 */
		synchronized Rect calculateSize(int position) {
			int effectiveWidth = myWidth * 3 / 4;
			Rect sizes = new Rect();

			LinphoneChatMessage message = history.get(position);
			String localFile = message.getAppData();
			String url = message.getExternalBodyUrl();
			String txt = message.getText();
			boolean is_system = message.isSystem();
			boolean is_mine = message.isOutgoing();
			// Incoming rows of CONF and GAME chats get one more measured line than other rows.
			boolean is_conf = (is_mine == false) && (contactNum.startsWith("CONF") || contactNum.startsWith("GAME"));
			boolean is_game = message.isGame();

			if (txt != null && !txt.equals(""))
			{
				if (!is_system && !is_game) {
					if (contactNum.startsWith("CHAN"))
					txt = Compatibility.HtmlfromHtml(txt).toString();

					// With myWidth 1080 the text is measured at 16sp within 810 pixels; a
					// 100-pixel word gives width max(50 + 270, 110) = 320.
					TextView text = getTVofWidthHeight(context, txt, 16, effectiveWidth, Typeface.DEFAULT);

					sizes.bottom = text.getMeasuredHeight();
					int myBase = 10 + text.getMeasuredWidth();
					int myMin = 50 + myWidth / 4;

					sizes.right = Math.max(myMin, myBase);
				} else {
					if (is_game)
						txt = GappUtils.gameToReadable(context, message);
					else
						txt = GappUtils.systemToReadable(context, message);
					// System and game text is measured at 15sp across myWidth - 20, with a quarter
					// of myWidth as minimum width.
					TextView text = getTVofWidthHeight(context, txt, 15, myWidth - 20, Typeface.SANS_SERIF);

					sizes.bottom = text.getMeasuredHeight();
					int myBase = myWidth / 4;

					sizes.right = Math.max(myBase, text.getMeasuredWidth());
				}
			}

			if (localFile != null) {
				File myPath = new File(localFile);

				if (myPath.exists()) {
					if (is_system) {
						// For "/dir/a.jpg" the thumbnail is "/dir/thumb_a.png"; its bounds are
						// used when it exists, and either way each side is capped at 256.
						int lastSlash = localFile.lastIndexOf(File.separator) + 1;
						int lastDot = localFile.lastIndexOf('.');
						String thumbnailLocation = localFile.substring(0, lastSlash) + "thumb_" + localFile.substring(lastSlash, lastDot) + ".png";
						File thumbnailFile = new File(thumbnailLocation);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						if (thumbnailFile.exists())
							BitmapFactory.decodeFile(thumbnailLocation, options);
						else
							BitmapFactory.decodeFile(localFile, options);

						int width = Math.min(256, options.outWidth);
						int height = Math.min(256, options.outHeight);
						sizes.right = Math.max(width, sizes.right);
						sizes.bottom += height;
					} else {
						GappUtils.AttachmentType type = GappUtils.getAttachmentType(localFile);
						if (type == GappUtils.AttachmentType.GappAudioChat || type == GappUtils.AttachmentType.Audio) {

							// Audio rows add the full effective width and a fixed 84dp height
							// converted to pixels.
							int audioHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									84, getResources().getDisplayMetrics());
							sizes.right += effectiveWidth;
							sizes.bottom += audioHeight;
						} else if (GappUtils.getAttachmentType(localFile) == GappUtils.AttachmentType.Video) {
							Rect vSize = Compatibility.getVideoSize(localFile);
							int widthVideo;
							int heightVideo;
							// Portrait video caps the height at effectiveWidth and scales the
							// width; landscape caps the width and scales the height. With
							// effectiveWidth 810 a 1920 by 1080 video gives 810 by 1080 * 810 /
							// 1920 = 455.
							if (vSize.bottom > vSize.right) {
								widthVideo = vSize.right;
								heightVideo = Math.min(vSize.bottom, effectiveWidth);
								if (vSize.bottom > heightVideo) {
									widthVideo = vSize.right * heightVideo / vSize.bottom;
								}
							} else {
								widthVideo = Math.min(vSize.right, effectiveWidth);
								heightVideo = vSize.bottom;
								if (vSize.right > widthVideo) {
									heightVideo = vSize.bottom * widthVideo / vSize.right;
								}
							}
							sizes.bottom += heightVideo;
							sizes.right = Math.max(sizes.right, 50 + (myWidth/4));
							sizes.right = Math.max(sizes.right, widthVideo);
						} else if (GappUtils.getAttachmentType(localFile) == GappUtils.AttachmentType.Picture) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(localFile, options);
							int heightPicture = options.outHeight;
							int widthPicture = options.outWidth;
							// Pictures are scaled to fit effectiveWidth keeping their ratio: 4000
							// by 3000 with 810 available gives 810 by 607.
							int widthReal = Math.min(widthPicture,  effectiveWidth);
							int heightReal;
							if (widthPicture > widthReal) {
								heightReal = heightPicture * widthReal / widthPicture;
							} else
								heightReal = heightPicture;
							sizes.right = Math.max(sizes.right, 50 + (myWidth/4));
							sizes.right = Math.max(sizes.right, widthReal);
							sizes.bottom += heightReal;
						} else {
							// Other file types get a fixed 300 by 250 box.
							sizes.right = Math.max(sizes.right, 300);
							sizes.bottom += 250;
						}
					}
				} else {
					// A missing local file gets the same 300 by 250 box.
					sizes.right = Math.max(sizes.right, 300);
					sizes.bottom += 250;
				}
			} else if (url != null) {

				// Sticker size comes from the bounds of the matching drawable; if it can't be
				// found, a 512 by 512 box is used.
				if (GappUtils.getAttachmentType(url) == GappUtils.AttachmentType.Sticker) {

					String[] parsedStrs = url.split("&");

					String group = "0";
					String number = "0";
					// "group=2" gives "2" by skipping six characters and "number=5" gives "5" by
					// skipping seven, naming the field sticker_2_5.
					for (String parsedStr : parsedStrs) {
						if (parsedStr.startsWith("group"))
							group = parsedStr.substring(6);
						if (parsedStr.startsWith("number"))
							number = parsedStr.substring(7);
					}


					try {
						Field field = R.drawable.class.getDeclaredField("sticker_" + group + "_" + number);
						// The field is static, so the object argument to getInt is ignored.
						int drawableId = field.getInt(field);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeResource(context.getResources(), drawableId, options);
						sizes.bottom += options.outHeight;
						sizes.right = options.outWidth;

					} catch (Exception e) {
						sizes.right = Math.max(sizes.right, 512);
						sizes.bottom += 512;
					}
				} else {
					sizes.right = Math.max(sizes.right, 300);
					sizes.bottom += 250;
				}
			}

			// System and game rows add 66 to the width and 14 to the height; other rows add 24 to
			// the width plus one or two measured 12sp lines and 4 to the height.
			if (is_system || is_game) {
				sizes.right += 33 * 2;
				sizes.bottom += 14;
			}
			else if (is_conf) {
				TextView in = getTVofWidthHeight(context, "X", 12, effectiveWidth, Typeface.DEFAULT);
				sizes.right += 24;
				sizes.bottom += 2 * in.getMeasuredHeight() + 4;
			} else {
				TextView in = getTVofWidthHeight(context, "X", 12, effectiveWidth, Typeface.DEFAULT);
				sizes.right += 24;
				sizes.bottom += in.getMeasuredHeight() + 4;
			}

			// Rows quoting another message get 35dp more height for the quote.
			if (message.getReMessage() > 0)
				sizes.bottom += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						35, getResources().getDisplayMetrics());
			messageSizes.put(position, sizes);

			return sizes;
		}

		/**
		 * Measures a throwaway EmojiconTextView at spSize with width at most width and unbounded
		 * height; callers read getMeasuredWidth and getMeasuredHeight.
		 */
		synchronized TextView getTVofWidthHeight(Context context, CharSequence txt, int spSize, int width, Typeface font) {
			TextView text = new EmojiconTextView(context);
			text.setTypeface(font);
			text.setText(txt);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
			text.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

			return text;
		}
	}
}
