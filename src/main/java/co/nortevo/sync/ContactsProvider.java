/*
 * Registers a content provider that holds no data: onCreate reports success, query and insert
 * return null, update and delete report zero rows, and getType answers every URI with the
 * addressbook_mimetype resource string.
 */
package co.nortevo.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import co.nortevo.R;

// Required for addressbook access, unused
public class ContactsProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // getContext() is available here only once the provider has been attached.
        return getContext().getResources().getString(R.string.addressbook_mimetype);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
