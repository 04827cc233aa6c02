/*
 * A fragment that only inflates the login start layout and logs when its view has been created. It
 * holds no state, sets no listeners and does no work of its own beyond the layout.
 */
package com.solrelor.app.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solrelor.app.AppConfig;
import com.solrelor.app.R;

public class LoginStartFragment extends Fragment {
    private static final String DEBUG_TAG = AppConfig.APP_TAG;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_start, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The returned context is not used.
        view.getContext();

        Log.d(DEBUG_TAG, "LoginStartFragment --> onViewCreated");
    }
}
