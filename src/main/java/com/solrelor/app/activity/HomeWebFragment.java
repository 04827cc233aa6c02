/*
 * Hosts the app's web home page inside the main activity and bridges it to native features.
 * onViewCreated wires the toolbar into the activity's drawer, seeds a fragment-scoped login state,
 * configures the WebView, then creates the location client and asks for location permission.
 * Loading a page passes a network-permission and connectivity check first; for a logged-in
 * session, a background HTTPS POST asks the server whether the password changed and either loads
 * the page or switches the activity to its login graph. Location fixes, share results, captured
 * images and page-load completion are pushed into the page with evaluateJavascript, while picked
 * files return through a WebView callback shared between the chrome client and onActivityResult.
 */
package com.solrelor.app.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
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
import com.solrelor.app.webview.JSInterfaceWebview;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The WebView, progress bar and callbacks below are shared by the inner client classes, which read
 * them directly from this fragment instance.
 */
public class HomeWebFragment extends Fragment {
    /**
     * Set from the view's context in onViewCreated; several methods cast it to AppCompatActivity,
     * so they rely on that context being the host activity.
     */
    private Context mContext;
    private static final String DEBUG_TAG = AppConfig.APP_TAG;

    /**
     * Created in onViewCreated just before the location permission request, because
     * StartLocationUpdates uses it once permission is granted.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Built in StartLocationUpdates only after both location permissions pass the Dexter check.
     */
    private LocationRequest locationRequest;
    /**
     * Receives fused location fixes and forwards each one to the page; the same instance is
     * removed in onDestroyView.
     */
    private LocationCallback locationCallback;

    /**
     * Holds the WebView's pending file-chooser callback from onShowFileChooser until
     * onActivityResult answers it with the picked Uri or null.
     */
    private ValueCallback<Uri[]> mWebviewFilePathCallback = null;
    private ValueCallback<Uri> mFilePathCallback = null;
    private ValueCallback<String> mJavascriptCallback = null;
    /**
     * Local request code for the image chooser; onActivityResult accepts either this value or
     * AppConfig.REQUEST_ACTIVITY_PICK_FILE for the same branch.
     */
    private static final int REQUEST_ACTIVITY_PICK_FILE = 1001;

    private LoginViewModel loginViewModel;

    private WebView WebViewMain;
    private WebSettings webSettings;
    private TextView mToolbarTitle;
    private ProgressBar mProgressBar = null;
    /**
     * Start URL from the "UrlToLoad" argument; SetupWebview replaces null or empty with the
     * homepage plus "?init=1".
     */
    private String UrlToLoad = null;
    /**
     * Stays true only when there are no arguments; Bundle.getBoolean returns false for a missing
     * key, so arguments without "Reload" set it to false.
     */
    private boolean ReloadWeb = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home_web, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = view.getContext();

        Log.d(DEBUG_TAG, "HomeWebFragment --> onViewCreated");

        // Scoped to this fragment, so it is a separate instance from the activity's
        // loginViewModel; the observer below copies each state into the activity's model.
        loginViewModel = new ViewModelProvider(this).get(LoginViewModel.class);

        WebViewMain = view.findViewById(R.id.FragmentWebHomeWebView);
        mProgressBar = view.findViewById(R.id.FragmentWebHomeProgressBar);
        Toolbar mToolbar = view.findViewById(R.id.FragmentWebHomeToolbar);
        mToolbarTitle = view.findViewById(R.id.FragmentWebHomeToolbarTitle);

        SessionManager session = new SessionManager(mContext);

        // Turns each fix into a page call, e.g. a fix at latitude -6.2 and longitude 106.8 becomes
        // "javascript: UpdateLocationResult(-6.2,106.8)", evaluated once per Location in the
        // batch.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                Log.d(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> locationCallback --> onLocationResult");
                for (Location location: locationResult.getLocations()) {
                    // evaluateJavascript exists from KitKat on, and the null check skips fixes
                    // that arrive when the WebView field was never set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && WebViewMain != null) {
                        try {
                            String script = "javascript: UpdateLocationResult(" + location.getLatitude() + "," + location.getLongitude() + ")";
                            WebViewMain.evaluateJavascript(script, mJavascriptCallback);
                        }
                        catch (Exception e) {
                            Log.e(DEBUG_TAG, "HomeWebFragment locationCallback --> Exception");
                            Log.e(DEBUG_TAG, e.getMessage());
                        }
                    }
                }
            }
        };

        // Bound to the view lifecycle, so the observer is removed with the view. Every branch
        // mirrors the state into the host activity's model and then calls LoadProfile; if the host
        // is not ActivityUtama, the cast throws and the catch below only logs it.
        loginViewModel.authenticationState.observe(getViewLifecycleOwner(), new Observer<LoginViewModel.AuthenticationState>() {
            @Override
            public void onChanged(LoginViewModel.AuthenticationState authenticationState) {
                try {
                    ActivityUtama mActivityUtama = (ActivityUtama) getActivity();
                    switch (authenticationState) {
                        case AUTHENTICATED:
                            Log.d(DEBUG_TAG, "HomeWebFragment --> loginViewModel --> AUTHENTICATED");
                            mActivityUtama.loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.AUTHENTICATED);
                            LoadProfile();
                            break;
                        case INVALID_AUTHENTICATION:
                            Log.d(DEBUG_TAG, "HomeWebFragment --> loginViewModel --> INVALID_AUTHENTICATION");
                            mActivityUtama.loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.INVALID_AUTHENTICATION);
                            LoadProfile();
                            break;
                        case UNAUTHENTICATED:
                            Log.d(DEBUG_TAG, "HomeWebFragment --> loginViewModel --> UNAUTHENTICATED");
                            mActivityUtama.loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.UNAUTHENTICATED);
                            LoadProfile();
                            break;
                    }
                }
                catch (Exception e) {
                    Log.e(DEBUG_TAG, "HomeWebFragment loginViewModel --> Exception");
                    Log.e(DEBUG_TAG, e.getMessage());
                }
            }
        });

        // Arguments are read before SetupWebview runs so that UrlToLoad is already set when the
        // start URL is chosen.
        try {
            Bundle extras = getArguments();
            if (extras != null) {
                UrlToLoad = extras.getString("UrlToLoad");
                ReloadWeb = extras.getBoolean("Reload");
            }
        }
        catch (Exception e) {}

        try {
            // Installing the fragment's toolbar as the activity's action bar lets
            // ActionBarDrawerToggle show the drawer icon on it.
            AppCompatActivity mActivity = ((AppCompatActivity) mContext);
            mActivity.setSupportActionBar(mToolbar);

            // The drawer lives in the activity layout, not in this fragment; syncState sets the
            // toggle icon to the drawer's current open or closed state.
            DrawerLayout mDrawerLayout = getActivity().findViewById(R.id.ActivityUtamaDrawer);
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(mActivity,  mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();

            // Seeds the fragment-scoped authentication state from the stored session flag, which
            // the observer registered above acts on.
            if (session.isLoggedIn()) {
                loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.AUTHENTICATED);
            }
            else {
                loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.UNAUTHENTICATED);
            }

            // The whole block shares one catch, so a failure in the toolbar or drawer steps skips
            // WebView setup and location updates entirely.
            SetupWebview();

            // The client must exist before the permission request, since a granted result calls
            // StartLocationUpdates, which uses it.
            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
            RequestLocationPermission();
        }
        catch (Exception e) {
            Log.e(DEBUG_TAG, "HomeWebFragment onViewCreated --> Exception");
            Log.e(DEBUG_TAG, e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Location updates start in onViewCreated
        if (mFusedLocationProviderClient != null) {
            mFusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.d(DEBUG_TAG, "HomeWebFragment --> onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            Log.e(DEBUG_TAG, "HomeWebFragment --> onActivityResult --> Data is NULL");
            if (mWebviewFilePathCallback != null) {
                // Answering with null ends the WebView's pending chooser request when the picker
                // returns no data.
                mWebviewFilePathCallback.onReceiveValue(null);
            }
        }
        else if (requestCode == AppConfig.REQUEST_ACTIVITY_PICK_FILE || requestCode == REQUEST_ACTIVITY_PICK_FILE) {
            Log.d(DEBUG_TAG, "HomeWebFragment --> onActivityResult --> RC_ACTIVITY_PICK_FILE");

            // The WebView expects an array; a result whose getData() is null yields a one-element
            // array holding null.
            Uri[] result = new Uri[1];
            result[0] = data.getData();

            if (mWebviewFilePathCallback != null) {
                mWebviewFilePathCallback.onReceiveValue(result);
                // Cleared after use so a later result cannot answer an already-finished chooser
                // request.
                mWebviewFilePathCallback = null;
            }
        }
        else if (requestCode == AppConfig.REQUEST_ACTIVITY_CLICK_SHARE) {
            Log.d(DEBUG_TAG, "HomeWebFragment --> onActivityResult --> REQUEST_ACTIVITY_CLICK_SHARE");

            // Returning from either share flow tells the page to hide its progress indicator.
            if (WebViewMain != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebViewMain.evaluateJavascript("javascript: ShowProgress(false)", mJavascriptCallback);
            }
        }
        else if (requestCode == AppConfig.REQUEST_ACTIVITY_LINK_SHARE) {
            Log.d(DEBUG_TAG, "HomeWebFragment --> onActivityResult --> REQUEST_ACTIVITY_LINK_SHARE");

            if (WebViewMain != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebViewMain.evaluateJavascript("javascript: ShowProgress(false)", mJavascriptCallback);
            }
        }
        else if (requestCode == AppConfig.REQUEST_ACTIVITY_IMAGE_CAPTURE) {
            Log.d(DEBUG_TAG, "HomeWebFragment --> onActivityResult --> REQUEST_ACTIVITY_IMAGE_CAPTURE");

            if (WebViewMain != null) {
                // Both extras are placed between single quotes in the script; a missing extra is
                // concatenated as the text null, e.g. ImageDataFromDevice('null','null').
                String ImageCaptureString = data.getStringExtra("ImageCaptureString");
                String ElementId = data.getStringExtra("ElementId");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String script = "javascript: ImageDataFromDevice('" + ImageCaptureString + "','" + ElementId + "')";
                    WebViewMain.evaluateJavascript(script, mJavascriptCallback);
                }
            }
        }
        else {
            // Any other request code is only logged and has no effect on the page.
            Log.d(DEBUG_TAG, "HomeWebFragment --> onActivityResult --> requestCode --> " + requestCode);
        }
    }

    /**
     * Asks for both storage permissions, and only when both are granted does it refresh the
     * toolbar title; a permanent denial shows a toast and leaves the title as the layout set it.
     * The rationale callback continues the request without showing any explanation, and
     * onSameThread delivers the listener callbacks on the calling thread.
     */
    private void LoadProfile() {
        Dexter.withActivity((AppCompatActivity) mContext)
            .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        Toasty.error(mContext, "Permission has been denied permanently.").show();
                    }

                    if (report.areAllPermissionsGranted()) {
                        UpdateToolbarTitle();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            })
            .withErrorListener(new PermissionRequestErrorListener() {
                @Override
                public void onError(DexterError error) {
                    Log.e(DEBUG_TAG, "Permission --> onError: " + error.toString());
                    Toasty.error(mContext, "Permission Request Error: " + error.toString()).show();
                }
            })
            .onSameThread()
            .check();
    }

    /**
     * A logged-in session shows the stored username, falling back to the app name when none is
     * saved; a logged-out session always shows the app name.
     */
    private void UpdateToolbarTitle() {
        SessionManager session = new SessionManager(mContext);

        if (session.isLoggedIn()) {
            SharedPreferences sPref = mContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String username = sPref.getString(getString(R.string.key_username), getString(R.string.app_name));
            mToolbarTitle.setText(username);
        } else {
            mToolbarTitle.setText(getString(R.string.app_name));
        }
    }

    /**
     * Location updates start only when both fine and coarse permissions are granted, because
     * areAllPermissionsGranted requires every requested permission.
     */
    private void RequestLocationPermission() {
        Dexter.withActivity((AppCompatActivity) mContext)
            .withPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        Toasty.error(mContext, "Location permission has been denied permanently.").show();
                    }

                    if (report.areAllPermissionsGranted()) {
                        StartLocationUpdates();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            })
            .withErrorListener(new PermissionRequestErrorListener() {
                @Override
                public void onError(DexterError error) {
                    Toasty.error(mContext, "Location Permission Request Error: " + error.toString()).show();
                }
            })
            .onSameThread()
            .check();
    }

    /**
     * Requests high-accuracy fixes every 15 seconds, with the fastest interval also 15 seconds, so
     * fixes are not delivered more often than that. The permission recheck returns only when both
     * permissions are missing; holding either one is enough to proceed.
     */
    private void StartLocationUpdates() {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(15000);
        locationRequest.setFastestInterval(15000);

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * No active network gives null and returns false; an active network that is not connected also
     * returns false.
     */
    private boolean IsOnline() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return mNetworkInfo != null && mNetworkInfo.isConnected();
    }

    /**
     * Configures the WebView once per view creation and then loads the start URL. Order matters:
     * the clients and the "Android" JavaScript interface are set before LoadWebview, so the first
     * page already has the progress handling, link routing and the JSInterfaceWebview object that
     * page scripts reach through window.Android.
     */
    private void SetupWebview() {
        Log.d(DEBUG_TAG, "HomeWebFragment --> SetupWebview");

        try {
            WebViewMain.setVisibility(View.VISIBLE);

            webSettings = WebViewMain.getSettings();

            // Cookies are accepted on the process-wide CookieManager, which affects every WebView
            // in the app, not only this one.
            CookieManager.getInstance().setAcceptCookie(true);

            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheEnabled(false);
            webSettings.setDatabaseEnabled(false);
            webSettings.setGeolocationEnabled(true);

            webSettings.setLoadsImagesAutomatically(true);
            WebViewMain.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);

            webSettings.setJavaScriptEnabled(true);
            WebViewMain.addJavascriptInterface(new JSInterfaceWebview(mContext), "Android");
            WebViewMain.setWebChromeClient(new MyWebChromeClient());
            WebViewMain.setWebViewClient(new MyWebViewClient());

            WebViewMain.setVerticalScrollBarEnabled(true);
            WebViewMain.setHorizontalScrollBarEnabled(false);

            // An open drawer is closed first and consumes any key. Back with WebView history
            // navigates back on ACTION_UP but returns true for both down and up, so the activity
            // never sees that back press; with no history, false lets the activity handle it.
            WebViewMain.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    DrawerLayout drawer = requireActivity().findViewById(R.id.ActivityUtamaDrawer);

                    if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.closeDrawer(GravityCompat.START);
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && WebViewMain.canGoBack()) {
                        if (event.getAction() == KeyEvent.ACTION_UP) WebViewMain.goBack();
                        return true;
                    }
                    return false;
                }
            });

            if (UrlToLoad == null || TextUtils.isEmpty(UrlToLoad)) {
                UrlToLoad = AppConfig.URL_HOMEPAGE + "?init=1";
            }

            Log.d(DEBUG_TAG, "HomeWebFragment --> SetupWebview --> UrlToLoad: " + UrlToLoad);
            // The load is still gated by the permission and connectivity checks inside
            // LoadWebview, so this call may show only a toast.
            LoadWebview(UrlToLoad);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "HomeWebFragment --> SetupWebview --> Exception");
            Log.e(DEBUG_TAG, e.getMessage());
        }
    }

    /**
     * After the network permissions are granted and a connection is active, a logged-in session
     * first verifies the password in the background, while a logged-out session loads Url at once.
     * When offline, a toast is shown and nothing loads, so the WebView keeps whatever it showed
     * before.
     */
    private void LoadWebview(final String Url) {
        Log.d(DEBUG_TAG, "HomeWebFragment --> LoadWebview: " + Url);

        Dexter.withActivity((AppCompatActivity) mContext)
            .withPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
            .withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        Toasty.error(mContext, "Network permission has been denied permanently.").show();
                    }

                    if (report.areAllPermissionsGranted()) {
                        if (IsOnline()) {
                            SessionManager session = new SessionManager(mContext);

                            if (session.isLoggedIn()) {
                                new VerifyPasswordChanges(Url).execute();
                            }
                            else {
                                WebViewMain.loadUrl(Url);
                                WebViewMain.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toasty.error(mContext, mContext.getString(R.string.message_check_internet_connection)).show();
                        }
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            })
            .withErrorListener(new PermissionRequestErrorListener() {
                @Override
                public void onError(DexterError error) {
                    Toasty.error(mContext, "Network Permission Request Error: " + error.toString()).show();
                }
            })
            .onSameThread()
            .check();
    }

    /**
     * Builds an application/x-www-form-urlencoded body in the key order JSONObject.keys() yields,
     * e.g. {"UserId":"12","AppVersion":3} becomes "UserId=12&AppVersion=3". URLEncoder turns
     * spaces into plus signs and encodes characters such as '&' and '=' inside values.
     */
    private String encodeParams(JSONObject params) throws Exception{
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = params.keys();
        boolean first = true;

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = params.get(key);

            if (first) {
                first = false;
            }
            else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(key, "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return sb.toString();
    }

    /**
     * The cast requires an https URL; an http URL makes openConnection return a non-HTTPS
     * connection and the cast throws, which the caller turns into an "Exception: ..." result. Both
     * timeouts are 20 seconds, any status other than 200 returns null, and response lines are
     * joined without their line breaks.
     */
    private String SendPost(String myUrl, JSONObject data) throws Exception{
        URL url = new URL(myUrl);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setReadTimeout(20000);
        conn.setConnectTimeout(20000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

        writer.write(encodeParams(data));
        writer.flush();
        writer.close();
        os.close();

        int responseCode = conn.getResponseCode();

        if (responseCode == HttpsURLConnection.HTTP_OK) {
            String line;
            StringBuilder response  = new StringBuilder("");
            BufferedReader reader = null;
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

            reader.close();
            return response.toString();
        }
        else {
            return null;
        }
    }

    /**
     * Runs the password check off the main thread in doInBackground and applies the outcome on the
     * main thread in onPostExecute, where it touches the WebView and the activity's views.
     */
    public class VerifyPasswordChanges extends AsyncTask<String, String, String>{
        private String WebviewUrl = "";

        public VerifyPasswordChanges(final String Url) {
            WebviewUrl = Url;
        }

        @Override
        protected String doInBackground(String... strings) {
            String VerifyPasswordChangeURL = AppConfig.URL_PASSWORD_CHANGES;

            try {
                SharedPreferences sPref = mContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // Missing values default to "0" for the user id and null for the password;
                // JSONObject.put with a null value removes the key, so a missing password is left
                // out of the body.
                String UserId = sPref.getString(getString(R.string.key_userid), "0");
                String Password = sPref.getString(mContext.getString(R.string.key_password), null);

                int vCode = 0;

                try {
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    // Any failure reading package info leaves the version as 0 in the request.
                    vCode = pInfo.versionCode;
                }
                catch (Exception e) {}

                JSONObject myJSON = new JSONObject();
                myJSON.put("UserId", UserId);
                myJSON.put("Password", Password);
                myJSON.put("AppVersion", vCode);

                // The outcome is the response body, null for a non-200 status, or an "Exception:
                // ..." string from the catch below.
                return SendPost(VerifyPasswordChangeURL, myJSON);
            }
            catch (Exception e) {
                Log.e(DEBUG_TAG, "VerifyPasswordChanges --> doInBackground Exception: " + e.getMessage());
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // An "Exception: ..." string or a body without a boolean HasChanged makes the JSON
                // parsing throw, so the catch loads the page; every outcome except HasChanged true
                // ends with the page loading.
                if (result != null && !result.isEmpty()) {
                    JSONObject resultObj = new JSONObject(result);
                    boolean HasChanged = resultObj.getBoolean("HasChanged");

                    if (HasChanged) {
                        SessionManager session = new SessionManager(mContext);
                        // A changed password logs the session out, hides the first tab container,
                        // shows the login container and navigates its graph to the login screen;
                        // the requested page is not loaded.
                        session.setLogin(false);

                        // If the fragment is already detached, getActivity() returns null and the
                        // next line throws, so the catch loads the page instead of showing login.
                        FragmentActivity activity = getActivity();
                        FrameLayout mFL_First = activity.findViewById(R.id.ActivityUtamaTabContainerFirst);
                        FrameLayout mFL_Login = activity.findViewById(R.id.ActivityUtamaTabContainerLogin);

                        mFL_First.setVisibility(View.GONE);
                        mFL_Login.setVisibility(View.VISIBLE);

                        NavOptions.Builder mNOBuilder = new NavOptions.Builder();
                        mNOBuilder.setEnterAnim(R.anim.slide_in_right);
                        mNOBuilder.setPopEnterAnim(R.anim.slide_in_left);
                        mNOBuilder.setExitAnim(R.anim.slide_out_left);
                        mNOBuilder.setPopExitAnim(R.anim.slide_out_right);

                        NavController mNavHostLogin = Navigation.findNavController(activity, R.id.ActivityUtamaNavHostLogin);
                        mNavHostLogin.navigate(R.id.NavGraph_LoginFragment, null, mNOBuilder.build());
                    }
                    else {
                        WebViewMain.loadUrl(WebviewUrl);
                        WebViewMain.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    Log.e(DEBUG_TAG, "VerifyPasswordChanges --> onPostExecute --> Result is NULL");
                    WebViewMain.loadUrl(WebviewUrl);
                }
            }
            catch (Exception e) {
                Log.e(DEBUG_TAG, "VerifyPasswordChanges --> onPostExecute Exception: " + e.getMessage());
                WebViewMain.loadUrl(WebviewUrl);
            }
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads apply the same host rule: returning false keeps the
     * load in the WebView, and everything else goes through overrideUrlLoading.
     */
    public class MyWebViewClient extends WebViewClient {
        // Links to the app's own hosts stay in the WebView, all others go to external apps
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Schemes such as tel: and mailto: have no host, so they fall through to
            // overrideUrlLoading.
            String mUrlHost = Uri.parse(url).getHost();

            if (mUrlHost == null) {
                return overrideUrlLoading(view, url);
            }

            switch (mUrlHost) {
                case "portal.example":
                case "portal-net.example":
                case "promo.portal.example":
                    return false;
                default:
                    return overrideUrlLoading(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            String mUrlHost = Uri.parse(url).getHost();

            if (mUrlHost == null) {
                return overrideUrlLoading(view, url);
            }

            switch (mUrlHost){
                case "portal.example":
                case "portal-net.example":
                case "promo.portal.example":
                    return false;
                default:
                    return overrideUrlLoading(view, url);
            }
        }

        /**
         * Launches an external app by URL prefix and returns true when it does. For tel:, mailto:,
         * geo: and all other URLs, a missing handler app is caught and false is returned, so the
         * WebView then tries to load the URL itself. A telegram.me link is sent as plain text to
         * the package named in AppConfig through a chooser, not opened as a view.
         */
        private boolean overrideUrlLoading(WebView view, String url) {
            Context mContext = view.getContext();
            Log.d(DEBUG_TAG, "overrideUrlLoading: " + url);

            if (url.startsWith("whatsapp:")) {
                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                mIntent.setData(Uri.parse(url));
                mContext.startActivity(mIntent);
                return true;
            }
            else if (url.startsWith("https://telegram.me/")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(AppConfig.TELEGRAM_PACKAGE_NAME);
                intent.putExtra(Intent.EXTRA_TEXT, Uri.parse(url).toString());
                mContext.startActivity(Intent.createChooser(intent, "Telegram"));
                return true;
            }
            else if (url.startsWith("tel:")) {
                try {
                    Intent mIntent = new Intent(Intent.ACTION_DIAL);
                    mIntent.setData(Uri.parse(url));
                    mContext.startActivity(mIntent);
                    return true;
                }
                catch(ActivityNotFoundException ignored){ }
            }
            else if (url.startsWith("mailto:")) {
                try {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW);
                    mIntent.setData(Uri.parse(url));
                    mContext.startActivity(mIntent);
                    return true;
                }
                catch(ActivityNotFoundException ignored){ }
            }
            else if (url.startsWith("geo:0,0?q=")) {
                try {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW);
                    mIntent.setData(Uri.parse(url));
                    mContext.startActivity(mIntent);
                    return true;
                }
                catch(ActivityNotFoundException ignored){ }
            }
            else {
                try {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW);
                    mIntent.setData(Uri.parse(url));
                    mContext.startActivity(mIntent);
                    return true;
                }
                catch(ActivityNotFoundException ignored){ }
            }

            return false;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
            Log.d(DEBUG_TAG, "HomeWebFragment --> MyWebViewClient API Below 23 --> onReceivedError");

            String data = "";

            if (errorCode == ERROR_HOST_LOOKUP) {
                data = "<h2>Error: Internet Disconnected</h2>";
            }
            else if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
                data = "<h2>Error: Unsupported URI scheme</h2>";
            }
            else if (errorCode == ERROR_CONNECT) {
                data = "<h2>Error: Failed to connect to the server</h2>";
            }
            else if (errorCode == ERROR_TIMEOUT) {
                data = "<h2>Error: Connection timed out</h2>";
            } else {
                Log.d(DEBUG_TAG, "errorCode --> " + errorCode);
                Log.d(DEBUG_TAG, "description --> " + description);

                data = "<h2>Internet Error</h2>" + "<h2>" + "Code: " + errorCode +"</h2>";
            }

            // Loading stops before the message is injected so the failed load cannot continue over
            // it.
            view.stopLoading();
            view.loadData(
                    "<!DOCTYPE html>" +
                    "<html>" +
                        "<head>" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=4, user-scalable=yes\">" +
                        "</head>" +
                        "<body>" +
                            data +
                        "</body>" +
                    "</html>",
                    "text/html",
                    "utf-8");

            // The progress bar is reset and hidden here because a failed load may not reach 100 in
            // onProgressChanged.
            WebViewMain.setVisibility(View.VISIBLE);

            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        @RequiresApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.d(DEBUG_TAG, "HomeWebFragment --> MyWebViewClient API 23 --> onReceivedError");
            // Errors from images, scripts and other subresources are ignored; only a failed
            // main-frame load replaces the page.
            if (!request.isForMainFrame()) return;

            String data = "";

            if (error.getErrorCode() == ERROR_HOST_LOOKUP) {
                data = "<h2>Error: Internet Disconnected</h2>";
            }
            else if (error.getErrorCode() == ERROR_UNSUPPORTED_SCHEME) {
                data = "<h2>Error: Unsupported URI scheme</h2>";
            }
            else if (error.getErrorCode() == ERROR_CONNECT) {
                data = "<h2>Error: Failed to connect to the server</h2>";
            }
            else if (error.getErrorCode() == ERROR_TIMEOUT) {
                data = "<h2>Error: Connection timed out</h2>";
            } else {
                Log.d(DEBUG_TAG, "errorCode --> " + error.getErrorCode());
                Log.d(DEBUG_TAG, "description --> " + error.getDescription());

                data = "<h2>Internet Error</h2>" + "<h2>" + "Code: " + error.getErrorCode() +"</h2>";
            }

            view.stopLoading();
            view.loadData(
                    "<!DOCTYPE html>" +
                    "<html>" +
                    "<head>" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=4, user-scalable=yes\">" +
                    "</head>" +
                    "<body>" +
                    data +
                    "</body>" +
                    "</html>",
                    "text/html",
                    "utf-8");

            WebViewMain.setVisibility(View.VISIBLE);

            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url,  Bitmap favicon) {
            // Each new page scrolls to the top and shows the progress bar from zero.
            view.pageUp(true);

            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView myWebView, String url) {
            // The progress bar is hidden and the page's OnPageFinished hook is called on every
            // finished load, including the injected error pages, which do not define that
            // function.
            Log.d(DEBUG_TAG, "HomeWebFragment --> MyWebViewClient --> onPageFinished");
            Log.d(DEBUG_TAG, url);

            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
            }

            myWebView.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && WebViewMain != null) {
                myWebView.evaluateJavascript("javascript: OnPageFinished()", mJavascriptCallback);
            }
        }
    }

    /**
     * Handles page-level browser features: geolocation prompts, JavaScript alerts, the file
     * chooser and load progress.
     */
    public class MyWebChromeClient extends WebChromeClient {
        public MyWebChromeClient() {}

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Geolocation is granted only to origins that AppConfig.IsPortalUrl accepts; retain is
            // false, so the decision is not remembered and the prompt callback runs again on later
            // requests.
            callback.invoke(origin, AppConfig.IsPortalUrl(origin), false);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.d(DEBUG_TAG, "HomeWebFragment --> MyWebChromeClient --> onJsAlert");
            // Alerts are only logged and then use the default WebView handling.
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            Log.d(DEBUG_TAG, "MyWebChromeClient --> onShowFileChooser");

            // The callback is kept until onActivityResult answers it. The picker offers openable
            // images only, and returning true tells the WebView that the app will deliver the
            // result.
            mWebviewFilePathCallback = filePathCallback;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select an Image");

            // Started from the fragment so that the result returns to this fragment's
            // onActivityResult with the local request code.
            startActivityForResult(chooserIntent, REQUEST_ACTIVITY_PICK_FILE);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (mProgressBar != null) {
                // Animated progress updates need API 24 (N); older versions set the value
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mProgressBar.setProgress(newProgress, true);
                }
                else {
                    mProgressBar.setProgress(newProgress);
                }

                // At 100 the bar is hidden, even if onPageFinished has not run yet.
                if (newProgress >= 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
