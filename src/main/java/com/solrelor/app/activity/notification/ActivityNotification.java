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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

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
                parms.put("UserId", sharedPref.getString(getString(R.string.key_userid), "0"));
                parms.put("AppType", AppConfig.APP_TYPE);
                parms.put("AppVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);

                HttpsURLConnection conn = (HttpsURLConnection) new URL(AppConfig.URL_GET_JSON_NOTIFICATIONS).openConnection();
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(20000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(parms));
                writer.flush();
                writer.close();
                os.close();

                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK)
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = in.readLine();
                    in.close();
                    return line;
                }
                return null;
            }
            catch (Exception e)
            {
                Log.e(DEBUG_TAG, "GetNotification Exception: " + e.getMessage());
                return null;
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
                String idKey = (DataType == AppConfig.NOTIFICATION_TYPE_SHOPPING) ? "shopping_id" : "notification_id";
                for (int i = 0; i < results.length(); i++)
                {
                    JSONObject jsonObj = results.getJSONObject(i);
                    if (jsonObj.optInt(idKey) == NotifyId)
                    {
                        mTextViewTitle.setText(jsonObj.getString("message_title"));
                        mTextViewInfo.setText(jsonObj.getString("notification_date"));
                        mWebView.loadData(jsonObj.getString("message_body"), "text/html", "UTF-8");
                        return;
                    }
                }
                mTextViewInfo.setText("Notification not found.");
            }
            catch (Exception e)
            {
                mTextViewInfo.setText((sJson == null) ? getString(R.string.message_check_internet_connection) : e.getMessage());
            }
        }
    }

    private String encodeParams(JSONObject parms) throws Exception
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = parms.keys();
        while (itr.hasNext())
        {
            String key = itr.next();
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
}
