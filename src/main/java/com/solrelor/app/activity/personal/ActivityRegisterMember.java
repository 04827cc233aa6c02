package com.solrelor.app.activity.personal;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

/**
 * Registers a new member. On success the server's NewAuthUserId is passed to
 * ActivityRegisterMemberSummary.
 */
public class ActivityRegisterMember extends AppCompatActivity
{
    private EditText mEditTextUsername, mEditTextPassword, mEditTextFullname;
    private EditText mEditTextEmail, mEditTextPhone, mEditTextIntroducer;
    private CountryCodePicker mCountryCodePicker;
    private Button mButtonRegister;
    private TextView mTextViewMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_member);

        mEditTextUsername = findViewById(R.id.EditTextRegisterUsername);
        mEditTextPassword = findViewById(R.id.EditTextRegisterPassword);
        mEditTextFullname = findViewById(R.id.EditTextRegisterFullname);
        mEditTextEmail = findViewById(R.id.EditTextRegisterEmail);
        mEditTextPhone = findViewById(R.id.EditTextRegisterPhone);
        mEditTextIntroducer = findViewById(R.id.EditTextRegisterIntroducer);
        mCountryCodePicker = findViewById(R.id.CountryCodePickerRegisterMember);
        mButtonRegister = findViewById(R.id.ButtonRegisterMember);
        mTextViewMessage = findViewById(R.id.TextViewRegisterMemberMessage);

        mButtonRegister.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Register();
            }
        });
    }

    private void Register()
    {
        try
        {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("username", mEditTextUsername.getText().toString().trim());
            postDataParams.put("password", mEditTextPassword.getText().toString());
            postDataParams.put("fullname", mEditTextFullname.getText().toString().trim());
            postDataParams.put("email", mEditTextEmail.getText().toString().trim());
            postDataParams.put("phone", mEditTextPhone.getText().toString().trim());
            postDataParams.put("country_code", mCountryCodePicker.getSelectedCountryNameCode());
            postDataParams.put("introducer", mEditTextIntroducer.getText().toString().trim());

            mButtonRegister.setEnabled(false);
            mTextViewMessage.setText(getString(R.string.message_please_wait));
            new SendPostRequest().execute(postDataParams);
        }
        catch (Exception e)
        {
            mTextViewMessage.setText(e.getMessage());
        }
    }

    public class SendPostRequest extends AsyncTask<JSONObject, Void, String>
    {
        protected String doInBackground(JSONObject... args)
        {
            try
            {
                HttpsURLConnection conn = (HttpsURLConnection) new URL(AppConfig.URL_REGISTER_MEMBER).openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(args[0]));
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
            mButtonRegister.setEnabled(true);
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("success"))
                {
                    Intent intent = new Intent(ActivityRegisterMember.this, ActivityRegisterMemberSummary.class);
                    intent.putExtra("NewAuthUserId", jsonObject.getInt("NewAuthUserId"));
                    startActivity(intent);
                    finish();
                }
                else
                {
                    mTextViewMessage.setText(jsonObject.getString("description"));
                }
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
