/*
 * Drives MainActivity and RegisterActivity through Robolectric against the portal server that
 * PhoneSetup starts on loopback, and checks which child of MainActivity.viewFlipper is shown, what
 * its message says and which intents the app starts. The assertions use the pages by index: 0 is
 * shown right after a refresh click, 1 is the ready page, 2 the page after a WebSocket client
 * connects and 3 the error page. Most tests store or leave out a user with storeUser, start
 * MainActivity, and let the main looper run with waitForPage before inspecting. Each entry of
 * portal.users holds the password digest at index 0 and the port the app reported at index 1.
 */
package at.zenladex.contactedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.zenladex.contactedit.helper.Encrypter;

import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ScreensTest extends PhoneSetup {

    /**
     * Host and port of the loopback portal without a scheme. The port is the one the system
     * picked, because PhoneSetup starts the server on port 0, so the expected text is built at run
     * time.
     */
    private String portalLink() {
        return "127.0.0.1:" + portalServer.getAddress().getPort();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call uses up one start. A
     * second call for the same start sees the following one, or fails on a null intent when none
     * is left.
     */
    private void assertStarted(Class<? extends Activity> activity) {
        assertEquals(activity.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartOpensLogin() {
        // No username is stored, so MainActivity is expected to hand over to RegisterActivity and
        // finish itself.
        MainActivity activity = startMain().get();
        assertStarted(RegisterActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedUserGetsReadyPageWithLinkAndName() throws Exception {
        startReady();
        assertTrue(pageMessage(1).contains(portalLink()));
        assertTrue(pageMessage(1).contains("ann"));
        // Index 1 of ann's portal entry must equal the port the app's server listens on, which
        // shows the app reported it while reaching the ready page.
        assertEquals(String.valueOf(MainActivity.port), portal.users.get("ann")[1]);
    }

    @Test
    public void refusingOrUnreachablePortalGivesErrorPage() throws Exception {
        storeUser("ann", "secret");
        // A digest of a different password makes the portal refuse the app's login, which must end
        // on error page 3 with the no-connection text formatted with the portal link.
        portal.users.get("ann")[0] = Encrypter.encryp("other");
        MainActivity activity = startMain().get();
        waitForPage(3);
        assertEquals(app.getString(R.string.error_noconnection, portalLink()), pageMessage(3));

        // The digest is restored so that the next two failures come from the server alone: first a
        // 500 reply from /ip/, then nothing listening.
        portal.users.get("ann")[0] = Encrypter.encryp("secret");
        // HttpServer rejects a second context on the same path, so the old handler is removed
        // first.
        portalServer.removeContext("/ip/");
        portalServer.createContext("/ip/", exchange -> exchange.sendResponseHeaders(500, -1));
        // Round 0 meets the 500 reply; round 1 stops the server first. Both rounds must show page
        // 0 right after the click and end on page 3.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                portalServer.stop(0);
            }
            activity.findViewById(R.id.refresh).performClick();
            // This is checked before any looper run, so the click itself must switch to page 0.
            assertEquals(0, MainActivity.viewFlipper.getDisplayedChild());
            waitForPage(3);
        }
    }

    @Test
    public void readyMessageSharesTheLink() throws Exception {
        startReady();
        // Clicking the ready page's message must start a chooser wrapping an ACTION_SEND whose
        // text carries the share link with a locale query.
        MainActivity.viewFlipper.getChildAt(1).findViewById(R.id.message).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://app-portal.example?locale="));
    }

    @Test
    public void errorMessageOpensHelp() throws Exception {
        // The portal is stopped before the start, so the app ends on the error page; clicking its
        // message must start ACTION_VIEW on a help address.
        portalServer.stop(0);
        storeUser("ann", "secret");
        startMain();
        waitForPage(3);
        MainActivity.viewFlipper.getChildAt(3).findViewById(R.id.message).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().startsWith("https://support.google.com/"));
    }

    /** The portal is told the port the server listens on, after a refresh and after a restart. */
    @Test
    public void refreshAndRestartReportTheServersPort() throws Exception {
        storeUser("ann", "secret");
        ActivityController<MainActivity> controller = startMain();
        waitForPage(1);
        // Receiving the types event proves a server listens on the reported port before the port
        // field is cleared.
        connect(MainActivity.port, "/contactedit").next("types");
        for (int i = 0; i < 2; i++) {
            // Clearing ann's port field lets the waitFor below notice a fresh report. The newly
            // reported value is then used as the port to connect to, so a server must listen on
            // whatever port the app reports.
            portal.users.get("ann")[1] = "";
            if (i == 0) {
                controller.get().findViewById(R.id.refresh).performClick();
            } else {
                // Round 1 goes through the lifecycle instead of the refresh button.
                controller.pause().stop().restart().resume();
            }
            waitFor(() -> !portal.users.get("ann")[1].equals(""));
            waitForPage(1);
            connect(portal.users.get("ann")[1], "/contactedit").next("types");
        }
    }

    /** The finished activity's server stops when it is destroyed. */
    @Test
    public void preferencesButtonOpensLogin() throws Exception {
        storeUser("ann", "secret");
        ActivityController<MainActivity> controller = startMain();
        waitForPage(1);
        // The server is confirmed running before the button is pressed, so the failed connect at
        // the end shows that destroy stopped it.
        connect(MainActivity.port, "/contactedit").next("types");
        controller.get().findViewById(R.id.preferences).performClick();
        assertStarted(RegisterActivity.class);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // connectBlocking returns false when no connection can be opened.
        assertFalse(new Client(URI.create("ws://127.0.0.1:" + MainActivity.port + "/contactedit")).connectBlocking());
    }

    @Test
    public void backTellsClientsAndFinishes() throws Exception {
        MainActivity activity = startReady();
        Client client = connect(MainActivity.port, "/contactedit");
        client.next("types");
        activity.onBackPressed();
        // Back must first push a stopped event carrying the server_stopped text to the connected
        // client; only after that is the finishing checked.
        JSONObject stopped = client.next("stopped");
        assertEquals(app.getString(R.string.server_stopped), stopped.getString("message"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectingClientGetsConnectedPage() throws Exception {
        startReady();
        connect(MainActivity.port, "/contactedit");
        waitForPage(2);
        // A client connecting to /contactedit switches MainActivity to page 2, whose message names
        // the portal with an http scheme.
        assertEquals("connected with http://" + portalLink(), pageMessage(2));
    }

    /** The login screen, opened after MainActivity as in the app, filled in and pressed. */
    private RegisterActivity login(String user, String password) {
        startMain();
        // The RegisterActivity start that MainActivity makes on a first start is dropped, so
        // assertStarted afterwards sees only what the login screen starts.
        shadowOf(app).clearNextStartedActivities();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The result of a non-empty login arrives later on the main looper, so callers wait before
        // checking; an empty password is handled at once.
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void registerThenChangeStoresTheUser() throws Exception {
        // The first login registers bob: once MainActivity has been started, the portal holds the
        // SHA-256 digest of pw1 and the preferences hold the name.
        login("bob", "pw1");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertStarted(MainActivity.class);
        assertEquals(Encrypter.encryp("pw1"), portal.users.get("bob")[0]);
        assertEquals("bob", preferences.getString("username", ""));

        // A second login while bob is stored acts as a change: the portal entry moves from bob to
        // bert, the new password goes into the preferences and the screen finishes.
        RegisterActivity change = login("bert", "pw2");
        waitFor(change::isFinishing);
        assertStarted(MainActivity.class);
        assertNull(portal.users.get("bob"));
        assertEquals(Encrypter.encryp("pw2"), portal.users.get("bert")[0]);
        assertEquals("pw2", preferences.getString("password", ""));
    }

    @Test
    public void refusedLoginShowsThePortalsError() throws Exception {
        // An existing portal entry for bob makes registration fail. The portal's message must
        // appear in the error view, nothing may be started and no username may be stored.
        portal.users.put("bob", new String[] {"", ""});
        RegisterActivity activity = login("bob", "pw");
        TextView error = activity.findViewById(R.id.error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("The user name bob is taken.", error.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", preferences.getString("username", ""));
    }

    @Test
    public void emptyPasswordOrBackReturnsWithoutPosting() {
        // An empty password returns to MainActivity with no looper run, and the form's flipper
        // stays on INDEX_NORMAL.
        RegisterActivity activity = login("bob", "");
        assertStarted(MainActivity.class);
        assertTrue(activity.isFinishing());
        ViewFlipper form = activity.findViewById(R.id.viewFlipper);
        assertEquals(RegisterActivity.INDEX_NORMAL, form.getDisplayedChild());

        // A fresh login screen left with back also restarts MainActivity and finishes.
        RegisterActivity back = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        back.onBackPressed();
        assertStarted(MainActivity.class);
        assertTrue(back.isFinishing());
    }
}
