package com.solrelor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.solrelor.app.activity.facebook.ActivityClickShare;
import com.solrelor.app.activity.facebook.ActivityLinkShare;
import com.solrelor.stub.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest
{
    private static final String LISTING = "https://portal.example/app/listing.php?id=7";

    @Test
    public void shareAndEarnLogsFacebookUserSharesAndCreditsTheClick() throws Exception
    {
        Activity utama = TestApp.launch();
        AccessToken.setCurrentAccessToken(token("fb-701"));
        double bonus = bonus();
        Activity share = clickShare(utama, "click-1");
        assertEquals("Facebook link shared.", TestApp.text(share, R.id.TextViewFacebookClickShare));
        assertEquals("fb-701", PortalServer.data().getJSONArray("members").getJSONObject(0).getString("fbuserid"));
        assertEquals("fb-701", PortalServer.data().getJSONObject("fbClicks").getJSONObject("click-1").getString("fbuserid"));
        assertEquals(bonus + 0.2, bonus(), 0.001);
        returnToPage(utama, share, R.id.ButtonFacebookClickShare);
    }

    @Test
    public void clickIsCreditedOnce() throws Exception
    {
        Activity utama = TestApp.launch();
        AccessToken.setCurrentAccessToken(token("fb-703"));
        clickShare(utama, "click-2");
        double bonus = bonus();
        Activity share = clickShare(utama, "click-2");
        assertEquals("Share Error!", TestApp.text(share, R.id.TextViewFacebookClickShare));
        assertEquals(bonus, bonus(), 0.001);
        returnToPage(utama, share, R.id.ButtonFacebookClickShare);
    }

    @Test
    public void shareScreensOfAnUnknownMemberShowTheErrorAndClose() throws Exception
    {
        Activity utama = TestApp.launch();
        AccessToken.setCurrentAccessToken(token("fb-704"));
        TestApp.bridge(utama, R.id.ActivityUtamaWebView).UpdateUserCredentials("999", "nobody", "secret9", true);
        TestApp.bridge(utama, R.id.ActivityUtamaWebView).OpenFacebookClickShareActivity(LISTING, "7", "click-3", "feed");
        Activity click = Robolectric.buildActivity(ActivityClickShare.class, started(utama, ActivityClickShare.class).get(0).intent).setup().get();
        TestApp.waitFor(() -> TestApp.text(click, R.id.TextViewFacebookClickShare).equals("Share Error!"));
        returnToPage(utama, click, R.id.ButtonFacebookClickShare);

        TestApp.bridge(utama, R.id.ActivityUtamaWebView).OpenFacebookLinkShareActivity(LISTING, "link-2", "web");
        Activity link = Robolectric.buildActivity(ActivityLinkShare.class, started(utama, ActivityLinkShare.class).get(0).intent).setup().get();
        posted(link, started(link, FacebookActivity.class).get(0).intent);
        TestApp.waitFor(() -> TestApp.text(link, R.id.TextViewFacebookLinkShare).equals("Share Error!"));
        returnToPage(utama, link, R.id.ButtonFacebookLinkShare);
    }

    @Test
    public void linkShareLogsIntoFacebookThenSharesOnceAndRecords() throws Exception
    {
        Activity utama = TestApp.launch();
        AccessToken.setCurrentAccessToken(null);
        TestApp.bridge(utama, R.id.ActivityUtamaWebView).UpdateUserCredentials("101", "alice", "secret1", true);
        TestApp.bridge(utama, R.id.ActivityUtamaWebView).OpenFacebookLinkShareActivity(LISTING, "link-1", "web");
        IntentForResult started = started(utama, ActivityLinkShare.class).get(0);
        assertEquals(AppConfig.REQUEST_ACTIVITY_LINK_SHARE, started.requestCode);
        Activity share = Robolectric.buildActivity(ActivityLinkShare.class, started.intent).setup().get();

        // Only Facebook's login screen opens; it answers with the user's token
        List<IntentForResult> screens = started(share, FacebookActivity.class);
        assertEquals(1, screens.size());
        Intent login = screens.get(0).intent;
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", Class.forName("com.facebook.login.LoginClient$Request"), AccessToken.class);
        tokenResult.setAccessible(true);
        Object request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        shadowOf(share).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token("fb-702"))));

        screens = started(share, FacebookActivity.class);
        assertEquals(1, screens.size());
        Intent dialog = screens.get(0).intent;
        assertEquals(LISTING + "&fbuserid=fb-702&smartid=101", sharedLink(dialog, "href"));
        posted(share, dialog);
        TestApp.waitFor(() -> TestApp.text(share, R.id.TextViewFacebookLinkShare).equals("Facebook link shared."));
        JSONArray shares = PortalServer.data().getJSONObject("fbLinkShares").getJSONArray("101");
        JSONObject recorded = shares.getJSONObject(shares.length() - 1);
        assertEquals("link-1 fb-702", recorded.getString("clickid") + " " + recorded.getString("fbuserid"));
        returnToPage(utama, share, R.id.ButtonFacebookLinkShare);
    }

    // The signed-in page opens share-and-earn; Facebook reports the share as posted
    private static Activity clickShare(Activity utama, String clickId)
    {
        TestApp.bridge(utama, R.id.ActivityUtamaWebView).UpdateUserCredentials("101", "alice", "secret1", true);
        TestApp.bridge(utama, R.id.ActivityUtamaWebView).OpenFacebookClickShareActivity(LISTING, "7", clickId, "feed");
        Activity share = Robolectric.buildActivity(ActivityClickShare.class, started(utama, ActivityClickShare.class).get(0).intent).setup().get();
        Intent dialog = started(share, FacebookActivity.class).get(0).intent;
        assertEquals(LISTING + "&fbuserid=" + AccessToken.getCurrentAccessToken().getUserId() + "&smartid=101", sharedLink(dialog, "link"));
        posted(share, dialog);
        TestApp.waitFor(() -> !TestApp.text(share, R.id.TextViewFacebookClickShare).startsWith("Please wait"));
        return share;
    }

    private static void posted(Activity share, Intent dialog)
    {
        Bundle results = new Bundle();
        results.putString("post_id", "1_2");
        shadowOf(share).receiveResult(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, results, null));
    }

    // The user closes the screen and the page hears of it
    private static void returnToPage(Activity utama, Activity share, int button)
    {
        assertEquals(View.VISIBLE, share.findViewById(button).getVisibility());
        share.findViewById(button).performClick();
        assertEquals(true, share.isFinishing());
        shadowOf(utama).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        WebView webView = utama.findViewById(R.id.ActivityUtamaWebView);
        assertEquals("javascript: ShowProgress(false)", shadowOf(webView).getLastEvaluatedJavascript());
    }

    // Waits for activities started for a result and returns those of the class (the launcher's permission requests are dropped)
    private static List<IntentForResult> started(Activity activity, Class<?> target)
    {
        List<IntentForResult> started = new ArrayList<>();
        TestApp.waitFor(() -> {
            for (IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (next.intent.getComponent().getClassName().equals(target.getName())) {
                    started.add(next);
                }
            }
            return !started.isEmpty();
        });
        return started;
    }

    private static String sharedLink(Intent dialog, String key)
    {
        return NativeProtocol.getMethodArgumentsFromIntent(dialog).getBundle(NativeProtocol.WEB_DIALOG_PARAMS).getString(key);
    }

    private static double bonus() throws Exception
    {
        return PortalServer.data().getJSONObject("wallets").getJSONObject("101").getJSONObject("MYR").getDouble("2");
    }

    private static AccessToken token(String userId)
    {
        return new AccessToken("token-" + userId, "0000000000000", userId, Collections.singleton("public_profile"),
                null, null, null, null, null, null);
    }
}
