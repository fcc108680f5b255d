/*
 * Queries contact data rows from the contacts provider and, when asked, folds them to one row per
 * contact.
 */
package co.nortevo.compatibility;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;

import java.util.HashSet;
import java.util.Set;

class ApiFivePlus {
	/**
	 * Data rows matching selection, sorted by display name, with the columns contact id, display
	 * name (column 1) and raw contact id. With oneRowPerContact, only the first row of each contact
	 * is kept (a contact with several numbers is listed once).
	 */
	static Cursor getGeneralContactCursor(final ContentResolver cr, final String selection, final boolean oneRowPerContact) {
		final String[] projection = { ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Data.RAW_CONTACT_ID };
		// Sorting ignores case, so "anna" comes before "Bob" instead of all uppercase names first.
		final Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, null,
			ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
		// A null cursor is passed through; without folding, the provider's own cursor goes to the
		// caller, who must close it.
		if (cursor == null || !oneRowPerContact) {
			return cursor;
		}
		final MatrixCursor contacts = new MatrixCursor(projection);
		final Set<Long> seen = new HashSet<>();
		while (cursor.moveToNext()) {
			// Set.add returns false for a contact id already seen, so a contact with three phone
			// rows yields only its first returned row.
			if (seen.add(cursor.getLong(0))) {
				contacts.addRow(new Object[] { cursor.getLong(0), cursor.getString(1), cursor.getLong(2) });
			}
		}
		// The provider cursor is closed once copied; the in-memory MatrixCursor is what the caller
		// gets.
		cursor.close();
		return contacts;
	}
}
