package at.zenladex.contactedit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.zenladex.contactedit.communication.client.Events;
import at.zenladex.contactedit.helper.AnimatedIcon;
import at.zenladex.contactedit.helper.CallListener;
import at.zenladex.contactedit.helper.GenericHelper;
import at.zenladex.contactedit.helper.IAnimated;
import at.zenladex.contactedit.helper.JsonGenerator;
import at.zenladex.contactedit.helper.Preferences;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    public static final int STATUSCODE_SUCCESS = 200;
    public static final int STATUSCODE_TIMEOUT = 504;
    public static ViewFlipper viewFlipper;
    public static int RESULT_PREFERENCE_SUCCESS = 1;
    private static int INDEX_CHECKING = 0;
    private static int INDEX_CONNECTED = 2;
    private static int INDEX_ERROR = 3;
    private static int INDEX_PREFERENCES = 4;
    private static int INDEX_READY = 1;
    private static String TAG = "testMainActivity";
    public static int port = 8080;
    private static String clientAddress = null;
    IAnimated animatedIcon;
    private CallListener callListener;
    private JsonGenerator jsonGenerator;
    private GenericHelper.IOnPostDone onPostDone;
    private Preferences preferences;
    private SimpleServer server;
    private SimpleServer.IServer serverListener;
    private int lastIndex = INDEX_CHECKING;
    String message = "";

    public static String getClientAddress() {
        return clientAddress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getApplicationContext().getPackageName().equals("at.zenladex.contactedit.local")) {
            clientAddress = "http://192.168.0.12:8888";
        } else {
            clientAddress = "http://app-portal.example";
        }

        setContentView(R.layout.activity_socket);

        preferences = new Preferences(this);
        clientAddress = preferences.getString("clientAddress", clientAddress);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        onPostDone = new GenericHelper.IOnPostDone() {
            @Override
            public void onPostSuccessfull() {
                String link = clientAddress.replace("http://", "");
                String text = getResources().getString(R.string.page_message_ready, link, preferences.getUsername());
                viewFlipper.getChildAt(INDEX_READY).findViewById(R.id.message).setOnClickListener
                        (new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Locale current = getResources().getConfiguration().locale;
                                String country = current.getCountry();

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Android App: " + getResources()
                                        .getString(R.string.app_name));
                                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_info) + "\n" +
                                        "http://app-portal.example?locale=" + country.toLowerCase());
                                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_title)));
                            }
                        });
                writeMessage(text, INDEX_READY);
            }

            @Override
            public void onPostFailure(int statuscode, String message) {
                writeMessage(getResources().getString(R.string.error_noconnection, clientAddress.replace
                        ("http://", "")), INDEX_ERROR);
                viewFlipper.getChildAt(INDEX_ERROR).findViewById(R.id.message).setOnClickListener
                        (new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google" +
                                        ".com/nexus/answer/2812516"));
                                startActivity(intent);
                            }
                        });
            }

            @Override
            public void onPostFinished() {
            }
        };

        GenericHelper.hideStatusBar(this, getWindow());

        GenericHelper.resizeImages(INDEX_CHECKING, getWindowManager().getDefaultDisplay(), viewFlipper);
        GenericHelper.resizeImages(INDEX_READY, getWindowManager().getDefaultDisplay(), viewFlipper);

        GenericHelper.resizeImages(INDEX_CONNECTED, getWindowManager().getDefaultDisplay(), viewFlipper);
        GenericHelper.resizeImages(INDEX_ERROR, getWindowManager().getDefaultDisplay(), viewFlipper);

        writeMessage(getResources().getString(R.string.page_message_searching, clientAddress.replace("http://", "")),
                INDEX_CHECKING);

        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                writeMessage(null, INDEX_CHECKING);
                stopServer();
                GenericHelper.postUserData(MainActivity.this, onPostDone);
                runServer();
            }
        });

        //Einstellungsbutton
        findViewById(R.id.preferences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });

        //am anfang vom Code ruft es mal den Benutzernamen an
        String username = preferences.getString("username", "");
        if (username.equals("")) {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (server != null)
            stopServer();
        GenericHelper.postUserData(this, onPostDone);
        runServer();
    }

    public void stopServer() {
        try {
            server.stop();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void runServer() {

        String host = GenericHelper.getIpAddress();

        callListener = new CallListener();

        serverListener = new SimpleServer.IServer() {
            @Override
            public void onOpen(WebSocket wsConnection, ClientHandshake handshake) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        writeMessage("connected with " + clientAddress, INDEX_CONNECTED);
                    }
                });
            }
        };

        server = new SimpleServer(MainActivity.this, new InetSocketAddress(host, port));
        server.setCallListener(callListener);
        server.setServerListener(serverListener);
        server.setReuseAddr(true);
        new Thread(server).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (server != null)
            stopServer();
        finish();
    }

    @Override
    public void onBackPressed() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("event", Events.STOPPED);
            jsonObject.put("message", getResources().getString(R.string.server_stopped));

            server.sendToAll(jsonObject.toString());

            server.stop();
            finish();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void writeMessage(CharSequence message, int index) {
        viewFlipper.setDisplayedChild(index);

        View container = viewFlipper.getChildAt(index);
        TextView tvMessage = (TextView) container.findViewById(R.id.message);
        TextView tvTitle = (TextView) container.findViewById(R.id.title);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Fins-Regular.otf");
        tvMessage.setTypeface(tf);

        if (message != null)
            tvMessage.setText(message);

        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        if (tvTitle != null)
            tvTitle.setTypeface(tf);

        ((TextView) findViewById(R.id.title_main)).setTypeface(tf);

        ImageView progressImage1 = (ImageView) container.findViewById(R.id.progress_image_1);
        ImageView progressImage2 = (ImageView) container.findViewById(R.id.progress_image_2);
        animatedIcon = new AnimatedIcon(progressImage1, progressImage2);
        animatedIcon.start();
    }

}
