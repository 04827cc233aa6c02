package com.solrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.onesignal.OneSignal;
import com.solrelor.app.activity.ActivityMain;
import com.solrelor.app.activity.ActivityUtama;
import com.solrelor.app.activity.authentication.OtpActivity;
import com.solrelor.app.activity.shopping.ActivityQRCodeScanner;
import com.solrelor.app.activity.test.ActivityTest;
import com.solrelor.app.webview.JSInterfaceWebview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest
{
    private static final String PAGE = "https://portal.example/app/topup.php";
    private static final String EXPORT_FLAGS = "robolectric.validateReceiverExportFlags";

    // Another app on the device, with one activity that takes the filter's intents
    private static void install(String packageName, IntentFilter filter)
    {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packageManager.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private static IntentFilter view(String scheme)
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        return filter;
    }

    // Chrome's Custom Tabs service, as the browser answers it
    public static class Tabs extends CustomTabsService
    {
        protected boolean warmup(long flags) { return true; }
        protected boolean newSession(CustomTabsSessionToken token) { return true; }
        protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) { return true; }
        protected Bundle extraCommand(String name, Bundle args) { return null; }
        protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return true; }
        protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) { return false; }
        protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) { return 0; }
        protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) { return true; }
        protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) { return false; }
    }

    private static void assertIntent(Activity activity, String action, String data, String packageName)
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
        assertEquals(packageName, intent.getPackage());
    }

    @Test
    public void handOffsSendTheirIntentsToOtherApps() throws Exception
    {
        install(AppConfig.WHATSAPP_BUSINESS_PACKAGE_NAME, view("https"));
        install(AppConfig.WHATSAPP_PACKAGE_NAME, new IntentFilter(Intent.ACTION_SEND, "image/*"));
        install(AppConfig.GOOGLE_MAPS_PACKAGE_NAME, view("geo"));
        install(AppConfig.YOUTUBE_PACKAGE_NAME, view("https"));
        install(AppConfig.GOOGLE_CHROME_PACKAGE_NAME, view("https"));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(AppConfig.GOOGLE_CHROME_PACKAGE_NAME),
                new ComponentName(AppConfig.GOOGLE_CHROME_PACKAGE_NAME, "Tabs"), new Tabs().onBind(null));
        Activity activity = TestApp.launch();
        JSInterfaceWebview bridge = TestApp.bridge(activity, R.id.ActivityUtamaWebView);

        bridge.OpenWhatsappIntent("https://wa.me/60123456789");
        assertIntent(activity, Intent.ACTION_VIEW, "https://wa.me/60123456789", AppConfig.WHATSAPP_BUSINESS_PACKAGE_NAME);
        bridge.OpenWebpageInChrome(PAGE);
        assertIntent(activity, Intent.ACTION_VIEW, PAGE, AppConfig.GOOGLE_CHROME_PACKAGE_NAME);
        bridge.OpenWalletTopUpChrome(PAGE);
        assertIntent(activity, Intent.ACTION_VIEW, PAGE, AppConfig.GOOGLE_CHROME_PACKAGE_NAME);
        bridge.OpenGoogleMapIntent("geo:3.139,101.687");
        assertIntent(activity, Intent.ACTION_VIEW, "geo:3.139,101.687", AppConfig.GOOGLE_MAPS_PACKAGE_NAME);
        bridge.OpenUrlWithPackage("https://youtu.be/abc", AppConfig.YOUTUBE_PACKAGE_NAME);
        assertIntent(activity, Intent.ACTION_VIEW, "https://youtu.be/abc", AppConfig.YOUTUBE_PACKAGE_NAME);
        bridge.OpenViewIntent("tel:0312345678");
        assertIntent(activity, Intent.ACTION_VIEW, "tel:0312345678", null);

        bridge.ShareSimpleData(AppConfig.WHATSAPP_PACKAGE_NAME, "text/plain", "Subject", "Join me", "content://media/external/images/1");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://media/external/images/1"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(AppConfig.WHATSAPP_PACKAGE_NAME, share.getPackage());

        bridge.OpenChromeTab(PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(PAGE, tab.getDataString());
        assertNotNull(tab.getExtras().getBinder("android.support.customtabs.extra.SESSION"));
        assertEquals(Uri.parse("android-app://com.solrelor.app?userid=0&version=80000248&pwd=null&phone=null"),
                tab.getParcelableExtra(Intent.EXTRA_REFERRER));

        assertTrue(bridge.IsGoogleMapsInstalled() && bridge.IsYoutubeAppInstalled() && bridge.IsWhatsappInstalled()
                && bridge.IsWhatsappBusinessInstalled() && bridge.IsAppInstalled(AppConfig.GOOGLE_CHROME_PACKAGE_NAME));
        assertFalse(bridge.IsAppInstalled(AppConfig.TELEGRAM_PACKAGE_NAME));
    }

    @Test
    public void pageReadsPrefsAndDeviceValues()
    {
        Activity activity = TestApp.launch();
        JSInterfaceWebview bridge = TestApp.bridge(activity, R.id.ActivityUtamaWebView);

        bridge.UpdateDeviceIMEINumber("356938035643809");
        bridge.UpdateDeviceSerialNumber("R58M1234");
        bridge.UpdateAuthorisedDeviceId("device-7");
        bridge.UpdateAuthorisedPhoneNumber("60123456789");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("356938035643809", bridge.GetIMEI());
        assertEquals("R58M1234", bridge.GetSerialNumber());
        assertEquals("device-7", bridge.GetAuthorisedDeviceId());
        assertEquals("60123456789", bridge.GetAuthorisedPhoneNumber());

        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        prefs.edit().putBoolean(activity.getString(R.string.key_clear_cache), true).putFloat(activity.getString(R.string.key_current_latitude), 3.5f)
                .putInt(activity.getString(R.string.key_currency), 7).putLong(activity.getString(R.string.key_barcode), 9L).commit();
        assertEquals("60123456789", bridge.GetStringPrefKey("key_phone_number"));
        assertTrue(bridge.GetBooleanPrefKey("key_clear_cache"));
        assertEquals(3.5f, bridge.GetFloatPrefKey("key_current_latitude"), 0);
        assertEquals(7f, bridge.GetIntegerPrefKey("key_currency"), 0);
        assertEquals(9f, bridge.GetLongPrefKey("key_barcode"), 0);

        assertEquals(80000248, bridge.GetAppVersion());
        assertEquals("2.4.8", bridge.GetAppVersionName());
        assertEquals(Build.VERSION.RELEASE, bridge.GetBuildRelease());
        assertEquals(Build.VERSION.SDK_INT, bridge.GetBuildSDK());
        assertEquals(Build.FINGERPRINT, bridge.GetBuildFingerprint());
        assertNull(bridge.GetOneSignalId());
        OneSignal.changePermission(true);
        OneSignal.changeSubscription("player-42", true);
        assertEquals("player-42", bridge.GetOneSignalId());
        assertTrue(bridge.IsOnline());

        bridge.ShowToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        bridge.LogConsole("page ready", "PortalPage");
        assertEquals("page ready", ShadowLog.getLogsForTag("PortalPage").get(0).msg);
        bridge.ShowAlertDialog("Notice", "Wallet topped up");
        assertEquals("Wallet topped up", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void openActivityStartsManifestScreensByNameAndCloseActivityFinishes() throws Exception
    {
        Activity activity = TestApp.launch();
        JSInterfaceWebview bridge = TestApp.bridge(activity, R.id.ActivityUtamaWebView);
        for (ActivityInfo info : activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
        {
            bridge.OpenActivity(info.name);
            assertEquals(info.name, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The screens nothing else starts
        for (Class<? extends Activity> screen : List.of(ActivityTest.class, OtpActivity.class, ActivityQRCodeScanner.class))
        {
            bridge.OpenActivity(screen.getName());
            assertFalse(Robolectric.buildActivity(screen, shadowOf(activity).getNextStartedActivity()).setup().get().isFinishing());
        }
        bridge.CloseActivity(ActivityUtama.class.getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsCodeReachesThePageOnActivityMain()
    {
        // As this SDK does, refuse a receiver for another app's broadcasts that isn't marked exported
        System.setProperty(EXPORT_FLAGS, "true");
        Activity utama = TestApp.launch();
        TestApp.bridge(utama, R.id.ActivityUtamaWebView).OpenActivity(ActivityMain.class.getName());
        Activity main = Robolectric.buildActivity(ActivityMain.class, shadowOf(utama).getNextStartedActivity()).setup().get();
        TestApp.bridge(main, R.id.WebViewMain).StartSMSListener("+60123456789");

        // Play services hands the consent screen to the app, and the user allows it
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        main.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(consent.getAction(), started.getAction());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 123456"));
        assertEquals("javascript: OnReceiveOTP(\"Your code is 123456\")", shadowOf((WebView) main.findViewById(R.id.WebViewMain)).getLastEvaluatedJavascript());
    }

    @After
    public void clearExportFlags()
    {
        System.clearProperty(EXPORT_FLAGS);
    }

    @Test
    public void unknownClassNameShowsAnError()
    {
        Activity activity = TestApp.launch();
        TestApp.bridge(activity, R.id.ActivityUtamaWebView).OpenActivity("com.solrelor.app.activity.ActivityNone");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("com.solrelor.app.activity.ActivityNone", ShadowToast.getTextOfLatestToast());
    }
}
