/*
 * Holds one address-book contact: its ids, display name, optional photo, all of its phone numbers
 * and the subset that also appears in the app-number list from Zing. The constructors fill
 * different sets of fields and leave the rest null. The number getters create empty lists on
 * demand, so callers always get a list back. refresh re-reads the numbers, app numbers and name
 * from the Android contacts provider using the stored contact id. App-number lookups pass each
 * number through MainActivity.normalizeWithDialPlan and check it against
 * Zing.getInstance().getAppNumbers(). They do this only while MainActivity.instance() is non-null.
 */
package co.nortevo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.LinphoneFriend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact implements Serializable {
	private static final long serialVersionUID = 3790717505065723499L;

	private LinphoneFriend friend;
	private Long id, rawId;
	private String name;
	/**
	 * Both photo fields are transient, so they are not serialized and are null after
	 * deserialization.
	 */
	private transient Uri photoUri;
	private transient Bitmap photo;
	/**
	 * numbers holds every phone number of the contact, and appNumbers holds those also found in
	 * the app list. Either may stay null until its getter runs.
	 */
	private List<String> numbers, appNumbers;
	private boolean selected;
	//numbers que sean usuarios de la aplicación
	
	public Contact(Long rawId, Long id, String name, String number) {
		// Seeds appNumbers with the single given number. numbers stays null until getNumbers is
		// called.
		this.rawId = rawId;
		this.id = id;
		this.name = name;
		this.photoUri = null;
		this.selected = false;
		appNumbers = new ArrayList<String>();
		appNumbers.add(number);
	}

	public Contact(Long rawId, Long id, String name, ArrayList<String> numbers) {
		this.rawId = rawId;
		this.id = id;
		this.name = name;
		this.photoUri = null;
		this.numbers = numbers;
		this.selected = false;
	}

	public Contact(Long rawId, Long id, String name, ArrayList<String> numbers, ArrayList<String> appNumbers) {
		this.rawId = rawId;
		this.id = id;
		this.name = name;
		this.photoUri = null;
		this.numbers = numbers;
		this.appNumbers = appNumbers;
		this.selected = false;
	}

	public Contact(Long rawId, Long id, String name, Uri photoUri) {
		this.rawId = rawId;
		this.id = id;
		this.name = name;
		this.photoUri = photoUri;
		this.photo = null;
		this.selected = false;
	}

	public Contact(Long rawId, Long id, String name, Uri photoUri, Bitmap photo) {
		this.rawId = rawId;
		this.id = id;
		this.name = name;
		this.photoUri = photoUri;
		this.photo = photo;
		this.selected = false;
	}

	public Contact(Long rawId, Long id, String name, Uri photoUri, Bitmap photo, ArrayList<String> numbers, ArrayList<String> appNumbers) {
		this.rawId = rawId;
		this.id = id;
		this.name = name;
		this.photoUri = photoUri;
		this.photo = photo;
		this.numbers = numbers;
		this.appNumbers = appNumbers;
		this.selected = false;
	}
	public Contact(Long rawId, Long id, String name) {
		this.rawId = rawId;
		this.id = id;
		this.name = name;
		this.photoUri = null;
		this.selected = false;
	}

	public void setFriend(LinphoneFriend friend) {
		this.friend = friend;
	}

	public LinphoneFriend getFriend() {
		return friend;
	}
	
	public Long getId() {
		return id;
	}

	Long getRawId() {
		return rawId;
	}

	public String getName() {
		return name;
	}
	
	Uri getPhotoUri() {
		return photoUri;
	}
	
	public Bitmap getPhoto() {
		return photo;
	}
	
	public List<String> getNumbers() {
		// Lazy creation gives a contact built without numbers an empty, mutable list that later
		// calls share.
		if (numbers == null) {
			numbers = new ArrayList<String>();
		}
		return numbers;
	}

	List<String> getAppNumbers() {
		if (appNumbers == null) {
			appNumbers = new ArrayList<String>();
		}
		return appNumbers;
	}

	/**
	 * Needs a non-null id, because Long.toString unboxes it. appNumbers may become null here;
	 * getAppNumbers later replaces it with an empty list.
	 */
	public void refresh(Context context) {
		ContentResolver cr = context.getContentResolver();
		numbers = extractContactNumbersAndAddresses(Long.toString(id), cr);
		appNumbers = extractAppContactNumbersByName(name, context);
		// The name is refreshed last, so the app-number lookup above matches rows against the name
		// held before the refresh.
		name = Compatibility.refreshContactName(cr, Long.toString(id));
	}

	private List<String> extractContactNumbersAndAddresses(String id, ContentResolver cr) {
		List<String> numbers = new ArrayList<String>();

		// Reads the NUMBER column of the phone rows whose CONTACT_ID equals id. Numbers are kept
		// as stored, without normalization or duplicate removal.
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.CONTACT_ID + " = " + id, null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				String number = cur.getString(cur.getColumnIndex(Phone.NUMBER));
				numbers.add(number);
			}
			cur.close();
		}

		return numbers;
	}

	private List<String> extractAppContactNumbersByName(String contactName, Context context) {
		List<String> appNumbers = new ArrayList<String>();
		// A null name yields null, not an empty list.
		if(contactName == null)
			return null;
		ContentResolver cr = context.getContentResolver();
		String[] PROJECTION = new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE};
		// Matches phone-type data rows that have both a number and a display name, across all
		// contacts. Filtering by this contact's name happens in the loop below, not in the query.
		String WHERE = "(" + ContactsContract.Data.DATA1 + " IS NOT NULL AND " + ContactsContract.Data.DISPLAY_NAME + " IS NOT NULL AND " + ContactsContract.Data.MIMETYPE + " = " + "'" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" + ")";
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, PROJECTION, WHERE, null, null);
		if (cur == null) {
			return null;
		}
		List<String> mainActivityAppNumbers = null;
		if (MainActivity.instance() != null) {
			mainActivityAppNumbers = Zing.getInstance().getAppNumbers();
		}
		// Without a MainActivity instance or an app list, the cursor is closed and null is
		// returned.
		if (mainActivityAppNumbers == null) {
			cur.close();
			return null;
		}
		while (cur.moveToNext()) {
			// Column indexes follow PROJECTION: 1 is DISPLAY_NAME and 2 is DATA1.
			String name = cur.getString(1);
			String number = MainActivity.normalizeWithDialPlan(cur.getString(2));
			// The name comparison ignores case. The contains check keeps each normalized number
			// once, even when several rows yield the same value.
			if (contactName.equalsIgnoreCase(name) && mainActivityAppNumbers.contains(number)) {//si los numeros son numeros de la aplicacion y no estan en la lista se ponen
				if (!appNumbers.contains(number))
					appNumbers.add(number);
			}
		}
		cur.close();

		return appNumbers;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	void setRawId(Long rawId) {
		this.rawId = rawId;
	}

	/**
	 * Uses the id parameter, not the field. Returns the NUMBER of the first row for that raw
	 * contact whose mimetype equals the addressbook_mimetype resource, or null when there is no
	 * row or the query returns null.
	 */
	String getNumberById(Context context, Long id) {
		String number = null;
		ContentResolver cr = context.getContentResolver();
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
		String selection = ContactsContract.Data.RAW_CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "='" + context.getString(R.string.addressbook_mimetype) + "'";
		String[] selectionArgs = new String[] { String.valueOf(id) };
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToNext())
				number = cursor.getString(0);
			cursor.close();
		}
		return number;
	}
	
	void addNumber(String number) {
		// Going through getAppNumbers ensures a null list is created before the add.
		getAppNumbers().add(number);
	}

	/**
	 * Returns the contact's phone numbers that are also in the app list. The result is empty when
	 * MainActivity.instance() is null or the query returns null.
	 */
	static List<String> getContactNumberByContactId(Context context, Long contactId) {
		List<String> appNumbers = new ArrayList<String>();
		List<String> mainActivityAppNumbers = null;
		if (MainActivity.instance() != null) {
			// The app list is copied into a new ArrayList before the comparisons.
			mainActivityAppNumbers = new ArrayList<String>(Zing.getInstance().getAppNumbers());
			ContentResolver cr = context.getContentResolver();
			Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.CONTACT_ID + " = " + contactId, null, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					String number = MainActivity.normalizeWithDialPlan(cur.getString(cur.getColumnIndex(Phone.NUMBER)));
					// Unlike extractAppContactNumbersByName, this loop does not remove duplicates,
					// so a number stored twice on the contact is added twice.
					if (mainActivityAppNumbers.contains(number)) { //si el numero del contacto es numero de aplicacion se agrega
						appNumbers.add(number);
					}
				}
				cur.close();
			}
		}

		return appNumbers;
	}
}
