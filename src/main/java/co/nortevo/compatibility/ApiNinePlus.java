/*
 * Static helpers for the contacts provider. Some queue insert, update and delete operations for
 * Im-type data rows on a contact, either SIP rows with the custom protocol "Sip" or app rows with
 * the resource mimetype and protocol "gapp". Others read a contact's phone numbers through
 * ContentResolver queries. The queueing methods only append to the caller's
 * ContentProviderOperation list and apply nothing, so the caller must submit the batch afterwards.
 * The read methods normalize numbers with MainActivity.normalizeWithDialPlan, and one keeps only
 * numbers found in Zing's app number list. The cursor builders hand a selection string to
 * ApiFivePlus.getGeneralContactCursor.
 */
package co.nortevo.compatibility;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import co.nortevo.Contact;
import co.nortevo.MainActivity;
import co.nortevo.R;
import co.nortevo.Zing;

import java.util.ArrayList;
import java.util.List;

public class ApiNinePlus {

	/**
	 * Takes the raw contact id from the result of operation 0 in the same batch, so the list must
	 * already begin with the raw contact insert. For example, with [insertRawContact, this row],
	 * the new row links to the id produced by operation 0.
	 */
	public static void addSipAddressToContact(final Context context, final ArrayList<ContentProviderOperation> operations, final String nAddress) {
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
		.withValue(ContactsContract.CommonDataKinds.Im.DATA, nAddress)
		.withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)
		.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
		.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, "Sip")
		.withValue(ContactsContract.CommonDataKinds.Im.LABEL, context.getString(R.string.addressbook_label));
		operations.add(builder.build());
	}

	/**
	 * Builds the same SIP Im row as the back-reference overload, but links it to an existing raw
	 * contact whose id is passed as text.
	 */
	public static void addSipAddressToContact(final Context context, final ArrayList<ContentProviderOperation> operations, final String nAddress,
											  final String nContactID) {
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		.withValue(ContactsContract.Data.RAW_CONTACT_ID, nContactID)
		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
		.withValue(ContactsContract.CommonDataKinds.Im.DATA, nAddress)
		.withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)
		.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
		.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, "Sip")
		.withValue(ContactsContract.CommonDataKinds.Im.LABEL, context.getString(R.string.addressbook_label));
		operations.add(builder.build());
	}

	/**
	 * Writes the app's own row: the mimetype comes from a string resource and the custom protocol
	 * is "gapp", the values that deleteAddressFromContact later matches on.
	 */
	public static void addAddressToContact(final Context context, final ArrayList<ContentProviderOperation> operations, final String nAddress,
										   final String nContactID) {
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		.withValue(ContactsContract.Data.RAW_CONTACT_ID, nContactID)
		.withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.addressbook_mimetype))
		.withValue(ContactsContract.CommonDataKinds.Im.DATA, nAddress)
		.withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)
		.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
		.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, "gapp")
		.withValue(ContactsContract.CommonDataKinds.Im.LABEL, context.getString(R.string.addressbook_label));
		operations.add(builder.build());
	}

	//Update user SIP entry in contact
	public static void updateSipAddressForContact(final ArrayList<ContentProviderOperation> operations, final String oldAddress, final String newAddress, final String contactID) {
		// The selection matches the contact id, the Im mimetype, data exactly equal to oldAddress,
		// and a custom protocol that lowercases to "sip", so rows written with "Sip" match. Only
		// the data value changes; the mimetype is rewritten to the value it already has.
		final String[] where = new String[]{ String.valueOf(contactID), oldAddress };
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
		.withSelection(ContactsContract.CommonDataKinds.Organization.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Im.DATA + "=? AND lower(" + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + ") = '" + "sip" + "'", where)
		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
		.withValue(ContactsContract.CommonDataKinds.Im.DATA, newAddress);
		operations.add(builder.build());
	}

	//Update user app entry in contact
	public static void updateAddressForContact(final Context context, final ArrayList<ContentProviderOperation> operations, final String newAddress, final String contactID) {
		// Matches the contact's rows of the app mimetype, whatever their data, and writes the new
		// address into each.
		final String[] where = new String[]{ String.valueOf(contactID), context.getString(R.string.addressbook_mimetype) };
		// Unlike the delete below, this selection does not check the custom protocol, only the
		// contact id and the resource mimetype.
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
		.withSelection(ContactsContract.CommonDataKinds.Organization.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", where)
		.withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.addressbook_mimetype))
		.withValue(ContactsContract.CommonDataKinds.Im.DATA, newAddress);
		operations.add(builder.build());
	}

	//Delete user SIP entry in contact
	public static void deleteSipAddressFromContact(final ArrayList<ContentProviderOperation> operations, final String sipAddress, final String contactID) {
		final String[] where = new String[]{ String.valueOf(contactID), sipAddress };
		// Uses the same selection as the SIP update, so only rows whose data equals sipAddress
		// exactly are removed; other SIP rows of the contact stay.
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
		.withSelection(ContactsContract.CommonDataKinds.Organization.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Im.DATA + "=? AND lower(" + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + ") = '" + "sip" + "'", where);
		operations.add(builder.build());
	}

	//Delete user app entry in contact
	public static void deleteAddressFromContact(final Context context, final ArrayList<ContentProviderOperation> operations, final String address, final String contactID) {
		// The resource mimetype is embedded in quotes, and the protocol is compared after
		// lowercasing, so a stored "gapp" or "Gapp" both match.
		final String select = ContactsContract.CommonDataKinds.Organization.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + context.getString(R.string.addressbook_mimetype) + "' AND " + ContactsContract.CommonDataKinds.Im.DATA + "=? AND lower(" + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + ") = '" + "gapp" + "'";
		final String[] where = new String[]{ String.valueOf(contactID), address };
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
		.withSelection(select, where);
		operations.add(builder.build());
	}

	/**
	 * Returns the contact's phone numbers that appear in Zing's app number list, normalized and
	 * without duplicates. If the query returns no cursor, or MainActivity has no instance, the
	 * result is an empty list.
	 */
	public static List<String> extractAppContactNumbers(final String contactId, final Context context) {
		final List<String> appContactsNumbers = new ArrayList<>();

		final ContentResolver cr = context.getContentResolver();
		final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		final String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
		final String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL";
		final String[] selectionArgs = new String[] { contactId };
		final Cursor c = cr.query(uri, projection, where, selectionArgs, null);
		if (c != null) {
			List<String> listAppNumbers = null;
			// Without a MainActivity instance, listAppNumbers stays null, and every row fails the
			// check below.
			if (MainActivity.instance() != null) {
				listAppNumbers = Zing.getInstance().getAppNumbers();
			}
			while (c.moveToNext()) {
				// Numbers are compared after normalization, so the app list has to hold numbers in
				// the same normalized form.
				final String number = MainActivity.normalizeWithDialPlan(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				if (listAppNumbers != null && listAppNumbers.contains(number)) {
					// When two rows normalize to the same string, only the first is kept.
					if (!appContactsNumbers.contains(number)) {
						appContactsNumbers.add(number);
					}
				}
			}
			c.close();
		}

		return appContactsNumbers;
	}

	/*
	*	retrieve all phone numbers for specific contactId
	*/
	public static List<String> getContactNumbers(final String pContactId, final Context pContext) {
		// Collects every non-null-cursor phone number of the contact as stored: no normalization,
		// no filtering and duplicates kept. The contact id is placed directly into the selection
		// text.
		final List<String> appContactsNumbers = new ArrayList<>();

		final ContentResolver cr = pContext.getContentResolver();
		final Cursor contactCursor = cr.query(
			Phone.CONTENT_URI, new String[] { Phone.NUMBER },
			Phone.CONTACT_ID + " = " + pContactId,
			null, null);

			if (contactCursor != null) {
				while (contactCursor.moveToNext()) {
					appContactsNumbers.add(contactCursor.getString(contactCursor.getColumnIndex(Phone.NUMBER)));
				}
				contactCursor.close();
			}

		return appContactsNumbers;
	}

	/**
	 * Reads the contact at the given row of a contacts cursor, then loads all of its phone
	 * numbers, normalized. Returns null when the row cannot be reached or its id cannot be read.
	 */
	public static Contact getContactNameNumbers(final Cursor c, final int position, final Context context) {
		final ArrayList<String> numbers = new ArrayList<>();
		final ContentResolver cr = context.getContentResolver();
		long contactId = 0;
		try {
			c.moveToFirst();
			// move is relative to the first row, so position 0 stays on the first row and position
			// 2 lands on the third. A position past the end makes move return false, and the
			// method returns null.
			if (!c.move(position)) {
				return null;
			}
			contactId = c.getLong(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		}
		// The name is read outside the try block, so a cursor without a display name column is not
		// caught here.
		final String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		// Organization.TYPE is projected but never read; only the number column is used.
		final Cursor numberCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Organization.TYPE }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
		if (numberCursor != null) {
			while (numberCursor.moveToNext()) {
				numbers.add(MainActivity.normalizeWithDialPlan(numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
			}
			numberCursor.close();
		}
		// The first constructor argument is always 0 here; the contact id goes second.
		return new Contact(Long.valueOf(0), contactId, name, numbers);
	}

	/**
	 * With a filter, adds a display-name LIKE '%filter%' condition to the phone-row selection. For
	 * example, "an" matches "Jane" and "Anna". Without a filter, every phone row with a number is
	 * selected.
	 */
	public static Cursor getContactsCursor(final ContentResolver cr, final String filter) {
		// Quotes in the filter are doubled so that they stay inside the SQL literal
		return ApiFivePlus.getGeneralContactCursor(cr, (filter != null ?
			"(" + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND "
			+ ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL"
			+ ") AND " + ContactsContract.Contacts.DISPLAY_NAME
			+ " LIKE '%" + filter.replace("'", "''") + "%'" : "(" + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND "
			+ ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL)"), true);
	}

	public static Cursor getSIPContactsCursor(final ContentResolver cr, final String filter) {
		// A null filter returns every SIP Im row. No % is added around any other filter, so LIKE
		// matches the whole Im data unless the caller supplies wildcards.
		return ApiFivePlus.getGeneralContactCursor(cr, ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' AND " + "lower(" + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + ") = '" + "sip" + "'" + (filter != null ? " AND " + ContactsContract.CommonDataKinds.Im.DATA + " LIKE '" + filter.replace("'", "''") + "'" : ""), false);
	}
}
