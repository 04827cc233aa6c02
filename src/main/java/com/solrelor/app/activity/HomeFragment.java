/*
 * Shows the home screen. In onViewCreated it installs the fragment's toolbar as the activity's
 * action bar and hooks it to the activity's navigation drawer. It then sets a fragment-scoped
 * LoginViewModel from SessionManager's login flag. An observer on that state switches between the
 * signed-in and signed-out header containers and calls LoadProfile. LoadProfile asks for storage
 * read and write permissions, and only once both are granted does UpdateProfile set the toolbar
 * title to the stored user name or the app name.
 */
package com.solrelor.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.auth.LoginViewModel;
import com.solrelor.app.components.SessionManager;
import com.solrelor.app.components.toasty.Toasty;

import java.util.List;

public class HomeFragment extends Fragment {
    private static final String DEBUG_TAG = AppConfig.APP_TAG;

    /**
     * Created in onViewCreated with this fragment as owner, so its state lives only as long as
     * this fragment and is set again from SessionManager each time the view is built.
     */
    private LoginViewModel loginViewModel;

    private Context mContext;
    /**
     * Header containers for the signed-out and signed-in states; the observer always shows exactly
     * one of them and hides the other.
     */
    private RelativeLayout mFragmenHomeHeaderWalletContainerSignedOut;
    private RelativeLayout mFragmenHomeHeaderWalletContainerSignedIn;
    /**
     * Kept as a field because UpdateProfile rewrites it after the asynchronous permission check
     * finishes.
     */
    private TextView mToolbarTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "HomeFragment --> onViewCreated");

        super.onViewCreated(view, savedInstanceState);
        // The view's context is later cast to AppCompatActivity, so this fragment must be hosted
        // by an AppCompatActivity.
        mContext = view.getContext();

        Toolbar mToolbar = view.findViewById(R.id.FragmentHomeToolbar);
        mToolbarTitle = view.findViewById(R.id.FragmentHomeToolbarTitle);
        // Any exception during toolbar, drawer or view-model setup is only logged, and execution
        // goes on to register the observer.
        try {
            // Clears the built-in title so only the separate title TextView shows text.
            mToolbar.setTitle("");
            AppCompatActivity actionBar = (AppCompatActivity) mContext;
            actionBar.setSupportActionBar(mToolbar);

            // The drawer lives in the hosting activity's layout, not in this fragment's view, so
            // it is looked up through getActivity().
            final DrawerLayout mFragmentHomeDrawerLayout = getActivity().findViewById(R.id.ActivityUtamaDrawer);
            ActionBarDrawerToggle mToggle = new ActionBarDrawerToggle(actionBar,
                    mFragmentHomeDrawerLayout, mToolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);

            mToggle.setDrawerIndicatorEnabled(true);
            // Makes the toolbar's drawer indicator match the drawer's current open or closed
            // state.
            mToggle.syncState();

            loginViewModel = new ViewModelProvider(this).get(LoginViewModel.class);
            mFragmenHomeHeaderWalletContainerSignedOut = view.findViewById(R.id.FragmenHomeHeaderWalletContainerSignedOut);
            mFragmenHomeHeaderWalletContainerSignedIn = view.findViewById(R.id.FragmenHomeHeaderWalletContainerSignedIn);

            // SessionManager's stored flag is the source of truth at startup; the view model only
            // mirrors it for the observer below.
            SessionManager mSessionManager = new SessionManager(mContext);
            if (mSessionManager.isLoggedIn()){
                loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.AUTHENTICATED);
            }
            else {
                loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.UNAUTHENTICATED);
            }
        }
        catch (Exception e)
        {
            Log.e(DEBUG_TAG, "HomeFragment onViewCreated --> Exception");
            Log.e(DEBUG_TAG, e.getMessage());
        }

        // Observing with the view's lifecycle owner removes the observer when the view is
        // destroyed. LiveData also delivers the value set above as soon as the view is started, so
        // the header is set on first display.
        loginViewModel.authenticationState.observe(getViewLifecycleOwner(), authenticationState -> {
            switch (authenticationState) {
                case AUTHENTICATED:
                {
                    Log.d(DEBUG_TAG, "HomeFragment --> loginViewModel --> AUTHENTICATED");
                    mFragmenHomeHeaderWalletContainerSignedOut.setVisibility(View.GONE);
                    mFragmenHomeHeaderWalletContainerSignedIn.setVisibility(View.VISIBLE);
                    // Reloads the title for the signed-in user once the storage permissions are
                    // confirmed.
                    LoadProfile();
                    break;
                }
                case INVALID_AUTHENTICATION:
                {
                    Log.d(DEBUG_TAG, "HomeFragment --> loginViewModel --> INVALID_AUTHENTICATION");
                }
                // an invalid authentication is handled like a signed-out state
                case UNAUTHENTICATED:
                {
                    Log.d(DEBUG_TAG, "HomeFragment --> loginViewModel --> UNAUTHENTICATED");
                    mFragmenHomeHeaderWalletContainerSignedIn.setVisibility(View.GONE);
                    mFragmenHomeHeaderWalletContainerSignedOut.setVisibility(View.VISIBLE);
                    // Also called when signed out, so UpdateProfile can reset the title to the app
                    // name.
                    LoadProfile();
                    break;
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause()
    {
        Log.d(DEBUG_TAG, "HomeFragment --> onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(DEBUG_TAG, "HomeFragment --> onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(DEBUG_TAG, "HomeFragment --> onDestroy");
        super.onDestroy();
    }

    /**
     * Requests both storage permissions as a single batch; the title is only refreshed when the
     * whole batch is granted.
     */
    private void LoadProfile()
    {
        Dexter.withActivity((AppCompatActivity) mContext)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // A permanent denial shows an error toast and leaves the title unchanged, because
                // not all permissions are then granted.
                if(report.isAnyPermissionPermanentlyDenied())
                    Toasty.error(mContext,
                            "Permission has been denied permanently.").show();

                if (report.areAllPermissionsGranted())
                {
                    UpdateProfile();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Goes on with the system prompt straight away without showing any rationale to
                // the user.
                token.continuePermissionRequest();
            }
        }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Log.e(DEBUG_TAG, "Permission --> onError: "+error.toString());
                // Errors from the permission request itself are logged and shown as a toast; no
                // title update happens in that case.
                Toasty.error(mContext,
                        "Permission Request Error: "+error.toString()).show();
            }
        }).onSameThread().check();
    }

    /**
     * Sets the toolbar title from the login state at the moment it runs, not from the view model's
     * value.
     */
    private void UpdateProfile()
    {
        SessionManager mSessionManager = new SessionManager(mContext);
        if (mSessionManager.isLoggedIn())
        {
            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // Reads the user name that LoginFragment stores after a successful login; if the key
            // is missing, the app name is used instead.
            String UserName = sharedPref.getString(getString(R.string.key_username), getString(R.string.app_name));

            mToolbarTitle.setText(UserName);
        }
        else
        {
            mToolbarTitle.setText(getString(R.string.app_name));
        }
    }
}
