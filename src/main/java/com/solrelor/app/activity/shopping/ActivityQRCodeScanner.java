/*
 * Displays the activity_qrcode_scanner layout and adds no behavior beyond what AppCompatActivity
 * provides.
 */
package com.solrelor.app.activity.shopping;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solrelor.app.R;

public class ActivityQRCodeScanner extends AppCompatActivity {

    private final static String DEBUG_TAG = "QRScanTesto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);
    }
}
