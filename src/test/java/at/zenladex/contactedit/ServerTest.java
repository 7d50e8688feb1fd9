/*
 * Fills the contacts, call log and SMS providers before each test, then talks to the app's
 * WebSocket server at /contactedit as a web page would. Events go out as JSON through Client.send,
 * and replies are picked out by event name with Client.next, which runs the main looper meanwhile.
 * The data is three groups, two raw contacts under two account types (Ann in Friends, Bob in
 * Work), one incoming call from a number that belongs to no contact, and three SMS in two threads.
 * The rows' ids are kept so that events can refer to them. Results are checked in replies, in
 * provider queries, in preferences, in shadow telephony and SMS state, and in started intents.
 */
package at.zenladex.contactedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

/** The WebSocket jobs, through a web page's client on loopback, with contacts, calls and SMS in the providers. */
public class ServerTest extends PhoneSetup {

    /**
     * Row ids of the three groups and of Ann's raw contact, inserted anew before each test and
     * sent as ids in events.
     */
    private long friends;
    private long work;
    private long empty;
    private long ann;

    /**
     * Stores each value as its string form, so insert(uri, "thread_id", 7) puts "7"; returns the
     * id that ends the inserted row's URI.
     */
    private long insert(Uri uri, Object... keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        return ContentUris.parseId(app.getContentResolver().insert(uri, values));
    }

    /**
     * One raw contact with a structured name, one group membership and one mobile phone row,
     * linked by RAW_CONTACT_ID. The account name is the account type plus " user", which the
     * update test checks for a new contact.
     */
    private long contact(String given, String family, String account, long group, String number) {
        long id = insert(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_TYPE, account, RawContacts.ACCOUNT_NAME,
                account + " user");
        insert(Data.CONTENT_URI, Data.RAW_CONTACT_ID, id, Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family);
        insert(Data.CONTENT_URI, Data.RAW_CONTACT_ID, id, Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE,
                GroupMembership.GROUP_ROW_ID, group);
        insert(Data.CONTENT_URI, Data.RAW_CONTACT_ID, id, Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER,
                number, Phone.TYPE, Phone.TYPE_MOBILE);
        return id;
    }

    @Before
    public void setUpData() {
        friends = insert(Groups.CONTENT_URI, Groups.TITLE, "Friends");
        work = insert(Groups.CONTENT_URI, Groups.TITLE, "Work");
        empty = insert(Groups.CONTENT_URI, Groups.TITLE, "Empty");
        // Ann's number +431 matches the two SMS of thread 7, and hers is the only contact under
        // the account type that availableContactsAreThoseOfTheStoredAccount selects.
        ann = contact("Ann", "Cole", "com.google", friends, "+431");
        contact("Bob", "Dale", "local", work, "+432");
        // The call number +433 belongs to no contact, so the call log reply lists it as a bare
        // number; the contact created in the update test later takes it over.
        insert(Calls.CONTENT_URI, Calls.CACHED_NORMALIZED_NUMBER, "+433", Calls.DATE, 1000, Calls.TYPE,
                Calls.INCOMING_TYPE);
        Uri inbox = Uri.parse("content://sms/inbox");
        insert(inbox, "thread_id", 7, "address", "+431", "body", "hi");
        insert(inbox, "thread_id", 7, "address", "+431", "body", "there");
        insert(inbox, "thread_id", 8, "address", "+432", "body", "other");
    }

    /**
     * Logs in the stored user and waits for page 1 before connecting; the initial replies stay
     * queued in the client, and tests skip past them with next.
     */
    private Client open() throws Exception {
        startReady();
        return connect(MainActivity.port, "/contactedit");
    }

    /**
     * Collects one string field from each object of the array, in array order.
     */
    private static List<String> values(JSONArray list, String key) throws Exception {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            values.add(list.getJSONObject(i).getString(key));
        }
        return values;
    }

    private static List<String> names(JSONObject contacts) throws Exception {
        return values(contacts.getJSONArray("list"), "name");
    }

    /** A closed page leaves the server to the next one. */
    @Test
    public void connectingGetsTheInitialRepliesAndOtherClientsAreClosed() throws Exception {
        startReady();
        Client client = connect(MainActivity.port, "/contactedit");
        List<String> events = new ArrayList<>();
        List<JSONObject> replies = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // The initial replies are read in order with poll instead of next, so their sequence
            // can be checked. poll gives null after 10 s, and building a JSONObject from it then
            // fails the test.
            replies.add(new JSONObject(client.messages.poll(10, TimeUnit.SECONDS)));
            events.add(replies.get(i).getString("event"));
        }
        assertEquals(Arrays.asList("types", "accounts", "initGroups", "selectGroups", "availableContacts",
                "callLogs", "preferences"), events);
        // Groups arrive as Empty, Friends, Work even though Empty was inserted last, and contacts
        // arrive under their full display names.
        assertEquals(Arrays.asList("Empty", "Friends", "Work"), names(replies.get(2)));
        assertEquals(Arrays.asList("Ann Cole", "Bob Dale"), names(replies.get(4)));
        assertEquals("+433", replies.get(5).getJSONArray("list").getJSONObject(0).getString("number"));
        // With no tasks preference stored, the preferences reply lists Comment as the only task
        // and mobileOnly as false.
        assertEquals("[\"Comment\"]", replies.get(6).getJSONArray("tasks").toString());
        assertEquals(false, replies.get(6).getBoolean("mobileOnly"));
        // contactAdded and contactDeleted change the static SimpleServer.activeNumber, which the
        // test reads directly, so each step waits until the change shows there.
        client.send("event", "contactAdded", "number", "+431");
        waitFor(() -> SimpleServer.activeNumber.contains("+431"));
        client.send("event", "contactDeleted", "number", "+431");
        waitFor(() -> SimpleServer.activeNumber.isEmpty());

        // A welcome event with another value makes the server close this client, yet a new
        // connection on /contactedit is still served. A client on any other path is closed without
        // receiving a message.
        client.send("event", "welcome", "value", "other");
        waitFor(() -> client.isClosed);
        connect(MainActivity.port, "/contactedit").next("types");
        Client other = new Client(URI.create("ws://127.0.0.1:" + MainActivity.port + "/other"));
        other.connectBlocking();
        waitFor(() -> other.isClosed);
        assertTrue(other.messages.isEmpty());
    }

    @Test
    public void availableContactsAreThoseOfTheStoredAccount() throws Exception {
        // The account stored before the start filters the list. A request with an empty value
        // still yields only Ann, and the reply carries the stored account.
        preferences.edit().putString("account", "com.google").commit();
        Client client = open();
        client.next("availableContacts");
        client.send("event", "availableContacts", "value", "");
        JSONObject contacts = client.next("availableContacts");
        assertEquals(Arrays.asList("Ann Cole"), names(contacts));
        assertEquals("com.google", contacts.getString("value"));
    }

    @Test
    public void selectContactsGivesTheGroupsContacts() throws Exception {
        Client client = open();
        // Skips the initial list so that the next availableContacts is the reply to
        // selectContacts.
        client.next("availableContacts");
        // Group ids are joined by commas: work plus empty gives Bob alone. Empty alone is answered
        // with a selectContacts event whose list holds one entry with an empty name.
        client.send("event", "selectContacts", "value", work + "," + empty);
        assertEquals(Arrays.asList("Bob Dale"), names(client.next("availableContacts")));
        client.send("event", "selectContacts", "value", String.valueOf(empty));
        assertEquals(Arrays.asList(""), names(client.next("selectContacts")));
    }

    @Test
    public void selectAccountStoresItAndFilters() throws Exception {
        Client client = open();
        client.next("availableContacts");
        // Selecting an account both filters the list and stores it under the account preference.
        client.send("event", "selectAccount", "value", "local", "id", "");
        assertEquals(Arrays.asList("Bob Dale"), names(client.next("availableContacts")));
        assertEquals("local", preferences.getString("account", ""));
    }

    @Test
    public void contactGivesItsFields() throws Exception {
        Client client = open();
        // Ann's TYPE_MOBILE phone is labelled Mobile, and each group label carries the member
        // count in parentheses, such as Friends (1).
        client.send("event", "contact", "id", String.valueOf(ann));
        JSONObject contact = client.next("contact");
        assertEquals("Ann Cole", contact.getJSONObject("name").getString("value"));
        JSONObject phone = contact.getJSONArray("phones").getJSONObject(0);
        assertEquals("+431", phone.getString("value"));
        assertEquals("Mobile", phone.getString("label"));
        assertEquals("Friends (1)", contact.getJSONArray("groups").getJSONObject(0).getString("label"));
    }

    private JSONObject update(Client client, long id, JSONObject name, JSONArray phones, long group)
            throws Exception {
        // An id of 0 is sent as an empty string, which creates a contact. The group list always
        // holds the single given group id.
        client.send("event", "updateNumber", "id", id == 0 ? "" : String.valueOf(id), "accountType", "com.google",
                "name", name, "phones", phones, "groups", new JSONArray().put(String.valueOf(group)));
        client.send("event", "contact", "id", String.valueOf(id));
        return client.next("contact");
    }

    @Test
    public void updateNumberCreatesEditsAndDeletes() throws Exception {
        Client client = open();
        update(client, 0, json("id", "", "value", "Cara Dee"),
                new JSONArray().put(json("id", "", "type", 2, "value", "+433")), friends);
        // Creation is awaited through the provider. The new raw contact's account name is the sent
        // type plus " user", and the earlier call from +433 takes the new name as its cached name.
        waitFor(() -> query(RawContacts.CONTENT_URI, "display_name = ?", "Cara Dee").getCount() == 1);
        Cursor account = query(RawContacts.CONTENT_URI, "display_name = ?", "Cara Dee");
        account.moveToFirst();
        assertEquals("com.google user", account.getString(account.getColumnIndex(RawContacts.ACCOUNT_NAME)));
        Cursor call = query(Calls.CONTENT_URI, "normalized_number = ?", "+433");
        call.moveToFirst();
        assertEquals("Cara Dee", call.getString(call.getColumnIndex(Calls.CACHED_NAME)));

        client.send("event", "contact", "id", String.valueOf(ann));
        JSONObject contact = client.next("contact");
        // The name and phone row ids are sent back so that those rows are edited instead of new
        // ones being added.
        String nameRow = contact.getJSONObject("name").getString("id");
        String phoneRow = contact.getJSONArray("phones").getJSONObject(0).getString("id");
        // Phone type 3 is shown as Work, and type 0 keeps its custom value Boat as the label.
        // Sending only work as the group leaves Work (1) as the sole membership.
        contact = update(client, ann, json("id", nameRow, "value", "Ann Beth Cole"), new JSONArray()
                .put(json("id", phoneRow, "type", 3, "value", "+439"))
                .put(json("id", "", "type", 0, "custom", "Boat", "value", "+438")), work);
        assertEquals("Ann Beth Cole", contact.getJSONObject("name").getString("value"));
        assertEquals(Arrays.asList("+439", "+438"), values(contact.getJSONArray("phones"), "value"));
        assertEquals(Arrays.asList("Work", "Boat"), values(contact.getJSONArray("phones"), "label"));
        assertEquals(Arrays.asList("Work (1)"), values(contact.getJSONArray("groups"), "label"));

        // A phone id prefixed with a minus sign, such as -12 for row 12, deletes that row and
        // leaves only +438.
        contact = update(client, ann, json("id", nameRow, "value", "Ann Cole"),
                new JSONArray().put(json("id", "-" + phoneRow, "value", "+439")), work);
        assertEquals(Arrays.asList("+438"), values(contact.getJSONArray("phones"), "value"));

        // Type delete removes the contact: a later query finds no phones and a null name, and the
        // list keeps only Bob and Cara.
        client.send("event", "updateNumber", "id", String.valueOf(ann), "type", "delete");
        client.send("event", "contact", "id", String.valueOf(ann));
        contact = client.next("contact");
        assertEquals(0, contact.getJSONArray("phones").length());
        assertTrue(contact.isNull("name"));
        client.send("event", "availableContacts", "value", "");
        assertEquals(Arrays.asList("Bob Dale", "Cara Dee"), names(client.next("availableContacts")));
    }

    /**
     * Asks for all columns, with one selection argument and no sort order.
     */
    private Cursor query(Uri uri, String selection, String arg) {
        return app.getContentResolver().query(uri, null, selection, new String[] {arg}, null);
    }

    @Test
    public void sendSmsSendsToEachNumberAndReportsEachResult() throws Exception {
        Client client = open();
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+430");
        client.send("event", "sendSms", "list", new JSONArray(Arrays.asList("+431", "+432")), "text", "hello");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The text goes to each number in turn; waiting until +432 is the last destination relies
        // on the sends going out in list order.
        waitFor(() -> sms.getLastSentTextMessageParams() != null
                && sms.getLastSentTextMessageParams().getDestinationAddress().equals("+432"));
        assertEquals("hello", sms.getLastSentTextMessageParams().getText());
        assertNull(sms.getLastSentTextMessageParams().getScAddress());

        // Each number's sent PendingIntent is looked up by the action "send" plus the number, for
        // example send+431. FLAG_NO_CREATE makes getBroadcast return null if the app made none.
        // Firing it with RESULT_OK must report success, and with the generic failure code it must
        // report failure.
        int[] results = {Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE};
        String[] numbers = {"+431", "+432"};
        for (int i = 0; i < 2; i++) {
            PendingIntent sent = PendingIntent.getBroadcast(app, 0, new Intent("send" + numbers[i]),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
            sent.send(app, results[i], null);
            JSONObject reply = client.next("smsReturn");
            assertEquals(numbers[i], reply.getString("number"));
            assertEquals(i == 0, reply.getBoolean("success"));
        }
    }

    @Test
    public void smsGivesTheNumbersThread() throws Exception {
        Client client = open();
        // The id carries a phone number. The reply lists the bodies of thread 7 in insertion
        // order, leaving out thread 8.
        client.send("event", "sms", "id", "+431");
        assertEquals(Arrays.asList("hi", "there"), values(client.next("sms").getJSONArray("list"), "body"));
    }

    /**
     * A page that closed no longer listens to the calls; the page that connects next gets their end.
     */
    @Test
    public void telephoneCallsAndReportsTheEndOfTheCall() throws Exception {
        startReady();
        Client closed = connect(MainActivity.port, "/contactedit");
        closed.next("call");
        closed.closeBlocking();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The closed client's listener must be removed, shown by LISTEN_NONE, before the next
        // client connects.
        waitFor(() -> shadowOf(telephony).getEventFlags() == PhoneStateListener.LISTEN_NONE);
        Client client = connect(MainActivity.port, "/contactedit");
        client.next("call");
        // callStarted true with a number starts ACTION_CALL on a tel: URI for that number.
        client.send("event", "telephone", "callStarted", true, "number", "+431");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+431", call.getDataString());

        // Going off hook and then idle must reach the client that is connected now as a call event
        // of type idle.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("idle", client.next("call").getString("type"));
    }

    @Test
    public void preferencesAreStoredAndSentOnTheNextConnection() throws Exception {
        Client client = open();
        // addTask adds Call and removeTask drops the default Comment. mobileOnly is stored as a
        // boolean, and that is awaited before reconnecting, so the new connection reads stored
        // values.
        client.send("event", "preferences", "key", "tasks", "value", "Call", "type", "addTask");
        client.send("event", "preferences", "key", "tasks", "value", "Comment", "type", "removeTask");
        client.send("event", "preferences", "key", "mobileOnly", "value", "true");
        waitFor(() -> preferences.getBoolean("mobileOnly", false));
        JSONObject sent = connect(MainActivity.port, "/contactedit").next("preferences");
        assertEquals("[\"Call\"]", sent.getJSONArray("tasks").toString());
        assertTrue(sent.getBoolean("mobileOnly"));
    }

    @Test
    public void sendReportWritesTheSummaryAndOffersItByMail() throws Exception {
        // tasks is stored comma-separated with a trailing comma; exportFormat chooses between an
        // HTML attachment and plain text.
        preferences.edit().putString("exportFormat", "HTML").putString("tasks", "Comment,").commit();
        Client client = open();
        JSONObject task = new JSONObject().put("label", "Comment").put("note", "call back");
        JSONObject person = new JSONObject().put("label", "Ann Cole").put("value", new JSONArray().put(task));
        // The report lists each person's tasks with notes, plus the names of people sent an SMS.
        // The HTML groups notes both by person and by task, and each SMS name is followed by a
        // comma and a space.
        JSONObject report = json("event", "sendReport", "people", new JSONArray().put(person), "sms",
                new JSONArray().put("Bob Dale"));
        client.send(report.toString());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The attachment is a content URI for the file written to the app's files directory, with
        // the spaces of its name percent-encoded.
        assertEquals("content://com.example.serialcall/files/Remote%20SMS%20-%20Summary.html",
                mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        File file = app.getFileStreamPath("Remote SMS - Summary.html");
        String html = new String(Files.readAllBytes(file.toPath()));
        assertTrue(html, html.contains("<h3>Ann Cole</h3><ul><li><b>Comment</b>: call back</li></ul>"));
        assertTrue(html, html.contains("<h3>Comment</h3><ul><li><b>Ann Cole</b>: call back</li></ul>"));
        assertTrue(html, html.contains("Bob Dale, "));

        // With the Text format the mail is sent with no attachment.
        preferences.edit().putString("exportFormat", "Text").commit();
        client.send(report.toString());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void stoppedFromTheClientFinishesTheActivity() throws Exception {
        Client client = open();
        // The activity is reached through the flipper's context because open does not return it; a
        // stopped event from the page must finish it.
        MainActivity activity = (MainActivity) MainActivity.viewFlipper.getContext();
        client.send("event", "stopped");
        waitFor(activity::isFinishing);
    }
}
