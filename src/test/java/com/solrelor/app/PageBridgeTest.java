/*
 * Drives the JavaScript bridge of the main WebView screen. Each test calls bridge methods
 * directly, as a page would, and checks the results through Robolectric's shadows: the intents
 * started, the dialogs, toasts, stored preferences, request headers and evaluated script. The
 * static helpers register fake apps with intent filters in the shadow package manager so that
 * hand-offs to other apps can resolve. Each test launches the app with TestApp.launch and then
 * fetches the bridge bound to a WebView id. The SMS test sets a process-wide Robolectric property,
 * and the @After method clears it so that later tests run without it.
 */
package com.solrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.solrelor.app.activity.ActivityMain;
import com.solrelor.app.activity.ActivityUtama;
import com.solrelor.app.activity.shopping.ActivityQRCodeScanner;
import com.solrelor.app.webview.JSInterfaceWebview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest
{
    /**
     * Portal page used as the hand-off target. OpenChromeTab is expected to add a referrer for
     * this address but not for a link on another host.
     */
    private static final String PAGE = "https://portal.example/app/topup.php";
    /**
     * Name of a Robolectric system property. It is set to "true" only in the SMS test and is
     * removed after every test in clearExportFlags.
     */
    private static final String EXPORT_FLAGS = "robolectric.validateReceiverExportFlags";

    // Another app on the device, with one activity that takes the filter's intents
    private static void install(String packageName, IntentFilter filter)
    {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Installing the package info lets package lookups by name find this app, which the
        // installed checks at the end of the first test depend on.
        packageManager.installPackage(info);
        // The activity is named packageName + ".Main", for example a maps package gets
        // packageName.Main. It is added before the filter is attached, because the filter is
        // attached to an existing component.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // Implicit activity intents only resolve to filters that declare CATEGORY_DEFAULT, so
        // without it none of the hand-offs below would match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /**
     * Filter for ACTION_VIEW on a single URI scheme; for example, view("geo") matches
     * "geo:3.139,101.687".
     */
    private static IntentFilter view(String scheme)
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        return filter;
    }

    /**
     * Pops the next intent the activity started and checks its action, data string and explicit
     * package. A null packageName asserts that the intent was left implicit. Each call consumes
     * one intent, so the calls must follow the order of the bridge calls.
     */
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
        TestApp.installChrome();
        // Chrome also gets a plain https VIEW filter, on top of what TestApp.installChrome sets
        // up, so the explicit Chrome hand-offs resolve.
        install(AppConfig.GOOGLE_CHROME_PACKAGE_NAME, view("https"));
        Activity activity = TestApp.launch();
        JSInterfaceWebview bridge = TestApp.bridge(activity, R.id.ActivityUtamaWebView);

        // Each hand-off is checked at once, before the next bridge call, because assertIntent
        // consumes intents in the order they were started.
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
        // A tel: link goes out with no package, which leaves the choice of app to the system.
        assertIntent(activity, Intent.ACTION_VIEW, "tel:0312345678", null);

        bridge.ShareSimpleData(AppConfig.WHATSAPP_PACKAGE_NAME, "text/plain", "Subject", "Join me", "content://media/external/images/1");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://media/external/images/1"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(AppConfig.WHATSAPP_PACKAGE_NAME, share.getPackage());

        bridge.OpenChromeTab(PAGE);
        // OpenChromeTab's launch only shows up after the main looper has run its queued tasks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(PAGE, tab.getDataString());
        // The session binder under this customtabs key is what marks the intent as a Custom Tabs
        // launch.
        assertNotNull(tab.getExtras().getBinder("android.support.customtabs.extra.SESSION"));
        // For the portal page an android-app referrer carries the stored user values. With no
        // member signed in, these come out as userid=0 and the literal text null.
        assertEquals(Uri.parse("android-app://com.solrelor.app?userid=0&version=80000248&pwd=null&phone=null"),
                tab.getParcelableExtra(Intent.EXTRA_REFERRER));
        bridge.OpenChromeTab("https://youtu.be/abc");
        shadowOf(Looper.getMainLooper()).idle();
        // A link outside the portal gets no referrer extra at all.
        assertNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_REFERRER));

        // Each package registered above reports as installed, including Chrome checked by package
        // name.
        assertTrue(bridge.IsGoogleMapsInstalled() && bridge.IsYoutubeAppInstalled() && bridge.IsWhatsappInstalled()
                && bridge.IsWhatsappBusinessInstalled() && bridge.IsAppInstalled(AppConfig.GOOGLE_CHROME_PACKAGE_NAME));
        // This package was never registered, so the check is false.
        assertFalse(bridge.IsAppInstalled(AppConfig.TELEGRAM_PACKAGE_NAME));
    }

    @Test
    public void deviceIdThePageStoresIsSentWithTheHomePage()
    {
        Activity activity = TestApp.launch();
        JSInterfaceWebview bridge = TestApp.bridge(activity, R.id.ActivityUtamaWebView);
        bridge.UpdateAuthorisedDeviceId("device-7");
        // The device id is only stored once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) activity.findViewById(R.id.ActivityUtamaSpaceNavigation)).getChildAt(0).performClick();
        // Clicking the first bottom-navigation item loads the page with extra headers, and the
        // stored id is expected under smartcvdeviceid.
        assertEquals("device-7", shadowOf((WebView) activity.findViewById(R.id.ActivityUtamaWebView)).getLastAdditionalHttpHeaders().get("smartcvdeviceid"));
        assertEquals("device-7", bridge.GetStringPrefKey("key_authorised_device_id"));
        // A key that was never written reads back as null, not as an empty string.
        assertNull(bridge.GetStringPrefKey("key_the_app_never_stored"));

        bridge.ShowAlertDialog("Notice", "Wallet topped up");
        // The second argument becomes the text of the dialog's standard message view.
        assertEquals("Wallet topped up", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void openActivityStartsAScreenByNameAndCloseActivityFinishes()
    {
        Activity activity = TestApp.launch();
        JSInterfaceWebview bridge = TestApp.bridge(activity, R.id.ActivityUtamaWebView);
        // The bridge resolves a fully qualified class name to an activity. The started intent is
        // then built into that screen to show that it runs without finishing itself.
        bridge.OpenActivity(ActivityQRCodeScanner.class.getName());
        assertFalse(Robolectric.buildActivity(ActivityQRCodeScanner.class, shadowOf(activity).getNextStartedActivity()).setup().get().isFinishing());
        // Passing the calling screen's own class name finishes that screen.
        bridge.CloseActivity(ActivityUtama.class.getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsCodeReachesThePageOnActivityMain()
    {
        // As this SDK does, refuse a receiver for another app's broadcasts that isn't marked exported
        System.setProperty(EXPORT_FLAGS, "true");
        Activity utama = TestApp.launch();
        // The main screen is reached the way a page would reach it, so the bridge bound to
        // WebViewMain belongs to the activity built from that intent.
        TestApp.bridge(utama, R.id.ActivityUtamaWebView).OpenActivity(ActivityMain.class.getName());
        Activity main = Robolectric.buildActivity(ActivityMain.class, shadowOf(utama).getNextStartedActivity()).setup().get();
        // Starting the listener registers the receiver that the broadcast below must reach.
        TestApp.bridge(main, R.id.WebViewMain).StartSMSListener("+60123456789");

        // Play services, which holds its send permission, hands the consent screen to the app, and the user allows it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // The app is expected to start this intent unchanged, so only its action is compared
        // later.
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        main.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        // Delivers the broadcast and runs the receiver, which starts the consent intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(consent.getAction(), started.getAction());
        // The OK result carries the whole message text. The page receives it through OnReceiveOTP
        // as a quoted string.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 123456"));
        assertEquals("javascript: OnReceiveOTP(\"Your code is 123456\")", shadowOf((WebView) main.findViewById(R.id.WebViewMain)).getLastEvaluatedJavascript());
    }

    @After
    public void clearExportFlags()
    {
        // System properties are process-wide. Clearing this one after every test, including failed
        // ones, keeps the strict receiver check out of later tests.
        System.clearProperty(EXPORT_FLAGS);
    }

    @Test
    public void unknownClassNameShowsAnError()
    {
        Activity activity = TestApp.launch();
        // An unknown class name starts nothing and shows that name in a toast.
        TestApp.bridge(activity, R.id.ActivityUtamaWebView).OpenActivity("com.solrelor.app.activity.ActivityNone");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("com.solrelor.app.activity.ActivityNone", ShadowToast.getTextOfLatestToast());
    }
}
