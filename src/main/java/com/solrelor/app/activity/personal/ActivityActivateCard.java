/*
 * Sends the typed card number, with the stored user id and password, to the card activation
 * endpoint on a background task and shows the server's description. The button is disabled for the
 * life of each request and enabled again when the result arrives, whatever that result is.
 */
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
import com.solrelor.app.utility.Connection;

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
                // Disabling before execute keeps a second tap from starting a parallel request.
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
                // With no stored password the value is null, and JSONObject.put with null removes
                // the key, so the request then carries no Password field.
                postDataParams.put("Password", sharedPref.getString(getString(R.string.key_password), null));
                postDataParams.put("CardNumber", args[0]);

                return Connection.SendPost(AppConfig.URL_ACTIVATE_CARD, postDataParams);
            }
            catch (Exception e)
            {
                // This text is not JSON, so onPostExecute falls into its catch and shows it.
                return "Exception: " + e.getMessage();
            }
        }

        protected void onPostExecute(String result)
        {
            mButtonActivate.setEnabled(true);
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                // The description is shown for success and failure alike; a reply without one
                // shows the raw text instead.
                mTextViewMessage.setText(jsonObject.getString("description"));
            }
            catch (Exception e)
            {
                mTextViewMessage.setText(result);
            }
        }
    }
}
