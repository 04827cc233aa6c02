package com.solrelor.app.activity.system;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solrelor.app.R;

/**
 * Shows the company's contact details; the text is in the layout.
 */
public class ActivityContact extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
    }
}
