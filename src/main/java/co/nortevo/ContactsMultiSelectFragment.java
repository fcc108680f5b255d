/*
 * Lets the user pick contacts and forwards one chat message, or a set of them, to every number
 * picked. The rows are first the peers of existing chat rooms, then phone-book entries whose
 * dial-plan-normalized number is in the core's contact list. onResume starts SetAdapter, which
 * builds these lists in the background and hands them over on the main thread, where
 * searchContacts filters them into a fresh adapter. Taps in onItemClick add or remove numbers in
 * selectedNumbers, and the OK button passes each of those numbers to ForwardMessageTo. The static
 * instance is set in onResume and cleared in onPause.
 */
package co.nortevo;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.LinphoneChatRoom;
import co.nortevo.core.LinphoneCore;
import co.nortevo.ui.Avatar48x48;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ContactsMultiSelectFragment extends Fragment
    implements
        View.OnClickListener,
        AdapterView.OnItemClickListener {

    TextView btnBack;
    ImageView clearSearchField;
    private TextView noSipContact, btnOk;
    private List<Contact> appContacts;
    /**
     * User names of the chat-room peers; their count also marks where the phone-book part of the
     * unfiltered list begins.
     */
    private List<String> chatnames;
    /**
     * Numbers the user has picked. Forwarding goes by this list, not by the rows that are checked.
     */
    private ArrayList<String> selectedNumbers;
    private ListView contactsList;
    private LayoutInflater mInflater;
    private MultiContactsListAdapter multiListAdapter;
    private EditText searchField;
    private String chatroom;
    /**
     * Set only when the "messageIds" argument is given. When it is non-null it takes precedence
     * over the single messageId.
     */
    private long [] messageIds;
    private int messageId;
    /**
     * First visible row, saved when a contact is picked, so the rebuild in SetAdapter can scroll
     * back to it.
     */
    private int lastKnownPosition;
    private View view;
    private static ContactsMultiSelectFragment instance;

    static boolean isInstanciated() {
        return instance != null;
    }

    public static ContactsMultiSelectFragment instance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, chatroom and messageIds stay null and messageId stays 0.
        Bundle extras = getArguments();
        if (extras != null) {
            chatroom = extras.getString("room");
            messageId = extras.getInt("message");
            messageIds = extras.getLongArray("messageIds");
        }
        mInflater = inflater;
        view = inflater.inflate(R.layout.confmultiselect, container, false);
        noSipContact = (TextView) view.findViewById(R.id.noSipContact);
        btnOk = (TextView) view.findViewById(R.id.ok);
        btnOk.setOnClickListener(this);
        btnBack = (TextView) view.findViewById(R.id.back);
        btnBack.setOnClickListener(this);
        contactsList = (ListView) view.findViewById(R.id.contactsList);
        contactsList.setOnItemClickListener(this);
        clearSearchField = (ImageView) view.findViewById(R.id.clearSearchField);
        clearSearchField.setOnClickListener(this);
        searchField = (EditText) view.findViewById(R.id.searchField);
        searchField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String filter = searchField.getText().toString();
                searchContacts(filter);
            }
        });
        // These lists stay empty until SetAdapter finishes, so a search typed before then shows no
        // rows.
        selectedNumbers = new ArrayList<String>();
        appContacts = new ArrayList<Contact>();
        chatnames = new ArrayList<String>();
        return view;
    }

    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.clearSearchField) {
            searchField.setText("");
        } else if (id == R.id.back) {
            MainActivity.instance().displayChatList();
        } else if (id == R.id.ok) {

            ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
            // Keys are positions in the current, possibly filtered, adapter. A row that was
            // checked and then unchecked can still appear here with a false value, so it is tested
            // below.
            SparseBooleanArray checked = contactsList.getCheckedItemPositions();
            for (int i = 0, j = checked.size(); i < j; i++) {
                int key = checked.keyAt(i);
                if (checked.valueAt(i)) {
                    selectedContacts.add(multiListAdapter.getItem(key));
                }
            }
            if (selectedContacts.size() < 1)
                Toast.makeText(getActivity(), "You need to select a contact", Toast.LENGTH_SHORT).show();
            else {
                InputMethodManager mgr = (InputMethodManager) MainActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);

                if (selectedContacts.size() > 0) {
                    // Each picked number receives the message or messages. A number equal to
                    // MainActivity.me, ignoring case, is skipped; when me is null,
                    // equalsIgnoreCase returns false and nothing is skipped.
                    for (String to : selectedNumbers) {
                        if (to.equalsIgnoreCase(MainActivity.me)) continue;
                        ForwardMessageTo(to);
                    }
                    // After sending, the chat list is shown and then the conversation of the room
                    // the messages came from.
                    if (MainActivity.instance() != null) {
                        MainActivity.instance().displayChatList();
                        MainActivity.instance().displayConversation(chatroom);
                    }
                }
            }
        }
    }

    private void ForwardMessageTo(String to) {
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            String messageBody;
            if (messageIds == null) {
                final LinphoneChatMessage msg = lc.getMessage(messageId);
                final String externalBodyUrl = msg.getExternalBodyUrl();
                final String appData = msg.getAppData();
                final String realTo = "sip:" + to + "@" + GappManager.getLc().getDefaultProxyConfig().getDomain();
                final LinphoneChatRoom room = lc.getOrCreateChatRoom(realTo);
                if (externalBodyUrl != null) {
                    final LinphoneChatMessage message = room.createLinphoneChatMessage(null);
                    message.setOutgoing();
                    message.setAppData(appData);
                    message.setExternalBodyUrl(externalBodyUrl);
                    room.updateUrl(message);
                    room.sendChatMessage(message);
                    MainActivity.instance().chatListRefreshUpsert(to);
                } else if (appData != null) {
                    final LinphoneChatMessage message = room.createLinphoneChatMessage(null);
                    message.setOutgoing();

                    message.setAppData(appData);
                    room.saveMessage(message);
                    GappManager.sendMultipartMessage(appData, message, Zing.getInstance());

                } else {

                    messageBody = msg.getText();

                    final LinphoneChatMessage message = room.createGappChatMessage(messageBody.getBytes());
                    message.setOutgoing();

                    room.sendChatMessage(message);
                    MainActivity.instance().chatListRefreshUpsert(to);
                }
            } else {
                // Each id is narrowed to int for getMessage. Messages go to one recipient in the
                // order of the array.
                for (long id : messageIds) {
                    final LinphoneChatMessage msg = lc.getMessage((int) id);
                    final String externalBodyUrl = msg.getExternalBodyUrl();
                    final String appData = msg.getAppData();
                    final String realTo = "sip:" + to + "@" + GappManager.getLc().getDefaultProxyConfig().getDomain();
                    final LinphoneChatRoom room = lc.getOrCreateChatRoom(realTo);
                    if (externalBodyUrl != null) {
                        final LinphoneChatMessage message = room.createLinphoneChatMessage(null);
                        message.setOutgoing();
                        message.setAppData(appData);
                        message.setExternalBodyUrl(externalBodyUrl);
                        room.updateUrl(message);
                        room.sendChatMessage(message);
                        MainActivity.instance().chatListRefreshUpsert(to);
                    } else if (appData != null) {
                        final LinphoneChatMessage message = room.createLinphoneChatMessage(null);
                        message.setOutgoing();

                        message.setAppData(appData);
                        room.saveMessage(message);
                        GappManager.sendMultipartMessage(appData, message, Zing.getInstance());

                    } else {

                        messageBody = msg.getText();

                        final LinphoneChatMessage message = room.createGappChatMessage(messageBody.getBytes());
                        message.setOutgoing();

                        room.sendChatMessage(message);
                        MainActivity.instance().chatListRefreshUpsert(to);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the adapter over the appContacts whose name holds the filter, ignoring case, and
     * hides the "no contact" label.
     */
    private void searchContacts(String filter) {
        noSipContact.setVisibility(View.GONE);
        contactsList.setVisibility(View.VISIBLE);
        List<Contact> found = new ArrayList<Contact>();
        // An empty filter matches every contact, because contains("") is always true.
        for (Contact contact : appContacts)
            if (contact.getName().toLowerCase().contains(filter.toLowerCase())) found.add(contact);
        multiListAdapter = new MultiContactsListAdapter(MainActivity.instance(), R.layout.multiselectcontact_cell, found);
        contactsList.setAdapter(multiListAdapter);
        // A new adapter clears the checked rows; rows picked under another filter are checked again.
        for (int i = 0; i < found.size(); i++)
            if (!Collections.disjoint(found.get(i).getAppNumbers(), selectedNumbers)) contactsList.setItemChecked(i, true);
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The contact's selected flag is written by the row checkbox's listener in the adapter. If
        // the flag reads false, the tap counts as an untick.
        Contact selectedContact = (Contact) parent.getItemAtPosition(position);


       if (!selectedContact.isSelected()) {
            // Unticking removes every number of the contact. For a contact with numbers [a, b],
            // both go, and OK stays enabled only if some other number remains.
            for (String number : selectedContact.getAppNumbers()) {
                selectedNumbers.remove(number);
            }
            if(selectedNumbers.size() > 0){
                btnOk.setEnabled(true);
            }else {
                btnOk.setEnabled(false);
            }
            return;
        }
        lastKnownPosition = contactsList.getFirstVisiblePosition();

        // With several numbers, a dialog with no preselected item lets the user pick one. It
        // cannot be cancelled, so a choice must be made. Choosing the user's own number shows a
        // warning and adds nothing.
        if (selectedContact.getAppNumbers().size() > 1) {
                final CharSequence[] items = new CharSequence[selectedContact.getAppNumbers().size()];
                for (int i = 0; i < selectedContact.getAppNumbers().size(); i++)
                    items[i] = selectedContact.getAppNumbers().get(i);
                new AlertDialog.Builder(MainActivity.instance())
                    .setTitle("Select a number:")
                    .setSingleChoiceItems(new ArrayAdapter<CharSequence>(MainActivity.instance(), R.layout.customalertdialog_row, items), -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (MainActivity.me != null && items[which].toString().equalsIgnoreCase(MainActivity.me)) {
                                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.instance())
                                    .setMessage("You cannot choose yourself. Please select a different contact")
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .create();
                                alertDialog.show();
                            } else {
                                selectedNumbers.add(items[which].toString());
                            }
                            if(selectedNumbers.size() > 0){
                                btnOk.setEnabled(true);
                            }else {
                                btnOk.setEnabled(false);
                            }
                            dialog.dismiss();
                        }

                }).setCancelable(false).create().show();
        } else {
            // A single number equal to the user's own shows a warning, unchecks the row and
            // returns before the OK button state is touched.
            if (MainActivity.me != null && selectedContact.getAppNumbers().get(0).equalsIgnoreCase(MainActivity.me)) {
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.instance())
                    .setMessage("You cannot choose yourself. Please select a different contact")
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create();
                alertDialog.show();
                contactsList.setItemChecked(position, false);
                return;
            }
            selectedNumbers.add(selectedContact.getAppNumbers().get(0));
        }
        if(selectedNumbers.size() > 0){
            btnOk.setEnabled(true);
        }else {
            btnOk.setEnabled(false);
        }
    }

    /**
     * Adapter over one filtered list. Item ids are simply positions, reported as stable.
     */
    private class MultiContactsListAdapter extends ArrayAdapter<Contact> {

        private List<Contact> contacts;
        private int margin;
        public SparseBooleanArray checked = new SparseBooleanArray();

        MultiContactsListAdapter(Context context, int textViewResourceId, List<Contact> contacts) {
            super(context, textViewResourceId, contacts);
            this.contacts = contacts;
            // Row padding of 4 dp, converted to pixels once per adapter.
            margin = (int)GappUtils.DP2PX(context, 4);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Contact getItem(int pos) {
            return contacts.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Contact contact = getItem(position);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.multiselectcontact_cell, parent, false);

                final ViewHolder viewHolder = new ViewHolder(convertView);

                // Attached once, when a row is first inflated. It writes the checkbox state into
                // whichever contact is tagged on the checkbox at that moment, so a reused row
                // updates its current contact.
                viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        Contact taggedContact = (Contact) viewHolder.checkbox.getTag();
                        taggedContact.setSelected(buttonView.isChecked());

                    }
                });
                convertView.setTag(viewHolder);
                viewHolder.checkbox.setTag(contact);
            }
            else {
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                // The tag must be switched before setChecked below. setChecked fires the listener,
                // which would otherwise write this row's state into the previous contact.
                viewHolder.checkbox.setTag(contact);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.name.setText(contact.getName());
            holder.checkbox.setChecked(contact.isSelected());

            TextView separator = (TextView)convertView.findViewById(R.id.separator);
            LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.layout);
            // In the unfiltered list, appContacts starts with one entry per chat name, so this
            // index is the first phone-book contact. That row gets the "all contacts" header and
            // only bottom padding.
            if (position == chatnames.size()) {
                separator.setVisibility(View.VISIBLE);
                separator.setText("all contacts");
                layout.setPadding(0,0,0,margin);
            }
            else {
                separator.setVisibility(View.GONE);
                layout.setPadding(0,margin,0,margin);
            }

            Avatar48x48 icon = (Avatar48x48) convertView.findViewById(R.id.icon);
            // Placeholder first, then the photo loads in the background. The contact tag lets the
            // task check that the view still shows the same contact.
            icon.setImageResource(R.drawable.unknown_small);
            icon.setTag(contact);
            new ShowContactPhoto().execute(contact, icon);
            return convertView;
        }

        private class ShowContactPhoto extends AsyncTask <Object, Void, Bitmap> {
            Contact contact;
            Avatar48x48 mImageView;
            @Override
            protected Bitmap doInBackground(Object... params) {
                contact = (Contact)params[0];
                mImageView = (Avatar48x48)params[1];
                Bitmap bm = GappUtils.getContactPhotoByContact(MainActivity.instance(), contact);
                if (bm != null) {
                    return bm;
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bm) {
                // A reused row may have been bound to another contact before the photo arrived.
                // Say the view was rebound from A to B: its tag is B, so A's bitmap is dropped.
                if (bm != null && mImageView.getTag() == contact)
                    mImageView.setImageBitmap(bm);
            }
        }

        /**
         * Caches the name and checkbox lookups for a row, stored as the row view's tag.
         */
        private class ViewHolder {

            protected CheckBox checkbox;
            public TextView name;

            ViewHolder(View v) {
                name = (TextView) v.findViewById(R.id.name);
                checkbox = (CheckBox) v.findViewById(R.id.contactCheckBox);
            }
        }
    }

    @Override
    public void onResume() {
        // Set before anything else, so isInstanciated is true while the fragment is resumed.
        instance = this;
        super.onResume();
        if (MainActivity.instance() != null)
            MainActivity.instance().selectMenu(FragmentsAvailable.CONFCONTACTS);
        // Contact data is reloaded in the background on every resume, into new lists.
        new SetAdapter().execute();
    }

    @Override
    public void onPause() {
        instance = null;
        super.onPause();
    }

    private class SetAdapter extends AsyncTask <Void, Void, Void> {
        // The task's own lists, handed to the fragment on the main thread in onPostExecute, so
        // the lists that the shown rows and the search read are never changed off that thread.
        private final List<String> chatnames = new ArrayList<String>();
        private final List<Contact> appContacts = new ArrayList<Contact>();

        @Override
        protected Void doInBackground(Void... params) {

            // Chat-room peers come first, in room-list order, each as a contact with that one
            // number and a name looked up from it. Phone-book contacts follow.
            List<Contact> sortedContacts;
            Contact contact;
            final Context context = MainActivity.instance();
            List<LinphoneChatRoom> listCR = MainActivity.instance().getChatRoomList();
            for(LinphoneChatRoom clr : listCR) {
                String chatName = clr.getPeerAddress().getUserName();
                chatnames.add(chatName);
            }
            for (String chatName : chatnames) {
                String contactName = GappUtils.getContactNameFromNumber(chatName, context);
                ArrayList<String> sipNumber = new ArrayList<String>();
                sipNumber.add(chatName);
                contact = new Contact(0L, 0L, contactName, null, sipNumber);
                appContacts.add(contact);
            }

            // Phone-book numbers are kept only if they appear in this list from the core.
            List<String> sipContacts = Arrays.asList(GappManager.getLc().gappContactGetContacts());

            HashMap<String, Contact> sections = new HashMap<String, Contact>();
            sortedContacts = new ArrayList<Contact>();

            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

            String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
			final String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				DISPLAY_NAME
				};

            ContentResolver cr = context.getContentResolver();

            // A null cursor ends the task early. onPostExecute still runs and shows the chat-room
            // peers alone.
            Cursor cursor = cr.query(uri, projection, null, null, null);
            if(cursor == null) return null;
            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String displayName = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));

                // Numbers are normalized before comparison, so formatting differences in the phone
                // book do not hide a match.
                number = MainActivity.normalizeWithDialPlan(number);

                if (chatnames.contains(number)) continue;
                if (!sipContacts.contains(number)) continue;
                // Rows are grouped by display name. Two "Ann" rows with 111 and 222 become one
                // contact with both numbers. Numbers that are already chat peers are left out of
                // the group.
                contact = sections.get(displayName);
                if (contact == null) {
                    ArrayList<String> sipNumbers = new ArrayList<String>();
                    sipNumbers.add(number);
                    contact = new Contact(0L, 0L, displayName, null, sipNumbers);
                    sections.put(displayName, contact);
                    sortedContacts.add(contact);
                }
                else {
                    contact.addNumber(number);
                }
            }

            cursor.close();

            if (sortedContacts.size() > 0) {
                // Sorted by String.compareTo, which is case-sensitive, so uppercase names come
                // before lowercase ones.
                Collections.sort(sortedContacts, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact contact1, Contact contact2) {
                        return contact1.getName().compareTo(contact2.getName());
                    }
                });
            }

            appContacts.addAll(sortedContacts);

            return null;
        }
        @Override
        protected void onPostExecute(Void param) {
            // Swapped in on the main thread, then the current search text is applied again, so a
            // filter typed earlier survives the reload.
            ContactsMultiSelectFragment.this.chatnames = chatnames;
            ContactsMultiSelectFragment.this.appContacts = appContacts;
            searchContacts(searchField.getText().toString());
            // Restores the scroll position saved on the last pick; before any pick it is 0.
            contactsList.setSelectionFromTop(lastKnownPosition, 0);
        }
    }
}
