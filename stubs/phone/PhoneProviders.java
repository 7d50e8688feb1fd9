/*
 * Builds its schema in an in-memory database and sends each call to the table named by the uri's
 * first segment.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts, call-log and SMS providers (authorities com.android.contacts,
 * call_log and sms), which Robolectric lacks: one provider on SQLite with the tables and columns
 * that the app's queries and writes name. The first path segment of a uri names its table. As on
 * the platform, a structured-name row's display name (data1) is made from its given, middle and
 * family names, and the raw contact's display name follows it.
 */
public class PhoneProviders extends ContentProvider {

    private static final String[] SCHEMA = {
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " group_is_read_only INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
                    + " account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0, display_name TEXT, phonetic_name TEXT)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT NOT NULL, is_read_only INTEGER NOT NULL DEFAULT 0,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)",
            "CREATE VIEW data_view AS SELECT data.*, raw_contacts.display_name, raw_contacts.phonetic_name,"
                    + " NULL AS contact_presence FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id",
            "CREATE VIEW groups_summary AS SELECT groups.*, (SELECT COUNT(*) FROM data WHERE data.mimetype = '"
                    + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                    + "' AND data.data1 = groups._id) AS summ_count FROM groups",
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, normalized_number TEXT,"
                    + " date INTEGER, type INTEGER, name TEXT)",
            "CREATE TABLE inbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                    + " body TEXT, date INTEGER, date_sent INTEGER)"};

    private SQLiteDatabase db;

    /** Registers a new, empty stand-in for the three authorities. */
    public static PhoneProviders register() {
        return Robolectric.setupContentProvider(PhoneProviders.class,
                ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY + ";sms");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri).equals("data") ? "data_view" : table(uri);
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        syncNames(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, selection, selectionArgs);
        syncNames(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes rows outright; the platform's contacts provider only flags raw contacts deleted
        // for ordinary callers.
        int count = db.delete(table(uri), selection, selectionArgs);
        syncNames(uri);
        return count;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        // Always null, unlike the platform, which gives each uri a MIME type.
        return null;
    }

    private void syncNames(Uri uri) {
        if (table(uri).equals("data")) {
            Object[] name = {StructuredName.CONTENT_ITEM_TYPE};
            // Prefix and suffix are left out, and a raw contact without a name row gets null,
            // where the platform uses other data such as a phone number.
            db.execSQL("UPDATE data SET data1 = trim(replace(ifnull(data2, '') || ' ' || ifnull(data5, '')"
                    + " || ' ' || ifnull(data3, ''), '  ', ' ')) WHERE mimetype = ?", name);
            db.execSQL("UPDATE raw_contacts SET display_name = (SELECT data1 FROM data"
                    + " WHERE data.raw_contact_id = raw_contacts._id AND mimetype = ?)", name);
        }
    }
}
