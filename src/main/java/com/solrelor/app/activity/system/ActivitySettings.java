/*
 * Binds one checkbox to the stored clear-cache flag: it starts from the saved value and writes
 * each change straight back.
 */
package com.solrelor.app.activity.system;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.solrelor.app.R;

/**
 * "Clear cache on next start": ActivityMain reads key_clear_cache when it loads the page and
 * resets it.
 */
public class ActivitySettings extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        CheckBox mCheckBoxClearCache = findViewById(R.id.CheckBoxClearCache);
        // Unchecked when the flag has never been saved.
        mCheckBoxClearCache.setChecked(sharedPref.getBoolean(getString(R.string.key_clear_cache), false));
        mCheckBoxClearCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.key_clear_cache), isChecked);
                // commit writes synchronously before returning, so the new value is stored even if
                // the screen closes right after.
                editor.commit();
            }
        });
    }
}
