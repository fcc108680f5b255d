/*
 * Shows either every device contact or only the app's own contacts in an alphabetically sectioned
 * list, with a search box, swipe-to-refresh, and row clicks that open chat, game, settings or
 * contact screens. Filter buttons, search edits and list updates call searchContacts, which checks
 * the read-contacts permission and then lets permissionReadContacts pick the full-list path
 * (changeContactsAdapter) or the search path (searchContactsTask). Each path builds a fresh
 * AlphabetIndexer and ContactsListAdapter over the chosen cursor. The fragment registers itself on
 * MainActivity, which calls back into notifyListUpdate, setSyncingVisible and
 * contactPictureUpdated. Row photos load on background tasks that share a bitmap cache keyed by
 * the address Zing returns for a contact's raw id.
 */
package co.nortevo;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.nortevo.compatibility.Compatibility;

import java.util.List;

public class ContactsFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The full and app-contact cursors are fetched on first use and kept until onDestroy;
     * notifyListUpdate also replaces the app one. searchCursor is replaced on each search and
     * closed in onPause, before a new search, and when the full list is shown.
     */
    private Cursor allContactsCursor, sipContactsCursor, searchCursor;
    RelativeLayout contactsContainer;
    private View rootView;
    private ListView contactsList;
    private TextView syncing, noSipContact, noContact,
            allContacts, linphoneContacts;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    private ContactsListAdapter adapter;
    private AlphabetIndexer indexer;
    /**
     * Set to the list's first visible row when an item is clicked. changeContactsAdapter and
     * searchContactsTask restore it with setSelectionFromTop, so the list reopens where the user
     * left it.
     */
    private int lastKnownPosition;
    /**
     * Read from MainActivity's preference in onResume and written back in changeContactsAdapter,
     * so the chosen filter survives leaving the screen.
     */
    private boolean onlyDisplayLinphoneContacts;
    private ProgressBar loadingSpinner;
    private EditText searchField;
    /**
     * These flags come from the fragment arguments; missing keys or missing arguments leave them
     * false. onItemClick uses them to route a clicked contact.
     */
    private boolean onlyDisplayChatAddress = false;
    private boolean singleChoice = false,gameOnly = false;
    /**
     * Because the root view is retained and reused, onViewCreated runs again for the same views.
     * This flag keeps listeners from being attached twice; without it each edit would trigger two
     * searches.
     */
    public boolean hasInitializedRootView = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Kept from the first onCreateView; the adapter uses it to inflate rows.
     */
    private LayoutInflater mInflater;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, with its cached cursors, adapter and root view, across activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Registers with the activity so it can push list, sync and picture updates; onDestroy
        // clears this.
        MainActivity.instance().contactsFragment = this;
        Bundle extras = getArguments();
        if (extras != null) {
            onlyDisplayChatAddress = extras.getBoolean("ChatAddressOnly");
            singleChoice = extras.getBoolean("SingleChoice");
            gameOnly = extras.getBoolean("GameOnly");
        }

        return getPersistentView(inflater, container, R.layout.contacts_list);
    }

    /**
     * Get or create the view for rootView; if it already exists, just return it
     * instead of inflating it once again.
     *
     * @param inflater
     * @param container
     *            parent container view.
     * @param layoutId
     *            is the id of the layout description.
     * @return rootView to the created view.
     */
    public View getPersistentView(LayoutInflater inflater, ViewGroup container,
                                  int layoutId) {
        // The view is inflated only once. On later calls the retained view is detached from
        // container first, because a view that still has a parent cannot be attached again.
        if (rootView == null) {
            mInflater = inflater;
            rootView = inflater.inflate(layoutId, container, false);
        } else {
            container.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!hasInitializedRootView) {
            hasInitializedRootView = true;

            contactsContainer = (RelativeLayout) view.findViewById(R.id.contacts_container);

            loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);

            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.contacts_refresh);
            mSwipeRefreshLayout.setOnRefreshListener(this);

            noSipContact = (TextView) view.findViewById(R.id.noSipContact);
            noContact = (TextView) view.findViewById(R.id.noContact);
            syncing = (TextView) view.findViewById(R.id.syncing);
            contactsList = (ListView) view.findViewById(R.id.contactsList);
            contactsList.setOnItemClickListener(this);
            // Swipe-to-refresh is enabled only when the list sits exactly at its top. For example,
            // if the first row is visible but scrolled 10 px up, top is -10 and refresh is
            // disabled, so a downward drag scrolls the list instead.
            contactsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int i) {}

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    if (contactsList != null && contactsList.getChildCount() != 0 && adapter != null) {
                        int top = contactsList.getChildAt(0).getTop();
                        mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && top == 0);
                    } else {
                        mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0);
                    }
                }
            });

            allContacts = (TextView) view.findViewById(R.id.allContacts);
            allContacts.setOnClickListener(this);
            linphoneContacts = (TextView) view.findViewById(R.id.linphoneContacts);
            linphoneContacts.setOnClickListener(this);
            ImageView clearSearchField = (ImageView) view.findViewById(R.id.clearSearchField);
            clearSearchField.setOnClickListener(this);
            searchField = (EditText) view.findViewById(R.id.searchField);
            // Every completed edit reruns the whole query through searchContacts, so the list
            // follows the typed text.
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable arg0) {
                    searchContacts();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.allContacts) {
            onlyDisplayLinphoneContacts = false;
            searchContacts();
        } else if (id == R.id.linphoneContacts) {
            onlyDisplayLinphoneContacts = true;
            searchContacts();
        } else if (id == R.id.clearSearchField) {
            // Clearing the text fires afterTextChanged, which reruns searchContacts with an empty
            // query and brings back the unfiltered list.
            searchField.setText("");
            InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    private void searchContacts() {
        if (MainActivity.instance() == null) {
            return;
        }

        // The list is loaded here only when the helper returns true; 301 is passed through as the
        // request code. On false, this call loads nothing.
        if (Compatibility.checkAndRequestReadContactsPermission(MainActivity.instance(), 301)) {
            permissionReadContacts();
        }
    }

    private void changeContactsAdapter() {
        // Shown lists are unfiltered, so any previous search cursor is no longer needed.
        if (searchCursor != null) {
            searchCursor.close();
        }

        // All empty-state labels are reset and the list is shown; the branches below hide the list
        // again when the chosen cursor is empty.
        noSipContact.setVisibility(View.GONE);
        syncing.setVisibility(View.GONE);
        noContact.setVisibility(View.GONE);
        contactsList.setVisibility(View.VISIBLE);
        if (onlyDisplayLinphoneContacts) {
            // The cursor is fetched only once. The spinner is shown and hidden inside the same
            // call, around the blocking fetch.
            if (sipContactsCursor == null) {
                loadingSpinner.setVisibility(View.VISIBLE);
                if (MainActivity.instance() != null) {
                    sipContactsCursor = MainActivity.instance().getAppContactsCursor();
                }
                loadingSpinner.setVisibility(View.GONE);
            }

            // An empty app list shows the syncing label while MainActivity reports a sync in
            // progress, and the no-contacts label otherwise.
            if (sipContactsCursor.getCount() == 0) {
                if (MainActivity.instance().getSyncing()) {
                    syncing.setVisibility(View.VISIBLE);
                    noSipContact.setVisibility(View.GONE);
                } else {
                    syncing.setVisibility(View.GONE);
                    noSipContact.setVisibility(View.VISIBLE);
                }
                contactsList.setVisibility(View.GONE);
            } else {
                // Sections are a space followed by A to Z, indexed on cursor column 1. The
                // adapter's section methods read this field, so it must be replaced together with
                // the adapter. Passing a null list makes every row come from the cursor.
                indexer = new AlphabetIndexer(sipContactsCursor, 1, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
                adapter = new ContactsListAdapter(null, sipContactsCursor);
                contactsList.setAdapter(adapter);
            }
        } else {
            if (allContactsCursor == null) {
                loadingSpinner.setVisibility(View.VISIBLE);
                allContactsCursor = MainActivity.instance().getAllContactsCursor();
                loadingSpinner.setVisibility(View.GONE);
            }

            if (allContactsCursor.getCount() == 0) {
                noContact.setVisibility(View.VISIBLE);
                contactsList.setVisibility(View.GONE);
            } else {
                indexer = new AlphabetIndexer(allContactsCursor, 1, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
                adapter = new ContactsListAdapter(null, allContactsCursor);
                contactsList.setAdapter(adapter);
            }
        }

        // Saves the active filter so onResume can restore it.
        MainActivity.instance().setLinphoneContactsPrefered(onlyDisplayLinphoneContacts);
        contactsList.setSelectionFromTop(lastKnownPosition, 0);
    }

    /**
     * An empty query shows the cached full list. Otherwise the old search cursor is closed before
     * a new one is queried, so only one search cursor is open at a time.
     */
    void permissionReadContacts() {
        changeContactsToggle();
        String search = searchField.getText().toString();
        if (search.length() == 0) {
            changeContactsAdapter();
        } else {
            if (searchCursor != null) {
                searchCursor.close();
            }

            searchContactsTask(search);
        }
    }

    /**
     * Adjusts the empty-state labels for the active filter only when its cursor is loaded and
     * empty. It returns early if that cursor is not loaded yet, and a non-empty cursor changes
     * nothing.
     */
    public void setSyncingVisible() {
        if (MainActivity.instance().getSyncing()) {
            if (onlyDisplayLinphoneContacts) {
                if (sipContactsCursor==null) {
                    return;
                }
                if (sipContactsCursor.getCount() == 0) {
                    syncing.setVisibility(View.VISIBLE);
                    noSipContact.setVisibility(View.GONE);
                    contactsList.setVisibility(View.GONE);
                }
            } else {
                if (allContactsCursor==null) {
                    return;
                }
                if (allContactsCursor.getCount() == 0) {
                    noContact.setVisibility(View.VISIBLE);
                    contactsList.setVisibility(View.GONE);
                }
            }

        } else {
            if (onlyDisplayLinphoneContacts) {
                if (sipContactsCursor==null) {
                    return;
                }
                if (sipContactsCursor.getCount() == 0) {
                    syncing.setVisibility(View.GONE);
                    noSipContact.setVisibility(View.VISIBLE);
                    contactsList.setVisibility(View.GONE);
                }
            } else {
                if (allContactsCursor==null) {
                    return;
                }
                if (allContactsCursor.getCount() == 0) {
                    noContact.setVisibility(View.VISIBLE);
                    contactsList.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The query runs on the calling thread. Unlike the full-list path, the indexer column here
     * comes from Compatibility's display-name lookup instead of the fixed column 1.
     */
    void searchContactsTask(String search) {
        if (onlyDisplayLinphoneContacts) {
            searchCursor = MainActivity.instance().getAppContactsSearchCursor(search);
        } else {
            searchCursor = Compatibility.getContactsCursor(MainActivity.instance().getContentResolver(), search);
        }
        indexer = new AlphabetIndexer(searchCursor, Compatibility.getCursorDisplayNameColumnIndex(searchCursor), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        adapter = new ContactsListAdapter(null, searchCursor);
        contactsList.setAdapter(adapter);
        contactsList.setSelectionFromTop(lastKnownPosition, 0);
    }

    /**
     * Disables the button for the active filter, so only the other filter can be pressed.
     */
    private void changeContactsToggle() {
        if (onlyDisplayLinphoneContacts) {
            allContacts.setEnabled(true);
            linphoneContacts.setEnabled(false);
        } else {
            allContacts.setEnabled(false);
            linphoneContacts.setEnabled(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The adapter builds the Contact from the cursor row at this position; it is then
        // refreshed before its numbers are read.
        final Contact contact = (Contact) parent.getItemAtPosition(position);
        contact.refresh(MainActivity.instance());

        // the user's own entry in the app contacts opens the settings instead
        boolean ownEntry = false;
        // Saved before any navigation so the list comes back at the same scroll position.
        lastKnownPosition = contactsList.getFirstVisiblePosition();
        for (String number : contact.getAppNumbers()) {
            // The user's own entry is recognised only under the app-contacts filter, by a
            // case-insensitive match against MainActivity.me.
            if (number.equalsIgnoreCase(MainActivity.me) && onlyDisplayLinphoneContacts) {

                ownEntry = true;
                break;
            }
        }
        if (ownEntry) {
            // In single-choice mode, clicking your own entry does nothing.
            if (singleChoice) {
                return;
            }
            MainActivity.instance().displaySettings();
        } else {
            // In single choice with chat-only, a contact with exactly one app number opens that
            // chat directly; with several or none, the contact screen opens for choosing. With
            // game-only, one number starts a game, several open the contact screen in game mode,
            // and none does nothing.
            if (singleChoice) {
                if (onlyDisplayChatAddress) {
                    if (contact.getAppNumbers().size() > 0) {
                        if (contact.getAppNumbers().size() > 1) {
                            MainActivity.instance().displayContact(contact, onlyDisplayChatAddress,false);
                        } else {
                            String toDial = contact.getAppNumbers().get(0);
                            if (MainActivity.instance() != null) {
                                MainActivity.instance().displayChat(toDial);
                            }
                        }
                    } else {
                        MainActivity.instance().displayContact(contact, onlyDisplayChatAddress,false);
                    }
                }else if (gameOnly){
                    if (contact.getAppNumbers().size() > 0) {
                        if (contact.getAppNumbers().size() > 1) {
                            MainActivity.instance().displayContact(contact, false,true);
                        } else {
                            String toDial = contact.getAppNumbers().get(0);
                            if (MainActivity.instance() != null) {
                                MainActivity.instance().createNewGame(toDial);
                            }
                        }
                    }
                } else {
                    MainActivity.instance().displayContact(contact, onlyDisplayChatAddress,false);
                }
            } else {
                MainActivity.instance().displayContact(contact, onlyDisplayChatAddress,false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The keyboard listener is added only on KitKat and above; onPause removes it under the
        // same condition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            addVirtualKeyboardVisiblityListener();
        }

        if (MainActivity.instance() != null) {
            MainActivity.instance().selectMenu(FragmentsAvailable.CONTACTS);
            // The filter is restored before deciding whether the existing adapter can be reused.
            onlyDisplayLinphoneContacts = MainActivity.instance().isLinphoneContactsPrefered();
        }

        if (adapter != null && !adapter.cursor.isClosed()) {
            // A retained adapter may outlive the list's binding; it is reattached rather than
            // rebuilt. One on the search cursor that onPause closed is rebuilt by searchContacts.
            if (contactsList.getAdapter() == null) {
                contactsList.setAdapter(adapter);
            }
        } else {
            searchContacts();
        }
        // Refreshes the empty-state labels, because the sync state may have changed while the
        // fragment was paused.
        setSyncingVisible();
    }

    @Override
    public void onPause() {
        // Only the search cursor is closed here; the full and app cursors stay open until
        // onDestroy.
        if (searchCursor != null) {
            searchCursor.close();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            removeVirtualKeyboardVisiblityListener();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The activity clears its instance before its fragments are destroyed with it.
        if (MainActivity.instance() != null) {
            MainActivity.instance().contactsFragment = null;
        }
        // The fragment owns both cached cursors and closes them when it is destroyed.
        if (allContactsCursor != null) {
            allContactsCursor.close();
        }
        if (sipContactsCursor != null) {
            sipContactsCursor.close();
        }
        super.onDestroy();
    }

    public void notifyListUpdate() {
        // The new app cursor is fetched on the calling thread, and the list is rebuilt on the UI
        // thread. The old cursor is held in replaced and closed only after the rebuild. It is not
        // closed if the fetch returned the same object.
        final Cursor replaced = sipContactsCursor;
        if (MainActivity.instance() != null) {
            sipContactsCursor = MainActivity.instance().getAppContactsCursor();
        }

        MainActivity.instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter on the new cursor: the old one still reads the old cursor, which
                // is closed once the list is rebuilt.
                searchContacts();
                setSyncingVisible();
                if (replaced != null && replaced != sipContactsCursor) {
                    replaced.close();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // The indicator is turned on and then off within this call, because requestSync only
        // queues the sync and returns.
        mSwipeRefreshLayout.setRefreshing(true);
        // A sync is requested only when GappManager returns a non-null value and MainActivity.me
        // is set. The account is built from me and the ACCOUNT_TYPE string, and the expedited and
        // manual flags ask for the sync to run now.
        if (GappManager.getLcIfManagerNotDestroyedOrNull() != null && MainActivity.me != null) {
            // Pass the settings flags by inserting them in a bundle
            Context mContext = MainActivity.instance();
            Account mAccount = new Account(MainActivity.me, mContext.getString(R.string.ACCOUNT_TYPE));
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            /*
             * Request the sync for the default account, authority, and
             * manual sync settings
             */
            ContentResolver.requestSync(mAccount, mContext.getString(R.string.provider_authority), settingsBundle);
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Acts only under the app-contacts filter, once an adapter and activity exist. It scans the
     * visible rows for the first whose address matches contactId case-insensitively, then stops.
     */
    public void contactPictureUpdated(String contactId) {
        if (!onlyDisplayLinphoneContacts) {
            return;
        }
        // if displaying sip adresses after downloading a contact picture from a friend, display the received picture.
        if (adapter==null){
            return;
        }
        if (getActivity() == null) {
            return;
        }
        int firstVisiblePosition = contactsList.getFirstVisiblePosition();
        int lastVisiblePosition = contactsList.getLastVisiblePosition();
        for (int pos = firstVisiblePosition; pos <= lastVisiblePosition; pos++) {
            final Contact contact = (Contact) adapter.getItem(pos);
            String sipAddress = Zing.getInstance().getNumberFromRawId(contact.getRawId());
            if (!contactId.equalsIgnoreCase(sipAddress)) continue;

            // Child views are numbered from the first visible row. For example, with row 12 first
            // visible, a match at row 15 is child 3.
            View view = contactsList.getChildAt(pos - firstVisiblePosition);
            ImageView contactPicture = (ImageView) view.findViewById(R.id.icon);
            Bitmap cachedBitmap = Zing.getInstance().getCachedBitmap(contactId);
            if (cachedBitmap == null) {
                // The tag is set before the task starts, because ShowContactPhoto applies its
                // bitmap only if the view's tag is still this contact.
                contactPicture.setTag(contact);
                new ShowContactPhoto().execute(contact,contactPicture,sipAddress);
            } else {
                contactPicture.setImageBitmap(cachedBitmap);
            }
            break;
        }
    }

    /**
     * Holds a row's subviews in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        public TextView separator;
        public LinearLayout layout;
        public ImageView icon;
        public TextView name;
    }

    /**
     * Counts rows from the cursor. getItem uses the list only for positions inside it; otherwise
     * it builds a new Contact from the cursor row on every call. Section queries go to the
     * fragment's current indexer.
     */
    private class ContactsListAdapter extends BaseAdapter implements SectionIndexer {
        private int margin;
        private List<Contact> contacts;
        private Cursor cursor;

        ContactsListAdapter(List<Contact> contacts, Cursor cursor) {
            this.contacts = contacts;
            this.cursor = cursor;
            margin = (int) GappUtils.DP2PX(MainActivity.instance(), 4.0F);
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (contacts != null && position < contacts.size()) {
                return contacts.get(position);
            }
            return Compatibility.getContact(MainActivity.instance().getContentResolver(), cursor, position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the hash of the contact's name, and hasStableIds reports them as stable.
            return ((Contact) getItem(position)).getName().hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Contact contact = (Contact) getItem(position);

            View view;
            ViewHolder viewHolder;

            if (convertView != null) {
                view = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                view = mInflater.inflate(R.layout.contact_cell, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) view.findViewById(R.id.name);
                viewHolder.separator = (TextView) view.findViewById(R.id.separator);
                viewHolder.layout = (LinearLayout) view.findViewById(R.id.layout);
                viewHolder.icon = (ImageView) view.findViewById(R.id.icon);

                view.setTag(viewHolder);
            }

            view.setMinimumHeight(44);
            viewHolder.name.setText(contact.getName());

            // A separator is shown on the first row of each section. For example, with Anna, Ben
            // and Bob at rows 0 to 2, Ben's section starts at 1, so row 1 shows "B". Bob's section
            // also maps to 1, not 2, so row 2 shows none. The separator text is the name's first
            // character.
            int section = getSectionForPosition(position);
            int pos = getPositionForSection(section);
            if (pos == position) {
                viewHolder.separator.setVisibility(View.VISIBLE);
                viewHolder.separator.setText(String.valueOf(contact.getName().charAt(0)));
                // Rows with a separator get only a bottom margin; other rows get both top and
                // bottom margins.
                viewHolder.layout.setPadding(0, 0, 0, margin);
            } else {
                viewHolder.separator.setVisibility(View.GONE);
                viewHolder.layout.setPadding(0, margin, 0, margin);
            }

            // Tagging the icon before any load lets a late photo for an earlier contact be dropped
            // when the row has been recycled.
            viewHolder.icon.setTag(contact);
            // Under the app filter, a cached bitmap is used when present. Otherwise a placeholder
            // is shown and a task is started; with a null address, that task's result is not
            // cached.
            if (onlyDisplayLinphoneContacts) {
                String sipAddress = Zing.getInstance().getNumberFromRawId(contact.getRawId());
                Bitmap cachedBitmap = Zing.getInstance().getCachedBitmap(sipAddress);
                if (cachedBitmap == null) {
                    viewHolder.icon.setImageResource(R.drawable.unknown_small);
                    new ShowContactPhoto().execute(contact,viewHolder.icon,sipAddress);
                } else {
                    viewHolder.icon.setImageBitmap(cachedBitmap);
                }
            } else {
                viewHolder.icon.setImageResource(R.drawable.unknown_small);
                new ShowContactPhoto().execute(contact,viewHolder.icon,null);
            }

            return view;
        }

        @Override
        public int getPositionForSection(int section) {
            return indexer.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            // Positions at or past the cursor's count map to section 0 instead of being passed to
            // the indexer.
            if (position >= cursor.getCount()) {
                return 0;
            }
            return indexer.getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
            return indexer.getSections();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Takes its parameters in the order contact, ImageView, and address or null. It loads the
     * photo by raw id in the background and caches it under the address if the address is
     * non-null, the bitmap is non-null, and nothing is cached yet. The result is applied only if
     * the view's tag is still the same contact object and the bitmap is non-null.
     */
    private static class ShowContactPhoto extends AsyncTask<Object, Void, Bitmap>{
        Contact contact;
        ImageView mImageView;
        @Override
        protected Bitmap doInBackground(Object... params) {
            MainActivity mainActivity = MainActivity.instance();
            contact=(Contact)params[0];
            mImageView = (ImageView)params[1];
            String sipAddress=(String)params[2];
            Bitmap bm = GappUtils.getContactPhotoById(mainActivity, contact.getRawId());
            if (sipAddress!=null && bm !=null && Zing.getInstance().getCachedBitmap(sipAddress)==null ) {
                Zing.getInstance().putCachedBitmap(sipAddress, bm);
            }

            return bm;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            if (mImageView.getTag()==contact && result != null) {
                mImageView.setImageBitmap(result);
            } //else you leave the default contact picture
        }

    }

    /**
     * heightDiff is the root view's height minus the visible frame's height. For example, 1920
     * minus a 1100 px frame gives 820, which is above 200, so the container gets 820 minus the
     * mark view's height as bottom padding and stays above the keyboard.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener() {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainActivity mainActivity = MainActivity.instance();
                Rect r = new Rect();
                View contentView = mainActivity.getWindow().getDecorView();
                contentView.getWindowVisibleDisplayFrame(r);
                int mainContentViewHeight = mainActivity.getWindow().getDecorView().getRootView().getHeight();
                int heightDiff = mainContentViewHeight - (r.bottom - r.top);

                if (heightDiff > 200) { // if more than 200 pixels, its probably a keyboard...
                    int markHeight = MainActivity.instance().findViewById(R.id.mark).getHeight();
                    contactsContainer.setPadding(0, 0, 0, heightDiff - markHeight);
                } else {
                    contactsContainer.setPadding(0, 0, 0, 0);
                }
            }
        };
    }

    /**
     * A new listener is created on each call and stored so the remove call can pass the same
     * object.
     */
    public void addVirtualKeyboardVisiblityListener() {
        keyboardListener = keyboardLayoutListener();
        MainActivity.instance().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    /**
     * Called from onPause on KitKat and above, pairing with the add made in onResume.
     */
    public void removeVirtualKeyboardVisiblityListener() {
        Compatibility.removeGlobalLayoutListener(rootView.getViewTreeObserver(), keyboardListener);
    }
}
