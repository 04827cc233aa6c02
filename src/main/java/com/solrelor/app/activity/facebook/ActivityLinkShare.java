/*
 * Logs the user into Facebook when needed, opens a link-share dialog built from stored preferences
 * and, after a successful share, reports it to a server in the background before showing the
 * outcome on screen. onCreate registers the login and share callbacks on one CallbackManager, and
 * onActivityResult feeds that manager so whichever callback matches the returning result runs.
 * Either a login success or an already valid token leads to OpenShareDialog, and a share success
 * starts UpdateShareStatus. The Facebook user id is kept in a field that the login path sets and
 * the share path reads. The background task sends form-encoded parameters built by
 * getPostDataString and reads a JSON reply whose "success" flag chooses between the shared message
 * and ShowShareError.
 */
package com.solrelor.app.activity.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.solrelor.app.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Screen that runs login, share and server update in sequence; it closes itself on login cancel or
 * error, share cancel or error, or any exception while starting.
 */
public class ActivityLinkShare extends AppCompatActivity {

    public static final String DEBUG_TAG = "TestoFBlinkShare";
    /**
     * Background animation of the layout container; onResume starts it and onPause stops it.
     */
    private AnimationDrawable anim;

    /**
     * Shared by the login callback and the share callback, so one forwarded activity result
     * reaches whichever of them it belongs to.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Null until a login succeeds or an existing token supplies it; it is appended to the share
     * URL and handed to UpdateShareStatus.
     */
    private String FacebookUserId;

    private ImageView mImageViewFacebookLinkShare;
    private TextView mTextViewFacebookLinkShare;
    private Button mButtonFacebookLinkShare;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_link_share);
        // The result is set to OK before anything else, so every later finish() hands OK back to
        // the caller unless a path sets it again.
        setResult(Activity.RESULT_OK, new Intent());

        // Background animation setup
        RelativeLayout relativeLayout = findViewById(R.id.LayoutFacebookLinkShareContainer);
        // The layout's background must be an AnimationDrawable, or this cast throws.
        anim = (AnimationDrawable) relativeLayout.getBackground();
        anim.setEnterFadeDuration(100);
        anim.setExitFadeDuration(1000);

        FacebookUserId = null;

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        mImageViewFacebookLinkShare = findViewById(R.id.ImageViewFacebookLinkShare);
        mTextViewFacebookLinkShare = findViewById(R.id.TextViewFacebookLinkShare);

        mButtonFacebookLinkShare = findViewById(R.id.ButtonFacebookLinkShare);
        // The button only closes the screen; UpdateShareStatus hides it while the request runs,
        // and both the success and the error path show it again.
        mButtonFacebookLinkShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // This callback runs after the login screen returns through onActivityResult; a success
        // goes straight on to the share dialog with the new user id.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        FacebookUserId = loginResult.getAccessToken().getUserId();
                        Log.d(DEBUG_TAG, "FacebookLinkShareActivity --> LoginResult onSuccess");
                        Log.d(DEBUG_TAG, "FacebookUserId: " + FacebookUserId);
                        mTextViewFacebookLinkShare.setText("Facebook login success");
                        OpenShareDialog(FacebookUserId);
                    }

                    @Override
                    public void onCancel() {
                        Log.d(DEBUG_TAG, "FacebookLinkShareActivity --> LoginResult onCancel");
                        mTextViewFacebookLinkShare.setText("Facebook login canceled");
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(DEBUG_TAG, "FacebookLinkShareActivity --> LoginResult onError");
                        Log.d(DEBUG_TAG, exception.toString());
                        mTextViewFacebookLinkShare.setText("Facebook login error");
                        finish();
                    }
                });

        // Share callbacks are registered under request code 100 on the same manager, so
        // onActivityResult routes the share dialog's result here.
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {

                        result.getPostId();
                        Log.d(DEBUG_TAG, "FacebookLinkShareActivity --> shareDialog onSuccess");
                        mTextViewFacebookLinkShare.setText("Facebook share success");
                        // The task copies the user id when it is created, so a later change to the
                        // field does not affect this request.
                        new UpdateShareStatus(FacebookUserId).execute();
                    }

                    @Override
                    public void onCancel() {
                        Log.d(DEBUG_TAG, "FacebookLinkShareActivity --> shareDialog onCancel");
                        mTextViewFacebookLinkShare.setText("Facebook share canceled");
                        finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(DEBUG_TAG, "FacebookLinkShareActivity --> shareDialog onError");
                        Log.d(DEBUG_TAG, exception.toString());
                        mTextViewFacebookLinkShare.setText("Facebook share error");
                        ShowAlertDialog("Facebook Share Error", exception.toString());
                        finish();
                    }

                }, 100);

        try {

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // A token that exists but has expired counts as logged out, which starts a new login
            // instead of sharing with a stale session.
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

            if (!isLoggedIn)
            {
                Log.d(DEBUG_TAG, "FacebookLinkShareActivity --> NOT Logged In");
                mTextViewFacebookLinkShare.setText("Logging into Facebook...");
                // This only starts the login; the outcome arrives later through onActivityResult
                // and the login callback above.
                LoginManager.getInstance()
                        .logInWithReadPermissions(ActivityLinkShare.this,
                                Arrays.asList("public_profile"));
            }
            else
            {
                Log.d(DEBUG_TAG, "FacebookLinkShareActivity --> Logged In");
                mTextViewFacebookLinkShare.setText("Logging into Facebook. Success...");
                FacebookUserId = accessToken.getUserId();
                OpenShareDialog(FacebookUserId);
            }

            // The accepted icon is set on both branches as soon as login or sharing has started,
            // before either has finished.
            Bitmap bitmap = BitmapFactory.decodeResource(ActivityLinkShare.this.getResources(),
                    R.drawable.icon_accepted_green);
            mImageViewFacebookLinkShare.setImageBitmap(bitmap);
        }
        catch (Exception ex)
        {
            Log.d(DEBUG_TAG, "Exception Error: " + ex.toString());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, neither the login callback nor the share callback would ever
        // fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The null check and the running check keep a repeated resume from restarting an animation
        // that is already playing.
        if (anim != null && !anim.isRunning())
            anim.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (anim != null && anim.isRunning())
            anim.stop();
    }

    // A failed step: the user is told and can close the screen
    private void ShowShareError() {
        mTextViewFacebookLinkShare.setText("Share Error!");
        mButtonFacebookLinkShare.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the link from preferences and opens the share dialog in the mode stored under
     * "ShareDialogMode". For example, "web" selects WEB, while null or any unrecognised value
     * falls back to AUTOMATIC.
     */
    private void OpenShareDialog(String fbUserId) {

        SharedPreferences prefs = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        String shareUrl = prefs.getString("ShareUrl", null);
        String shareDialogMode = prefs.getString("ShareDialogMode", null);
        String smartId = prefs.getString(getString(R.string.key_userid), null);

        // A stored value "base?a=1" with user id 42 and smart id 7 gives
        // "base?a=1&fbuserid=42&smartid=7". Any missing value is concatenated as the text "null".
        shareUrl = shareUrl + "&fbuserid=" + fbUserId + "&smartid=" + smartId;

        Log.d(DEBUG_TAG, "FacebookLinkShareActivity --> OpenShareDialog --> " + shareUrl);
        Log.d(DEBUG_TAG, "OpenShareDialog --> ShareDialogMode --> " + shareDialogMode);

        // When the SDK reports it cannot show link content, this method opens nothing and the
        // screen stays as it is.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareUrl))
                    .setQuote("Share and Earn")
                    .build();

            if ("feed".equals(shareDialogMode)) {
                shareDialog.show(content, ShareDialog.Mode.FEED);
            }
            else if ("web".equals(shareDialogMode)) {
                shareDialog.show(content, ShareDialog.Mode.WEB);
            }
            else if ("native".equals(shareDialogMode)) {
                shareDialog.show(content, ShareDialog.Mode.NATIVE);
            }
            else {
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            }
        }
    }

    /**
     * Runs the server update off the UI thread. A failed request cancels the task so that
     * onCancelled reports the error, and otherwise onPostExecute parses the reply.
     */
    public class UpdateShareStatus extends AsyncTask<String, Void, String> {

        private String mFacebookUserId;
        private int mVersionNumber = 0;

        public UpdateShareStatus(String facebookUserId) {
            mFacebookUserId = facebookUserId;
            try {
                // Reads the app's version code on the calling thread; if the lookup throws, the
                // version stays 0 and is still sent.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                mVersionNumber = packageInfo.versionCode;
            }
            catch(Exception exp) {

            }
        }

        @Override
        protected void onPreExecute() {

            // Image and button stay hidden while the request runs, so the screen cannot be closed
            // from the button mid-request.
            mImageViewFacebookLinkShare.setVisibility(View.GONE);
            mButtonFacebookLinkShare.setVisibility(View.GONE);
            mTextViewFacebookLinkShare.setText("...");
            mTextViewFacebookLinkShare.setText("Please wait a moment.....");
        }

        @Override
        protected String doInBackground(String... args) {

            String outputMsg = null;

            try {
                SharedPreferences prefs = getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                String uniqueId = prefs.getString(getString(R.string.key_userid), null);
                String clickId = prefs.getString("ClickId", null);

                // The same values go out twice, once in this query string and again as a
                // form-encoded POST body.
                String url_string = "https://app.example/facebook/fbsharelinkupdate.php?app_type=1";
                url_string = url_string + "&fbuserid=" + mFacebookUserId;
                url_string = url_string + "&uid=" + uniqueId;
                url_string = url_string + "&vcode=" + mVersionNumber;
                url_string = url_string + "&clickid=" + clickId;

                Log.d(DEBUG_TAG, "UpdateShareStatus --> " + url_string);

                URL url = new URL(url_string);

                JSONObject postDataParams = new JSONObject();
                // With Android's JSONObject, putting a null value removes the key, so a missing
                // preference is left out of the body even though the query string contains "null".
                postDataParams.put("uid", uniqueId);
                postDataParams.put("app_type", 1);
                postDataParams.put("vcode", mVersionNumber);
                postDataParams.put("fbuserid", mFacebookUserId);
                postDataParams.put("clickid", clickId);

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Both the connect and the read wait are limited to 15 seconds; a timeout throws
                // and takes the cancel path below.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // A non-200 status becomes text such as "Response Error: 500", which is not JSON,
                // so onPostExecute fails to parse it and shows the share error.
                int responseCode=conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line="";

                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();

                    outputMsg = sb.toString();
                }
                else {
                    outputMsg = "Response Error: " + Integer.toString(responseCode);
                }

            } catch (Exception e) {
                outputMsg = e.getMessage();
                // Cancelling from inside doInBackground makes the framework call onCancelled with
                // the returned message instead of onPostExecute.
                this.cancel(true);
            }

            return outputMsg;
        }

        @Override
        protected void onCancelled(String result) {
            // getMessage() can return null or empty, so logging is skipped in that case, but the
            // error is shown either way.
            if (!TextUtils.isEmpty(result)) {

                Log.d(DEBUG_TAG, "UpdateShareStatus --> onCancelled");
                Log.d(DEBUG_TAG, result);
            }
            ShowShareError();
        }

        @Override
        protected void onPostExecute(String json) {

            Log.d(DEBUG_TAG, "UpdateShareStatus --> onPostExecute");

            try {
                // A null or non-JSON reply throws here and lands in the catch, which shows the
                // share error.
                JSONObject jsonObject = new JSONObject(json);

                // getBoolean throws if "success" is missing, so a reply without that key is
                // treated as a failure.
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    mImageViewFacebookLinkShare.setVisibility(View.VISIBLE);
                    mTextViewFacebookLinkShare.setText("Facebook link shared.");
                    mButtonFacebookLinkShare.setVisibility(View.VISIBLE);
                }
                else {
                    // A failure reply must also carry "description"; if it is absent, getString
                    // throws and the catch shows the same error.
                    String description = jsonObject.getString("description");
                    Log.d(DEBUG_TAG, "PayFacebookShareClicks Error: " + description);
                    ShowShareError();
                }

            }
            catch (Exception exp){
                Log.d(DEBUG_TAG, "UpdateShareStatus onPostExecute --> Exception" + exp.getMessage());
                ShowShareError();
            }
        }
    }

    /**
     * Joins every key and value of the object as URL-encoded pairs separated by "&", in the
     * object's own key order. For example, {"uid":"a b","app_type":1} gives "uid=a+b&app_type=1",
     * and an empty object gives "".
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            // The flag puts "&" only between pairs, never before the first one or after the last.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // Values are turned into text first, so numbers such as the version code are encoded
            // as their decimal digits.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Shows a dialog that cannot be cancelled and whose OK button only dismisses it; any exception
     * while building or showing it is ignored.
     */
    public void ShowAlertDialog(String title, String message) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false)

                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception exp) {
        }
    }
}
