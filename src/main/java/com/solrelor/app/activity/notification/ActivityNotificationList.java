/*
 * Fetches the user's notification list from a web service and shows it in a scrolling list,
 * opening a detail screen when a row is tapped. onCreate wires the list to the shared myList,
 * shows a spinner, then starts GetNotifications. Its background step reads the stored user id,
 * posts it with the app type and version through SendPost, and returns the raw reply text.
 * onPostExecute parses that JSON into NotificationsList rows, while failures and offline
 * cancellation end in an alert dialog. Both end paths hide the spinner.
 */
package com.solrelor.app.activity.notification;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.components.ClickListener;
import com.solrelor.app.components.RecyclerTouchListener;
import com.solrelor.app.service.notification.NotificationsList;
import com.solrelor.app.service.notification.NotificationsListAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityNotificationList extends AppCompatActivity{
    private static final String DEBUG_TAG = AppConfig.APP_TAG;
    private RecyclerView recyclerView;
    /**
     * Shared by the adapter, the tap handler and the background task: the adapter reads it,
     * GetNotifications empties and refills it, and taps index into it by position.
     */
    private List<NotificationsList> myList = new ArrayList<>();
    private NotificationsListAdapter mListAdapter;
    private ProgressDialog pbarDialog;
    private TextView mTextViewMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_list);
        mListAdapter = new NotificationsListAdapter(myList);
        recyclerView = findViewById(R.id.NotificationsListRecyclerView);
        mTextViewMessages = findViewById(R.id.NotificationsListTextView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mListAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this,
                recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The row's position maps straight into myList, so the list must match what the
                // adapter is showing. The id travels to the detail screen under the "NotifyId"
                // extra.
                int NotifyId = myList.get(position).getNotifyId();
                Bundle bundle = new Bundle();
                bundle.putInt("NotifyId", NotifyId);
                Intent intent=new Intent(ActivityNotificationList.this, com.solrelor.app.activity.notification.ActivityNotification.class);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));


        // The spinner is shown before the task starts and is hidden only in onPostExecute or
        // onCancelled, so every task path must reach one of them.
        pbarDialog = new ProgressDialog(this);
        pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mTextViewMessages.setText("");
        pbarDialog.setMessage("Loading...");
        pbarDialog.show();

        GetNotifications getnotifications = new GetNotifications();
        getnotifications.execute();
    }

    /**
     * Returns true only when an active network exists and reports itself connected; no active
     * network gives null and so false.
     */
    private boolean IsOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; only the OK button, whose handler
     * does nothing beyond the default dismiss, closes it.
     */
    public void ShowAlertDialog(String title, String message) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ActivityNotificationList.this, R.style.MaterialAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false)
                .setPositiveButton(this.getString(R.string.text_ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a form-urlencoded body from every key of the JSON object, joining pairs with "&" and
     * encoding both sides as UTF-8. For example {"UserId":"42","AppVersion":7} becomes
     * "UserId=42&AppVersion=7", in the object's key iteration order. Spaces become "+".
     */
    private String encodeParams(JSONObject parms) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator itr = parms.keys();
        while(itr.hasNext()){
            String key= (String)itr.next();
            Object value = parms.get(key);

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
     * Posts the encoded form to the URL with 20-second connect and read timeouts. On HTTP 200 it
     * returns the body with line breaks dropped, so "{\"a\":\n1}" comes back as "{\"a\":1}". Any
     * other status returns null, and network errors propagate to the caller.
     */
    private String SendPost(String serviceURL, JSONObject parms) throws Exception {
        HttpsURLConnection urlConnection = null;
        urlConnection = (HttpsURLConnection) new URL(serviceURL).openConnection();
        urlConnection.setReadTimeout(20000);
        urlConnection.setConnectTimeout(20000);
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        // The whole body must be written and the stream closed before getResponseCode, which sends
        // the request and waits for the reply.
        OutputStream os = urlConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(encodeParams(parms));
        writer.flush();
        writer.close();
        os.close();
        int responseCode = urlConnection.getResponseCode();
        if (responseCode == HttpsURLConnection.HTTP_OK) {
            BufferedReader httpResponseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuffer resultSb = new StringBuffer("");
            String inputLine;
            while ((inputLine = httpResponseReader.readLine()) != null) {
                resultSb.append(inputLine);
            }
            httpResponseReader.close();
            return resultSb.toString();
        } else {
            return null;
        }
    }

    /**
     * Runs the request off the main thread and updates the views in onPostExecute or onCancelled,
     * which run on the main thread.
     */
    public class GetNotifications extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            String responseMessage = null;
            String ServiceURL = AppConfig.URL_GET_JSON_NOTIFICATIONS;
            // The list is emptied here and refilled only in onPostExecute. The adapter is notified
            // after the refill.
            myList.clear();
            try {
                if (!IsOnline()) {
                    responseMessage = getString(R.string.message_check_internet_connection);
                    // Once cancelled, AsyncTask passes this method's return value to onCancelled
                    // instead of onPostExecute. When a later step throws, the catch returns this
                    // connection message for that dialog.
                    cancel(true);
                }
                String message = null;
                String UserId = "0";
                String imei = null;
                SharedPreferences sharedPref = ActivityNotificationList.this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // Falls back to "0" when no user id has been stored.
                UserId = sharedPref.getString(getString(R.string.key_userid), "0");
                imei = sharedPref.getString(getString(R.string.key_phone_imei), null);

                // Stays 0 if the package lookup fails; the request is still sent.
                int versionCode = 0;
                try{
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionCode = packageInfo.versionCode;
                }
                catch(Exception ignore) {
                }

                JSONObject parms = new JSONObject();
                parms.put("UserId", UserId);
                parms.put("AppType", AppConfig.APP_TYPE);
                parms.put("AppVersion", versionCode);

                message = SendPost(ServiceURL,parms);
                return message ;
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "ActivityNotificationList --> GetNotifications Exception");
                Log.e(DEBUG_TAG, ex.toString());
                // This is null unless the offline check set it, so an online failure reaches
                // onPostExecute with null.
                return responseMessage;
            }
        }

        @Override
        protected void onPostExecute(String sJson) {
            try {
                // A null reply from a non-200 status or a caught error makes parsing throw. The
                // catch then shows the generic message.
                JSONObject jsonAll = new JSONObject(sJson);
                boolean success = jsonAll.getBoolean("success");
                pbarDialog.hide();
                if (success) {
                    JSONArray jsonArrayPayLoad = jsonAll.getJSONArray("Results");
                    String dbgMessage = "Notifications --> length" + jsonArrayPayLoad.length();
                    Log.d(DEBUG_TAG,dbgMessage);

                    // An empty "Results" array yields one placeholder row that has only a title.
                    // Tapping it still opens the detail screen with whatever id that row holds.
                    if (jsonArrayPayLoad.length() > 0) {
                        for (int i = 0; i < jsonArrayPayLoad.length(); i++) {
                            JSONObject jsonObj = jsonArrayPayLoad.getJSONObject(i);
                            String childKey = jsonObj.getString("database_key");
                            String title = jsonObj.getString("message_title");
                            String ndate = jsonObj.getString("notification_date");
                            NotificationsList obj = new NotificationsList();
                            obj.setChildKey(childKey);
                            obj.setNotifyId(jsonObj.getInt("notification_id"));
                            obj.setTitle(title);
                            obj.setCreatedDate(ndate);
                            myList.add(obj);
                        }
                    } else {
                        NotificationsList obj = new NotificationsList();
                        obj.setTitle("No notifications found");
                        myList.add(obj);
                    }

                    mListAdapter.notifyDataSetChanged();
                }
                else {
                    // A false "success" is turned into an exception so it shares the catch's alert
                    // path. The alert then shows this exception's message.
                    String strDescription = jsonAll.getString("description");
                    throw new Exception("System error has occured.");
                }
            } catch (Exception ex) {
                pbarDialog.hide();
                // A null reply shows the fixed text. Otherwise the alert shows the exception's own
                // message, such as a JSON key error or the one thrown above.
                ShowAlertDialog("Notification List", (sJson == null) ? "System error has occured." : ex.getMessage());
            }
        }

        @Override
        protected void onCancelled(String message) {
            pbarDialog.hide();
            // An empty or null message hides the spinner without showing a dialog.
            if(!TextUtils.isEmpty(message)) {
                ShowAlertDialog("Notification List", message);
            }
        }
    }
}
