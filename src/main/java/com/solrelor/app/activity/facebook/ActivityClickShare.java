/*
 * Runs a share-and-report flow: it makes sure the user is signed in to Facebook, reports that
 * Facebook user to a server, opens a share dialog for a link built from stored preferences, and
 * then reports the finished share to a second server endpoint. Control moves through callbacks. A
 * fresh login or an existing token starts LogFacebookUser, whose successful JSON reply calls
 * OpenShareDialog, and a successful share starts PayFacebookShareClicks, whose reply sets the
 * final status. Both the login and share callbacks depend on onActivityResult passing results to
 * the one CallbackManager. Both tasks read the same preferences file, update the same three views
 * and fall back to ShowShareError.
 */
package com.solrelor.app.activity.facebook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ActivityClickShare extends AppCompatActivity {

    /**
     * Tag used for every log line in this activity and its two tasks.
     */
    public static final String DEBUG_TAG = "FBClickShareTesto";

    /**
     * Status line: each step of the flow (login, server call, share) writes its progress or
     * outcome here.
     */
    private TextView mTextViewFacebookClickShare;
    /**
     * Shows the accepted icon; hidden while a server call runs and shown again only when the final
     * report succeeds.
     */
    private ImageView mImageViewFacebookClickShare;
    /**
     * Closes the screen; hidden during server calls so the user cannot leave mid-request, and
     * shown again on success or error.
     */
    private Button mButtonFacebookClickShare;

    /**
     * Shared by the login callback and the share callback; it only delivers results that
     * onActivityResult passes to it.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    /**
     * Background animation of the root layout, started in onResume and stopped in onPause.
     */
    private AnimationDrawable anim;
    /**
     * Null until a login succeeds or a valid token is found; the share callback passes whatever
     * value it holds then to PayFacebookShareClicks.
     */
    private String FacebookUserId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_facebook_click_share);
        // The caller receives RESULT_OK with an empty intent however the screen closes, unless a
        // later setResult replaces it.
        setResult(RESULT_OK, new Intent());

        RelativeLayout obj_layout = findViewById(R.id.LayoutFacebookClickShareContainer);
        // The layout's background must be an AnimationDrawable; this cast is outside the try
        // below, so any other background type makes onCreate throw.
        anim = (AnimationDrawable) obj_layout.getBackground();
        // Fade times are in milliseconds: 100 ms fade in and 1000 ms fade out between animation
        // frames.
        anim.setEnterFadeDuration(100);
        anim.setExitFadeDuration(1000);

        FacebookUserId = null;

        // The manager must exist before either callback is registered with it below.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        mImageViewFacebookClickShare = findViewById(R.id.ImageViewFacebookClickShare);
        mTextViewFacebookClickShare  = findViewById(R.id.TextViewFacebookClickShare);
        mButtonFacebookClickShare    = findViewById(R.id.ButtonFacebookClickShare);
        mButtonFacebookClickShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Registered before logInWithReadPermissions is called further down, so the login result
        // has a listener when it comes back through onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        FacebookUserId = loginResult.getAccessToken().getUserId();

                        Log.d(DEBUG_TAG, "ActivityClickShare --> LoginResult onSuccess");
                        Log.d(DEBUG_TAG, "FacebookUserId: " + FacebookUserId);

                        mTextViewFacebookClickShare.setText("Facebook login success");

                        // The server must accept the Facebook user before the share dialog is
                        // opened; LogFacebookUser opens it on success.
                        new LogFacebookUser(FacebookUserId).execute();
                    }

                    @Override
                    public void onCancel() {
                        Log.d(DEBUG_TAG, "ActivityClickShare --> LoginResult onCancel");

                        mTextViewFacebookClickShare.setText("Facebook login canceled");

                        // Sets the same RESULT_OK as onCreate, so a cancelled login looks the same
                        // to the caller as any other exit.
                        Intent returnintent = new Intent();
                        setResult(RESULT_OK, returnintent);

                        finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(DEBUG_TAG, "ActivityClickShare --> LoginResult onError");
                        Log.d(DEBUG_TAG, exception.toString());

                        mTextViewFacebookClickShare.setText("Facebook login error");

                        finish();
                    }
                });

        // Share results are matched by request code 100 for this callback manager, so
        // onActivityResult must keep forwarding every result for them to arrive here.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                result.getPostId();

                Log.d(DEBUG_TAG, "ActivityClickShare --> shareDialog onSuccess");
                Log.d(DEBUG_TAG, result.toString());

                mTextViewFacebookClickShare.setText("Facebook share success");

                // The server is told about the share only after Facebook reports success; a
                // cancelled or failed share ends the screen instead.
                new PayFacebookShareClicks(FacebookUserId).execute();
            }

            @Override
            public void onCancel() {
                Log.d(DEBUG_TAG, "ActivityClickShare --> shareDialog onCancel");

                mTextViewFacebookClickShare.setText("Facebook share canceled");

                finish();
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(DEBUG_TAG, "ActivityClickShare --> shareDialog onError");
                Log.d(DEBUG_TAG, error.toString());

                mTextViewFacebookClickShare.setText("Facebook share error");

                finish();
            }
        }, 100);

        try {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // A token counts only if it exists and has not expired; an expired token leads to a
            // fresh login.
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

            if(!isLoggedIn)
                {
                    Log.d(DEBUG_TAG, "ActivityClickShare --> NOT Logged In");

                    mTextViewFacebookClickShare.setText("Logging into Facebook...");

                    // Opens the login UI asking only for the public profile; the outcome arrives
                    // later in the login callback registered above.
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
                }
                else
                {
                    Log.d(DEBUG_TAG, "ActivityClickShare --> Logged In");

                    mTextViewFacebookClickShare.setText("Logging into Facebook. Success...");

                    // With a valid token, no login screen is shown and the user id comes straight
                    // from the current token.
                    FacebookUserId = accessToken.getUserId();

                    // Both branches lead to the same server call; in this branch it runs without
                    // waiting for any callback.
                    new LogFacebookUser(FacebookUserId).execute();
                }

            // Set on both branches, but LogFacebookUser.onPreExecute hides the image again once
            // the task starts.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_accepted_green);
            mImageViewFacebookClickShare.setImageBitmap(bm);
        }
        catch (Exception e) {
            Log.d(DEBUG_TAG, "Exception Error: " + e.toString());

            finish();
        }

        // Log the hashes of the app's signing keys
        try {
            Log.d(DEBUG_TAG, "ActivityClickShare --> PackageInfo --> Signatures");
            // The package name is written out here, so a different package name ends in
            // NameNotFoundException and only an error log.
            PackageInfo info = getPackageManager().getPackageInfo("com.solrelor.app", PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                // One SHA digest is made per signing certificate, and each is logged as Base64
                // text.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(DEBUG_TAG, "ActivityClickShare --> Keyhash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(DEBUG_TAG, "ActivityClickShare --> onCreate NameNotFoundException: " + e.getMessage());
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(DEBUG_TAG, "ActivityClickShare --> onCreate NoSuchAlgorithmException: " + e.getMessage());
        }
    }

    // A failed step: the user is told and can close the screen
    private void ShowShareError() {
        mTextViewFacebookClickShare.setText("Share Error!");
        mButtonFacebookClickShare.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the shared link by appending the Facebook user id and the stored app user id to the
     * stored ShareUrl. For example, a stored URL "P?a=1" with Facebook id 42 and user id 7 becomes
     * "P?a=1&fbuserid=42&smartid=7". Because each added part starts with "&", the stored URL is
     * expected to already carry a query string.
     */
    private void OpenShareDialog(String FacebookUserId) {
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        String   ShareUrl = null;
        String   ShareDialogMode = null;
        String   mUserId = null;

        ShareUrl = sharedPref.getString("ShareUrl", null);
        ShareDialogMode = sharedPref.getString("ShareDialogMode", null);
        mUserId = sharedPref.getString(getString(R.string.key_userid), null);

        String tempShareUrl = "&fbuserid=" + FacebookUserId;
        tempShareUrl += "&smartid=" + mUserId;

        ShareUrl += tempShareUrl;

        Log.d(DEBUG_TAG, "ActivityClickShare --> OpenShareDialog --> " + ShareUrl);
        Log.d(DEBUG_TAG, "OpenShareDialog --> ShareDialogMode --> " + ShareDialogMode);

        // If the SDK cannot show link content, no dialog and no share callback follow, so the
        // status keeps the "Please wait" text that LogFacebookUser set.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent   linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(ShareUrl))
                .setQuote("Share and Earn")
                .build();

            // The string constant is compared first, so a missing ShareDialogMode does not throw.
            // Any value other than feed, web or native, including null, selects AUTOMATIC.
            if("feed".equals(ShareDialogMode))
                {
                    shareDialog.show(linkContent, ShareDialog.Mode.FEED);
                }
                else if("web".equals(ShareDialogMode))
                {
                    shareDialog.show(linkContent, ShareDialog.Mode.WEB);
                }
                else if("native".equals(ShareDialogMode))
                {
                    shareDialog.show(linkContent, ShareDialog.Mode.NATIVE);
                }
                else
                {
                    shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
                }
            }
        }

    /**
     * Form-encodes every key and value of the JSON object as key=value pairs joined by "&". For
     * example, {"uid":"a b","app_type":1} gives "uid=a+b&app_type=1", because URLEncoder turns
     * spaces into "+". An empty object gives an empty string.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without this forwarding, neither the login callback nor the share callback would ever
        // run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only starts when not already running, so repeated resumes do not restart the animation.
        if(anim != null && !anim.isRunning())
            anim.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(anim != null && anim.isRunning())
            anim.stop();
    }

    /**
     * Reports the Facebook user to the server; a JSON reply with success true is the only path
     * that opens the share dialog.
     */
    public class LogFacebookUser extends AsyncTask<String, Void, String> {

        private String mFacebookUserId;
        /**
         * Stays 0 if the package lookup in the constructor fails, and is sent as 0 in that case.
         */
        private int    mVersionNumber = 0;

        public LogFacebookUser(String ParamFacebookUserId) {
            mFacebookUserId = ParamFacebookUserId;
            Log.d(DEBUG_TAG, "LogFacebookUser --> ParamFacebookUserId: " + mFacebookUserId);

            try {
                PackageInfo pinfo;
                // Runs on the thread that creates the task, which here is the UI thread inside a
                // callback or onCreate.
                pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                mVersionNumber = pinfo.versionCode;
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPreExecute() {
            // Hides the close button while the request runs, so the user has no button to leave
            // during it.
            mImageViewFacebookClickShare.setVisibility(View.GONE);
            mButtonFacebookClickShare.setVisibility(View.GONE);
            mTextViewFacebookClickShare.setText("Please wait a moment...");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                SharedPreferences sharedPref = getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                String mUserId = sharedPref.getString(getString(R.string.key_userid), null);
                    String PageListingId = sharedPref.getString("PageListingId", null);

                // The same values go both into the query string and, below, into the form body.
                String queryParams = "&uid=" + mUserId;
                queryParams += "&vcode=" + mVersionNumber;
                queryParams += "&pageid=" + PageListingId;

                String urlString = "https://api.example/facebook/logfbuser.php?app_type=1&fbuserid=" + mFacebookUserId + queryParams; // URL to call

                Log.d(DEBUG_TAG, "LogFacebookUser --> " + urlString);

                URL url = new URL(urlString);

                // JSONObject.put with a null value removes the key, so ids missing from
                // preferences are left out of the body but appear as "null" in the query string.
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("uid", mUserId);
                postDataParams.put("app_type", 1);
                postDataParams.put("vcode", mVersionNumber);
                postDataParams.put("fbuserid", mFacebookUserId);
                postDataParams.put("pageid", PageListingId);

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Both limits are 15000 ms; exceeding either throws and ends in the catch below.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");

                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.connect();

                // The body must be written and closed before getResponseCode, which sends the
                // request and waits for the reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                // A non-200 code returns plain text, not JSON, so onPostExecute fails to parse it
                // and shows the error state.
                if (responseCode == HttpsURLConnection.HTTP_OK)
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        StringBuffer sb = new StringBuffer("");
                        String line = "";

                        // readLine drops line breaks, so a multi-line reply is joined into one
                        // line; this does not matter for JSON parsing.
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }

                        in.close();
                        return sb.toString();
                    }
                    else
                    {
                        return ("Response Error: " + responseCode);
                    }
            }
            catch (Exception e) {
                // After cancel, AsyncTask delivers the returned string to onCancelled instead of
                // onPostExecute, so the exception message reaches the error path there.
                cancel(true);
                return e.getMessage();
            }
        }

        @Override
        protected void onCancelled(String result) {
            // getMessage can be null, so the log happens only when there is text; the error state
            // is shown either way.
            if (!TextUtils.isEmpty(result)) {
                Log.d(DEBUG_TAG, "LogFacebookUser --> onCancelled");
                Log.d(DEBUG_TAG, result);
            }
            ShowShareError();
        }

        @Override
        protected void onPostExecute(String result) {
            String errorMessage;
            Log.d(DEBUG_TAG, "LogFacebookUser --> onPostExecute");

            try {
                // Expects an object with a boolean "success" and, on failure, a "description"; a
                // missing field or non-JSON text throws and leads to ShowShareError.
                JSONObject jObject = new JSONObject(result);

                Boolean success = jObject.getBoolean("success");
                if (success) {
                    // Uses the id this task was built with, not the activity field, although the
                    // two match when the task is started.
                    OpenShareDialog(mFacebookUserId);
                } else {
                    errorMessage = jObject.getString("description");
                    Log.d(DEBUG_TAG, "LogFacebookUser Error: " + errorMessage);
                    ShowShareError();
                }
            } catch (Exception ex) {
                errorMessage = ex.getMessage();
                Log.d(DEBUG_TAG, "LogFacebookUser onPostExecute --> Exception" + errorMessage);
                ShowShareError();
            }
        }
    }

    /**
     * Reports a completed share to the server along with the stored ClickId; its reply decides
     * whether the screen ends in the success or the error state.
     */
    public class PayFacebookShareClicks extends AsyncTask<String, Void, String> {

        private String mFacebookUserId;
        private int    mVersionNumber = 0;

        public PayFacebookShareClicks(String ParamFacebookUserId) {
            mFacebookUserId = ParamFacebookUserId;

            try {
                PackageInfo pinfo;
                pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                mVersionNumber = pinfo.versionCode;
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPreExecute() {
            mImageViewFacebookClickShare.setVisibility(View.GONE);
            mButtonFacebookClickShare.setVisibility(View.GONE);
            mTextViewFacebookClickShare.setText("...");
            // Replaces the text set just above, so this is the text that shows while the request
            // runs.
            mTextViewFacebookClickShare.setText("Please wait a moment.....");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                SharedPreferences sharedPref = getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                String mUserId = sharedPref.getString(getString(R.string.key_userid), null);
                String PageListingId = sharedPref.getString("PageListingId", null);
                // The only value beyond LogFacebookUser's; it goes into both the query string and
                // the body.
                String ClickId = sharedPref.getString("ClickId", null);

                String queryParams = "&uid=" + mUserId;
                queryParams += "&vcode=" + mVersionNumber;
                queryParams += "&pageid=" + PageListingId;
                queryParams += "&clickid=" + ClickId;

                String urlString = "https://api.example/facebook/fbshareclickprocess.php?app_type=1&fbuserid=" + mFacebookUserId + queryParams; // URL to call

                Log.d(DEBUG_TAG, "PayFacebookShareClicks --> " + urlString);

                URL url = new URL(urlString);

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("uid", mUserId);
                postDataParams.put("app_type", 1);
                postDataParams.put("vcode", mVersionNumber);
                postDataParams.put("fbuserid", mFacebookUserId);
                postDataParams.put("pageid", PageListingId);
                postDataParams.put("clickid", ClickId);

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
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

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK)
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        StringBuffer sb = new StringBuffer("");
                        String line = "";

                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }

                        in.close();
                        return sb.toString();
                    }
                    else
                    {
                        return ("Response Error: " + responseCode);
                    }
            }
            catch (Exception e) {
                // As in LogFacebookUser, cancelling makes the returned message go to onCancelled
                // rather than onPostExecute.
                cancel(true);
                return e.getMessage();
            }
        }

        @Override
        protected void onCancelled(String result) {
            if (!TextUtils.isEmpty(result)) {
                Log.d(DEBUG_TAG, "PayFacebookShareClicks --> onCancelled");
                Log.d(DEBUG_TAG, result);
            }
            ShowShareError();
        }

        /**
         * Silences the lint warning about literal text passed to setText in this method.
         */
        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String result) {
            String    errorMessage;
            Log.d(DEBUG_TAG, "PayFacebookShareClicks --> onPostExecute");

            try {
                JSONObject jObject = new JSONObject(result);

                Boolean success = jObject.getBoolean("success");
                if (success) {
                        // On success the accepted icon and close button come back, and the screen
                        // stays open until the user presses the button.
                        mImageViewFacebookClickShare.setVisibility(View.VISIBLE);
                        mTextViewFacebookClickShare.setText("Facebook link shared.");
                    mButtonFacebookClickShare.setVisibility(View.VISIBLE);
                } else {
                    // The server's "description" is only logged; the user sees the generic "Share
                    // Error!" text.
                    errorMessage = jObject.getString("description");
                    Log.d(DEBUG_TAG, "PayFacebookShareClicks Error: " + errorMessage);

                    ShowShareError();
                }
            } catch (Exception ex) {
                errorMessage = ex.getMessage();
                Log.d(DEBUG_TAG, "PayFacebookShareClicks onPostExecute --> Exception" + errorMessage);
                ShowShareError();
            }
        }
    }

}
