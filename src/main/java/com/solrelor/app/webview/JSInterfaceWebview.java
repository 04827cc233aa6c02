/*
 * Lets script in the app's WebView call native Android code: its @JavascriptInterface methods read
 * or write the private preference file named by R.string.preference_file_key, report app and
 * device facts, show dialogs, start screens or external intents, check permissions and queue
 * uploads. Most methods cast mContext to Activity or ActivityUtama, so the object must be built
 * with that activity. Work that changes preferences, session state or views is posted through the
 * WebView with id ActivityUtamaWebView, so it runs on the UI thread and not on the bridge thread
 * that calls in. The Update* setters fill the keys the Get* readers return, and the payment
 * launchers reset a shared set of payment keys before their screen opens.
 */
package com.solrelor.app.webview;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.activity.ActivityUtama;
import com.solrelor.app.activity.anypay.ActivityAnypay;
import com.solrelor.app.activity.barcode.ActivityBarcodeCapture;
import com.solrelor.app.activity.facebook.ActivityClickShare;
import com.solrelor.app.activity.facebook.ActivityLinkShare;
import com.solrelor.app.activity.news.ActivityNewsList;
import com.solrelor.app.activity.notification.ActivityNotificationList;
import com.solrelor.app.activity.personal.ActivityQRCode;
import com.solrelor.app.activity.shopping.ActivityMobileReload;
import com.solrelor.app.activity.shopping.ActivityPayNow;
import com.solrelor.app.activity.shopping.ActivityScanAndPay;
import com.solrelor.app.activity.shopping.ActivityShoppingList;
import com.solrelor.app.activity.utility.ActivityCaptureImage;
import com.solrelor.app.auth.LoginViewModel;
import com.solrelor.app.components.SessionManager;
import com.solrelor.app.components.toasty.Toasty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadNotificationConfig;

import org.json.JSONObject;

public class JSInterfaceWebview {

    /**
     * Tag for this class's own log lines; LogConsole instead logs under whatever tag the page
     * passes in.
     */
    private static final String DEBUG_TAG = AppConfig.APP_TAG;

    /**
     * Request codes handed to startActivityForResult so the host activity can tell returning
     * screens apart by code. 2002 is shared by PayMerchantShopping and OpenPaymentActivity, and
     * 3001 by ShareSimpleData and OpenFacebookLinkShareActivity, so results from each pair arrive
     * under the same code.
     */
    private static final int REQUEST_ACTIVITY_WALLET_TOPUP = 6666;
    /**
     * The only public request code, so classes outside this one can match image-capture results
     * against it.
     */
    public static final int REQUEST_ACTIVITY_IMAGE_CAPTURE = 101;
    private static final int REQUEST_ACTIVITY_LINK_SHARE = 3001;
    private static final int REQUEST_ACTIVITY_CLICK_SHARE = 3000;
    private static final int REQUEST_ACTIVITY_BARCODE_SCANNER_PAYMENT = 2002;
    private static final int REQUEST_ACTIVITY_MOBILE_RELOAD = 2007;
    private static final int PERMISSION_REQUEST_BARCODE_SCANNER_MERCHANT = 4001;

    /**
     * Context supplied at construction; many methods cast it to ActivityUtama or Activity, and any
     * other type makes those casts throw ClassCastException.
     */
    Context mContext;

    /**
     * Only stores the context; no work happens until the page calls one of the bridge methods.
     */
    public JSInterfaceWebview(Context context) {
        mContext = context;
    }

    /**
     * Shows the page's text as given in a short toast, with no length or content change.
     */
    @JavascriptInterface
    public void ShowToast(String message){
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Arguments come message first, then tag, the reverse of Log.d, so page script must pass them
     * in this order.
     */
    @JavascriptInterface
    public void LogConsole(String message, String TAG){
        Log.d(TAG, message);
    }

    /**
     * Switches the native UI to the OTP tab by passing ReturnUrl and PhoneNumber, in that order,
     * to ActivityUtama.ShowOTPTab on the UI thread. A non-null UserId must equal GetUserId(); a
     * mismatch throws, is logged and is shown in an alert. A null UserId skips the check entirely
     * and goes straight to the tab change.
     */
    @JavascriptInterface
    public void LoadFragmentOTP(final String UserId, final String PhoneNumber, final String ReturnUrl) {

        try{
            if(UserId != null){
                // GetUserId defaults to "0" when nothing is stored. Example: with no stored id,
                // UserId "0" passes, while "123" throws "Invalid User ID: 123".
                if(GetUserId().equals(UserId)){
                }
                else{
                    throw new Exception("Invalid User ID: " + UserId);
                }
            }
            // If mContext is not ActivityUtama, the cast throws ClassCastException, and the catch
            // below turns it into an alert as well.
            final ActivityUtama activity = (ActivityUtama) mContext;
            WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);
            if(browser != null){
                // Posting onto the WebView moves the tab change onto the UI thread, because bridge
                // calls arrive on a background thread.
                browser.post(new Runnable() {
                    @Override
                    public void run(){
                        activity.ShowOTPTab(ReturnUrl, PhoneNumber);
                    }
                });
            }
            else{
                // Reached only when the layout has no view with this id, so there is nothing to
                // post to.
                ShowAlertDialog("LoadFragmentOTP", "Unable to get web browser control.");
            }
        }
        catch(Exception ex){
            Log.e(DEBUG_TAG, "JSInterfaceWebview --> LoadFragmentOTP --> Exception:");
            Log.e(DEBUG_TAG, ex.toString());
            ShowAlertDialog("LoadFragmentOTP", ex.toString());
        }

    }

    /**
     * Asks ActivityUtama to show its login form on the UI thread. Unlike LoadFragmentOTP, a thrown
     * exception here is only logged, so the page sees no error.
     */
    @JavascriptInterface
    public void LoadFragmentLogin() {

        try{
            final ActivityUtama activity = (ActivityUtama) mContext;
            WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);
            if(browser != null){
                browser.post(new Runnable() {
                    @Override
                    public void run(){
                        activity.ShowLoginForm();
                    }
                });
            }
            else{
                ShowAlertDialog("LoadFragmentLogin", "Unable to get web browser control.");
            }
        }
        catch(Exception ex){
            Log.e(DEBUG_TAG, "JSInterfaceWebview --> LoadFragmentLogin --> Exception:");
            Log.e(DEBUG_TAG, ex.toString());
        }
    }

    /**
     * Modal one-button dialog, used by the page and by most error paths in this class.
     * setCancelable(false) stops back presses and outside taps from dismissing it. The OK listener
     * is empty, so pressing OK only closes the dialog. Any exception while building or showing it
     * is swallowed, and then nothing appears.
     */
    @JavascriptInterface
    public void ShowAlertDialog(String title, String message) {

        try{

            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
        catch (Exception ex){
        }

    }

    /**
     * Logs the user out without asking. On the UI thread, and only while a network is active, it
     * clears the session login flag, lets ActivityUtama refresh its UI, then loads the home page
     * with "?init=1" appended. When offline, the session is left as it is and a connection message
     * is shown. Stored user id, username and password are not cleared here.
     */
    @JavascriptInterface
    public void SilentLogout(){
        try{

            final ActivityUtama activity = (ActivityUtama) mContext;
            WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

            if(browser != null){
                browser.post(new Runnable() {
                    @Override
                    public void run(){
                        // The online check runs inside the posted task, so it reflects
                        // connectivity at the moment the UI thread runs the task, not at the
                        // moment of the call.
                        if(IsOnline()){

                            Log.d(DEBUG_TAG, "JSInterfaceWebview --> SilentLogout");

                            SessionManager session = new SessionManager(mContext);
                            session.setLogin(false);
                            activity.UpdateUIState();

                            String HomeUrl = AppConfig.URL_HOMEPAGE;
                            // Example: a base URL of /home becomes /home?init=1; the suffix is
                            // appended as plain text, with no parsing of the base.
                            HomeUrl = HomeUrl + "?init=1";

                            activity.LoadWebHomePage(HomeUrl);
                        }
                        else{

                            ShowAlertDialog(mContext.getString(R.string.app_name), mContext.getString(R.string.message_check_internet_connection));

                        }
                    }
                });
            }

        }
        catch(Exception ex){
            Log.e(DEBUG_TAG, "JSInterfaceWebview --> SilentLogout --> Exception:");
            Log.e(DEBUG_TAG, ex.toString());
        }

    }
    /**
     * Performs the same logout as SilentLogout, but only after the user taps Yes in a
     * non-cancelable dialog; No just closes it. The dialog is built on the calling thread, while
     * the logout steps are still posted through the WebView. Errors while building the dialog are
     * swallowed, and errors inside the Yes handler are logged.
     */
    @JavascriptInterface
    public void ShowLogoutConfirmDialog() {

        try{

            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
            alertDialogBuilder.setTitle(mContext.getString(R.string.dialog_label_logout));
            alertDialogBuilder.setMessage(mContext.getString(R.string.text_continue) + "?");
            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            try{

                                final ActivityUtama activity = (ActivityUtama) mContext;
                                WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

                                if(browser != null) {
                                    browser.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Connectivity is checked when Yes is tapped; if
                                            // offline then, the user stays logged in and sees the
                                            // connection message instead.
                                            if (IsOnline()) {

                                                Log.d(DEBUG_TAG, "JSInterfaceWebview --> ShowLogoutConfirmDialog");

                                                SessionManager session = new SessionManager(mContext);
                                                session.setLogin(false);
                                                activity.UpdateUIState();

                                                String HomeUrl = AppConfig.URL_HOMEPAGE;
                                                HomeUrl = HomeUrl + "?init=1";

                                                activity.LoadWebHomePage(HomeUrl);
                                            } else {

                                                ShowAlertDialog(mContext.getString(R.string.app_name), mContext.getString(R.string.message_check_internet_connection));

                                            }
                                        }
                                    });
                                }

                            }
                            catch (Exception ex){
                                Log.e(DEBUG_TAG, "JSInterfaceWebview --> ShowLogoutConfirmDialog: setPositiveButton --> Exception:");
                                Log.e(DEBUG_TAG, ex.toString());
                            }

                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.text_no),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }
        catch(Exception ex){

        }

    }

    /**
     * Hands the URL, as given, to ActivityUtama.OpenChromeTab on the UI thread; nothing here
     * parses or checks it.
     */
    @JavascriptInterface
    public void OpenChromeTab(final String url) {

        try{

            final ActivityUtama activity = (ActivityUtama) mContext;
            WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);
            if(browser != null){
                browser.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        activity.OpenChromeTab(url);
                    }
                });
            }
            else{
                ShowAlertDialog("OpenChromeTab", "Unable to get web browser control.");
            }

        }
        catch(Exception ex){
            Log.e(DEBUG_TAG, "JSInterfaceWebview --> OpenChromeTab --> Exception:");
            Log.e(DEBUG_TAG, ex.toString());
        }

    }

    /**
     * Returns true when an active network exists and reports connected. getActiveNetworkInfo
     * returns null when there is no default network, which gives false. The logout paths and
     * OpenWebpageInChrome use this as a gate before doing any work.
     */
    @JavascriptInterface
    public boolean IsOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
            return true;
        else
            return false;
    }

    /**
     * Returns this package's integer versionCode, or 0 if the package lookup throws, so page
     * script can read 0 as unknown.
     */
    @JavascriptInterface
    public int GetAppVersion(){
        int version = 0;
        try{
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionCode;
        }
        catch(Exception ex){
        }
        return version;
    }

    /**
     * Returns the versionName, or an empty string if the lookup throws; a manifest without a
     * versionName yields null instead.
     */
    @JavascriptInterface
    public String GetAppVersionName(){
        String version = "";
        try{
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch(Exception ex){
        }
        return version;
    }

    /**
     * Reads back whatever UpdateDeviceIMEINumber stored, or null before the first store; nothing
     * here queries the device itself.
     */
    @JavascriptInterface
    public String GetIMEI(){
        SharedPreferences mSharedPreference = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return mSharedPreference.getString(mContext.getString(R.string.key_phone_imei), null);
    }

    /**
     * Stores the page-supplied value under R.string.key_phone_imei for GetIMEI. The write is
     * posted to the UI thread, so a GetIMEI call made right after this returns may still see the
     * old value. Once the task runs, commit() writes synchronously. If the WebView is missing, the
     * call only logs and the value is dropped.
     */
    @JavascriptInterface
    public void UpdateDeviceIMEINumber(final String IMEINumber){

        ActivityUtama activity = (ActivityUtama)mContext ;
        WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

        if(browser != null){
            browser.post(new Runnable() {
                @Override
                public void run(){
                    //Save data to shared preferences
                    SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(mContext.getString(R.string.key_phone_imei), IMEINumber);
                    editor.commit();
                }
            });
        }
        else{
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateDeviceIMEINumber");
        }

    }

    /**
     * Counterpart of UpdateDeviceSerialNumber; returns the stored key_phone_serial value, or null
     * if it was never set.
     */
    @JavascriptInterface
    public String GetSerialNumber(){
        SharedPreferences mSharedPreference = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return mSharedPreference.getString(mContext.getString(R.string.key_phone_serial), null);
    }

    /**
     * Uses the same posted, synchronous-commit write as UpdateDeviceIMEINumber, under
     * key_phone_serial. Passing null makes putString remove the key, so GetSerialNumber returns
     * null again.
     */
    @JavascriptInterface
    public void UpdateDeviceSerialNumber(final String SerialNumber){

        ActivityUtama activity = (ActivityUtama)mContext ;
        WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

        if(browser != null){
            browser.post(new Runnable() {
                @Override
                public void run(){
                    //Save data to shared preferences
                    SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(mContext.getString(R.string.key_phone_serial), SerialNumber);
                    editor.commit();
                }
            });
        }
        else{
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateDeviceIMEINumber");
        }

    }

    /**
     * Returns the key_authorised_device_id value written by UpdateAuthorisedDeviceId, or null if
     * nothing was written.
     */
    @JavascriptInterface
    public String GetAuthorisedDeviceId(){
        SharedPreferences mSharedPreference = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return mSharedPreference.getString(mContext.getString(R.string.key_authorised_device_id), null);
    }

    /**
     * Posted write of key_authorised_device_id. As with the other Update* setters, readers see the
     * new value only after the UI thread has run the task.
     */
    @JavascriptInterface
    public void UpdateAuthorisedDeviceId(final String AuthorisedDeviceId){

        ActivityUtama activity = (ActivityUtama)mContext ;
        WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

        if(browser != null){
            browser.post(new Runnable() {
                @Override
                public void run(){
                    //Save data to shared preferences
                    SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(mContext.getString(R.string.key_authorised_device_id), AuthorisedDeviceId);
                    editor.commit();
                }
            });
        }
        else{
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateDeviceIMEINumber");
        }

    }

    /**
     * Reads key_phone_number, the same key UpdateAuthorisedPhoneNumber writes; returns null if it
     * is unset.
     */
    @JavascriptInterface
    public String GetAuthorisedPhoneNumber(){
        SharedPreferences mSharedPreference = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return mSharedPreference.getString(mContext.getString(R.string.key_phone_number), null);
    }

    /**
     * Posted write of key_phone_number for GetAuthorisedPhoneNumber; a missing WebView only logs,
     * and the number is not stored.
     */
    @JavascriptInterface
    public void UpdateAuthorisedPhoneNumber(final String PhoneNumber){

        ActivityUtama activity = (ActivityUtama)mContext ;
        WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

        if(browser != null){
            browser.post(new Runnable() {
                @Override
                public void run(){
                    //Save data to shared preferences
                    SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(mContext.getString(R.string.key_phone_number), PhoneNumber);
                    editor.commit();
                }
            });
        }
        else{
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateDeviceIMEINumber");
        }

    }

    /**
     * Returns the user-visible Android release string unchanged; GetBuildSDK gives the integer API
     * level, which suits numeric comparisons better.
     */
    @JavascriptInterface
    public String GetBuildRelease(){
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the integer API level of the running system, for version checks in page script.
     */
    @JavascriptInterface
    public int GetBuildSDK(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns Build.FINGERPRINT, the string that identifies this exact system build, unchanged.
     */
    @JavascriptInterface
    public String GetBuildFingerprint(){
        return Build.FINGERPRINT;
    }

    /**
     * Returns the OneSignal user id only when notification permission is enabled and the device is
     * subscribed. Otherwise it returns null, so the page can tell a device without a usable
     * subscription from one that has an id.
     */
    @JavascriptInterface
    public String GetOneSignalId(){

        String DeviceOneSignalId = null;

        OSPermissionSubscriptionState dataOneSignal = OneSignal.getPermissionSubscriptionState();

        if(dataOneSignal.getPermissionStatus().getEnabled() == true && dataOneSignal.getSubscriptionStatus().getSubscribed() == true){
            DeviceOneSignalId = dataOneSignal.getSubscriptionStatus().getUserId();
        }

        return DeviceOneSignalId;

    }

    /**
     * The default "0" is the value LoadFragmentOTP compares against when no user has been stored.
     */
    @JavascriptInterface
    public String GetUserId(){
        SharedPreferences mSharedPreference = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return mSharedPreference.getString(mContext.getString(R.string.key_userid), "0");
    }

    /**
     * Returns the username written by UpdateUserCredentials or UpdateUserStatus, or an empty
     * string when none is stored.
     */
    @JavascriptInterface
    public String GetUsername(){
        SharedPreferences mSharedPreference = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return mSharedPreference.getString(mContext.getString(R.string.key_username), "");
    }

    /**
     * Returns the password string written by UpdateUserCredentials or UpdateUserStatus, or an
     * empty string when none is stored.
     */
    @JavascriptInterface
    public String GetPassword(){
        SharedPreferences mSharedPreference = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return mSharedPreference.getString(mContext.getString(R.string.key_password), "");
    }

    /**
     * Reads key_current_latitude as a float. No class method writes this key, and the 0.0 default
     * for an absent key cannot be told apart from a stored coordinate of zero.
     */
    @JavascriptInterface
    public float GetLatitude(){
        SharedPreferences mSharedPreference = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return mSharedPreference.getFloat(mContext.getString(R.string.key_current_latitude), (float)0.0);
    }

    /**
     * Longitude counterpart of GetLatitude, with the same 0.0 default for an absent key.
     */
    @JavascriptInterface
    public float GetLongitude(){
        SharedPreferences mSharedPreference = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return mSharedPreference.getFloat(mContext.getString(R.string.key_current_longitude), (float)0.0);
    }

    /**
     * Stores user id, username and password, then sets the session login flag, all in one posted
     * task, so the preference commit finishes before setLogin runs. Unlike UpdateUserStatus, it
     * does not notify loginViewModel. If the WebView lookup returns null, post throws
     * NullPointerException; the catch only logs it, and nothing is stored.
     */
    @JavascriptInterface
    public void UpdateUserCredentials(final String UserId, final String Username, final String Password, final boolean IsLoggedIn) {

        Log.d(DEBUG_TAG, "JSInterfaceWebview --> UpdateUserCredentials");

        try{

            ActivityUtama activity = (ActivityUtama)mContext ;
            WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

            browser.post(new Runnable() {
                @Override
                public void run()
                {

                    Log.d(DEBUG_TAG, "UpdateUserCredentials --> SharedPreferences update value");
                    SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(mContext.getString(R.string.key_userid), UserId);
                    editor.putString(mContext.getString(R.string.key_username), Username);
                    editor.putString(mContext.getString(R.string.key_password), Password);
                    editor.commit();

                    SessionManager session = new SessionManager(mContext);
                    session.setLogin(IsLoggedIn);

                }
            });

        }
        catch(Exception ex){
            Log.e(DEBUG_TAG, "JSInterfaceWebview --> UpdateUserCredentials --> Exception:");
            Log.e(DEBUG_TAG, ex.toString());
        }

    }
    /**
     * Performs the same writes as UpdateUserCredentials, then pushes AUTHENTICATED or
     * UNAUTHENTICATED to activity.loginViewModel, so observers of the view model react. The view
     * model update happens on the UI thread, after the preferences are committed and the session
     * flag is set.
     */
    @JavascriptInterface
    public void UpdateUserStatus(final String UserId, final String Username, final String Password, final boolean IsLoggedIn) {

        Log.d(DEBUG_TAG, "JSInterfaceWebview --> UpdateUserStatus");

        try{

            final ActivityUtama activity = (ActivityUtama) mContext;

            WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

            browser.post(new Runnable() {
                @Override
                public void run()
                {

                    Log.d(DEBUG_TAG, "UpdateUserStatus --> SharedPreferences update value");
                    SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(mContext.getString(R.string.key_userid), UserId);
                    editor.putString(mContext.getString(R.string.key_username), Username);
                    editor.putString(mContext.getString(R.string.key_password), Password);
                    editor.commit();

                    SessionManager session = new SessionManager(mContext);
                    session.setLogin(IsLoggedIn);

                    if(IsLoggedIn)
                        activity.loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.AUTHENTICATED);
                    else
                        activity.loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.UNAUTHENTICATED);
                }
            });

        }
        catch(Exception ex){
            Log.e(DEBUG_TAG, "JSInterfaceWebview --> UpdateUserStatus --> Exception:");
            Log.e(DEBUG_TAG, ex.toString());
        }

    }
    /**
     * Changes only the session flag and the view model state, leaving the stored id, username and
     * password as they are. UpdateUserStatus is the variant that also rewrites the credentials.
     */
    @JavascriptInterface
    public void UpdateAuthenticationState(final boolean IsLoggedIn) {

        Log.d(DEBUG_TAG, "JSInterfaceWebview --> UpdateAuthenticationState");

        try{

            final ActivityUtama activity = (ActivityUtama) mContext;

            WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

            browser.post(new Runnable() {
                @Override
                public void run()
                {
                    SessionManager session = new SessionManager(mContext);
                    session.setLogin(IsLoggedIn);

                    if(IsLoggedIn)
                        activity.loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.AUTHENTICATED);
                    else
                        activity.loginViewModel.UpdateAuthenticationState(LoginViewModel.AuthenticationState.UNAUTHENTICATED);
                }
            });

        }
        catch(Exception ex){
            Log.e(DEBUG_TAG, "JSInterfaceWebview --> UpdateAuthenticationState --> Exception:");
            Log.e(DEBUG_TAG, ex.toString());
        }

    }

    /**
     * Reads the flag that the Update* and logout methods set through SessionManager. A new
     * SessionManager is built on each call, so this class caches no login state.
     */
    @JavascriptInterface
    public boolean IsLoggedIn() {
        SessionManager session;
        session = new SessionManager(mContext);
        return session.isLoggedIn();
    }

    /**
     * KeyName is the name of a string resource, not the preference key itself. getIdentifier turns
     * it into a resource id, and that resource's text is the key that is looked up. Example:
     * "key_userid" resolves to R.string.key_userid, whose text is the key UpdateUserCredentials
     * writes, so this returns the stored user id. An unknown name gives id 0, and null is returned
     * without reading a value.
     */
    @JavascriptInterface
    public String GetStringPrefKey(String KeyName) {
        String PackageName = mContext.getPackageName();
        int ResourceID = mContext.getResources().getIdentifier(KeyName, "string", PackageName);
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // If the key holds a value of another type, getString throws ClassCastException, which is
        // not caught here.
        return ResourceID == 0 ? null : sharedPref.getString(mContext.getString(ResourceID), null);
    }

    /**
     * Uses the same resource-name lookup as GetStringPrefKey. && short-circuits, so an unknown
     * name returns false without reading, and a missing key also reads as false.
     */
    @JavascriptInterface
    public boolean GetBooleanPrefKey(String KeyName) {
        String PackageName = mContext.getPackageName();
        int ResourceID = mContext.getResources().getIdentifier(KeyName, "string", PackageName);
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        return ResourceID != 0 && sharedPref.getBoolean(mContext.getString(ResourceID), false);
    }

    /**
     * An unknown resource name and a missing key both give 0.0, so callers cannot tell them apart
     * from a stored zero.
     */
    @JavascriptInterface
    public float GetFloatPrefKey(String KeyName) {
        String PackageName = mContext.getPackageName();
        int ResourceID = mContext.getResources().getIdentifier(KeyName, "string", PackageName);
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        return ResourceID == 0 ? (float)0.0 : sharedPref.getFloat(mContext.getString(ResourceID), (float)0.0);
    }

    /**
     * Integer form of the lookup. Example: an unknown KeyName, a missing key and a stored 0 all
     * return 0.
     */
    @JavascriptInterface
    public int GetIntegerPrefKey(String KeyName) {
        String PackageName = mContext.getPackageName();
        int ResourceID = mContext.getResources().getIdentifier(KeyName, "string", PackageName);
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        return ResourceID == 0 ? 0 : sharedPref.getInt(mContext.getString(ResourceID), 0);
    }

    /**
     * Long form of the lookup; the literal 0 is widened to long for both the unknown-name result
     * and the missing-key default.
     */
    @JavascriptInterface
    public long GetLongPrefKey(String KeyName) {
        String PackageName = mContext.getPackageName();
        int ResourceID = mContext.getResources().getIdentifier(KeyName, "string", PackageName);
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        return ResourceID == 0 ? 0 : sharedPref.getLong(mContext.getString(ResourceID), 0);
    }

    /**
     * Starts the Google Play services SMS User Consent flow for one incoming message.
     * SenderPhoneNo limits which sender's message matches, and null lets any sender match.
     */
    @JavascriptInterface
    public void StartSMSListener(String SenderPhoneNo){
        // Get an instance of SmsRetriever client
        SmsRetrieverClient client = SmsRetriever.getClient(mContext);
        client.startSmsUserConsent(SenderPhoneNo);
    }

    /**
     * ClassName must be a fully qualified class name, such as
     * com.solrelor.app.activity.news.ActivityNewsList. Class.forName loads it, and an explicit
     * intent starts it with the slide-in transition. An unknown name shows an error toast carrying
     * the exception message. Only ClassNotFoundException is caught, so a class that loads but
     * cannot be started fails at startActivity and propagates.
     */
    @JavascriptInterface
    public void OpenActivity(String ClassName) {

        Log.d(DEBUG_TAG, "JSInterfaceWebview --> OpenActivity");

        try{
            Intent intent;
            Class<?> mClass = Class.forName(ClassName);
            intent = new Intent(mContext, mClass);
            Activity activity = (Activity) mContext;
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        catch(ClassNotFoundException ex){
            Toasty.error(mContext, ex.getMessage()).show();
        }
    }

    /**
     * Finishes the activity held in mContext, whatever ClassName names. ClassName only has to load
     * through Class.forName; otherwise an error toast appears and nothing is finished.
     */
    @JavascriptInterface
    public void CloseActivity(String ClassName) {

        Log.d(DEBUG_TAG, "JSInterfaceCrosswalk --> CloseActivity");

        try{
            Intent intent;
            Class<?> mClass = Class.forName(ClassName);
            intent = new Intent(mContext, mClass);
            Activity activity = (Activity) mContext;
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        catch(ClassNotFoundException ex){
            Toasty.error(mContext, ex.getMessage()).show();
        }
    }

    /**
     * Opens ActivityCaptureImage for a result under REQUEST_ACTIVITY_IMAGE_CAPTURE, passing the
     * page's Position, ElementId and CaptureCode as extras under those names.
     */
    @JavascriptInterface
    public void GetImageFromDevice(int Position, String ElementId, String CaptureCode) {

        try{

            Intent intent = new Intent(mContext, ActivityCaptureImage.class);
            Activity activity = (Activity) mContext;
            intent.putExtra("Position", Position);
            intent.putExtra("ElementId", ElementId);
            intent.putExtra("CaptureCode", CaptureCode);
            activity.startActivityForResult(intent, REQUEST_ACTIVITY_IMAGE_CAPTURE);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        }
        catch(ActivityNotFoundException ex){
            Log.e(DEBUG_TAG, "JSInterfaceCrosswalk --> GetImageFromDevice --> Exception:");
            Log.e(DEBUG_TAG, ex.toString());
            Toasty.error(mContext, ex.getMessage()).show();
        }

    }

    /**
     * Opens Url for a result under REQUEST_ACTIVITY_WALLET_TOPUP, preferring the package in
     * AppConfig.GOOGLE_CHROME_PACKAGE_NAME. If no activity in that package resolves the intent,
     * the package is cleared and any ACTION_VIEW handler for the URL is used. Any exception,
     * including having no handler at all, shows an error toast.
     */
    @JavascriptInterface
    public void OpenWalletTopUpChrome(String Url) {

        try{

            Uri ActivityUrl = Uri.parse(Url);

            Intent ActivityIntent = new Intent(Intent.ACTION_VIEW, ActivityUrl);
            ActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityIntent.setPackage(AppConfig.GOOGLE_CHROME_PACKAGE_NAME);
            final Activity activity = (Activity) mContext;

            if (ActivityIntent.resolveActivity(mContext.getPackageManager()) != null) {
                activity.startActivityForResult(ActivityIntent, REQUEST_ACTIVITY_WALLET_TOPUP);
            } else {
                ActivityIntent.setPackage(null);
                activity.startActivityForResult(ActivityIntent, REQUEST_ACTIVITY_WALLET_TOPUP);
            }

        }
        catch(Exception ex){
            Toasty.error(mContext, ex.getMessage()).show();
        }

    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package the package manager cannot
     * find, and that exception maps to false; the AppConfig.GOOGLE_MAPS_PACKAGE_NAME check here
     * feeds the page's own decisions.
     */
    @JavascriptInterface
    public boolean IsGoogleMapsInstalled() {

        boolean check = false;
        try {
            PackageManager pm = mContext.getPackageManager();
            pm.getApplicationInfo(AppConfig.GOOGLE_MAPS_PACKAGE_NAME, 0);
            check = true;
        } catch (PackageManager.NameNotFoundException e) {
            check = false;
        }

        return check;

    }
    /**
     * Same lookup for AppConfig.YOUTUBE_PACKAGE_NAME: true if the package manager finds it, false
     * on NameNotFoundException.
     */
    @JavascriptInterface
    public boolean IsYoutubeAppInstalled() {

        boolean check = false;
        try {
            PackageManager pm = mContext.getPackageManager();
            pm.getApplicationInfo(AppConfig.YOUTUBE_PACKAGE_NAME, 0);
            check = true;
        } catch (PackageManager.NameNotFoundException e) {
            check = false;
        }

        return check;

    }
    /**
     * Same lookup for AppConfig.WHATSAPP_PACKAGE_NAME; OpenWhatsappIntent calls it only when the
     * business package was not found.
     */
    @JavascriptInterface
    public boolean IsWhatsappInstalled() {

        boolean check = false;
        try {
            PackageManager pm = mContext.getPackageManager();
            pm.getApplicationInfo(AppConfig.WHATSAPP_PACKAGE_NAME, 0);
            check = true;
        } catch (PackageManager.NameNotFoundException e) {
            check = false;
        }

        return check;

    }
    /**
     * Same lookup for AppConfig.WHATSAPP_BUSINESS_PACKAGE_NAME; OpenWhatsappIntent checks this
     * package first.
     */
    @JavascriptInterface
    public boolean IsWhatsappBusinessInstalled() {

        boolean check = false;
        try {
            PackageManager pm = mContext.getPackageManager();
            pm.getApplicationInfo(AppConfig.WHATSAPP_BUSINESS_PACKAGE_NAME, 0);
            check = true;
        } catch (PackageManager.NameNotFoundException e) {
            check = false;
        }

        return check;

    }
    /**
     * General form of the lookups above for any package name the page passes. Only
     * NameNotFoundException maps to false; any other exception reaches the caller.
     */
    @JavascriptInterface
    public boolean IsAppInstalled(String packageName){

        try {
            PackageManager packageManager = mContext.getPackageManager();
            packageManager.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
        }

        return false;

    }
    /**
     * Returns true if either the GPS or the network location provider is enabled. A provider flag
     * that was not set before an exception keeps its false default. Example: if the GPS query
     * returns true and the network query throws, the result is still true.
     */
    @JavascriptInterface
    public boolean IsLocationServiceEnabled(){

        boolean GpsEnabled = false;
        boolean NetworkEnabled = false;

        try {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            GpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            NetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        }
        catch(Exception ex){
            //Do nothing
        }

        if(GpsEnabled || NetworkEnabled)
            return true;
        else
            return false;

    }

    /**
     * Non-cancelable yes/no dialog. Yes opens the system location settings screen through
     * mContext, and No just closes. A failure while building the dialog falls back to
     * ShowAlertDialog with the exception message. This method does not check
     * IsLocationServiceEnabled itself, so the page decides when to call it.
     */
    @JavascriptInterface
    public void ShowLocationSourceSettingsDialog() {
        try{

            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
            alertDialogBuilder.setTitle("Turn On Location");
            alertDialogBuilder.setMessage("Your location is turned off. Would you like to turn it on now?");
            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            mContext.startActivity(intent);
                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.text_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }
        catch (Exception ex){
            ShowAlertDialog("System Error", ex.getMessage());
        }
    }

    /**
     * Queues a multipart upload through the upload service. The request carries the file at
     * Filepath under part name FileParam, plus one form field for each top-level key of the JSON
     * object in StrParam. UploadFile calls it only after its permission check passes. Each request
     * gets a fresh id, a notification with a fixed title and three retries. startUpload returns
     * once the upload is queued, so the transfer's outcome is not reported back here. Setup errors
     * are logged and shown as an error toast.
     */
    private void UploadRequest(String UploadUrl, String Filepath, String FileParam, String StrParam){

        // A random UUID with its dashes removed, giving 32 hex characters, used as the upload id.
        String uploadId = UUID.randomUUID().toString().replaceAll("-", "");

        Log.d(DEBUG_TAG, "JSInterfaceCrosswalk --> UploadRequest");
        Log.d(DEBUG_TAG, "JSInterfaceCrosswalk --> UploadRequest --> Filepath: " + Filepath);
        Log.d(DEBUG_TAG, "JSInterfaceCrosswalk --> UploadRequest --> FileParam: " + FileParam);

        try{

            String path = Filepath.replaceAll("file://", "");
            Log.d(DEBUG_TAG, "JSInterfaceCrosswalk --> UploadRequest --> path: " + path);
            // The app's private files are never uploaded
            if (new File(path).getCanonicalPath().startsWith(new File(mContext.getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
                throw new SecurityException("Cannot upload " + path);
            }
            // Invalid JSON throws JSONException here, before any request exists, and ends in the
            // error toast; "{}" adds no fields.
            JSONObject Jobj = new JSONObject(StrParam);
            MultipartUploadRequest request = new MultipartUploadRequest(mContext, uploadId, UploadUrl);
            request.addFileToUpload(path, FileParam);
            Iterator<String> iter = Jobj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Values are sent as text: numbers in their decimal form, booleans as true or
                // false, and nested objects or arrays as their JSON text.
                request.addParameter(key, Jobj.get(key).toString());
            }
            UploadNotificationConfig config = new UploadNotificationConfig();
            config.setTitleForAllStatuses("SolreLor");
            request.setNotificationConfig(config);
            // Lets the upload service retry a failed upload up to three times.
            request.setMaxRetries(3);
            request.startUpload();

        }
        catch (Exception ex){
            Log.e(DEBUG_TAG, "JSInterfaceCrosswalk --> UploadFile --> Exception:");
            Log.e(DEBUG_TAG, ex.toString());
            Toasty.error(mContext, ex.getMessage()).show();
        }

    }

    /**
     * Entry point for file uploads. It asks Dexter for read and write external storage, then calls
     * UploadRequest only when every requested permission is granted. If any permission is denied,
     * the call ends with no message to the page. When a rationale would be shown, the request
     * simply continues to the system prompt.
     */
    @JavascriptInterface
    public void UploadFile(final String UploadUrl, final String Filepath, final String FileParam, final String StrParam) {

        Dexter.withActivity((Activity)mContext)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        if(report.areAllPermissionsGranted()){

                            Log.d(DEBUG_TAG, "UploadFile --> AllPermissionsGranted");

                            UploadRequest(UploadUrl, Filepath, FileParam, StrParam);

                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken){

                        Log.d(DEBUG_TAG, "UploadFile --> onPermissionRationaleShouldBeShown");

                        permissionToken.continuePermissionRequest();

                    }
                }).check();

    }

    /**
     * Uploads an image as Base64 text instead of a multipart file. After the same storage
     * permission check as UploadFile, it works out a file extension and decodes Filepath into a
     * Bitmap. It then re-encodes the image as PNG, Base64-encodes the bytes, and hands everything
     * to UploadImageAsync along with the page's URL, FileParam and StrParam. If permission is
     * denied, the call ends with no message.
     */
    @JavascriptInterface
    public void UploadBase64Image(final String UploadUrl, final String Filepath, final String FileParam, final String StrParam) {

        Dexter.withActivity((Activity)mContext)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        if(report.areAllPermissionsGranted()){

                            Log.d(DEBUG_TAG, "UploadBase64Image --> AllPermissionsGranted");

                            Uri URI = Uri.parse(Filepath);
                            String extension;

                            if (ContentResolver.SCHEME_CONTENT.equals(URI.getScheme())) {
                                final MimeTypeMap mime = MimeTypeMap.getSingleton();
                                extension = mime.getExtensionFromMimeType(mContext.getContentResolver().getType(URI));
                            } else {
                                extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(URI.getPath()))
                                        .toString());
                            }

                            try{

                                Uri imageUri = Uri.parse(Filepath);
                                // getBitmap decodes the whole image into memory by reading the URI
                                // through the content resolver.
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), imageUri);
                                if(bitmap == null)
                                    throw new Exception("System error. Could not convert data from file: " + Filepath);

                                Log.d(DEBUG_TAG, "JSInterfaceCrosswalk --> UploadBase64Image --> Get image bytes");

                                ByteArrayOutputStream bytes = new ByteArrayOutputStream(32);
                                // PNG is lossless, so the quality value of 100 has no effect and
                                // the uploaded bytes are PNG whatever the source format was. The
                                // stream grows past its initial 32 bytes as needed.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                                byte[] byteArray = bytes.toByteArray();
                                bytes.flush();
                                bytes.close();
                                Log.d(DEBUG_TAG, "JSInterfaceCrosswalk --> UploadBase64Image --> Convert to Base64");
                                // Base64.DEFAULT inserts a line break every 76 output characters,
                                // so the encoded string contains newlines.
                                String Base64Image = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                new UploadImageAsync(mContext, UploadUrl, Base64Image, extension, FileParam, StrParam).execute();
                            }
                            catch (Exception ex){
                                Log.e(DEBUG_TAG, "JSInterfaceCrosswalk --> UploadBase64Image --> Exception:");
                                Log.e(DEBUG_TAG, ex.toString());
                                Toasty.error(mContext, ex.getMessage()).show();
                            }

                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken){

                        Log.d(DEBUG_TAG, "chooseImageFromGallery --> onPermissionRationaleShouldBeShown");

                        permissionToken.continuePermissionRequest();

                    }
                }).check();

    }

    /**
     * Opens url in an app chosen by what is installed: AppConfig.WHATSAPP_BUSINESS_PACKAGE_NAME
     * first, then AppConfig.WHATSAPP_PACKAGE_NAME, and otherwise any ACTION_VIEW handler. Within a
     * chosen package, if resolveActivity finds nothing, the package is cleared and the system
     * picks a handler. If no handler exists at all, an alert shows the exception message.
     */
    @JavascriptInterface
    public void OpenWhatsappIntent(String url) {

        Log.d(DEBUG_TAG, "OpenWhatsappIntent: " + url);

        try{

            final Uri ActivityUrl = Uri.parse(url);

            Intent ActivityIntent = new Intent(Intent.ACTION_VIEW, ActivityUrl);
            ActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final Activity activity = (Activity) mContext;

            if(IsWhatsappBusinessInstalled())
            {
                    Log.d(DEBUG_TAG, "OpenWhatsappIntent --> Whatsapp Business");

                    ActivityIntent.setPackage(AppConfig.WHATSAPP_BUSINESS_PACKAGE_NAME);

                    // Business and personal branches share this shape: the package is pinned first
                    // and cleared only when it cannot resolve the intent.
                    if (ActivityIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(ActivityIntent);
                    }
                    else {
                        ActivityIntent.setPackage(null);
                        activity.startActivity(ActivityIntent);
                    }
            }
            else if(IsWhatsappInstalled())
            {

                Log.d(DEBUG_TAG, "OpenWhatsappIntent --> Whatsapp Personal");

                ActivityIntent.setPackage(AppConfig.WHATSAPP_PACKAGE_NAME);

                if (ActivityIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(ActivityIntent);
                }
                else {
                    ActivityIntent.setPackage(null);
                    activity.startActivity(ActivityIntent);
                }

            }
            else{

                Log.d(DEBUG_TAG, "OpenWhatsappIntent --> Whatsapp not found");

                // Reached when neither package is found; the system resolves the URL like any
                // other view intent.
                Intent MyIntent = new Intent(Intent.ACTION_VIEW);
                MyIntent.setData(Uri.parse(url));
                MyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(MyIntent);

            }


            // Runs after whichever branch started an activity; if that start threw, it is skipped
            // along with it.
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        }
        catch (ActivityNotFoundException ex){
            ShowAlertDialog("System Error", ex.getMessage());
        }

    }
    /**
     * Sends an ACTION_SEND share with Message as EXTRA_TEXT and starts it for a result under
     * REQUEST_ACTIVITY_LINK_SHARE. When PackageName is given and an activity in that package
     * resolves the intent, only that app receives it. Otherwise the package is cleared and the
     * system resolves the send. A start with no receiver shows an alert.
     */
    @JavascriptInterface
    public void ShareSimpleData(String PackageName, String MimeType, String Subject, String Message, String ImageUrl) {

        try{

            Intent shareIntent = new Intent();

            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType(MimeType);
            shareIntent.putExtra(Intent.EXTRA_TEXT, Message);

            if(ImageUrl != null){
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(ImageUrl));
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            final Activity activity = (Activity) mContext;

            if(PackageName != null)
            {

                shareIntent.setPackage(PackageName);

                if (shareIntent.resolveActivity(mContext.getPackageManager()) != null) {
                    activity.startActivityForResult(shareIntent, REQUEST_ACTIVITY_LINK_SHARE);
                } else {
                    shareIntent.setPackage(null);
                    activity.startActivityForResult(shareIntent, REQUEST_ACTIVITY_LINK_SHARE);
                }

            }
            else
            {
                shareIntent.setPackage(null);
                activity.startActivityForResult(shareIntent, REQUEST_ACTIVITY_LINK_SHARE);
            }

            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        }
        catch(ActivityNotFoundException ex){
            ShowAlertDialog("System Error", ex.getMessage());
        }

    }
    /**
     * Opens url in the package from AppConfig.GOOGLE_CHROME_PACKAGE_NAME when that package
     * resolves it, and otherwise in any ACTION_VIEW handler. IsOnline is checked first; when
     * offline, nothing opens and a connection alert is shown. Unlike OpenWalletTopUpChrome, no
     * result is requested.
     */
    @JavascriptInterface
    public void OpenWebpageInChrome(String url) {

        try{

            if(IsOnline()) {

                Uri ActivityUrl = Uri.parse(url);
                Intent ActivityIntent = new Intent(Intent.ACTION_VIEW, ActivityUrl);
                ActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityIntent.setPackage(AppConfig.GOOGLE_CHROME_PACKAGE_NAME);

                if (ActivityIntent.resolveActivity(mContext.getPackageManager()) != null) {
                    final Activity activity = (Activity) mContext;
                    activity.startActivity(ActivityIntent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else {
                    final Activity activity = (Activity) mContext;
                    ActivityIntent.setPackage(null);
                    activity.startActivity(ActivityIntent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }

            }
            else{
                ShowAlertDialog("System Error", mContext.getString(R.string.message_check_internet_connection));
            }

        }
        catch (ActivityNotFoundException ex){
            ShowAlertDialog("System Error", ex.getMessage());
        }
    }
    /**
     * Opens url only in AppConfig.GOOGLE_MAPS_PACKAGE_NAME. There is no fallback to other apps, so
     * if that package cannot handle the URL, the user gets an install message instead.
     */
    @JavascriptInterface
    public void OpenGoogleMapIntent(String url) {

        try{

            Uri ActivityUrl = Uri.parse(url);
            Intent ActivityIntent = new Intent(Intent.ACTION_VIEW, ActivityUrl);

            ActivityIntent.setPackage(AppConfig.GOOGLE_MAPS_PACKAGE_NAME);

            if (ActivityIntent.resolveActivity(mContext.getPackageManager()) != null) {
                final Activity activity = (Activity) mContext;
                activity.startActivity(ActivityIntent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
            else{
                ShowAlertDialog("SolreLor", "You need to install Google Map application to use this feature.");
            }

        }
        catch (ActivityNotFoundException ex){
            ShowAlertDialog("System Error", ex.getMessage());
        }

    }
    /**
     * Generalises OpenGoogleMapIntent to any package the page supplies. If the package is missing
     * or cannot handle url, an "Invalid package" alert names it. A null PackageName removes the
     * restriction, so any handler may resolve the intent.
     */
    @JavascriptInterface
    public void OpenUrlWithPackage(String url, String PackageName) {

        try{

            Uri ActivityUrl = Uri.parse(url);
            Intent ActivityIntent = new Intent(Intent.ACTION_VIEW, ActivityUrl);

            ActivityIntent.setPackage(PackageName);

            if (ActivityIntent.resolveActivity(mContext.getPackageManager()) != null) {
                final Activity activity = (Activity) mContext;
                activity.startActivity(ActivityIntent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
            else{
                ShowAlertDialog("System Error", "Invalid package: " + PackageName);
            }

        }
        catch (ActivityNotFoundException ex){
            ShowAlertDialog("System Error", ex.getMessage());
        }

    }
    /**
     * Plain ACTION_VIEW with no package or flags, so the system chooses the handler; a url that
     * nothing handles ends in the alert.
     */
    @JavascriptInterface
    public void OpenViewIntent(String url) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            Activity activity = (Activity) mContext;
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        }
        catch (ActivityNotFoundException ex) {
            ShowAlertDialog("System Error", ex.getMessage());
        }

    }

    /**
     * Passes the share details to ActivityClickShare through the preference file instead of intent
     * extras, under the literal keys ShareUrl, PageListingId, ClickId and ShareDialogMode.
     * commit() writes synchronously, so the values are stored before startActivityForResult runs.
     * The result comes back under REQUEST_ACTIVITY_CLICK_SHARE. All of this runs in a task posted
     * to the UI thread.
     */
    @JavascriptInterface
    public void OpenFacebookClickShareActivity(final String url, final String pageListingId, final String clickId, final String shareDialogMode){

        final ActivityUtama activity = (ActivityUtama)mContext ;
        WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

        if(browser != null){
            browser.post(new Runnable() {
                @Override
                public void run(){

                    try{

                        String PrefName;
                        String KeyName;

                        //Save data to shared preferences
                        PrefName = mContext.getString(R.string.preference_file_key);
                        SharedPreferences sharedPref = mContext.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        KeyName = "ShareUrl";
                        editor.putString(KeyName, url);
                        KeyName = "PageListingId";
                        editor.putString(KeyName, pageListingId);
                        KeyName = "ClickId";
                        editor.putString(KeyName, clickId);
                        KeyName = "ShareDialogMode";
                        editor.putString(KeyName, shareDialogMode);
                        editor.commit();

                        Intent intent = new Intent(mContext, ActivityClickShare.class);
                        activity.startActivityForResult(intent, REQUEST_ACTIVITY_CLICK_SHARE);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                    }
                    catch (ActivityNotFoundException ex){
                        ShowAlertDialog("System Error", ex.getMessage());
                    }

                }
            });
        }
        else{
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateDeviceIMEINumber");
        }

    }
    /**
     * Same preference hand-off as the click-share variant, but to ActivityLinkShare under
     * REQUEST_ACTIVITY_LINK_SHARE. It writes only ShareUrl, ClickId and ShareDialogMode, so
     * PageListingId keeps whatever an earlier click share stored.
     */
    @JavascriptInterface
    public void OpenFacebookLinkShareActivity(final String url, final String clickId, final String shareDialogMode) {

        final ActivityUtama activity = (ActivityUtama)mContext ;
        WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

        if(browser != null){
            browser.post(new Runnable() {
                @Override
                public void run(){

                    try{

                        String PrefName;
                        String KeyName;

                        //Save data to shared preferences
                        PrefName = mContext.getString(R.string.preference_file_key);
                        SharedPreferences sharedPref = mContext.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        KeyName = "ShareUrl";
                        editor.putString(KeyName, url);
                        KeyName = "ClickId";
                        editor.putString(KeyName, clickId);
                        KeyName = "ShareDialogMode";
                        editor.putString(KeyName, shareDialogMode);
                        editor.commit();

                        Intent intent = new Intent(mContext, ActivityLinkShare.class);
                        activity.startActivityForResult(intent, REQUEST_ACTIVITY_LINK_SHARE);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                    }
                    catch (ActivityNotFoundException ex){
                        ShowAlertDialog("System Error", ex.getMessage());
                    }

                }
            });
        }
        else{
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateDeviceIMEINumber");
        }

    }

    /**
     * Starts ActivityQRCode straight from the calling thread, with no result requested and no
     * preference setup.
     */
    @JavascriptInterface
    public void OpenQRCodeActivity() {

        try {
            Intent intent = new Intent(mContext, ActivityQRCode.class);
            Activity activity = (Activity) mContext;
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        catch (ActivityNotFoundException ex)
        {
            ShowAlertDialog("System Error", ex.getMessage());
        }

    }
    /**
     * Prepares the shared payment preferences for a mobile reload, then opens ActivityMobileReload
     * under REQUEST_ACTIVITY_MOBILE_RELOAD. MerchantUserId goes into key_barcode, cash mode and
     * scanner are turned off and key_mobile_reload is set to true. The saved-data flag and the
     * image path, URL and data are reset. Compared with PayMerchantShopping, only
     * key_mobile_reload and the target screen differ.
     */
    @JavascriptInterface
    public void OpenMobileReloadActivity(final String MerchantUserId){

        final ActivityUtama activity = (ActivityUtama)mContext ;
        WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

        if(browser != null){
            browser.post(new Runnable() {
                @Override
                public void run(){

                    try{

                        //Save data to shared preferences
                        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(mContext.getString(R.string.key_barcode), MerchantUserId);
                        editor.putBoolean(mContext.getString(R.string.key_payment_showcashmode), false);
                        editor.putBoolean(mContext.getString(R.string.key_payment_showscanner), false);
                        editor.putBoolean(mContext.getString(R.string.key_mobile_reload), true);
                        editor.putBoolean(mContext.getString(R.string.key_activity_payment_data_saved), false);
                        // putString with null removes these keys, so readers get their defaults
                        // instead of values left from an earlier payment.
                        editor.putString(mContext.getString(R.string.key_payment_image_path), null);
                        editor.putString(mContext.getString(R.string.key_payment_image_url), null);
                        editor.putString(mContext.getString(R.string.key_payment_image_data), null);
                        editor.commit();

                        // Deletes PaymentPicture.png from the app's files directory, so no picture
                        // from an earlier run remains when the screen opens. A missing file is
                        // skipped, and the result of delete() is not checked.
                        ContextWrapper cw = new ContextWrapper(mContext);
                        File directory = cw.getFilesDir();
                        File mypath = new File(directory, "PaymentPicture.png");
                        if(mypath.exists()){
                            mypath.delete();
                        }

                        Intent intent = new Intent(mContext, ActivityMobileReload.class);
                        activity.startActivityForResult(intent, REQUEST_ACTIVITY_MOBILE_RELOAD);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                    }
                    catch (ActivityNotFoundException ex){
                        ShowAlertDialog("System Error", ex.getMessage());
                    }

                }
            });
        }
        else{
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateDeviceIMEINumber");
        }

    }
    /**
     * Pays a known merchant. It performs the same preference reset as OpenMobileReloadActivity
     * with key_mobile_reload false, then opens ActivityPayNow under
     * REQUEST_ACTIVITY_BARCODE_SCANNER_PAYMENT. Its catch takes any Exception, so a failed
     * preference write or file delete also shows as an alert.
     */
    @JavascriptInterface
    public void PayMerchantShopping(final String MerchantUserId){

        final ActivityUtama activity = (ActivityUtama)mContext ;
        WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

        if(browser != null){
            browser.post(new Runnable() {
                @Override
                public void run(){

                    try{

                        //Save data to shared preferences
                        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(mContext.getString(R.string.key_barcode), MerchantUserId);
                        editor.putBoolean(mContext.getString(R.string.key_payment_showcashmode), false);
                        editor.putBoolean(mContext.getString(R.string.key_payment_showscanner), false);
                        editor.putBoolean(mContext.getString(R.string.key_mobile_reload), false);
                        editor.putBoolean(mContext.getString(R.string.key_activity_payment_data_saved), false);
                        editor.putString(mContext.getString(R.string.key_payment_image_path), null);
                        editor.putString(mContext.getString(R.string.key_payment_image_url), null);
                        editor.putString(mContext.getString(R.string.key_payment_image_data), null);
                        editor.commit();

                        ContextWrapper cw = new ContextWrapper(mContext);
                        File directory = cw.getFilesDir();
                        File mypath = new File(directory, "PaymentPicture.png");
                        if(mypath.exists()){
                            mypath.delete();
                        }

                        Intent intent = new Intent(mContext, ActivityPayNow.class);
                        activity.startActivityForResult(intent, REQUEST_ACTIVITY_BARCODE_SCANNER_PAYMENT);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                    }
                    catch (Exception ex){
                        ShowAlertDialog("System Error", ex.getMessage());
                    }

                }
            });
        }
        else{
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateDeviceIMEINumber");
        }

    }
    /**
     * Requests CAMERA through Dexter. If granted, it only logs. If denied, it shows a
     * non-cancelable dialog whose Continue opens this app's details page in system settings, for a
     * result under PERMISSION_REQUEST_BARCODE_SCANNER_MERCHANT; Cancel just closes. A rationale
     * case continues to the system prompt, and Dexter errors are only logged.
     */
    private void CheckPermissionMerchantQRCodeScanner(){

        Log.d(DEBUG_TAG, "CheckPermissionMerchantQRCodeScanner");

        final Activity activity = (Activity)mContext ;

        Dexter.withActivity((Activity)mContext)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {

                        Log.d(DEBUG_TAG, "CheckPermissionMerchantQRCodeScanner --> onPermissionGranted");

                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {

                        Log.d(DEBUG_TAG, "CheckPermissionMerchantQRCodeScanner --> onPermissionDenied");

                        // isPermanentlyDenied changes only the logging; the settings dialog below
                        // appears in both cases.
                        if(response.isPermanentlyDenied()) {

                            Log.d(DEBUG_TAG, "CheckPermissionMerchantQRCodeScanner --> onPermissionDenied --> Permanently Denied");

                        }

                        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
                        alertDialogBuilder.setTitle("Permission Required");
                        alertDialogBuilder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
                        alertDialogBuilder.setCancelable(false)
                                .setPositiveButton(mContext.getString(R.string.text_continue), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // A package: URI with this app's package name selects its
                                        // page in the application details settings.
                                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                        intent.setData(uri);
                                        activity.startActivityForResult(intent, PERMISSION_REQUEST_BARCODE_SCANNER_MERCHANT);
                                    }
                                })
                                .setNegativeButton(mContext.getString(R.string.text_cancel),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        Log.d(DEBUG_TAG, "alertDialog --> show");

                        alertDialog.show();

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                        Log.d(DEBUG_TAG, "CheckPermissionMerchantQRCodeScanner --> onPermissionRationaleShouldBeShown");

                        token.continuePermissionRequest();

                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {

                Log.d(DEBUG_TAG, "CheckPermissionMerchantQRCodeScanner --> onError: " + error.toString());

            }
        })
                .check();

    }
    /**
     * Opens the barcode scanner to find a merchant, but only if CAMERA is already granted; it does
     * not request the permission itself. When granted, it resets the payment keys for scanner mode
     * on the UI thread and deletes PaymentPicture.png. It then starts ActivityBarcodeCapture under
     * AppConfig.REQUEST_ACTIVITY_BARCODE_SCANNER_MERCHANT. When not granted, a dialog offers the
     * app settings page instead.
     */
    @JavascriptInterface
    public void OpenMerchantQRCodeScannerActivity() {

        try {

            // checkSelfPermission reflects the current grant state without prompting, so the user
            // sees no system permission dialog on this path.
            if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {

                Log.d(DEBUG_TAG, "OpenMerchantQRCodeScannerActivity --> PERMISSION_GRANTED");

                final ActivityUtama activity = (ActivityUtama)mContext ;

                WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

                if(browser != null){
                    browser.post(new Runnable() {
                        @Override
                        public void run(){
                            SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // The null barcode and both show flags set to true mark this
                            // scan-first setup, unlike PayMerchantShopping, which stores a
                            // merchant id and turns those flags off.
                            editor.putString(mContext.getString(R.string.key_barcode), null);
                            editor.putBoolean(mContext.getString(R.string.key_payment_showcashmode), true);
                            editor.putBoolean(mContext.getString(R.string.key_payment_showscanner), true);
                            editor.putBoolean(mContext.getString(R.string.key_mobile_reload), false);
                            editor.putBoolean(mContext.getString(R.string.key_activity_payment_data_saved), false);
                            editor.putString(mContext.getString(R.string.key_payment_image_path), null);
                            editor.putString(mContext.getString(R.string.key_payment_image_url), null);
                            editor.putString(mContext.getString(R.string.key_payment_image_data), null);
                            editor.commit();

                            ContextWrapper cw = new ContextWrapper(mContext);
                            File directory = cw.getFilesDir();
                            File mypath = new File(directory, "PaymentPicture.png");
                            if(mypath.exists()){
                                mypath.delete();
                            }

                            Intent intent = new Intent(mContext, ActivityBarcodeCapture.class);
                            // The scanner receives autofocus on and flash off as intent extras
                            // named AutoFocus and UseFlash.
                            intent.putExtra("AutoFocus", true);
                            intent.putExtra("UseFlash", false);
                            activity.startActivityForResult(intent, AppConfig.REQUEST_ACTIVITY_BARCODE_SCANNER_MERCHANT);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        }
                    });
                }
                else{
                    Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateDeviceIMEINumber");
                }

            }
            else
            {

                Log.d(DEBUG_TAG, "OpenMerchantQRCodeScannerActivity --> PERMISSION_DENIED");

                final Activity activity = (Activity)mContext ;

                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
                alertDialogBuilder.setTitle("Permission Required");
                alertDialogBuilder.setMessage("This app needs camera permission to use this feature. You can grant the permission in app settings.");
                alertDialogBuilder.setCancelable(false)
                        .setPositiveButton(mContext.getString(R.string.text_continue), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivityForResult(intent, PERMISSION_REQUEST_BARCODE_SCANNER_MERCHANT);
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.text_cancel),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();

                Log.d(DEBUG_TAG, "alertDialog --> show");

                alertDialog.show();

            }

        }
        catch(Exception ex){
            ShowAlertDialog("System Error", ex.getMessage());
        }

    }
    /**
     * Performs the same scan-first preference reset as OpenMerchantQRCodeScannerActivity, then
     * opens ActivityScanAndPay under REQUEST_ACTIVITY_BARCODE_SCANNER_PAYMENT, the code
     * PayMerchantShopping also uses. The work runs in a task posted to the UI thread.
     */
    @JavascriptInterface
    public void OpenPaymentActivity() {

        final ActivityUtama activity = (ActivityUtama)mContext ;
        WebView browser = activity.findViewById(R.id.ActivityUtamaWebView);

        if(browser != null){
            browser.post(new Runnable() {
                @Override
                public void run(){

                    try{

                        //Save data to shared preferences
                        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(mContext.getString(R.string.key_barcode), null);
                        editor.putBoolean(mContext.getString(R.string.key_payment_showcashmode), true);
                        editor.putBoolean(mContext.getString(R.string.key_payment_showscanner), true);
                        editor.putBoolean(mContext.getString(R.string.key_mobile_reload), false);
                        editor.putBoolean(mContext.getString(R.string.key_activity_payment_data_saved), false);
                        editor.putString(mContext.getString(R.string.key_payment_image_path), null);
                        editor.putString(mContext.getString(R.string.key_payment_image_url), null);
                        editor.putString(mContext.getString(R.string.key_payment_image_data), null);

                        editor.commit();

                        Intent intent = new Intent(mContext, ActivityScanAndPay.class);
                        activity.startActivityForResult(intent, REQUEST_ACTIVITY_BARCODE_SCANNER_PAYMENT);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                    }
                    catch (ActivityNotFoundException ex){
                        ShowAlertDialog("System Error", ex.getMessage());
                    }

                }
            });
        }
        else{
            Log.e(DEBUG_TAG, mContext.getClass().getSimpleName() + " --> UpdateDeviceIMEINumber");
        }

    }

    /**
     * Starts ActivityShoppingList with the slide-in transition; no result is requested, and a
     * missing activity shows an alert.
     */
    @JavascriptInterface
    public void OpenShoppingListActivity() {

        try {
            Intent intent = new Intent(mContext, ActivityShoppingList.class);
            Activity activity = (Activity) mContext;
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        catch (ActivityNotFoundException ex)
        {
            ShowAlertDialog("System Error", ex.getMessage());
        }

    }

    /**
     * Starts ActivityNewsList the same way, straight from the calling thread; a missing activity
     * shows an alert.
     */
    @JavascriptInterface
    public void OpenNewsListActivity() {

        try {
            Intent intent = new Intent(mContext, ActivityNewsList.class);
            Activity activity = (Activity) mContext;
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        catch (ActivityNotFoundException ex)
        {
            ShowAlertDialog("System Error", ex.getMessage());
        }

    }

    /**
     * Starts ActivityNotificationList with the slide-in transition and no result; a missing
     * activity shows an alert.
     */
    @JavascriptInterface
    public void OpenNotificationsListActivity() {

        try {
            Intent intent = new Intent(mContext, ActivityNotificationList.class);
            Activity activity = (Activity) mContext;
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        catch (ActivityNotFoundException ex)
        {
            ShowAlertDialog("System Error", ex.getMessage());
        }

    }

    /**
     * Starts ActivityAnypay with the slide-in transition and no preference setup; a missing
     * activity shows an alert.
     */
    @JavascriptInterface
    public void OpenAnypayActivity() {

        try {
            Intent intent = new Intent(mContext, ActivityAnypay.class);
            Activity activity = (Activity) mContext;
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        catch (ActivityNotFoundException ex)
        {
            ShowAlertDialog("System Error", ex.getMessage());
        }

    }

}
