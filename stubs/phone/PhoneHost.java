package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import at.zenladex.contactedit.MainActivity;
import at.zenladex.contactedit.R;
import at.zenladex.contactedit.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-in for the phone that runs the app, on Robolectric: it registers the providers' stand-in,
 * points the app's portal setting at the system property "portal", launches MainActivity and then
 * each activity that the app starts, and keeps the main looper running until stopped. On a first
 * start it fills the login screen with the system properties "user" and "password" and presses
 * login, as a person would. Other intents (a call, a chooser) are printed; a call ends at once,
 * and each SMS is reported as sent. Run by stubs/start; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.Radio.class)
public class PhoneHost {

    /** The phone's radio: each SMS is reported as sent. */
    @Implements(SmsManager.class)
    public static class Radio extends ShadowSmsManager {
        @Implementation
        @Override
        protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                PendingIntent sentIntent, PendingIntent deliveryIntent) {
            super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            try {
                sentIntent.send(Activity.RESULT_OK);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneProviders.register();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("clientAddress", System.getProperty("portal")).commit();
        Intent intent = new Intent(app, MainActivity.class);
        while (true) {
            if (intent == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            } else if (intent.getComponent() == null) {
                System.out.println("started: " + intent + " " + intent.getExtras());
                if (Intent.ACTION_CALL.equals(intent.getAction())) {
                    TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
                    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
                    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
                }
            } else {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .create();
                Activity activity = controller.get();
                if (activity.isFinishing()) {
                    controller.destroy();
                } else {
                    controller.start().postCreate(null).resume().visible();
                }
                System.out.println("started: " + activity.getClass().getSimpleName());
                String user = System.getProperty("user", "");
                if (activity instanceof RegisterActivity && !user.isEmpty()) {
                    ((EditText) activity.findViewById(R.id.username)).setText(user);
                    ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("password"));
                    activity.findViewById(R.id.login).performClick();
                    System.setProperty("user", "");
                }
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
    }
}
