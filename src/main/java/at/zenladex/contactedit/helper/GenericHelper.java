/*
 * Gathers static helpers for setup and screens. postUserData picks a free local port, then on a
 * background thread posts this device's site-local IP, that port and credentials to the client
 * address plus "/ip/". It reports the outcome back on the caller's thread through IOnPostDone. The
 * remaining helpers hide the status and action bars, and size a page's progress images to the
 * display width.
 */
package at.zenladex.contactedit.helper;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import at.zenladex.contactedit.MainActivity;
import at.zenladex.contactedit.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GenericHelper {

	/**
	 * 200 is the only status treated as success; 504 is also used when no response arrives at all.
	 */
	public static final int STATUSCODE_SUCCESS = 200;
	public static final int STATUSCODE_TIMEOUT = 504;
	public static final int STATUSCODE_NOTACCEPTABLE = 406;
	private static String TAG = GenericHelper.class.getSimpleName();

	/**
	 * Must run on a thread with a Looper, since the Handler made here delivers the callbacks to
	 * that thread.
	 */
	public static void postUserData(final Activity activity,
			final String username, final String password,
			final IOnPostDone onPostDone) {
		final Handler handler = new Handler();
		final Preferences preferences = new Preferences(activity);

		// Find valid port
		int tmpPort = 49900;
		while (tmpPort <= 50000) {
			try {
				ServerSocket serverSocket = new ServerSocket(tmpPort);
				serverSocket.close();
				MainActivity.port = tmpPort;
				break;
			} catch (IOException e) {
				// port is already in use!
			}
			tmpPort++;
		}

		// Send data
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				String error = null;
				HttpClient httpclient = new DefaultHttpClient();

				HttpPost httpPost = new HttpPost(MainActivity
						.getClientAddress() + "/ip/");
				HttpResponse rp = null;
				try {
					ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					postParameters.add(new BasicNameValuePair("ip",
							getIpAddress()));
					postParameters.add(new BasicNameValuePair("port", String
							.valueOf(MainActivity.port)));

					// With a new username, it registers when no username is stored yet; otherwise
					// it changes the account, sending the stored pair as oldUser and oldPassword.
					// Without one, it resends the stored credentials.
					if (username != null) {

						postParameters
								.add(new BasicNameValuePair("user", username));
						postParameters.add(new BasicNameValuePair("password",
								Encrypter.encryp(password)));
						if (preferences.getUsername().equals("")) {
							postParameters.add(new BasicNameValuePair("type",
									"register"));
						} else {

							postParameters.add(new BasicNameValuePair(
									"oldUser", preferences.getUsername()));
							postParameters.add(new BasicNameValuePair(
									"oldPassword", Encrypter
											.encryp(preferences
													.getPassword())));
							postParameters.add(new BasicNameValuePair("type",
									"change"));

						}
					} else {
						postParameters.add(new BasicNameValuePair("user",
								preferences.getUsername()));
						postParameters.add(new BasicNameValuePair("password",
								Encrypter.encryp(preferences.getPassword())));

					}

					// The device's language code, such as "en", goes in Accept-Language.
					String locale = Locale.getDefault().getLanguage();
					httpPost.addHeader("Accept-Language", locale);
					httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
					rp = httpclient.execute(httpPost);
				} catch (Exception e) {
					// Any failure while building or sending the request leaves rp null, which is
					// then reported as status 504.
					Log.e(TAG, e.getMessage(), e);
				}

				// The server's "error" header, if present, becomes the message passed to
				// onPostFailure; otherwise that message is null.
				if (rp != null && rp.containsHeader("error")) {
					error = rp.getFirstHeader("error").getValue();
				}

				int statusCode = 0;
				if (rp == null) {
					statusCode = STATUSCODE_TIMEOUT;
				} else {
					StatusLine statusLine = rp.getStatusLine();
					statusCode = statusLine.getStatusCode();
				}
				// The answer is read: the client's connection is released.
				httpclient.getConnectionManager().shutdown();

				// Any status other than 200 is a failure.
				final int code = statusCode;
				final String errorMessage = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (code != STATUSCODE_SUCCESS) {
							onPostDone.onPostFailure(code, errorMessage);
						}
						else {
							onPostDone.onPostSuccessfull();
							// The credentials given to this call are saved only after a 200
							// response.
							preferences.setUsername(username);
							preferences.setPassword(password);
						}
						// Runs after both success and failure, always as the last callback.
						onPostDone.onPostFinished();
					}
				});

			}

		};
		new Thread(runnable).start();
	}

	/**
	 * Resends the stored credentials without changing them.
	 */
	public static void postUserData(final MainActivity activity,
			final IOnPostDone onPostDone) {

		postUserData(activity, null, null, onPostDone);

	}

	public interface IOnPostDone {

		public void onPostSuccessfull();

		public void onPostFailure(int statusCode, String error);

		public void onPostFinished();
	}

	/**
	 * Returns the first site-local address found across all interfaces, or an empty string when
	 * none exists or the interfaces cannot be listed.
	 */
	public static String getIpAddress() {

		String ip = "";
		try {
			Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			while (enumNetworkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = enumNetworkInterfaces
						.nextElement();
				Enumeration<InetAddress> enumInetAddress = networkInterface
						.getInetAddresses();
				while (enumInetAddress.hasMoreElements()) {
					InetAddress inetAddress = enumInetAddress.nextElement();

					if (inetAddress.isSiteLocalAddress()) {
						ip = inetAddress.getHostAddress();
						return ip;
					}

				}

			}

		} catch (SocketException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return ip;

	}

	/**
	 * Requires the activity to have an action bar, since hide is called on it directly.
	 */
	public static void hideStatusBar(Activity activity, Window window) {
		View decorView = window.getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		ActionBar actionBar = activity.getActionBar();
		actionBar.hide();
	}

	public static void resizeImages(int viewFlipperIndex,
			Display display, ViewFlipper viewFlipper) {
		View container = viewFlipper.getChildAt(viewFlipperIndex);
		resizeImages(viewFlipperIndex, display, container);
	}

	/**
	 * Makes the progress images square, with a side 160 px smaller than the display width; for
	 * example, a 1080 px wide display gives 920 x 920. progress_image_1 must exist in the
	 * container. The other two images are optional and reuse the same LayoutParams object.
	 */
	public static void resizeImages(int viewFlipperIndex, Display display, View container) {
		int offSet = 160;
		Point size = new Point();
		display.getSize(size);
		int width = size.x - offSet;

		ImageView iv1 = (ImageView) container
				.findViewById(R.id.progress_image_1);
		ViewGroup.LayoutParams layoutParams = iv1.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = width;
		iv1.setLayoutParams(layoutParams);

		ImageView iv2 = (ImageView) container
				.findViewById(R.id.progress_image_2);
		if (iv2 != null) {
			iv2.setLayoutParams(layoutParams);
		}

		ImageView iv3 = (ImageView) container
				.findViewById(R.id.progress_image_3);
		if (iv3 != null) {
			iv3.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Package-private holder for a name and password pair.
	 */
	public static class User {
		String name;
		String password;
	}
}
