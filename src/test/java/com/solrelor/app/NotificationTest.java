/*
 * Robolectric tests for the app's notification paths: the list and detail screens opened from the
 * page's bridge, system notifications posted by NotifyMeService from a realtime database record,
 * and OneSignal pushes that are opened or received. The list tests sign a member in beforehand,
 * launch the main screen, ask the bridge to open the list and build each started intent into a
 * real activity with start. The service tests bind NotifyMeService by hand and then write a
 * shopping record that the service turns into a notification and marks read on the PortalServer
 * stub. The text helpers cast the found view to TextView, so they only work on ids that point to
 * text views.
 */
package com.solrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.database.FirebaseDatabase;
import com.onesignal.OneSignal;
import com.solrelor.app.activity.onesignal.ActivityOneSignalNotication;
import com.solrelor.app.service.notification.NotifyMeService;
import com.solrelor.stub.PortalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    @Test
    public void listRowOpensItsNotification() throws Exception
    {
        // Member 101 has two rows, and the second one, at index 1, is the approved payment.
        RecyclerView rows = openList("101", "alice", "secret1", 2);
        View row = rows.getChildAt(1);
        assertEquals("Your payment to Bob's Mart was approved", text(row, R.id.NotificationTitle));

        // The row is tapped by a down and an up event at its centre 50 ms apart, since a
        // RecyclerView row reacts to touch and not to performClick on the list.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        Activity detail = start(shadowOf((Activity) rows.getContext()).getNextStartedActivity());
        // The detail fills in after it has loaded, so the test waits for a non-empty title.
        TestApp.waitFor(() -> !text(detail, R.id.TextViewTitle).isEmpty());
        assertEquals("Your payment to Bob's Mart was approved", text(detail, R.id.TextViewTitle));
        // The body is shown as HTML through loadDataWithBaseURL, not as plain text.
        assertEquals("<p>MYR 25.50 paid to Bob's Mart.</p>", shadowOf((WebView) detail.findViewById(R.id.WebViewNotification)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void emptyListShowsEmptyRow() throws Exception
    {
        // Member 102 has no notifications, so the list shows a single placeholder row, hence the
        // count of 1.
        RecyclerView rows = openList("102", "bob", "secret2", 1);
        assertEquals("No notifications found", text(rows.getChildAt(0), R.id.NotificationTitle));
    }

    @Test
    public void offlineListEndsItsProgress() throws Exception
    {
        TestApp.signedInEarlier("101", "alice", "secret1");
        Activity main = TestApp.launch();
        // A null active network makes the device look offline before the list opens.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        TestApp.bridge(main, R.id.ActivityUtamaWebView).OpenNotificationsListActivity();
        start(shadowOf(main).getNextStartedActivity());
        // Once the error alert shows, no progress dialog may still be showing, so the list's
        // progress must end on the offline path too.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }

    @Test
    public void realtimeRecordPostsNotificationAndMarksItRead() throws Exception
    {
        // The service is bound before launch so the app's bind request reaches the stub service.
        Application app = bindNotifyMe();
        TestApp.signedInEarlier("101", "alice", "secret1");
        TestApp.launch();
        writeShoppingRecord();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Exactly one notification is expected from one record.
        TestApp.waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("SolreLor Shopping", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob's Mart: Approved", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Android 12+ refuses a PendingIntent that is neither mutable nor immutable; Robolectric only records it
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // The record written above matches index 1 of member 101's stored notifications, which
        // must become read.
        JSONObject stored = PortalServer.data().getJSONObject("notifications").getJSONArray("101").getJSONObject(1);
        TestApp.waitFor(() -> stored.optBoolean("read"));

        // The notification's saved intent opens the same detail screen that a list row opens.
        Activity detail = start(shadowOf(notification.contentIntent).getSavedIntent());
        TestApp.waitFor(() -> !text(detail, R.id.TextViewTitle).isEmpty());
        assertEquals("Your payment to Bob's Mart was approved", text(detail, R.id.TextViewTitle));
    }

    @Test
    public void realtimeRecordReachesAMemberWhoSignsInAfterTheStartOnce() throws Exception
    {
        Application app = bindNotifyMe();
        Activity main = TestApp.launch();
        // From then on the device lists the bound service as running
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotifyMeService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        // The login form is filled and submitted as a member would, so sign-in happens after the
        // app has started.
        TestApp.bridge(main, R.id.ActivityUtamaWebView).LoadFragmentLogin();
        TestApp.waitFor(() -> main.findViewById(R.id.FragmentLoginButtonLogin) != null);
        TestApp.type(main, R.id.FragmentLoginTextInputEditTextUsername, "alice");
        TestApp.type(main, R.id.FragmentLoginTextInputEditTextPassword, "secret1");
        main.findViewById(R.id.FragmentLoginButtonLogin).performClick();
        TestApp.waitFor(() -> main.findViewById(R.id.ActivityUtamaTabContainerMain).getVisibility() == View.VISIBLE);
        // onResume is called twice; the record must still be handled once.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        writeShoppingRecord();

        JSONObject stored = PortalServer.data().getJSONObject("notifications").getJSONArray("101").getJSONObject(1);
        TestApp.waitFor(() -> stored.optInt("updates") > 0);
        // Half a second gives any second handling time to reach the stub before the counts are
        // checked.
        Thread.sleep(500);
        TestApp.waitFor(() -> true);
        // One stored update and one posted notification show the record was handled exactly once.
        assertEquals(1, stored.optInt("updates"));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void openedPushShowsMessage() throws Exception
    {
        TestApp.launch();
        // The push carries a title, an HTML body and extra data; the detail joins body and
        // newsBody with two line breaks, giving "<b>20% off</b><br/><br/>At every branch.".
        OneSignal.openNotification("Promo week", "<b>20% off</b>", new JSONObject().put("MessageId", 5).put("newsBody", "At every branch."), null);

        Activity shown = start(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ActivityOneSignalNotication.class, shown.getClass());
        assertEquals("Promo week", text(shown, R.id.TextViewTitle));
        assertEquals("<b>20% off</b><br/><br/>At every branch.",
                shadowOf((WebView) shown.findViewById(R.id.WebViewNotification)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void receivedNewsIsListed() throws Exception
    {
        Activity main = TestApp.launch();
        // The received push's title becomes the entry in the news list, and clicking the entry
        // shows its body in a dialog.
        OneSignal.receiveNotification("Branch opening", "Our Ipoh branch opens on Monday.", new JSONObject().put("MessageId", 7).put("newsId", 3));

        TestApp.bridge(main, R.id.ActivityUtamaWebView).OpenNewsListActivity();
        ListView list = start(shadowOf(main).getNextStartedActivity()).findViewById(R.id.ListViewNews);
        assertEquals(1, list.getCount());
        assertEquals("Branch opening", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Our Ipoh branch opens on Monday.", text(dialog.findViewById(android.R.id.message)));
    }

    // A device binds the service; Robolectric leaves that to the test
    private static Application bindNotifyMe()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent(app, NotifyMeService.class);
        // Binding to this intent is mapped to the binder that the stub service's onBind returns.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                Robolectric.setupService(NotifyMeService.class).onBind(service));
        FirebaseDatabase.reset();
        return app;
    }

    // An unread shopping record under alice's notification node, as the portal writes it
    private static void writeShoppingRecord()
    {
        Map<String, Object> record = new HashMap<>();
        // ReadFlag 0 marks the record unread; the test expects PaymentStatus 1 to show as Approved
        // after the merchant name.
        record.put("DataType", AppConfig.NOTIFICATION_TYPE_SHOPPING);
        record.put("ReadFlag", 0);
        record.put("ShoppingId", 1);
        record.put("PaymentStatus", 1);
        record.put("MerchantName", "Bob's Mart");
        // The record is written under member 101's data node, keyed by a date and a push-style
        // key.
        FirebaseDatabase.getInstance().getReference(AppConfig.NOTIFICATION_NODE + "/101/data/2024-05-03/-N101b").setValue(record);
    }

    // The page's OpenNotificationsListActivity() from the start, until the list shows its rows
    private static RecyclerView openList(String userId, String username, String password, int count) throws Exception
    {
        TestApp.signedInEarlier(userId, username, password);
        Activity main = TestApp.launch();
        TestApp.bridge(main, R.id.ActivityUtamaWebView).OpenNotificationsListActivity();
        RecyclerView rows = start(shadowOf(main).getNextStartedActivity()).findViewById(R.id.NotificationsListRecyclerView);
        // The list fills after its data arrives, so the helper waits until the child count matches
        // the expected count.
        TestApp.waitFor(() -> rows.getChildCount() == count);
        return rows;
    }

    // Creates the activity that an intent names, as the system does
    private static Activity start(Intent intent) throws Exception
    {
        // The class is loaded from the intent's component name, and asSubclass throws if it is not
        // an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static String text(Activity activity, int id)
    {
        return text(activity.findViewById(id));
    }

    private static String text(View parent, int id)
    {
        return text(parent.findViewById(id));
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }
}
