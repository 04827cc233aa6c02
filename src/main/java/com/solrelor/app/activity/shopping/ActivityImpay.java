/*
 * A screen for recharge and bill-payment services. onCreate styles the collapsing toolbar and
 * calls LoadServices, which posts the stored user id, the app version code and a request code to
 * the services endpoint through Volley. The response listener parses the JSON reply on the main
 * thread. A false success flag, or any failure, is written to the txtMessages text view, and
 * failures also raise an alert dialog. Back navigation finishes the activity with a slide-out
 * animation.
 */
package com.solrelor.app.activity.shopping;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityImpay extends AppCompatActivity {

    private final static String DEBUG_TAG = "ImpayTesto";


    /**
     * Set in onCreate before LoadServices runs, because the request queue and the alert builder
     * both need it.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impay);

        mContext = ActivityImpay.this;

        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.CollapsingToolbarImpay);
        collapsingToolbar.setTitle("Recharge and Bills Payment");
        collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);
        collapsingToolbar.setExpandedTitleColor(Color.WHITE);
        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.CollapsingToolbarStyle);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.CollapsingToolbarStyle);

        // Load Impay Services.
        LoadServices();
    }

    @Override
    public void onBackPressed() {

        this.finish();
        // overridePendingTransition must follow finish so that this slide-out replaces the default
        // exit animation.
        this.overridePendingTransition(R.anim.no_animation,R.anim.slide_out_right);

    }

    private void LoadServices(){

        String strURL = AppConfig.URL_IMPAY_SERVICES;

        // A new queue is built on each call. Volley starts its dispatch threads and delivers the
        // listener callbacks on the main thread.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);

        // Clear the messages area.
        TextView txtMessages = findViewById(R.id.txtMessages);
        // Clearing first means that whatever this view shows afterwards comes from this request's
        // outcome.
        txtMessages.setText("");

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, strURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            Log.d(DEBUG_TAG,"LoadServices onResponse");
                            Log.d(DEBUG_TAG, response);

                            // getting json object from response
                            JSONObject jsonObject = new JSONObject(response);
                            // Both keys are read before the check, so a reply without description
                            // throws even when success is true, and the catch below reports it.
                            boolean success = jsonObject.getBoolean("success");
                            String description = jsonObject.getString("description");

                            // A false flag shows only the server's description in the text view,
                            // with no alert.
                            if (!success) {
                                ShowError(description);
                                return;
                            }

                            // Begin Load the services.
                            Log.d(DEBUG_TAG,"LoadServices onResponse OK");

                            // Get the Results JSON array.
                            JSONArray jsonArray = jsonObject.getJSONArray("Results");
                            Log.d(DEBUG_TAG,jsonArray.toString());

                            // The outter array containing many objects with name and categories
                            for (int i =0; i < jsonArray.length(); i++) {
                                JSONObject jsonObjectOutter = jsonArray.getJSONObject(i);

                                // The inner array
                                JSONArray jsonArrayInner = new JSONArray();

                                // has only proves that the keys exist. A categories value that is
                                // not an array still makes getJSONArray throw.
                                if(jsonObjectOutter.has("title") && jsonObjectOutter.has("categories")) {
                                    // The name of the inner array (The service name)
                                    String CategoryTitle = jsonObjectOutter.getString("title");

                                    // The inner array and it contains many objects
                                    jsonArrayInner = jsonObjectOutter.getJSONArray("categories");

                                    // Debugging purposes only.
                                    Log.d(DEBUG_TAG,"CategoryTitle: " + CategoryTitle);
                                    Log.d(DEBUG_TAG,jsonArrayInner.toString());
                                }

                                if (jsonObjectOutter.has("product") && jsonObjectOutter.has("name") && jsonObjectOutter.has("action")) {
                                    String product = jsonObjectOutter.getString("product");
                                    String name = jsonObjectOutter.getString("name");
                                    String action = jsonObjectOutter.getString("action");
                                }
                            }
                        } catch (Exception e) {
                            // An unreadable reply raises an alert with the parser's message and
                            // then puts the raw response text in the message area.
                            ShowAlertDialog("Network Error: onResponse()",e.getMessage());
                            ShowError(response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Indicates an error has occurred.

                ShowAlertDialog("Network Error: onErrorResponse()",volleyError.getMessage());
                // Volley reports failures such as timeouts or error statuses here. The same
                // message goes to both the alert and the text view.
                ShowError(volleyError.getMessage());
            }
        }) {

            /**
             * Passing the request parameters
             */
            @Override
            protected Map<String, String> getParams() {

                // Get the user id from shared preference.
                SharedPreferences pref = getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // Falls back to "0" when no user id is stored, so the parameter is always sent.
                String mUserId = pref.getString(getString(R.string.key_userid),"0");

                // Get the app version.
                int mAppVersion = 0;
                // If the package lookup fails, the version stays 0 and the request still goes out.
                try {
                    android.content.pm.PackageInfo packageInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
                    mAppVersion = packageInfo.versionCode;
                }
                catch(Exception e) {}

                // Volley form-encodes these pairs into the POST body.
                Map<String, String> params = new HashMap<>();

                // Send the parameters.
                params.put("UserId", mUserId);
                params.put("AppVersion", Integer.toString(mAppVersion));
                params.put("RequestCode","services");

                return params;
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Writes into the same text view that LoadServices clears at the start.
     */
    private void ShowError(String message){
        TextView txtMessages = findViewById(R.id.txtMessages);
        txtMessages.setText(message);
    }

    /**
     * The dialog is non-cancelable, so only OK closes it. The empty listener is enough because the
     * positive button dismisses the dialog by itself.
     */
    private void ShowAlertDialog(String szTitle,String szMessage) {
        MaterialAlertDialogBuilder mBuilder = new MaterialAlertDialogBuilder(mContext,R.style.MaterialAlertDialogStyle);
        mBuilder.setTitle(szTitle);
        mBuilder.setMessage(szMessage);
        mBuilder.setCancelable(false).setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
             }
        });

        AlertDialog mAlert = mBuilder.create();
        mAlert.show();
    }
}
