/*
 * Lists the user's shopping payments. onCreate colors the status bar, blanks the action bar title,
 * binds a FeedListAdapter to feedItems and starts GetShoppingList. That task posts the stored user
 * id to the shopping-list endpoint off the main thread. onPostExecute then turns the JSON reply
 * into one ShoppingData per result and notifies the adapter. Failures are only logged, and nothing
 * is shown to the user.
 */
package com.solrelor.app.activity.shopping;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.shopping.FeedListAdapter;
import com.solrelor.app.shopping.ShoppingData;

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

public class ActivityShoppingList extends AppCompatActivity {

    private final static String DEBUG_TAG = "ShoppingList" + AppConfig.APP_TAG;

    /**
     * Rows that back the list. The list is replaced once in onCreate before the adapter is built,
     * and after that it is only cleared and refilled.
     */
    private List<ShoppingData> feedItems = new ArrayList<>();

    private ListView mListViewShopping;
    private FeedListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(DEBUG_TAG,"ActivityShoppingList --> onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_list);

        Window window = getWindow();

        // setStatusBarColor exists from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed
        // for the window to paint the status bar in that color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatusbar));
        }

        ActionBar mActionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the titles are
        // only blanked when an action bar exists.
        if (mActionBar != null) {
            mActionBar.setTitle("");
            mActionBar.setSubtitle("");
        }

        mListViewShopping = findViewById(R.id.ListViewShopping);

        // Populate dummy data.
        try {
            feedItems = new ArrayList<ShoppingData>();
            ShoppingData ShoppingItem = new ShoppingData();
            ShoppingItem.setShoppingId(1);
            feedItems.add(ShoppingItem);

            // The adapter receives the feedItems list object itself, which onPostExecute later
            // clears and refills before calling notifyDataSetChanged.
            listAdapter = new FeedListAdapter(ActivityShoppingList.this, feedItems);
            mListViewShopping.setAdapter(listAdapter);

            // Clear the dummy data.
            feedItems.clear();

            // Start the code to get the data from the web server.
            new GetShoppingList().execute();

        } catch (Exception e) {
            // A setup failure is only logged. If the throw happens before execute, no fetch is
            // started.
            Log.e(DEBUG_TAG,"ActivityShoppingList --> onCreate --> Exception");
            Log.e(DEBUG_TAG,e.getMessage());
        }
    }

    /**
     * Form-encodes the object: each key and value is URL-encoded as UTF-8, and the key=value pairs
     * are joined with '&'. For example, {"UserId":"a b"} gives UserId=a+b, and an object with no
     * keys gives an empty string.
     */
    private String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key = itr.next();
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
     * A null active network and a network that is not yet connected both count as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    private class GetShoppingList extends AsyncTask<String, Void, String> {

        protected void onPreExecute(){
        }

        /**
         * Runs instead of onPostExecute after doInBackground has called cancel, and receives the
         * text it returned. The isEmpty check skips logging a null or empty message.
         */
        protected void onCancelled(String error){
            if (!TextUtils.isEmpty(error)) {
                Log.d(DEBUG_TAG, error);
            }
        }

        protected String doInBackground(String... arg0) {

            // Get the UserID from SharedPreferences
            SharedPreferences pref = getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // The stored id defaults to null when none has been saved.
            String UserId = pref.getString(getString(R.string.key_userid), null);

            try {
                if (!isOnline()) {
                    String message = getString(R.string.message_check_internet_connection);
                    throw new Exception(message);
                }

                URL url = new URL(AppConfig.URL_SHOPPING_LIST);

                JSONObject postDataParams = new JSONObject();

                // Android's org.json removes a key that is put with a null value, so without a
                // stored id the POST body is empty.
                postDataParams.put("UserId",UserId);

                //Open new connection
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Connect and read each time out after 15 seconds. A timeout throws and goes to
                // the catch path.
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                // getResponseCode sends the written body and waits for the status, which is why
                // the writer is flushed and closed first.
                int responseCode=conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    BufferedReader in=new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line="";
                    // readLine strips line breaks, so the body comes back as one joined string.
                    while((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    return sb.toString();
                } else {
                    String message = "Response Error: " + responseCode;
                    // Cancelling sends a non-200 status to onCancelled, so onPostExecute never
                    // tries to parse this text.
                    cancel(true);
                    return message;
                }
            } catch(Exception e){
                // Every failure, including the offline check above, cancels the task. Only
                // onCancelled sees the message, which may be null.
                cancel(true);
                return e.getMessage();
            }
        }

        protected void onPostExecute(String result){
            try {

                JSONObject jsonObject = new JSONObject(result);

                // getBoolean throws on a missing or non-boolean success key, which sends control
                // to the catch before feedItems is cleared.
                boolean success = jsonObject.getBoolean("success");

                if (success) {

                    // Clear the current shopping list.
                    feedItems.clear();

                    // Load the shopping list from the json array.
                    JSONArray jsonArray = jsonObject.getJSONArray("Results");
                    // Every key read below is required. A missing key or a wrong type throws, ends
                    // the loop and goes to the catch, which logs and shows the rows read so far.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonItem = jsonArray.getJSONObject(i);

                        // Shopping record
                        int ShoppingId = jsonItem.getInt("ShoppingId");
                        // getDouble also accepts a numeric string, for example "12.50" gives 12.5.
                        Double TotalPaid = jsonItem.getDouble("TotalPaid");
                        String MerchantName = jsonItem.getString("MerchantName");
                        String PaymentDate = jsonItem.getString("PaymentDate");
                        String PaymentTimestamp = jsonItem.getString("PaymentTimestamp");
                        String PaymentDateDesc = jsonItem.getString("PaymentDateDesc");
                        String PaymentModeDesc = jsonItem.getString("PaymentModeDesc");
                        String TotalPaidDesc = jsonItem.getString("TotalPaidDesc");
                        String BillNumber = jsonItem.getString("BillNumber");
                        String Description = jsonItem.getString("Description");
                        String ApprovalDescription = jsonItem.getString("ApprovalDescription");
                        String ChildKey = jsonItem.getString("ChildKey");
                        // getInt also accepts a numeric string, and a fractional number is
                        // truncated toward zero, so 2.9 gives 2.
                        int PaymentStatus = jsonItem.getInt("PaymentStatus");
                        String ImageUrl = jsonItem.getString("ImageUrl");

                        String LinkText = jsonItem.getString("LinkText");
                        String ApprovalImageUrl = jsonItem.getString("ApprovalImageUrl");

                        // Populate the shopping data list from the selected shopping ID.
                        ShoppingData ShoppingItem = new ShoppingData();
                        ShoppingItem.setShoppingId(ShoppingId);
                        ShoppingItem.setMerchantName(MerchantName);
                        ShoppingItem.setPaymentMethod(jsonItem.getInt("PaymentMode"));
                        ShoppingItem.setPaymentMethodDescription(PaymentModeDesc);
                        // The double is narrowed to float for storage, so digits beyond float
                        // precision are dropped.
                        ShoppingItem.setTotalPaid(TotalPaid.floatValue());
                        ShoppingItem.setTotalPaidDescription(TotalPaidDesc);
                        ShoppingItem.setPaymentDate(PaymentDate);
                        ShoppingItem.setPaymentDateTimeDescription(PaymentDateDesc);
                        ShoppingItem.setPaymentTimestamp(PaymentTimestamp);
                        ShoppingItem.setBillNumber(BillNumber);
                        ShoppingItem.setPaymentDescription(Description);
                        ShoppingItem.setApprovalDescription(ApprovalDescription);
                        ShoppingItem.setChildKey(ChildKey);
                        ShoppingItem.setPaymentStatus(PaymentStatus);
                        ShoppingItem.setImageUrl(ImageUrl);

                        // Set the link text and approval image url.
                        ShoppingItem.setLinkText(LinkText);
                        ShoppingItem.setApprovalImageUrl(ApprovalImageUrl);

                        // Add to the shopping list.
                        feedItems.add(ShoppingItem);
                    }

                    // Update the list view.
                    listAdapter.notifyDataSetChanged();

                } else {
                    // On a false flag, feedItems and the list view are left as they were, because
                    // the clear only runs on success. The server's description is only logged.
                    String ResultDescription = jsonObject.getString("description");
                    Log.d(DEBUG_TAG,"GetShoppingList --> onPostExecute --> Error");
                    Log.d(DEBUG_TAG,ResultDescription);
                }

            } catch (Exception e) {
                Log.e(DEBUG_TAG,"GetShoppingList --> onPostExecute --> Exception");
                Log.e(DEBUG_TAG,e.getMessage());
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
