/*
 * Declares an activity whose creation only defers to the superclass, setting no layout or views.
 */
package com.solrelor.app.activity.authentication;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class OtpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
