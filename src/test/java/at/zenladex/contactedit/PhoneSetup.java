package at.zenladex.contactedit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import at.zenladex.contactedit.helper.Encrypter;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import phone.PhoneProviders;
import portal.PortalStub;

/**
 * The phone as the tests set it up: the providers' stand-in, the portal stand-in on loopback and
 * the app's portal setting pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneSetup {

    protected Application app;
    protected PhoneProviders providers;
    protected PortalStub portal = new PortalStub(false);
    protected HttpServer portalServer;
    protected SharedPreferences preferences;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        providers = PhoneProviders.register();
        portalServer = PortalStub.start(0, portal);
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putString("clientAddress", "http://127.0.0.1:" + portalServer.getAddress().getPort())
                .commit();
    }

    /**
     * Runs the main looper until nothing has come to it for half a second, so that what the app's
     * threads post late runs in this test, not in the next one's start.
     */
    @After
    public void tearDownPhone() throws InterruptedException {
        long quiet = System.currentTimeMillis() + 500;
        for (long end = quiet + 10000; System.currentTimeMillis() < Math.min(quiet, end); Thread.sleep(10)) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = System.currentTimeMillis() + 500;
            }
        }
        portalServer.stop(0);
        providers.shutdown();
    }

    /** Stores the user in the app and the portal. */
    protected void storeUser(String user, String password) throws Exception {
        preferences.edit().putString("username", user).putString("password", password).commit();
        portal.users.put(user, new String[] {Encrypter.encryp(password), ""});
    }

    protected ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts MainActivity with a stored user and waits for the ready page. */
    protected MainActivity startReady() throws Exception {
        storeUser("ann", "secret");
        MainActivity activity = startMain().get();
        waitForPage(1);
        return activity;
    }

    protected static void waitForPage(int index) throws InterruptedException {
        waitFor(() -> MainActivity.viewFlipper.getDisplayedChild() == index);
    }

    protected static String pageMessage(int index) {
        return ((TextView) MainActivity.viewFlipper.getChildAt(index).findViewById(R.id.message)).getText()
                .toString();
    }

    /** Runs the main looper until the condition holds, for 10 s at the most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A web page's WebSocket client, connected to the server on the port; it may still be binding it. */
    protected static Client connect(Object port, String path) throws Exception {
        for (int i = 0; ; i++) {
            Client client = new Client(URI.create("ws://127.0.0.1:" + port + path));
            if (client.connectBlocking()) {
                return client;
            }
            assertTrue("nothing listens on " + port, i < 100);
            Thread.sleep(50);
        }
    }

    protected static JSONObject json(Object... keyValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    protected static class Client extends WebSocketClient {
        final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
        volatile boolean isClosed;

        Client(URI uri) {
            super(uri);
        }

        /** The next message of this event, skipping others; the main looper runs meanwhile. */
        JSONObject next(String event) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                String message = messages.poll(10, TimeUnit.MILLISECONDS);
                if (message != null && new JSONObject(message).getString("event").equals(event)) {
                    return new JSONObject(message);
                }
            }
            throw new AssertionError("no " + event + " event");
        }

        void send(Object... keyValues) throws Exception {
            send(json(keyValues).toString());
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            messages.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            isClosed = true;
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
