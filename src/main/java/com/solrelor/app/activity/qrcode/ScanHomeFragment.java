/*
 * A fragment that inflates the fragment_scan_home layout, keeps the view's context once the view
 * exists, and passes configuration changes on to the default handling.
 */
package com.solrelor.app.activity.qrcode;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solrelor.app.AppConfig;
import com.solrelor.app.R;

public class ScanHomeFragment extends Fragment{

    private Context mContext;

    private static final String DEBUG_TAG = AppConfig.APP_TAG;

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_scan_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = view.getContext();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
