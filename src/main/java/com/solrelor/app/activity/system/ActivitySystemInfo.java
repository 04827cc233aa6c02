/*
 * Shows three lines of text: the app's version name and code from BuildConfig, the device maker
 * and model, and the Android release with its SDK level.
 */
package com.solrelor.app.activity.system;

import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrelor.app.BuildConfig;
import com.solrelor.app.R;

public class ActivitySystemInfo extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_info);

        TextView mTextViewSystemInfo = findViewById(R.id.TextViewSystemInfo);
        // Built once in onCreate; these values do not change while the app runs, so no refresh is
        // needed.
        mTextViewSystemInfo.setText("App version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
    }
}
