/*
 * Runs the app's main screen: a WebView that loads portal pages with stored credentials sent as
 * extra headers, a drawer whose items come from a server JSON menu, and a bottom bar whose items
 * open custom-tab pages over a loading fragment. onCreate wires the views, location updates and
 * the WebView. onStart registers the network callback, binds the custom tabs service, refetches
 * the menu and schedules a version check. onResume refreshes the login-dependent UI. Every loader
 * reads user id, password and phone number from the SharedPreferences file named by
 * R.string.preference_file_key, and AsyncTask subclasses post form-encoded JSON through SendPost
 * and parse a success/description reply on the main thread.
 */
package com.solrelor.app.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SafeBrowsingResponse;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.luseen.spacenavigation.SpaceItem;
import com.luseen.spacenavigation.SpaceNavigationView;
import com.luseen.spacenavigation.SpaceOnClickListener;
import com.luseen.spacenavigation.SpaceOnLongClickListener;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;
import com.solrelor.app.AppConfig;
import com.solrelor.app.MyApplication;
import com.solrelor.app.R;
import com.solrelor.app.activity.personal.ActivityActivateCard;
import com.solrelor.app.activity.personal.ActivityProfile;
import com.solrelor.app.activity.personal.ActivityRegisterMember;
import com.solrelor.app.activity.shopping.ActivityScanAndPay;
import com.solrelor.app.activity.system.ActivityAppUpdate;
import com.solrelor.app.activity.system.ActivityContact;
import com.solrelor.app.activity.system.ActivitySystemInfo;
import com.solrelor.app.auth.LoginViewModel;
import com.solrelor.app.components.SessionManager;
import com.solrelor.app.components.toasty.Toasty;
import com.solrelor.app.service.notification.NotifyMeServiceBinder;
import com.solrelor.app.utility.Alert;
import com.solrelor.app.utility.Connection;
import com.solrelor.app.webview.JSInterfaceWebview;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the drawer's item listener and as a OneSignal observer; onCreate registers it for
 * subscription changes, which are forwarded to the server through UpdateDeviceSubscription.
 */
public class ActivityUtama extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, OSPermissionObserver, OSSubscriptionObserver {

    private Context mContext;
    /**
     * Groups from the last successful GetNavigationMenus reply. Each group has an ID and an Items
     * array whose entries may carry ID, LinkType, LinkRef, Name, Auth, Visible, Checked, Title,
     * ResTitle and Icon. It starts empty, so drawer taps match no server item until the first
     * fetch completes.
     */
    JSONArray NavigationMenusArray = new JSONArray();
    private TextView mToolbarTitle;
    private WebSettings webSettings;
    private WebView WebViewMain;
    private SpaceNavigationView mSpaceNavigationView;
    private Menu mOptionsMenu;
    private DrawerLayout drawerLayout;
    /**
     * Set true after a custom tab is launched and reset in onResume when the user comes back.
     * While it is true, the delayed version check posted in onStart does nothing.
     */
    private boolean CustomTabOpened = false;
    /**
     * Package of the bound custom tabs browser, set in SetupCustomTabService. It stays null when
     * that browser is not installed, and drawer custom-tab links are then ignored.
     */
    private String CustomTabPackageName = null;
    /**
     * Assigned when the custom tabs service connects and cleared on disconnect. LoadCustomTabPage
     * returns without opening anything while it is null.
     */
    private CustomTabsClient customTabsClient;
    /**
     * Session created on connect and used by OpenChromeTab, which shows an error dialog while this
     * is still null.
     */
    private CustomTabsSession mSession;
    private NotifyMeServiceBinder mNotifyMeServiceBinder = null;
    private GoogleSignInClient mSignInClient;
    public LoginViewModel loginViewModel;
    /**
     * Index of the last tapped bottom side item, using the 0 to 3 order in which
     * SetupSpaceNavigationItems adds them. The centre button does not change it.
     */
    private int iBottomNavigationSelectedId = 0;
    /**
     * Written only by the NetworkCallback built in RegisterNetworkCallback, so it stays false
     * until that callback reports a network. For that reason most loaders also call IsOnline
     * before refusing to load.
     */
    private boolean IsNetworkAvailable = false;
    private ConnectivityManager.NetworkCallback networkCallback;
    private static final String DEBUG_TAG = AppConfig.APP_TAG;
    private static final int GOOGLE_SIGN_IN_CLIENT = 9001;
    /**
     * Pending callback from a page file input, stored by onShowFileChooser. onActivityResult
     * answers it with the picked Uri, or with null when no data comes back, and then clears it.
     */
    private ValueCallback<Uri[]> mWebviewFilePathCallback = null;
    private ValueCallback<Uri> mFilePathCallback = null;
    private ValueCallback<String> mJavascriptCallback = null;
    /**
     * Driven by both WebView clients: it restarts at 0 on page start, advances in
     * onProgressChanged, and is hidden at 100, on page finish and on load errors.
     */
    private ProgressBar mProgressBar = null;
    /**
     * These request codes are compared in onActivityResult alongside AppConfig's codes, and the
     * first matching branch wins, so the values must differ from those codes.
     */
    private static final int REQUEST_ACTIVITY_APP_UPDATE = 1000;
    private static final int REQUEST_ACTIVITY_PICK_FILE = 1001;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Set when the update screen returns without the update choice. From then on onStart schedules
     * no more version checks for this activity instance.
     */
    private boolean bAppUpdateCancelled = false;
    /**
     * Blocks overlapping version checks. The delayed runnable sets it before CheckAppVersion runs.
     * It is cleared when no update is needed, when a reply fails to parse, and when the update
     * screen returns without the update choice.
     */
    private boolean bAppUpdateInProgress = false;

    /**
     * Session callback passed to newSession in SetupCustomTabService. It only logs the result of
     * the relationship validation requested there.
     */
    CustomTabsCallback callback = new CustomTabsCallback() {
        @Override
        public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) {
            Log.d(DEBUG_TAG, "CustomTabsCallback --> onRelationshipValidationResult");
        }
    };


    /**
     * Order matters here. Views are looked up before any listener uses them. locationCallback is
     * created before RequestLocationPermission can start updates with it. SetupWebview attaches
     * both clients and then loads the home page. UpdateFacebookHash runs last and sees
     * IsNetworkAvailable still false, because the network callback is only registered in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        // Subscription transitions reported to this observer end up in onOSSubscriptionChanged,
        // which posts them to the server.
        OneSignal.addSubscriptionObserver(this);
        setContentView(R.layout.activity_utama);
        // Scoped to this activity; UpdateUIState pushes AUTHENTICATED or UNAUTHENTICATED into this
        // model, and the observer below receives those changes.
        loginViewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        NavigationView navigationView = findViewById(R.id.ActivityUtamaNavigationView);
        Toolbar toolbar = findViewById(R.id.ActivityUtamaToolbar);
        WebViewMain = findViewById(R.id.ActivityUtamaWebView);
        mProgressBar = findViewById(R.id.ActivityUtamaProgressBar);
        mToolbarTitle = findViewById(R.id.ActivityUtamaToolbarTitle);
        mSpaceNavigationView = findViewById(R.id.ActivityUtamaSpaceNavigation);

        // This session object is captured by the centre-button listener, which checks login state
        // at click time rather than at setup.
        SessionManager session = new SessionManager(mContext);
        drawerLayout = findViewById(R.id.ActivityUtamaDrawer);
        navigationView.setNavigationItemSelectedListener(this);

        /* Main Toolbar */
        try {
            setSupportActionBar(toolbar);

            // The toggle ties the toolbar's home button to the drawer. syncState draws the
            // indicator to match whether the drawer is currently open.
            ActionBarDrawerToggle actionbarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(actionbarDrawerToggle);
            actionbarDrawerToggle.setDrawerIndicatorEnabled(true);
            actionbarDrawerToggle.syncState();
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> onCreate [213] Exception: "+e.getMessage());
        }

        // Bottom Space Navigation View
        iBottomNavigationSelectedId = 0;

        // Each fix in a delivered batch overwrites the stored latitude and longitude, which lose
        // precision when narrowed to float. The same pair is passed to the page's
        // UpdateLocationResult function; for example a fix at -6.2, 106.8 runs
        // UpdateLocationResult(-6.2,106.8). With several fixes in one batch, the last one wins in
        // both places.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    // commit writes synchronously on the main thread, once per location, before
                    // the page is told about the fix.
                    getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                            .putFloat(getString(R.string.key_current_latitude), (float) location.getLatitude())
                            .putFloat(getString(R.string.key_current_longitude), (float) location.getLongitude()).commit();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && WebViewMain != null) {
                        try {
                            String javascript = "javascript: UpdateLocationResult(" + location.getLatitude() + "," + location.getLongitude() + ")";
                            WebViewMain.evaluateJavascript(javascript, mJavascriptCallback);
                        } catch (Exception ex) {
                            Log.e(DEBUG_TAG, "HomeWebFragment locationCallback --> Exception");
                            Log.e(DEBUG_TAG, ex.getMessage());
                        }
                    }
                }
            }
        };

        // Listen for authentication changes
        loginViewModel.authenticationState.observe(this, new Observer<LoginViewModel.AuthenticationState>() {
            @Override
            public void onChanged(LoginViewModel.AuthenticationState authenticationState) {
                // INVALID_AUTHENTICATION has no break, so it also logs the UNAUTHENTICATED line.
                // None of the cases changes the UI; UpdateUIState does that before it updates this
                // state.
                switch (authenticationState) {
                    case AUTHENTICATED:
                        Log.d(DEBUG_TAG, "ActivityUtama --> loginViewModel --> AUTHENTICATED");
                        break;
                    case INVALID_AUTHENTICATION:
                        Log.d(DEBUG_TAG, "ActivityUtama --> loginViewModel --> INVALID_AUTHENTICATION");
                    case UNAUTHENTICATED:
                        Log.d(DEBUG_TAG, "ActivityUtama --> loginViewModel --> UNAUTHENTICATED");
                        break;
                }
            }
        });

        // Bottom Navigation Setup
        try {
            // The saved instance state is handed to the bar before items are added and styled. The
            // whole setup sits inside one try, so a failure here leaves the bar partly configured
            // but the activity running.
            mSpaceNavigationView.initWithSaveInstanceState(savedInstanceState);
            SetupSpaceNavigationItems();
            // Setup big central button icon
            mSpaceNavigationView.setCentreButtonColor(ContextCompat.getColor(this, R.color.white));
            mSpaceNavigationView.setCentreButtonRippleColor(ContextCompat.getColor(this, R.color.pink));
            mSpaceNavigationView.setCentreButtonSelectable(true);
            mSpaceNavigationView.shouldShowFullBadgeText(true);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> spaceNavigationView add items Exception: "+e.getMessage());
        }

        // The centre button is gated on login: a logged-in user gets the loading fragment plus the
        // TV custom tab, and everyone else gets the login form. Side items go through
        // OnSpaceNavigationItemSelected, and reselecting the current item reloads it the same way.
        mSpaceNavigationView.setSpaceOnClickListener(new SpaceOnClickListener() {
            @Override
            public void onCentreButtonClick() {
                Log.d(DEBUG_TAG, "ActivityUtama --> spaceNavigationView --> onCentreButtonClick");
                if (session.isLoggedIn()) {
                    LoadOnlineTVTab();
                    LoadOnlineTVPage();
                } else {
                    ShowLoginForm();
                }
            }

            @Override
            public void onItemClick(int itemIndex, String itemName) {
                Log.d(DEBUG_TAG, "ActivityUtama --> spaceNavigationView --> onItemClick: " + itemIndex + " --> " + itemName);
                OnSpaceNavigationItemSelected(itemIndex, itemName);
            }

            @Override
            public void onItemReselected(int itemIndex, String itemName) {
                Log.d(DEBUG_TAG, "ActivityUtama --> spaceNavigationView --> onItemReselected: " + itemIndex + " --> " + itemName);
                OnSpaceNavigationItemReSelected(itemIndex, itemName);
            }
        });

        // Long clicks are only logged and trigger no navigation.
        mSpaceNavigationView.setSpaceOnLongClickListener(new SpaceOnLongClickListener() {
            @Override
            public void onCentreButtonLongClick() {
                Log.d(DEBUG_TAG, "ActivityUtama --> spaceNavigationView --> onCentreButtonLongClick");
            }

            @Override
            public void onItemLongClick(int index, String itemName) {
                Log.d(DEBUG_TAG, "ActivityUtama --> spaceNavigationView --> onItemLongClick: " + index + " --> " + itemName);
            }
        });

        // Google Sign-in client
        try {
            // Requests the email scope. The client is kept in mSignInClient, while the result of
            // the last-signed-in lookup below is discarded.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
            mSignInClient = GoogleSignIn.getClient(this, gso);
            // Check for existing Google Sign-In account
            GoogleSignIn.getLastSignedInAccount(this);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> Google Sign-in client Exception: "+e.getMessage());
        }

        // Setup main web view
        SetupWebview();
        // Assigned before RequestLocationPermission because its grant path calls
        // StartLocationUpdates, which uses this client. onDestroy also relies on it being set.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        RequestLocationPermission();
        // Posts the signing-certificate hash only if IsOnline reports a connection at this moment.
        UpdateFacebookHash();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs on each return to the foreground. The network callback is registered again after onStop
     * removed it, the custom tabs service is bound again, and the drawer menu is fetched again
     * every time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        NetworkCallbackRequestPermission();
        SetupCustomTabService();
        SetupNavigationMenus();
        // Start checking for new app version
        if (!bAppUpdateCancelled && Connection.IsOnline(mContext)) {
            // Waits 30000 ms (30 s) before starting the version check. At fire time the runnable
            // rechecks CustomTabOpened and bAppUpdateInProgress, so a tab opened in the meantime
            // or a check still running suppresses it. Repeated onStart calls each post their own
            // runnable, but the in-progress flag keeps a second chain from starting while one is
            // active.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!CustomTabOpened && !bAppUpdateInProgress) {
                        bAppUpdateInProgress = true;
                        new CheckAppVersion().execute();
                    }
                }
            }, 30000);
        }
    }

    /**
     * Removes the callback that onStart registered. If registration did not happen, for example
     * because permissions were refused, unregisterNetworkCallback throws for the unknown callback
     * and the catch absorbs it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && networkCallback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> onStop Exception:");
            Log.e(DEBUG_TAG, e.getMessage());
        }
    }

    /**
     * Location updates are requested from onCreate's permission path, so they are removed here
     * rather than in onStop. They keep arriving, and keep reaching the page, while the activity is
     * stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates start in onCreate
        mFusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Refreshes the login-dependent UI (drawer visibility, header, options menu, auth state),
     * clears CustomTabOpened because returning from a tab resumes this activity, and posts device
     * info for a logged-in user. A failure in any step skips the steps after it.
     */
    @Override
    protected void onResume() {
        Log.d(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> onResume");
        super.onResume();
        try {
            LogStatus();
            MyApplication.getInstance().SetAppIsInBackground(false);
            UpdateUIState();

            // The flag is cleared here so that the next delayed version check may run again.
            if (CustomTabOpened) {
                CustomTabOpened = false;
            }

            // Update our records with device information
            SessionManager session = new SessionManager(mContext);
            if (session.isLoggedIn()) {
                new UpdateDeviceInfo().execute();
            }

            MyApplication.getInstance().CheckNotifyMeServices();
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> onResume Exception:");
            Log.e(DEBUG_TAG, e.getMessage());
        }
    }

    /**
     * Back first closes an open drawer, and otherwise asks for confirmation before finishing. The
     * WebView's key listener handles back earlier, while the WebView has focus and has history, so
     * this runs only when that listener lets the key through.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
            alertDialog.setTitle(getString(R.string.message_close_app));
            alertDialog.setMessage(getString(R.string.text_continue) + "?");
            alertDialog.setCancelable(false).setPositiveButton(getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            }).setNegativeButton(getString(R.string.text_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }
            });
            alertDialog.create().show();
        }
    }

    /**
     * Dispatches on requestCode after first handling a null Intent, because several branches read
     * extras from it. Most handled branches return early; the app-update branch does not, so it
     * also reaches the final log line unless it finished the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(DEBUG_TAG, "ActivityUtama --> onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen usually returns no Intent. The update check is released, and a
        // pending file chooser callback is answered with null, which releases the page's file
        // input.
        if (data == null) {
            Log.e(DEBUG_TAG, "ActivityUtama --> onActivityResult --> Data is NULL");
            if (requestCode == REQUEST_ACTIVITY_APP_UPDATE) {
                bAppUpdateInProgress = false;
            }
            if (mWebviewFilePathCallback != null) {
                mWebviewFilePathCallback.onReceiveValue(null);
                mWebviewFilePathCallback = null;
            }
            return;
        }
        //
        if (requestCode == REQUEST_ACTIVITY_APP_UPDATE) {
            // ActivityAppUpdate reports its choice in the boolean extra update. true opens
            // AppConfig.GOOGLE_PLAY_APP_URL and finishes this activity. false releases the
            // in-progress flag and sets bAppUpdateCancelled, so onStart schedules no more checks.
            if (data.getBooleanExtra("update", false)) {
                // Update button pressed
                String address = AppConfig.GOOGLE_PLAY_APP_URL;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(address));
                startActivity(intent);
                finish();
            } else {
                bAppUpdateInProgress = false;
                bAppUpdateCancelled = true;
            }
        } else if (requestCode == AppConfig.REQUEST_ACTIVITY_BARCODE_SCANNER_MERCHANT) {
            // The displayValue of the scanned code selects one of three routes. An http prefix,
            // which also covers https, asks before opening the text in a custom tab. A positive
            // integer is treated as a merchant id. Anything else is handed to whichever app
            // handles it as a URI.
            Barcode barcode = data.getParcelableExtra("Barcode");
            if (barcode != null) {
                String BarcodeDisplayValue = barcode.displayValue;
                Log.d(DEBUG_TAG, "BarcodeDisplayValue --> " + BarcodeDisplayValue);
                Log.d(DEBUG_TAG, "format --> " + barcode.format);
                try {
                    if (BarcodeDisplayValue.startsWith("http")) {
                        String title = "QR Code Scanner";
                        String message = getString(R.string.text_open_url) + "\r\n" + BarcodeDisplayValue;
                        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
                        alertDialog.setTitle(title);
                        alertDialog.setMessage(message);
                        alertDialog.setCancelable(false).setPositiveButton(getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LoadCustomTabPage(BarcodeDisplayValue, "smartcv-customtab-barcode");
                            }
                        }).setNegativeButton(getString(R.string.text_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing
                            }
                        });
                        alertDialog.create().show();
                    } else {
                        // The pattern accepts an optional minus sign and digits only. For example
                        // 1234 gives merchant 1234, while -5 or 0 give non-positive ids and take
                        // the generic route like plain text. A digit string beyond int range
                        // matches the pattern, but parseInt then throws and the catch shows the
                        // error.
                        int merchantId = BarcodeDisplayValue.matches("-?\\d+") ? Integer.parseInt(BarcodeDisplayValue) : 0;
                        if (merchantId > 0) {
                            Log.d(DEBUG_TAG, "MerchantUserId: " + merchantId);
                            // commit, unlike apply, finishes both writes before ActivityScanAndPay
                            // is started for result.
                            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(getString(R.string.key_barcode), BarcodeDisplayValue);
                            editor.putBoolean(getString(R.string.key_activity_payment_data_saved), false);
                            editor.commit();
                            //
                            Intent intent = new Intent(this, ActivityScanAndPay.class);
                            startActivityForResult(intent, AppConfig.REQUEST_ACTIVITY_BARCODE_SCANNER_PAYMENT);
                        } else {
                            Log.d(DEBUG_TAG, "Parsing barcode to other app");
                            // Parsing to other intent
                            Uri uri = Uri.parse(BarcodeDisplayValue);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setPackage(null);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    // All failures in the three barcode routes end here as a dialog that can only
                    // be closed.
                    String mErrorMessage = e.getMessage();
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
                    alertDialog.setTitle("QR Code Scanner");
                    alertDialog.setMessage(mErrorMessage);
                    alertDialog.setCancelable(false).setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Do nothing
                        }
                    });
                    alertDialog.create().show();
                }
            }
            return;
        } else if (requestCode == AppConfig.REQUEST_ACTIVITY_CLICK_SHARE) {
            Log.d(DEBUG_TAG, "ActivityUtama --> onActivityResult --> REQUEST_ACTIVITY_CLICK_SHARE");
            if (WebViewMain != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebViewMain.evaluateJavascript("javascript: ShowProgress(false)", mJavascriptCallback);
            }
            return;
        } else if (requestCode == AppConfig.REQUEST_ACTIVITY_LINK_SHARE) {
            Log.d(DEBUG_TAG, "ActivityUtama --> onActivityResult --> REQUEST_ACTIVITY_LINK_SHARE");
            if (WebViewMain != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebViewMain.evaluateJavascript("javascript: ShowProgress(false)", mJavascriptCallback);
            }
            return;
        } else if (requestCode == AppConfig.REQUEST_ACTIVITY_IMAGE_CAPTURE) {
            Log.d(DEBUG_TAG, "ActivityUtama --> onActivityResult --> REQUEST_ACTIVITY_IMAGE_CAPTURE");
            if (WebViewMain != null) {
                // Send image data back to HTML
                String ImageCaptureString = data.getStringExtra("ImageCaptureString");
                String ElementId = data.getStringExtra("ElementId");
                // Invoke method in js
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Builds ImageDataFromDevice('<image>','<element id>') from the two extras as
                    // they are. For example, element id avatar gives a second argument of
                    // 'avatar'. A missing extra is concatenated as the text null.
                    String javascript = "javascript: ImageDataFromDevice('" + ImageCaptureString + "','" + ElementId + "')";
                    WebViewMain.evaluateJavascript(javascript, mJavascriptCallback);
                }
            }
            return;
        } else if (requestCode == REQUEST_ACTIVITY_PICK_FILE) {
            // Only the first returned Uri is forwarded, because the chooser was started for a
            // single image. Clearing the callback afterwards keeps a later result from answering
            // it a second time.
            Log.d(DEBUG_TAG, "HomeWebFragment --> onActivityResult --> RC_ACTIVITY_PICK_FILE");
            Uri[] results = new Uri[1];
            Uri fileUri = data.getData();
            results[0] = fileUri;
            // Send back the file URI to the Html form
            if (mWebviewFilePathCallback != null) {
                mWebviewFilePathCallback.onReceiveValue(results);
                mWebviewFilePathCallback = null;
            }
            return;
        }
        Log.d(DEBUG_TAG, "ActivityUtama --> onActivityResult --> undefine requestCode: " + requestCode);
    }


    // Register NetworkCallback
    private void RegisterNetworkCallback() {
        // Only builds the callback; NetworkCallbackRequestPermission registers it after all
        // permissions are granted. onUnavailable and onLost also show an error toast, while
        // onAvailable only sets the flag.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                IsNetworkAvailable = true;
            }

            @Override
            public void onUnavailable() {
                IsNetworkAvailable = false;
                Toasty.error(mContext, "Network connection is not available.").show();
            }

            @Override
            public void onLost(Network network) {
                IsNetworkAvailable = false;
                Toasty.error(mContext, "Network connection is lost.").show();
            }
        };
    }

    /**
     * Checks five permissions through Dexter. Only when all of them are granted is the network
     * callback registered, for networks with the internet capability. A rationale request is
     * cancelled instead of shown, so a denied permission stays denied for this call and the flag
     * keeps relying on IsOnline.
     */
    private void NetworkCallbackRequestPermission() {
        Dexter.withActivity((AppCompatActivity) mContext)
            .withPermissions(
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE)
            .withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        Log.e(DEBUG_TAG, "ActivityUtama --> NetworkCallbackRequestPermission --> Network permission has been denied permanently");
                    }
                    if (report.areAllPermissionsGranted()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                RegisterNetworkCallback();
                                ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);
                                NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
                                requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                                if (connectivityManager != null) {
                                    connectivityManager.registerNetworkCallback(requestBuilder.build(), networkCallback);
                                }
                            } catch (Exception e) {
                                Log.e(DEBUG_TAG, "ActivityUtama --> NetworkCallbackRequestPermission --> Exception: "+e.getMessage());
                            }
                        } else {
                            // registerNetworkCallback needs API 21, so older devices only get this
                            // dialog and depend on IsOnline checks.
                            ShowAlertDialog("Network Status Permission", "Network permission request not supported on this device ["+Build.VERSION.SDK_INT+"]");
                        }
                    }
                }
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    Log.d(DEBUG_TAG, "ActivityUtama --> NetworkCallbackRequestPermission --> cancelPermissionRequest");
                    token.cancelPermissionRequest();
                }
        }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Log.e(DEBUG_TAG, "ActivityUtama --> NetworkCallbackRequestPermission --> onError: " + error.toString());
            }
        }).onSameThread().check();
    }

    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.main_options, menu);
        // The menu is kept so that ValidateOptionsMenu, also called from UpdateUIState, can show
        // or hide logout when the session changes after creation.
        mOptionsMenu = menu;
        //
        ValidateOptionsMenu();
        return true;
    }

    /**
     * The settings item matches but does nothing and falls through to the superclass. System info
     * opens with a slide-up transition. Logout asks for confirmation first. Exceptions are logged
     * and also fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mSelectedMenuId = item.getItemId();
        String mMenuTitle = item.getTitle().toString();
        Log.d(DEBUG_TAG, "ActivityUtama --> onOptionsItemSelected --> "+mSelectedMenuId+", "+mMenuTitle);

        try {
            if (mSelectedMenuId == R.id.main_action_settings) {
                // Setting Screen
            } else if (mSelectedMenuId == R.id.main_action_system) {
                startActivity(new Intent(this, ActivitySystemInfo.class));
                overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
                return true;
            } else if (mSelectedMenuId == R.id.main_action_logout) {
                // Logout from server
                MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
                alertDialog.setTitle(getString(R.string.dialog_label_logout));
                alertDialog.setMessage(getString(R.string.text_continue) + "?");
                alertDialog.setCancelable(false).setPositiveButton(getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                    // The session flag is cleared first, so that UpdateUIState resets stored user
                    // data and hides login-only items. Online, the portal's logout page is then
                    // loaded in the WebView. Offline, the login form is shown instead.
                    public void onClick(DialogInterface dialog, int id) {
                        SessionManager session = new SessionManager(getApplicationContext());
                        session.setLogin(false);
                        UpdateUIState();
                        //
                        if (IsNetworkAvailable || IsOnline()) {
                            LoadWebHomePage("https://portal.example/app/logoutfromapp.php");
                        } else {
                            ShowLoginForm();
                        }
                    }
                }).setNegativeButton(getString(R.string.text_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                });
                alertDialog.create().show();
                return true;
            }
        } catch (Exception ex) {
            Log.e(DEBUG_TAG, "ActivityUtama onOptionsItemSelected --> Exception");
            Log.e(DEBUG_TAG, ex.getMessage());
        }

        return super.onOptionsItemSelected(item);
    }

    // ValidateOptionsMenu
    private void ValidateOptionsMenu() {
        // Validate logout options menu
        SessionManager session = new SessionManager(mContext);
        // Logout is shown only for a logged-in session. mOptionsMenu must already be set by
        // onCreateOptionsMenu.
        if (session.isLoggedIn()) {
            mOptionsMenu.findItem(R.id.main_action_logout).setVisible(true);
        } else {
            mOptionsMenu.findItem(R.id.main_action_logout).setVisible(false);
        }
    }

    // Handle Navigation View Selection
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Looks the tapped id up among the server items first. A match is routed by LinkType: an
        // internal activity chosen by Name, a WebView page, or a custom tab, with LinkRef as the
        // target. Items flagged Auth send logged-out users to the login form. The built-in home
        // item applies only when no server item matched. The method returns true on every path, so
        // the tapped item stays checked.
        int selectedItemId = item.getItemId();
        String menuTitle = item.getTitle().toString();
        Log.d(DEBUG_TAG, "ActivityUtama --> onNavigationItemSelected --> " + selectedItemId + ", " + menuTitle);
        item.setChecked(true);
        drawerLayout.closeDrawers();
        int versionCode = 0;
        SessionManager session = new SessionManager(mContext);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {}
        // Check custom menu items
        try {
            boolean menuItemExist = false;
            // Every group is scanned. The inner break stops at the first matching item in a group,
            // but later groups are still searched, so a duplicate ID in another group would be
            // acted on a second time.
            for (int l = 0; l < NavigationMenusArray.length(); l++) {
                JSONObject jsonObject = NavigationMenusArray.getJSONObject(l);
                JSONArray jsonArray = new JSONArray();
                int groupItemId = 0;
                if (jsonObject.has("ID")) {
                    groupItemId = jsonObject.getInt("ID");
                }
                if (jsonObject.has("Items")) {
                    jsonArray = jsonObject.getJSONArray("Items");
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject childObject = jsonArray.getJSONObject(i);
                    int menuItemId = 0;
                    if (childObject.has("ID")) {
                        menuItemId = childObject.getInt("ID");
                    }
                    if (menuItemId == selectedItemId) {
                        menuItemExist = true;
                        Log.d(DEBUG_TAG, "Custom menu item --> MenuItemId: " + menuItemId);
                        //
                        boolean itemAuth = false;
                        boolean canOpen = true;
                        int itemLinkType = 0;
                        String itemObjName = null;
                        String linkRef = null;
                        if (childObject.has("LinkType")) {
                            itemLinkType = childObject.getInt("LinkType");
                        }
                        if (childObject.has("Auth")) {
                            itemAuth = childObject.getBoolean("Auth");
                        }
                        // Auth items open only for a logged-in session; missing Auth counts as
                        // false, so such items open for everyone.
                        if (itemAuth && !session.isLoggedIn()) {
                            canOpen = false;
                        }
                        // Items requiring authentication need a logged in user
                        if (canOpen) {
                            if (childObject.has("LinkRef")) {
                                linkRef = childObject.getString("LinkRef");
                            }
                            // Local
                            if (itemLinkType == AppConfig.NAVIGATION_MENU_LINK_TYPE_INTERNAL) {
                                // Name picks one of four activities, each sliding in from the
                                // right. Any other name opens nothing.
                                Log.d(DEBUG_TAG, "Internal link --> MenuItemId: " + menuItemId);
                                if (childObject.has("Name")) {
                                    itemObjName = childObject.getString("Name");
                                }
                                Log.d(DEBUG_TAG, "Internal link --> ObjName: " + itemObjName);
                                if (itemObjName.equals("nav_profile")) {
                                    startActivity(new Intent(this, ActivityProfile.class));
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                } else if (itemObjName.equals("nav_register")) {
                                    startActivity(new Intent(this, ActivityRegisterMember.class));
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                } else if (itemObjName.equals("nav_activate_card")) {
                                    startActivity(new Intent(this, ActivityActivateCard.class));
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                } else if (itemObjName.equals("nav_contact_us")) {
                                    startActivity(new Intent(this, ActivityContact.class));
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                }
                            } else if (itemLinkType == AppConfig.NAVIGATION_MENU_LINK_TYPE_WEB) {
                                // Load Webview page
                                if (IsNetworkAvailable || IsOnline()) {
                                    // An empty or missing LinkRef shows an error toast. Otherwise
                                    // the page loads through LoadWebHomePage with the usual
                                    // credential headers. When both network checks fail, this
                                    // branch does nothing.
                                    if (linkRef != null && !TextUtils.isEmpty(linkRef)) {
                                        LoadWebHomePage(linkRef);
                                    } else {
                                        Toasty.error(mContext, "Invalid Web Link: " + linkRef).show();
                                    }
                                }
                            } else if (itemLinkType == AppConfig.NAVIGATION_MENU_LINK_TYPE_CUSTOMTAB) {
                                // Check for chrometab compatible browser installed
                                if (CustomTabPackageName != null) {
                                    // Custom-tab links need both a bound browser package and a
                                    // connected client. The scheme smartcv-customtab-weblink
                                    // becomes the referrer prefix and smartcvscheme header in
                                    // LoadCustomTabPage.
                                    if (linkRef != null && !TextUtils.isEmpty(linkRef)) {
                                        if (customTabsClient != null) {
                                            LoadCustomTabPage(linkRef, "smartcv-customtab-weblink");
                                        } else {
                                            Toasty.error(mContext, "Customtab client is not valid.").show();
                                        }
                                    } else {
                                        Log.e(DEBUG_TAG, "Web link --> " + linkRef);
                                        Toasty.error(mContext, "Invalid Web Link").show();
                                    }
                                }
                            } else {
                                Toasty.error(mContext, "Invalid link type: " + itemLinkType).show();
                            }
                        } else {
                            ShowLoginForm();
                        }
                        break;
                    }
                }
            }
            if (menuItemExist) {
                return true;
            }
            // Build-in menu items
            if (selectedItemId == R.id.nav_home && IsNetworkAvailable) {
                // The built-in home reload checks only IsNetworkAvailable, not IsOnline, so it
                // does nothing until the network callback has reported a network.
                Log.d(DEBUG_TAG, "Menu Home --> selectedItemId: " + selectedItemId);
                LoadWebHomePage(AppConfig.URL_HOMEPAGE+"?init=1");
            }
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> onNavigationItemSelected Exception: " + e.getMessage());
        }
        return true;
    }


    // Fetch navigation menus from server
    private void SetupNavigationMenus() {
        // Runs asynchronously on every onStart. The reply replaces the drawer contents in
        // GetNavigationMenus.onPostExecute, which then calls ValidateNavigationMenus.
        new GetNavigationMenus().execute();
    }


    // Validate Navigation Menus Items
    private void ValidateNavigationMenus() {
        // Re-applies visibility to every server item. Auth items follow the login state and ignore
        // Visible, while other items take Visible, which is false when absent. Groups without an
        // ID are skipped entirely. Called from UpdateUIState and after each menu rebuild.
        try {
            NavigationView navigationView = findViewById(R.id.ActivityUtamaNavigationView);
            Menu navMenu = navigationView.getMenu();
            SessionManager session = new SessionManager(mContext);

            for (int l=0; l< NavigationMenusArray.length(); l++) {
                int groupItemId = 0;
                JSONObject jsonObject = NavigationMenusArray.getJSONObject(l);
                if (jsonObject.has("ID")) {
                    groupItemId = jsonObject.getInt("ID");
                    JSONArray jsonArray = new JSONArray();
                    if (jsonObject.has("Items")) {
                        jsonArray = jsonObject.getJSONArray("Items");
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        int menuItemId = 0;
                        boolean auth = false;
                        boolean visible = false;
                        boolean checked = false;
                        String title = null;
                        //
                        JSONObject childObject = jsonArray.getJSONObject(i);
                        if (childObject.has("ID")) {
                            menuItemId = childObject.getInt("ID");
                        }
                        //
                        if (childObject.has("Auth")) {
                            auth = childObject.getBoolean("Auth");
                        }
                        if (childObject.has("Visible")) {
                            visible = childObject.getBoolean("Visible");
                        }
                        if (childObject.has("Checked")) {
                            checked = childObject.getBoolean("Checked");
                        }
                        if (childObject.has("Title")) {
                            title = childObject.getString("Title");
                        }
                        MenuItem menuItem = navMenu.findItem(menuItemId);
                        if (auth) {
                            // Check if user is authenticated or not
                            if (session.isLoggedIn()) {
                                menuItem.setVisible(true);
                            } else {
                                menuItem.setVisible(false);
                            }
                        } else {
                            menuItem.setVisible(visible);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(DEBUG_TAG, "ActivityUtama --> ValidateNavigationMenus --> Exception: "+ex.getMessage());
        }
    }


    // Handle bottom navigation view reselection
    private void OnSpaceNavigationItemReSelected(int itemIndex, String itemName) {
        // Reselection runs the full selection again, so tapping the current tab reloads its page
        // or reopens its custom tab.
        iBottomNavigationSelectedId = itemIndex;
        OnSpaceNavigationItemSelected(itemIndex, itemName);
    }


    // Bottom Space Navigation Item Listener
    private void OnSpaceNavigationItemSelected(int itemIndex, String itemName) {
        // Hides all four tab containers, shows the main one, and loads the page for the index: 0
        // loads the home page in the WebView, and 1 to 3 open a custom tab. For 1 to 3,
        // ShowLoadingFragment then hides the main container again, leaving only the first
        // container visible behind the tab.
        iBottomNavigationSelectedId = itemIndex;
        FrameLayout navMainTab = findViewById(R.id.ActivityUtamaTabContainerMain);
        FrameLayout navFirstTab = findViewById(R.id.ActivityUtamaTabContainerFirst);
        FrameLayout navLoginTab = findViewById(R.id.ActivityUtamaTabContainerLogin);
        FrameLayout navOtpTab = findViewById(R.id.ActivityUtamaTabContainerOTP);
        navMainTab.setVisibility(View.GONE);
        navFirstTab.setVisibility(View.GONE);
        navLoginTab.setVisibility(View.GONE);
        navOtpTab.setVisibility(View.GONE);
        // An index outside 0 to 3 leaves every container hidden and loads nothing.
        switch (iBottomNavigationSelectedId) {
            case 0:
                navMainTab.setVisibility(View.VISIBLE);
                LoadWebHomePage(AppConfig.URL_HOMEPAGE+"?init=1");
                break;
            case 1:
                navMainTab.setVisibility(View.VISIBLE);
                LoadFacebookTab();
                LoadFacebookPage();
                break;
            case 2:
                navMainTab.setVisibility(View.VISIBLE);
                LoadYoutubeTab();
                LoadYoutubePage();
                break;
            case 3:
                navMainTab.setVisibility(View.VISIBLE);
                LoadInstagramTab();
                LoadInstagramPage();
                break;
        }
    }

    // Setup Bottom Navigation Space Items
    private void SetupSpaceNavigationItems() {
        // The insertion order of the four side items sets the indices 0 to 3 that
        // OnSpaceNavigationItemSelected switches on, so reordering these lines changes which page
        // each icon opens. The centre icon is set separately and has no index.
        try {
            mSpaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.ic_home_black_24dp));
            mSpaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.com_facebook_button_icon));
            mSpaceNavigationView.setCentreButtonIcon(R.drawable.ic_tv_black_24dp);
            mSpaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.ic_video_library_black_24dp));
            mSpaceNavigationView.addSpaceItem(new SpaceItem("", R.drawable.ic_photo_camera_black_24dp));
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> SetupSpaceNavigationItems Exception: "+e.getMessage());
        }
    }

    // Setup WebView
    private void SetupWebview() {
        // Sets up the WebView, exposes JSInterfaceWebview to page scripts under the name Android,
        // attaches both clients, and then loads the home page. The clients are attached before
        // that load so that its callbacks reach them.
        try {
            WebViewMain.setVisibility(View.VISIBLE);
            webSettings = WebViewMain.getSettings();
            // Enables the acceptance of cookies (required for login)
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Enable DOM storage
            webSettings.setDomStorageEnabled(true);
            // Disable webview cache
            webSettings.setAppCacheEnabled(false);
            webSettings.setDatabaseEnabled(false);
            // Enable gelocation
            webSettings.setGeolocationEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            WebViewMain.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // Wide viewport and overview mode lay a page out at its viewport meta width and then
            // zoom out to fit the screen.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(true);
            // Pinch zoom works through the built-in controls, while their on-screen buttons stay
            // hidden.
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            // Javascript
            webSettings.setJavaScriptEnabled(true);
            WebViewMain.addJavascriptInterface(new JSInterfaceWebview(mContext), "Android");
            // Chrome client
            WebViewMain.setWebChromeClient(new MyWebChromeClient());
            // Webview client
            WebViewMain.setWebViewClient(new MyWebViewClient());
            // Scrollbars
            WebViewMain.setVerticalScrollBarEnabled(true);
            WebViewMain.setHorizontalScrollBarEnabled(false);
            // Close the drawer or go back in the webview history on back key
            WebViewMain.setOnKeyListener(new View.OnKeyListener() {
                // While the drawer is open, every key is consumed here to close it, not only back.
                // Back then walks the WebView history: goBack runs only on key up, but both down
                // and up are consumed. With no history, returning false lets onBackPressed show
                // the exit dialog.
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    DrawerLayout drawerLayout = findViewById(R.id.ActivityUtamaDrawer);
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if(WebViewMain.canGoBack()) {
                            if (event.getAction() == KeyEvent.ACTION_UP) WebViewMain.goBack();
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Load the homepage with userid
            LoadWebHomePage(AppConfig.URL_HOMEPAGE+"?init=1");
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> SetupWebview --> Exception");
            Log.e(DEBUG_TAG, e.getMessage());
        }
    }



    /**
     * Loads Url in the WebView with headers carrying user id, password, app version code,
     * OneSignal player id, authorised device id and phone number from preferences. It refuses only
     * when both IsNetworkAvailable and IsOnline report offline, and then shows a dialog instead.
     * Used for the home page, drawer web links and the logout page.
     */
    public void LoadWebHomePage(String Url) {
        if (!IsNetworkAvailable && !IsOnline()) {
            ShowAlertDialog(mContext.getString(R.string.app_name), mContext.getString(R.string.message_check_internet_connection));
        } else {
            Log.d(DEBUG_TAG, "ActivityUtama --> LoadWebHomePage: " + Url);
            int versionCode = 0;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (Exception e) {}
            // Validate webview user
            try {
                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // A missing user id falls back to "0". The other missing values come back null and
                // go into the header map as null.
                String UserId = sharedPreferences.getString(getString(R.string.key_userid), "0");
                String Password = sharedPreferences.getString(mContext.getString(R.string.key_password), null);
                String AuthorisedDeviceId = sharedPreferences.getString(mContext.getString(R.string.key_authorised_device_id), null);
                String PhoneNumber = sharedPreferences.getString(mContext.getString(R.string.key_phone_number), null);
                // Get Onesignal PlayerId
                String OneSignalPlayerId = null;
                try {
                    // The player id is sent only when notifications are both permitted and
                    // subscribed; otherwise that header carries null.
                    OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
                    // Get permission and subscription status
                    boolean isPermissionEnabled = status.getPermissionStatus().getEnabled();
                    boolean isSubscribed = status.getSubscriptionStatus().getSubscribed();
                    //
                    if (isPermissionEnabled && isSubscribed) {
                        OneSignalPlayerId = status.getSubscriptionStatus().getUserId();
                    }
                } catch (Exception e) {
                    Log.e(DEBUG_TAG, "ActivityUtama --> LoadCustomTabPage() --> OneSignalPlayerId Exception: " + e.getMessage());
                }

                // Load the url with extra headers
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("smartcvheader", "smartcvwebview");
                extraHeaders.put("smartcvuser", UserId);
                extraHeaders.put("smartcvpassword", Password);
                extraHeaders.put("smartcvversion", Integer.toString(versionCode));
                extraHeaders.put("smartcvplayerid", OneSignalPlayerId);
                extraHeaders.put("smartcvdeviceid", AuthorisedDeviceId);
                extraHeaders.put("smartcvphonenumber", PhoneNumber);
                WebViewMain.loadUrl(Url, extraHeaders);
                WebViewMain.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.d(DEBUG_TAG, "ActivityUtama --> LoadWebHomePage Exception");
                Log.d(DEBUG_TAG, e.getMessage());
            }
        }
    }


    // Update UI State based on authentication
    public void UpdateUIState() {
        // Single refresh point after the login state changes: drawer visibility, the profile
        // header (behind a storage permission check), the options menu, and the LiveData auth
        // state. A logged-out session also resets stored user data. An exception in any step skips
        // the steps after it.
        Log.d(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateUIState");
        try {
            SessionManager session = new SessionManager(mContext);
            ValidateNavigationMenus();
            LoadProfile();
            ValidateOptionsMenu();
            if (session.isLoggedIn()) {
                loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.AUTHENTICATED);
            } else {
                loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.UNAUTHENTICATED);
                ResetUserData();
            }
        } catch (Exception e) {
            Log.d(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateUIState --> Exception:");
            Log.e(DEBUG_TAG, e.toString());
        }
    }

    // Change navigation tab
    public void ChangeNavigationTab(int itemIndex) {
        // itemIndex follows the same 0 to 3 order as SetupSpaceNavigationItems.
        Log.d(DEBUG_TAG, "ActivityUtama --> ChangeNavigationTab");
        SpaceNavigationView spaceNavigationView = findViewById(R.id.ActivityUtamaSpaceNavigation);
        spaceNavigationView.changeCurrentItem(itemIndex);
    }


    // Hide all navigation tabs
    public void ResetNavigationTabs() {
        // Every Show* method calls this first and then reveals one container, so exactly one of
        // the four is visible afterwards.
        Log.d(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> ResetNavigationTabs");
        FrameLayout navMainTab = findViewById(R.id.ActivityUtamaTabContainerMain);
        FrameLayout navFirstTab = findViewById(R.id.ActivityUtamaTabContainerFirst);
        FrameLayout navLoginTab = findViewById(R.id.ActivityUtamaTabContainerLogin);
        FrameLayout navOtpTab = findViewById(R.id.ActivityUtamaTabContainerOTP);
        navMainTab.setVisibility(View.GONE);
        navFirstTab.setVisibility(View.GONE);
        navLoginTab.setVisibility(View.GONE);
        navOtpTab.setVisibility(View.GONE);
    }

    // Show main tab
    public void ShowMainTab() {
        Log.d(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> ShowMainTab");
        ResetNavigationTabs();
        FrameLayout navMainTab = findViewById(R.id.ActivityUtamaTabContainerMain);
        navMainTab.setVisibility(View.VISIBLE);
    }

    // Show otp tab
    public void ShowOTPTab(String ReturnUrl, String PhoneNumber) {
        // Switches to the OTP container and navigates its own nav host to the OTP destination,
        // passing ReturnUrl and PhoneNumber as arguments. The animations enter from the right and
        // leave to the right when popped.
        Log.d(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> ShowOTPTab");
        ResetNavigationTabs();
        FrameLayout navOtpTab = findViewById(R.id.ActivityUtamaTabContainerOTP);
        navOtpTab.setVisibility(View.VISIBLE);
        //
        Bundle args = new Bundle();
        args.putString("ReturnUrl", ReturnUrl);
        args.putString("PhoneNumber", PhoneNumber);
        NavOptions.Builder builder = new NavOptions.Builder();
        builder.setEnterAnim(R.anim.slide_in_right);
        builder.setPopEnterAnim(R.anim.slide_in_left);
        builder.setExitAnim(R.anim.slide_out_left);
        builder.setPopExitAnim(R.anim.slide_out_right);
        Navigation.findNavController((Activity) mContext, R.id.ActivityUtamaNavHostOTP)
                .navigate(R.id.NavGraph_OTPFragment, args, builder.build());
    }

    // Show login fragment
    public void ShowLoginForm() {
        // Each container has its own NavHost, so this navigation affects only the login host; the
        // other hosts keep their back stacks.
        Log.d(DEBUG_TAG, "ActivityUtama --> ShowLoginForm");
        ResetNavigationTabs();
        FrameLayout NavLoginTab = findViewById(R.id.ActivityUtamaTabContainerLogin);
        NavLoginTab.setVisibility(View.VISIBLE);
        NavOptions.Builder builder = new NavOptions.Builder();
        builder.setEnterAnim(R.anim.slide_in_right);
        builder.setPopEnterAnim(R.anim.slide_in_left);
        builder.setExitAnim(R.anim.slide_out_left);
        builder.setPopExitAnim(R.anim.slide_out_right);
        Navigation.findNavController((Activity) mContext, R.id.ActivityUtamaNavHostLogin)
                .navigate(R.id.NavGraph_LoginFragment, null, builder.build());
    }

    // Show loading fragment
    private void ShowLoadingFragment() {
        // Used by all four custom-tab tabs. The first container's host shows the destination
        // NavGraph_NoConnectionFragment while the tab opens on top.
        Log.d(DEBUG_TAG, "ActivityUtama --> ShowLoadingFragment");
        ResetNavigationTabs();
        FrameLayout navFirstTab = findViewById(R.id.ActivityUtamaTabContainerFirst);
        navFirstTab.setVisibility(View.VISIBLE);
        NavOptions.Builder builder = new NavOptions.Builder();
        builder.setEnterAnim(R.anim.slide_in_right);
        builder.setPopEnterAnim(R.anim.slide_in_left);
        builder.setExitAnim(R.anim.slide_out_left);
        builder.setPopExitAnim(R.anim.slide_out_right);
        Navigation.findNavController((Activity) mContext, R.id.ActivityUtamaNavHostFirst)
            .navigate(R.id.NavGraph_NoConnectionFragment, null, builder.build());
    }


    /**
     * Logs the stored user id, username, phone number and current player id on every resume; the
     * player id is null unless notifications are permitted and subscribed.
     */
    private void LogStatus() {
        SharedPreferences sp = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String UserId = sp.getString(getString(R.string.key_userid), "0");
        String Username = sp.getString(getString(R.string.key_username), null);
        String PhoneNumber = sp.getString(mContext.getString(R.string.key_phone_number), null);
        // Get Onesignal PlayerId
        String OneSignalPlayerId = null;
        try {
            OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
            // Get permission and subscription status
            boolean isPermissionEnabled = status.getPermissionStatus().getEnabled();
            boolean isSubscribed = status.getSubscriptionStatus().getSubscribed();
            //
            if (isPermissionEnabled && isSubscribed) {
                OneSignalPlayerId = status.getSubscriptionStatus().getUserId();
            }
            Log.d(DEBUG_TAG, "ActivityUtama --> LogStatus --> UserId: " + UserId + " @ " + Username);
            Log.d(DEBUG_TAG, "ActivityUtama --> LogStatus --> Phone Number: " + PhoneNumber);
            Log.d(DEBUG_TAG, "ActivityUtama --> LogStatus --> Player ID: " + OneSignalPlayerId);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> LogStatus() --> Exception: " + e.getMessage());
        }
    }


    // reset app data
    private void ResetUserData() {
        // Overwrites values instead of clearing the whole file. The user id becomes "0", the same
        // default every reader uses. putString with null removes the key, so username, password
        // and email disappear. Phone number, device id and location stay stored.
        Log.d(DEBUG_TAG, "ActivityUtama --> ResetUserData");
        SharedPreferences mSharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        //
        editor.putString(getString(R.string.key_userid), "0");
        editor.putString(getString(R.string.key_username), null);
        editor.putString(getString(R.string.key_password), null);
        editor.putString(getString(R.string.key_email), null);
        editor.commit();
    }


    // Load profile
    private void LoadProfile() {
        // The header is refreshed only after both storage permissions are granted. If either is
        // denied, UpdateProfile is skipped and the header and toolbar title keep their previous
        // values, even after logout.
        Dexter.withActivity((AppCompatActivity) mContext)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Log.e(DEBUG_TAG, "ActivityUtama --> LoadProfile --> External storage permissions has been denied permanently");
                        }
                        if (report.areAllPermissionsGranted()) {
                            UpdateProfile();
                        }
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        Log.d(DEBUG_TAG, "ActivityUtama --> LoadProfile --> cancelPermissionRequest");
                        token.cancelPermissionRequest();
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Log.e(DEBUG_TAG, "ActivityUtama --> LoadProfile --> Permission --> onError: " + error.toString());
            }
        }).onSameThread().check();
    }


    /**
     * Logged in: the avatar comes from profile.png and the background from profilebg.png in
     * app-private files, each only when present, and the name is the stored username. Logged out:
     * the app name and bundled default images. It finishes by syncing the toolbar title. A missing
     * header view only logs.
     */
    private void UpdateProfile() {
        try {
            Log.d(DEBUG_TAG, "ActivityUtama --> UpdateProfile");
            SessionManager session = new SessionManager(mContext);
            SharedPreferences mSharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            NavigationView navigationView = findViewById(R.id.ActivityUtamaNavigationView);
            View headerView = navigationView.getHeaderView(0);

            if (headerView != null) {
                CircleImageView profileCircleAvatar = headerView.findViewById(R.id.NavHeaderImageCircleAvatar);
                SimpleDraweeView profileBackground = headerView.findViewById(R.id.DraweeNavHeaderProfileBackground);
                TextView profileName = headerView.findViewById(R.id.NavHeaderTxtProfileName);


                if (session.isLoggedIn()) {
                    // Load image from internal storage
                    File avatarFile = new File(getFilesDir(), "profile.png");
                    String avatarPath = avatarFile.getAbsolutePath();

                    if (avatarFile.exists()) {
                        try {
                            // decodeFile returns null for a file that is not a decodable image,
                            // and the current avatar is then kept.
                            Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarPath);
                            if (avatarBitmap != null) {
                                profileCircleAvatar.setImageBitmap(avatarBitmap);
                            }
                        } catch (Exception e) {
                            Log.e(DEBUG_TAG, "ActivityUtama --> UpdateProfile --> Profile image Exception: " + e.getMessage());
                        }
                    }
                    // Background
                    File BackgroundFile = new File(getFilesDir(), "profilebg.png");
                    if (BackgroundFile.exists()) {
                        try {
                            profileBackground.setImageURI(Uri.fromFile(BackgroundFile));
                        } catch (Exception e) {
                            Log.e(DEBUG_TAG, "ActivityUtama --> UpdateProfile --> Profile background image Exception: " + e.getMessage());
                        }
                    }
                    // Falls back to the app name when no username is stored.
                    profileName.setText(mSharedPreferences.getString(getString(R.string.key_username), getString(R.string.app_name)));
                } else {
                    profileName.setText(getString(R.string.app_name));
                    //
                    Drawable DefaultAvatar = null;
                    Drawable DefaultBackground = null;
                    DefaultAvatar = getApplicationContext().getResources().getDrawable(R.drawable.avatar_male);
                    DefaultBackground = getApplicationContext().getResources().getDrawable(R.drawable.bgprofile_250);
                    //
                    profileCircleAvatar.setImageDrawable(DefaultAvatar);
                    profileBackground.setImageDrawable(DefaultBackground);
                }
                // Update Toolbar
                UpdateToolbarStatus();
            } else {
                Log.e(DEBUG_TAG, "ActivityUtama --> UpdateProfile --> headerView is NULL");
            }
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> UpdateProfile --> Exception: "+e.getMessage());
        }
    }


    // Update toolbar status
    private void UpdateToolbarStatus() {
        // The toolbar title mirrors the header name: the stored username when logged in, the app
        // name otherwise.
        Log.d(DEBUG_TAG, "ActivityUtama --> UpdateToolbarStatus");
        try {
            SessionManager mSessionManager = new SessionManager(mContext);
            if (mSessionManager.isLoggedIn()) {
                SharedPreferences mSharedPreferences = mContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String mUsername = mSharedPreferences.getString(getString(R.string.key_username), getString(R.string.app_name));
                mToolbarTitle.setText(mUsername);
            } else {
                mToolbarTitle.setText(getString(R.string.app_name));
            }
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> UpdateToolbarStatus Exception: "+e.getMessage());
        }
    }

    // Setup Custom Tabs
    private void SetupCustomTabService() {
        // Binds to the package named by AppConfig.GOOGLE_CHROME_PACKAGE_NAME. When it is not
        // installed, getPackageInfo throws NameNotFoundException and CustomTabPackageName stays
        // null, which turns custom-tab links off. Runs on every onStart, binding again each time.
        try {
            String ChromeTabPackageName = getPackageManager().getPackageInfo(AppConfig.GOOGLE_CHROME_PACKAGE_NAME, 0).packageName;
            CustomTabPackageName = ChromeTabPackageName;
            if (ChromeTabPackageName != null) {
                CustomTabsClient.bindCustomTabsService(mContext, ChromeTabPackageName, new CustomTabsServiceConnection() {
                            @Override
                            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                                mSession = client.newSession(callback);
                                customTabsClient = client;
                                // warmup asks the browser process to start before the first
                                // launch; 0L passes no flags. The relationship for
                                // AppConfig.URL_ANDROID_MOBILE_SOCIAL is then validated, and its
                                // result is only logged by callback.
                                customTabsClient.warmup(0L);
                                mSession.validateRelationship(CustomTabsService.RELATION_USE_AS_ORIGIN, Uri.parse(AppConfig.URL_ANDROID_MOBILE_SOCIAL), null);
                            }
                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                                Log.d(DEBUG_TAG, "CustomTabsClient --> onServiceDisconnected: "+ name.toShortString());
                                customTabsClient = null;
                            }
                        });
            } else {
                Toasty.error(mContext, "Chrometab package name is null.").show();
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(DEBUG_TAG, "ActivityUtama --> SetupCustomTabService Exception:");
            Log.e(DEBUG_TAG, ex.getMessage());
        }
    }

    // Get custom tab builder
    private CustomTabsIntent.Builder GetCustomTabBuilder() {
        // Initialize builder
        CustomTabsIntent.Builder builder = null;
        // Create close button
        Bitmap closeIconBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_cancel_black_18dp);
        // Builder without a session, used by LoadCustomTabPage, which reapplies color, animations
        // and close icon and then hides the title and URL bar.
        builder = new CustomTabsIntent.Builder();
        // Show title
        builder.setShowTitle(true);
        // Set toolbar color
        builder.setToolbarColor(Color.parseColor("#2196f3"));
        // Set start and exit animations
        builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
        builder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // Add close button
        builder.setCloseButtonIcon(closeIconBitmap);
        // Enable Share
        builder.setDefaultShareMenuItemEnabled(true);
        return builder;
    }


    /**
     * Same appearance as the builder without a session, but bound to session; the URL bar hides on
     * scroll, and the final setShowTitle(false) overrides the true set earlier.
     */
    private CustomTabsIntent.Builder GetCustomTabBuilder(CustomTabsSession session) {
        // Initialize builder
        CustomTabsIntent.Builder builder = null;
        // Create close button
        Bitmap closeIconBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_cancel_black_18dp);
        builder = new CustomTabsIntent.Builder(session);
        // Show title
        builder.setShowTitle(true);
        // Set toolbar color
        builder.setToolbarColor(Color.parseColor("#2196f3"));
        // Set start animation
        builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
        // Set exit animation
        builder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // Add close button
        builder.setCloseButtonIcon(closeIconBitmap);
        // Enable Share
        builder.setDefaultShareMenuItemEnabled(true);
        // Hide URL bar and title
        builder.setUrlBarHidingEnabled(true);
        builder.setShowTitle(false);
        return builder;
    } // getCustomTabBuilder



    /**
     * Builds the intent that OpenChromeTab launches. For URLs accepted by AppConfig.IsPortalUrl,
     * the referrer is an android-app URI made of the package name followed by a query with userid,
     * version, pwd and phone. For example user 42 and version 7 give
     * ?userid=42&version=7&pwd=...&phone=... after the package. Below API 17 it returns null,
     * which OpenChromeTab reports as an error.
     */
    private CustomTabsIntent getExtraHeadersIntent(CustomTabsSession session, String loadUri){
        SharedPreferences mSharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String userid = mSharedPreferences.getString(getString(R.string.key_userid), "0");
        String password = mSharedPreferences.getString(mContext.getString(R.string.key_password), null);
        String phoneNumber = mSharedPreferences.getString(mContext.getString(R.string.key_phone_number), null);
        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            CustomTabsIntent cti = GetCustomTabBuilder(session).build();

            // Pass user data to the portal's server through the referrer
            if (AppConfig.IsPortalUrl(loadUri)) {
                // Uri.encode returns null for null input, so a missing password or phone becomes
                // the text null in the query.
                String referrerParam = "?userid="+Uri.encode(userid)+"&version="+versionCode+"&pwd="+Uri.encode(password)+"&phone="+Uri.encode(phoneNumber);
                String packageName = mContext.getPackageName();
                String referrer = ""+packageName+referrerParam;
                Log.d(DEBUG_TAG, "getExtraHeadersIntent --> referrer: "+packageName);

                cti.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + referrer));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    cti.intent.putExtra(Intent.EXTRA_REFERRER_NAME, Uri.parse("android-app://" + referrer));
                }
            }
            return cti;
        } else {
            return null;
        }
    }


    // Open Chrome Tab with hidden toolbar using active session
    public void OpenChromeTab(String loadUri) {
        // Opens loadUri in the bound session, with referrer data from getExtraHeadersIntent.
        // CustomTabOpened is reset first and set again only after a successful launch. A missing
        // session or intent becomes an error dialog, and below API 17 nothing happens.
        Log.d(DEBUG_TAG, "OpenChromeTab --> Url --> "+loadUri);
        CustomTabOpened = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (mSession == null) {
                    throw new Exception("Invalid chrometab session");
                }
                CustomTabsIntent cti = getExtraHeadersIntent(mSession, loadUri);
                if (cti == null) {
                    throw new Exception("Invalid chrometab intent");
                }
                cti.launchUrl(mContext, Uri.parse(loadUri));
                CustomTabOpened = true;
            }
        } catch (Exception e) {
            Alert.ShowAlertDialog(mContext,"System Error", e.getMessage());
        }
    }


    // Chrometab
    private void LoadCustomTabPage(String Url, String schemeLink) {
        // Opens Url in the bound browser with custom headers in Browser.EXTRA_HEADERS. The
        // referrer is schemeLink followed directly by the package name, so a scheme ending in /tv
        // and package com.solrelor.app give ...tvcom.solrelor.app. User id and password go into
        // the headers only for portal URLs, while version and player id always do. It returns
        // silently when no client is connected.
        Log.d(DEBUG_TAG, "ActivityUtama --> LoadCustomTabPage --> " + Url);
        try {
            if (!IsNetworkAvailable && !IsOnline()) {
                ShowAlertDialog("Chrome Tab", mContext.getString(R.string.message_check_internet_connection));
            } else {
                Bitmap closeIconBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_cancel_black_18dp);
                if (customTabsClient == null) {
                    return;
                }
                // The builder already carries color, animations and close icon. Setting them again
                // here has no further effect, and the title and URL bar are then hidden.
                CustomTabsIntent.Builder builder = GetCustomTabBuilder();
                // Set toolbar color
                builder.setToolbarColor(Color.parseColor("#2196f3"));
                // Set start animation
                builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
                // Set exit animation
                builder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                // Add close button
                builder.setCloseButtonIcon(closeIconBitmap);
                // Hide URL bar and title
                builder.setUrlBarHidingEnabled(true);
                builder.setShowTitle(false);
                //
                CustomTabsIntent customTabsIntent = builder.build();
                // Pinning the intent to the bound package opens the tab in that browser instead of
                // the system default handler.
                if (CustomTabPackageName != null) {
                    customTabsIntent.intent.setPackage(CustomTabPackageName);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Log.d(DEBUG_TAG, "ActivityUtama --> LoadCustomTabPage --> Scheme: " + schemeLink);
                    // This package value will be checked at the server
                    customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(schemeLink + mContext.getPackageName()));
                }
                // Send extra headers to server
                try {
                    int versionCode = 0;
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        versionCode = packageInfo.versionCode;
                    } catch (Exception e) {}
                    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    String UserId = sharedPreferences.getString(getString(R.string.key_userid), "0");
                    String Password = sharedPreferences.getString(mContext.getString(R.string.key_password), null);
                    // Get Onesignal PlayerId
                    String OneSignalPlayerId = null;
                    try {
                        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
                        // Get permission and subscription status
                        boolean isPermissionEnabled = status.getPermissionStatus().getEnabled();
                        boolean isSubscribed = status.getSubscriptionStatus().getSubscribed();
                        //
                        if (isPermissionEnabled && isSubscribed) {
                            OneSignalPlayerId = status.getSubscriptionStatus().getUserId();
                        }
                    } catch (Exception e) {
                        Log.e(DEBUG_TAG, "ActivityUtama --> LoadCustomTabPage() --> OneSignalPlayerId Exception: "+e.getMessage());
                    }
                    // Add extra headers
                    final Bundle headers = new Bundle();
                    headers.putString("smartcvheader", "smartcvcustomtab");
                    headers.putString("smartcvscheme", schemeLink);
                    if (AppConfig.IsPortalUrl(Url)) {
                        headers.putString("smartcvuser", UserId);
                        headers.putString("smartcvpassword",Password);
                    }
                    headers.putString("smartcvversion",Integer.toString(versionCode));
                    headers.putString("smartcvplayerid",OneSignalPlayerId);
                    customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, headers);
                    customTabsIntent.launchUrl(mContext, Uri.parse(Url));
                    // Marks a tab as open, so the delayed version check stays quiet until onResume
                    // clears the flag.
                    CustomTabOpened = true;
                } catch (Exception ex) {
                    ShowAlertDialog("LoadCustomTabPage", ex.getMessage());
                }
            }
        } catch (Exception e) {
            ShowAlertDialog("LoadCustomTabPage", e.getMessage());
            return;
        }
        return;
    }


    // load online tv fragment
    private void LoadOnlineTVTab() {
        // Each custom-tab tab shows the loading fragment in the first container and opens a portal
        // page in a custom tab. Its scheme is what tells the tabs apart in the referrer and in the
        // smartcvscheme header.
        ShowLoadingFragment();
    }

    // chrometab, load online tv page
    private void LoadOnlineTVPage() {
        // Reached from the centre button, and only for a logged-in user.
        LoadCustomTabPage("https://portal.example/app/navhostonlinetvpage.php", "smartcv://customtab/tv");
    }


    // load youtube fragment
    private void LoadYoutubeTab() {
        ShowLoadingFragment();
    }

    // chrometab, load youtube page
    private void LoadYoutubePage() {
        // Opened by bottom item index 2.
        LoadCustomTabPage("https://portal.example/app/navhostyoutubepage.php", "smartcv://customtab/youtube");
    }


    // load facebook fragment
    private void LoadFacebookTab() {
        ShowLoadingFragment();
    }

    // chrometab, load facebook page
    private void LoadFacebookPage() {
        // Opened by bottom item index 1.
        LoadCustomTabPage("https://portal.example/app/navhostfacebookpage.php", "smartcv://customtab/facebook");
    }


    // load instagram fragment
    private void LoadInstagramTab() {
        ShowLoadingFragment();
    }

    // chrometab, load instagram page
    private void LoadInstagramPage() {
        // Opened by bottom item index 3.
        LoadCustomTabPage("https://portal.example/app/navhostinstagrampage.php", "smartcv://customtab/instagram");
    }

    // OneSignal permission changes
    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges stateChanges) {
        // Logs only changes of the enabled flag; a change that keeps it the same logs just the
        // entry line.
        Log.d(DEBUG_TAG, "ActivityUtama --> onOSPermissionChanged");
        // Print new permission state
        if (stateChanges.getFrom().getEnabled() && !stateChanges.getTo().getEnabled()) {
            Log.d(DEBUG_TAG, "Notifications disabled");
        } else if (!stateChanges.getFrom().getEnabled() && stateChanges.getTo().getEnabled()) {
            Log.d(DEBUG_TAG, "Notifications enabled");
        }
    }

    // OneSignal subscription changes
    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        // Reports a subscription change to the server in either direction. The player id logged on
        // unsubscribe is the old one, but UpdateDeviceSubscription reads the current state itself,
        // so after unsubscribing it sends no player id and Subscribed 0.
        Log.d(DEBUG_TAG, "ActivityUtama --> onOSSubscriptionChanged");
        if (!stateChanges.getFrom().getSubscribed() && stateChanges.getTo().getSubscribed()) {
            String OneSignalPlayerId = stateChanges.getTo().getUserId();
            Log.d(DEBUG_TAG, "Notifications subscribed: " + OneSignalPlayerId);
            new UpdateDeviceSubscription(true).execute();
        } else if (stateChanges.getFrom().getSubscribed() && !stateChanges.getTo().getSubscribed()) {
            String OneSignalPlayerId = stateChanges.getFrom().getUserId();
            Log.d(DEBUG_TAG, "Notifications un-subscribed: " + OneSignalPlayerId);
            new UpdateDeviceSubscription(false).execute();
        }
    }


    // Request Location Permission
    private void RequestLocationPermission() {
        // Starts location updates only when both fine and coarse location are granted. A rationale
        // request is cancelled, so a denial in this call is final until the next onCreate.
        Dexter.withActivity((AppCompatActivity) mContext)
                .withPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Log.e(DEBUG_TAG, "ActivityUtama --> RequestLocationPermission --> Location permissions has been denied permanently");
                        }
                        if (report.areAllPermissionsGranted()) {
                            StartLocationUpdates();
                        }
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<com.karumi.dexter.listener.PermissionRequest> permissions, PermissionToken token) {
                        Log.d(DEBUG_TAG, "ActivityUtama --> RequestLocationPermission --> cancelPermissionRequest");
                        token.cancelPermissionRequest();
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Log.e(DEBUG_TAG, "ActivityUtama --> RequestLocationPermission --> Permission --> onError: " + error.toString());
            }
        }).onSameThread().check();
    }

    // Start Location Update
    private void StartLocationUpdates() {
        // Asks for high-accuracy fixes every 15000 ms (15 s), and no faster than that.
        locationRequest = new LocationRequest();
        // Use the priority of best accuracy
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Interval for active location updates. This interval is inexact.
        locationRequest.setInterval(15000);
        // Fastest interval for active location updates.
        locationRequest.setFastestInterval(15000);
        // Returns early only when neither location permission is granted, so coarse location alone
        // is enough to continue.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A null looper delivers locationCallback on the calling thread's looper; here that is the
        // thread Dexter's listener runs on.
        mFusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Keeps portal hosts inside the WebView and hands other URLs to external apps. It also drives
     * the progress bar across a load and replaces failed loads with a local HTML error page.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Pre-API-23 error callback. ERROR_UNKNOWN gets only the default handling. Any other
            // code stops the load and shows getErrorDescription's heading, with code, URLs and
            // description added for two hard-coded usernames.
            Log.e(DEBUG_TAG, "ActivityUtama --> MyWebViewClient API Below 23 --> onReceivedError");
            // Show webview
            WebViewMain.setVisibility(View.VISIBLE);
            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
            }

            if (errorCode == ERROR_UNKNOWN) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
                view.stopLoading();
                String errorMessage = null;
                // developer accounts can view error details
                String mUsername = mContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString(mContext.getString(R.string.key_username), null);
                errorMessage = getErrorDescription(errorCode);
                if (mUsername != null && (mUsername.equals("devuser1") || mUsername.equals("devuser2"))) {
                    errorMessage += "<br/>Error Code: " + errorCode;
                    errorMessage += "<br/>Url:<br/>" + view.getUrl();
                    errorMessage += "<br/>Origin Url:<br/>" + view.getOriginalUrl();
                    errorMessage += "<hr/>" + description;
                }
                // The viewport meta tag sizes this generated page to the device width and allows
                // zoom up to 4x.
                String summary = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=4, user-scalable=yes\"></head><body>" + errorMessage + "</body></html>";
                view.loadData(summary, "text/html", "utf-8");
            }
        }

        /**
         * This variant reports errors for every resource of a page, not only the main frame. So
         * any failing resource whose code is not ERROR_UNKNOWN replaces the whole page with the
         * error HTML.
         */
        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String WebResourceUrl = request.getUrl().toString();
            Log.e(DEBUG_TAG, "ActivityUtama --> MyWebViewClient API 23 --> onReceivedError");
            Log.e(DEBUG_TAG, "Error Code: " + error.getErrorCode());
            Log.e(DEBUG_TAG, "Error Description: " + error.getDescription());

            // Show webview so the fallback content can be displayed
            WebViewMain.setVisibility(View.VISIBLE);
            // Reset progress bar
            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
            }

            if (error.getErrorCode() == ERROR_UNKNOWN) {
                Log.e(DEBUG_TAG, "onReceivedError --> Error Unknown");
                Log.e(DEBUG_TAG, "request getUrl --> " + WebResourceUrl);
                Log.e(DEBUG_TAG, "view getUrl --> " + view.getUrl());
                super.onReceivedError(view, request, error);
            } else {
                super.onReceivedError(view, request, error);
                // Stop the webview first before reload the data
                view.stopLoading();
                String errorMessage = null;
                // developer accounts can view error details
                String mUsername = mContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString(mContext.getString(R.string.key_username), null);
                errorMessage = getErrorDescription(error.getErrorCode());
                if (mUsername != null && (mUsername.equals("devuser1") || mUsername.equals("devuser2"))) {
                    errorMessage += "<br/>Error Code: " + error.getErrorCode();
                    errorMessage += "<br/>Url:<br/>" + request.getUrl();
                    errorMessage += "<br/>Origin Url:<br/>" + view.getOriginalUrl();
                    errorMessage += "<hr/>" + error.getDescription();
                }
                String summary = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=4, user-scalable=yes\"></head><body>" + errorMessage + "</body></html>";
                view.loadData(summary, "text/html", "utf-8");
            }
        }


        /**
         * The default handling cancels the authentication request; the override only logs the host
         * first.
         */
        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> onReceivedHttpAuthRequest");
            Log.e(DEBUG_TAG, "host --> " + host);
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        /**
         * HTTP error statuses are only logged, and the server's own error page is still shown.
         */
        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> onReceivedHttpError");
            Log.e(DEBUG_TAG, "getUrl --> " + request.getUrl());
            Log.e(DEBUG_TAG, "getStatusCode --> " + errorResponse.getStatusCode());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        /**
         * Only logs the account before the default handling.
         */
        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> onReceivedLoginRequest");
            Log.e(DEBUG_TAG, "account --> " + account);
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        /**
         * The default response to a Safe Browsing hit still runs after the log lines.
         */
        @TargetApi(android.os.Build.VERSION_CODES.O_MR1)
        @Override
        public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> onSafeBrowsingHit");
            Log.e(DEBUG_TAG, "getUrl --> " + request.getUrl());
            Log.e(DEBUG_TAG, "threatType --> " + threatType);
            super.onSafeBrowsingHit(view, request, threatType, callback);
        }

        /**
         * Each new page scrolls to the top, restarts the progress bar at 0, and makes the WebView
         * visible.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            view.pageUp(true);
            // Show progress bar
            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.VISIBLE);
            }
            view.setVisibility(View.VISIBLE);
        }


        /**
         * Hides the progress bar and calls the page's OnPageFinished function. onPageFinished can
         * fire more than once for a single navigation, so that page function may run several
         * times.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(DEBUG_TAG, "ActivityUtama --> MyWebViewClient --> onPageFinished");
            Log.d(DEBUG_TAG, url);
            // Hide progressbar
            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
            }
            view.setVisibility(View.VISIBLE);
            // Notify the page that loading has finished
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && WebViewMain != null) {
                view.evaluateJavascript("javascript: OnPageFinished()", mJavascriptCallback);
            }
        }


        /**
         * Picks an external handler by prefix. Links opening with either of the first two prefixes
         * are sent as a text share to the app named by AppConfig.TELEGRAM_PACKAGE_NAME through a
         * chooser, or opened with ACTION_VIEW. tel: opens the dialer. mailto:, geo:0,0?q= and
         * anything else are opened with ACTION_VIEW. true means handled. false, returned when no
         * app exists, lets the WebView load the URL itself. In the first branch a missing app
         * throws up to the caller, whose catch also returns false.
         */
        private boolean overrideUrlLoading(WebView view, String url) {
            Context context = view.getContext();
            Log.d(DEBUG_TAG, "ActivityUtama --> MyWebViewClient --> overrideUrlLoading: " + url);
            if (url.startsWith("whatsapp:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                return true;
            } else if (url.startsWith("https://telegram.me/")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(AppConfig.TELEGRAM_PACKAGE_NAME);
                intent.putExtra(Intent.EXTRA_TEXT, Uri.parse(url).toString());
                context.startActivity(Intent.createChooser(intent, "Telegram"));
                return true;
            } else if (url.startsWith("tel:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            } else if (url.startsWith("mailto:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            } else if (url.startsWith("geo:0,0?q=")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            } else {
                try {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW);
                    mIntent.setData(Uri.parse(url));
                    context.startActivity(mIntent);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
            return true;
        }


        /**
         * Older overload used below API 24. Hosts accepted by AppConfig.IsPortalHost load in place
         * (false), and every other URL goes to overrideUrlLoading. An opaque URL such as tel:123
         * has a null host, which is passed to IsPortalHost as is.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String Url) {
            Log.d(DEBUG_TAG, "MyWebViewClient --> shouldOverrideUrlLoading");
            try {
                String host = Uri.parse(Url).getHost();
                // Returns false if the url is for the current webview, otherwise return true
                if (AppConfig.IsPortalHost(host)) {
                    return false;
                } else {
                    return overrideUrlLoading(view, Url);
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "shouldOverrideUrlLoading Exception");
                Log.e(DEBUG_TAG, ex.toString());
                return false;
            }
        }

        /**
         * Overload taking the request, used from API 24; it logs the decision and routes exactly
         * like the older one.
         */
        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.d(DEBUG_TAG, "MyWebViewClient API 23 --> shouldOverrideUrlLoading");
            try {
                String url = request.getUrl().toString();
                String host = Uri.parse(url).getHost();
                // Returns false if the url is for the current webview, otherwise return true
                if (AppConfig.IsPortalHost(host)) {
                    Log.d(DEBUG_TAG, "shouldOverrideUrlLoading API 23 --> do not override");
                    Log.d(DEBUG_TAG, "url --> " + url);
                    return false;
                } else {
                    Log.d(DEBUG_TAG, "shouldOverrideUrlLoading API 23 --> Override");
                    Log.d(DEBUG_TAG, "url --> " + url);
                    return overrideUrlLoading(view, url);
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "shouldOverrideUrlLoading API 23 Exception");
                Log.e(DEBUG_TAG, ex.toString());
                return false;
            }
        }

        //
        private String getErrorDescription(int errorCode) {
            // Maps WebViewClient error constants to an HTML heading for the error page; any code
            // not listed keeps the generic System Error heading.
            String errorDesc = "<h2>System Error</h2>";
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                errorDesc = "<h2>Error: Server or proxy hostname lookup failed</h2>";
            } else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                errorDesc = "<h2>Error: User authentication failed on proxy</h2>";
            } else if (errorCode == WebViewClient.ERROR_AUTHENTICATION) {
                errorDesc = "<h2>Error: User authentication failed on server</h2>";
            } else if (errorCode == WebViewClient.ERROR_CONNECT) {
                errorDesc = "<h2>Error: Failed to connect to the server</h2>";
            } else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                errorDesc = "<h2>Error: Unsupported URI scheme</h2>";
            } else if (errorCode == WebViewClient.ERROR_UNKNOWN) {
                errorDesc = "<h2>Error: Generic error has occured</h2>";
            } else if (errorCode == WebViewClient.ERROR_BAD_URL) {
                errorDesc = "<h2>Error: Malformed URL</h2>";
            } else if (errorCode == ERROR_UNSUPPORTED_AUTH_SCHEME) {
                errorDesc = "<h2>Error: Unsupported authentication scheme (not basic or digest)</h2>";
            } else if (errorCode == ERROR_FAILED_SSL_HANDSHAKE) {
                errorDesc = "<h2>Error: Failed to perform SSL handshake</h2>";
            } else if (errorCode == ERROR_IO) {
                errorDesc = "<h2>Error: Failed to read or write to the server</h2>";
            } else if (errorCode == ERROR_REDIRECT_LOOP) {
                errorDesc = "<h2>Error: Too many redirects</h2>";
            } else if (errorCode == ERROR_TIMEOUT) {
                errorDesc = "<h2>Error: Connection timed out</h2>";
            } else if (errorCode == ERROR_TOO_MANY_REQUESTS) {
                errorDesc = "<h2>Error: Too many requests during this load</h2>";
            } else if (errorCode == ERROR_FILE_NOT_FOUND) {
                errorDesc = "<h2>Error: File not found</h2>";
            } else if (errorCode == ERROR_FILE) {
                errorDesc = "<h2>Error: Generic file error</h2>";
            } else if (errorCode == ERROR_UNSAFE_RESOURCE) {
                errorDesc = "<h2>Error: Resource load was canceled by Safe Browsing</h2>";
            }
            return errorDesc;
        }
    }


    /**
     * Handles geolocation prompts, JS alerts, file inputs and load progress for WebViewMain.
     */
    private class MyWebChromeClient extends WebChromeClient {
        /**
         * retain is false, so the answer is not remembered and every later geolocation request
         * from the origin is decided again.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grant geolocation to the portal's pages without prompting
            callback.invoke(origin, AppConfig.IsPortalUrl(origin), false);
        }

        /**
         * Returning the superclass result keeps the WebView's default alert dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.d(DEBUG_TAG, "HomeWebFragment --> MyWebChromeClient --> onJsAlert");
            return super.onJsAlert(view, url, message, result);
        }

        /**
         * Ignores fileChooserParams and always offers one image through a system chooser.
         * Returning true obliges this activity to answer the stored callback, which
         * onActivityResult does with the picked Uri or with null.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.d(DEBUG_TAG, "ActivityUtama --> MyWebChromeClient --> onShowFileChooser");
            // Callback used to send the picked image back to the page.
            mWebviewFilePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select an Image");
            //
            startActivityForResult(chooserIntent, REQUEST_ACTIVITY_PICK_FILE);
            return true;
        }

        /**
         * Animates progress on API 24 and later and jumps to the value on older versions. At 100
         * the bar hides, which onPageFinished also does.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (mProgressBar != null) {
                // api 24
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mProgressBar.setProgress(newProgress, true);
                } else {
                    mProgressBar.setProgress(newProgress);
                }
                if (newProgress >= 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }



    // === Facebook ===
    private void UpdateFacebookHash() {
        // Takes a SHA (SHA-1) digest of each signing certificate of com.solrelor.app and
        // Base64-encodes it with DEFAULT flags, which add a trailing newline. Entries are joined
        // with CRLF, so a 20-byte digest becomes 28 characters, a newline and CRLF. The result is
        // posted through LogFacebookKeyhash. It runs only when online, and lookup or digest
        // failures are only logged.
        try {
            if (IsNetworkAvailable || IsOnline()) {
                PackageInfo info;
                info = getPackageManager().getPackageInfo("com.solrelor.app", PackageManager.GET_SIGNATURES);
                StringBuilder sbKeyHash = new StringBuilder("");
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    String KeyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                    if (!TextUtils.isEmpty(KeyHash)) {
                        sbKeyHash.append(KeyHash);
                        sbKeyHash.append("\r\n");
                    }
                }
                // Log keyhash to our server record
                new LogFacebookKeyhash(sbKeyHash.toString()).execute();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> UpdateFacebookHash NameNotFoundException: "+e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e(DEBUG_TAG, "ActivityUtama --> UpdateFacebookHash NoSuchAlgorithmException: "+e.getMessage());
        }
        return;
    }


    /**
     * Posts the hash with user id, username, password, version code and AppType to
     * AppConfig.URL_FACEBOOK_UPDATE_KEYHASH, and logs the server's description when success is
     * false. A missing password is sent as an empty string here.
     */
    private class LogFacebookKeyhash extends AsyncTask<String, String, String> {
        private String mKeyhash = "";

        public LogFacebookKeyhash(String keyhash) {
            this.mKeyhash = keyhash;
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            String url = AppConfig.URL_FACEBOOK_UPDATE_KEYHASH;
            try {
                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String userid = sharedPreferences.getString(getString(R.string.key_userid), "0");
                String username = sharedPreferences.getString(getString(R.string.key_username), null);
                String Password = sharedPreferences.getString(getString(R.string.key_password), "");
                //
                int versionCode = 0;
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionCode = packageInfo.versionCode;
                } catch (Exception e) {}
                JSONObject mJSONObject = new JSONObject();
                mJSONObject.put("UserId", userid);
                mJSONObject.put("AppVersion", Integer.toString(versionCode));
                mJSONObject.put("AppType", Integer.toString(AppConfig.APP_TYPE));
                mJSONObject.put("Username", username);
                mJSONObject.put("Password", Password);
                mJSONObject.put("Keyhash", mKeyhash);
                // JSONObject.put removes the key when the value is null, so a missing username is
                // left out of the form. A reply with a status other than 200 makes SendPost return
                // null, and onPostExecute's parse then fails into its catch.
                return SendPost(url, mJSONObject);
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "LogFacebookKeyhash --> doInBackground Exception: "+e.getMessage());
                result = "Exception: " + e.getMessage();
                return result;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject resultObject = new JSONObject(result);
                boolean success = resultObject.getBoolean("success");
                String description = resultObject.getString("description");
                if (success) {
                    // success
                } else {
                    Log.e(DEBUG_TAG, "LogFacebookKeyhash --> onPostExecute Error: "+description);
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "LogFacebookKeyhash --> onPostExecute Exception: "+ex.getMessage());
            }
        }
    }
    // === End of Facebook ===


    // Get app latest version from the server
    private class GetPlayStoreVersion extends AsyncTask<Void, String, String> {

        /**
         * Second stage of the update check, started by CheckAppVersion when the build number is
         * current. It fetches a JSON object with AppVersion by GET and compares it with this app's
         * versionName.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                String Url = "https://www.portal.example/app/getplaystoreversion.php";
                // SendGet returns an empty string for a status other than 200, which onPostExecute
                // handles like null by releasing the flag.
                return SendGet(Url);
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }

        // onCancelled(String)
        @Override
        protected void onCancelled(String Result) {
            // Runs only if the task is cancelled; it releases the in-progress flag when there is a
            // non-empty result.
            super.onCancelled(Result);
            if (!TextUtils.isEmpty(Result)) {
                Log.e(DEBUG_TAG, Result);
                bAppUpdateInProgress = false;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String installedVersion = packageInfo.versionName;
                if (result == null || result.isEmpty()) {
                    Log.e(DEBUG_TAG, "GetPlayStoreVersion --> onPostExecute --> Result is NULL");
                    bAppUpdateInProgress = false;
                } else {
                    // return JSON object
                    JSONObject jsonObject = new JSONObject(result);
                    String playstoreVersion = jsonObject.getString("AppVersion");
                    //
                    String mPlayStoreVersion = playstoreVersion.replace(".", "");
                    String mInstalledVersion = installedVersion.replace(".", "");
                    int intPlayStoreVersion = Integer.parseInt(mPlayStoreVersion);
                    int intInstalledVersion = Integer.parseInt(mInstalledVersion);
                    //
                    boolean bUpdateVersion = intInstalledVersion < intPlayStoreVersion ? true : false;
                    if (bUpdateVersion) {
                        Intent mIntent = new Intent(getApplicationContext(), ActivityAppUpdate.class);
                        mIntent.putExtra("NewVersion", mPlayStoreVersion);
                        // The flag stays set while the update screen is open; onActivityResult
                        // later releases it or finishes the activity.
                        startActivityForResult(mIntent, REQUEST_ACTIVITY_APP_UPDATE);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    } else {
                        bAppUpdateInProgress = false;
                    }
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "GetPlayStoreVersion --> onPostExecute Exception");
                Log.e(DEBUG_TAG, ex.getMessage());
                bAppUpdateInProgress = false;
            }
        }
    }



    // Check app version on web server
    private class CheckAppVersion extends AsyncTask<String, String, String> {

        /**
         * First stage of the update check. It posts the user id and integer versionCode to
         * AppConfig.URL_APP_INFO. A higher versionCode in the reply opens ActivityAppUpdate
         * directly, and otherwise GetPlayStoreVersion compares the version names.
         */
        @Override
        protected String doInBackground(String...params) {
            String result;

            String url = AppConfig.URL_APP_INFO;
            try {
                SharedPreferences mSharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String userid = mSharedPreferences.getString(getString(R.string.key_userid), "0");
                //
                int versionCode = 0;
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionCode = packageInfo.versionCode;
                } catch (Exception e) {}
                JSONObject mJSONObject = new JSONObject();
                mJSONObject.put("UserId", userid);
                mJSONObject.put("AppVersion", Integer.toString(versionCode));
                return SendPost(url, mJSONObject);
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "CheckAppVersion --> doInBackground Exception: "+e.getMessage());
                result = "Exception: " + e.getMessage();
                return result;
            }
        }

        // onCancelled(String)
        @Override
        protected void onCancelled(String Result) {
            super.onCancelled(Result);
            if (!TextUtils.isEmpty(Result)) {
                Log.e(DEBUG_TAG, Result);
                bAppUpdateInProgress = false;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Compares integer version codes; for example installed 41 against server 42 opens
                // the update screen, without a NewVersion extra.
                int appInternalVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                JSONObject resultObject = new JSONObject(result);
                boolean success = resultObject.getBoolean("success");
                String description = resultObject.getString("description");
                if (success) {
                    int appExternalVersion = resultObject.getInt("versionCode");
                    if (appInternalVersion < appExternalVersion) {
                        // Force update
                        Intent mIntent = new Intent(getApplicationContext(), ActivityAppUpdate.class);
                        startActivityForResult(mIntent, REQUEST_ACTIVITY_APP_UPDATE);
                    } else {
                        // Check latest version from Google Play Store
                        new GetPlayStoreVersion().execute();
                    }
                } else {
                    Log.e(DEBUG_TAG, "CheckAppVersion --> onPostExecute Error: " + description);
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "CheckAppVersion --> onPostExecute Exception: "+ex.getMessage());
                bAppUpdateInProgress = false;
            }
        }
    }



    // Get navigation menus from web
    private class GetNavigationMenus extends AsyncTask<String, String, String> {

        /**
         * Posts credentials, version and AppType together with the current localized text of each
         * nav and dialog label, keyed by resource name. A missing password is left out, because
         * put with null removes the key.
         */
        @Override
        protected String doInBackground(String...params) {
            String url = "https://portal.example/app/api/getNavMenus.php";
            int versionCode = 0;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (Exception e) {}
            //
            try {
                SharedPreferences mSharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String userid = mSharedPreferences.getString(getString(R.string.key_userid), "0");
                String password = mSharedPreferences.getString(getString(R.string.key_password), null);
                JSONObject mJSONObject = new JSONObject();
                mJSONObject.put("UserId", userid);
                mJSONObject.put("Password", password);
                mJSONObject.put("AppVersion", Integer.toString(versionCode));
                mJSONObject.put("AppType", Integer.toString(AppConfig.APP_TYPE));
                // Translation label
                mJSONObject.put("nav_title_home", mContext.getString(R.string.nav_title_home));
                mJSONObject.put("nav_title_profile", mContext.getString(R.string.nav_title_profile));
                mJSONObject.put("nav_title_notification", mContext.getString(R.string.nav_title_notification));
                mJSONObject.put("nav_title_activate_card", mContext.getString(R.string.nav_title_activate_card));
                mJSONObject.put("nav_title_shop_update", mContext.getString(R.string.nav_title_shop_update));
                mJSONObject.put("nav_title_free_goods", mContext.getString(R.string.nav_title_free_goods));
                mJSONObject.put("nav_title_dashboard_panel", mContext.getString(R.string.nav_title_dashboard_panel));
                mJSONObject.put("nav_title_dashboard_network", mContext.getString(R.string.nav_title_dashboard_network));
                mJSONObject.put("nav_title_dashboard_activation", mContext.getString(R.string.nav_title_dashboard_activation));
                mJSONObject.put("nav_title_dashboard_register", mContext.getString(R.string.nav_title_dashboard_register));
                mJSONObject.put("nav_title_news", mContext.getString(R.string.nav_title_news));
                mJSONObject.put("nav_title_company_contact", mContext.getString(R.string.nav_title_company_contact));
                mJSONObject.put("nav_title_company_website", mContext.getString(R.string.nav_title_company_website));
                mJSONObject.put("nav_title_action_system_info", mContext.getString(R.string.nav_title_action_system_info));
                mJSONObject.put("nav_title_action_settings", mContext.getString(R.string.nav_title_action_settings));
                mJSONObject.put("nav_title_action_logout", mContext.getString(R.string.nav_title_action_logout));
                mJSONObject.put("dialog_label_login", mContext.getString(R.string.dialog_label_login));
                mJSONObject.put("dialog_label_logout", mContext.getString(R.string.dialog_label_logout));
                return SendPost(url, mJSONObject);
            } catch (Exception e) {
                return "ActivityUtama --> GetNavigationMenus() --> doInBackground Exception: "+e.getMessage();
            }
        }

        /**
         * Rebuilds the drawer: clears the menu, replaces NavigationMenusArray, adds each item
         * under its group ID, sets checked state and icon, makes each group checkable with one
         * checked item at a time, and re-applies visibility. Unparsable JSON or success false
         * leaves the previous menu and array as they were.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                Log.d(DEBUG_TAG, "ActivityUtama --> GetNavigationMenus --> onPostExecute");
                NavigationView navigationView = findViewById(R.id.ActivityUtamaNavigationView);
                Menu navMenu = navigationView.getMenu();
                // Parsing json
                JSONObject jsonObject = new JSONObject(result);
                boolean success = jsonObject.getBoolean("success");
                String description = jsonObject.getString("description");
                if (success) {
                    // Clear current menu list
                    navMenu.clear();

                    // iterate results
                    NavigationMenusArray = jsonObject.getJSONArray("results");
                    // The order value counts items across all groups; for example groups of 3 and
                    // 2 items get orders 1 to 5, so items sort in reply order.
                    int defaultItemId = 0;
                    for (int l=0; l< NavigationMenusArray.length(); l++) {
                        JSONObject groupObject = NavigationMenusArray.getJSONObject(l);
                        JSONArray jsonArray = new JSONArray();
                        int groupItemId = 0;
                        //
                        if (groupObject.has("ID")) {
                            groupItemId = groupObject.getInt("ID");
                        }
                        if (groupObject.has("Title")) {
                            String groupTitle = groupObject.getString("Title");
                        }
                        if (groupObject.has("ShowTitle")) {
                            boolean showTitle = groupObject.getBoolean("ShowTitle");
                        }
                        if (groupObject.has("Items")) {
                            jsonArray = groupObject.getJSONArray("Items");
                        }

                        // Add menu items into group
                        for (int i=0; i<jsonArray.length(); i++) {
                            defaultItemId += 1;
                            int menuItemId = 0;
                            boolean visible = false;
                            boolean checked = false;
                            String title = null;
                            String resTitle = null;
                            String icon = null;
                            JSONObject childObject = jsonArray.getJSONObject(i);
                            if (childObject.has("ID")) {
                                menuItemId = childObject.getInt("ID");
                            }
                            if (childObject.has("Visible")) {
                                visible = childObject.getBoolean("Visible");
                            }
                            if (childObject.has("Checked")) {
                                checked = childObject.getBoolean("Checked");
                            }
                            if (childObject.has("Title")) {
                                title = childObject.getString("Title");
                            }
                            if (childObject.has("ResTitle")) {
                                resTitle = childObject.getString("ResTitle");
                            }
                            // Check title translation
                            if (resTitle != null && !TextUtils.isEmpty(resTitle)) {
                                // ResTitle names a string resource. Its text is used as a
                                // preference key, and the title stored there replaces Title. An
                                // unknown resource, or a key with no preference, keeps Title.
                                int resID = getResources().getIdentifier(resTitle, "string", getPackageName());
                                if (resID > 0) {
                                    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                                    title = sharedPreferences.getString(getString(resID), title);
                                }
                            }
                            // Add menu item
                            navMenu.add(groupItemId, menuItemId, defaultItemId, title);
                            // Set checked item
                            MenuItem menuItem = navMenu.findItem(menuItemId);
                            if (checked) {
                                menuItem.setChecked(true);
                            }
                            //
                            if (childObject.has("Icon")) {
                                // An Icon that is empty or unknown falls back to the ic_menu_send
                                // drawable, while an item without an Icon key keeps no icon.
                                icon = childObject.getString("Icon");
                                int resID = 0;
                                if (!TextUtils.isEmpty(icon)) {
                                    resID = getResources().getIdentifier(icon, "drawable", getPackageName());
                                }
                                if (resID == 0) {
                                    // Set default image icon
                                    resID = getResources().getIdentifier("ic_menu_send", "drawable", getPackageName());
                                }
                                if (resID > 0) {
                                    Drawable resIcon = getApplicationContext().getResources().getDrawable(resID);
                                    menuItem.setIcon(resIcon);
                                }
                            }
                        } // end iterator for child object

                        // Update menu items state
                        navMenu.setGroupCheckable(groupItemId, true, true);
                    } // end iterator on jsonarray.length

                    // update the changes
                    navigationView.invalidate();
                    // validate menus
                    ValidateNavigationMenus();
                } else {
                    Log.e(DEBUG_TAG, "ActivityUtama --> GetNavigationMenus() --> onPostExecute Error: "+description);
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "ActivityUtama --> GetNavigationMenus() --> onPostExecute Exception: "+ex.getMessage());
            }
        }
    }



    // -- Update Device Subscription --------------------------------------------------------
    private class UpdateDeviceSubscription extends AsyncTask<String, String, String> {

        /**
         * Direction of the change that started this task; it is sent as Subscribed 1 or 0.
         */
        private boolean mSubscribed;

        public UpdateDeviceSubscription(boolean Subscribed) {
            Log.d(DEBUG_TAG, "ActivityUtama --> UpdateDeviceSubscription");
            this.mSubscribed = Subscribed;
        }

        /**
         * Sends the current player id (null unless permitted and subscribed), device id, phone
         * number, password, SDK level and version with the subscription flag. Null values drop out
         * of the form because JSONObject.put removes keys whose value is null.
         */
        @Override
        protected String doInBackground(String...params) {
            // Get Registration Id
            String OneSignalPlayerId = null;
            int versionCode = 0;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (Exception e) {}
            try {
                OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
                // Get permission and subscription status
                boolean isPermissionEnabled = status.getPermissionStatus().getEnabled();
                boolean isSubscribed = status.getSubscriptionStatus().getSubscribed();
                //
                if (isPermissionEnabled && isSubscribed) {
                    OneSignalPlayerId = status.getSubscriptionStatus().getUserId();
                }
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "ActivityUtama --> UpdateDeviceSubscription() --> OneSignalPlayerId Exception: "+e.getMessage());
            }

            //
            try {
                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String UserId = sharedPreferences.getString(getString(R.string.key_userid), "0");
                String AuthorisedDeviceId = sharedPreferences.getString(mContext.getString(R.string.key_authorised_device_id), null);
                String PhoneNumber = sharedPreferences.getString(mContext.getString(R.string.key_phone_number), null);
                String Password = sharedPreferences.getString(mContext.getString(R.string.key_password), null);
                int Subscribed = mSubscribed ? 1 : 0;

                JSONObject mJSONObject = new JSONObject();
                mJSONObject.put("UserId", UserId);
                mJSONObject.put("AppVersion", Integer.toString(versionCode));
                mJSONObject.put("AppType", Integer.toString(AppConfig.APP_TYPE));
                mJSONObject.put("BuildSDK", Integer.toString(Build.VERSION.SDK_INT));
                mJSONObject.put("OneSignalPlayerId", OneSignalPlayerId);
                mJSONObject.put("AuthorisedDeviceId", AuthorisedDeviceId);
                mJSONObject.put("AuthorisedPhoneNumber", PhoneNumber);
                mJSONObject.put("Password", Password);
                mJSONObject.put("Subscribed", Integer.toString(Subscribed));
                //
                String URL_UPDATE_DEVICE_SUBSCRIPTION = "https://portal.example/app/api/updateDeviceSubscription.php";
                return SendPost(URL_UPDATE_DEVICE_SUBSCRIPTION, mJSONObject);
            } catch (Exception e) {
                return "ActivityUtama --> UpdateDeviceSubscription() --> doInBackground Exception: "+e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // 'result' contains returning value
            try {
                JSONObject resultObject = new JSONObject(result);
                boolean success = resultObject.getBoolean("success");
                String description = resultObject.getString("description");
                if (success) {
                    // Subscription registered
                } else {
                    Log.e(DEBUG_TAG, "ActivityUtama --> UpdateDeviceSubscription() --> onPostExecute Error: "+description);
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "ActivityUtama --> UpdateDeviceSubscription() --> onPostExecute Exception: "+ex.getMessage());
            }
        }
    }



    // -- Update Device Info --------------------------------------------------------
    private class UpdateDeviceInfo extends AsyncTask<String, String, String> {

        /**
         * Same payload as UpdateDeviceSubscription without the Subscribed field, posted on every
         * resume while logged in. A failed reply is only logged.
         */
        public UpdateDeviceInfo() {}

        @Override
        protected String doInBackground(String...params) {
            // Get Registration Id
            String OneSignalPlayerId = null;
            int versionCode = 0;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (Exception e) {}
            try {
                OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
                // Get permission and subscription status
                boolean isPermissionEnabled = status.getPermissionStatus().getEnabled();
                boolean isSubscribed = status.getSubscriptionStatus().getSubscribed();
                //
                if (isPermissionEnabled && isSubscribed) {
                    OneSignalPlayerId = status.getSubscriptionStatus().getUserId();
                }
            } catch (Exception e) {
                Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateDeviceInfo() --> OneSignalPlayerId Exception: "+e.getMessage());
            }

            //
            try {
                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String UserId = sharedPreferences.getString(getString(R.string.key_userid), "0");
                String AuthorisedDeviceId = sharedPreferences.getString(mContext.getString(R.string.key_authorised_device_id), null);
                String PhoneNumber = sharedPreferences.getString(mContext.getString(R.string.key_phone_number), null);
                String Password = sharedPreferences.getString(mContext.getString(R.string.key_password), null);

                JSONObject mJSONObject = new JSONObject();
                mJSONObject.put("UserId", UserId);
                mJSONObject.put("AppVersion", Integer.toString(versionCode));
                mJSONObject.put("AppType", Integer.toString(AppConfig.APP_TYPE));
                mJSONObject.put("BuildSDK", Integer.toString(Build.VERSION.SDK_INT));
                mJSONObject.put("OneSignalPlayerId", OneSignalPlayerId);
                mJSONObject.put("AuthorisedDeviceId", AuthorisedDeviceId);
                mJSONObject.put("AuthorisedPhoneNumber", PhoneNumber);
                mJSONObject.put("Password", Password);
                //
                String URL_UPDATE_DEVICE_INFO = "https://portal.example/app/api/updateDeviceInfo.php";
                return SendPost(URL_UPDATE_DEVICE_INFO, mJSONObject);
            } catch (Exception e) {
                return "ActivityUtama --> UpdateDeviceInfo() --> doInBackground Exception: "+e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // 'result' contains returning value
            try {
                JSONObject resultObject = new JSONObject(result);
                boolean success = resultObject.getBoolean("success");
                String description = resultObject.getString("description");
                if (success) {
                    // Device info updated
                } else {
                    Log.e(DEBUG_TAG, "ActivityUtama --> UpdateDeviceInfo() --> onPostExecute Error: "+description);
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "ActivityUtama --> UpdateDeviceInfo() --> onPostExecute Exception: "+ex.getMessage());
            }
        }
    }



    // -- Common Utils --------------------------------------------------------
    // Encode JSON object as url-encoded form parameters
    private String encodeParams(JSONObject mJSONObject) throws Exception {
        // Builds application/x-www-form-urlencoded text: each key and value is URL-encoded as
        // UTF-8 and the pairs are joined by &. For example UserId 42 and AppVersion 7 give
        // UserId=42&AppVersion=7, in the JSONObject's key order. Spaces become +.
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = mJSONObject.keys();
        boolean isFirst = true;
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = mJSONObject.get(key);
            if (isFirst) isFirst = false; else sb.append("&");
            sb.append(URLEncoder.encode(key, "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return sb.toString();
    }

    // Send POST request
    private String SendPost(String Url, JSONObject params) throws Exception {
        // Blocking HTTPS POST with 20000 ms (20 s) connect and read timeouts; every caller runs it
        // from doInBackground. It returns the body with line breaks removed for status 200 and
        // null for any other status. I/O errors propagate to the caller, and a plain http URL
        // fails at the HttpsURLConnection cast.
        URL url = new URL(Url);
        //
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        conn.setReadTimeout(20000);
        conn.setConnectTimeout(20000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        String strParams = encodeParams(params);
        writer.write(strParams);

        // The body must be fully written and the stream closed before getResponseCode, which
        // completes the request and waits for the reply.
        writer.flush();
        writer.close();
        os.close();

        int responseCode = conn.getResponseCode();
        if (responseCode == HttpsURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder("");
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            return response.toString();
        } else {
            return null;
        }
    }


    /**
     * GET without timeouts set here. It returns the body joined without line breaks for status
     * 200, and an empty string for any other status, so callers never receive null.
     */
    private String SendGet(String myURL) throws IOException {
        StringBuilder sb = new StringBuilder();
        URL url = new URL(myURL);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

        urlConnection.setRequestMethod("GET");
        int respCode = urlConnection.getResponseCode();

        if (respCode == HttpsURLConnection.HTTP_OK) {
            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        }
        return sb.toString();
    }


    // Check for internet access
    private boolean IsOnline() {
        // Synchronous fallback for IsNetworkAvailable. It reports a connected active network,
        // which does not prove the server is reachable.
        boolean bOnline = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            bOnline = true;
        }
        return bOnline;
    }

    // Show alert dialog
    private void ShowAlertDialog(String Title, String Message) {
        // Dialog that cannot be cancelled; its only button just dismisses it. Used for offline
        // messages and custom-tab failures.
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
        alertDialog.setTitle(Title);
        alertDialog.setMessage(Message);
        alertDialog.setCancelable(false).setPositiveButton(mContext.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });
        alertDialog.create().show();
    }
    // -- End of common utils -------------------------------------------------

}
