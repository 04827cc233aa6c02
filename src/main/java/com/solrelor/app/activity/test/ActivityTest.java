/*
 * Shows the activity_test layout and nothing more: it reads no intent extras, keeps no state and
 * sets no listeners.
 */
package com.solrelor.app.activity.test;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solrelor.app.R;

public class ActivityTest extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);
    }
}
