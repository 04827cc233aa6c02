/*
 * Shows a read-only summary of a newly registered member. The activity takes an auth user id from
 * its launch extras, posts it to the member-data endpoint in the background, and fills its text
 * views from the JSON reply. onCreate shows the spinner dialog and starts SendPostRequest.
 * doInBackground does the network call, then onPostExecute or onCancelled runs on the main thread
 * to hide the dialog and either fill the views or show an alert. The close button finishes the
 * activity.
 */
package com.solrelor.app.activity.personal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.hbb20.CountryCodePicker;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ActivityRegisterMemberSummary extends AppCompatActivity implements View.OnClickListener {

    private TextView mTextViewFullname,mTextViewEmailAddress,mTextViewPhoneNumber;
    private TextView mTextViewUsername, mTextViewSponsorID,mTextViewCountryCode;
    private CountryCodePicker mCountryCodePickerRegister;

    private final static String DEBUG_TAG = "RegisterMemberSumTesto";
    /**
     * Member id sent to the server. It stays 0 when no extras arrive, and getInt also gives 0 when
     * the extras lack the NewAuthUserId key, in which case 0 is still posted.
     */
    private int mNewAuthUserId = 0;

    /**
     * Spinner shown during the lookup. onPostExecute hides it on every branch, and onCancelled
     * hides it otherwise.
     */
    private ProgressDialog pbarDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_member_summary);

        mTextViewFullname = findViewById(R.id.Fullname);
        mTextViewEmailAddress = findViewById(R.id.EmailAddress);
        mTextViewPhoneNumber = findViewById(R.id.PhoneNumber);
        mTextViewUsername = findViewById(R.id.Username);
        mTextViewSponsorID = findViewById(R.id.SponsorID);
        mCountryCodePickerRegister = findViewById(R.id.CountryCodePickerRegister);
        mTextViewCountryCode = findViewById(R.id.TextViewCountryCode);

        Button mButtonClose = findViewById(R.id.ButtonClose);
        mButtonClose.setOnClickListener(this);

        pbarDialog = new ProgressDialog(this);
        pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Without extras no request is made, so the views keep their layout defaults and only a
        // debug line is logged.
        Bundle bundleExtras = getIntent().getExtras();
        if (bundleExtras != null) {
            mNewAuthUserId = bundleExtras.getInt("NewAuthUserId",0);

            // Setup the progress bar.
            pbarDialog.setMessage("Loading...");
            pbarDialog.show();

            // The result comes back through onPostExecute, or through onCancelled when
            // doInBackground has called cancel.
            new SendPostRequest().execute();
        } else {
            Log.d(DEBUG_TAG,"bundleExtras --> NULL");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ButtonClose:
                ActivityRegisterMemberSummary.this.finish();
                break;
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, so both a missing network and
     * one that is not yet connected count as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * The alert is non-cancelable, so back presses and outside touches don't close it. The OK
     * listener is empty because the positive button dismisses the dialog by itself.
     */
    public void ShowAlertDialog(String title, String messages){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(messages);
        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The string result is one of three things: the raw response body, a "Response Error: <code>"
     * text for a non-200 status, or an "Exception: ..." text after the task has cancelled itself.
     */
    public class SendPostRequest extends AsyncTask<String, Void, String> {

        protected void onPreExecute(){
        }

        /**
         * AsyncTask calls this instead of onPostExecute once cancel has been called, and passes in
         * the text that doInBackground returned.
         */
        protected void onCancelled(String error){
            Log.d(DEBUG_TAG,"SendPostRequest --> onCancelled");
            pbarDialog.hide();

            if (error != null) {
                Log.d(DEBUG_TAG, error);
                ShowAlertDialog("Exception Error",error);
            }
        }

        protected String doInBackground(String... arg0) {

            try {
                if (!isOnline()) {
                    throw new Exception("Please check your internet connection.");
                }

                URL url = new URL(AppConfig.URL_GET_MEMBER_DATA_JSON);

                JSONObject postDataParams = new JSONObject();

                // getPostDataString form-encodes this, so an id of 42 becomes the body
                // NewAuthUserId=42.
                postDataParams.put("NewAuthUserId",mNewAuthUserId);

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Connect and read each give up after 15 seconds. A timeout throws and ends in the
                // catch below.
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body must be fully written and closed before getResponseCode, which sends
                // the request and waits for the status.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode=conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    BufferedReader in=new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line="";

                    // readLine drops line breaks, so a multi-line body is joined into one string.
                    while((line = in.readLine()) != null) {
                        sb.append(line);
                    }

                    in.close();
                    return sb.toString();

                } else {
                    conn.disconnect();
                    // This path does not cancel the task, so the text reaches onPostExecute.
                    return "Response Error: " + responseCode;
                }
            }
            catch(Exception e){
                // The task is cancelled, so onCancelled shows this text. The "Response Error" text
                // is not JSON, so parsing in onPostExecute throws and the user sees the parse error
                // in the "Exception Error" dialog.
                cancel(true);
                return "Exception: " + e.getMessage();
            }
        }

        protected void onPostExecute(String result) {
            String message = "";
            try {
                JSONObject jsonObject = new JSONObject(result);

                // getBoolean throws when success is missing or is not a boolean, which leads to
                // the catch and its Exception Error alert.
                boolean success = jsonObject.getBoolean("success");

                if (success) {

                    JSONObject jsonObjectCollections = jsonObject.getJSONObject("collections");

                    // Profile
                    String Fullname = jsonObjectCollections.getString("fullname");
                    String EmailAddress = jsonObjectCollections.getString("email");
                    String PhoneNumber = jsonObjectCollections.getString("phone");
                    String HandPhoneNumber = jsonObjectCollections.getString("handphone");
                    String Username = jsonObjectCollections.getString("uname");
                    String SponsorID = jsonObjectCollections.getString("upline_username");
                    // The country picker below turns this code into a country name, and the label
                    // is built as that name followed by the code in parentheses.
                    String CountryCodeApi = jsonObjectCollections.getString("country_code");

                    // Update the country code picker.
                    mCountryCodePickerRegister.setDefaultCountryUsingNameCode(CountryCodeApi);
                    // Get the associated country name with the code.
                    String CountryName = mCountryCodePickerRegister.getDefaultCountryName();
                    // The country name with code.
                    String CountryNameWithCode = CountryName + " (" + CountryCodeApi + ")";
                    // For debugging purposes.
                    Log.d(DEBUG_TAG,"CountryCode --> " + CountryCodeApi);
                    Log.d(DEBUG_TAG,"CountryName --> " + CountryName);

                    // Fix the phone number display.
                    if (TextUtils.isEmpty(PhoneNumber)) {
                        // To remove comma.
                        PhoneNumber = HandPhoneNumber;
                    } else { // The phone number is not empty.
                        // When the phone is non-empty, the handphone is appended after a comma
                        // only if it is present. For example, "0312" and "0123" give "0312,0123",
                        // while "0312" and "" stay "0312".
                        if (!TextUtils.isEmpty(HandPhoneNumber)) {
                            PhoneNumber += "," + HandPhoneNumber;
                        }
                    }

                    mTextViewFullname.setText(Fullname);
                    mTextViewEmailAddress.setText(EmailAddress);
                    mTextViewPhoneNumber.setText(PhoneNumber);
                    mTextViewUsername.setText(Username);
                    mTextViewSponsorID.setText(SponsorID);
                    mTextViewCountryCode.setText(CountryNameWithCode);

                    pbarDialog.hide();

                } else {
                    pbarDialog.hide();

                    // The server's description is shown as is. A missing description throws and
                    // shows the exception alert instead.
                    message = jsonObject.getString("description");
                    ShowAlertDialog("Message From Server",message);
                }
            } catch (Exception e) {
                pbarDialog.hide();
                // Covers missing keys and wrong types anywhere in the reply. The message shown is
                // the org.json error text.
                ShowAlertDialog("Exception Error",e.getMessage());
            }
        }
    }

    /**
     * Builds a form-encoded body from each key that keys() returns, joined with '&'. Every key and
     * value is URL-encoded as UTF-8, so {"a":"x y"} becomes a=x+y. An object with no keys gives an
     * empty string.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key = itr.next();
            Object value = params.get(key);

            // The first flag puts '&' only between pairs, never before the first one.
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
}
