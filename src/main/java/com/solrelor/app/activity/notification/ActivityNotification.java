/*
 * Fetches the member's notification list on a background task and shows the one record whose id
 * matches the "NotifyId" extra: its title, its date and an HTML body in a WebView. onCreate reads
 * the extras and shows a wait message. onPostExecute, on the main thread, picks the id field from
 * "DataType", scans the results and writes the outcome into the views. A server error shows the
 * server's description, and any parse failure shows the raw response.
 */
package com.solrelor.app.activity.notification;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.utility.Connection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one notification: the list from URL_GET_JSON_NOTIFICATIONS is fetched and the record that the
 * "NotifyId" extra names is shown: its shopping_id for a shopping "DataType", else its notification_id.
 */
public class ActivityNotification extends AppCompatActivity
{
    private static final String DEBUG_TAG = AppConfig.APP_TAG + "Notify";

    private TextView mTextViewTitle;
    private TextView mTextViewInfo;
    private WebView mWebView;

    /**
     * Set from the intent before the task starts and read in onPostExecute; the 0 default stays
     * when the extra is missing.
     */
    private int NotifyId = 0;
    private int DataType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setLogo(R.drawable.logosmartcv);
        setSupportActionBar(toolbar);

        mTextViewTitle = findViewById(R.id.TextViewTitle);
        mTextViewInfo = findViewById(R.id.TextViewInfo);
        mWebView = findViewById(R.id.WebViewNotification);
        Button mButtonBack = findViewById(R.id.ButtonBack);

        mButtonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        NotifyId = getIntent().getIntExtra("NotifyId", 0);
        DataType = getIntent().getIntExtra("DataType", AppConfig.NOTIFICATION_TYPE_NORMAL);
        Log.d(DEBUG_TAG, "NotifyId: " + NotifyId + ", DataType: " + DataType);

        mTextViewInfo.setText(getString(R.string.message_please_wait));
        new GetNotification().execute();
    }

    public class GetNotification extends AsyncTask<String, Void, String>
    {
        protected String doInBackground(String... args)
        {
            try
            {
                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

                JSONObject parms = new JSONObject();
                // Falls back to "0" when no user id has been stored.
                parms.put("UserId", sharedPref.getString(getString(R.string.key_userid), "0"));
                parms.put("AppType", AppConfig.APP_TYPE);
                // The integer version code of the installed package.
                parms.put("AppVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);

                return Connection.SendPost(AppConfig.URL_GET_JSON_NOTIFICATIONS, parms);
            }
            catch (Exception e)
            {
                // This error text is not JSON, so the parse in onPostExecute fails and its catch
                // shows the string.
                return "Exception: " + e.getMessage();
            }
        }

        protected void onPostExecute(String sJson)
        {
            try
            {
                JSONObject jsonAll = new JSONObject(sJson);
                if (!jsonAll.getBoolean("success"))
                {
                    mTextViewInfo.setText(jsonAll.getString("description"));
                    return;
                }
                JSONArray results = jsonAll.getJSONArray("Results");
                // Example: DataType 2 compares each record's shopping_id with NotifyId, while
                // DataType 1, 3 or 4 compares notification_id.
                String idKey = (DataType == AppConfig.NOTIFICATION_TYPE_SHOPPING) ? "shopping_id" : "notification_id";
                for (int i = 0; i < results.length(); i++)
                {
                    JSONObject jsonObj = results.getJSONObject(i);
                    // optInt yields 0 for a missing or non-numeric id, so such records match only
                    // when NotifyId is 0; the first match wins.
                    if (jsonObj.optInt(idKey) == NotifyId)
                    {
                        mTextViewTitle.setText(jsonObj.getString("message_title"));
                        mTextViewInfo.setText(jsonObj.getString("notification_date"));
                        // The body is rendered as HTML with no base URL, so relative links and
                        // images in it have nothing to resolve against.
                        mWebView.loadDataWithBaseURL(null, jsonObj.getString("message_body"), "text/html", "UTF-8", null);
                        return;
                    }
                }
                mTextViewInfo.setText("Notification not found.");
            }
            catch (Exception e)
            {
                // Covers the "Exception:" strings, non-JSON replies and missing keys such as
                // "Results" or "message_title" by showing the raw text.
                mTextViewInfo.setText(sJson);
            }
        }
    }
}
