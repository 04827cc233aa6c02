/*
 * Main screen of the app: a navigation drawer and toolbar around a WebView that shows the web
 * portal, plus the native code that page depends on. Lifecycle events, back presses, location
 * fixes, SMS codes and captured images are pushed into the page by evaluating named JavaScript
 * functions. Links with phone, mail, map and messenger schemes are handed to other apps. On
 * creation it loads the saved profile images, binds a Custom Tabs service, and connects a
 * GoogleApiClient whose onConnected starts fused location updates. When online, it also runs
 * background tasks that register the device, check the app version and reshape the drawer menu,
 * all posting through SendPost and encodeParams and applying replies on the main thread.
 * onActivityResult routes child-activity results back by request code.
 */
package com.solrelor.app.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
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
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.activity.news.ActivityNewsList;
import com.solrelor.app.activity.notification.ActivityNotificationList;
import com.solrelor.app.activity.personal.ActivityActivateCard;
import com.solrelor.app.activity.personal.ActivityLogin;
import com.solrelor.app.activity.personal.ActivityProfile;
import com.solrelor.app.activity.personal.ActivityRegisterMember;
import com.solrelor.app.activity.shopping.ActivityScanAndPay;
import com.solrelor.app.activity.system.ActivityAppUpdate;
import com.solrelor.app.activity.system.ActivityContact;
import com.solrelor.app.activity.system.ActivitySettings;
import com.solrelor.app.activity.system.ActivitySystemInfo;
import com.solrelor.app.components.SessionManager;
import com.solrelor.app.components.toasty.Toasty;
import com.solrelor.app.service.notification.NotifyMeService;
import com.solrelor.app.webview.JSInterfaceWebview;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The drawer item listener, the GoogleApiClient connection callbacks and both OneSignal observers
 * are implemented here. The drawer, the API client and OneSignal are each given this activity
 * directly as their listener, so their events arrive in the override methods further down.
 */
public class ActivityMain extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        OSPermissionObserver, OSSubscriptionObserver {

    /**
     * Log tag for this screen: the app-wide tag prefix from AppConfig followed by "Main", so the
     * logs of this screen can be filtered separately.
     */
    private static final String DEBUG_TAG = AppConfig.APP_TAG + "Main";

    private Location location;

    /**
     * Request code handed to the Play services error dialog in CheckPlayServices. onActivityResult
     * has no branch for it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9001;
    private static final int PERMISSION_REQUEST_CAMERA_UPLOAD_FILE = 9002;
    private static final int PERMISSION_REQUEST_BARCODE_SCANNER_MERCHANT = 4001;

    /**
     * Ties the file chooser started in onShowFileChooser to its result branch in onActivityResult,
     * where the picked Uri is passed back to the WebView.
     */
    private static final int REQUEST_ACTIVITY_PICK_FILE = 1001;

    // Location update intervals (30 seconds)
    private static final long UPDATE_INTERVAL = 30 * 1000;
    /**
     * With the fastest interval equal to the normal one, the fused provider delivers fixes to
     * locationCallback no more often than every 30 seconds, even when other apps ask for faster
     * ones.
     */
    private static final long FASTEST_INTERVAL = 30 * 1000;

    private static final int REQUEST_ACTIVITY_SYSTEM_INFO = 1002;
    private static final int REQUEST_ACTIVITY_SETTINGS = 1003;
    /**
     * Both version checks open ActivityAppUpdate under this code. onActivityResult then opens the
     * Play Store page and finishes this screen when the returned Intent carries update=true.
     */
    private static final int REQUEST_ACTIVITY_APP_UPDATE = 1000;
    /**
     * Results under this code hold a scanned Barcode parcelable. onActivityResult turns it into a
     * WebView load, a payment screen or a generic VIEW intent.
     */
    private static final int REQUEST_ACTIVITY_BARCODE_SCANNER_MERCHANT = 2001;
    /**
     * Used when starting ActivityScanAndPay from a merchant barcode. No branch in onActivityResult
     * matches it, so the payment screen's result produces no action here.
     */
    private static final int REQUEST_ACTIVITY_BARCODE_SCANNER_PAYMENT = 2002;
    /**
     * Both share codes lead to the same handling in onActivityResult: the page's
     * ShowProgress(false) is called so the page can hide its own spinner once the share screen
     * returns.
     */
    private static final int REQUEST_ACTIVITY_CLICK_SHARE = 3000;
    private static final int REQUEST_ACTIVITY_LINK_SHARE = 3001;

    private static final int REQUEST_TAKE_PICTURE = 6000;
    private static final int REQUEST_ACTIVITY_WALLET_TOPUP = 6666;
    private static final int REQUEST_ACTIVITY_VIDEO_CAPTURE = 7000;
    public static final int REQUEST_ACTIVITY_IMAGE_CAPTURE = 101;

    /**
     * Code for the SMS user-consent screen started by SmsVerificationReceiver. On RESULT_OK,
     * onActivityResult forwards the message text to the page.
     */
    private static final int SMS_CONSENT_REQUEST = 2;

    private static final int REQUEST_APP_UPDATE = 1;

    private Context mContext;
    private ProgressBar mProgressBar;
    private WebView WebViewMain;
    private WebSettings webSettings;

    private String LastLoadedUrl = null;

    /**
     * Set when the Custom Tabs service bound in onCreate connects, and cleared on disconnect.
     * LoadFacebookPage checks it for null before warming up or prefetching.
     */
    private CustomTabsClient customTabsClient;
    /**
     * Non-null only when the package named by AppConfig.GOOGLE_CHROME_PACKAGE_NAME is installed.
     * When null, the Custom Tabs intents carry no package and Android resolves them to any capable
     * browser.
     */
    private String CustomTabPackageName = null;

    // Google API Client
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LocationCallback locationCallback;

    private ValueCallback<Uri> mFilePathCallback;
    /**
     * Holds the WebView's file-chooser callback between onShowFileChooser and the
     * REQUEST_ACTIVITY_PICK_FILE result, where it receives the picked Uri array or null.
     */
    private ValueCallback<Uri[]> mWebviewFilePathCallback;
    /**
     * Passed to every evaluateJavascript call in this class. It is not assigned here, so it stays
     * null, and a null callback makes the WebView drop the script's return value.
     */
    private ValueCallback<String> mJavascriptCallback;

    /**
     * Only logs screen on and off broadcasts. It does nothing else with them and is not registered
     * anywhere in this class.
     */
    private BroadcastReceiver ScreenLockBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(DEBUG_TAG, "ScreenLockBroadcastReceiver --> onReceive");

            try {
                String action = intent.getAction();

                // An Intent without an action makes getAction return null, and the resulting
                // NullPointerException is caught and logged below.
                if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                    Log.d(DEBUG_TAG, "ScreenLockBroadcastReceiver --> ACTION_SCREEN_OFF");
                } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                    Log.d(DEBUG_TAG, "ScreenLockBroadcastReceiver --> ACTION_SCREEN_ON");
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "ScreenLockBroadcastReceiver --> onReceive Exception: " + ex.getMessage());
            }
        }
    };

    /**
     * Listens for the Play services SMS retrieval broadcast while the activity is started
     * (registered in onStart, unregistered in onStop). On success it launches the consent screen
     * whose result reaches onActivityResult as SMS_CONSENT_REQUEST.
     */
    private final BroadcastReceiver SmsVerificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // The broadcast's extras carry a Status parcelable. Its code decides between
                // launching the consent Intent and reporting a timeout.
                com.google.android.gms.common.api.Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                // Status codes other than SUCCESS and TIMEOUT fall through the switch with no
                // action.
                switch (smsRetrieverStatus.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get consent intent
                        Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        try {
                            // Start activity to show consent dialog to user
                            startActivityForResult(consentIntent, SMS_CONSENT_REQUEST);
                        } catch (ActivityNotFoundException e) {
                            // Handle the exception
                            Toasty.error(mContext, e.getMessage()).show();
                        }
                        // A missing consent screen is reported as an error toast instead of
                        // crashing the receiver.
                        break;
                    case CommonStatusCodes.TIMEOUT:
                        // Time out occurred, handle the error.
                        Toasty.error(mContext, "SMS receiver timeout.").show();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView, so that the inflated
        // views and the absent action bar take this style.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        // Cached so the receivers, dialogs and anonymous listeners below can use the activity as
        // their Context.
        mContext = this;

        // Observe OneSignal subscription and permission state changes
        OneSignal.addSubscriptionObserver(this);
        OneSignal.addPermissionObserver(this);

        // This layout must be set before any findViewById below. Every view lookup in this class
        // depends on it, including the drawer, navigation view and WebView.
        setContentView(R.layout.activity_start);

        mProgressBar = findViewById(R.id.ProgressBarMain);
        WebViewMain = findViewById(R.id.WebViewMain);

        // Check if existing Custom Tab Package available
        try {
            // Throws NameNotFoundException when the package is not installed. The catch then
            // leaves CustomTabPackageName null, which also skips the service binding further down.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(AppConfig.GOOGLE_CHROME_PACKAGE_NAME, 0);
            CustomTabPackageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(DEBUG_TAG, "ActivityMain --> PackageManager Exception: " + e.getMessage());
        }

        // For a logged-in user, the drawer header images are filled here and the OneSignal id is
        // reported. SetupMainLayout later loads the same two header images again without checking
        // login.
        SessionManager sessionManager = new SessionManager(mContext);
        boolean isLoggedIn = sessionManager.isLoggedIn();
        if (isLoggedIn) {
            try {
                NavigationView navigationView = findViewById(R.id.NavigationViewMain);
                View headerView = navigationView.getHeaderView(0);
                CircleImageView NavHeaderImageCircleAvatar = headerView.findViewById(R.id.NavHeaderImageCircleAvatar);
                SimpleDraweeView DraweeNavHeaderProfileBackground = headerView.findViewById(R.id.DraweeNavHeaderProfileBackground);

                // ProfileImageView
                File ProfilePathObj = new File(getFilesDir(), "profile.png");
                // The profile images live in the app's private files directory as profile.png and
                // profilebg.png. A missing file leaves the layout's default image in place.
                String ProfilePathString = ProfilePathObj.getAbsolutePath();
                if (ProfilePathObj.exists()) {
                    try {
                        // decodeFile returns null for a file that cannot be decoded, and the null
                        // check then keeps the default avatar.
                        Bitmap ProfileBitmapImage = BitmapFactory.decodeFile(ProfilePathString);
                        if (ProfileBitmapImage != null) {
                            NavHeaderImageCircleAvatar.setImageBitmap(ProfileBitmapImage);
                        }
                    } catch (Exception ex) {
                        Log.e(DEBUG_TAG, "onResume --> Profile image Exception: " + ex.getMessage());
                    }
                } else {
                    Log.e(DEBUG_TAG, "onResume --> ProfilePath not exists: " + ProfilePathString);
                }

                // BackgroundImageView
                File ProfileBGPathObj = new File(getFilesDir(), "profilebg.png");
                // The background is given to the Drawee view as a file Uri, so that view loads it
                // itself rather than from a decoded Bitmap here.
                if (ProfileBGPathObj.exists()) {
                    try {
                        DraweeNavHeaderProfileBackground.setImageURI(Uri.fromFile(ProfileBGPathObj));
                    } catch (Exception ex) {
                        Log.e(DEBUG_TAG, "SetupMainLayout --> Profile background image Exception: " + ex.getMessage());
                    }
                }

                // GetOneSignalUserId returns null unless notifications are enabled and the device
                // is subscribed. In that case no update request is sent.
                String OneSignalUserId = GetOneSignalUserId();
                if (OneSignalUserId != null) {
                    UpdateOneSignalUserId(OneSignalUserId);
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "ActivityMain --> onCreate Exception: " + ex.getMessage());
            }
        }

        try {
            // Setup CustomTab Client
            if (CustomTabPackageName != null) {
                // Binding is asynchronous: customTabsClient stays null until
                // onCustomTabsServiceConnected runs, so an early tap on the Facebook icon opens
                // the tab without warmup or prefetch.
                CustomTabsClient.bindCustomTabsService(mContext, CustomTabPackageName, new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
                        customTabsClient = client;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        customTabsClient = null;
                    }
                });
            }
        } catch (Exception ex) {
            Log.e(DEBUG_TAG, "ActivityMain --> CustomTabsClient --> bindCustomTabsService Exception: " + ex.getMessage());
        }

        // SetupMainLayout must run first. It builds the drawer and toolbar and assigns
        // locationCallback, while SetupWebview ends by loading the start page into the configured
        // WebView.
        SetupMainLayout();
        SetupWebview();

    }

    /**
     * Registers the SMS receiver, then tells the page the app came to the foreground by calling
     * its OnAppStart function. onStop undoes the registration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
            // Play services sends this broadcast: from Android 14 a receiver of other apps' broadcasts must be marked exported,
            // and only a sender holding Play services' permission is heard
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Passing SmsRetriever.SEND_PERMISSION as the broadcast permission means only a
                // sender holding that permission can deliver to this receiver.
                registerReceiver(SmsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, RECEIVER_EXPORTED);
            } else {
                registerReceiver(SmsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
            }
        } catch (Exception ex) {
            Toasty.error(mContext, ex.getMessage()).show();
        }

        try {
            // evaluateJavascript only exists from KitKat on. On older versions the page simply
            // receives no lifecycle call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (WebViewMain != null) {
                    String javascript = "javascript: " + "OnAppStart()";
                    // The leading "javascript:" is parsed by the JavaScript engine as a statement
                    // label, so the script just runs OnAppStart(). A page without that function
                    // throws inside the WebView, which does not reach this catch.
                    WebViewMain.evaluateJavascript(javascript, mJavascriptCallback);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Stops fused updates and unregisters the SMS receiver. onStart and the GoogleApiClient
     * connection restore them the next time the activity is started.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Location updates start again when the Google API client connects on the next start
        if (mFusedLocationProviderClient != null) {
            mFusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example if registration failed in onStart. The empty catch absorbs
            // that.
            unregisterReceiver(SmsVerificationReceiver);
        } catch (Exception ex) {

        }
    }

    /**
     * Called only when a stopped activity comes back. The page gets OnAppRestart in addition to
     * the OnAppStart and OnAppResume calls that follow.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (WebViewMain != null) {
                    String javascript = "javascript: " + "OnAppRestart()";
                    WebViewMain.evaluateJavascript(javascript, mJavascriptCallback);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Runs on every return to the foreground, including right after creation, so the page's
     * OnAppResume may be called before the first page has finished loading.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (WebViewMain != null) {
                    String javascript = "javascript: " + "OnAppResume()";
                    WebViewMain.evaluateJavascript(javascript, mJavascriptCallback);
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Activity UI Related
    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first. Only with the drawer closed or absent does
        // the page get OnAppBackPressed and the activity finish through super.onBackPressed.
        DrawerLayout drawer = findViewById(R.id.DrawerLayoutStart);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                Log.d(DEBUG_TAG, "ActivityMain --> onBackPressed --> drawer is opened");
                drawer.closeDrawer(GravityCompat.START);
            } else {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (WebViewMain != null) {
                            // The argument tells the page whether a drawer exists. With a drawer
                            // the script text is "OnAppBackPressed(0)", without one the string
                            // concatenation yields "OnAppBackPressed(null)".
                            String javascript = "javascript: " + "OnAppBackPressed(" + 0 + ")";
                            WebViewMain.evaluateJavascript(javascript, mJavascriptCallback);
                        }
                    }
                } catch (Exception ex) {

                }

                // The page call is asynchronous, so the activity closes regardless of what the
                // page's handler does.
                super.onBackPressed();
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (WebViewMain != null) {
                        String javascript = "javascript: " + "OnAppBackPressed(" + null + ")";
                        WebViewMain.evaluateJavascript(javascript, mJavascriptCallback);
                    }
                }
            } catch (Exception ex) {

            }

            super.onBackPressed();
        }

    }

    /**
     * Only logs the key code before the default handling. The WebView's own key listener in
     * SetupWebview handles back navigation inside the page history.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(DEBUG_TAG, "ActivityMain --> onKeyUp: keyCode --> " + keyCode);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Builds the toolbar, drawer toggle, header and toolbar clicks, connects Google Play services,
     * starts the online-only background tasks and defines locationCallback. Each section has its
     * own try block, so one failing section does not stop the later ones.
     */
    private void SetupMainLayout() {
        // All persistent state used by this screen (username, user id, coordinates, the cache
        // flag, barcode data) lives in this one private preference file.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        DrawerLayout drawer = findViewById(R.id.DrawerLayoutStart);
        NavigationView navigationView = findViewById(R.id.NavigationViewMain);

        ProgressBar progressBar = findViewById(R.id.ProgressBarMain);
        // The progress bar is shown until MyWebViewClient or MyWebChromeClient hides it when the
        // first page finishes or reaches 100 percent.
        progressBar.setVisibility(View.VISIBLE);

        WebViewMain.setVisibility(View.VISIBLE);

        // Toolbar and drawer toggle
        try {
            Toolbar toolbar = findViewById(R.id.ToolbarStart);
            setSupportActionBar(toolbar);

            // The toggle links the toolbar's hamburger icon to the drawer. syncState is needed so
            // the icon matches the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

            drawer.addDrawerListener(toggle);
            toggle.syncState();
        } catch (Exception ex) {
            Log.d(DEBUG_TAG, "setSupportActionBar Exception: " + ex.getMessage());
        }

        // A user who never logged in has no stored name. setText(null) then leaves both the header
        // and the toolbar title empty.
        String MyUsername = sharedPreferences.getString(getString(R.string.key_username), null);

        // Google Play Services
        try {
            // The client below is built even when Play services are missing. The dialog only
            // informs the user.
            if (!CheckPlayServices()) {
                // show error dialog
                ShowAlertDialog("Google Play Services", "You need to install Google Play Services to use this App properly.");
            }
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // Build a GoogleApiClient with access to the Google Sign In API and the
            // options specified by gso.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addApi(Auth.CREDENTIALS_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .enableAutoManage(this, this)
                    .build();

            // The fused client is created here but first used in startLocationUpdates, which runs
            // only after the GoogleApiClient reports onConnected.
            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

            // connect returns at once. onConnected arrives later on the main thread, by which time
            // locationCallback at the end of this method has been assigned.
            if (googleApiClient != null) {
                googleApiClient.connect();
            }
        } catch (Exception ex) {
            Log.d(DEBUG_TAG, "Google Play Services Exception: " + ex.getMessage());
        }

        try {
            navigationView.setNavigationItemSelectedListener(this);

            // The NavigationView has a single header view, at index 0, that holds the name, avatar
            // and background.
            View headerView = navigationView.getHeaderView(0);
            TextView TxtProfileName = headerView.findViewById(R.id.NavHeaderTxtProfileName);
            TxtProfileName.setText(MyUsername);
            TextView TextViewToolbarMain = findViewById(R.id.TextViewToolbarMain);
            TextViewToolbarMain.setText(MyUsername);

            CircleImageView NavHeaderImageCircleAvatar = headerView.findViewById(R.id.NavHeaderImageCircleAvatar);
            SimpleDraweeView DraweeNavHeaderProfileBackground = headerView.findViewById(R.id.DraweeNavHeaderProfileBackground);

            // ProfileImageView
            File ProfilePathObj = new File(getFilesDir(), "profile.png");
            String ProfilePathString = ProfilePathObj.getAbsolutePath();
            if (ProfilePathObj.exists()) {
                try {
                    Bitmap ProfileBitmapImage = BitmapFactory.decodeFile(ProfilePathString);
                    if (ProfileBitmapImage != null) {
                        NavHeaderImageCircleAvatar.setImageBitmap(ProfileBitmapImage);
                    }
                } catch (Exception ex) {
                    Log.e(DEBUG_TAG, "SetupMainLayout --> Profile image Exception: " + ex.getMessage());
                }
            }

            // BackgroundImageView
            File ProfileBGPathObj = new File(getFilesDir(), "profilebg.png");
            if (ProfileBGPathObj.exists()) {
                try {
                    DraweeNavHeaderProfileBackground.setImageURI(Uri.fromFile(ProfileBGPathObj));
                } catch (Exception ex) {
                    Log.e(DEBUG_TAG, "SetupMainLayout --> Profile background image Exception: " + ex.getMessage());
                }
            }

            if(IsOnline()){
                // Register Device Info (device model, os version etc)
                RegisterDeviceInfo task = new RegisterDeviceInfo();
                // AsyncTask.execute uses the shared serial executor, so the device registration,
                // version check and menu request run one after another on one background thread,
                // in this order.
                task.execute();

                // Check AppVersion
                CheckAppVersion task2 = new CheckAppVersion();
                task2.execute();

                // The server reply to this task changes the visibility, titles and icons of the
                // drawer items that already exist in the menu resource.
                GetNavigationMenus task3 = new GetNavigationMenus();
                task3.execute();
            }

        } catch (Exception ex) {
            Log.e(DEBUG_TAG, "SetupMainLayout --> Profile background image Exception: " + ex.getMessage());
        }

        // These three toolbar icons are looked up without null checks. A layout lacking one of
        // them throws here, outside any try block.
        final ImageView ImageViewToolbarFacebook = findViewById(R.id.ImageViewToolbarFacebook);
        final ImageView ImageViewToolbarInstagram = findViewById(R.id.ImageViewToolbarInstagram);
        final ImageView ImageViewToolbarHome = findViewById(R.id.ImageViewToolbarHome);

        ImageViewToolbarFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load Facebook Page
                LoadFacebookPage();
            }
        });

        ImageViewToolbarInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load Instagram Page
                LoadInstagramPage();
            }
        });

        ImageViewToolbarHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home icon loads the start page with init=3, while the drawer's home item
                // uses init=2 and first launch uses init=1, so the page can tell the three entry
                // points apart.
                LoadHomePage(3);
            }
        });

        ImageViewToolbarHome.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    // setup the alert builder
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Shop App");
                    builder.setMessage("Continue?");

                    builder
                            .setCancelable(false)
                            .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {

                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    // create an alert dialog
                    AlertDialog alert = builder.create();

                    alert.show();

                } catch (Exception e) {
                    Log.d(DEBUG_TAG, e.getMessage());
                }

                // Returning true marks the long press as handled, so releasing the finger does not
                // also fire the home click.
                return true;
            }
        });

        // Location Callback
        locationCallback = new LocationCallback() {
            // Receives fused location batches. Each fix is saved to preferences and pushed to the
            // page.
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result is ignored, which guards against a null batch reaching the loop.
                if (locationResult == null) {
                    return;
                }
                // A batch can hold several fixes. Each one overwrites the stored pair, so
                // preferences end up with the last fix while the page gets one call per fix.
                for (Location location : locationResult.getLocations()) {
                    // Coordinates are narrowed to float for storage. Near 100 degrees one float
                    // step is about 0.0000076 degrees, under a metre. commit writes synchronously
                    // on the main thread.
                    getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                            .putFloat(getString(R.string.key_current_latitude), (float) location.getLatitude())
                            .putFloat(getString(R.string.key_current_longitude), (float) location.getLongitude()).commit();
                    // Update UI with location data
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The page receives the full double values, not the float copies saved
                        // above.
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();

                        // Builds a call such as "UpdateLocationResult(3.139,101.6869)". Java
                        // prints doubles with a dot decimal separator regardless of locale, so the
                        // arguments are valid JavaScript numbers.
                        String javascript = "javascript: " + "UpdateLocationResult(" + latitude + "," + longitude + ")";

                        // locationCallback is only registered after SetupWebview has assigned the
                        // WebView, so WebViewMain is set by the time this runs.
                        WebViewMain.evaluateJavascript(javascript, mJavascriptCallback);
                    }
                }
            }
        };

    }

    // OneSignal Interfaces
    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        // Only the unsubscribed-to-subscribed transition reports the new OneSignal id to the
        // server. The reverse transition is merely logged.
        if (!stateChanges.getFrom().getSubscribed() && stateChanges.getTo().getSubscribed()) {
            String OneSignalUserId = stateChanges.getTo().getUserId();
            Log.d(DEBUG_TAG, "Notifications subscribed: " + OneSignalUserId);
            UpdateOneSignalUserId(OneSignalUserId);
        } else if (stateChanges.getFrom().getSubscribed() && !stateChanges.getTo().getSubscribed()) {
            // On unsubscribe the old id is read from the previous state, because the new state may
            // no longer carry it.
            String OneSignalUserId = stateChanges.getFrom().getUserId();
            // get called when user to unsubscribe OneSignal notification
            Log.d(DEBUG_TAG, "Notifications un-subscribed: " + OneSignalUserId);
        }
    }

    /**
     * Permission changes, such as notifications being turned off in system settings, are only
     * logged and do not change any server record.
     */
    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges permStateChanges) {
        if (permStateChanges.getFrom().getEnabled() && !permStateChanges.getTo().getEnabled()) {
            // get called when user turn off app notification on user's phone Settings -> apps
            Log.d(DEBUG_TAG, "Notifications disabled");
        } else if (!permStateChanges.getFrom().getEnabled() && permStateChanges.getTo().getEnabled()) {
            Log.d(DEBUG_TAG, "Notifications enabled");
        }
    }

    /**
     * Opens the login screen and finishes this activity, so back from the login screen leaves the
     * app instead of returning here.
     */
    private void LoadLoginActivity() {
        Intent intent = new Intent(this, ActivityLogin.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        finish();
    }

    // This screen's own pages: the portal's and the shop's
    private static boolean IsOwnPage(String url) {
        // Decides which URLs count as this app's own: anything AppConfig.IsPortalUrl accepts, or
        // anything under the shop site. It gates the geolocation grant and which scanned codes
        // load inside the WebView.
        return AppConfig.IsPortalUrl(url) || url.startsWith("https://shop.example/");
    }

    /**
     * Opens the Facebook page in a Custom Tab, preferring the browser package found in onCreate.
     * Any failure is shown in an alert dialog.
     */
    private void LoadFacebookPage() {

        try {
            // The close icon is decoded from a drawable resource and shown as the Custom Tab's
            // close button.
            Bitmap closeButtonIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_cancel_black_18dp);

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            builder.setToolbarColor(Color.parseColor("#2196f3"));
            builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            builder.setCloseButtonIcon(closeButtonIcon);

            if (customTabsClient != null) {
                // warmup starts the browser process early. mayLaunchUrl then lets it prefetch the
                // page before the tab opens.
                customTabsClient.warmup(0);

                // enable pre-fetching
                customTabsClient.newSession(new CustomTabsCallback()).mayLaunchUrl(Uri.parse("https://www.facebook.com/examplepage/"), null, null);
            }

            CustomTabsIntent customTabsIntent = builder.build();

            // Pinning the package keeps the tab in the bound browser. Without it Android may show
            // a chooser or open another app that handles the link.
            if (CustomTabPackageName != null) {
                customTabsIntent.intent.setPackage(CustomTabPackageName);
            }

            customTabsIntent.launchUrl(mContext, Uri.parse("https://www.facebook.com/examplepage/"));
        } catch (Exception ex) {
            ShowAlertDialog("LoadFacebookPage --> Exception: ", ex.getMessage());
        }
    }

    /**
     * Same Custom Tab setup as LoadFacebookPage, but without warmup or prefetch.
     */
    private void LoadInstagramPage() {

        try {
            Bitmap closeButtonIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_cancel_black_18dp);

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            builder.setToolbarColor(Color.parseColor("#2196f3"));
            builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            builder.setCloseButtonIcon(closeButtonIcon);

            CustomTabsIntent customTabsIntent = builder.build();

            if (CustomTabPackageName != null) {
                customTabsIntent.intent.setPackage(CustomTabPackageName);
            }

            customTabsIntent.launchUrl(mContext, Uri.parse("https://www.instagram.com/example_official/"));
        } catch (Exception ex) {
            ShowAlertDialog("System Error", ex.getMessage());
        }
    }

    /**
     * Configures the WebView, attaches the JavaScript bridge and both clients, installs back-key
     * handling and loads the start page. A failure anywhere is shown as a "System Error" dialog.
     */
    private void SetupWebview() {

        try {
            WebViewMain.setVisibility(View.VISIBLE);

            webSettings = WebViewMain.getSettings();

            // The portal relies on cookies and DOM storage for its session, while the app cache
            // and web databases stay off.
            CookieManager.getInstance().setAcceptCookie(true);
            webSettings.setDomStorageEnabled(true);

            webSettings.setAppCacheEnabled(false);
            webSettings.setDatabaseEnabled(false);
            // Enabling geolocation only allows requests. Whether a page gets a location is decided
            // per origin in MyWebChromeClient.onGeolocationPermissionsShowPrompt.
            webSettings.setGeolocationEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            WebViewMain.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            // Wide viewport plus overview mode lays out pages at their declared width and then
            // zooms out to fit the screen. Pinch zoom works, but the on-screen zoom buttons are
            // hidden.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            // JavaScript must be enabled for the bridge below and for every evaluateJavascript
            // call in this class.
            webSettings.setJavaScriptEnabled(true);

            // Pages reach the native JSInterfaceWebview as the global object "Android". Any page
            // loaded in this WebView sees it.
            WebViewMain.addJavascriptInterface(new JSInterfaceWebview(mContext), "Android");

            // The chrome client handles progress, file choosing and geolocation prompts. The view
            // client handles errors, page start and finish, and external URL schemes.
            WebViewMain.setWebChromeClient(new MyWebChromeClient());
            WebViewMain.setWebViewClient(new MyWebViewClient());

            WebViewMain.setVerticalScrollBarEnabled(true);
            WebViewMain.setHorizontalScrollBarEnabled(false);

            // Handles the back key while the WebView has focus. This listener runs before the
            // Activity's key handling.
            WebViewMain.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key release counts, and only when history exists. The key-down
                    // event and back presses with empty history fall through to the Activity.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP && WebViewMain.canGoBack()) {

                        DrawerLayout drawer = findViewById(R.id.DrawerLayoutStart);
                        if (drawer != null) {
                            if (drawer.isDrawerOpen(GravityCompat.START)) {
                                drawer.closeDrawer(GravityCompat.START);
                            } else {
                                WebViewMain.goBack();
                            }
                        } else {
                            WebViewMain.goBack();
                        }
                        // Returning true stops the back event here, so the Activity does not also
                        // treat it as a back press.
                        return true;
                    }

                    // Return false, will continue event propagation
                    return false;
                }
            });


            // The init=1 query marks the very first load after creation.
            LoadInitPage();

        } catch (Exception ex) {
            ShowAlertDialog("System Error", ex.getMessage());
        }

    }

    /**
     * Handles load errors, toggles the progress bar around page loads, and sends URLs with
     * external schemes to other apps. Both shouldOverrideUrlLoading overloads hold the same logic.
     */
    public class MyWebViewClient extends WebViewClient {

        /**
         * The request-based error callback, used from API 23 on. Unlike the older overload, it
         * stops loading for any error code, but only on the main frame.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The login name decides whether a failing page is left loading or stopped. An empty
            // default means a logged-out user is treated like any ordinary user.
            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key),
                    MODE_PRIVATE);
            String _userLoginName = sharedPreferences.getString(getString(R.string.key_username), "");

            // admin users keep loading the failing page
            boolean ShowWebViewError = false;
            // The comparison is exact and case-sensitive, so "Admin_One" is not in the list.
            if (_userLoginName.equals("admin_one") || _userLoginName.equals("admin_two") || _userLoginName.equals("admin_three")) {
                ShowWebViewError = true;
            }

            Log.d(DEBUG_TAG, "MyWebViewClient API 23 --> onReceivedError");
            if (error.getErrorCode() == ERROR_HOST_LOOKUP) {
                Log.d(DEBUG_TAG, "errorCode: ERR_INTERNET_DISCONNECTED --> " + error.getErrorCode());
                Log.d(DEBUG_TAG, "description --> " + error.getDescription());
            } else if (error.getErrorCode() == ERROR_UNSUPPORTED_SCHEME) {
                Log.d(DEBUG_TAG, "errorCode: ERR_UNKNOWN_URL_SCHEME --> " + error.getErrorCode());
                Log.d(DEBUG_TAG, "description --> " + error.getDescription());
            }

            // Failures of subresources such as images or scripts never stop the page. A main-frame
            // failure stops it unless the login name is in the list above.
            if (!ShowWebViewError && request.isForMainFrame()) {
                view.stopLoading();
            }

            // Whatever the error, the WebView stays visible and the progress bar is reset and
            // hidden, so the user sees the failed page instead of a spinner.
            WebViewMain.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.GONE);
        }

        // Deprecated in API Level 23
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // The older error callback. It is used before API 23, and it stops loading only for
            // host-lookup and unsupported-scheme errors. Other codes are just logged.
            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key),
                    MODE_PRIVATE);
            String _userLoginName = sharedPreferences.getString(getString(R.string.key_username), "");

            // admin users keep loading the failing page
            boolean ShowWebViewError = false;
            if (_userLoginName.equals("admin_one") || _userLoginName.equals("admin_two") || _userLoginName.equals("admin_three")) {
                ShowWebViewError = true;
            }

            Log.d(DEBUG_TAG, "MyWebViewClient API Below 23 --> onReceivedError");

            // ERROR_HOST_LOOKUP typically means the device is offline or DNS failed. Stopping here
            // halts the load on that failed request.
            if (errorCode == ERROR_HOST_LOOKUP) {
                Log.d(DEBUG_TAG, "errorCode: ERR_INTERNET_DISCONNECTED --> " + errorCode);
                Log.d(DEBUG_TAG, "description --> " + description);

                if (!ShowWebViewError) {
                    view.stopLoading();
                }
            } else if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
                Log.d(DEBUG_TAG, "errorCode: ERR_UNKNOWN_URL_SCHEME --> " + errorCode);
                Log.d(DEBUG_TAG, "description --> " + description);
                Log.d(DEBUG_TAG, "failingUrl --> " + failingUrl);

                if (!ShowWebViewError) {
                    view.stopLoading();
                }
            } else {
                Log.d(DEBUG_TAG, "errorCode --> " + errorCode);
                Log.d(DEBUG_TAG, "description --> " + description);
                Log.d(DEBUG_TAG, "failingUrl --> " + failingUrl);
            }

            // Same UI reset as in the newer overload, so both paths leave the screen in the same
            // state.
            WebViewMain.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.GONE);
        }

        /**
         * Every navigation, including redirects and in-page loads started by the page, resets the
         * bar to zero and shows it again.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Hides the bar even when onProgressChanged has not reached 100. Which of the two
         * callbacks runs first varies.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(DEBUG_TAG, "MyWebViewClient --> onPageFinished");
            Log.d(DEBUG_TAG, url);

            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.GONE);

            view.setVisibility(View.VISIBLE);
        }

        /**
         * The string overload, used by WebViews before API 24. Returning true means this code
         * handled the URL and the WebView must not load it. False lets the WebView load it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Context context = view.getContext();

            // WhatsApp links are only forwarded when either the consumer or the business app is
            // installed. Otherwise control reaches the final return false and the WebView attempts
            // the URL itself.
            if (url.startsWith("whatsapp:")) {
                try {
                    boolean isWhatsAppInstalled = IsAppAvailable(getApplicationContext(), AppConfig.WHATSAPP_PACKAGE_NAME);
                    boolean isWhatsAppBInstalled = IsAppAvailable(getApplicationContext(), AppConfig.WHATSAPP_BUSINESS_PACKAGE_NAME);
                    if (isWhatsAppInstalled || isWhatsAppBInstalled) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);

                        return true;
                    }
                } catch (ActivityNotFoundException e) {

                }

            } else if (url.startsWith("https://telegram.me/")) {
                // The link is not opened as a page. Its full text is shared through a chooser
                // limited to the Telegram package, when that package is installed.
                boolean isTelegramInstalled = IsAppAvailable(context, AppConfig.TELEGRAM_PACKAGE_NAME);
                if (isTelegramInstalled) {
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage(AppConfig.TELEGRAM_PACKAGE_NAME);

                    Uri uri = Uri.parse(url);

                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, uri.toString());
                    context.startActivity(Intent.createChooser(sendIntent, "Telegram"));
                }
            } else if (url.startsWith("tel:")) {
                // DIAL INTENT
                try {
                    // ACTION_DIAL only fills in the dialer. It places no call and needs no phone
                    // permission.
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Nothing to do.
                }
            } else if (url.startsWith("mailto:")) {
                // EMAIL INTENT
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);

                    return true;
                } catch (ActivityNotFoundException e) {
                    // Nothing to do.
                }
            } else if (url.startsWith("geo:0,0?q=")) {
                // MAP INTENT
                try {
                    // The prefix is matched literally, so only map queries written as
                    // "geo:0,0?q=..." are intercepted. "geo:3.1,101.6" falls through to the
                    // WebView.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);

                    return true;
                } catch (ActivityNotFoundException e) {
                    // Nothing to do.
                }
            }

            return false;
        }

        /**
         * The request-based overload, used from API 24 on. It repeats the string version's
         * branches on the URL text, so a change to one overload must be made to the other as well.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The Uri is turned into a string so the same prefix checks as the older overload
            // apply.
            String url = request.getUrl().toString();

            Context context = view.getContext();

            if (url.startsWith("whatsapp:")) {
                try {
                    boolean isWhatsAppInstalled = IsAppAvailable(getApplicationContext(), AppConfig.WHATSAPP_PACKAGE_NAME);
                    boolean isWhatsAppBInstalled = IsAppAvailable(getApplicationContext(), AppConfig.WHATSAPP_BUSINESS_PACKAGE_NAME);
                    if (isWhatsAppInstalled || isWhatsAppBInstalled) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);

                        return true;
                    }
                } catch (ActivityNotFoundException e) {

                }

            } else if (url.startsWith("https://telegram.me/")) {
                // Identical to the older overload apart from the chooser title "Share with".
                boolean isTelegramInstalled = IsAppAvailable(context, AppConfig.TELEGRAM_PACKAGE_NAME);
                if (isTelegramInstalled) {
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    sendIntent.setPackage(AppConfig.TELEGRAM_PACKAGE_NAME);

                    Uri uri = Uri.parse(url);

                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, uri.toString());
                    context.startActivity(Intent.createChooser(sendIntent, "Share with"));
                }
            } else if (url.startsWith("tel:")) {
                // DIAL INTENT
                try {
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Nothing to do.
                }
            } else if (url.startsWith("mailto:")) {
                // EMAIL INTENT
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);

                    return true;
                } catch (ActivityNotFoundException e) {
                    // Nothing to do.
                }
            } else if (url.startsWith("geo:0,0?q=")) {
                // MAP INTENT
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);

                    return true;
                } catch (ActivityNotFoundException e) {
                    // Nothing to do.
                }
            }

            // Any other scheme or host, http and https pages included, loads inside the WebView.
            return false;
        }

    }

    /**
     * Handles page progress, file uploads, alerts and geolocation prompts for the main WebView.
     */
    public class MyWebChromeClient extends WebChromeClient {

        /**
         * Logs the alert, then lets the default handling run, which is whatever the base
         * WebChromeClient does.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
            Log.d(DEBUG_TAG, "MyWebChromeClient --> onJsAlert");

            return super.onJsAlert(view, url, message, result);
        }

        /**
         * Grants location only to origins accepted by IsOwnPage and denies all others. The false
         * retain flag means the answer is not remembered, so each new request asks again.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grant geolocation to the app's own pages
            callback.invoke(origin, IsOwnPage(origin), false);
        }

        /**
         * Opens an image picker for a page's file input. Returning true promises the WebView a
         * later onReceiveValue call, which the REQUEST_ACTIVITY_PICK_FILE branch of
         * onActivityResult makes.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.d(DEBUG_TAG, "MyWebChromeClient --> onShowFileChooser");

            // Replaces any earlier callback. Only the most recent file input receives the picked
            // file.
            mWebviewFilePathCallback = filePathCallback;

            // Only images can be picked, and the file input's own accept types in
            // fileChooserParams are not consulted.
            Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
            intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
            intentGallery.setType("image/*");

            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, intentGallery);
            chooser.putExtra(Intent.EXTRA_TITLE, "Select an Image");

            // The result comes back through onActivityResult under REQUEST_ACTIVITY_PICK_FILE.
            startActivityForResult(chooser, REQUEST_ACTIVITY_PICK_FILE);

            return true;
        }

        /**
         * Drives the progress bar from WebView load progress, which runs from 0 to 100.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // The animated setProgress overload exists only from API 24. Older devices jump
            // straight to the value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mProgressBar.setProgress(newProgress, true);
            } else {
                mProgressBar.setProgress(newProgress);
            }

            // At 100 the bar hides, but onPageStarted can show it again on the next navigation.
            if (newProgress >= 100) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads a URL into the main WebView after showing the progress bar. When the clear-cache flag
     * is set in preferences, the cache is cleared first.
     */
    private void LoadWebview(String url) {

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Another screen sets this flag. Consuming it here means the cache is cleared exactly on
        // the next load.
        boolean ApplyClearCache = sharedPreferences.getBoolean(getString(R.string.key_clear_cache), false);
        float CurrentLatitude = sharedPreferences.getFloat(getString(R.string.key_current_latitude), 0);
        float CurrentLongitude = sharedPreferences.getFloat(getString(R.string.key_current_longitude), 0);

        int myAppVersionCode = 0;
        try {
            myAppVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {

        }

        try {
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
            // ---clear application cache
            if (ApplyClearCache) {
                // Passing true also deletes files cached on disk, not only the in-memory cache.
                WebViewMain.clearCache(true);
                // Resetting the flag to false with a synchronous commit keeps later loads from
                // clearing the cache again.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getString(R.string.key_clear_cache), false);
                editor.commit();
            }

            // load the url
            WebViewMain.loadUrl(url);
            WebViewMain.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Log.e(DEBUG_TAG, "ActivityMain --> LoadWebview --> Exception: " + ex.toString());
        }

    }

    /**
     * Start page after creation, for example AppConfig.URL_HOMEPAGE followed by "?init=1".
     */
    private void LoadInitPage() {
        LoadWebview(AppConfig.URL_HOMEPAGE + "?init=1");
    }

    /**
     * The number goes straight into the init query: LoadHomePage(2) loads URL_HOMEPAGE plus
     * "?init=2".
     */
    private void LoadHomePage(int iframe) {
        LoadWebview(AppConfig.URL_HOMEPAGE + "?init=" + iframe);
    }

    /**
     * Scans running services for NotifyMeService by class name. From Android 8 the system lists
     * only this app's own services, which is all this check needs.
     */
    private boolean IsNotifyMeServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every entry the system will return, so the service is
            // found wherever it sits in the list.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (NotifyMeService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.d(DEBUG_TAG, "ActivityMain --> IsNotifyMeServiceRunning --> Exception");
            Log.d(DEBUG_TAG, ex.getMessage());
        }

        // Also reached when the lookup throws, so an error reads the same as "not running".
        return false;
    }

    private void AskForPermission(String permission, Integer requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

            } else {
                // request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            Log.d(DEBUG_TAG, "ActivityMain --> AskForPermission --> Permission already granted: " + permission);
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Filters a wanted list down to the permissions not yet held. For example, [CAMERA,
     * ACCESS_FINE_LOCATION] with the camera already granted yields [ACCESS_FINE_LOCATION].
     */
    private ArrayList<String> permissionsToRequest(ArrayList<String> wantedPermissions) {
        ArrayList<String> result = new ArrayList<String>();

        for (String perm : wantedPermissions) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    /**
     * Runtime permissions exist only from Marshmallow. Before that, permissions are granted at
     * install, so true is returned.
     */
    private boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Missing, outdated or disabled Play services
     * all give false.
     */
    private boolean CheckPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // The result code distinguishes, for example, SERVICE_MISSING from
        // SERVICE_VERSION_UPDATE_REQUIRED.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST);
            }

            return false;
        }

        return true;
    }

    /**
     * Asks for fine and coarse location through Dexter. onSameThread delivers Dexter's callbacks
     * on the calling thread instead of its own worker thread.
     */
    private void RequestLocationPermission() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                report.isAnyPermissionPermanentlyDenied();
                report.areAllPermissionsGranted();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues to the system permission prompt at once, without showing any rationale
                // of its own first.
                token.continuePermissionRequest();
            }
        }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Log.d(DEBUG_TAG, "RequestLocationPermission --> onError: " + error.toString());
            }
        })
                .onSameThread()
                .check();


    }

    /**
     * Thin wrapper that onConnected calls once location permission is held.
     */
    private void GetLocationResult() {
        startLocationUpdates();
    }

    // Google API Client Interfaces
    @Override
    public void onConnected(Bundle connectionHint) {
        // Fused location updates can only be requested once the GoogleApiClient is connected and
        // either location permission is granted.
        Log.d(DEBUG_TAG, "ActivityMain --> mGoogleApiClient onConnected");

        // check permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(this, "Requesting permissions for ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION", Toast.LENGTH_LONG).show();

            // request permission to get current location
            this.RequestLocationPermission();
        } else {
            // Either fine or coarse permission is enough to start updates, since the check above
            // requires both to be missing before it asks.
            this.GetLocationResult();
        }

    }

    /**
     * Only logged. The client, which is auto-managed through enableAutoManage, handles
     * reconnection itself.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(DEBUG_TAG, "ActivityMain --> mGoogleApiClient onConnectionSuspended:" + i);
    }

    /**
     * Only logged. With enableAutoManage the library may also show its own resolution UI.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(DEBUG_TAG, "ActivityMain --> mGoogleApiClient onConnectionFailed:" + connectionResult);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Requests high-accuracy fixes every 30 seconds. They are delivered to locationCallback, which
     * stores them and forwards them to the page.
     */
    private void startLocationUpdates() {
        // A new request object is built on every call, replacing the one stored in
        // locationRequest.
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        // The permission is checked again here because startLocationUpdates may be reached on a
        // path other than onConnected.
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        // check permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(this, "Permissions not granted for ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION", Toast.LENGTH_LONG).show();

        } else {
            // Passing a null Looper delivers the callbacks on the calling thread's looper, here
            // the main thread, so locationCallback may touch the WebView directly.
            mFusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */);
        }

    }

    /**
     * Sends the OneSignal id to the server only when both the id and a stored username are
     * present. Otherwise nothing is sent.
     */
    private void UpdateOneSignalUserId(String oneSignalUserId) {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // This reads the literal key "username", whereas other methods look the name up through
        // R.string.key_username.
        String username = sharedPreferences.getString("username", null);

        if ((oneSignalUserId != null) && (username != null)) {
            OneSignalUpdateDevice task = new OneSignalUpdateDevice(oneSignalUserId);
            task.execute();
        }
    }

    /**
     * Returns the OneSignal player id only when notifications are allowed by the system and the
     * device is subscribed. The user's own opt-out setting is logged but does not affect the
     * result.
     */
    private String GetOneSignalUserId() {
        // The snapshot holds both the permission state and the subscription state, so all three
        // checks below read one consistent moment.
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();

        // 1) false when user turns off notification through phone settings
        boolean oneSignalNotificationEnabled = status.getPermissionStatus().getEnabled();

        if (!oneSignalNotificationEnabled) {
            // get called when notifications are disabled
            Log.d(DEBUG_TAG, "notifications are disabled");
        }

        // 2) whether the device is subscribed to push notifications
        boolean userSubscribed = status.getSubscriptionStatus().getSubscribed();

        if (!userSubscribed) {
            // get called when device has disabled push notifications or not registered
            Log.d(DEBUG_TAG, "device has disabled push notifications or not registered");
        }

        // 3) returns false => when user turn off notification through OneSignal
        boolean userConsent = status.getSubscriptionStatus().getUserSubscriptionSetting();

        if (!userConsent) {
            Log.d(DEBUG_TAG, "getUserSubscriptionSetting --> false");
        }

        String oneSignalUserId = null;
        // Both conditions must hold. An enabled but unregistered device still yields null.
        if (oneSignalNotificationEnabled && userSubscribed) {
            oneSignalUserId = status.getSubscriptionStatus().getUserId();
        }

        return oneSignalUserId;
    }

    /**
     * Converts dp to whole pixels using the 160 dpi baseline. At densityDpi 480, 16 dp gives 16 ×
     * 3 = 48 px. The cast truncates, so 10.9 px becomes 10.
     */
    private int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * True when the system reports an active network that is connected. It does not test whether
     * the server is actually reachable.
     */
    private boolean IsOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, such as in airplane
        // mode, which is why it is null-checked.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Shows a non-cancelable Material dialog with a single OK button. Tapping the button dismisses
     * it, because AlertDialog buttons dismiss by default.
     */
    public void ShowAlertDialog(String title, String message) {
        // setup the alert builder
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);

        // setCancelable(false) blocks back and outside taps, so the dialog can only be closed with
        // the button.
        builder
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // create an alert dialog
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Offered when a login-only drawer item is tapped by a logged-out user. Yes opens the login
     * screen and finishes this activity; No only dismisses.
     */
    public void ShowLoginConfirmDialog() {
        // setup the alert builder
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
        builder.setTitle(mContext.getString(R.string.dialog_label_login));
        builder.setMessage(mContext.getString(R.string.dialog_label_signin_continue));

        builder
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LoadLoginActivity();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.text_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        // create an alert dialog
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Checks whether a package is installed by asking for its info. NameNotFoundException means it
     * is not.
     */
    private boolean IsAppAvailable(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // GET_ACTIVITIES also fetches the package's activity list. Its return value is not
            // used; only whether the call throws matters.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Second version check, reached when the server's versionCode is not newer. It fetches the
     * store's version name from the shop site and compares it with the installed versionName.
     */
    private class GetPlayStoreVersion extends AsyncTask<Void, String, String> {

        /**
         * Runs on the main thread with the JSON text from doInBackground, or null when the request
         * failed.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

                // A null or empty body skips the comparison and is only logged.
                if ((result != null) && (!result.isEmpty())) {
                    // Response is not empty.
                    JSONObject jsonObject = new JSONObject(result);

                    // The reply must be a JSON object with an "AppVersion" string. A missing key
                    // throws and lands in the catch, so no update screen opens.
                    String PlayStoreVersion = jsonObject.getString("AppVersion");
                    String InstalledVersion = info.versionName;

                    // remove period for app version
                    PlayStoreVersion = PlayStoreVersion.replace(".", "");
                    // Dots are dropped before comparing. Installed "2.1.4" becomes 214 and store
                    // "2.1.5" becomes 215, so 214 < 215 triggers the update screen.
                    InstalledVersion = InstalledVersion.replace(".", "");

                    // A version name with non-digits, such as "2.1-beta" becoming "21-beta", makes
                    // parseInt throw. The catch only logs, so no update screen opens.
                    int PlayStoreVersionInt = Integer.parseInt(PlayStoreVersion);
                    int InstalledVersionInt = Integer.parseInt(InstalledVersion);

                    // An equal or higher installed number, as with 215 against 215, means no
                    // update.
                    boolean NeedUpdate = (InstalledVersionInt < PlayStoreVersionInt);

                    //simple formatting: 3.20 will be 320 and will be compared with its play store version 3.20
                    if (NeedUpdate) {
                        Intent intent = new Intent(getApplicationContext(), ActivityAppUpdate.class);
                        // The extra carries the dot-free string, for example "215", not the
                        // original "2.1.5".
                        intent.putExtra("NewVersion", PlayStoreVersion);
                        startActivityForResult(intent, REQUEST_ACTIVITY_APP_UPDATE);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                } else {
                    Log.e(DEBUG_TAG, "GetPlayStoreVersion --> onPostExecute --> Result is NULL");
                }

            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "GetPlayStoreVersion --> onPostExecute Exception");
                Log.e(DEBUG_TAG, ex.getMessage());
            }

        }

        /**
         * Reached when doInBackground cancels on a non-200 status. The result is then null, so
         * nothing is logged.
         */
        @Override
        protected void onCancelled(String result) {
            if (!TextUtils.isEmpty(result)) {
                Log.e(DEBUG_TAG, result);
            }
        }

        /**
         * Runs on a background thread. It returns the whole body of a successful GET, or null for
         * any other status or error.
         */
        @Override
        protected String doInBackground(Void... voids) {
            String ServerURL = "https://shop.example/app/getplaystoreversion.php";
            HttpsURLConnection httpsConn = null;

            StringBuffer OutputBuffer = null;
            String JSONString = null;

            try {
                URL PathURL = new URL(ServerURL);

                httpsConn = (HttpsURLConnection) PathURL.openConnection();
                // Each timeout is 15000 ms, so a silent server takes up to 15 s to connect and up
                // to 15 s more per read.
                httpsConn.setReadTimeout(15000);
                httpsConn.setConnectTimeout(15000);
                httpsConn.setRequestMethod("GET");

                int responseCode = httpsConn.getResponseCode();
                // Only HTTP 200 reads the body. Any other status cancels the task, which makes
                // AsyncTask call onCancelled instead of onPostExecute.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
                    OutputBuffer = new StringBuffer("");
                    String line;
                    // readLine drops line breaks, so a multi-line JSON reply is joined into one
                    // line, which still parses.
                    while ((line = reader.readLine()) != null) {
                        OutputBuffer.append(line);
                    }
                    reader.close();
                    JSONString = OutputBuffer.toString();
                } else {
                    Log.d(DEBUG_TAG, "GetPlayStoreVersion --> responseCode: " + responseCode);

                    this.cancel(true);
                }

            } catch (Exception ex) {
                Log.d(DEBUG_TAG, "GetPlayStoreVersion --> Exception");
                Log.e(DEBUG_TAG, ex.getMessage());
            }

            // Reached in every case. After an exception or a non-200 status this is null.
            return JSONString;

        }

    }

    /**
     * First version check. It posts the user id to the app-info endpoint and compares the returned
     * versionCode with the installed one. Only when it is not newer does it run
     * GetPlayStoreVersion.
     */
    public class CheckAppVersion extends AsyncTask<String, String, String> {

        /**
         * Runs on a background thread. It returns the server text, or an "Exception: ..." string
         * that onPostExecute then fails to parse.
         */
        @Override
        protected String doInBackground(String... arg0) {
            String LinkURL = AppConfig.URL_APP_INFO;

            try {
                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // A user who never logged in is sent as "0".
                String _UserId = sharedPreferences.getString(getString(R.string.key_userid), "0");
                int myAppVersionCode = 0;

                try {
                    myAppVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (Exception e) {

                }

                // Setup POST Field Params
                JSONObject jsonPost = new JSONObject();
                jsonPost.put("UserId", _UserId);

                // SendPost returns null for any status other than 200, which also ends in the
                // catch of onPostExecute.
                return SendPost(LinkURL, jsonPost);

            } catch (Exception ex) {
                // When exception
                Log.e(DEBUG_TAG, "CheckAppVersion --> doInBackground Exception: " + ex.getMessage());
                // The returned text is not JSON, so onPostExecute throws on it and just logs the
                // message.
                return "Exception: " + ex.getMessage();
            }
        }

        /**
         * Expects JSON with "success" and "description". On success it also needs "versionCode",
         * and a missing key ends in the catch.
         */
        @Override
        protected void onPostExecute(String result) {

            // When response from server
            try {
                // Read on the main thread. Failing to read the package info is caught below like
                // any parse error.
                int myAppVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                // A null or non-JSON result throws here and is only logged.
                JSONObject jsonObject = new JSONObject(result);
                boolean success = jsonObject.getBoolean("success");
                String description = jsonObject.getString("description");

                if (!success) {
                    Log.e(DEBUG_TAG, "CheckAppVersion --> onPostExecute Error: " + description);
                } else {
                    int newAppVersionCode = jsonObject.getInt("versionCode");

                    // Installed 41 against server 42 opens the update screen. 42 or higher runs
                    // the store check below instead.
                    if (myAppVersionCode < newAppVersionCode) {
                        // Update the app
                        Intent intent = new Intent(getApplicationContext(), ActivityAppUpdate.class);
                        startActivityForResult(intent, REQUEST_ACTIVITY_APP_UPDATE);
                    } else {
                        // run async for google play version
                        GetPlayStoreVersion task = new GetPlayStoreVersion();
                        // Only reached when the server's versionCode is not newer, so at most one
                        // update screen opens per start.
                        task.execute();
                    }
                }


            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "CheckAppVersion --> onPostExecute Exception: " + ex.getMessage());
            }

        }
    }

    /**
     * Posts account details, app version and device build properties to the device-activation
     * endpoint. A failure reply is only logged.
     */
    public class RegisterDeviceInfo extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            String LinkURL = AppConfig.URL_ACTIVATE_DEVICE;

            try {

                // Is Online ?
                final boolean isOnline = IsOnline();

                // IsOnline is checked again on the background thread because the network may have
                // dropped since SetupMainLayout checked it.
                if (!isOnline) {
                    // cancel does not stop this method. The request below still goes out, but
                    // AsyncTask then calls onCancelled instead of onPostExecute, so the reply is
                    // not read.
                    this.cancel(true);
                }

                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key),
                        Context.MODE_PRIVATE);

                // The user id defaults to "0". Username, password and IMEI default to null.
                String _UserId = sharedPreferences.getString(getString(R.string.key_userid), "0");
                String _Username = sharedPreferences.getString(getString(R.string.key_username), null);
                String _Password = sharedPreferences.getString(getString(R.string.key_password), null);

                // The IMEI comes from preferences, not from the telephony service, so it is
                // whatever another screen saved there.
                String _ImeiNumber = sharedPreferences.getString(getString(R.string.key_phone_imei), null);

                int myAppVersionCode = 0;

                try {
                    myAppVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (Exception e) {

                }

                // Setup POST Field Params
                // ---> Keep case, don't use all LowerCase or camelCase
                JSONObject jsonPost = new JSONObject();
                // Android's JSONObject.put removes the key when the value is null, so a missing
                // username, password or IMEI simply leaves that field out of the post.
                jsonPost.put("UserId", _UserId);
                jsonPost.put("Username", _Username);
                jsonPost.put("Password", _Password);
                jsonPost.put("AppType", AppConfig.APP_TYPE);
                jsonPost.put("AppVersion", myAppVersionCode);
                jsonPost.put("BuildID", Build.ID);
                jsonPost.put("BuildBrand", Build.BRAND);
                jsonPost.put("BuildProduct", Build.PRODUCT);
                jsonPost.put("BuildManufacturer", Build.MANUFACTURER);
                jsonPost.put("BuildModel", Build.MODEL);
                jsonPost.put("BuildRelease", Build.VERSION.RELEASE);
                jsonPost.put("BuildSDK", Build.VERSION.SDK_INT);
                jsonPost.put("BuildFingerprint", Build.FINGERPRINT);
                jsonPost.put("ImeiNumber", _ImeiNumber);

                // Numeric values such as AppVersion and BuildSDK are sent as their decimal text,
                // because encodeParams calls toString on each value.
                return SendPost(LinkURL, jsonPost);

            } catch (Exception ex) {
                // When exception
                Log.d(DEBUG_TAG, "ActivityMain --> RegisterDeviceInfo Exception");
                Log.d(DEBUG_TAG, ex.getMessage());
            }

            // Reached only after an exception. onPostExecute then fails to parse null and logs it.
            return null;
        }

        /**
         * Only a false "success" has its description logged. A success reply triggers nothing
         * further.
         */
        @Override
        protected void onPostExecute(String result) {

            // When response from server
            try {

                // A null result, from an error or a non-200 status, throws here and is logged in
                // the catch.
                JSONObject jsonObject = new JSONObject(result);
                boolean success = jsonObject.getBoolean("success");

                if (!success) {
                    String description = jsonObject.getString("description");
                    Log.e(DEBUG_TAG, "ActivityMain --> RegisterDeviceInfo Error: " + description);
                }

            } catch (Exception ex) {

                Log.e(DEBUG_TAG, "ActivityMain --> RegisterDeviceInfo Exception: " + ex.getMessage());
            }

        }
    }

    /**
     * Fetches drawer settings from the shop site and applies them to items already defined in the
     * menu resource. The server cannot add new items.
     */
    public class GetNavigationMenus extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... arg0) {
            // The endpoint is written out here rather than taken from AppConfig.
            String LinkURL = "https://shop.example/app/getNavigationMenus.php";

            int myAppVersionCode = 0;

            try {
                myAppVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {

            }

            try {
                SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String UserId = sharedPrefs.getString(getString(R.string.key_userid), "0");

                // Setup POST Field Params
                JSONObject jsonPost = new JSONObject();
                jsonPost.put("UserId", UserId);
                // Version and app type are sent as strings. Once encoded, the result is the same
                // as sending the numbers.
                jsonPost.put("AppVersion", Integer.toString(myAppVersionCode));
                jsonPost.put("AppType", Integer.toString(AppConfig.APP_TYPE));

                return SendPost(LinkURL, jsonPost);

            } catch (Exception ex) {
                // When exception
                return "Exception: " + ex.getMessage();
            }
        }

        /**
         * Runs on the main thread, which allows touching the NavigationView directly.
         */
        @Override
        protected void onPostExecute(String result) {

            // When response from server
            try {
                JSONObject jsonObject = new JSONObject(result);
                boolean success = jsonObject.getBoolean("success");
                String description = jsonObject.getString("description");

                if (!success) {
                    Log.e(DEBUG_TAG, "GetNavigationMenus() --> onPostExecute Error: " + description);
                } else {
                    // Changes apply to the live menu and last until the next layout rebuild or
                    // activity restart.
                    NavigationView navigationView = findViewById(R.id.NavigationViewMain);
                    Menu NavigationMenu = navigationView.getMenu();

                    // Each entry may carry ID, Title, Icon, Visible, Checked and CategoryOrder. A
                    // missing "results" array throws, and nothing is applied.
                    JSONArray results = jsonObject.getJSONArray("results");

                    // An exception on any entry ends the whole loop in the catch below, leaving
                    // later entries unapplied.
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject elements = results.getJSONObject(i);

                        // Defaults: a missing ID falls back to "nav_menu", and missing Visible or
                        // Checked fields count as false, which hides and unchecks the item.
                        String MenuId = "nav_menu";
                        String MenuTitle = null;
                        String MenuIcon = null;
                        boolean MenuVisible = false;
                        boolean MenuChecked = false;
                        int CategoryOrder = 0;

                        // JSONObject.has tests for presence. A present but non-boolean "Visible"
                        // still throws in getBoolean.
                        if (elements.has("ID")) {
                            MenuId = elements.getString("ID");
                        }
                        if (elements.has("Title")) {
                            MenuTitle = elements.getString("Title");
                        }
                        if (elements.has("Icon")) {
                            MenuIcon = elements.getString("Icon");
                        }
                        if (elements.has("Visible")) {
                            MenuVisible = elements.getBoolean("Visible");
                        }
                        if (elements.has("Checked")) {
                            MenuChecked = elements.getBoolean("Checked");
                        }
                        if (elements.has("CategoryOrder")) {
                            CategoryOrder = elements.getInt("CategoryOrder");
                        }

                        // Menu items are looked up by their resource id name
                        int id = getResources().getIdentifier(MenuId, "id", getPackageName());
                        // getIdentifier returns 0 when no id resource has that name, so unknown
                        // IDs such as "nav_shop_x" are skipped silently.
                        if (id > 0) {
                            // findItem returns null when the id exists as a resource but is not
                            // part of this menu. The calls below then throw and end the loop.
                            MenuItem nav_item = NavigationMenu.findItem(id);
                            nav_item.setVisible(MenuVisible);
                            nav_item.setChecked(MenuChecked);

                            // An empty title keeps the item's existing title from the menu
                            // resource.
                            if ((MenuTitle != null) && (!TextUtils.isEmpty(MenuTitle))) {
                                nav_item.setTitle(MenuTitle);
                            }

                            if ((MenuIcon != null) && (!TextUtils.isEmpty(MenuIcon))) {
                                // The icon string names a drawable resource, for example
                                // "ic_home", looked up the same way as the item id. An unknown
                                // name leaves the current icon.
                                int thisIcon = getResources().getIdentifier(MenuIcon, "drawable", getPackageName());
                                if (thisIcon > 0) {
                                    nav_item.setIcon(getApplicationContext().getResources().getDrawable(thisIcon));
                                }
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "GetNavigationMenus() --> onPostExecute Exception: " + ex.getMessage());
            }

        }
    }

    /**
     * Registers the OneSignal player id with the app server together with the user and device
     * details. A failure reply is only logged.
     */
    public class OneSignalUpdateDevice extends AsyncTask<String, String, String> {

        /**
         * Set once through the constructor and read in doInBackground.
         */
        String mOneSignalUserId;

        /**
         * The id is captured when the task is created. UpdateOneSignalUserId has already checked
         * it for null.
         */
        public OneSignalUpdateDevice(String mOneSignalUserId) {
            this.mOneSignalUserId = mOneSignalUserId;
        }

        /**
         * Runs on a background thread. It returns the server text or an "Exception: ..." string.
         */
        @Override
        protected String doInBackground(String... arg0) {
            String LinkURL = AppConfig.URL_ONE_SIGNAL_UPDATE_DEVICE;

            int myAppVersionCode = 0;

            try {
                myAppVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {

            }

            try {
                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // Unlike RegisterDeviceInfo, missing values default to empty strings, so every key
                // is present in this post.
                String _UserId = sharedPreferences.getString(getString(R.string.key_userid), "0");
                String _Username = sharedPreferences.getString(getString(R.string.key_username), "");
                String _ImeiNumber = sharedPreferences.getString(getString(R.string.key_phone_imei), "");
                String _SerialNo = sharedPreferences.getString(getString(R.string.key_phone_serial), "");

                // Setup POST Field Params
                JSONObject jsonPost = new JSONObject();
                jsonPost.put("UserId", _UserId);
                jsonPost.put("Username", _Username);
                // Numbers are sent as strings; the encoded form "AppVersion=42" is the same either
                // way.
                jsonPost.put("AppVersion", Integer.toString(myAppVersionCode));
                jsonPost.put("AppType", Integer.toString(AppConfig.APP_TYPE));
                jsonPost.put("OneSignalUserId", this.mOneSignalUserId);
                jsonPost.put("IMEINumber", _ImeiNumber);
                jsonPost.put("SerialNo", _SerialNo);
                jsonPost.put("BuildManufacturer", Build.MANUFACTURER);
                jsonPost.put("BuildModel", Build.MODEL);
                jsonPost.put("BuildRelease", Build.VERSION.RELEASE);
                jsonPost.put("BuildSDK", Integer.toString(Build.VERSION.SDK_INT));

                // A non-200 status returns null, and onPostExecute logs the resulting parse
                // exception.
                return SendPost(LinkURL, jsonPost);

            } catch (Exception ex) {
                // When exception
                return "Exception: " + ex.getMessage();
            }
        }

        /**
         * Logs the server's description when "success" is false. A successful reply triggers
         * nothing more.
         */
        @Override
        protected void onPostExecute(String result) {

            // When response from server
            try {
                // "description" is read before checking success, so a reply without it throws even
                // when success is true.
                JSONObject jsonObject = new JSONObject(result);
                boolean success = jsonObject.getBoolean("success");
                String description = jsonObject.getString("description");

                if (!success) {
                    Log.e(DEBUG_TAG, "OneSignalUpdateDevice() --> onPostExecute Error: " + description);
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "OneSignalUpdateDevice() --> onPostExecute Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Turns the JSON fields into application/x-www-form-urlencoded text. For example
     * {"UserId":"7","Username":"a b"} becomes "UserId=7&Username=a+b", in the order keys() yields.
     */
    private String encodeParams(JSONObject params) throws Exception {
        StringBuilder urlEncodedString = new StringBuilder();

        boolean firstParam = true;
        // Only top-level keys are encoded. A nested object or array value would be sent as its
        // JSON text.
        Iterator itr = params.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            Object value = params.get(key);
            // The ampersand goes only between pairs, so an empty object encodes to an empty
            // string.
            if (firstParam) {
                firstParam = false;
            } else {
                urlEncodedString.append("&");
            }
            // URLEncoder uses form encoding, so a space becomes "+" and "&" or "=" inside a key or
            // value are escaped.
            urlEncodedString.append(URLEncoder.encode(key, "UTF-8"));
            urlEncodedString.append("=");
            // toString turns numbers and booleans into their text, for example 42 into "42" and
            // true into "true".
            urlEncodedString.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return urlEncodedString.toString();
    }

    /**
     * Posts form-encoded fields over HTTPS and returns the response body on HTTP 200, or null for
     * other statuses. Network errors are thrown to the calling AsyncTask.
     */
    private String SendPost(String LinkURL, JSONObject jPost) throws Exception {
        URL url = new URL(LinkURL);
        HttpsURLConnection conn;

        conn = (HttpsURLConnection) url.openConnection();
        // Each timeout is 20000 ms, giving up to 20 s to connect and up to 20 s per read.
        conn.setReadTimeout(20000);
        conn.setConnectTimeout(20000);
        conn.setRequestMethod("POST");

        // Allow Inputs & Outputs
        conn.setDoInput(true);
        conn.setDoOutput(true);

        // Send the post body
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));

        // The body is built from the JSON fields by encodeParams and written as UTF-8.
        String postData = encodeParams(jPost);
        writer.write(postData);

        // The body must be flushed and closed before getResponseCode, which sends the request and
        // waits for the reply.
        writer.flush();
        writer.close();
        os.close();

        // Blocks on the calling background thread until the server answers, bounded by the read
        // timeout.
        int responseCode = conn.getResponseCode();

        // Only 200 counts as success. Statuses such as 201 or 204 also return null.
        if (responseCode == HttpsURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer sb = new StringBuffer("");
            String line;
            // Lines are joined without separators, so the caller receives the body without its
            // line breaks.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            // Callers parse this directly as a JSON object.
            return sb.toString();
        } else {
            // Every caller's onPostExecute then fails to build a JSONObject from null and only
            // logs.
            return null;
        }
    }

    /**
     * Dispatches child-activity results by request code: app update, SMS consent, file pick,
     * merchant barcode, share, picture, video and image capture. Codes without a branch are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(DEBUG_TAG, "ActivityMain --> onActivityResult");

        // Calling super first lets the support library route results that belong to fragments or
        // the auto-managed GoogleApiClient.
        super.onActivityResult(requestCode, resultCode, data);
        // This local lookup shadows the field of the same name but returns the same ProgressBar
        // view.
        ProgressBar mProgressBar = findViewById(R.id.ProgressBarMain);

        // ActivityUpdate reports the user's choice through the boolean "update" extra. No data or
        // false keeps the app running.
        if (requestCode == REQUEST_ACTIVITY_APP_UPDATE) {
            // Check Result & Status When user chooses YES or NO Button
            if ((data != null) && (data.getBooleanExtra("update", false))) {
                // Trigger App Update from Google Play
                String UpdateURL = AppConfig.GOOGLE_PLAY_APP_URL;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(UpdateURL));
                // The update is done in the store, not in place. Finishing removes this screen so
                // the app starts fresh afterwards.
                startActivity(i);

                finish();
            }
        } else if (requestCode == SMS_CONSENT_REQUEST) {
            // Data is read only on RESULT_OK. A denied consent returns another result code and is
            // ignored.
            if (resultCode == RESULT_OK) {
                // Get SMS message content
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                Log.d(DEBUG_TAG, "SMS_CONSENT_REQUEST --> OK");
                // JSONObject.quote turns the SMS into a valid JS string literal. For example the
                // message Code "12" becomes "Code \"12\"", so quotes and line breaks cannot end
                // the call early.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Pass the message as a quoted JavaScript string literal
                    String javascript = "javascript: " + "OnReceiveOTP(" + JSONObject.quote(message) + ")";
                    // The page's OnReceiveOTP function receives the whole SMS text; extracting the
                    // code from it is up to the page.
                    WebViewMain.evaluateJavascript(javascript, mJavascriptCallback);
                }
            }
        } else if (requestCode == REQUEST_ACTIVITY_PICK_FILE) {
            // No Intent means the pick was cancelled, and the WebView callback gets null in the
            // else branch.
            if (data != null) {
                Log.d(DEBUG_TAG, "RC_ACTIVITY_PICK_FILE --> Data");

                // Pick Upload
                Uri results_all[] = new Uri[1];
                // The WebView callback expects an array, so the single picked Uri is wrapped in a
                // one-element array.
                results_all[0] = data.getData();

                // The callback was stored by onShowFileChooser just before this request code was
                // used.
                if (mWebviewFilePathCallback != null) {
                    mWebviewFilePathCallback.onReceiveValue(results_all);
                }
            } else {
                // A null value tells the WebView the chooser was cancelled. The WebView needs this
                // before it will open another file chooser.
                mWebviewFilePathCallback.onReceiveValue(null);
            }
        } else if (requestCode == REQUEST_ACTIVITY_BARCODE_SCANNER_MERCHANT) {
            // The scanner returns the decoded code as a Barcode parcelable under the "Barcode"
            // extra.
            if (data != null) {
                // get data as parcelable
                final Barcode barcode = data.getParcelableExtra("Barcode");

                // displayValue is the decoded text of the code, which decides which of the three
                // paths below is taken.
                if (barcode != null) {
                    String BarcodeDisplayValue = barcode.displayValue;
                    Log.d(DEBUG_TAG, "BarcodeDisplayValue --> " + BarcodeDisplayValue);
                    Log.d(DEBUG_TAG, "format --> " + barcode.format);

                    try {
                        // A code pointing at the app's own portal or shop is loaded in the main
                        // WebView instead of being opened elsewhere.
                        if (IsOwnPage(BarcodeDisplayValue)) {
                            mProgressBar.setProgress(0);
                            mProgressBar.setVisibility(View.VISIBLE);
                            WebViewMain.loadUrl(BarcodeDisplayValue);
                        } else {
                            // Only an optional minus sign followed by digits is parsed. "1234"
                            // gives 1234, "abc" gives 0, and "99999999999" matches but overflows
                            // parseInt, whose exception shows the error dialog below.
                            int MerchantUserId = BarcodeDisplayValue.matches("-?\\d+") ? Integer.parseInt(BarcodeDisplayValue) : 0;

                            // Only a positive number counts as a merchant id. "-5" and "0" fall
                            // through to the generic VIEW intent.
                            if (MerchantUserId > 0) {
                                Log.d(DEBUG_TAG, "MerchantUserId: " + MerchantUserId);

                                // The raw code is stored for ActivityScanAndPay to read, and the
                                // saved-data flag is reset to false for the new payment.
                                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString(getString(R.string.key_barcode), BarcodeDisplayValue);
                                editor.putBoolean(getString(R.string.key_activity_payment_data_saved), false);
                                editor.commit();

                                // Started under REQUEST_ACTIVITY_BARCODE_SCANNER_PAYMENT, which
                                // has no branch in this method.
                                Intent intent = new Intent(this, ActivityScanAndPay.class);
                                startActivityForResult(intent, REQUEST_ACTIVITY_BARCODE_SCANNER_PAYMENT);
                            } else {
                                // Try to parsing to other app
                                Log.d(DEBUG_TAG, "Parsing barcode to other app");

                                // Any other text is parsed as a Uri and offered to whatever app
                                // handles it. Text that no app handles throws
                                // ActivityNotFoundException into the dialog below.
                                Uri uri = Uri.parse(BarcodeDisplayValue);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                // Clearing the package leaves the choice to the system's intent
                                // resolution.
                                intent.setPackage(null);
                                startActivity(intent);
                            }
                        }

                    } catch (Exception ex) {
                        // setup the alert builder
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
                        // The dialog shows the exception's message under a fixed scanner title.
                        // Only its Close button dismisses it.
                        builder.setTitle("QR Code Scanner");
                        builder.setMessage(ex.getMessage());

                        builder
                                .setCancelable(false)
                                .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        // create an alert dialog
                        AlertDialog alert = builder.create();

                        alert.show();
                    }

                } else {
                    Log.d(DEBUG_TAG, "No barcode captured [1]");

                    Toast.makeText(this, "No barcode captured.", Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, "No barcode captured.", Toast.LENGTH_LONG).show();
                Log.d(DEBUG_TAG, "No barcode captured [2]");
            }

        } else if (requestCode == REQUEST_ACTIVITY_CLICK_SHARE) {
            // Both share codes let the page hide its own progress indicator once the share screen
            // returns, whatever the share result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebViewMain.evaluateJavascript("javascript: ShowProgress(false)", mJavascriptCallback);
            }
        } else if (requestCode == REQUEST_ACTIVITY_LINK_SHARE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebViewMain.evaluateJavascript("javascript: ShowProgress(false)", mJavascriptCallback);
            }

        } else if (requestCode == REQUEST_TAKE_PICTURE) {
            // The picture result is only logged; its data is not passed on.
            if (data != null) {
                Log.d(DEBUG_TAG, "REQUEST_TAKE_PICTURE --> Data");
                Log.d(DEBUG_TAG, data.toString());
            }
        } else if (requestCode == REQUEST_ACTIVITY_VIDEO_CAPTURE) {
            if (data != null) {
                String videoUri = data.getStringExtra("fileUri");
            }
        } else if (requestCode == REQUEST_ACTIVITY_IMAGE_CAPTURE) {
            // Both a non-null Intent and RESULT_OK are needed, so a cancelled capture sends
            // nothing to the page.
            if ((data != null) && (resultCode == RESULT_OK)) {
                String ImageCaptureString = data.getStringExtra("ImageCaptureString");
                String ElementId = data.getStringExtra("ElementId");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The two extras are placed inside single quotes, giving a call such as
                    // ImageDataFromDevice('<image text>','<element id>') for the page to handle.
                    String javascript = "javascript: " + "ImageDataFromDevice('" + ImageCaptureString + "','" + ElementId + "')";
                    WebViewMain.evaluateJavascript(javascript, mJavascriptCallback);
                }
            }
        }

    }


    /**
     * Handles drawer item taps. Each item loads a portal URL in the WebView or starts a native
     * screen, and login-only items show the login dialog for logged-out users.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The tapped item is checked before routing, so it shows as selected even when the login
        // dialog appears instead.
        item.setChecked(true);

        // Login Check
        SessionManager sessionManager = new SessionManager(getApplicationContext());

        // Close Navigation Drawer Menu
        DrawerLayout drawer = findViewById(R.id.DrawerLayoutStart);
        // The drawer is closed first, so the new page or screen appears without it covering the
        // content.
        drawer.closeDrawer(GravityCompat.START);

        // The installed versionCode goes into the shop links below. It stays 0 if the package info
        // cannot be read.
        int myAppVersionCode = 0;

        try {
            myAppVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {

        }

        // Items with ids not listed below are only checked and close the drawer.
        if (id == R.id.nav_home) {
            LoadHomePage(2);
        } else if (id == R.id.nav_profile) {
            // Login is checked through SessionManager at tap time, so a logout takes effect on the
            // next tap without rebuilding the menu.
            if (sessionManager.isLoggedIn()) {
                Intent intent = new Intent(this, ActivityProfile.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else {
                ShowLoginConfirmDialog();
            }
        } else if (id == R.id.nav_notification) {
            if (sessionManager.isLoggedIn()) {
                Intent intent = new Intent(this, ActivityNotificationList.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else {
                ShowLoginConfirmDialog();
            }
        } else if (id == R.id.nav_company_news) {
            // RecyclerView List News
            Intent intent = new Intent(this, ActivityNewsList.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (id == R.id.nav_dashboard_referral) {
            LoadWebview(AppConfig.URL_REFERRAL);
        } else if (id == R.id.nav_dashboard_activation) {
            LoadWebview(AppConfig.URL_ACTIVATION);
        } else if (id == R.id.nav_dashboard_panel) {
            LoadWebview(AppConfig.URL_SYOKNYA_HOMEPAGE);
        } else if (id == R.id.nav_activate_card) {

            if (sessionManager.isLoggedIn()) {
                Intent intent = new Intent(this, ActivityActivateCard.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else {
                ShowLoginConfirmDialog();
            }

        } else if (id == R.id.nav_shop_update) {
            // With versionCode 42 this ends in "?vcode=42&app_type=" followed by
            // AppConfig.APP_TYPE, so the page can tailor the update link to the build.
            String links = "https://shop.example/app/applinktoupdateshop.php?vcode=" + myAppVersionCode + "&app_type=" + AppConfig.APP_TYPE;
            LoadWebview(links);
        } else if (id == R.id.nav_free_goods) {


            if (sessionManager.isLoggedIn()) {
                // Free goods needs a login and is loaded in the WebView with the same version and
                // app-type query as the shop update link.
                String links = "https://shop.example/pwa/appmember/freegoods.php?vcode=" + myAppVersionCode + "&app_type=" + AppConfig.APP_TYPE;
                LoadWebview(links);
            } else {
                ShowLoginConfirmDialog();
            }

        } else if (id == R.id.nav_dashboard_register) {

            if (sessionManager.isLoggedIn()) {
                // RegisterDownline
                Intent intent = new Intent(this, ActivityRegisterMember.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else {
                ShowLoginConfirmDialog();
            }

        } else if (id == R.id.nav_company_contact_us) {
            Intent ContactIntent = new Intent(this, ActivityContact.class);
            startActivity(ContactIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (id == R.id.nav_company_smartcv) {
            LoadWebview("https://shop.example/index.php?init=1");
        }

        // Returning true keeps the tapped item shown as selected.
        return true;
    }

    /**
     * Inflates the toolbar overflow menu with the settings, system info and logout actions handled
     * in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The actions in this menu resource are the ones matched by id in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main_options, menu);
        return true;
    }

    /**
     * Handles the toolbar overflow actions. Settings and system info open for results, and logout
     * asks for confirmation only when a session exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The session is read again on every tap, so the logout action reflects the current login
        // state.
        SessionManager sessionManager = new SessionManager(getApplicationContext());

        // The request codes for settings and system info have no branch in onActivityResult, so
        // those screens' results produce no action here.
        if (id == R.id.main_action_settings) {
            Intent SettingsIntent = new Intent(this, ActivitySettings.class);
            startActivityForResult(SettingsIntent, REQUEST_ACTIVITY_SETTINGS);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            return true;
        } else if (id == R.id.main_action_system) {
            Intent SystemInfoIntent = new Intent(this, ActivitySystemInfo.class);
            startActivityForResult(SystemInfoIntent, REQUEST_ACTIVITY_SYSTEM_INFO);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            return true;
        } else if (id == R.id.main_action_logout) {
            // Only a logged-in user sees the confirmation. Otherwise the login screen opens
            // directly in the else branch.
            if (sessionManager.isLoggedIn()) {
                // setup the alert builder
                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
                builder.setTitle("Sign Out");
                builder.setMessage("Tap Continue to Sign Out");

                builder
                        .setCancelable(false)
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Clear session data
                                SessionManager sessionManager = new SessionManager(getApplicationContext());
                                // Only the login flag is cleared. The stored username, user id and
                                // profile images stay in preferences and files.
                                sessionManager.setLogin(false);

                                // Opening the login screen also finishes this activity.
                                LoadLoginActivity();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                // create an alert dialog
                AlertDialog alert = builder.create();

                alert.show();

                // Returns true without waiting for the dialog, since the dialog's own buttons
                // decide what happens next.
                return true;
            } else {
                // Without a session, logout goes straight to login and then falls through to the
                // default handling below.
                LoadLoginActivity();
            }
        }

        // Ids not handled above, and the logged-out logout path, get the default handling.
        return super.onOptionsItemSelected(item);
    }

}
