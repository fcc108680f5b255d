/*
 * Stand-in for the platform Contacts provider (authority com.android.contacts), which Robolectric
 * lacks. SQLite in memory, with only the URIs, columns and operations the app uses:
 *  raw_contacts[/#]   _id, contact_id, display_name, account_name, account_type, sync1, sync2,
 *                     deleted. The account_name/account_type query parameters narrow a query. A
 *                     delete marks deleted=1, or removes the row and its data when
 *                     caller_is_syncadapter=true.
 *  data[/#], data/phones (Phone.CONTENT_URI)   _id, raw_contact_id, mimetype, data1..data15, with
 *                     contact_id, display_name, account_name, account_type, sync1, sync2 joined.
 *  contacts[/#]       _id, display_name, has_phone_number, photo_id.
 *  contacts/#/photo   data15 (Contacts.Photo.PHOTO, read by openContactPhotoInputStream).
 *  phone_lookup/<n>   _id (the contact id), display_name, number, type, label. Numbers match on
 *                     their last 7 digits.
 * A raw contact's name is its StructuredName data1. Live raw contacts with the same name make one
 * contact, whose id is their lowest raw contact id; the others are contacts of their own.
 * The start and the tests register it:
 *  Robolectric.setupContentProvider(PlatformContactsProvider.class, ContactsContract.AUTHORITY)
 */
package co.nortevo.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlatformContactsProvider extends ContentProvider {
    private static final int RAW = 0, RAW_ID = 1, DATA = 2, DATA_ID = 3, PHONES = 4, CONTACTS = 5,
            CONTACT_ID = 6, CONTACT_PHOTO = 7, LOOKUP = 8;
    private static final String[] TABLES = {"raw_contacts", "raw_contacts", "view_data", "view_data",
            "view_data", "view_contacts", "view_contacts", "view_data", "view_phone_lookup"};
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        URIS.addURI(a, "raw_contacts", RAW);
        URIS.addURI(a, "raw_contacts/#", RAW_ID);
        URIS.addURI(a, "data", DATA);
        URIS.addURI(a, "data/#", DATA_ID);
        URIS.addURI(a, "data/phones", PHONES);
        URIS.addURI(a, "contacts", CONTACTS);
        URIS.addURI(a, "contacts/#", CONTACT_ID);
        URIS.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        URIS.addURI(a, "phone_lookup/*", LOOKUP);
    }
    // A stored number without its separators, as compared by phone_lookup
    private static final String DIGITS = "replace(replace(replace(replace(replace(replace(data1, ' ', ''), '-', ''), '(', ''), ')', ''), '+', ''), '.', '')";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // No dirty or version columns are kept, so edits mark nothing for a sync adapter.
                // The platform provider sets dirty on changes made without caller_is_syncadapter.
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
                        + " account_name TEXT, account_type TEXT, sync1 TEXT, sync2 TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL");
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
                }
                db.execSQL(data.append(")").toString());
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, display_name, account_name, account_type, sync1, sync2"
                        + " FROM data JOIN raw_contacts r ON r._id = raw_contact_id WHERE deleted = 0");
                db.execSQL("CREATE VIEW view_contacts AS SELECT contact_id AS _id, MAX(display_name) AS display_name,"
                        + " EXISTS (SELECT 1 FROM view_data d WHERE d.contact_id = r.contact_id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
                        + " (SELECT MIN(_id) FROM view_data d WHERE d.contact_id = r.contact_id AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "') AS photo_id"
                        + " FROM raw_contacts r WHERE deleted = 0 GROUP BY contact_id");
                db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type, data3 AS label,"
                        + " substr(" + DIGITS + ", -7) AS min_match FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The conditions the URI itself sets, joined with the caller's selection; args get theirs. */
    private static String where(int match, Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> clauses = new ArrayList<>();
        if (match == RAW || match == RAW_ID) {
            for (String column : new String[]{ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE}) {
                if (uri.getQueryParameter(column) != null) {
                    clauses.add(column + " = ?");
                    args.add(uri.getQueryParameter(column));
                }
            }
        }
        if (match == RAW_ID || match == DATA_ID || match == CONTACT_ID) {
            clauses.add("_id = ?");
            args.add(uri.getLastPathSegment());
        } else if (match == PHONES) {
            clauses.add("mimetype = ?");
            args.add(Phone.CONTENT_ITEM_TYPE);
        } else if (match == CONTACT_PHOTO) {
            clauses.add("contact_id = ? AND mimetype = ?");
            args.add(uri.getPathSegments().get(1));
            args.add(Photo.CONTENT_ITEM_TYPE);
        } else if (match == LOOKUP) {
            String digits = uri.getLastPathSegment().replaceAll("[^0-9]", "");
            clauses.add("min_match = ?");
            args.add(digits.substring(Math.max(0, digits.length() - 7)));
        } else if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection != null && !selection.isEmpty()) {
            clauses.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return clauses.isEmpty() ? "1" : String.join(" AND ", clauses);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = URIS.match(uri);
        List<String> args = new ArrayList<>();
        String where = where(match, uri, selection, selectionArgs, args);
        return helper.getReadableDatabase().query(TABLES[match], projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URIS.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri inserted;
        if (match == RAW) {
            inserted = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", "contact_id", values));
        } else if (match == DATA || match == PHONES) {
            inserted = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, values));
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        aggregate(db);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URIS.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> args = new ArrayList<>();
        String where = where(match, uri, selection, selectionArgs, args);
        int count;
        if (match == RAW || match == RAW_ID) {
            count = db.update("raw_contacts", values, where, args.toArray(new String[0]));
        } else if (match == DATA || match == DATA_ID || match == PHONES) {
            count = db.update("data", values, "_id IN (SELECT _id FROM view_data WHERE " + where + ")", args.toArray(new String[0]));
        } else {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        aggregate(db);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = URIS.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> args = new ArrayList<>();
        String where = where(match, uri, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[0]);
        int count;
        if ((match == RAW || match == RAW_ID) && "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER))) {
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")", whereArgs);
            count = db.delete("raw_contacts", where, whereArgs);
        } else if (match == RAW || match == RAW_ID) {
            ContentValues deleted = new ContentValues();
            deleted.put(ContactsContract.RawContacts.DELETED, 1);
            count = db.update("raw_contacts", deleted, where, whereArgs);
        } else if (match == DATA || match == DATA_ID || match == PHONES) {
            count = db.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + where + ")", whereArgs);
        } else {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        aggregate(db);
        return count;
    }

    /** Names each raw contact after its StructuredName row, then joins live raw contacts by name. */
    private static void aggregate(SQLiteDatabase db) {
        db.execSQL("UPDATE raw_contacts SET display_name = (SELECT NULLIF(data1, '') FROM data"
                + " WHERE raw_contact_id = raw_contacts._id AND mimetype = ? ORDER BY _id LIMIT 1)", new Object[]{StructuredName.CONTENT_ITEM_TYPE});
        // The platform aggregator also weighs numbers and emails and gives contacts ids from a
        // table of their own, which this name match does not.
        db.execSQL("UPDATE raw_contacts SET contact_id = IFNULL((SELECT MIN(o._id) FROM raw_contacts o"
                + " WHERE o.deleted = 0 AND o.display_name = raw_contacts.display_name), _id)");
    }
}
