/*
 * Presents a sign-in screen that logs a user in with a username and password or through the
 * Facebook SDK, posting form-encoded fields over HTTPS from an AsyncTask and reading a JSON reply.
 * onCreate wires the views, restores a remembered username from shared preferences and an avatar
 * from internal storage, and registers the Facebook callback whose success starts
 * CheckFacebookUser. The login button validates both fields, checks connectivity and runs
 * SubmitLogin. Both tasks call SendPost on a worker thread, then, back on the UI thread, store the
 * user id and name in the same preference file, call SaveUserSession and then LoadMainActivity,
 * which finishes this activity. onActivityResult must forward to mCallbackManager, or the Facebook
 * callback never fires.
 */
package com.solrelor.app.activity.personal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrelor.app.AppConfig;
import com.solrelor.app.MyApplication;
import com.solrelor.app.R;
import com.solrelor.app.activity.ActivityMain;
import com.solrelor.app.components.SessionManager;
import com.solrelor.app.components.toasty.Toasty;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ActivityLogin extends AppCompatActivity
{
    /**
     * Log tag taken from AppConfig and used by every log call in this activity.
     */
    private static final String DEBUG_TAG = AppConfig.APP_TAG;
    /**
     * Set to this activity in onCreate; the Facebook callback toasts and both dialog builders use
     * it, so they must not run before onCreate.
     */
    private Context             mContext;
    /**
     * A single spinner dialog, created in onCreate and shown by SubmitLogin.onPreExecute; every
     * branch of SubmitLogin.onPostExecute dismisses it.
     */
    private ProgressDialog      pbarDialog;
    /**
     * The SDK's own login button. It is hidden and is only clicked programmatically by the custom
     * button, which starts the SDK login flow.
     */
    private LoginButton         mFacebookLoginButton;
    private MaterialButton      mFacebookLoginCustomButton;
    /**
     * Created in onCreate; onActivityResult feeds results into it, and it dispatches them to the
     * callback registered on LoginManager.
     */
    private CallbackManager     mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Stored before the callback and the listeners are registered, because they build toasts
        // and dialogs from it.
        mContext = this;

        Button buttonLogin         = findViewById(R.id.ButtonLogin);
        Button buttonSwitchUser    = findViewById(R.id.ButtonSwitchUser);
        mFacebookLoginButton       = findViewById(R.id.FacebookLoginButton);
        mFacebookLoginCustomButton = findViewById(R.id.FacebookLoginCustomButton);

        // Created once and reused for every SubmitLogin run; indeterminate spinner style, so no
        // progress value is ever set.
        pbarDialog                 = new ProgressDialog(this);
        pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pbarDialog.setIndeterminate(true);

        mCallbackManager           = CallbackManager.Factory.create();

        // ----------------------------------------------------------------------------------------
        // Facebook Login
        // ----------------------------------------------------------------------------------------

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A session counts as logged in only when a token exists and has not expired. A null token
        // means no earlier Facebook login on this device.
        boolean isLoggedIn      = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            Log.d(DEBUG_TAG,"ActivityLogin --> Facebook Logged In");
            mFacebookLoginCustomButton.setVisibility(View.GONE);
        }
        else {
            Log.d(DEBUG_TAG,"ActivityLogin --> Facebook Logged Out");
        }

        // Both Facebook buttons are hidden here after the branch above, so they start hidden
        // whether or not a token was found.
        mFacebookLoginButton.setVisibility(View.GONE);
        mFacebookLoginCustomButton.setVisibility(View.GONE);

        // Registered on the shared LoginManager with this activity's CallbackManager. These
        // methods run only after onActivityResult passes the SDK result through.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
        {
            // ------------------------------------------------------------------------------------
            // OnSuccess
            // ------------------------------------------------------------------------------------
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(DEBUG_TAG,"FacebookCallback --> onSuccess");

                AccessToken accessToken = loginResult.getAccessToken();
                // The Facebook user id, not the app's own user id, is what the server uses to find
                // a linked account.
                String profileId        = accessToken.getUserId();
                // The lookup runs off the UI thread. Its onPostExecute chooses between opening the
                // main activity and telling the user the account is not registered.
                new CheckFacebookUser(profileId).execute();
            }

            // ------------------------------------------------------------------------------------
            // OnCancel
            // ------------------------------------------------------------------------------------
            @Override
            public void onCancel() {
                Log.d(DEBUG_TAG,"FacebookCallback --> onCancel");
                Toasty.error(mContext, "Facebook login cancelled.").show();
            }

            // ------------------------------------------------------------------------------------
            // OnError
            // ------------------------------------------------------------------------------------
            @Override
            public void onError(FacebookException exception) {
                Log.d(DEBUG_TAG,"FacebookCallback --> onError");
                Toasty.error(mContext, exception.getMessage()).show();
            }
        });

        // ----------------------------------------------------------------------------------------
        // Restore Shared Preferences
        // ----------------------------------------------------------------------------------------
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        // The default is null when no username has been saved yet. Both login tasks write this key
        // after a successful reply.
        String userName              = sharedPref.getString(getString(R.string.key_username), null);
        boolean rememberMe           = sharedPref.getBoolean(getString(R.string.key_login_remember_me), false);
        // Remember-me is written by SaveUserSession on each successful login. When it is true, the
        // saved name is prefilled into the hidden username field and shown as the title, so the
        // user only types a password, and the switch-user button is shown.
        if (rememberMe) {
            TextView tvLoginTitle    = ActivityLogin.this.findViewById(R.id.TextViewLoginTitle);
            TextInputEditText etUN   = ActivityLogin.this.findViewById(R.id.TextInputEditTextUsername);
            TextInputLayout tilUN    = ActivityLogin.this.findViewById(R.id.ActivityLoginTextInputLayoutUsername);

            etUN.setText(userName);
            tvLoginTitle.setText(userName);
            tilUN.setVisibility(View.GONE);
            buttonSwitchUser.setVisibility(View.VISIBLE);
        }

        // ----------------------------------------------------------------------------------------
        // Load profile picture
        // ----------------------------------------------------------------------------------------
        CircleImageView ImageCircleAvatarView = findViewById(R.id.ImageCircleAvatar);
        // The avatar is read only from profile.png in the app's internal files directory. When the
        // file is absent, the layout's default image stays.
        File file   = new File(getFilesDir(), "profile.png");
        String path = file.getAbsolutePath();
        if (file.exists()) {
            try {
                Bitmap bmpProfile = BitmapFactory.decodeFile(path);
                // decodeFile returns null when the file cannot be decoded as an image. That case
                // only logs and keeps the default image.
                if (bmpProfile != null) {
                    ImageCircleAvatarView.setImageBitmap(bmpProfile);
                }
                else {
                    Log.e(DEBUG_TAG,"ActivityLogin --> Profile image bmpProfile --> NULL");
                }
            }
            catch (Exception excp) {
                Log.e(DEBUG_TAG,"ActivityLogin --> Profile image Exception: " + excp.getMessage());
            }
        }
        else {
            Log.d(DEBUG_TAG,"ActivityLogin --> ProfilePath not exists: " + path);
        }

        // ----------------------------------------------------------------------------------------
        // Custom Facebook button click
        // ----------------------------------------------------------------------------------------
        mFacebookLoginCustomButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabled before delegating, so repeated taps cannot start several SDK login
                // flows at once.
                v.setEnabled(false);
                // performClick runs the hidden SDK button's own click handling, which launches the
                // Facebook login and later returns through onActivityResult.
                mFacebookLoginButton.performClick();
            }
        });

        // ----------------------------------------------------------------------------------------
        // Login button click
        // ----------------------------------------------------------------------------------------
        buttonLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The fields are looked up on each click, and the same IDs are read again inside
                // SubmitLogin's constructor.
                TextInputEditText etUN = findViewById(R.id.TextInputEditTextUsername);
                TextInputEditText etPW = findViewById(R.id.ActivityLoginTextInputEditTextPassword);

                // Old errors are cleared first, so after this click only the first failing field
                // shows an error.
                etUN.setError(null);
                etPW.setError(null);

                // ------------------------------------------------------------------------------------
                // Validate user name
                // ------------------------------------------------------------------------------------
                if (TextUtils.isEmpty(etUN.getText())) {
                    etUN.setError(getString(R.string.message_required_username));
                    etUN.requestFocus();
                    return;
                }

                // ------------------------------------------------------------------------------------
                // Validate password
                // ------------------------------------------------------------------------------------
                if (TextUtils.isEmpty(etPW.getText())) {
                    etPW.setError(getString(R.string.message_required_password));
                    etPW.requestFocus();
                    return;
                }

                // ------------------------------------------------------------------------------------
                // Check Internet connection before sending login credentials
                // ------------------------------------------------------------------------------------
                if (IsOnline()) {
                    // The task's constructor reads the username and password here on the UI
                    // thread, before doInBackground starts.
                    new SubmitLogin().execute();
                }
                else {
                    String title   = getString(R.string.message_check_internet_connection);
                    String message = getString(R.string.message_invalid_login);
                    // The dialog title is the check-connection string and its message is the
                    // invalid-login string; no request is sent.
                    ShowAlertDialog(title, message);
                }
            }
        });

        // ----------------------------------------------------------------------------------------
        // Switch user click
        // ----------------------------------------------------------------------------------------
        buttonSwitchUser.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TextView tvLoginTitle    = ActivityLogin.this.findViewById(R.id.TextViewLoginTitle);
                TextInputEditText etUN   = ActivityLogin.this.findViewById(R.id.TextInputEditTextUsername);
                TextInputEditText etPW   = ActivityLogin.this.findViewById(R.id.ActivityLoginTextInputEditTextPassword);
                TextInputLayout tilUN    = ActivityLogin.this.findViewById(R.id.ActivityLoginTextInputLayoutUsername);

                // Returns the form to a blank state for a different user: the switch button hides
                // itself, both fields are cleared, the username field is shown again and the title
                // is reset. Stored preferences are not changed here, so remember-me still applies
                // on the next start.
                v.setVisibility(View.GONE);
                etUN.setText("");
                etPW.setText("");
                tilUN.setVisibility(View.VISIBLE);
                tvLoginTitle.setText(getString(R.string.label_signin_continue));
                try {
                    CircleImageView ImageCircleAvatarView = findViewById(R.id.ImageCircleAvatar);
                    // Both branches load the same avatar drawable. The first goes through the
                    // application context's resources, the second through this activity's.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ImageCircleAvatarView.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.avatar_male));
                    }
                    else {
                        ImageCircleAvatarView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_male));
                    }
                }
                catch (Exception excp) {
                    // Any failure while resetting the avatar is only logged; the rest of the reset
                    // above has already been applied.
                    Log.e(DEBUG_TAG,"ActivityLogin --> ButtonSwitchUser Exception: " + excp.getMessage());
                }
            }
        });
    }

    // --------------------------------------------------------------------------------------------
    // Save Session in preferences
    // --------------------------------------------------------------------------------------------
    private void SaveUserSession()
    {
        // The checkbox is read at call time, so this must run while this layout is still shown.
        // Both tasks call it from onPostExecute before LoadMainActivity finishes the activity.
        CheckBox checkBoxRememberMe = this.findViewById(R.id.checkBoxRememberMe);
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (checkBoxRememberMe.isChecked()) {
            // Writing false in the other branch clears an earlier true, so onCreate stops
            // prefilling the username after a login with the box unchecked.
            editor.putBoolean(getString(R.string.key_login_remember_me), true);
        }
        else {
            editor.putBoolean(getString(R.string.key_login_remember_me), false);
        }

        // commit writes synchronously on the calling thread, here the UI thread, so the values are
        // saved before the session flag is set and the main activity starts.
        editor.commit();

        // --------------------------------------------------------------------------------------------
        // Set internal session
        // --------------------------------------------------------------------------------------------
        SessionManager session = new SessionManager(getApplicationContext());
        // A new SessionManager with the application context is created on each call. The login
        // flag is set only after the preferences above are committed.
        session.setLogin(true);
    }

    // --------------------------------------------------------------------------------------------
    // Initialize Firebase on start
    // Load Main Activity
    // --------------------------------------------------------------------------------------------
    private void LoadMainActivity()
    {
        // --------------------------------------------------------------------------------------------
        // Initialize firebase
        // --------------------------------------------------------------------------------------------
        MyApplication.getInstance().InitializeFirebase();

        // --------------------------------------------------------------------------------------------
        // Start Main Activity
        // --------------------------------------------------------------------------------------------
        Intent i = new Intent(ActivityLogin.this, ActivityMain.class);
        // The application's InitializeFirebase runs through its singleton before the main activity
        // is started, so it has finished by the time ActivityMain is launched.
        startActivity(i);
        // overridePendingTransition takes effect only when called right after startActivity. The
        // finish call that follows removes this screen from the back stack, so Back does not
        // return to the login form.
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        // --------------------------------------------------------------------------------------------
        // Close this activity
        // --------------------------------------------------------------------------------------------
        finish();
    }

    // ------------------------------------------------------------------------------------
    // onActivityResult
    // ------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding first lets the SDK take its own request codes and call onSuccess, onCancel or
        // onError. Without this line a Facebook login never completes here.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ------------------------------------------------------------------------------------
    // Check facebook user
    // ------------------------------------------------------------------------------------
    public class CheckFacebookUser extends AsyncTask<String, String, String>
    {
        /**
         * The Facebook user id from the login result, set once in the constructor and sent in
         * doInBackground.
         */
        private String mFacebookUserId;

        public CheckFacebookUser(String facebookUserId)
        {
            mFacebookUserId = facebookUserId;
            Log.d(DEBUG_TAG,"CheckFacebookUser --> FacebookUserId: " + mFacebookUserId);
        }

        @Override
        protected String doInBackground(String... params)
        {
            // The Facebook lookup endpoint comes from AppConfig; SendPost expects an HTTPS URL.
            String _urlFacbookUser = AppConfig.URL_FACEBOOK_LOGIN;

            try {
                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                // The stored app user id, or "0" when no user has logged in on this device yet. It
                // is sent together with the Facebook id.
                String userid                = sharedPref.getString(getString(R.string.key_userid), "0");
                int versionCode              = 0;
                try {
                    // If the package lookup throws, the exception is ignored and versionCode stays
                    // 0, which is then sent as "0".
                    versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                }
                catch (Exception excp) {
                }

                // --------------------------------------------------------------------------------
                // Prepare JSON
                // --------------------------------------------------------------------------------
                JSONObject postDataParams = new JSONObject();
                // Every value is put as a string. encodeParams turns these pairs into form fields,
                // so the body is not JSON even though a JSONObject holds them.
                postDataParams.put("UserId", userid);
                postDataParams.put("FacebookUserId", mFacebookUserId);
                postDataParams.put("AppVersion", Integer.toString(versionCode));
                postDataParams.put("AppType", Integer.toString(AppConfig.APP_TYPE));

                // The result is the raw response body when the status is 200, or null for any
                // other status.
                return(SendPost(_urlFacbookUser, postDataParams));
            }
            catch (Exception excp) {
                Log.e(DEBUG_TAG,"CheckFacebookUser --> doInBackground Exception: " + excp.getMessage());
                // On failure a plain "Exception: ..." string is returned instead of JSON.
                // onPostExecute then cannot parse it, and its catch shows the parse error in a
                // dialog.
                return "Exception: " + excp.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            try {
                // The reply must contain success and description. A missing key makes getBoolean
                // or getString throw, and the catch below handles it.
                JSONObject jsonObj  = new JSONObject(result);
                boolean     success = jsonObj.getBoolean("success");
                String description  = jsonObj.getString("description");
                // A server-reported failure is turned into an exception, so the single catch block
                // shows the server's description in a dialog.
                if (! success) {
                    Log.e(DEBUG_TAG, "CheckFacebookUser --> onPostExecute Error: " + description);
                    throw (new Exception(description));
                }

                Log.d(DEBUG_TAG, "CheckFacebookUser --> onPostExecute --> Success");
                // UserId and Username are read only after success is true; a missing key throws
                // into the same catch.
                int userId       = jsonObj.getInt("UserId");
                String userName  = jsonObj.getString("Username");

                Log.d(DEBUG_TAG,"CheckFacebookUser --> UserId: "   + userId);
                Log.d(DEBUG_TAG,"CheckFacebookUser --> Username: " + userName);

                // A positive id means the Facebook account is linked. For example, UserId 42 is
                // stored as "42" and the main activity opens, while UserId 0 shows the
                // not-registered dialog.
                if (userId > 0) {
                    // ---------------------------------------------------------------------------
                    // Save uid, uname in sharedPreferences
                    // ---------------------------------------------------------------------------
                    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The id and name overwrite any previous user's values before the session is
                    // set, so later screens read the user who just logged in.
                    editor.putString(getString(R.string.key_userid), Integer.toString(userId));
                    editor.putString(getString(R.string.key_username), userName);
                    editor.commit();

                    // ---------------------------------------------------------------------------
                    // Set session
                    // ---------------------------------------------------------------------------
                    SaveUserSession();

                    // ---------------------------------------------------------------------------
                    // Start main activity
                    // ---------------------------------------------------------------------------
                    LoadMainActivity();
                }
                else {
                    // ---------------------------------------------------------------------------
                    // Facebook account is not a registered user
                    // ---------------------------------------------------------------------------
                    MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(ActivityLogin.this.mContext, R.style.MaterialAlertDialogStyle);
                    builder2.setTitle("Facebook Login");
                    builder2.setMessage("Facebook account is not registered with us. If you would like to register for a new account or link to an existing account, then select Continue");
                    builder2.setCancelable(false)
                            .setPositiveButton(
                                    mContext.getString(R.string.text_continue),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                        }
                                    })
                            .setNegativeButton(
                                    mContext.getString(R.string.text_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                        }
                                    });
                    AlertDialog alert11 = builder2.create();
                    alert11.show();
                }
            }
            catch (Exception excp) {
                // This catch also covers exceptions thrown by SaveUserSession or LoadMainActivity,
                // not only JSON errors.
                Log.e(DEBUG_TAG,"CheckFacebookUser --> onPostExecute Exception: " + excp.getMessage());
                ShowAlertDialog("Facebook Login", excp.getMessage());
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Submit login credentials
    // --------------------------------------------------------------------------------------------
    public class SubmitLogin extends AsyncTask<String, String, String>
    {
        /**
         * These defaults are replaced in the constructor; they stay empty only if reading the
         * fields fails.
         */
        String mUsername = "";
        String mPassword = "";
        /**
         * The login button. Each failure path of onPostExecute re-enables it.
         */
        Button mButtonLogin;

        /**
         * The constructor runs on the thread that creates the task, here the UI thread in the
         * click handler. That is why the views are read here and not in doInBackground.
         */
        public SubmitLogin()
        {
            // --------------------------------------------------------------------------------------------
            // Get username and password
            // --------------------------------------------------------------------------------------------
            TextInputEditText etUN = ActivityLogin.this.findViewById(R.id.TextInputEditTextUsername);
            TextInputEditText etPW = ActivityLogin.this.findViewById(R.id.ActivityLoginTextInputEditTextPassword);
            mButtonLogin           = ActivityLogin.this.findViewById(R.id.ButtonLogin);

            mUsername              = etUN.getText().toString();
            mPassword              = etPW.getText().toString();
        }

        @Override
        protected void onPreExecute() {
            // The spinner is shown on the UI thread before the worker starts. Each outcome of
            // onPostExecute dismisses it.
            pbarDialog.setMessage(getString(R.string.message_please_wait));
            pbarDialog.show();
        }

        @Override
        protected void onCancelled(String s) {
            // This runs instead of onPostExecute when the task is cancelled, and only logs a
            // non-empty result.
            if (!TextUtils.isEmpty(s)) {
                Log.e(DEBUG_TAG, s);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            String _urlLogin    = AppConfig.URL_LOGIN;
            int versionCode     = 0;

            try {
                // Same version lookup as the Facebook task: a failure is ignored and 0 is sent.
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            }
            catch (Exception excp) {
            }

            try {
                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                // Defaults to "0" when no earlier login stored an id; it is sent next to the typed
                // credentials.
                String userid                = sharedPref.getString(getString(R.string.key_userid), "0");

                // --------------------------------------------------------------------------------
                // Prepare JSON
                // --------------------------------------------------------------------------------
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("UserId", userid);
                postDataParams.put("AppVersion", Integer.toString(versionCode));
                postDataParams.put("AppType", Integer.toString(AppConfig.APP_TYPE));
                // The username and password travel as two more form fields in the same encoded
                // body as the id, version and type.
                postDataParams.put("username", mUsername);
                postDataParams.put("password", mPassword);

                // Returns the response body for status 200, or null for any other status.
                return(SendPost(_urlLogin, postDataParams));
            }
            catch (Exception excp) {
                // The exception text is returned without logging. onPostExecute then fails to
                // parse it as JSON and shows that error in a dialog.
                return "Exception: " + excp.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                Log.d(DEBUG_TAG, "SubmitLogin --> onPostExecute --> response");
                Log.d(DEBUG_TAG, result);
                // Any parse failure, including a non-JSON body, goes to the catch at the end of
                // this method.
                JSONObject jsonObj   = new JSONObject(result);
                boolean success      = jsonObj.getBoolean("success");
                // On a server-reported failure the description is shown in a dialog titled with
                // the login button label. The button is re-enabled and the spinner dismissed, so
                // the user stays on this screen and can retry.
                if (! success) {
                    String error   = jsonObj.getString("description");
                    ShowAlertDialog(getString(R.string.button_label_login),  error);
                    mButtonLogin.setEnabled(true);
                    pbarDialog.dismiss();
                }
                else {
                    Log.d(DEBUG_TAG, "SubmitLogin --> onPostExecute --> jObj");
                    Log.d(DEBUG_TAG, jsonObj.toString());

                    // A successful reply carries a nested user object; email, uname and id must
                    // all be present or getString or getInt throws.
                    JSONObject userRecord = jsonObj.getJSONObject("user");
                    String email          = userRecord.getString("email");
                    String uname          = userRecord.getString("uname");
                    int userId            = userRecord.getInt("id");

                    // The password saved below is the field's current text, read again here rather
                    // than taken from mPassword.
                    TextInputEditText etPW = ActivityLogin.this.findViewById(R.id.ActivityLoginTextInputEditTextPassword);

                    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The id, name, password and email are committed together in the same
                    // preference file that onCreate and both tasks read.
                    editor.putString(getString(R.string.key_userid), Integer.toString(userId));
                    editor.putString(getString(R.string.key_username), uname);
                    editor.putString(getString(R.string.key_password),etPW.getText().toString());
                    editor.putString(getString(R.string.key_email),   email);
                    editor.commit();

                    // ---------------------------------------------------------------------------
                    // Set user session
                    // ---------------------------------------------------------------------------
                    SaveUserSession();

                    // ---------------------------------------------------------------------------
                    // Start main activity
                    // ---------------------------------------------------------------------------
                    pbarDialog.dismiss();
                    // The spinner is dismissed first because LoadMainActivity finishes this
                    // activity.
                    LoadMainActivity();
                }
            }
            catch (Exception excp)
            {
                // Any parsing or storing error is shown in a dialog with the exception message.
                // The button is re-enabled and the spinner dismissed, leaving the form usable.
                ShowAlertDialog("SubmitLogin Exception", excp.getMessage());
                Log.e(DEBUG_TAG, excp.getMessage());
                mButtonLogin.setEnabled(true);
                pbarDialog.dismiss();
            }
        }
    }

    /**
     * Builds a URL-encoded form body: each key and each value's toString is encoded as UTF-8,
     * joined by '=' within a pair and '&' between pairs. For example, UserId "0" and AppType "2"
     * give "UserId=0&AppType=2", a space in a value becomes '+', and an empty object gives an
     * empty string.
     */
    private String encodeParams(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            // The first flag puts an '&' before every pair except the first, so the body has no
            // leading or trailing separator.
            if (first) {
                first = false;
            } else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Performs one blocking POST and must be called from a worker thread. The cast means posturl
     * must be an HTTPS URL; otherwise the cast throws, which each caller's doInBackground catches.
     */
    private String SendPost(String posturl, JSONObject postDataParams) throws Exception {
        URL url;
        String response = "";
        url = new URL(posturl);
        HttpsURLConnection conn;
        conn = (HttpsURLConnection) url.openConnection();

        // 20-second connect and read timeouts. A timeout throws an exception, which reaches the
        // caller's catch.
        conn.setReadTimeout(20000);
        conn.setConnectTimeout(20000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        // setDoOutput(true) is needed before getOutputStream, which is how the form body is sent.
        conn.setDoOutput(true);

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        // The body is written as UTF-8, matching the charset encodeParams used for the
        // percent-encoding.
        writer.write(encodeParams(postDataParams));

        writer.flush();
        writer.close();
        os.close();
        // getResponseCode completes the request and blocks until the status line arrives, so it
        // must come after the writer and stream are closed.
        int responseCode = conn.getResponseCode();

        // Only status 200 returns a body; any other status makes this method return null.
        if (responseCode == HttpsURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            // readLine drops line terminators, so a multi-line reply is joined into one string.
            // That does not affect JSON parsing, since line breaks between tokens are only
            // whitespace.
            while ((line = br.readLine()) != null)
                sb.append(line);
            br.close();
            response = sb.toString();
        }
        else
            return null;
        return response;
    }

    private boolean IsOnline()
    {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline here.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo    = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public void ShowAlertDialog(String title, String message)
    {
        // Builds the dialog from mContext, so this must run on the UI thread after onCreate has
        // set that field.
        MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(ActivityLogin.this.mContext, R.style.MaterialAlertDialogStyle);
        builder2.setTitle(title);
        builder2.setMessage(message);
        // Non-cancelable, with a single OK button whose handler does nothing, so pressing OK just
        // closes the dialog.
        builder2.setCancelable(false)
                .setPositiveButton(
                        getString(R.string.text_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });
        AlertDialog alert11 = builder2.create();
        alert11.show();
    }
}
