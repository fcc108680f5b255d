/*
 * Hosts the chat list and swaps other screens into R.id.fragmentContainer, hiding the list while
 * one is shown and bringing it back when the container empties. It keeps the own number and
 * country code in static fields and in its "main" preferences. A core listener and a local sync
 * receiver are registered in onCreate and removed in onDestroy. Chat rooms are copied from the
 * core into chatRooms, ordered by last message, and the adapter reads that list. Message and
 * transfer events reach the ChatFragment only while it is attached.
 */
package co.nortevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.LinphoneCall;
import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneChatRoom;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneCoreListenerBase;
import co.nortevo.games.Backgammon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The main screen: the chat list, the screens shown over it in R.id.fragmentContainer, and the two
 * drawers an open chat fills. It hands core and transfer events on to the open chat.
 */
public class MainActivity extends FragmentActivity implements ZingEvents, LinphoneChatMessage.LinphoneChatMessageListener {
    /**
     * Set in onCreate and cleared in onDestroy only by the same activity, so other classes reach
     * the live screen through instance().
     */
    private static MainActivity instance;
    /** Own number, ccc + national number. */
    public static String me;
    /** Own country calling code. */
    public static String cc;
    /**
     * Loaded from GappUtils on the first normalization that needs it and kept for the life of the
     * process.
     */
    private static DialPlan[] dialPlans;

    /**
     * Read by the sync receiver, permission results and picture updates, each of which does
     * nothing while it is null.
     */
    ContactsFragment contactsFragment;
    /**
     * Registered through updateChatFragment; openChat also checks isAdded before any event is
     * passed on.
     */
    private ChatFragment chatFragment;
    private FragmentsAvailable currentFragment = FragmentsAvailable.CHATLIST;
    /**
     * Written on the broadcast path and read through getSyncing, hence volatile.
     */
    private volatile boolean syncing;
    /**
     * True only between onResume and onPause; a message for the open chat raises a notification
     * while it is false.
     */
    private boolean resumed;
    private SharedPreferences prefs;
    /**
     * Replaced and copied under its own lock, so getChatRoomList never returns a half-filled list.
     */
    private final List<LinphoneChatRoom> chatRooms = new ArrayList<LinphoneChatRoom>();
    private ChatListAdapter chatListAdapter;
    private View chatListLayout;
    private ExpandableListView leftDrawer;
    private ListView rightDrawer;
    private TextView chatsButton;

    public static MainActivity instance() {
        return instance;
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    /**
     * Turns an address-book number into the form of me: a leading + or the international prefix
     * of the own country gives the digits after it; digits that begin with cc and then are as long
     * as a national number stay as they are; else a trunk 0 is dropped and cc put before.
     */
    public static String normalizeWithDialPlan(String number) {
        if (number == null) return null;
        // Only digits and plus signs are kept: "+39 (0)333-123" becomes "+390333123", which the
        // next line returns as "390333123".
        String digits = number.replaceAll("[^0-9+]", "");
        if (digits.startsWith("+")) return digits.replace("+", "");
        // A plus sign that is not leading is dropped rather than read as an international mark.
        digits = digits.replace("+", "");
        // Without an own country code no rule can apply, so the bare digits are returned.
        if (cc == null) return digits;
        if (dialPlans == null) dialPlans = GappUtils.initDialPlan();
        DialPlan plan = GappUtils.lookupDialPlan(cc, dialPlans);
        // Example with cc "39" and a plan whose icp is "00": "0039333123" gives "39333123" here,
        // and "0333123" loses its 0 and gives "39333123". With nnl 6, "39333123" is kept as it is,
        // since its length is 2 + 6.
        if (plan.icp.length() > 0 && digits.startsWith(plan.icp)) return digits.substring(plan.icp.length());
        if (digits.startsWith(cc) && digits.length() == cc.length() + plan.nnl) return digits;
        if (digits.startsWith("0")) digits = digits.substring(1);
        return cc + digits;
    }

    private final LinphoneCoreListenerBase coreListener = new LinphoneCoreListenerBase() {
        @Override
        public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
            String userName = cr.getPeerAddress().getUserName();
            // A message for the open chat goes into that chat and raises a notification only while
            // the screen is paused. A message for any other conversation always raises one. The
            // list is rebuilt in both cases.
            ChatFragment chat = openChat();
            if (chat != null && GappUtils.getUsernameFromAddress(chat.getSipUri()).equalsIgnoreCase(userName)) {
                chat.onMessageReceived(message);
                if (!resumed) Zing.getInstance().createMessageNotification(userName);
            } else {
                Zing.getInstance().createMessageNotification(userName);
            }
            refreshChatList();
        }

        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            // An incoming call opens IncomingCallActivity, and an outgoing call to a non-CHAN user
            // opens the call screen.
            if (state == LinphoneCall.State.IncomingReceived) startIncomingCallActivity();
            // A call placed to a person shows the call screen; a channel's audio keeps its controls in the chat.
            else if (state == LinphoneCall.State.OutgoingInit && !call.getRemoteAddress().getUserName().startsWith("CHAN"))
                startIncallActivity(state);
        }
    };

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Sent from the sync thread: view work goes to the UI thread.
            String action = intent.getAction();
            // The syncing flag does not depend on the contacts screen, so it is updated before the
            // null check below.
            if ("setSyncing_true".equals(action) || "setSyncing_false".equals(action))
                syncing = "setSyncing_true".equals(action);
            // Read once, so the posted runnable uses the same fragment even if the field changes
            // meanwhile.
            final ContactsFragment contacts = contactsFragment;
            if (contacts == null) return;
            if ("contactsFragment_notifyListUpdate".equals(action)) {
                // This action is handled right here, while the picture and syncing-visible actions
                // are posted to the UI thread.
                contacts.notifyListUpdate();
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("contactPictureUpdated".equals(intent.getAction()))
                        contacts.contactPictureUpdated(intent.getStringExtra("contact"));
                    else
                        contacts.setSyncingVisible();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Zing.getInstance().mainActivity = this;

        // me and cc are set by the setup; they are kept here for later starts.
        prefs = getSharedPreferences("main", MODE_PRIVATE);
        // A non-null me means the setup has just set both values, so they are saved. Otherwise the
        // saved values are read back, and they may still be null.
        if (me != null) {
            prefs.edit().putString("me", me).putString("cc", cc).apply();
        } else {
            me = prefs.getString("me", null);
            cc = prefs.getString("cc", null);
        }
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        // Last fallback: the first account's username becomes me, while cc keeps whatever value it
        // had.
        if (me == null && lc != null && lc.getAuthInfosList().length > 0)
            me = lc.getAuthInfosList()[0].getUsername();

        setContentView(R.layout.main);
        chatListLayout = findViewById(R.id.main_chat_list_layout);
        ListView chatList = (ListView) findViewById(R.id.main_chat_list);
        chatList.setEmptyView(findViewById(R.id.main_no_chat));
        chatListAdapter = new ChatListAdapter();
        chatList.setAdapter(chatListAdapter);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes chatRooms, the same list the adapter draws from.
                displayChat(chatRooms.get(position).getPeerAddress().asStringUriOnly());
            }
        });
        leftDrawer = (ExpandableListView) findViewById(R.id.main_left_drawer);
        rightDrawer = (ListView) findViewById(R.id.main_right_drawer);
        chatsButton = (TextView) findViewById(R.id.main_chats);

        View.OnClickListener menu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.main_left_toggle) {
                    toggleDrawer(leftDrawer, rightDrawer);
                } else if (id == R.id.main_right_toggle) {
                    toggleDrawer(rightDrawer, leftDrawer);
                } else if (id == R.id.main_chats) {
                    displayChatList();
                } else if (id == R.id.main_contacts) {
                    displayContacts(false, false);
                } else if (id == R.id.main_new_chat) {
                    displayContacts(true, false);
                } else if (id == R.id.main_new_group) {
                    displayConfMultiContactSelect(null);
                } else if (id == R.id.main_new_game) {
                    displayContacts(false, true);
                } else if (id == R.id.main_channels) {
                    displaySearch(0);
                } else if (id == R.id.main_buddies) {
                    displaySearch(1);
                } else if (id == R.id.main_history) {
                    displayHistory();
                } else if (id == R.id.main_settings) {
                    displaySettings();
                }
            }
        };
        int[] buttons = {R.id.main_left_toggle, R.id.main_right_toggle, R.id.main_chats, R.id.main_contacts,
                R.id.main_new_chat, R.id.main_new_group, R.id.main_new_game, R.id.main_channels,
                R.id.main_buddies, R.id.main_history, R.id.main_settings};
        // One listener serves every menu button and chooses the action by view id.
        for (int id : buttons) findViewById(id).setOnClickListener(menu);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Whenever the container is empty after a back-stack change, the chat list comes
                // back.
                if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) == null) showChatList();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("setSyncing_true");
        filter.addAction("setSyncing_false");
        filter.addAction("contactsFragment_notifyListUpdate");
        filter.addAction("contactPictureUpdated");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);

        if (lc != null) lc.addListener(coreListener);
        new Zing.findAppNumbersAndSubscribeAndSync().execute();
        // GappManager brings this screen up for an incoming call.
        startIncomingCallActivity();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with Zing.activityStopped in onStop.
        Zing.activityStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        refreshChatList();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        Zing.activityStopped();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) lc.removeListener(coreListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        if (Zing.getInstance().mainActivity == this) Zing.getInstance().mainActivity = null;
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // A screen shown without a back-stack entry would otherwise let back leave the activity;
        // this returns to the chat list instead.
        if (fm.getBackStackEntryCount() == 0 && fm.findFragmentById(R.id.fragmentContainer) != null) {
            displayChatList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for GappOutFragment's request code go to its helper first, and only unhandled
        // ones reach the default handling.
        if (requestCode == GappOutFragment.GAPPOUT && GappOutFragment.mHelper != null
                && GappOutFragment.mHelper.handleActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result from a cancelled request, does nothing.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        ChatFragment chat = openChat();
        // Each code resumes the action that asked for the permission, if its screen is still
        // there. 10, 11 and 12 go to the open chat's gallery, photo and video pickers, 301 and 302
        // to the two contact screens, and 400 to GappManager.
        switch (requestCode) {
            case 10:
                if (chat != null) chat.pickImageGallery();
                break;
            case 11:
                if (chat != null) chat.pickImageCamera(this);
                break;
            case 12:
                if (chat != null) chat.pickVideoCamera(this);
                break;
            case 301:
                if (contactsFragment != null) contactsFragment.permissionReadContacts();
                break;
            case 302:
                if (ConfContactsFragment.instance() != null) ConfContactsFragment.instance().permissionReadContacts();
                break;
            case 400:
                GappManager.getInstance().permissionAccessFineLocation();
                break;
        }
    }

    private void startIncomingCallActivity() {
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        // No second incoming-call screen is opened, and the first call in IncomingReceived state
        // is enough to start one.
        if (lc == null || IncomingCallActivity.isInstanciated()) return;
        for (LinphoneCall call : lc.getCalls()) {
            if (call.getState() == LinphoneCall.State.IncomingReceived) {
                startActivity(new Intent(this, IncomingCallActivity.class));
                return;
            }
        }
    }

    private void toggleDrawer(View drawer, View other) {
        // Opening one drawer always closes the other, while the chosen one flips between shown and
        // hidden.
        other.setVisibility(View.GONE);
        drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public ExpandableListView getLeftDrawer() {
        return leftDrawer;
    }

    public ListView getRightDrawer() {
        return rightDrawer;
    }

    // Navigation

    public void selectMenu(FragmentsAvailable menu) {
        currentFragment = menu;
    }

    /**
     * Every screen shown in the container passes through here. The type decides whether it enters
     * the back stack.
     */
    private void changeCurrentFragment(FragmentsAvailable type, Fragment fragment, Bundle arguments) {
        FragmentManager fm = getSupportFragmentManager();
        // After the state is saved a commit would throw IllegalStateException, so the navigation
        // is dropped.
        if (fm.isStateSaved()) return;
        // Screens that are not kept in history first empty the whole back stack, so back from them
        // returns to the chat list.
        if (!type.shouldAddToBackStack()) fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragment.setArguments(arguments);
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.fragmentContainer, fragment);
        if (type.shouldAddToBackStack()) transaction.addToBackStack(type.toString());
        transaction.commit();
        currentFragment = type;
        // The chat list stays hidden while any screen fills the container.
        chatListLayout.setVisibility(View.GONE);
    }

    private void showChatList() {
        currentFragment = FragmentsAvailable.CHATLIST;
        leftDrawer.setVisibility(View.GONE);
        rightDrawer.setVisibility(View.GONE);
        chatListLayout.setVisibility(View.VISIBLE);
        refreshChatList();
    }

    public void displayChatList() {
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.isStateSaved()) {
            // Empties the back stack, then removes the screen left in the container outside it.
            // Once the state is saved, only the view switch below happens.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
            if (fragment != null) fm.beginTransaction().remove(fragment).commitNow();
        }
        showChatList();
    }

    /**
     * Takes a number, a CONF/GAME/… name or a SIP URI.
     */
    public void displayChat(String numberOrSipUri) {
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null || numberOrSipUri == null) return;
        String sipUri = numberOrSipUri;
        // The "sip:" test ignores case. Example: "39333123" with default domain D becomes
        // "sip:39333123@D"; with no default account nothing opens.
        if (!sipUri.regionMatches(true, 0, "sip:", 0, 4)) {
            if (lc.getDefaultProxyConfig() == null) return;
            sipUri = "sip:" + sipUri + "@" + lc.getDefaultProxyConfig().getDomain();
        }
        ChatFragment chat = openChat();
        if (chat != null && chat.isVisible()) {
            // Opening the chat already shown does nothing. A different shown chat is popped first,
            // so the new one takes its place in history.
            if (sipUri.equalsIgnoreCase(chat.getSipUri())) return;
            getSupportFragmentManager().popBackStackImmediate();
        }
        Bundle extras = new Bundle();
        extras.putString("SipUri", sipUri);
        String userName = GappUtils.getUsernameFromAddress(sipUri);
        // A GAME conversation also carries the core's last game message under "game".
        if (userName.startsWith("GAME")) extras.putString("game", lc.gameGetLastMessage(userName));
        changeCurrentFragment(FragmentsAvailable.CHAT, new ChatFragment(), extras);
    }

    public void displayConversation(String roomOrConfId) {
        displayChat(roomOrConfId);
    }

    public void updateChatFragment(ChatFragment fragment) {
        chatFragment = fragment;
    }

    private ChatFragment openChat() {
        // The fragment counts only while it is attached; the events below are dropped after it
        // detaches.
        return chatFragment != null && chatFragment.isAdded() ? chatFragment : null;
    }

    private void displayContacts(boolean chatOnly, boolean gameOnly) {
        Bundle extras = new Bundle();
        extras.putBoolean("ChatAddressOnly", chatOnly);
        // Single choice holds in chat-only and in game mode.
        extras.putBoolean("SingleChoice", chatOnly || gameOnly);
        extras.putBoolean("GameOnly", gameOnly);
        changeCurrentFragment(FragmentsAvailable.CONTACTS, new ContactsFragment(), extras);
    }

    private void displaySearch(int frag) {
        Bundle extras = new Bundle();
        extras.putInt("frag", frag);
        changeCurrentFragment(FragmentsAvailable.CHANSEARCH, new SearchFragment(), extras);
    }

    public void displayMultiContactSelect(String sipUri, int messageId) {
        Bundle extras = new Bundle();
        extras.putString("room", sipUri);
        extras.putInt("message", messageId);
        changeCurrentFragment(FragmentsAvailable.MULTICONTACTS, new ContactsMultiSelectFragment(), extras);
    }

    public void displayMultiContactSelect(String sipUri, long[] messageIds) {
        Bundle extras = new Bundle();
        extras.putString("room", sipUri);
        extras.putLongArray("messageIds", messageIds);
        changeCurrentFragment(FragmentsAvailable.MULTICONTACTS, new ContactsMultiSelectFragment(), extras);
    }

    /** A null confId makes a new group. */
    public void displayConfMultiContactSelect(String confId) {
        Bundle extras = new Bundle();
        if (confId != null) extras.putString("confId", confId);
        changeCurrentFragment(FragmentsAvailable.CONFCONTACTS, new ConfContactsFragment(), extras);
    }

    public void displayContact(Contact contact, boolean chatOnly, boolean gameOnly) {
        Bundle extras = new Bundle();
        extras.putSerializable("Contact", contact);
        extras.putBoolean("ChatAddressOnly", chatOnly);
        extras.putBoolean("GameOnly", gameOnly);
        changeCurrentFragment(FragmentsAvailable.CONTACT, new ContactFragment(), extras);
    }

    public void displaySettings() {
        changeCurrentFragment(FragmentsAvailable.SETTINGS, new SettingsFragment(), null);
    }

    public void displayGappOut() {
        Bundle extras = new Bundle();
        extras.putSerializable("GappOut", FragmentsAvailable.GAPPOUT);
        changeCurrentFragment(FragmentsAvailable.GAPPOUT, new GappOutFragment(), extras);
    }

    public void displayHistory() {
        changeCurrentFragment(FragmentsAvailable.HISTORY, new HistoryFragment(), null);
    }

    public void displayHistoryDetail(String sipUri, String displayName, String callStatus, String callTime, String callDate) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // A detail screen already shown is updated in place, so repeated clicks do not stack
        // screens.
        if (shown instanceof HistoryDetailFragment) {
            ((HistoryDetailFragment) shown).changeDisplayedHistory(sipUri, displayName, callStatus, callTime, callDate);
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("SipUri", sipUri);
        extras.putString("DisplayName", displayName);
        extras.putString("CallStatus", callStatus);
        extras.putString("CallTime", callTime);
        extras.putString("CallDate", callDate);
        changeCurrentFragment(FragmentsAvailable.HISTORY_DETAIL, new HistoryDetailFragment(), extras);
    }

    /** The system's insert-or-edit contact screen with the number of the address. */
    public void displayContactsForEdition(String address) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, GappUtils.getUsernameFromAddress(address));
        // Started only when some installed app handles the intent, so a missing contacts app does
        // not throw.
        if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
    }

    /** A GAME chat with a new board, this side playing White. */
    public void createNewGame(String number) {
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return;
        // The id joins GAME, the number and the current milliseconds, so two games with one number
        // get different ids. displayChat then treats the id as a user name, since it lacks "sip:".
        String gameId = "GAME" + number + System.currentTimeMillis();
        new Backgammon(lc, gameId, Backgammon.PieceColor.White);
        displayChat(gameId);
    }

    /**
     * Every call opens InCallActivity the same way, whatever the state.
     */
    public void startIncallActivity(LinphoneCall.State state) {
        startActivity(new Intent(this, InCallActivity.class));
    }

    public void displayCustomToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    public void hideStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // Contacts

    public boolean getSyncing() {
        return syncing;
    }

    public boolean isLinphoneContactsPrefered() {
        return prefs.getBoolean("linphoneContacts", true);
    }

    public void setLinphoneContactsPrefered(boolean prefered) {
        prefs.edit().putBoolean("linphoneContacts", prefered).apply();
    }

    /** App users, by name: contact id, display name (column 1), raw contact id in this account. */
    public Cursor getAppContactsCursor() {
        return getAppContactsSearchCursor(null);
    }

    public Cursor getAppContactsSearchCursor(String filter) {
        // One row per contact in the map's order; the cursor stays empty when Zing returns no map.
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Data.RAW_CONTACT_ID});
        LinkedHashMap<String, Contact> contacts = Zing.getInstance().getContactNameMap(filter);
        if (contacts != null) {
            for (Contact contact : contacts.values())
                cursor.addRow(new Object[]{contact.getId(), contact.getName(), contact.getRawId()});
        }
        return cursor;
    }

    public Cursor getAllContactsCursor() {
        // Without a provider cursor an empty two-column cursor is returned, so callers never get
        // null.
        Cursor cursor = Compatibility.getContactsCursor(getContentResolver(), null);
        if (cursor != null) return cursor;
        return new MatrixCursor(new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME});
    }

    // Chat list

    public List<LinphoneChatRoom> getChatRoomList() {
        synchronized (chatRooms) {
            // A copy is taken under the lock, so callers can iterate while the list is rebuilt.
            return new ArrayList<LinphoneChatRoom>(chatRooms);
        }
    }

    public void chatListRefreshUpsert(String userName) {
        refreshChatList();
    }

    public void chatListRefreshUpdate(String userName) {
        refreshChatList();
    }

    /** Takes the conversation's row out of the list. */
    public void chatListRefreshDelete(String userName) {
        synchronized (chatRooms) {
            // The loop runs over a copy so removal does not disturb it; every room whose user name
            // matches, ignoring case, is removed.
            for (LinphoneChatRoom room : new ArrayList<LinphoneChatRoom>(chatRooms))
                if (room.getPeerAddress().getUserName().equalsIgnoreCase(userName)) chatRooms.remove(room);
        }
        chatListAdapter.notifyDataSetChanged();
    }

    public void updateMissedChatCount(int count) {
        // A count of 3 shows the counted label; 0 or less shows the plain one.
        chatsButton.setText(count > 0 ? getString(R.string.main_chats_count, count) : getString(R.string.main_chats));
    }

    /** One row per room with messages, the newest first. */
    private void refreshChatList() {
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) return;
        final List<LinphoneChatRoom> rooms = new ArrayList<LinphoneChatRoom>();
        final List<Long> times = new ArrayList<Long>();
        for (LinphoneChatRoom room : lc.getChatRooms()) {
            // Rooms without any message are left out of the list.
            LinphoneChatMessage[] last = room.getHistory(1);
            if (last.length == 0) continue;
            // Insertion keeps the times in descending order, and ties go after earlier rooms.
            // Example: with times 50 and 30, a room at 40 lands at index 1, and a room at 50 lands
            // after the existing 50.
            int i = 0;
            while (i < times.size() && times.get(i) >= last[0].getTime()) i++;
            rooms.add(i, room);
            times.add(i, last[0].getTime());
        }
        synchronized (chatRooms) {
            chatRooms.clear();
            chatRooms.addAll(rooms);
        }
        chatListAdapter.notifyDataSetChanged();
        // GappManager must exist here, since getInstance's result is used directly.
        updateMissedChatCount(GappManager.getInstance().getUnreadMessageCount());
    }

    private String lastMessageText(LinphoneChatMessage message) {
        // Game and system messages get readable text, and a message with empty or null text is
        // shown as an attachment.
        if (message.isGame()) return GappUtils.gameToReadable(this, message);
        if (message.isSystem()) return GappUtils.systemToReadable(this, message);
        String text = message.getText();
        return text != null && text.length() > 0 ? text : getString(R.string.attachment);
    }

    private class ChatListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return chatRooms.size();
        }

        @Override
        public Object getItem(int position) {
            return chatRooms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.main_chat_row, parent, false);
            LinphoneChatRoom room = chatRooms.get(position);
            String userName = room.getPeerAddress().getUserName();
            ((TextView) row.findViewById(R.id.main_row_name)).setText(GappUtils.getContactNameFromNumberOrFormatted(userName, MainActivity.this));
            LinphoneChatMessage[] last = room.getHistory(1);
            ((TextView) row.findViewById(R.id.main_row_message)).setText(last.length > 0 ? lastMessageText(last[0]) : "");
            int unread = room.getUnreadMessagesCount();
            TextView unreadView = (TextView) row.findViewById(R.id.main_row_unread);
            unreadView.setText(String.valueOf(unread));
            // The unread badge is hidden at 0, and a recycled row gets its visibility set again.
            unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            return row;
        }
    }

    // Events for the open chat

    @Override
    public void onLinphoneChatMessageStateChanged(final LinphoneChatMessage message, LinphoneChatMessage.State state) {
        // Posted to the UI thread, since it updates the open chat and the list views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageStateChanged(message);
                refreshChatList();
            }
        });
    }

    public void messageStateChanged(LinphoneChatMessage message) {
        ChatFragment chat = openChat();
        if (chat != null) chat.messageStateChanged(message);
    }

    public void updateIMDNStatus(String fromUri, String callId, LinphoneChatMessage.State state) {
        ChatFragment chat = openChat();
        if (chat != null) chat.updateStatusByCallId(fromUri, callId, state);
    }

    public void loadProgress(LinphoneChatMessage message, int progress) {
        ChatFragment chat = openChat();
        // Progress is matched to a chat row by the message's storage id.
        if (chat != null) chat.loadProgress(message.getStorageId(), progress);
    }

    public void uploadDone(LinphoneChatMessage message) {
        ChatFragment chat = openChat();
        if (chat != null) chat.uploadDone(message);
    }

    public void uploadError(LinphoneChatMessage message) {
        ChatFragment chat = openChat();
        if (chat != null) chat.uploadError(message);
    }

    public void uploadCanceled(LinphoneChatMessage message) {
        ChatFragment chat = openChat();
        if (chat != null) chat.uploadCanceled(message);
    }

    public void downloadDone(LinphoneChatMessage message) {
        ChatFragment chat = openChat();
        if (chat != null) chat.downloadDone(message);
        // Unlike the other transfer events, a finished download also rebuilds the chat list.
        refreshChatList();
    }

    public void downloadError(LinphoneChatMessage message) {
        ChatFragment chat = openChat();
        if (chat != null) chat.downloadError(message);
    }

    public void downloadCanceled(LinphoneChatMessage message) {
        ChatFragment chat = openChat();
        if (chat != null) chat.downloadCanceled(message);
    }

    public void confReloadMembers(String members) {
        ChatFragment chat = openChat();
        if (chat != null) chat.confReloadMembers(members);
    }

    @Override
    public void contactPictureUpdated(String zingNumber) {
        ChatFragment chat = openChat();
        if (chat != null) chat.contactPictureUpdated(zingNumber);
        if (contactsFragment != null) contactsFragment.contactPictureUpdated(zingNumber);
    }

    @Override
    public void messageUpdated(long messageStorageId) {
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        // The message is looked up by storage id and handed to the open chat, and the list is
        // rebuilt even without a core.
        if (lc != null) messageStateChanged(lc.getMessage((int) messageStorageId));
        refreshChatList();
    }
}
