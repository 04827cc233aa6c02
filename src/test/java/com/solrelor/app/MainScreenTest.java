/*
 * Robolectric tests that drive the app's two main screens through their drawer menus, bottom bar,
 * toolbar menus, back key, WebView chrome client and JavaScript bridge, checking which URLs load
 * and which activities start. Each test launches the app with TestApp.launch, which runs against
 * the PortalServer stub, and the helpers read and change that stub's JSON data, such as the store
 * version and the per-member telemetry list. Started activities are taken from Robolectric's queue
 * of started intents and then built by hand, so helpers clear that queue before an action so that
 * the next intent read is the one that action started. The update tests put the old store version
 * back in a finally block, so the tests that follow see the version they started with.
 */
package com.solrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Browser;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.navigation.NavigationView;
import com.onesignal.OneSignal;
import com.solrelor.app.activity.ActivityMain;
import com.solrelor.app.activity.ActivityUtama;
import com.solrelor.app.activity.system.ActivityAppUpdate;
import com.solrelor.app.activity.system.ActivityContact;
import com.solrelor.app.activity.system.ActivitySettings;
import com.solrelor.app.activity.system.ActivitySystemInfo;
import com.solrelor.stub.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    @Test
    public void drawerMenuFromServerOpensItemsByLinkType()
    {
        // Chrome is installed before launch because item 22 is expected to open in a tab bound to
        // AppConfig.GOOGLE_CHROME_PACKAGE_NAME, as asserted below.
        TestApp.installChrome();
        Activity activity = TestApp.launch();
        Menu menu = ((NavigationView) activity.findViewById(R.id.ActivityUtamaNavigationView)).getMenu();
        // The drawer items come from the server after the screen is up, so the test waits until
        // the last expected id, 22, is present before tapping anything.
        TestApp.waitFor(() -> menu.findItem(22) != null);
        WebView webView = activity.findViewById(R.id.ActivityUtamaWebView);

        // Item 21 starts the contact screen; its intent is built into a real activity so that the
        // screen's text can be checked.
        Activity contact = Robolectric.buildActivity(ActivityContact.class, Tap(menu, 21)).setup().get();
        assertTrue(TestApp.text(contact, R.id.TextViewContact).contains("support@portal.example"));
        // Item 11 starts no activity and loads inside the screen's own WebView instead, with an
        // init=2 query and a custom header naming the WebView as the caller.
        Tap(menu, 11);
        assertEquals("https://portal.example/app/index.php?init=2", shadowOf(webView).getLastLoadedUrl());
        assertEquals("smartcvwebview", shadowOf(webView).getLastAdditionalHttpHeaders().get("smartcvheader"));
        // Item 22 hands the page to a browser tab rather than the WebView, so Tap returns that
        // intent.
        Intent tab = Tap(menu, 22);
        assertEquals("https://portal.example/app/about.php", tab.getDataString());
        assertEquals(AppConfig.GOOGLE_CHROME_PACKAGE_NAME, tab.getPackage());

        // The older main screen shows, hides and renames its fixed items from the server's list
        SignIn(activity);
        Activity main = OpenMain(activity);
        Menu mainMenu = ((NavigationView) main.findViewById(R.id.NavigationViewMain)).getMenu();
        // The renamed title is the sign that the server's list has been applied to the fixed
        // items, so visibility is only checked after it.
        TestApp.waitFor(() -> mainMenu.findItem(R.id.nav_profile).getTitle().toString().equals("My Profile"));
        assertTrue(mainMenu.findItem(R.id.nav_profile).isVisible());
        assertFalse(mainMenu.findItem(R.id.nav_free_goods).isVisible());
    }

    @Test
    public void bottomBarReloadsHomeAndOpensPortalPagesInCustomTabs()
    {
        TestApp.installChrome();
        Activity activity = TestApp.launch();
        ViewGroup bar = activity.findViewById(R.id.ActivityUtamaSpaceNavigation);
        WebView webView = activity.findViewById(R.id.ActivityUtamaWebView);
        // Idling the main looper lets the bar's posted setup finish before its buttons are
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity).clearNextStartedActivities();
        // The second bar button opens its page in a Custom Tab whose headers go in
        // Browser.EXTRA_HEADERS with the value smartcvcustomtab, unlike the smartcvwebview value
        // used for WebView loads.
        bar.getChildAt(1).performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://portal.example/app/navhostfacebookpage.php", tab.getDataString());
        assertEquals("smartcvcustomtab", tab.getBundleExtra(Browser.EXTRA_HEADERS).getString("smartcvheader"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ActivityUtamaTabContainerFirst).getVisibility());

        // A different page is loaded first so that the home button's reload shows up as a new
        // last-loaded URL.
        webView.loadUrl("https://portal.example/app/dashboard.php");
        // The first bar button reloads the home page with init=1 and switches back to the main tab
        // container.
        bar.getChildAt(0).performClick();
        assertEquals(AppConfig.URL_HOMEPAGE + "?init=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ActivityUtamaTabContainerMain).getVisibility());
    }

    @Test
    public void backKeyGoesBackOnePage()
    {
        Activity activity = TestApp.launch();
        WebView webView = activity.findViewById(R.id.ActivityUtamaWebView);
        // The member follows links to three portal pages
        for (String page : new String[] {"index.php", "dashboard.php", "wallet.php"})
        {
            // Three history entries leave the WebView on wallet.php, so one step back must land on
            // dashboard.php.
            shadowOf(webView).pushEntryToHistory("https://portal.example/app/" + page);
        }
        // A device's WebView hands each key event to its OnKeyListener; Robolectric's does not
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // Both the down and the up event are sent, as a device would; the dashboard.php assert
        // shows that the pair moves back one page, not two.
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("https://portal.example/app/dashboard.php", webView.getUrl());
    }

    @Test
    public void facebookIconOfTheOlderMainScreenOpensThePageWithoutChrome()
    {
        Activity utama = TestApp.launch();
        // OpenActivity on the bridge takes a class name and starts that activity from the page.
        TestApp.bridge(utama, R.id.ActivityUtamaWebView).OpenActivity(ActivityMain.class.getName());
        Activity main = Robolectric.buildActivity(ActivityMain.class, shadowOf(utama).getNextStartedActivity()).setup().get();
        // Chrome is not installed in this test, so the icon must still start a view intent
        // carrying the page's address.
        main.findViewById(R.id.ImageViewToolbarFacebook).performClick();
        assertEquals("https://www.facebook.com/examplepage/", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void optionsMenuShowsSystemInfoAndSettingsClearCacheOnce()
    {
        Activity activity = TestApp.launch();
        Menu options = ((Toolbar) activity.findViewById(R.id.ActivityUtamaToolbar)).getMenu();
        shadowOf(activity).clearNextStartedActivities();
        // performIdentifierAction returns true only when the item is handled, so the assert shows
        // the toolbar knows the system-info action.
        assertTrue(options.performIdentifierAction(R.id.main_action_system, 0));
        Activity info = Robolectric.buildActivity(ActivitySystemInfo.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        String text = ((TextView) info.findViewById(R.id.TextViewSystemInfo)).getText().toString();
        // The text is passed as the failure message; the screen must show the app version 2.4.8
        // and the device model.
        assertTrue(text, text.contains("2.4.8") && text.contains(Build.MODEL));


        Activity main = OpenMain(activity);
        WebView mainWebView = main.findViewById(R.id.WebViewMain);
        assertTrue(((Toolbar) main.findViewById(R.id.ToolbarStart)).getMenu().performIdentifierAction(R.id.main_action_settings, 0));
        Activity settings = Robolectric.buildActivity(ActivitySettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Ticking the box stores true under key_clear_cache in the app's preference file.
        settings.findViewById(R.id.CheckBoxClearCache).performClick();
        assertTrue(Prefs().getBoolean(main.getString(R.string.key_clear_cache), false));
        // The home icon clears the WebView cache and resets the flag; the defaults of false above
        // and true below make each assert fail if the key is absent.
        main.findViewById(R.id.ImageViewToolbarHome).performClick();
        assertTrue(shadowOf(mainWebView).wasClearCacheCalled());
        assertFalse(Prefs().getBoolean(main.getString(R.string.key_clear_cache), true));
    }

    @Test
    public void newerStoreVersionOffersUpdateThatOpensThePlayStore() throws Exception
    {
        // The store is set one version above the app's 2.4.8, and the offer carries it without
        // dots, so "2.4.9" arrives as "249".
        String store = StoreVersion("2.4.9");
        try
        {
            Activity activity = TestApp.launch();
            Intent offer = AwaitUpdateOffer();
            assertEquals("249", offer.getStringExtra("NewVersion"));
            // Answer clicks the update button and returns the update screen's result to the main
            // screen, which then opens the Play Store listing and finishes.
            Answer(activity, offer, R.id.ButtonAppUpdateUpdate);
            assertEquals(AppConfig.GOOGLE_PLAY_APP_URL, shadowOf(activity).getNextStartedActivity().getDataString());
            assertTrue(activity.isFinishing());
        }
        finally
        {
            StoreVersion(store);
        }
    }

    @Test
    public void declinedUpdateIsNotOfferedAgainOnTheNextStart() throws Exception
    {
        String store = StoreVersion("2.4.9");
        try
        {
            Activity activity = TestApp.launch();
            // With the later button the main screen stays open.
            Answer(activity, AwaitUpdateOffer(), R.id.ButtonAppUpdateLater);
            assertFalse(activity.isFinishing());
            // Back from the offer, the main screen starts again
            InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
            // Moving the clock 31 s passes the 30 s check delay, and the next two seconds of real
            // time must start no update screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertFalse(StartedWithin(2000).contains(ActivityAppUpdate.class.getName()));
        }
        finally
        {
            StoreVersion(store);
        }
    }

    @Test
    public void updateOfferLeftWithBackIsMadeAgainOnTheNextStart() throws Exception
    {
        String store = StoreVersion("2.4.9");
        try
        {
            Activity activity = TestApp.launch();
            // Cancelling with no data stands for leaving the offer with the back key, which unlike
            // the later button does not stop the next offer.
            shadowOf(activity).receiveResult(AwaitUpdateOffer(), Activity.RESULT_CANCELED, null);
            InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
            assertEquals("249", AwaitUpdateOffer().getStringExtra("NewVersion"));
        }
        finally
        {
            StoreVersion(store);
        }
    }

    @Test
    public void deviceReportsAreStoredAgainstTheMember()
    {
        Activity activity = TestApp.launch();
        // Reports already stored for member 101 are counted first, so only the ones this test
        // causes are checked.
        int before = Telemetry("101").length();
        SignIn(activity);
        // The app opened again while signed in, then OneSignal subscribes the device
        Activity again = Robolectric.buildActivity(ActivityUtama.class).setup().get();
        // The OneSignal stub reports a granted permission and a subscribed player id, which should
        // produce the subscription reports below.
        OneSignal.changePermission(true);
        OneSignal.changeSubscription("player-101", true);
        OpenMain(again);

        Set<String> expected = new HashSet<>(Arrays.asList("activateDevice.php", "oneSignalUpdateDevice.php", "oneSignalUpdateSubscription.php",
                "updateDeviceSubscription.php", "updateDeviceInfo.php", "facebookUpdateKeyhash.php"));
        // The test waits until every one of the six endpoints appears among the new reports; extra
        // or repeated reports do not fail it.
        TestApp.waitFor(() -> Endpoints("101", before).containsAll(expected));
    }

    @Test
    public void locationFixIsPushedToThePageAndKeptForPayments() throws Exception
    {
        Activity activity = TestApp.launch();
        Location fix = new Location("fused");
        fix.setLatitude(3.139);
        fix.setLongitude(101.6869);
        // The private callback is read by reflection so that a fix can be delivered as the fused
        // location provider would deliver it.
        Field field = ActivityUtama.class.getDeclaredField("locationCallback");
        field.setAccessible(true);
        ((LocationCallback) field.get(activity)).onLocationResult(LocationResult.create(Arrays.asList(fix)));

        WebView webView = activity.findViewById(R.id.ActivityUtamaWebView);
        // The fix reaches the page as a javascript: URL that calls UpdateLocationResult with
        // latitude then longitude.
        assertEquals("javascript: UpdateLocationResult(3.139,101.6869)", shadowOf(webView).getLastEvaluatedJavascript());
        // The bridge returns floats, so the expected values are float literals compared with a
        // delta of 0.
        assertEquals(3.139f, TestApp.bridge(activity, R.id.ActivityUtamaWebView).GetLatitude(), 0);
        assertEquals(101.6869f, TestApp.bridge(activity, R.id.ActivityUtamaWebView).GetLongitude(), 0);

        // The portal's page may ask for the location, a page from another site is refused
        boolean[] allowed = new boolean[2];
        // Each prompt answers through its callback; the array records what each origin was given.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://portal.example/", (origin, allow, retain) -> allowed[0] = allow);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example/", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0] && !allowed[1]);
    }

    @Test
    public void fileInputIsAnsweredWhenCancelledAndWhenPicked()
    {
        Activity activity = TestApp.launch();
        WebView webView = activity.findViewById(R.id.ActivityUtamaWebView);
        Uri[][] answer = new Uri[1][];
        // A null answer becomes an empty array, so a cancel reads as length 0, while a callback
        // that is never called leaves answer[0] null and fails the length check with an exception.
        ValueCallback<Uri[]> callback = value -> answer[0] = value == null ? new Uri[0] : value;

        shadowOf(activity).clearNextStartedActivities();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A cancel must still answer the callback so the page's file input is not left waiting.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(0, answer[0].length);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A picked image is returned as the result's data and reaches the page as a one-element
        // array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answer[0][0]);
    }

    @Test
    public void menuItemNeedingLoginOpensLoginFormWhileSignedOut()
    {
        Activity activity = TestApp.launch();
        Menu menu = ((NavigationView) activity.findViewById(R.id.ActivityUtamaNavigationView)).getMenu();
        // Item 12 is loaded but hidden while signed out, and tapping it starts no activity and
        // shows the login container instead.
        TestApp.waitFor(() -> menu.findItem(12) != null);
        assertFalse(menu.findItem(12).isVisible());
        assertNull(Tap(menu, 12));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ActivityUtamaTabContainerLogin).getVisibility());
    }

    // A tap on a drawer item; the activity it started, if any
    private static Intent Tap(Menu menu, int id)
    {
        // The queue is cleared first so the intent returned is the one this tap started, or null
        // when it started none.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        menu.performIdentifierAction(id, 0);
        // Idling runs any work the tap posted to the main thread before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // The page signs the member in
    private static void SignIn(Activity activity)
    {
        // The bridge call stores member id 101, a username, a password and a flag, as the page
        // does after its own sign-in.
        TestApp.bridge(activity, R.id.ActivityUtamaWebView).UpdateUserCredentials("101", "alice", "secret1", true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The page opens the older main screen
    private static Activity OpenMain(Activity activity)
    {
        // Clearing first makes sure the intent built below is the one OpenActivity started.
        shadowOf(activity).clearNextStartedActivities();
        TestApp.bridge(activity, R.id.ActivityUtamaWebView).OpenActivity(ActivityMain.class.getName());
        return Robolectric.buildActivity(ActivityMain.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static SharedPreferences Prefs()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The same preference file the app uses, named by the preference_file_key string.
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    // The store's version on the server; returns the one before
    private static String StoreVersion(String version) throws Exception
    {
        // The stub is started before its data is read; the shared JSON is changed in place and the
        // old value is returned for the caller's finally block.
        PortalServer.start();
        JSONObject app = PortalServer.data().getJSONObject("app");
        String before = app.getString("storeVersion");
        app.put("storeVersion", version);
        return before;
    }

    // The check runs 30 s after the start
    private static Intent AwaitUpdateOffer()
    {
        // The main looper's clock is moved past the 30 s delay, then started intents are drained
        // until the update screen's one turns up; others, such as implicit ones whose Name is
        // null, are skipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Intent[] offer = new Intent[1];
        TestApp.waitFor(() ->
        {
            for (Intent next; offer[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            {
                offer[0] = ActivityAppUpdate.class.getName().equals(Name(next)) ? next : null;
            }
            return offer[0] != null;
        });
        return offer[0];
    }

    // The classes of the activities started while the app runs for a while
    private static List<String> StartedWithin(long millis) throws InterruptedException
    {
        List<String> started = new ArrayList<>();
        // This loop runs on wall-clock time, idling the looper and draining started intents every
        // 50 ms, so 2000 ms gives about 40 passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            {
                started.add(Name(next));
            }
        }
        return started;
    }

    private static String Name(Intent intent)
    {
        // Implicit intents, such as a view intent for a URL, have no component, so null is
        // returned instead of throwing.
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private static void Answer(Activity activity, Intent offer, int button)
    {
        Activity update = Robolectric.buildActivity(ActivityAppUpdate.class, offer).setup().get();
        update.findViewById(button).performClick();
        // The update screen's result code and data are handed back to the main screen as the
        // system would deliver them.
        shadowOf(activity).receiveResult(offer, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
    }

    private static JSONArray Telemetry(String memberId)
    {
        JSONObject telemetry = PortalServer.data().optJSONObject("telemetry");
        // A missing telemetry node or member entry gives an empty array, so a fresh server counts
        // 0 reports.
        JSONArray list = telemetry == null ? null : telemetry.optJSONArray(memberId);
        return list == null ? new JSONArray() : list;
    }

    // The endpoints of the member's reports after the first ones
    private static Set<String> Endpoints(String memberId, int from)
    {
        Set<String> endpoints = new HashSet<>();
        // Telemetry is read again on each pass, so reports that arrive while the loop runs are
        // still counted.
        for (int i = from; i < Telemetry(memberId).length(); i++)
        {
            endpoints.add(Telemetry(memberId).optJSONObject(i).optString("Endpoint"));
        }
        return endpoints;
    }
}
