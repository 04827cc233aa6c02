/*
 * Uploads base64 file data to a server as a form-encoded HTTPS POST on a background thread and
 * reports the outcome with toasts. doInBackground gathers the stored user id, app version code and
 * type, the constructor's file fields and every key of the JSON string mStrParam, then SendPost
 * writes them through encodeParams. The response body, null, or an "Exception: " message becomes
 * the result. onPostExecute reads that result as JSON, and onCancelled takes its place if the task
 * is cancelled.
 */
package com.solrelor.app.webview;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.components.toasty.Toasty;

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

class UploadImageAsync extends AsyncTask<String, Void, String> {
    private static final String DEBUG_TAG = AppConfig.APP_TAG;
    Context mContext;
    String mUploadUrl = null;
    String mBase64Data = null;
    String mFileParam = null;
    String mStrParam = null;
    String mExtension = null;

    /**
     * Only stores its arguments; nothing is read or sent until the task is executed.
     */
    public UploadImageAsync(
            Context context,
            String Url,
            String Base64Data,
            String Extension,
            String FileParam,
            String StrParam)
    {
        Log.d (DEBUG_TAG, "UploadImageAsync --> constructor");
        mContext = context;
        mUploadUrl = Url;
        mBase64Data = Base64Data;
        mFileParam = FileParam;
        mStrParam = StrParam;
        mExtension = Extension;
    }

    /**
     * Shows a non-cancelable dialog whose single OK button only closes it; any failure while
     * building or showing it is silently ignored.
     */
    private void ShowAlertDialog (final String title, final String description) {
        try
        {
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);

            alertDialogBuilder.setTitle(title);

            // set dialog message
            alertDialogBuilder
                    .setMessage(description)
                    .setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // just dismisses the dialog
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
        catch (Exception ex) {}
    }

    /**
     * Joins every key of params into an application/x-www-form-urlencoded body, UTF-8 encoding
     * each key and value, e.g. {"a b":"x&y"} becomes "a+b=x%26y". Values are turned to text with
     * toString, and an empty object gives an empty string.
     */
    private String encodeParams(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator itr = params.keys();
        while(itr.hasNext()){
            String key= (String) itr.next();
            Object value = params.get(key);
            // Puts "&" before every pair except the first, so the body never starts or ends with a
            // separator.
            if (first) first = false;else result.append("&");
            result.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    private String SendPost(String url, JSONObject postParams)throws Exception{
        URL obj = new URL(url);
        // The cast needs an https URL; any other scheme throws ClassCastException, which
        // doInBackground catches.
        HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
        conn.setReadTimeout(20000 /*milliseconds*/);
        conn.setConnectTimeout(20000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // The body must be fully written and the stream closed before getResponseCode, which
        // completes the request.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(encodeParams(postParams));
        writer.flush();
        writer.close();
        os.close();
        int responseCode=conn.getResponseCode();
        // Only status 200 yields a body, read line by line and joined without line breaks; any
        // other status returns null.
        if (responseCode == HttpsURLConnection.HTTP_OK) {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            while((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            return sb.toString();
        } else {
            return null;
        }
    }

    @Override
    protected void onCancelled(String error) {
        Log.d (DEBUG_TAG, "UploadImageAsync --> onCancelled");
        if (!TextUtils.isEmpty(error)) {
            Toasty.error(mContext, error).show();
            Log.e(DEBUG_TAG, error);
            ShowAlertDialog("onCancelled", error);
        } else {
            Toasty.error(mContext, "Upload process has been cancelled.").show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d (DEBUG_TAG, "UploadImageAsync --> doInBackground");
        try {
            // Falls back to "0" when no user id has been saved.
            String UserId = mContext.getSharedPreferences(
                    mContext.getString(R.string.preference_file_key),
                    Context.MODE_PRIVATE).getString(mContext.getString(R.string.key_userid), "0");
            int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;

            JSONObject postDataParams = new JSONObject();
            postDataParams.put("UserId", UserId);
            postDataParams.put("AppVersion", Integer.toString(versionCode));
            postDataParams.put("AppType", Integer.toString(AppConfig.APP_TYPE));
            postDataParams.put("FileParam", mFileParam);
            postDataParams.put("Extension", mExtension);
            Log.d (DEBUG_TAG, "UploadImageAsync --> doInBackground --> mExtension --> "+mExtension);
            postDataParams.put("Base64Data", mBase64Data);

            // mStrParam must hold a JSON object; null or invalid text throws and ends in the catch
            // below. Its keys are added last, so a key such as "UserId" replaces the value set
            // above.
            JSONObject jsonParam = new JSONObject(mStrParam);
            Iterator itr = jsonParam.keys();
            String key = "";
            while( itr.hasNext() ){
                key = (String)itr.next();
                postDataParams.put(key, jsonParam.get(key));
            }

            return SendPost(mUploadUrl, postDataParams);
        }
        catch (Exception ex) {
            Log.e (DEBUG_TAG, "UploadImageAsync --> doInBackground --> Exception:");
            Log.e (DEBUG_TAG, ex.toString());
            // Errors come back as plain text, not JSON, so onPostExecute fails to parse them and
            // reports the parse error instead.
            return "Exception: " + ex.getMessage();
        }
    }

    @Override
    protected void onPostExecute (String result) {
        Log.d (DEBUG_TAG, "UploadImageAsync --> onPostExecute");
        try {
            // Expects an object with boolean "success" and string "description"; a null or
            // non-JSON result, or a missing key, throws and is shown as an error toast.
            JSONObject jsonObj = new JSONObject(result);
            boolean success = jsonObj.getBoolean("success");
            String description = jsonObj.getString("description");

            if (!success) {
                Toasty.error(mContext, description).show();
            } else {
                Toasty.success(mContext, "File has been uploaded.").show();
            }
        }
        catch (Exception ex) {
            Log.e (DEBUG_TAG, "UploadImageAsync --> onPostExecute --> Exception:");
            Log.e (DEBUG_TAG, ex.toString());
            Toasty.error(mContext, ex.getMessage()).show();
        }
    }
}
