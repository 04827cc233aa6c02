/*
 * Prompt screen whose only output is the boolean "update" extra; both buttons and Back end it
 * through SendAnswer.
 */
package com.solrelor.app.activity.system;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrelor.app.R;

/**
 * Asks whether to update the app. The answer goes back to the caller as the boolean extra
 * "update".
 */
public class ActivityAppUpdate extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        TextView mTextViewVersion = findViewById(R.id.TextViewAppUpdateVersion);
        Button mButtonUpdate = findViewById(R.id.ButtonAppUpdateUpdate);
        Button mButtonLater = findViewById(R.id.ButtonAppUpdateLater);

        String NewVersion = getIntent().getStringExtra("NewVersion");
        // Without "NewVersion", the version label keeps its layout text.
        if (NewVersion != null)
        {
            mTextViewVersion.setText("New version: " + NewVersion);
        }

        mButtonUpdate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SendAnswer(true);
            }
        });

        mButtonLater.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SendAnswer(false);
            }
        });
    }

    /**
     * Back counts as "later": the caller gets RESULT_OK with update false instead of
     * RESULT_CANCELED without data.
     */
    @Override
    public void onBackPressed()
    {
        SendAnswer(false);
    }

    /**
     * The result code is always RESULT_OK, so callers read the choice from the extra, not from the
     * code.
     */
    private void SendAnswer(boolean update)
    {
        Intent intent = new Intent();
        intent.putExtra("update", update);
        setResult(RESULT_OK, intent);
        finish();
    }
}
