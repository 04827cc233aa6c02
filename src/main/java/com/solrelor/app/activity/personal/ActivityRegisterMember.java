/*
 * Collects the registration form into a JSON object, posts it on a background task and acts on the
 * server's reply. On success it opens the summary screen with the new id and closes itself.
 * Otherwise it shows the server's description or, if the reply cannot be read, the raw response.
 * The register button stays off while a request is in flight and comes back on when the reply
 * arrives.
 */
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
import com.solrelor.app.utility.Connection;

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
            // Every other field is trimmed, but the password is sent exactly as typed, spaces
            // included.
            postDataParams.put("password", mEditTextPassword.getText().toString());
            postDataParams.put("fullname", mEditTextFullname.getText().toString().trim());
            postDataParams.put("email", mEditTextEmail.getText().toString().trim());
            postDataParams.put("phone", mEditTextPhone.getText().toString().trim());
            postDataParams.put("country_code", mCountryCodePicker.getSelectedCountryNameCode());
            postDataParams.put("introducer", mEditTextIntroducer.getText().toString().trim());

            // The button is disabled only after every put has succeeded, so a failed build leaves
            // it usable and the catch below shows the error.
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
            // There is no try block here: whatever Connection.SendPost returns goes to
            // onPostExecute as it is.
            return Connection.SendPost(AppConfig.URL_REGISTER_MEMBER, args[0]);
        }

        protected void onPostExecute(String result)
        {
            mButtonRegister.setEnabled(true);
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                // A reply without "success", or with a non-boolean value there, throws and lands
                // in the catch, which shows the raw reply.
                if (jsonObject.getBoolean("success"))
                {
                    Intent intent = new Intent(ActivityRegisterMember.this, ActivityRegisterMemberSummary.class);
                    // NewAuthUserId must be an integer; if it is missing, getInt throws before
                    // startActivity, so no navigation happens and the raw reply is shown.
                    intent.putExtra("NewAuthUserId", jsonObject.getInt("NewAuthUserId"));
                    startActivity(intent);
                    // Finishing removes the form from the back stack, so Back from the summary
                    // does not return to it.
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
}
