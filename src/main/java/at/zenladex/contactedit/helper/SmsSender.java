/*
 * Sends one text to every number in a ";"-separated list and reports each send outcome over the
 * given WebSocket as JSON with event "smsReturn", a success flag, the number and a localized
 * message. One static BroadcastReceiver receives the sent broadcasts. Each call unregisters the
 * previous receiver if there is one, builds a new receiver bound to this call's socket and
 * activity, and registers it once per number under an action made of "send" plus that number.
 */
package at.zenladex.contactedit.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import at.zenladex.contactedit.R;

import java.util.ArrayList;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsSender {

	public final static String RECEIVER_SEND = "send";
	private static BroadcastReceiver broadcastReceiver;
	private static String TAG = SmsSender.class.getSimpleName();

	public static void sendSms(final WebSocket wsConnetion, final Activity activity, String numbers,
			String text) {
		final Context context = activity.getApplication();
		final SmsManager smsManager = SmsManager.getDefault();

		if (broadcastReceiver != null) {
			activity.unregisterReceiver(broadcastReceiver);
		}

		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				final String number = intent.getStringExtra("number");
				// Only RESULT_OK counts as success, and any other result code is reported as a
				// failure.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					try {
						JSONObject jsonSmsReturn = new JSONObject();
						jsonSmsReturn.put("event", "smsReturn");
						jsonSmsReturn.put("success", true);
						jsonSmsReturn.put("number", number);
						jsonSmsReturn.put(
								"message",
								activity.getResources().getString(
										R.string.client_sms_successfull));
						wsConnetion.send(jsonSmsReturn.toString());
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
					}
					break;
				default:
					try {
						JSONObject jsonSmsReturn = new JSONObject();
						jsonSmsReturn.put("event", "smsReturn");
						jsonSmsReturn.put("success", false);
						jsonSmsReturn.put("number", number);
						jsonSmsReturn.put("message", activity.getResources()
								.getString(R.string.error_sms_failure));
						wsConnetion.send(jsonSmsReturn.toString());
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
					}
					break;
				}
			}
		};

		// For "123;456" this sends twice, with broadcast actions "send123" and "send456".
		String numberArray[] = numbers.split(";");
		for (String number : numberArray) {

			// A distinct action per number makes each PendingIntent distinct even though all use
			// request code 0, and the number extra tells the receiver which send the result
			// belongs to.
			Intent sentIntent = new Intent(RECEIVER_SEND + number);
			sentIntent.putExtra("number", number);
			PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
					sentIntent, PendingIntent.FLAG_ONE_SHOT);
			activity.registerReceiver(broadcastReceiver, new IntentFilter(
					RECEIVER_SEND + number));

			// Text longer than one 7-bit message is split into parts by divideMessage.
			if (text.length() > SmsMessage.MAX_USER_DATA_SEPTETS) {
				ArrayList<String> messages = smsManager.divideMessage(text);

				// The list carries the one sent PendingIntent built above.
				ArrayList<PendingIntent> sentList = new ArrayList<PendingIntent>();
				sentList.add(sentPI);

				smsManager.sendMultipartTextMessage(number, null,
						messages, sentList, null);
			} else {
				smsManager.sendTextMessage(number, null, text, sentPI,
						null);
			}
		}

	}
}
