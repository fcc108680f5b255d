/*
 * Resolves a display name for a call or chat address from the contacts provider and writes it into
 * the address. The user part decides the search: an OUT prefix searches by phone number, and
 * anything else searches the app's own data rows by that value and the app's mimetype.
 */
package co.nortevo;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import androidx.core.content.ContextCompat;

import co.nortevo.core.LinphoneAddress;

import java.util.Locale;

/**
 * Looks an address up in the address book and gives it the contact's name: an app user by the
 * app's own rows, an OUT number by its phone number.
 */
class ContactHelper {
	private final LinphoneAddress address;
	private final ContentResolver resolver;

	ContactHelper(LinphoneAddress address, ContentResolver resolver) {
		this.address = address;
		this.resolver = resolver;
	}

	/** True when a contact was found; the address then has its display name. */
	boolean query() {
		Zing zing = Zing.getInstance();
		String user = address.getUserName();
		// No lookup is tried without a user part or without the contact-reading permission; both
		// cases return false.
		if (user == null || ContextCompat.checkSelfPermission(zing, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			return false;
		Cursor cursor;
		// The prefix test ignores case. "OUT39333123" and "out39333123" both look up the number
		// "39333123", since substring(3) removes exactly the three prefix letters.
		if (user.toUpperCase(Locale.US).startsWith("OUT")) {
			cursor = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(user.substring(3))),
				new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
		} else {
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DISPLAY_NAME},
				ContactsContract.Data.DATA1 + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[]{user, zing.getString(R.string.addressbook_mimetype)}, null);
		}
		if (cursor == null)
			return false;
		// Only the first matching row gives the name, and the cursor is closed whether or not a
		// row was found.
		boolean found = cursor.moveToFirst();
		if (found)
			address.setDisplayName(cursor.getString(0));
		cursor.close();
		return found;
	}
}
