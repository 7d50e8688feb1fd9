/*
 * Runs a WebSocket server through which a remote client views and edits the phone's contacts,
 * sends SMS, places calls, changes stored preferences and shares a summary report. A connection is
 * accepted only on the path "/contactedit". onOpen then pushes a fixed batch of JSON messages,
 * hands the connection to the server listener and the call listener, and starts call-state
 * listening. onMessage parses each text frame as JSON and dispatches on its event. activeNumber
 * and isMobileOnly are static, so every instance shares them. setServerListener and
 * setCallListener must run before a client connects, because onOpen calls both listeners without
 * null checks.
 */
package at.zenladex.contactedit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.webkit.MimeTypeMap;

import at.zenladex.contactedit.communication.client.Events;
import at.zenladex.contactedit.helper.CallListener;
import at.zenladex.contactedit.helper.JsonGenerator;
import at.zenladex.contactedit.helper.JsonHelper;
import at.zenladex.contactedit.helper.Preferences;
import at.zenladex.contactedit.helper.SmsSender;
import at.zenladex.contactedit.helper.UpdateHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleServer extends WebSocketServer {


    /**
     * Preference key for the chosen account. SELECT_ACCOUNT writes it, and AVAILABLECONTACTS
     * replies are stamped with its value.
     */
    public static final String PREFERENCE_ACCOUNT = "account";
    public static final String LASTCONTACTS ="contacts";
    public static final String LASTGROUPS ="groups";

    /**
     * Numbers the client reported through CONTACT_ADDED and CONTACT_DELETED. Being a set, a number
     * added twice is held once, and removing an absent number does nothing.
     */
    public static Set<String> activeNumber = new HashSet<>();

    private static String TAG = "test"+SimpleServer.class.getSimpleName();
    /**
     * Builds every JSON payload this server sends to the client about contacts, groups, accounts,
     * types and history.
     */
    private JsonGenerator jsonGenerator;

    /**
     * Receives call-state changes from TelephonyManager while a client is connected and is given
     * that client's connection in onOpen.
     */
    private CallListener callListener;

    /**
     * Starts from the "mobileOnly" preference in the constructor and is overwritten whenever a
     * PREFERENCES message uses the key "mobileOnly".
     */
    public static boolean isMobileOnly = false;
    public static boolean isStopServer = false;

    private Activity activity;

    private Preferences preferences;

    /**
     * Set only by registerSmsReceiver. onClose unregisters it when it is non-null.
     */
    private BroadcastReceiver broadcastReceiver;

    public static String lastEvent = "";

    /**
     * Callback run for an accepted connection after the initial batch of messages has been sent.
     */
    public interface IServer{
        void onOpen(WebSocket wsConnection, ClientHandshake handshake);
    }

    private IServer serverListener;

    public IServer getServerListener() {
        return serverListener;
    }

    public void setServerListener(IServer serverListener) {
        this.serverListener = serverListener;
    }

    /**
     * The activity serves as the Context for preferences, system services, resources, files and
     * starting intents.
     */
    public SimpleServer(MainActivity activity, InetSocketAddress address) {
        super(address);
        this.jsonGenerator = new JsonGenerator(activity);
        this.activity = activity;
        preferences = new Preferences(activity);
        isMobileOnly = preferences.getBoolean("mobileOnly", false);
    }


    @Override
    public void onOpen(WebSocket wsConnection, ClientHandshake handshake) {

        // The handshake path must equal "/contactedit" exactly. Any other path is closed with the
        // policy-violation code (1008), and this includes the same path with a query string such
        // as "/contactedit?x=1". A closed connection gets no initial data and no listeners.
        if(!handshake.getResourceDescriptor().equals("/contactedit")){
            wsConnection.close(CloseFrame.POLICY_VALIDATION, "wrong client");
        }else{
            Log.d(TAG, "new connection to " + wsConnection.getRemoteSocketAddress());
            // The initial messages go out in a fixed order: types, accounts, available groups,
            // group data, contacts, history, then preferences.
            wsConnection.send(jsonGenerator.getTypes().toString());
            wsConnection.send(jsonGenerator.getAccounts().toString());
            wsConnection.send(jsonGenerator.getAvailableGroups().toString());
            wsConnection.send(jsonGenerator.getGroupJson().toString());
            // Uses the same empty id string that AVAILABLECONTACTS substitutes when the client
            // sends "" or "null".
            wsConnection.send(jsonGenerator.getContactJson("").toString());
            wsConnection.send(jsonGenerator.getHistoryJson().toString());
            JSONObject jsonTasks = new JSONObject();
            try {

                // Tasks are stored as one comma-terminated string, with "Comment," as the default.
                // split(",") drops trailing empty strings, so "Comment,Call," becomes
                // ["Comment","Call"], while a stored "" gives a single empty entry.
                String tasks = preferences.getString("tasks", "Comment,");
                jsonTasks.put("event", Events.PREFERENCES);
                jsonTasks.put("type", "idle");
                JSONArray jsonArray = new JSONArray();
                for(String value : tasks.split(",")){
                    jsonArray.put(value);
                }
                jsonTasks.put("tasks", jsonArray);

                jsonTasks.put(Events.MOBILEPHONE_ONLY, preferences.getBoolean(Events.MOBILEPHONE_ONLY, false));
                wsConnection.send(jsonTasks.toString());
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage(), e);
            }
            // Replaced with a new empty set, not cleared, so numbers from an earlier connection do
            // not carry over to this one.
            activeNumber = new HashSet<>();
            // Runs only after all initial messages have been queued, so the listener sees a
            // connection that already has its data.
            serverListener.onOpen(wsConnection, handshake);
            callListener.setWsConnection(wsConnection);
            ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }

    }

    /**
     * Stops call-state listening first. It then sends a "device closed" error only if the socket
     * still reports itself open, and unregisters the SMS receiver when one exists.
     */
    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener,
                PhoneStateListener.LISTEN_NONE);
        // reason: device closed!
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", Events.ERROR);
            jsonObject.put("message", "device closed");
            if (conn.isOpen())
                conn.send(jsonObject.toString());
            if(broadcastReceiver!=null)
                activity.unregisterReceiver(broadcastReceiver);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setCallListener(CallListener callListener) {
        this.callListener = callListener;
    }

    @Override
    public void onMessage(WebSocket wsConnetion, String message) {


        try {
            // A frame that is not valid JSON throws JSONException. The handler at the end logs it,
            // and nothing is sent back.
            JsonHelper jsonHelper = new JsonHelper(new JSONObject(message));

            // A WELCOME event whose value is anything other than "remoteedit" asks the connection
            // to close with the policy-violation code.
            if (jsonHelper.isEvent(Events.WELCOME) && !jsonHelper.getValue().equals("remoteedit")) {
                wsConnetion.close(CloseFrame.POLICY_VALIDATION, "wrong client");
            }

            // Every branch of this chain is skipped for LOGIN events. The second chain below is
            // checked for every message.
            if (!jsonHelper.isEvent(Events.LOGIN)){
                // SENDSMS joins the listed numbers with ';'. For example, ["111","222"] builds
                // "111;222;", and dropping the last character gives "111;222". An empty list
                // passes "".
                if (jsonHelper.isEvent(Events.SENDSMS)) {
                    JSONArray list = jsonHelper.getList();
                    String smsMessage = jsonHelper.getString("text");
                    StringBuilder sbSms = new StringBuilder();

                    for (int i = 0; i < list.length(); i++) {
                        sbSms.append(list.getString(i) + ";");
                    }
                    // drop the trailing separator
                    if (sbSms.length() > 0) {
                        sbSms.replace(sbSms.length() - 1, sbSms.length(), "");
                    }
                    SmsSender.sendSms(wsConnetion, activity, sbSms.toString(), smsMessage);
                } else if (jsonHelper.isEvent(Events.AVAILABLECONTACTS)) {
                    String idString;
                    String idsString = jsonHelper.getValue();
                    // The literal string "null" is treated the same as an empty value, so both
                    // request the contacts with the empty id.
                    if (idsString.equals("") || idsString.equals("null")) {
                        idString = "";
                    } else {
                        idString = jsonHelper.getValue();
                    }

                    JsonHelper contactJson = jsonGenerator.getContactJson(idString);
                // The reply carries the saved account in its value field, or "" if no account was
                // ever selected.
                contactJson.setValue(preferences.getString(PREFERENCE_ACCOUNT, ""));
                wsConnetion.send(contactJson.toString());
            } else if (jsonHelper.getString("event").equals(Events.SELECTCONTACTS)) {
                // Unlike AVAILABLECONTACTS, the value is passed on without turning "null" into "".
                JsonHelper jsonContactsHelper = jsonGenerator.getContactJson(jsonHelper.getValue());
                wsConnetion.send(jsonContactsHelper.toString());
            } else if (jsonHelper.getString("event").equals(Events.TELEPHONE)) {
                // A call is placed only when callStarted is true. ACTION_CALL dials at once
                // without a confirmation screen and needs the CALL_PHONE permission, and the
                // number is appended after "tel:" exactly as received.
                if (jsonHelper.getBoolean("callStarted")) {
                    String number = jsonHelper.getString("number");
                    String url = "tel:" + number;
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                    activity.startActivity(intent);
                }
            } else if (jsonHelper.getString("event").equals(Events.CONTACT_ADDED)) {
                String number = jsonHelper.getString("number");
                activeNumber.add(number);
            } else if (jsonHelper.getString("event").equals(Events.CONTACT_DELETED)) {
                String number = jsonHelper.getString("number");
                activeNumber.remove(number);
            } else if (jsonHelper.getString("event").equals(Events.PREFERENCES)) {
                String key = jsonHelper.getString("key");
                String value = jsonHelper.getString("value");

                if (key.equals("mobileOnly")){
                    // Besides the string save below, the value is read again as a boolean so the
                    // shared flag changes at once.
                    isMobileOnly = jsonHelper.getBoolean("value");
                }
                if (jsonHelper.has("type")){
                    String type = jsonHelper.getString("type");
                    if (type.equals("addTask")) {
                        // Appends without a duplicate check. For example, "Comment," plus "Call"
                        // gives "Comment,Call,", and adding "Call" again gives
                        // "Comment,Call,Call,". The result is saved under the client's key, while
                        // the list itself is always read from "tasks".
                        String tasks = preferences.getString("tasks", "Comment,");
                        tasks += value +",";
                        preferences.save(key, tasks);
                        return;
                    } else if (type.equals("removeTask")) {
                        String tasks = preferences.getString("tasks", "Comment,");
                        // only the whole name: at the start or after a comma
                        tasks = tasks.replaceAll("(?<=^|,)" + Pattern.quote(value) + ",", "");
                        preferences.save(key, tasks);
                        return;
                    }
                }
                preferences.save(key, value);
            }else if (jsonHelper.getString("event").equals(Events.SEND_REPORT)) {

                // The report file has a fixed name in the app's private files directory. It is
                // rewritten and attached only when the exportFormat preference is exactly "HTML".
                final String fileName = "Remote SMS - Summary";
                String extension = "html";

                boolean isExport = preferences.getString("exportFormat", "").equals("HTML");
                if(isExport) {
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = activity.openFileOutput(fileName+"."+extension, Context.MODE_PRIVATE);
                        // The file gets the full standalone document with head and styles. The
                        // mail body below uses the plain fragment.
                        String html = generateSummaryHtml(jsonHelper.getJsonObject(), true);

                        fileOutputStream.write(html.getBytes());
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage(), e);
                    }
                }

                File file = activity.getFileStreamPath(fileName+"."+extension);
                // The URI is built even when no file was exported. getUriForFile throws
                // IllegalArgumentException if the files directory is not among the provider's
                // configured paths.
                Uri uri = FileProvider.getUriForFile(activity, "com.example.serialcall", file);
                String text = generateSummaryHtml(jsonHelper.getJsonObject(), false);
                Intent intent = new Intent(Intent.ACTION_SEND);
                // MimeTypeMap resolves "html" to "text/html", and this is set as the intent type
                // in both modes.
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.report));
                // only a file written for this report is attached
                if (isExport)
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                String[] aEmailList = { "reports@mail.example" };
                intent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
                intent.setType(mimetype);
                // Html.fromHtml renders the plain fragment to styled text, and the same text goes
                // into both the plain and the HTML text extras.
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
                intent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(text));
                activity.startActivity(Intent.createChooser(intent,
                        "Share Serial-Call Summary"));
            }else if (jsonHelper.isEvent(Events.SMS)){
                // Replies with the history for the given id instead of the full history sent in
                // onOpen.
                wsConnetion.send(jsonGenerator.getHistoryJson(jsonHelper.getId()).toString());
            }
        }
            // This chain runs for every message, LOGIN included, after the first chain has
            // finished.
            if (jsonHelper.isEvent(Events.CONTACT)) {
                JsonHelper jsonContactEditHelper = jsonGenerator.getContactEditJson(jsonHelper.getId());
                wsConnetion.send(jsonContactEditHelper.toString());
            }  else if (jsonHelper.isEvent(Events.UPDATE)) {
                // The helper takes the message and its id, and update applies the message's
                // changes.
                UpdateHelper updateHelper = new UpdateHelper(jsonHelper, activity, jsonHelper.getId());
                updateHelper.update(jsonHelper);
            } else if (jsonHelper.isEvent(Events.STOPPED)) {
                // Only the activity is finished here. The server is not stopped by this branch.
                activity.finish();
            } else if (jsonHelper.isEvent(Events.SELECT_ACCOUNT)) {
                // The account is saved first, then the contacts for the message's id are sent
                // back.
                preferences.save(PREFERENCE_ACCOUNT, jsonHelper.getValue());
                wsConnetion.send(jsonGenerator.getContactJson(jsonHelper.getId()).toString());
            }

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage(), e);
        }



    }

    /**
     * Listens for broadcasts with the action "sent" and reports each result to the given
     * connection. RESULT_OK becomes a success reply, and any other result code becomes a failure.
     * The number is read from the intent's "number" extra, and a missing extra is echoed as null.
     */
    private void registerSmsReceiver(final WebSocket wsConnetion){

        // Kept in the field so onClose can unregister it when the client disconnects.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String number = intent.getStringExtra("number");
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        try {
                            JSONObject jsonSmsReturn = new JSONObject();
                            jsonSmsReturn.put("event", Events.SMS_RETURN);
                            jsonSmsReturn.put("success", true);
                            jsonSmsReturn.put("number", number);
                            jsonSmsReturn.put("message", activity.getResources().getString(R.string.client_sms_successfull));
                            wsConnetion.send(jsonSmsReturn.toString());

                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        break;

                    default:
                        try {
                            JSONObject jsonSmsReturn = new JSONObject();
                            jsonSmsReturn.put("event", Events.SMS_RETURN);
                            jsonSmsReturn.put("success", false);
                            jsonSmsReturn.put("number", number);
                            jsonSmsReturn.put("message", activity.getResources().getString(R.string.error_sms_failure));
                            wsConnetion.send(jsonSmsReturn.toString());
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        break;
                }
            }
        };

        activity.registerReceiver(broadcastReceiver, new IntentFilter("sent"));


    }

    /**
     * Reads a "people" array of {label, value:[{label, note}]} and an "sms" array of names. It
     * builds a per-person task list, then a per-task person list in the order of the tasks
     * preference, then the SMS names. With isAttchment it makes a styled standalone document using
     * h3/ul/li; otherwise it makes a b/i/br fragment for Html.fromHtml. A JSONException, such as a
     * missing "note", makes it return "".
     */
    private String generateSummaryHtml(JSONObject jsonObject, boolean isAttchment) {

        String result = "";
        try {
            Resources resources = activity.getResources();
            JSONArray people = jsonObject.getJSONArray("people");
            JSONArray sms = jsonObject.getJSONArray("sms");


            StringBuilder sbHtml = new StringBuilder();
            if (isAttchment) {
                sbHtml.append("<!DOCTYPE html>"
                        +
                        "<html>" +
                        "<head> " +
                        "  <style>" +
                        "       body{" +
                        "           font-size: 15px;" +
                        "           font-family: sans-serif;" +
                        "           padding-bottom: 50px;" +
                        "        }" +
                        "       h2{" +
                        "           margin-top: 50px;" +
                        "           font-size: 24px;" +
                        "        }" +
                        "       h3{" +
                        "           margin-left: 20px;" +
                        "           margin-bottom: 0px;" +
                        "           font-size: 17px;" +
                        "           padding-bottom: 4px;" +
                        "        }" +
                        "       b{" +
                        "           font-size: 15px;" +
                        "           font-style: italic;" +
                        "        }" +
                        "       a{" +
                        "           color: #97C13D;" +
                        "           text-decoration: none;" +
                        "           font-weight: bold;" +
                        "           font-size: 16px;" +
                        "           padding: 0;" +
                        "           margin: 0;" +
                        "       }" +
                        "       ul{" +
                        "           margin-left: 0px;" +
                        "           margin-top: 0px;" +
                        "       }" +
                        "       li{" +
                        "           font-size: 15px;" +
                        "           padding-bottom: 2px;" +
                        "       }" +
                        "       #generatedBy{" +
                        "           margin-top: 30px;" +
                        "           border-top: 1px solid #97C13D;" +
                        "           padding-top: 5px;" +
                        "           color: #97C13D;" +
                        "    }" +
                        "   </style>" +
                        "   <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">\n" +
                        "   <meta charset=\"utf-8\">" +
                        "   <title>" +
                        activity.getResources().getString(R.string.app_name) +
                        "</title>" +
                        "</head>");
            }

            sbHtml.append("<body>");
            sbHtml.append("<h1>" + resources.getString(R.string.summary_title) + "</h1>");

            // Maps each task label to entries for the people who have that task. The first pass
            // fills it, and the task section reads it.
            HashMap<String, List<String>> taskMap = new HashMap<String, List<String>>();

            if (people.length() > 0) {
                sbHtml.append("<h2>" + resources.getString(R.string.summary_people) + "</h2>");
                for (int i = 0; i < people.length(); i++) {
                    JSONObject jsonPersonRow = people.getJSONObject(i);
                    String personName = jsonPersonRow.getString("label");
                    if (isAttchment) {
                        sbHtml.append("<h3>" + personName + "</h3>");
                        sbHtml.append("<ul>");
                    } else {
                        if (i > 0) {
                            sbHtml.append("<br />");
                        }
                        sbHtml.append("<b>" + personName + "</b><br />");
                    }

                    JSONArray tasks = jsonPersonRow.getJSONArray("value");

                    for (int j = 0; j < tasks.length(); j++) {
                        JSONObject jsonTask = tasks.getJSONObject(j);
                        String note = jsonTask.getString("note");
                        // The ": " prefix is added only when a note is present. For example,
                        // person "A" with task "Call" and note "later" gives the line
                        // "<b>Call</b>: later", and "Call" collects "<b>A</b>: later".
                        if (note != null && !note.equals("")) {
                            note = ": " + note;
                        }
                        String label = jsonTask.getString("label");
                        if (isAttchment) {
                            sbHtml.append("<li>");
                            sbHtml.append("<b>" + label + "</b>" + note);
                            sbHtml.append("</li>");
                        } else {
                            sbHtml.append("<i>" + label + "</i>" + note + "<br />");
                        }
                        List<String> personList;
                        // Fetches the existing list for this label or starts a new one. Putting it
                        // back each time makes sure a new list is stored.
                        if (taskMap.containsKey(label)) {
                            personList = taskMap.get(label);
                        } else {
                            personList = new ArrayList<>();
                        }
                        if (isAttchment) {
                            personList.add("<b>" + personName + "</b>" + note);
                        } else {
                            personList.add("<i>" + personName + "</i>" + note);
                        }

                        taskMap.put(label, personList);

                    }
                    sbHtml.append("</ul>");
                }
            }

            // The task section appears only if at least one person had a task.
            if (taskMap.size() > 0) {
                sbHtml.append("<h2>" + resources.getString(R.string.summary_tasks) + "</h2>");

                int counter = 0;
                // Here the tasks default is "", not "Comment,". Task labels not present in the
                // preference are left out of this section.
                String taskString = preferences.getString("tasks", "");
                String[] tasks = taskString.split(",");
                for (String label : tasks) {
                    if (taskMap.containsKey(label)) {
                        if (isAttchment) {
                            sbHtml.append("<h3>" + label + "</h3>");
                            sbHtml.append("<ul>");
                        } else {
                            // The counter counts preference entries whether they matched or not.
                            // In the plain fragment it only decides whether a line break comes
                            // before a task heading.
                            if (counter > 0) {
                                sbHtml.append("<br />");
                            }
                            sbHtml.append("<b>" + label + "</b><br />");
                        }
                        List<String> personList = taskMap.get(label);

                        // Walks backwards, so people appear in reverse order of the people array.
                        // For example, if A and then B both have "Call", the list shows B, then A.
                        for (int i = personList.size() - 1; i >= 0; i--) {
                            if (isAttchment) {
                                sbHtml.append("<li>");
                                sbHtml.append(personList.get(i));
                                sbHtml.append("</li>");
                            } else {
                                sbHtml.append(personList.get(i) + "<br />");
                            }
                        }
                        if (isAttchment) {
                            sbHtml.append("</ul>");
                        }
                    }
                    counter++;
                }
            }
            if (sms.length() > 0) {
                sbHtml.append("<h2>" + resources.getString(R.string.summary_smsnotification) + "</h2>");
                for (int i = 0; i < sms.length(); i++) {
                    String name = sms.getString(i);
                    // Every name is followed by ", ", so ["A","B"] prints "A, B, ".
                    sbHtml.append(name + ", ");
                }
            }

            // In the attachment, the app name links to the client address. In the fragment, the
            // address appears as text in parentheses.
            if (isAttchment) {
                sbHtml.append("<div id='generatedBy'>" + resources.getString(R.string.summary_linklabel) + " <a href=" + MainActivity.getClientAddress() + ">" + resources.getString(R.string.app_name) + "</a></div>");
            } else {
                sbHtml.append("<div id='generatedBy'>" + resources.getString(R.string.summary_linklabel) + "  " + resources.getString(R.string.app_name) + " (" + MainActivity.getClientAddress() + ")</div>");
            }
            sbHtml.append("</body></html>");


            result = sbHtml.toString();
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return result;
    }


    /**
     * Any error, including one on a single connection, stops the whole server. stop() closes every
     * connection, and each checked or unchecked failure is only logged.
     */
    @Override
    public void onError(WebSocket conn, Exception ex) {
        try {
            stop();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Nothing is done at startup. All setup happens in the constructor and per connection in
     * onOpen.
     */
    @Override
    public void onStart() {
    }

    /**
     * Sends <var>text</var> to all currently connected WebSocket clients.
     *
     * @param text The String to send across the network.
     */
    public void sendToAll( String text ) {
        Collection<WebSocket> con = connections();
        // Holds the lock of the collection returned by connections() while sending, so the same
        // text is sent to each connection in it.
        synchronized ( con ) {
            for(WebSocket c : con )
                c.send( text );

        }
    }
}
