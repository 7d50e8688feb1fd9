/*
 * Writes a JSON contact description into the Android contacts provider. The constructor fixes the
 * raw contact id, inserting a new raw contact when the given id is empty. update(JsonHelper) then
 * either deletes that contact's data rows or applies, in this order, the call log name, the phone,
 * address, email and relation lists, the group memberships, and the single fields name, note,
 * organisation, title and website. The ops and builder fields are scratch state rebuilt by every
 * step. Each step applies its own batch at once, so a failure midway leaves earlier writes in
 * place.
 */
package at.zenladex.contactedit.helper;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHelper {

    private static final String TAG = UpdateHelper.class.getSimpleName();
    /**
     * Operation list of the batch being built, which each step replaces before adding to it.
     */
    private ArrayList<ContentProviderOperation> ops;
    /**
     * Builder of the operation being prepared. addBuilder sets it for updateSingle to finish, and
     * the organisation-title case reuses the one updateSingle created.
     */
    private ContentProviderOperation.Builder builder;
    private ContentResolver resolver;
    /**
     * Raw contact id that new data rows and group memberships are attached to. It stays null when
     * the constructor's insert batch fails, because that failure is only printed.
     */
    private String contactId;
    /**
     * MIME types for the single-value keys. "organisation" and "organisation-title" share the
     * organization type because company and title are columns of one row.
     */
    private Map<String, String> mapMimeTypes;

    public UpdateHelper(JsonHelper jsonHelper, Activity activity,
                        String contactId) {
        this.resolver = activity.getContentResolver();
        this.mapMimeTypes = new HashMap<String, String>();
        mapMimeTypes.put("note", "vnd.android.cursor.item/note");
        mapMimeTypes.put("name", "vnd.android.cursor.item/name");
        mapMimeTypes.put("organisation", "vnd.android.cursor.item/organization");
        mapMimeTypes.put("organisation-title",
                "vnd.android.cursor.item/organization");
        mapMimeTypes.put("website", "vnd.android.cursor.item/website");

        // An empty id means the contact does not exist yet, so a raw contact is inserted first.
        if (contactId.equals("")) {
            ops = new ArrayList<ContentProviderOperation>();
            builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);

            String accountType = null;
            String accountName = null;
            try {
                // Without "accountType", both account columns are inserted as null. With it, the
                // account name comes from JsonGenerator's account map keyed by that type.
                if(jsonHelper.has("accountType")) {
                    accountType = jsonHelper.getString("accountType");
                    accountName = JsonGenerator.getAccountMap().get(accountType);
                }

                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                        .build());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ContentProviderResult[] contentProviderResults = null;
            try {

                contentProviderResults = resolver.applyBatch(
                        ContactsContract.AUTHORITY, ops);

                // The batch holds only the RawContacts insert, so result 0 is its URI, and for a
                // URI ending in /42 contactId becomes "42".
                Uri uri = contentProviderResults[0].uri;
                long lContactId = ContentUris.parseId(uri);
                this.contactId = String.valueOf(lContactId);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();

            }
        } else {
            this.contactId = contactId;
        }
    }

    private void remove(JsonHelper jsonHelper, String key, String itemType)
            throws JSONException, RemoteException,
            OperationApplicationException {
        JSONArray jsonArray = jsonHelper.getJsonArray(key);
        String contactId = jsonHelper.getId();
        ops = new ArrayList<ContentProviderOperation>();
        builder = ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI);

        // selection over the contact's rows of this type, except the listed ids
        StringBuilder query = new StringBuilder("raw_contact_id = ? ");
        ArrayList<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(contactId);
        if (jsonArray.length() > 0) {
            query.append(" AND (");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                query.append("raw_contact_id != ? AND ");
                selectionArgs.add(id);
            }
            query.replace(query.length() - 4, query.length(), "");
            query.append(") ");
        }
        query.append(" AND mimetype =?");
        selectionArgs.add(itemType);
        builder.withSelection(query.toString(),
                selectionArgs.toArray(new String[0]));
        ops.add(builder.build());

        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /**
     * Replaces group membership rather than merging it. First every writable membership row of the
     * contact is deleted, so rows with is_read_only = 1 survive. Then one membership row is
     * inserted per entry of "groups". For "groups" [3, 7] the contact ends with memberships in
     * groups 3 and 7 plus any read-only ones.
     */
    private void updateGroups(JsonHelper jsonHelper) throws JSONException,
            RemoteException, OperationApplicationException {
        ops = new ArrayList<ContentProviderOperation>();
        builder = ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI);

        builder.withSelection(
                "raw_contact_id=? AND mimetype=? AND is_read_only = 0",
                new String[]{contactId,
                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE});

        ops.add(builder.build());

        resolver.applyBatch(ContactsContract.AUTHORITY, ops);

        JSONArray jsonGroupIds = jsonHelper.getJsonArray("groups");

        for (int i = 0; i < jsonGroupIds.length(); i++) {
            ops = new ArrayList<ContentProviderOperation>();
            builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);

            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID,
                    contactId);
            builder.withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            builder.withValue(
                    ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                    jsonGroupIds.getString(i));

            ops.add(builder.build());
            // Each membership is applied in its own batch, so a failing insert leaves the earlier
            // ones written.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        }
    }

    /**
     * Applies one list section, such as "phones", entry by entry. An entry's "id" picks the
     * action. "" inserts a row of itemType for contactId, and a plain id updates that row's value,
     * type and label. An id containing "-" deletes the row whose _ID is the id with all dashes
     * removed, so "-15" deletes row 15. An absent section is skipped.
     */
    private void update(String key, JsonHelper jsonHelper, String itemType,
                        String propertyValue, String propertyType, String propertyCustom)
            throws JSONException, RemoteException,
            OperationApplicationException {
        JSONArray jsonArray = jsonHelper.getJsonArray(key);
        if (jsonArray == null) {
            return;
        }
        // Throws JSONException before any row of this section is written when the message has no
        // "id".
        jsonHelper.getId();

        for (int i = 0; i < jsonArray.length(); i++) {
            ops = new ArrayList<ContentProviderOperation>();

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String rowId = jsonObject.getString("id");

            // New rows attach to the contactId field, not to the message's "id".
            if (rowId.equals("")) {
                builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValue(
                        ContactsContract.Data.RAW_CONTACT_ID,
                        contactId);
                builder.withValue(ContactsContract.Data.MIMETYPE, itemType);
            } else if (!rowId.contains("-")) {
                builder = ContentProviderOperation
                        .newUpdate(ContactsContract.Data.CONTENT_URI);
                builder.withSelection(ContactsContract.Data._ID + "=?",
                        new String[]{rowId});
                builder.withValue(propertyValue, jsonObject.getString("value"));
            } else {
                builder = ContentProviderOperation
                        .newDelete(ContactsContract.Data.CONTENT_URI);
                builder.withSelection(ContactsContract.Data._ID + "=?",
                        new String[]{rowId.replace("-", "")});
            }

            // Deletes carry no values. The custom type's label comes from "custom". Any other type
            // clears the label.
            if (!rowId.contains("-")) {
                // A missing "type", or a missing "custom" for type TYPE_CUSTOM (0), throws
                // JSONException and ends this and all later steps. For example, type 2 writes 2
                // and a null label.
                int type = jsonObject.getInt("type");
                if (type == ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM) {
                    builder.withValue(propertyType,
                            ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM);
                    builder.withValue(propertyCustom,
                            jsonObject.getString("custom"));
                } else {
                    builder.withValue(propertyType, type);
                    builder.withValue(propertyCustom, null);
                }
                builder.withValue(propertyValue, jsonObject.getString("value"));
            }
            ops.add(builder.build());
            // One batch per entry, so entries before a failing one stay applied.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        }
    }

    /**
     * Writes one single-value field and does nothing when the key is missing or JSON null. An id
     * containing "-" deletes that row. Otherwise the key's branch picks an insert for an empty id
     * or an update by _ID.
     */
    public void updateSingle(String key, JsonHelper jsonHelper)
            throws JSONException, RemoteException,
            OperationApplicationException {
        this.ops = new ArrayList<ContentProviderOperation>();

        if (jsonHelper.isExisting(key)) {
            JSONObject jsonObject = jsonHelper.getJsonObject(key);

            // This update builder, which carries no values, survives only in the
            // organisation-title case for a new title beside a new company, and every other branch
            // replaces it.
            this.builder = ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI);

            String idObject = jsonObject.getString("id");
            String mimeType = mapMimeTypes.get(key);

            if (idObject.contains("-")) {
                this.builder = ContentProviderOperation
                        .newDelete(ContactsContract.Data.CONTENT_URI);
                this.builder.withSelection(ContactsContract.Data._ID + "=?",
                        new String[]{idObject.replace("-", "")});
            } else {
                if (key.equals("name")) {
                    String rowId = jsonObject.getString("id");

                    if (rowId.equals("")) {
                        this.builder = ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI);
                        this.builder.withValue(
                                ContactsContract.RawContacts.Data.RAW_CONTACT_ID,
                                contactId);
                        this.builder.withValue(ContactsContract.Data.MIMETYPE,
                                "vnd.android.cursor.item/name");
                    } else {
                        this.builder = ContentProviderOperation
                                .newUpdate(ContactsContract.Data.CONTENT_URI);
                        this.builder.withSelection(ContactsContract.Data._ID
                                + " = ?", new String[]{rowId});
                    }

                    String fullName = jsonObject.getString("value");
                    // Splitting on single spaces maps two parts to given and family name and three
                    // parts to given, middle and family, clearing the unused ones. "first second
                    // third" gives first / second / third. One word, or four or more, goes whole
                    // into the given name. "first  last" with two spaces splits into three parts
                    // with an empty middle name.
                    String[] aFullName = fullName.split(" ");
                    if (aFullName.length == 2) {
                        this.builder.withValue(
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                aFullName[0]);
                        this.builder.withValue(
                                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                                null);
                        this.builder.withValue(
                                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                aFullName[1]);
                    } else if (aFullName.length == 3) {
                        this.builder.withValue(
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                aFullName[0]);
                        this.builder.withValue(
                                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                                aFullName[1]);
                        this.builder.withValue(
                                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                aFullName[2]);

                    } else {
                        this.builder.withValue(
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                fullName);
                        this.builder.withValue(
                                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                                null);
                        this.builder.withValue(
                                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                null);
                    }
                } else if (key.equals("note")) {
                    addBuilder(jsonObject, contactId,
                            "vnd.android.cursor.item/note",
                            ContactsContract.CommonDataKinds.Note.NOTE);
                } else if (key.equals("organisation")) {
                    addBuilder(
                            jsonObject,
                            contactId,
                            "vnd.android.cursor.item/organization",
                            ContactsContract.CommonDataKinds.Organization.COMPANY);
                } else if (key.equals("organisation-title")) {
                    // A new title beside a new company goes into the row just inserted for it.
                    if (idObject.equals("") && jsonHelper.isExisting("organisation")
                            && jsonHelper.getJsonObject("organisation").getString("id").equals("")) {
                        // update(JsonHelper) runs the "organisation" step before this one, so the
                        // company row inserted there already exists and is matched by contact and
                        // organization MIME type instead of a second row being inserted.
                        this.builder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                                + ContactsContract.Data.MIMETYPE + "=?", new String[]{contactId, mimeType});
                        this.builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
                                jsonObject.getString("value"));
                    } else {
                        addBuilder(
                                jsonObject,
                                contactId,
                                "vnd.android.cursor.item/organization",
                                ContactsContract.CommonDataKinds.Organization.TITLE);
                    }
                } else if (key.equals("website")) {
                    addBuilder(jsonObject, contactId,
                            "vnd.android.cursor.item/website",
                            ContactsContract.CommonDataKinds.Website.URL);
                }
            }
            // Each field goes into its own batch, applied at once.
            this.ops.add(this.builder.build());
            this.resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        }
    }

    /**
     * An empty id inserts a new row of type dataKey for this contact. Otherwise only dataProperty
     * of that row is updated.
     */
    private void addBuilder(JSONObject jsonObject, String id, String dataKey,
                            String dataProperty) throws JSONException {
        if (jsonObject.getString("id").equals("")) {
            this.builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);

            this.builder.withValue(
                    ContactsContract.RawContacts.Data.RAW_CONTACT_ID,
                    contactId);
            this.builder.withValue(ContactsContract.Data.MIMETYPE, dataKey);
            this.builder.withValue(dataProperty,
                    jsonObject.getString("value"));
        } else {
            this.builder = ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI);
            this.builder.withSelection(ContactsContract.Data._ID + "=?",
                    new String[]{jsonObject.getString("id")});
            this.builder.withValue(dataProperty,
                    jsonObject.getString("value"));
        }
    }

    /**
     * Sets the cached name on call log rows whose normalized number matches the first phone's
     * value through LIKE, so phone "+43123" relabels rows with normalized number "+43123". With no
     * wildcards added the whole value must match, but a % or _ in the number acts as a wildcard.
     * Returns early when "phones" is empty.
     */
    public void updateHistory(JsonHelper jsonHelper) throws JSONException,
            RemoteException, OperationApplicationException {

        JSONArray jsonPhones = jsonHelper.getJsonArray("phones");

        if (jsonPhones.length() == 0) {
            return;
        }

        String number = jsonPhones.getJSONObject(0).getString("value");

        // The call log gets the "name" object's "value" as one string, not split as updateSingle
        // does.
        String name = jsonHelper.getJsonObject("name").getString("value");

        ContentValues contentValues = new ContentValues();
        contentValues.put(CallLog.Calls.CACHED_NAME, name);

        try {
            // Any exception from this call is caught and dropped, so a call-log failure does not
            // stop the contact update.
            resolver.update(CallLog.Calls.CONTENT_URI, contentValues,
                    CallLog.Calls.CACHED_NORMALIZED_NUMBER + " like ?",
                    new String[]{number});
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Entry point. A "type" of "delete" removes all Data rows of the raw contact named by "id",
     * and the RawContacts row itself is not in this batch. Anything else runs the steps in the
     * fixed order below, where organisation must come before organisation-title. Every exception
     * is caught and printed, so the first failing step ends the update with earlier batches
     * already written.
     */
    public void update(JsonHelper jsonHelper) throws JSONException {
        try {

            if (jsonHelper.has("type")
                    && jsonHelper.getString("type").equals("delete")) {

                ops = new ArrayList<ContentProviderOperation>();
                builder = ContentProviderOperation
                        .newDelete(ContactsContract.Data.CONTENT_URI);

                // This selection uses the message's "id", not the contactId field.
                builder.withSelection(
                        ContactsContract.Data.RAW_CONTACT_ID + "=?",
                        new String[]{jsonHelper.getId()});

                ops.add(builder.build());
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            } else {
                // update history table
                updateHistory(jsonHelper);
                // PHONE_NUMBERS
                update("phones", jsonHelper,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL);

                // ADDRESSES
                update("addresses", jsonHelper,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.LABEL);

                // EMAIL ADDRESSES
                update("emails", jsonHelper,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.LABEL);

                // RELATIONS
                update("releations", jsonHelper,
                        ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Relation.NAME,
                        ContactsContract.CommonDataKinds.Relation.TYPE,
                        ContactsContract.CommonDataKinds.Relation.LABEL);

                // GROUPS
                updateGroups(jsonHelper);

                // NAME
                updateSingle("name", jsonHelper);

                // NOTE
                updateSingle("note", jsonHelper);

                // ORGANISATION
                updateSingle("organisation", jsonHelper);

                // ORGANISATION-TITLE
                updateSingle("organisation-title", jsonHelper);

                // WEBSITE
                updateSingle("website", jsonHelper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
