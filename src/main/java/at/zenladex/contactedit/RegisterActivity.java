package at.zenladex.contactedit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.zenladex.contactedit.helper.AnimatedIcon;
import at.zenladex.contactedit.helper.GenericHelper;
import at.zenladex.contactedit.helper.JsonGenerator;
import at.zenladex.contactedit.helper.Preferences;

public class RegisterActivity extends Activity {

    public static final int INDEX_NORMAL = 1;
    public static final int INDEX_SEARCHING = 0;
    private static String TAG = RegisterActivity.class.getSimpleName();
    private EditText etPassword;
    private EditText etUser;
    private JsonGenerator jsonGenerator;
    private Preferences preferences;
    private SimpleServer server;
    private ViewFlipper viewFlipper;
    String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        preferences = new Preferences(this);

        viewFlipper.setDisplayedChild(INDEX_NORMAL);

        GenericHelper.hideStatusBar(this, getWindow());


        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Fins-Regular.otf");
        ((TextView) findViewById(R.id.title_main)).setTypeface(tf);
        ((TextView) findViewById(R.id.error)).setTypeface(tf);
        ((TextView) viewFlipper.getChildAt(INDEX_NORMAL).findViewById(R.id.title)).setTypeface(tf);
        ((TextView) viewFlipper.getChildAt(INDEX_SEARCHING).findViewById(R.id.title)).setTypeface(tf);
        ((TextView) findViewById(R.id.username)).setTypeface(tf);
        ((TextView) findViewById(R.id.password)).setTypeface(tf);

        ImageView progressImage1 = (ImageView) findViewById(R.id.progress_image_1);
        ImageView progressImage2 = (ImageView) findViewById(R.id.progress_image_2);
        AnimatedIcon animatedIcon = new AnimatedIcon(progressImage1, progressImage2);
        animatedIcon.start();

        ((EditText) findViewById(R.id.username)).setText(preferences.getString("username", ""));

        etUser = (EditText) findViewById(R.id.username);
        etPassword = (EditText) findViewById(R.id.password);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (etPassword.getText().length() == 0) {
                    finish();
                    Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    viewFlipper.setDisplayedChild(INDEX_SEARCHING);

                    GenericHelper.IOnPostDone onPostDone = new GenericHelper.IOnPostDone() {
                        @Override
                        public void onPostSuccessfull() {
                            preferences.setUsername(etUser.getText().toString());
                            preferences.setPassword(etPassword.getText().toString());
                            finish();
                            Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onPostFailure(int statuscode, String message) {
                            viewFlipper.setDisplayedChild(INDEX_NORMAL);
                            if (message != null) {
                                View vError = findViewById(R.id.error);
                                vError.setVisibility(View.VISIBLE);
                                ((TextView) vError).setText(message);
                            }
                        }

                        @Override
                        public void onPostFinished() {
                        }
                    };

                    GenericHelper.postUserData(RegisterActivity.this, etUser.getText().toString(), etPassword
                            .getText().toString(), onPostDone);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

}
