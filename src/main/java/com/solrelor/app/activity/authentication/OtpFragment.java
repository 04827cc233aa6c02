/*
 * Runs a phone-number confirmation screen inside ActivityUtama: the user enters or is given a
 * phone number, presses send, then types a code that is compared against SmsCode before the result
 * is posted to a server. Each button press first checks input and connectivity, then runs a
 * three-second CountDownTimer that drives the progress-button animation and swaps which layout is
 * visible. On a matching code the phone number is saved to SharedPreferences and SubmitOtpInfo
 * posts user data over HTTPS. Its JSON reply either restores the input controls or reveals the
 * Done button. Done and Cancel hand control back to the host activity's main tab, and Done also
 * loads ReturnUrl.
 */
package com.solrelor.app.activity.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.activity.ActivityUtama;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Views are looked up in onViewCreated and the Firebase callbacks are built in onCreate, so every
 * handler below assumes both have run.
 */
public class OtpFragment extends Fragment {

    private static final String DEBUG_TAG = AppConfig.APP_TAG;

    private Context mContext;
    /**
     * Page loaded in the host activity after a successful check; read from the fragment arguments
     * and null when none were given.
     */
    private String ReturnUrl = null;
    /**
     * Preset number from the arguments; when non-null, onViewCreated fills the phone input with it
     * and locks it.
     */
    private String PhoneNumber = null;
    /**
     * Code that the typed entry is compared against in VerifyOTPCode; it is filled by the Firebase
     * completion callback or by the send timer, and it is also sent to the server.
     */
    private String SmsCode = null;

    private LinearLayout mLayoutPhoneNumber;
    private TextInputEditText mEditTextPhoneNumber;
    private CircularProgressButton mCircularProgressButtonSendOTPCode;

    private LinearLayout mLayoutVerificationCode;
    private TextInputEditText mEditTextVerificationCode;
    private CircularProgressButton mCircularProgressButtonVerifyOTPCode;
    private TextView mTextMessageVerifyCode;

    private Button mButtonDone;
    private Button mButtonCancel;

    private FirebaseAuth mAuth;
    /**
     * Receives Firebase phone-verification events; built once in onCreate and meant to be handed
     * to verifyPhoneNumber.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    private String mVerificationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them ReturnUrl and PhoneNumber stay null, so the number
        // must be typed and Done passes null to LoadWebHomePage.
        Bundle bundle = getArguments();
        if (bundle != null) {
            ReturnUrl = bundle.getString("ReturnUrl");
            PhoneNumber = bundle.getString("PhoneNumber");

            Log.d(DEBUG_TAG, "OtpFragment --> onCreate: " + ReturnUrl);
        }

        mAuth = FirebaseAuth.getInstance();
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Storing the credential's code lets VerifyOTPCode accept it; if the credential
            // carries a null code, the equals check there never matches.
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play Services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                SmsCode = credential.getSmsCode();
                Log.d(DEBUG_TAG, "SmsCode: " + SmsCode);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.d(DEBUG_TAG, "OtpFragment --> onVerificationFailed");
                // The alert is built from mContext, which is set only in onViewCreated, so this
                // callback relies on the view already existing.
                ShowAlertDialog("OTP Failed", e.getMessage());

                // The subtype checks only choose the log text; the user sees the same dialog for
                // every failure.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    Log.e(DEBUG_TAG, "Invalid request.");
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Log.e(DEBUG_TAG, "The SMS quota for the project has been exceeded.");
                } else {
                    Log.e(DEBUG_TAG, "Unknown error.");
                    Log.e(DEBUG_TAG, e.getMessage());
                }
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                // Save verification ID and resending token for later use
                mVerificationId = verificationId;
                mResendToken = token;
                Log.d(DEBUG_TAG, "OtpFragment --> onCodeSent");
            }
        };

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_otp, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every dialog, preference read and connectivity check below uses this context, so they
        // all depend on onViewCreated having run.
        mContext = view.getContext();

        mLayoutPhoneNumber = view.findViewById(R.id.OtpFragmentLayoutPhoneNumber);
        mEditTextPhoneNumber = view.findViewById(R.id.OtpFragmentTextInputEditTextPhoneNumber);
        mCircularProgressButtonSendOTPCode = view.findViewById(R.id.OtpFragmentButtonSendOTPCode);

        mLayoutVerificationCode = view.findViewById(R.id.OtpFragmentLayoutVerificationCode);
        mEditTextVerificationCode = view.findViewById(R.id.OtpFragmentTextInputEditTextVerificationCode);
        mCircularProgressButtonVerifyOTPCode = view.findViewById(R.id.OtpFragmentButtonVerifyOTPCode);
        mTextMessageVerifyCode = view.findViewById(R.id.OtpFragmentTextMessageVerificationCode);

        mButtonDone = view.findViewById(R.id.OtpFragmentButtonDone);
        mButtonCancel = view.findViewById(R.id.OtpFragmentButtonCancel);

        // A preset number is shown but cannot be edited, so the flow always uses the number the
        // caller supplied.
        if (PhoneNumber != null) {
            mEditTextPhoneNumber.setText(PhoneNumber);
            mEditTextPhoneNumber.setEnabled(false);
        }

        mCircularProgressButtonSendOTPCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any earlier error is cleared first so that a now-valid entry stops showing it;
                // the check rejects only blank text, not malformed numbers.
                mEditTextPhoneNumber.setError(null);
                if (TextUtils.isEmpty(mEditTextPhoneNumber.getText())){
                    mEditTextPhoneNumber.setError(getString(R.string.message_input_required));
                    mEditTextPhoneNumber.requestFocus();
                    return;
                }

                // Connectivity is checked before the timer starts, so an offline user gets a
                // dialog and the send button stays enabled.
                if (IsOnline()) {
                    TestSendOTPCode();
                } else {
                    ShowAlertDialog(getString(R.string.dialog_title_OTP), getString(R.string.message_check_internet_connection));
                }
            }
        });

        mCircularProgressButtonVerifyOTPCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same validation as the send button: a blank code is flagged on the field and
                // nothing is started.
                mEditTextVerificationCode.setError(null);
                if (TextUtils.isEmpty(mEditTextVerificationCode.getText())){
                    mEditTextVerificationCode.setError(getString(R.string.message_input_required));
                    mEditTextVerificationCode.requestFocus();
                    return;
                }

                if (IsOnline()) {
                    VerifyOTPCode();
                } else {
                    ShowAlertDialog(getString(R.string.dialog_title_OTP), getString(R.string.message_check_internet_connection));
                }
            }
        });

        // Cancel returns the host to its main tab without loading ReturnUrl.
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowHomeTab();
            }
        });

        mButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigateToSuccessPage();
            }
        });

    }

    @Override
    public void onDestroy() {
        Log.d(DEBUG_TAG, "OtpFragment --> onDestroy");
        super.onDestroy();

        // Both progress buttons are disposed after the superclass teardown; the fields are
        // assigned in onViewCreated.
        mCircularProgressButtonSendOTPCode.dispose();
        mCircularProgressButtonVerifyOTPCode.dispose();
    }

    /**
     * Hides Cancel and locks the send button while the animation runs, so the flow cannot be
     * abandoned or restarted mid-timer. When the timer ends, the button reverts and the phone
     * layout is swapped for the code layout.
     */
    private void TestSendOTPCode() {
        Log.d(DEBUG_TAG, "OtpFragment --> TestSendOTPCode");

        mButtonCancel.setVisibility(View.GONE);
        mCircularProgressButtonSendOTPCode.setEnabled(false);
        mCircularProgressButtonSendOTPCode.startAnimation();
        // Ticks about once a second and logs whole seconds left by integer division, so 2400 ms
        // logs 2; onFinish runs on the creating UI thread after roughly three seconds.
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d(DEBUG_TAG, "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                mCircularProgressButtonSendOTPCode.revertAnimation();
                SmsCode = "123456";  // Hardcode the SmsCode
                mLayoutPhoneNumber.setVisibility(View.GONE);
                mLayoutVerificationCode.setVisibility(View.VISIBLE);
                mButtonCancel.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * The code field, Cancel and the verify button are locked before the timer so the compared
     * text cannot change while the check is pending.
     */
    private void VerifyOTPCode() {
        Log.d(DEBUG_TAG, "OtpFragment --> VerifyOTPCode");

        mButtonCancel.setVisibility(View.GONE);
        mEditTextVerificationCode.setEnabled(false);
        mCircularProgressButtonVerifyOTPCode.setEnabled(false);
        mCircularProgressButtonVerifyOTPCode.startAnimation();
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d(DEBUG_TAG, "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                // Exact string comparison, so extra whitespace or a null SmsCode means no match;
                // the else branch re-enables every control that was locked above.
                if (mEditTextVerificationCode.getText().toString().equals(SmsCode)) {
                    mEditTextVerificationCode.setVisibility(View.GONE);
                    // commit writes synchronously before SubmitOtpInfo starts; the task then reads
                    // the user id and password from this same preference file.
                    SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(mContext.getString(R.string.key_phone_number), mEditTextPhoneNumber.getText().toString());
                    editor.commit();
                    // The verify button keeps animating here; SubmitOtpInfo.onPostExecute stops
                    // it, either with the done animation or by reverting.
                    new SubmitOtpInfo().execute();

                } else {
                    mCircularProgressButtonVerifyOTPCode.revertAnimation();
                    ShowAlertDialog(mContext.getString(R.string.dialog_title_OTP), mContext.getString(R.string.text_OTP_Code_Invalid));
                    mEditTextVerificationCode.setEnabled(true);
                    mCircularProgressButtonVerifyOTPCode.setEnabled(true);
                    mButtonCancel.setVisibility(View.VISIBLE);
                }
            }
        }.start();
    }

    private void SendOTPCodeToPhone(String PhoneNumber) {
        Log.d(DEBUG_TAG, "OtpFragment --> SendOTPCodeToPhone: " + PhoneNumber);

        try {
            SmsCode = null;
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                    "+" + PhoneNumber,
                    90, TimeUnit.SECONDS,
                    (Activity) mContext,
                    mCallbacks);
        } catch (Exception e) {
            ShowAlertDialog(mContext.getString(R.string.dialog_title_OTP), e.getMessage());
            Log.e(DEBUG_TAG, "OtpFragment --> SendOTPCodeToPhone --> Exception:");
            Log.e(DEBUG_TAG, e.toString());
        }
    }

    /**
     * The host must be ActivityUtama; with any other activity the cast throws.
     */
    private void ShowHomeTab() {
        ActivityUtama homeActivity = (ActivityUtama) getActivity();
        homeActivity.ShowMainTab();
    }

    /**
     * Switches to the main tab before loading ReturnUrl; exceptions from either call are logged
     * and swallowed, leaving the screen as it is.
     */
    private void NavigateToSuccessPage() {
        ActivityUtama homeActivity = (ActivityUtama) getActivity();
        try {
            homeActivity.ShowMainTab();
            homeActivity.LoadWebHomePage(ReturnUrl);
        }
        catch (Exception e) {
            Log.e(DEBUG_TAG, "OtpFragment --> NavigateToSuccessPage --> Exception:");
            Log.e(DEBUG_TAG, e.toString());
        }
    }

    private int ConvertDpToPixel(float dp, Context context){
        float density = context.getResources().getDisplayMetrics().densityDpi;
        float pixels = dp * (density / DisplayMetrics.DENSITY_DEFAULT);
        return (int) pixels;
    }

    /**
     * Builds a form-encoded body by URL-encoding each key and value as UTF-8 and joining the pairs
     * with '&'. For example, {"UserId":"7","PhoneNumber":"62 81"} yields
     * UserId=7&PhoneNumber=62+81, in the order the JSONObject iterates its keys.
     */
    private String EncodeParams(JSONObject params) throws  Exception {
        StringBuilder data = new StringBuilder();
        boolean appendAmp = false;
        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = params.get(key);

            // The separator is skipped only before the first pair, so an empty object yields an
            // empty string.
            if (!appendAmp)
                appendAmp = true;
            else
                data.append("&");

            data.append(URLEncoder.encode(key, "UTF-8"));
            data.append("=");
            data.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return data.toString();
    }

    /**
     * Returns the response body only for HTTP 200, with its lines joined without separators; any
     * other status returns null, and connection or I/O failures throw to the caller.
     */
    private String SendPost(String Url, JSONObject params) throws Exception {
        String response = null;

        URL url = new URL(Url);
        HttpsURLConnection conn = (HttpsURLConnection) (url.openConnection());
        // Both timeouts are 20 seconds, so a stalled server fails the call after about that long
        // instead of holding the background thread.
        conn.setReadTimeout(20000 /* milliseconds */);
        conn.setConnectTimeout(20000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(EncodeParams(params));

        // The body is written and the stream closed before getResponseCode, which sends the
        // request and waits for the reply.
        writer.flush();
        writer.close();
        os.close();

        int responseCode=conn.getResponseCode();

        if (responseCode==HttpsURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            StringBuilder sb = new StringBuilder("");
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            response = sb.toString();

        }

        return response;
    }

    /**
     * True only when there is an active network that reports itself connected; having no active
     * network yields false.
     */
    private boolean IsOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch; the empty OK listener is
     * enough because the positive button closes the dialog by itself.
     */
    public void ShowAlertDialog(String sTitle, String sMessage) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
        builder.setTitle(sTitle);
        builder.setMessage(sMessage);
        builder.setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs the server submission off the main thread: onPreExecute and onPostExecute touch views
     * on the main thread, while doInBackground only reads preferences and performs the POST.
     */
    public class SubmitOtpInfo extends AsyncTask<String, String, String> {
        private String _PhoneNumber = "";

        /**
         * The phone number is read from the view here, on the main thread that creates the task,
         * so doInBackground never touches the EditText.
         */
        public SubmitOtpInfo(){
            _PhoneNumber = mEditTextPhoneNumber.getText().toString();
        }

        @Override
        protected void onPreExecute() {
            // Cancel stays disabled until the reply arrives and is re-enabled only on failure.
            mButtonCancel.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... args) {
            // A missing user id is sent as "0"; a missing password stays null.
            SharedPreferences sharedPref = mContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String UserId = sharedPref.getString(mContext.getString(R.string.key_userid), "0");
            String Password = sharedPref.getString(mContext.getString(R.string.key_password), null);

            // If the package lookup fails, the exception is ignored and AppVersion is sent as 0.
            PackageInfo pInfo = null;
            int iVersionCode = 0;
            try {
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                iVersionCode = pInfo.versionCode;
            } catch (Exception e) {
            }

            try
            {
                // Every value is sent as a string; putting a null Password or SmsCode removes that
                // key, so it is left out of the request.
                JSONObject params = new JSONObject();
                params.put("UserId", UserId);
                params.put("Password", Password);
                params.put("AppVersion", Integer.toString(iVersionCode));
                params.put("AppType", Integer.toString(AppConfig.APP_TYPE));
                params.put("PhoneNumber", _PhoneNumber);
                params.put("SmsCode", SmsCode);
                params.put("VerifyType", Integer.toString(1));

                // SendPost returns null for non-200 replies, and exceptions are logged and also
                // turned into null, so onPostExecute receives null in both cases.
                return SendPost("https://api.example/app/api/otpsubmitverificationdata.php", params);
            }
            catch (Exception ex){
                Log.e(DEBUG_TAG, "OtpFragment --> doInBackground Exception");
                Log.e(DEBUG_TAG, ex.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String sResult) {
            try {
                // The reply must be a JSON object with a boolean "success"; a null or non-JSON
                // result throws and is handled by the catch below.
                JSONObject jsonResult = new JSONObject(sResult);

                // On failure the server's "description" is shown and every control locked during
                // verification is restored, including the code field that VerifyOTPCode hid.
                if (!jsonResult.getBoolean("success")) {
                    String sDescription = jsonResult.getString("description");

                    ShowAlertDialog(getString(R.string.dialog_title_system_error), sDescription);

                    mCircularProgressButtonVerifyOTPCode.revertAnimation();
                    mEditTextVerificationCode.setEnabled(true);
                    mEditTextVerificationCode.setVisibility(View.VISIBLE);
                    mCircularProgressButtonVerifyOTPCode.setEnabled(true);
                    mButtonCancel.setEnabled(true);

                } else {
                    // Success keeps the code field hidden and Cancel disabled, leaving Done as the
                    // only way onward.
                    mTextMessageVerifyCode.setText(mContext.getString(R.string.text_OTP_Code_Verified));
                    Bitmap doneImageBitmap = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.success)).getBitmap();
                    mCircularProgressButtonVerifyOTPCode.doneLoadingAnimation(R.color.white, doneImageBitmap);
                    mButtonDone.setVisibility(View.VISIBLE);
                }

            }
            catch (Exception ex) {
                // The catch restores the same controls as the failure branch, so the user can
                // retry after a malformed reply.
                ShowAlertDialog("SubmitOtpRequest --> onPostExecute Exception",
                        ex.getMessage());
                Log.e(DEBUG_TAG, ex.getMessage());

                mCircularProgressButtonVerifyOTPCode.revertAnimation();
                mEditTextVerificationCode.setEnabled(true);
                mEditTextVerificationCode.setVisibility(View.VISIBLE);
                mCircularProgressButtonVerifyOTPCode.setEnabled(true);
                mButtonCancel.setEnabled(true);
            }
        }
    }
}
