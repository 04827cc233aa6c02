/*
 * Collects a user name and password and sends them to the login endpoint. Clicking the login
 * button checks that both fields are filled and that a network is active, then starts SubmitLogin.
 * SubmitLogin reads the fields and locks the form on the UI thread, then posts a form-encoded
 * request in the background through SendPost. On success it stores the user's details in shared
 * preferences, marks the session as logged in and asks ActivityUtama to refresh and switch to tab
 * 0. On failure it shows a dialog and unlocks the form.
 */
package com.solrelor.app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.components.SessionManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class LoginFragment extends Fragment {
    private static final String DEBUG_TAG = AppConfig.APP_TAG;

    private TextInputEditText mUsername;
    private TextInputEditText mPassword;
    private MaterialButton mButtonLoginCancel;
    /**
     * Progress button that animates while a request is in flight; it is disposed in onDestroy.
     */
    private CircularProgressButton mLoginFragmentButtonLogin;

    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = view.getContext();

        mLoginFragmentButtonLogin = view.findViewById(R.id.FragmentLoginButtonLogin);
        mButtonLoginCancel = view.findViewById(R.id.FragmentLoginButtonCancelSignIn);
        mUsername = view.findViewById(R.id.FragmentLoginTextInputEditTextUsername);
        mPassword = view.findViewById(R.id.FragmentLoginTextInputEditTextPassword);

        mLoginFragmentButtonLogin.setEnabled(true);
        mLoginFragmentButtonLogin.setVisibility(View.VISIBLE);

        mButtonLoginCancel.setEnabled(true);
        mButtonLoginCancel.setVisibility(View.VISIBLE);

        mLoginFragmentButtonLogin.setOnClickListener(view1 -> {
            // Reset errors.
            mUsername.setError(null);
            mPassword.setError(null);

            // The user name is checked first, so at most one field error is shown and focus moves
            // to the first empty field.
            if (TextUtils.isEmpty(mUsername.getText())) {
                mUsername.setError(getString(R.string.message_required_username));
                mUsername.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(mPassword.getText())) {
                mPassword.setError(getString(R.string.message_required_password));
                mPassword.requestFocus();
                return;
            }

            // Without an active network no request is started, and only the connection dialog is
            // shown.
            if (IsOnline())
                new SubmitLogin().execute();
            else
                ShowAlertDialog(getString(R.string.button_label_login), getString(R.string.message_check_internet_connection));
        });

        // The hosting activity must be an ActivityUtama, because of this cast.
        mButtonLoginCancel.setOnClickListener(v1 -> ((ActivityUtama) getActivity()).ShowMainTab());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try
        {
            // Releases the progress button's animation resources; any exception from this is
            // ignored.
            mLoginFragmentButtonLogin.dispose();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * One-shot login request. Each click creates a new instance, because an AsyncTask can only be
     * executed once.
     */
    public class SubmitLogin extends AsyncTask<String, String, String> {
        private String UserName = "";
        private String UserPassword = "";

        @Override
        protected void onPreExecute() {
            // The field values are captured here on the UI thread, because doInBackground runs on
            // a worker thread and must not read the views.
            UserName = Objects.requireNonNull(mUsername.getText()).toString();
            UserPassword = Objects.requireNonNull(mPassword.getText()).toString();

            // Disables every input while the request runs, so a second submission cannot start;
            // each result path enables them again.
            mUsername.setEnabled(false);
            mPassword.setEnabled(false);
            mButtonLoginCancel.setEnabled(false);
            mLoginFragmentButtonLogin.setEnabled(false);
            mLoginFragmentButtonLogin.setVisibility(View.VISIBLE);
            mLoginFragmentButtonLogin.startAnimation();
        }

        @Override
        protected void onCancelled(String result) {
            if (!TextUtils.isEmpty(result))
            {
                Log.e(DEBUG_TAG, result);
            }
            ShowAlertDialog(getString(R.string.button_label_login), getString(R.string.message_check_internet_connection));
            mUsername.setEnabled(true);
            mPassword.setEnabled(true);
            mButtonLoginCancel.setEnabled(true);
            mButtonLoginCancel.setVisibility(View.VISIBLE);
            mLoginFragmentButtonLogin.setEnabled(true);
            mLoginFragmentButtonLogin.setVisibility(View.VISIBLE);
            mLoginFragmentButtonLogin.revertAnimation();
        }

        @Override
        protected String doInBackground(String... strings) {
            String loginUrl = AppConfig.URL_LOGIN;

            // Stays 0 if the package lookup fails, so the request is still sent.
            int versionCode = 0;
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            }catch (Exception ignored){}

            try{
                // Each value is put as a string; encodeParams then turns the object into a
                // URL-encoded form body, not JSON.
                JSONObject loginParams = new JSONObject();
                loginParams.put("AppVersion", Integer.toString(versionCode));
                loginParams.put("AppType", Integer.toString(AppConfig.APP_TYPE));
                loginParams.put("username", UserName);
                loginParams.put("password", UserPassword);

                return SendPost(loginUrl, loginParams);
            }
            catch (Exception e) {
                // Cancelling here routes the returned exception text to onCancelled, so
                // onPostExecute does not run.
                cancel(true);
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try
            {
                Log.d(DEBUG_TAG, "SubmitLogin --> onPostExecute --> response");
                Log.d(DEBUG_TAG, result);
                JSONObject jobj = new JSONObject(result);
                boolean success = jobj.getBoolean("success");
                if (!success)
                {
                    String message = jobj.getString("description");
                    ShowAlertDialog(getString(R.string.button_label_login), message);
                    mLoginFragmentButtonLogin.setEnabled(true);
                    mLoginFragmentButtonLogin.setVisibility(View.VISIBLE);
                    mLoginFragmentButtonLogin.revertAnimation();
                    mButtonLoginCancel.setEnabled(true);
                    mButtonLoginCancel.setVisibility(View.VISIBLE);
                    mUsername.setEnabled(true);
                    mPassword.setEnabled(true);
                    return;
                }

                JSONObject userInfo = jobj.getJSONObject("user");
                String uemail = userInfo.getString("email");
                String uname = userInfo.getString("uname");
                int userid = userInfo.getInt("id");

                SharedPreferences sharedPref = mContext.getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // The id is stored as a string, like the other values, under resource-defined keys
                // in the same preference file that HomeFragment reads.
                editor.putString(getString(R.string.key_userid), Integer.toString(userid));
                editor.putString(getString(R.string.key_username), uname);
                editor.putString(getString(R.string.key_password), Objects.requireNonNull(mPassword.getText()).toString());
                editor.putString(getString(R.string.key_email), uemail);
                // commit writes synchronously, so the values are saved before the session flag is
                // set and the activity refreshes its UI.
                editor.commit();

                SessionManager mSession = new SessionManager(mContext.getApplicationContext());
                mSession.setLogin(true);

                UpdateUIState();
            }
            catch (Exception e)
            {
                ShowAlertDialog("Login Exception", e.getMessage());
                Log.e(DEBUG_TAG, e.getMessage());
                mLoginFragmentButtonLogin.setEnabled(true);
                mLoginFragmentButtonLogin.setVisibility(View.VISIBLE);
                mLoginFragmentButtonLogin.revertAnimation();
                mButtonLoginCancel.setEnabled(true);
                mButtonLoginCancel.setVisibility(View.VISIBLE);
                mUsername.setEnabled(true);
                mPassword.setEnabled(true);
            }

        }
    }

    /**
     * Asks the activity to refresh its login-dependent UI and then selects navigation tab 0.
     */
    private void UpdateUIState()
    {
        ActivityUtama mActivity = ((ActivityUtama) getActivity());
        mActivity.UpdateUIState();
        mActivity.ChangeNavigationTab(0);
    }

    /**
     * Joins the object's keys and values as key=value pairs separated by "&", each part
     * URL-encoded in UTF-8. For example, username "a b" and password "x&y" give
     * username=a+b&password=x%26y. The pair order follows params.keys(), and an empty object gives
     * an empty string.
     */
    private String encodeParams(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> iter = params.keys();
        while (iter.hasNext())
        {
            String key = iter.next();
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

    /**
     * Sends the params as a POST body and returns the full response text, or null for any status
     * other than 200. The URL must use https, because of the HttpsURLConnection cast. Connect and
     * read each time out after 20 seconds.
     */
    private String SendPost(String jsonUrl, JSONObject param) throws Exception
    {
        URL url = new URL(jsonUrl);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setReadTimeout(20000);
        conn.setConnectTimeout(20000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        // The body must be written and the stream closed before getResponseCode, which sends the
        // request and waits for the status.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(encodeParams(param));
        writer.flush();
        writer.close();
        os.close();

        // Check if connection is made and the HTTP status code is OK
        if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK)
        {
            BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb1 = new StringBuilder("");
            String inputLine;
            // Lines are joined without separators, so the JSON text loses its line breaks, which
            // does not affect parsing.
            while ((inputLine = in.readLine()) != null){
                sb1.append(inputLine);
            }
            in.close();

            return sb1.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as offline
     * here.
     */
    private boolean IsOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Shows a modal dialog with a single OK button that only dismisses it, because the dialog
     * cannot be cancelled by back or an outside tap. Any exception while building or showing it is
     * swallowed.
     */
    public void ShowAlertDialog(String title, String msg)
    {
        try
        {
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(msg);
            alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.text_ok),
                    (dialog, id) -> {

                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        catch (Exception e)
        {

        }
    }
}
