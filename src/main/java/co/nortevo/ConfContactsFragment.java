/*
 * Lets the user pick contacts whose phone numbers are known to the app and then either add them to
 * an existing group conversation or create a new named group. Each change to the search field
 * reloads the list: the phone numbers of the device contacts are queried, a contact is kept only
 * when one of its normalized numbers is in the app's number list, and the rows feed an adapter
 * backed by an AlphabetIndexer and background photo loads. Tapping a row adds one of that
 * contact's numbers to selectedNumbers, asking which one when there are several and refusing the
 * user's own number. OK sends selectedNumbers as a join request when the arguments carry a
 * conference id, or as a create request after asking for a group name. A reply starting with
 * "CONF" is stored as local member rows with a UTC timestamp before the chat is shown.
 */
package co.nortevo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import co.nortevo.compatibility.Compatibility;
import co.nortevo.ui.Avatar48x48;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registered as click listener for the back, OK and clear buttons and as item listener for the
 * list. The static instance is only non-null between onResume and onPause.
 */
public class ConfContactsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private View view;

	ImageView clearSearchField;
	private EditText searchField;
	private ListView contactsList;
	private TextView btnOk;
	TextView btnBack;
	private TextView noSipContact;
	/**
	 * Cursor from the latest search, holding one row per shown contact. It is closed before the
	 * next search and in onPause.
	 */
	private Cursor searchCursor;
	/**
	 * Built over searchCursor's display name column on each search; the adapter's section methods
	 * delegate to it, so it must exist before the adapter draws rows.
	 */
	private AlphabetIndexer indexer;
	private LayoutInflater mInflater;
	/**
	 * Rebuilt on every search and filled in the same loop that adds cursor rows, so contact i
	 * matches cursor row i and list position i.
	 */
	private List<Contact> appContacts;

	/**
	 * Set in onResume and cleared in onPause, so isInstanciated is true only while the fragment is
	 * resumed.
	 */
	private static ConfContactsFragment instance;
	/**
	 * Set from the arguments of each new view; null when they hold none, so OK makes a new group.
	 */
	private static String confId;
	/**
	 * Holds the reply of the last join or create request and is reset to null whenever the view is
	 * created.
	 */
	private static String conferenceid;
	private ProgressDialog confProgressDialog;
	private MultiContactsListAdapter multiListAdapter;
	static boolean isInstanciated() {
		return instance != null;
	}

	public static ConfContactsFragment instance() {
		return instance;
	}

	private Handler mHandler = new Handler();
	/**
	 * Numbers picked for the group. A new search does not clear it, so picks made under earlier
	 * searches remain, and both requests send its entries as "C" pairs.
	 */
	private ArrayList<String> selectedNumbers = new ArrayList<>();
	/**
	 * First visible row at the moment a contact was last checked; invalidate scrolls back to it
	 * after reloading.
	 */
	private int lastKnownPosition;
	/**
	 * Group name sent with the create request and stored by createConference; the name dialog
	 * overwrites it.
	 */
	private String confName = "Group";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A missing arguments bundle or a missing "confId" key both leave confId null, which
		// routes OK to the create flow.
		Bundle b = getArguments();
		confId = b != null ? b.getString("confId") : null;

		mInflater = inflater;
		view = inflater.inflate(R.layout.confmultiselect, container, false);

		noSipContact = (TextView) view.findViewById(R.id.noSipContact);

		btnOk = (TextView) view.findViewById(R.id.ok);
		btnOk.setOnClickListener(this);
		// Stays disabled until a search finds at least one contact.
		btnOk.setEnabled(false);

		btnBack = (TextView) view.findViewById(R.id.back);
		btnBack.setOnClickListener(this);

		contactsList = (ListView) view.findViewById(R.id.contactsList);
		contactsList.setOnItemClickListener(this);

		clearSearchField = (ImageView) view.findViewById(R.id.clearSearchField);
		clearSearchField.setOnClickListener(this);

		searchField = (EditText) view.findViewById(R.id.searchField);
		// Every edit reruns the full contacts query and rebuilds the adapter.
		searchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				searchContacts();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// Clears state left over from a previous view, so a stale dialog or reply is not reused.
		confProgressDialog = null;
		conferenceid = null;

		return view;
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.clearSearchField) {
			searchField.setText("");
		} else if (id == R.id.back) { // Entering back button will drop you in the chatslist
			MainActivity.instance().displayChatList();
		} else if (id == R.id.ok) { //if user chose ok button
			ArrayList<Contact> list = new ArrayList<>();
			// The array may also hold false entries for rows that were checked and then unchecked,
			// so each entry's value is tested rather than only its key. Example: check row 2 then
			// uncheck it; key 2 is kept with value false and is skipped.
			SparseBooleanArray checked = contactsList.getCheckedItemPositions();
			int size = checked.size(); //number of entries in the checked positions

			//add items to list
			for (int i = 0; i < size; i++) {
				int key = checked.keyAt(i);
				boolean value = checked.valueAt(i);
				if (value)
					list.add(multiListAdapter.getItem(key));
			}

			// The collected list only decides whether anything is checked; the requests themselves
			// send selectedNumbers.
			if (list.size() < 1) {
				Toast.makeText(getActivity(), "You need to select a contact to add", Toast.LENGTH_SHORT).show();
			} else if (confId != null && confId.length() > 0) {
				InputMethodManager imm = (InputMethodManager)MainActivity.instance().getSystemService(MainActivity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				if (list.size() > 0) {
					// An empty argument tells ConfJoin to send every number in selectedNumbers
					// rather than a single one.
					new ConfJoin().execute("");
				}
			} else {
				//creates an edit text field for just the alert and allows the user to type any conference name
				final EditText confNameField = new EditText(getActivity());
				android.app.AlertDialog alert = new android.app.AlertDialog.Builder(MainActivity.instance())
						.setTitle("Group name")
						.setView(confNameField)
						.setCancelable(false)
						.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog,int whichButton) {
								// Stored in the field so that ConfCreate's result handler can pass
								// it on to createConference.
								confName = confNameField.getText().toString();
								if (confName.equals("")) {
									confName = "Group"; // default name when none is typed
								}
								dialog.dismiss();
								InputMethodManager imm = (InputMethodManager) MainActivity.instance().getSystemService(MainActivity.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
								// Shown until ConfCreate's onPostExecute or onPause dismisses it;
								// not cancelable, so the user waits for the reply.
								confProgressDialog = new ProgressDialog(getActivity());
								confProgressDialog.setIndeterminate(true);
								confProgressDialog.setCancelable(false);
								confProgressDialog.show();
								new ConfCreate().execute(confName);
							}
						})
						.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog,int whichButton) {
								dialog.cancel();
								InputMethodManager imm = (InputMethodManager) MainActivity.instance().getSystemService(MainActivity.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
							}
						})
						.create();
				Window window = alert.getWindow();
				if (window != null) {
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); // this shows the keyboard for the name field
				}
				alert.show();
			}
		}
	}

	/**
	 * Saves the name under the conference id both in the local database and in the manager's
	 * in-memory name map, then shows the chat list and opens the new conversation. Navigation is
	 * skipped when MainActivity is gone.
	 */
	private void createConference(String conferenceId) {
		GappManager.getLc().nameUpdateOrInsert(conferenceId, confName); // Stores updated conference name to database with conference Id
		GappManager.getInstance().confNamesPut(conferenceId, confName); // stores updated conference name into (ConferenceName,Conference ID)
		if (MainActivity.instance() != null) {
			MainActivity.instance().displayChatList(); //allows the user to see the conference w/ custom name in chatslist
			MainActivity.instance().displayConversation(conferenceId); // allows the user to begin text conference
		}
	}

	/**
	 * Starts a new search: appContacts is replaced before getAppContactsCursor fills it again. If
	 * contacts permission is not yet granted, the request is made with code 302 and nothing is
	 * reloaded here.
	 */
	private void searchContacts() {
		if (searchCursor != null)
			searchCursor.close();

		appContacts = new ArrayList<>();

		if (searchCursor != null) {
			searchCursor.close();
		}

		if(Compatibility.checkAndRequestReadContactsPermission(MainActivity.instance(), 302)) {
			// Permission already granted, load the contacts now
			permissionReadContacts();
		}
	}

	/**
	 *	Loads the app contacts matching the search field into the list.
	 */
	void permissionReadContacts() {
		// Reads the current search text, swaps in a new cursor, adapter and indexer, and toggles
		// the empty message and OK button. OK is enabled whenever contacts are listed, and
		// onItemClick later enables or disables it by whether selectedNumbers is empty.
		String search = searchField.getText().toString();

		searchCursor = getAppContactsCursor(MainActivity.instance(), search);
		noSipContact.setVisibility(View.GONE);
		contactsList.setVisibility(View.VISIBLE);
		// Null covers a failed query or the app number list being unavailable; both show the empty
		// message the same way as a search with no match.
		if (searchCursor == null || searchCursor.getCount() < 1) {
			noSipContact.setVisibility(View.VISIBLE);
			contactsList.setVisibility(View.GONE);
			btnOk.setEnabled(false);
		} else {
			btnOk.setEnabled(true);
			// Sections are a space followed by A to Z over the display name column; rows are
			// already sorted by name case-insensitively by the query.
			indexer = new AlphabetIndexer(searchCursor, Compatibility.getCursorDisplayNameColumnIndex(searchCursor), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			multiListAdapter = new MultiContactsListAdapter(MainActivity.instance(), R.layout.multiselectcontact_cell, appContacts, searchCursor);
			contactsList.setAdapter(multiListAdapter);
			// A new adapter clears the checked rows; rows picked under another search are checked
			// again, with their numbers loaded so that unchecking drops them.
			for (int i = 0; i < appContacts.size() && !selectedNumbers.isEmpty(); i++) {
				Contact contact = appContacts.get(i);
				// Skips contacts none of whose numbers is among the picked ones; the check runs
				// per contact, so one matching number is enough to recheck the row.
				if (Collections.disjoint(Contact.getContactNumberByContactId(MainActivity.instance(), contact.getId()), selectedNumbers)) continue;
				contact.refresh(MainActivity.instance());
				contactsList.setItemChecked(i, true);
			}
		}
	}

	/**
	 * Returns a two-column cursor of contact id and name, one row per name that has at least one
	 * number in the app's list, and adds a matching Contact to appContacts for each row. Returns
	 * null when the query gives no cursor or the app number list is null; the query cursor is
	 * closed on every path after it is opened.
	 */
	public Cursor getAppContactsCursor(Context activity, String filter) {
		ContentResolver cr = activity.getContentResolver();
		String [] projection = {Phone.CONTACT_ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				Phone.NUMBER};

		// Every phone number of every named contact, optionally filtered by name
		String selection = 
				Data.DISPLAY_NAME + " IS NOT NULL " +
				"AND " +
				"(" +
				(filter != null ? 	(
										"(" + Phone.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "' " + "AND " +                           Phone.NUMBER + " IS NOT NULL)" + 
										" AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?") :
									(
										"(" + Phone.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "' " + "AND " +                            Phone.NUMBER + " IS NOT NULL)"
									)
								)+
				")";
		// The filter is bound as a parameter, wrapped for a substring match: "an" becomes "%an%".
		// An empty filter becomes "%%", which matches every name.
		String[] selectionArgs = filter != null ? new String[] { "%" + filter + "%" } : null;

		// Sorting by name here gives the alphabetical order the AlphabetIndexer relies on.
		Cursor cursor = cr.query(Phone.CONTENT_URI, projection, selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
		if (cursor == null){
			return null;
		}
		
		// Null when MainActivity is not running, which makes the method return null below.
		List<String> numbersCache = MainActivity.instance()!=null?Zing.getInstance().getAppNumbers():null; //Retrieves app numbers saved in Zing
		
        if (numbersCache == null) { // makes sure that numbers are not null
            cursor.close();
            return null;
        }
        
		String[] matrixColumns = { Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME };
		MatrixCursor mCursor = new MatrixCursor(matrixColumns);

		// Create sets from values for fast check
		Set<String> shownNames = new HashSet<>();

		// Keep one row per contact name having a number known to the app
		while (cursor.moveToNext()) {
			// Index 1 is DISPLAY_NAME, following the projection order.
			String name = cursor.getString(1); // contact name
			String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER)); // Number
			// Only the first number with a match counts for a name; later rows with the same name
			// are skipped, so separate contacts that share a name show as one row.
			if (shownNames.contains(name)) continue;

			// Numbers are normalized with the dial plan before lookup, so a number stored with a
			// different prefix can still match the app list.
			if (numbersCache.contains(MainActivity.normalizeWithDialPlan(number))) {
				shownNames.add(name);
				String contactId = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
				mCursor.addRow(new String[] { contactId, name });
				// The id is parsed from the cursor string; the row and this Contact are added
				// together to keep list positions aligned.
				appContacts.add(new Contact(0L, Long.parseLong(contactId), name));
			}
		}

		cursor.close();

		return mCursor;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// The item comes from the adapter's getItem, so it is the same Contact object whose
		// selected flag the row checkbox listener sets.
		final Contact contact = (Contact) parent.getItemAtPosition(position);

		if (contact.isSelected() == false) {// if contact removed from list
			// Removes one occurrence of each of the contact's app numbers, undoing whichever
			// number was added when the row was checked.
			for (String number : contact.getAppNumbers())
				selectedNumbers.remove(number);

			if (selectedNumbers.size() > 0)
				btnOk.setEnabled(true);
			else
				btnOk.setEnabled(false);
		} else { // if contact was added to list
			// Refreshed before its app numbers are read, which the chooser and the own-number
			// check both use.
			contact.refresh(MainActivity.instance());
			// Remembered so invalidate can restore this scroll position after the list is rebuilt.
			lastKnownPosition = contactsList.getFirstVisiblePosition();

			if (contact.getAppNumbers().size() > 1) {// if contact has more than one number
				final CharSequence[] items = new CharSequence[contact.getAppNumbers().size()];
				for (int i = 0; i < contact.getAppNumbers().size(); i++)
					items[i] = contact.getAppNumbers().get(i); /* putting numbers in list to display */
				// No entry is preselected (-1); the list uses the app's custom row layout.
				AlertDialog alert = new AlertDialog.Builder(MainActivity.instance()).setTitle("Select a number:")
						.setSingleChoiceItems(
								new ArrayAdapter<CharSequence>(MainActivity.instance(),R.layout.customalertdialog_row, items),-1, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {

										// Picking the user's own number, compared ignoring case,
										// shows a warning and adds nothing.
										if (MainActivity.me != null && items[which].toString().equalsIgnoreCase(MainActivity.me)) {
											AlertDialog dialog1 = new AlertDialog.Builder(MainActivity.instance())
													.setMessage("You cannot add yourself. Please select a different contact")
													.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.cancel();
														}
													}).create();
											dialog1.show();
										} else { // If the selected number is different that myself, it is allowed to be added to conference
											selectedNumbers.add(items[which].toString());
										}

										if (selectedNumbers.size() > 0)
											btnOk.setEnabled(true);
										else
											btnOk.setEnabled(false);
										dialog.dismiss();
									}
								}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(
											DialogInterface dialog) {
										contactsList.setItemChecked(position,
												false);
									}
								}).create();
				alert.show();

			} else { // if one number found
				// A single number equal to the user's own is refused and the row is unchecked at
				// once, returning before the OK button update.
				if (MainActivity.me != null && contact.getAppNumbers().get(0).equalsIgnoreCase(MainActivity.me)) {
					AlertDialog dialog1 = new AlertDialog.Builder(MainActivity.instance())
							.setMessage("You cannot add yourself. Please select a different contact")
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.cancel();
								}
							}).create();
					dialog1.show();
					contactsList.setItemChecked(position, false);
					return;

				} else {
					selectedNumbers.add((contact.getAppNumbers().get(0)));
				}

			}

			if (selectedNumbers.size() > 0)
				btnOk.setEnabled(true);
			else
				btnOk.setEnabled(false);
		}
	}

	/**
	 * Caches the three child views of a row so they are looked up once per inflated view.
	 */
	private static class ViewHolder {
		TextView name;
		Avatar48x48 contactPicture;
		CheckBox checkbox;

		ViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.name);
			checkbox = (CheckBox) view.findViewById(R.id.contactCheckBox);
			contactPicture = (Avatar48x48) view.findViewById(R.id.icon);
		}
	}

	/**
	 * Row count comes from the cursor while row objects come from the contacts list, so both must
	 * have the same length; positions beyond the list fall back to building a Contact from the
	 * cursor.
	 */
	private class MultiContactsListAdapter extends ArrayAdapter<Contact> implements SectionIndexer {

		private List<Contact> contacts;
		private Cursor cursor;
		private int margin;
		public SparseBooleanArray checked = new SparseBooleanArray();

		MultiContactsListAdapter(Context context, int textViewResourceId,
				List<Contact> contacts, Cursor cursor) {
			super(context, textViewResourceId, contacts);
			this.contacts = contacts;
			this.cursor = cursor;
			// 4 dp converted to pixels, used as the row padding around names.
			this.margin = (int) GappUtils.DP2PX(context, 4);
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public Contact getItem(int position) {
			if (contacts != null && position < contacts.size()) {
				return contacts.get(position);
			} 
			else {
				ContentResolver cr =  getActivity().getContentResolver();
				return Compatibility.getContact(cr, cursor, position);	
			}
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, which is enough because each search builds a new adapter.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			Contact contact = null;
			do {contact = getItem(position);} while(contact == null);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.multiselectcontact_cell,parent, false);
				ViewHolder holder = new ViewHolder(convertView);
				// The listener reads the contact from the checkbox tag at event time, so a
				// recycled row updates whichever contact it currently shows.
				holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						final Contact contact = (Contact) holder.checkbox.getTag();
						contact.setSelected(buttonView.isChecked());
					}
				});
				convertView.setTag(holder);
				holder.checkbox.setTag(contact);
			} else {
				ViewHolder vh = (ViewHolder) convertView.getTag();
				// The tag is updated on every bind before setChecked below; in the other order the
				// listener would write the new state into the previously shown contact.
				vh.checkbox.setTag(contact);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.name.setText(contact.getName());
			holder.checkbox.setChecked(contact.isSelected());
			TextView separator = (TextView) convertView.findViewById(R.id.separator);
			LinearLayout pad = (LinearLayout) convertView.findViewById(R.id.layout);     
			// A header letter is shown only on the first row of its section. Example: "Ann",
			// "Bob", "Bea" at rows 0 to 2; row 2 is in section B, whose first row is 1, so it gets
			// no header and gets the even padding.
			if (getPositionForSection(getSectionForPosition(position)) != position) {
				separator.setVisibility(View.GONE);
				pad.setPadding(0, margin, 0, margin);
			} else {
				separator.setVisibility(View.VISIBLE);
				separator.setText(String.valueOf(contact.getName().charAt(0)));
				pad.setPadding(0, 0, 0, margin);
			}

			// Tagged with the contact so ShowContactPhoto can tell whether the view still shows it
			// when the photo arrives.
			holder.contactPicture.setTag(contact);
			Context context =  view.getContext();
			List<String> numbersOfContact = Contact.getContactNumberByContactId(context,contact.getId());
			if (numbersOfContact.size() > 0) {
				boolean foundPhoto = false;
				// Checks the photo cache for each number; the loop does not stop early, so the
				// last cached photo found is shown.
				for (String number : numbersOfContact) {
					Bitmap photo = Zing.getInstance().getCachedBitmap(number);
					if (photo != null) {
						holder.contactPicture.setImageBitmap(photo);
						foundPhoto = true;
					}
				}
				if (!foundPhoto) {
					holder.contactPicture.setImageResource(R.drawable.unknown_small);
					// Shows the placeholder at once and loads the photo in the background; a later
					// reply replaces it only if the row was not recycled meanwhile.
					new ShowContactPhoto().execute(numbersOfContact,holder.contactPicture,contact,context);
				}
			}
			else
			{
				holder.contactPicture.setImageResource(R.drawable.unknown_small);
			}
			return convertView;
		}


		@Override
		public int getPositionForSection(int section) {
			return indexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return indexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return indexer.getSections();
		}
	}

	/**
	 * Arguments arrive in a fixed order: number list, image view, contact, context. The first
	 * number that yields a photo wins and is cached if absent.
	 */
	private class ShowContactPhoto extends AsyncTask<Object, Void, Bitmap> {
		Context context; 
		Avatar48x48 mImageView;
		List<?> numbers;
		Contact c;

		@Override 
		protected Bitmap doInBackground(Object... arg0) {

			numbers = (ArrayList<?>) arg0[0];
			mImageView = (Avatar48x48) arg0[1];
			c = (Contact)arg0[2];
			context = (Context)arg0[3];
			
			Bitmap photo = null;
			for (int i = 0; i < numbers.size(); i++) {
				String number = (String) numbers.get(i);
				photo = GappUtils.getContactPhoto(context,number);
				if (photo != null) {
					if (Zing.getInstance().getCachedBitmap(number)==null){
						Zing.getInstance().putCachedBitmap(number, photo);
					}
					break;
				}
			}
			
			return photo;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// Compares by identity with the tag set in getView; if the view was rebound to
				// another contact, the photo is dropped.
				if (mImageView.getTag() == c)
					mImageView.setImageBitmap(result);
			}
		}
	}

	@Override
	public void onResume() {
		instance = this;

		super.onResume();
		if (MainActivity.instance()!=null){
			MainActivity.instance().selectMenu(FragmentsAvailable.CONFCONTACTS);
		}

		// Reloads the list on each resume, which also picks up contacts or permissions changed
		// while paused.
		invalidate();
	}

	@Override
	public void onPause() {
		instance = null;
		// Closes the cursor so it does not outlive the pause; the next resume builds a new one.
		if (searchCursor != null)
			searchCursor.close();
		if (confProgressDialog != null && confProgressDialog.isShowing()) {
			confProgressDialog.dismiss();
		}
		confProgressDialog = null;

		super.onPause();
	}

	/**
	 * Posted to the handler, so the reload and scroll restore run on a later pass of the thread
	 * the handler is bound to rather than inside the caller.
	 */
	public void invalidate() {
		mHandler.post(new Runnable() {

			public void run() {
				searchContacts();
				contactsList.setSelectionFromTop(lastKnownPosition, 0);
			}

		});
	}
	
	/**
	 * Sends the user's identity, the conference id from the arguments and the member numbers to
	 * the add URL, and on a "CONF" reply records each sent member locally.
	 */
	private class ConfJoin extends AsyncTask<String, Void, String> {

		ArrayList<NameValuePair> nameValuePairs;
		
		@Override
		protected String doInBackground(String... arg0) {
			nameValuePairs= new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("Identity", MainActivity.me));
			nameValuePairs.add(new BasicNameValuePair("CONFID", confId));
			// Stays empty if the request throws, and an empty reply fails the "CONF" check below,
			// so a network error shows the invalid reply dialog rather than the connection one.
			String reply = "";
			if (arg0[0].equals("")) {
				
				for (String number : selectedNumbers) {
					if (number.equalsIgnoreCase(MainActivity.me))
						continue;
					nameValuePairs.add(new BasicNameValuePair("C", number));

				}
			} else if (!arg0[0].equals(MainActivity.me)) {
				nameValuePairs.add(new BasicNameValuePair("C", arg0[0]));
			}
			try {
				reply = Zing.httpsRequest(MainActivity.instance(),getResources().getString(R.string.conf_add_url),nameValuePairs);
				
			} catch (Exception e) {

				e.printStackTrace();
			}
			conferenceid = reply;
			return reply;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			conferenceid = result;

			// Nothing is shown or stored if MainActivity is gone by the time the reply arrives.
			if (MainActivity.instance() == null)
				return;
			if (conferenceid != null) {

				if (!conferenceid.startsWith("CONF")) {
					AlertDialog alert = new AlertDialog.Builder(MainActivity.instance())
							.setMessage("Error: Invalid reply from server, please check your network connection")
							.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							}).create();
					alert.show();
				} else {
					// Member rows share one timestamp formatted in UTC, for example "2000-01-31
					// 23:59:59" style values.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
					TimeZone UTC = TimeZone.getTimeZone("UTC");
					format.setTimeZone(UTC);
					Date now = new Date();
					String timeStamp = format.format(now);
					for (NameValuePair pair : nameValuePairs) {
						// Only the C pairs are members; Identity and CONFID are not.
						if (!pair.getName().equals("C")) continue;
						GappManager.getLc().confMemberAdd(result, pair.getValue(), MainActivity.me,timeStamp);
						
					}
					MainActivity.instance().displayChat("CONF"	+ confId);
				}

			} else {
				AlertDialog alert = new AlertDialog.Builder(MainActivity.instance())
						.setMessage("Error: Unable to connect to the server, please check your network connection")
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
								}).create();
				alert.show();
			}

		}

	}
	
	/**
	 * Sends the user's identity, the typed group name and the selected numbers to the create URL;
	 * on a "CONF" reply it records the members locally and opens the new conversation.
	 */
	private class ConfCreate extends AsyncTask<Object, Void, String> {

		ArrayList<NameValuePair> nameValuePairs;

		@Override
		protected String doInBackground(Object... arg0) {
			nameValuePairs= new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("Identity", MainActivity.me));
			nameValuePairs.add(new BasicNameValuePair("CONFNAME", (String) arg0[0]));
			for (String number : selectedNumbers) {

				if (number.equalsIgnoreCase(MainActivity.me))
					continue;
				nameValuePairs.add(new BasicNameValuePair("C", number));
			}
			// Local variable, so the static confId taken from the arguments is left untouched.
			String confId = "";
			try {
				confId = Zing.httpsRequest(Zing.getInstance(),getResources().getString(R.string.conf_url),nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			conferenceid = confId;
			return confId;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			conferenceid = result;
			// Dismisses the progress dialog shown by the name dialog, whatever the outcome.
			if (confProgressDialog != null && confProgressDialog.isShowing()) {
				confProgressDialog.dismiss();
			}
			confProgressDialog = null;
			if (conferenceid != null) {

				if (!conferenceid.startsWith("CONF")) {
					AlertDialog alert = new AlertDialog.Builder(MainActivity.instance())
							.setMessage("Error: Invalid reply from server, please check your network connection")
							.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							}).create();
					alert.show();
				} else {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
					TimeZone UTC = TimeZone.getTimeZone("UTC");
					format.setTimeZone(UTC);
					Date now = new Date();
					String timeStamp = format.format(now);
					// The user's own identity is recorded as a member first, then every number in
					// selectedNumbers.
					GappManager.getLc().confMemberAdd(result, MainActivity.me, MainActivity.me,timeStamp);
					for (String number : selectedNumbers) {
						GappManager.getLc().confMemberAdd(result, number, MainActivity.me,timeStamp);
					}
					// createConference stores the name held in confName, which the name dialog set.
					createConference(conferenceid);
				}

			} else {
				AlertDialog alert = new AlertDialog.Builder(MainActivity.instance())
						.setMessage("Error: Unable to connect to the server, please check your network connection")
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
								}).create();
				alert.show();
			}

		}

	}

}
