package com.solrelor.app.activity.personal;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

/**
 * Activates a member card: POSTs UserId, Password and CardNumber to URL_ACTIVATE_CARD and shows
 * the server's description.
 */
public class ActivityActivateCard extends AppCompatActivity
{
    private EditText mEditTextCardNumber;
    private Button mButtonActivate;
    private TextView mTextViewMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_card);

        mEditTextCardNumber = findViewById(R.id.EditTextCardNumber);
        mButtonActivate = findViewById(R.id.ButtonActivateCard);
        mTextViewMessage = findViewById(R.id.TextViewActivateCardMessage);

        mButtonActivate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mButtonActivate.setEnabled(false);
                mTextViewMessage.setText(getString(R.string.message_please_wait));
                new SendPostRequest().execute(mEditTextCardNumber.getText().toString().trim());
            }
        });
    }

    public class SendPostRequest extends AsyncTask<String, Void, String>
    {
        protected String doInBackground(String... args)
        {
            try
            {
                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("UserId", sharedPref.getString(getString(R.string.key_userid), "0"));
                postDataParams.put("Password", sharedPref.getString(getString(R.string.key_password), null));
                postDataParams.put("CardNumber", args[0]);

                HttpsURLConnection conn = (HttpsURLConnection) new URL(AppConfig.URL_ACTIVATE_CARD).openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK)
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = in.readLine();
                    in.close();
                    return line;
                }
                else
                {
                    return "Response Error: " + responseCode;
                }
            }
            catch (Exception e)
            {
                return "Exception: " + e.getMessage();
            }
        }

        protected void onPostExecute(String result)
        {
            mButtonActivate.setEnabled(true);
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                mTextViewMessage.setText(jsonObject.getString("description"));
            }
            catch (Exception e)
            {
                mTextViewMessage.setText(result);
            }
        }
    }

    public String getPostDataString(JSONObject params) throws Exception
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();
        while (itr.hasNext())
        {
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
}
