/*
 * Sets up the process-wide state of the app at startup (analytics, image loading, OneSignal push,
 * a notification channel, Firebase) and holds it in a static instance. OneSignal callbacks either
 * open a detail screen for a tapped push or store incoming news, and subscription changes are
 * reported to the backend by an AsyncTask that sends a form-encoded HTTPS POST. When a user id is
 * stored, the app binds to NotifyMeService. Messages from the service reach a main-thread Handler,
 * which turns them into system notifications and then posts each shown notification's key back to
 * the server. Shared state is the singleton, the service binder, the lazily created handler and a
 * background flag, which the trim and setter methods update.
 */
package com.solrelor.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;
import com.solrelor.app.activity.notification.ActivityNotification;
import com.solrelor.app.activity.onesignal.ActivityOneSignalNotication;
import com.solrelor.app.components.toasty.Toasty;
import com.solrelor.app.service.notification.NotifyMeService;
import com.solrelor.app.service.notification.NotifyMeServiceBinder;
import com.solrelor.app.storage.NotificationDBConnection;
import com.solrelor.app.storage.NotificationData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import net.gotev.uploadservice.UploadService;

import org.json.JSONObject;

/**
 * Registers itself in onCreate as OneSignal's subscription and permission observer, so both
 * observer callbacks below run on this instance.
 */
public class MyApplication extends Application implements OSPermissionObserver, OSSubscriptionObserver
{
    /**
     * Log tag built from the app-wide prefix, shared by every log call in this class and its inner
     * classes.
     */
    private static final String DEBUG_TAG = AppConfig.APP_TAG + "MyApp";

    /**
     * Assigned in onCreate. Code that runs before onCreate sees null here.
     */
    private static MyApplication singleton = null;

    private FirebaseAuth mAuth;

    /**
     * Returns null until the framework has called onCreate on this Application.
     */
    public static MyApplication getInstance()
    {
        return singleton;
    }

    // Service
    private NotifyMeServiceBinder mNotifyMeServiceBinder = null;
    /**
     * Created on first need by CreateNotifyMeServiceProgressUpdater and then reused for every
     * later StartNotifyMeUpdates call.
     */
    private Handler mNotifyMeServiceProgressUpdateHandler = null;

    /**
     * Set to true only by onTrimMemory. It goes back to false only when a caller uses
     * SetAppIsInBackground.
     */
    private boolean AppIsInBackground = false;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Stored before any library setup so getInstance already returns this object while the
        // callbacks registered below run.
        singleton = this;

        // Facebook
        AppEventsLogger.activateApp(this);

        // Facebook Fresco Library
        Fresco.initialize(this);

        // OneSignal
        OneSignal.startInit(this)
                 .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                 .unsubscribeWhenNotificationsAreDisabled(true)
                 .setNotificationOpenedHandler(new MyNotificationOpenedHandler())
                 .setNotificationReceivedHandler(new MyNotificationReceivedHandler())
                 .autoPromptLocation(true)
                 .filterOtherGCMReceivers(true)
                 .init();

        // The observers are added after init(). A change in subscription reaches
        // onOSSubscriptionChanged, and a change in permission reaches onOSPermissionChanged.
        OneSignal.addSubscriptionObserver(this);
        OneSignal.addPermissionObserver(this);

        // Set namespace for upload service
        UploadService.NAMESPACE = "com.solrelor.app";

        // Create notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = "NotificationService";
            String description = "Notification Service";
            // This uses the same channel id (AppConfig.NOTIFICATION_CHANNEL_ID) that
            // SendNotifyMeNotification registers again before each post.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(AppConfig.NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Runs last and does nothing unless a user id has been saved in preferences, so a first
        // start without login binds no service.
        InitializeFirebase();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded by the startup code.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        // Only three levels are handled. UI_HIDDEN (UI no longer visible) and BACKGROUND both mark
        // the app as backgrounded, COMPLETE only logs, and all other levels are ignored.
        if (level == TRIM_MEMORY_COMPLETE)
        {
            Log.e(DEBUG_TAG, "MyApplication WARNING: TRIM_MEMORY_COMPLETE");
        }
        else if (level == TRIM_MEMORY_BACKGROUND)
        {
            Log.d(DEBUG_TAG, "MyApplication --> TRIM_MEMORY_BACKGROUND");
            AppIsInBackground = true;
        }
        else if (level == TRIM_MEMORY_UI_HIDDEN)
        {
            Log.d(DEBUG_TAG, "MyApplication --> TRIM_MEMORY_UI_HIDDEN");
            AppIsInBackground = true;
        }
    }

    /**
     * Reports the flag last written by onTrimMemory or SetAppIsInBackground. It is not a live
     * check of process state.
     */
    public boolean GetAppIsInBackground()
    {
        return AppIsInBackground;
    }

    public void SetAppIsInBackground(boolean pValue)
    {
        AppIsInBackground = pValue;
    }

    // This fires when a notification is opened by tapping on it.
    private class MyNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler
    {
        @Override
        public void notificationOpened(OSNotificationOpenResult result)
        {
            // ActionTaken means an action button was pressed. A plain tap on the body yields a
            // different type, and both paths continue below in the same way.
            OSNotificationAction.ActionType actionType = result.action.type;
            JSONObject data = result.notification.payload.additionalData;
            String title = result.notification.payload.title;
            String body = result.notification.payload.body;

            Log.d(DEBUG_TAG, "MyApplication --> notificationOpened data: " + data);

            if (actionType == OSNotificationAction.ActionType.ActionTaken)
            {
                Log.d(DEBUG_TAG, "notificationOpened --> Button pressed with id: " + result.action.actionID);
            }

            int messageId = 0;
            int newsId = 0;
            String newsTitle = null;
            String newsBody = null;

            // A push without additional data leaves every id at 0, so nothing below opens.
            if (data != null)
            {
                messageId = data.optInt("MessageId", 0);
                newsId = data.optInt("newsId", 0);
                newsTitle = data.optString("newsTitle", null);

                newsBody = data.optString("newsBody", null);
            }

            // Only a positive MessageId opens the screen. For example, a payload with MessageId 12
            // and newsId 0 opens it with NewsId 0, while a payload with MessageId missing or 0 is
            // only logged.
            if (messageId > 0)
            {
                try
                {
                    Bundle mBundle = new Bundle();

                    mBundle.putInt("MessageId", messageId);
                    mBundle.putString("MessageTitle", title);
                    mBundle.putString("MessageBody", body);

                    // The bundle keys (NewsId, NewsTitle, NewsBody) are capitalised differently
                    // from the payload keys. The receiving activity must read these bundle names.
                    mBundle.putInt("NewsId", newsId);
                    mBundle.putString("NewsTitle", newsTitle);
                    mBundle.putString("NewsBody", newsBody);

                    Intent i = new Intent(getApplicationContext(), ActivityOneSignalNotication.class);
                    i.putExtras(mBundle);
                    // NEW_TASK is required because the activity is started from the Application
                    // context, not from an Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                catch(Exception e)
                {
                    // Any failure to start the activity is shown to the user as an error toast
                    // with the exception message.
                    Toasty.error(getApplicationContext(), e.getMessage()).show();
                }
            }
        }
    }

    /**
     * Runs when a push arrives, whether or not the user taps it.
     */
    private class MyNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler
    {
        @Override
        public void notificationReceived(OSNotification notification)
        {
            JSONObject data = notification.payload.additionalData;
            String title = notification.payload.title;
            String body = notification.payload.body;

            int messageId = 0;
            int newsId = 0;
            String imageUrl = null;
            String category = null;
            int version = 0;

            Log.d(DEBUG_TAG, "MyApplication --> notificationReceived data: " + data);

            // Missing fields fall back to 0 or null. With no data at all, nothing is stored.
            if (data != null)
            {
                messageId = data.optInt("MessageId", 0);
                newsId = data.optInt("newsId", 0);
                imageUrl = data.optString("ImageUrl", null);
                category = data.optString("Category", null);
                version = data.optInt("Version", 0);
            }

            // News are kept in notify.db for ActivityNewsList
            if (newsId > 0)
            {
                // Only pushes with a positive newsId are written to the local notification store.
                // The push title and body become the news title and body.
                NotificationData news = new NotificationData();
                news.setNewsId(newsId);
                news.setTitle(title);
                news.setBody(body);

                // A fresh connection is opened and closed for each stored item, so no database
                // handle stays open between pushes.
                NotificationDBConnection dbConnection = new NotificationDBConnection(getApplicationContext());
                dbConnection.open();
                dbConnection.Create(news);
                dbConnection.close();
            }

            try
            {
                int VersionCode = 0;

                PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);

                // On API 28 and later the long version code is read and cast to int. Older
                // releases only have the int field. Any lookup failure is silently ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    VersionCode = (int) pInfo.getLongVersionCode();
                }
                else
                {
                    VersionCode = pInfo.versionCode;
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Sends the device's OneSignal id and subscription state, together with the stored credentials
     * and device build details, to the subscription endpoint. The JSON reply is then checked on
     * the main thread.
     */
    public class UpdateSubscriptionChanged extends AsyncTask<String, String, String>
    {
        private String mDeviceId = null;
        private boolean mSubscribed = false;

        public UpdateSubscriptionChanged(String pDeviceId, boolean pSubscribed)
        {
            Log.d(DEBUG_TAG, "MyApplication --> UpdateSubscriptionChanged");

            mDeviceId = pDeviceId;
            mSubscribed = pSubscribed;
        }

        /**
         * The varargs are ignored, and all inputs come from the constructor. Running off the main
         * thread allows the blocking network call in SendPost.
         */
        protected String doInBackground(String... data)
        {
            String url = AppConfig.URL_ONE_SIGNAL_UPDATE_SUBSCRIPTION;
            String ret = null;

            String userId;
            String username;
            String password;

            int intSubscribed;
            int VersionCode = 0;

            JSONObject requestObject = null;

            try
            {
                // If the lookup fails, the version stays 0 and the request is still sent.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                VersionCode = pInfo.versionCode;
            }
            catch (Exception e)
            {
                Log.e(DEBUG_TAG, "UpdateSubscriptionChanged --> PackageInfo Exception");
                Log.e(DEBUG_TAG, e.getMessage());
            }

            try
            {
                SharedPreferences setting = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

                // With no stored user, userId is "0". That is not empty, so the isEmpty check
                // below still passes it to OneSignal as the external id.
                userId = setting.getString(getString(R.string.key_userid), "0");
                username = setting.getString(getString(R.string.key_username), "");
                password = setting.getString(getString(R.string.key_password), "");

                // The boolean is sent as "1" or "0".
                intSubscribed = (mSubscribed ? 1 : 0);

                if (!TextUtils.isEmpty(userId)) OneSignal.setExternalUserId(userId);

                requestObject = new JSONObject();

                requestObject.put("UserId", userId);
                requestObject.put("Username", username);
                requestObject.put("Password", password);
                requestObject.put("OneSignalDeviceId", mDeviceId);
                requestObject.put("Subscribed", Integer.toString(intSubscribed));

                // The values are put as strings. BuildSDK is an int, but encodeParams turns every
                // value into text with toString anyway.
                requestObject.put("AppVersion", Integer.toString(VersionCode));
                requestObject.put("AppType", Integer.toString(AppConfig.APP_TYPE));

                requestObject.put("BuildID", Build.ID);
                requestObject.put("BuildBrand", Build.BRAND);
                requestObject.put("BuildProduct", Build.PRODUCT);
                requestObject.put("BuildManufacturer", Build.MANUFACTURER);
                requestObject.put("BuildModel", Build.MODEL);
                requestObject.put("BuildRelease", Build.VERSION.RELEASE);
                requestObject.put("BuildSDK", Build.VERSION.SDK_INT);
                requestObject.put("BuildFingerprint", Build.FINGERPRINT);

                // ret stays null if the server answers with a status other than 200 or if any step
                // above throws.
                ret = SendPost(url, requestObject);
            }
            catch (Exception e)
            {
                Log.e(DEBUG_TAG, "UpdateSubscriptionChanged --> doInBackground Exception");
                Log.e(DEBUG_TAG, e.getMessage());
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String result)
        {
            String j_description = null;
            boolean j_success = false;

            JSONObject jsonObject = null;

            try
            {
                // A null result (failed request or non-200 status) or a non-JSON body throws here,
                // and the failure is only logged.
                jsonObject = new JSONObject(result);
                // Both keys are required. A reply missing "success" or "description" throws and is
                // logged as an exception rather than as a failure.
                j_success = jsonObject.getBoolean("success");
                j_description = jsonObject.getString("description");

                if (!j_success)
                {
                    Log.e(DEBUG_TAG, "UpdateSubscriptionChanged --> onPostExecute Failed: " + j_description);
                }
            }
            catch (Exception e)
            {
                Log.e(DEBUG_TAG, "UpdateSubscriptionChanged --> onPostExecute Exception: " + e.getMessage());
            }
        }
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges)
    {
        Log.d(DEBUG_TAG, "MyApplication --> onOSSubscriptionChanged");

        // Only a real flip of the subscribed state acts. A change in other fields while the state
        // stays the same does nothing.
        if (!stateChanges.getFrom().getSubscribed() && stateChanges.getTo().getSubscribed())
        {
            Log.d(DEBUG_TAG, "onOSSubscriptionChanged --> Notifications subscribed");

            handleSubscriptionChanged(stateChanges.getTo().getUserId(), true);
        }
        else if (stateChanges.getFrom().getSubscribed() && !stateChanges.getTo().getSubscribed())
        {
            Log.d(DEBUG_TAG, "onOSSubscriptionChanged --> otifications un-subscribed");

            // On unsubscribe, the device id is taken from the previous state rather than the new
            // one.
            handleSubscriptionChanged(stateChanges.getFrom().getUserId(), false);
        }
    }

    private void handleSubscriptionChanged(String pDeviceId, boolean pSubscribed)
    {
        Log.d(DEBUG_TAG, "MyApplication --> handleSubscriptionChanged: " + pDeviceId);

        // Each flip starts its own task. AsyncTask.execute runs tasks one after another on the
        // default serial executor.
        new UpdateSubscriptionChanged(pDeviceId, pSubscribed).execute();
    }

    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges stateChanges)
    {
        Log.d(DEBUG_TAG, "MyApplication --> onOSPermissionChanged");

        // Permission changes are only logged. No request is sent and nothing is stored.
        if (stateChanges.getFrom().getEnabled() && !stateChanges.getTo().getEnabled())
        {
            Log.d(DEBUG_TAG, "onOSPermissionChanged --> Notifications disabled");
        }
        else if (!stateChanges.getFrom().getEnabled() && stateChanges.getTo().getEnabled())
        {
            Log.d(DEBUG_TAG, "onOSPermissionChanged --> Notifications enabled");
        }
    }

    private void handlePermissionChanged(String pDeviceId, boolean pEnabled)
    {
        Log.d(DEBUG_TAG, "MyApplication --> handlePermissionChanged");
    }

    /**
     * Builds a one-off confirmation notification with the default sound, the large logo and a
     * fixed colour, and posts it under id 0. A later post with id 0 replaces it.
     */
    private void SendNotificationOnSubscription()
    {
        Log.d(DEBUG_TAG, "MyApplication --> SendNotificationOnSubscription");

        Uri sound;
        Bitmap bitmap;

        NotificationManager notificationManager = null;
        NotificationCompat.Builder mBuilder;

        int sdkVersion = Build.VERSION.SDK_INT;

        sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_solrelor_big);

        mBuilder = new NotificationCompat.Builder(this, AppConfig.NOTIFICATION_CHANNEL_ID);

        mBuilder.setContentTitle("Solrelor");
        mBuilder.setContentText("You have been subscribed to our notification service.");

        mBuilder.setSound(sound);

        mBuilder.setSmallIcon(R.drawable.ic_notifications_none_black_48dp);
        mBuilder.setLargeIcon(bitmap);
        mBuilder.setAutoCancel(true);
        mBuilder.setColor(Color.parseColor("#4B8A08"));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("Solrelor");
        bigTextStyle.bigText("You have been subscribed to our notification service.");
        bigTextStyle.setSummaryText("Swipe off to remove.");

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle("Solrelor");
        inboxStyle.setSummaryText("Swipe off to remove.");

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.bigPicture(bitmap);
        bigPictureStyle.setBigContentTitle("Solrelor");
        bigPictureStyle.setSummaryText("Swipe off to remove.");

        // A builder keeps only one style. The big-text style set here is replaced by the
        // big-picture style on API 16 and later.
        mBuilder.setStyle(bigTextStyle);

        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
            mBuilder.setStyle(bigPictureStyle);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, mBuilder.build());
    }

    /**
     * Firebase is only brought up for a logged-in user. Unlike the other reads of this key, the
     * default here is null, so a stored "0" still counts as logged in.
     */
    public void InitializeFirebase()
    {
        String userid = null;

        SharedPreferences setting = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        userid = setting.getString(getString(R.string.key_userid), null);

        // Check if user already login
        if (userid != null)
        {
            FirebaseApp.initializeApp(getApplicationContext());

            try
            {
                // setPersistenceEnabled must be called before any other use of the database
                // instance, or it throws. The catch keeps a repeated call from breaking startup.
                if (FirebaseApp.getApps(getApplicationContext()).isEmpty() == false)
                {
                    // Enable Offline Caching
                    FirebaseDatabase.getInstance().setPersistenceEnabled(true);
                }
                else
                {
                    Log.d(DEBUG_TAG, "MyApplication --> InitializeFirebase --> Already initialized.");
                }
            }
            catch(Exception e)
            {
                Log.e(DEBUG_TAG, "MyApplication --> InitializeFirebase Exception: " + e.getMessage());
            }

            mAuth = FirebaseAuth.getInstance();

            // Binds to the notification service, or refreshes it, now that Firebase is ready.
            CheckNotifyMeServices();
        }
    }

    /**
     * Looks for the service by class name among the running services. getRunningServices returns
     * only this app's own services on newer Android, which is enough for this check. Any exception
     * counts as "not running".
     */
    private boolean IsNotifyMeServiceRunning()
    {
        try
        {
            ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo mRunningServiceInfo : mActivityManager.getRunningServices(Integer.MAX_VALUE))
            {
                if (NotifyMeService.class.getName().equals(mRunningServiceInfo.service.getClassName())) return  true;
            }
        }
        catch (Exception e)
        {
            Log.d(DEBUG_TAG, "MyApplication --> IsNotifyMeServiceRunning --> Exception");
            Log.d(DEBUG_TAG, e.getMessage());
        }

        return false;
    }

    /**
     * When the service is not running, binding with BIND_AUTO_CREATE creates it, and setup
     * continues asynchronously in onServiceConnected. When it is running, setup only happens if
     * this process already holds its binder.
     */
    public void CheckNotifyMeServices()
    {
        if (!IsNotifyMeServiceRunning())
        {
            Intent serviceIntent = new Intent(this, NotifyMeService.class);
            bindService(serviceIntent, NotifyMeServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            String userid = null;

            SharedPreferences setting = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
            userid = setting.getString(getString(R.string.key_userid), "0");

            // The stored id must be numeric, because parseInt throws on anything else. For
            // example, "42" starts updates and "0" removes them.
            if (Integer.parseInt(userid) > 0)
            {
                if (mNotifyMeServiceBinder != null)
                {
                    StartNotifyMeUpdates(userid);
                }
            }
            else
            {
                if (mNotifyMeServiceBinder != null) mNotifyMeServiceBinder.RemoveUpdates();
            }
        }
    }

    // The binder's callbacks need the handler; a listener attached before is removed first
    private void StartNotifyMeUpdates(String userid)
    {
        if (mNotifyMeServiceProgressUpdateHandler == null) CreateNotifyMeServiceProgressUpdater();

        mNotifyMeServiceBinder.setProgressUpdateHandler(mNotifyMeServiceProgressUpdateHandler);
        mNotifyMeServiceBinder.RemoveUpdates();
        // Called with the id string as stored, for example "42", each time a positive id is found
        // on connect or on a later check.
        mNotifyMeServiceBinder.InitFirebase(userid);
    }

    // Service
    private ServiceConnection NotifyMeServiceConnection = new ServiceConnection()
    {
        // Runs on the main thread once bindService succeeds. It repeats the same positive-id test
        // as CheckNotifyMeServices.
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            String userid = null;

            try
            {
                // The service must return a NotifyMeServiceBinder. Any other binder type fails the
                // cast, and the failure is only logged.
                mNotifyMeServiceBinder = (NotifyMeServiceBinder) binder;
                mNotifyMeServiceBinder.setContext(getApplicationContext());

                SharedPreferences setting = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                userid = setting.getString(getString(R.string.key_userid), "0");

                if (Integer.parseInt(userid) > 0)
                {
                    StartNotifyMeUpdates(userid);
                }
                else
                {
                    mNotifyMeServiceBinder.RemoveUpdates();
                }
            }
            catch(Exception e)
            {
                Log.e(DEBUG_TAG, "MyApplication --> NotifyMeServiceConnection --> onServiceConnected --> Exception");
                Log.e(DEBUG_TAG, e.getMessage());
            }
        }

        // Only logs. The binder field keeps the value it had.
        public void onServiceDisconnected(ComponentName className)
        {
            Log.d(DEBUG_TAG, "MyApplication --> NotifyMeServiceConnection --> onServiceDisconnected");
        }
    };

    private void CreateNotifyMeServiceProgressUpdater()
    {
        if (mNotifyMeServiceProgressUpdateHandler == null)
        {
            // The no-argument Handler binds to the Looper of the thread that creates it, here the
            // main thread. Service messages are therefore handled on the UI thread.
            mNotifyMeServiceProgressUpdateHandler = new Handler()
            {
                public void handleMessage(Message msg)
                {
                    Bundle b = null;

                    // Message codes from the NotifyMe service that carry a new notification
                    if (msg.what == NotifyMeServiceBinder.MESSAGE_DATABASE_ADDED)
                    {
                        // Added and changed records are treated the same way, and any other
                        // message code is ignored.
                        b = msg.getData();

                        SendNotifyMeNotification(b);
                    }
                    else if (msg.what == NotifyMeServiceBinder.MESSAGE_DATABASE_CHANGED)
                    {
                        b = msg.getData();

                        SendNotifyMeNotification(b);
                    }
                }
            };
        }
    }

    /**
     * Turns one record from the service into a system notification. It chooses the text by data
     * type, lets the bundle's Title and Body override it, posts the notification, and then reports
     * the record's Key to the server.
     */
    private void SendNotifyMeNotification(Bundle b)
    {
        Log.d(DEBUG_TAG, "MyApplication --> SendNotifyMeNotification");
        Log.d(DEBUG_TAG, b.toString());

        String key = null;
        String title = null;
        String body = null;
        String notificationId = null;

        Intent onClickIntent;
        PendingIntent pendingIntent;

        NotificationCompat.Builder mBuilder;

        // Key identifies the record on the server. It is passed unchanged to
        // UpdateNotificationStatus and may be null.
        key = b.getString("Key", null);

        int dataType = b.getInt("DataType", AppConfig.NOTIFICATION_TYPE_NORMAL);
        int readFlag = b.getInt("ReadFlag", 0);
        int notifyId = b.getInt("NotificationId", 0);

        notificationId = String.valueOf(notifyId);

        // A record that is already read produces neither a notification nor a status update.
        if (readFlag != 0) return;   // Do not create notification if been read.

        try
        {
            if (dataType == AppConfig.NOTIFICATION_TYPE_SHOPPING)
            {
                // Shopping records prefer ShoppingId. For example, ShoppingId 0 with
                // NotificationId 7 gives notifyId 7, which is also used as the tag.
                notifyId = b.getInt("ShoppingId", 0);

                if (notifyId == 0) notifyId = b.getInt("NotificationId", 0);

                notificationId = String.valueOf(notifyId);

                title = "SolreLor Shopping";

                String merchantName = b.getString("MerchantName");
                // getInt returns 0 when the key is missing, so a record without PaymentStatus
                // falls into the Pending text.
                int paymentStatus = b.getInt("PaymentStatus");

                if (merchantName == null) merchantName = "Status";

                // For example, MerchantName missing and PaymentStatus 1 gives "Status: Approved".
                if (paymentStatus == 9)  // Rejected
                    body = String.format("%s: Rejected", merchantName);
                else if (paymentStatus == 1) // Approved
                    body = String.format("%s: Approved", merchantName);
                else // Pending
                    body = String.format("%s: Pending", merchantName);
            }
            else
            {
                title = "SolreLor Notification";
                body = "Tap to open...";
            }

            // For every data type, explicit Title and Body values in the bundle win over the
            // defaults chosen above.
            String msg = b.getString("Title", null);
            if (msg != null) title = msg;

            msg = b.getString("Body", null);
            if (msg != null) body = msg;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The user-visible name of the channel.
                CharSequence channelName = "Notification Channel";

                // The user-visible description of the channel.
                String channelDescription = "Notification";

                // This uses the same channel id as the channel created in onCreate.
                NotificationChannel channel = new NotificationChannel(AppConfig.NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(channelDescription);

                // Register the channel with the system.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }

            // The current time in milliseconds, truncated to int, gives each PendingIntent its own
            // request code. Clicks on separate notifications therefore keep their own extras.
            int requestID = (int) System.currentTimeMillis();

            // The detail screen receives the data type and the resolved id. For shopping records,
            // that id is the shopping id.
            onClickIntent = new Intent(getApplicationContext(), ActivityNotification.class);
            onClickIntent.putExtra("DataType", dataType);
            onClickIntent.putExtra("NotifyId", notifyId);
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            // CANCEL_CURRENT drops any earlier intent that matches the same request code.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestID, onClickIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            mBuilder = new NotificationCompat.Builder(this, AppConfig.NOTIFICATION_CHANNEL_ID);

            Uri notificationSound;

            mBuilder.setContentTitle(title);
            mBuilder.setContentText(body);
            mBuilder.setAutoCancel(true);

            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            mBuilder.setSound(notificationSound);

            mBuilder.setSmallIcon(R.drawable.ic_notifications_none_black_48dp);

            // Data types not matched below keep the purple default.
            int colorId = R.color.purple_A100;

            if (dataType == AppConfig.NOTIFICATION_TYPE_NORMAL)
            {
                colorId = R.color.purple_A100;
            }
            else if (dataType == AppConfig.NOTIFICATION_TYPE_SHOPPING)
            {
                colorId = R.color.pink_A100;
            }
            else if (dataType == AppConfig.NOTIFICATION_TYPE_MERCHANT_SHOPPING)
            {
                colorId = R.color.lime_A400;
            }
            else if (dataType == AppConfig.NOTIFICATION_TYPE_MALL_SHOPPING)
            {
                colorId = R.color.blue_A100;
            }

            int color = ContextCompat.getColor(getApplicationContext(), colorId);

            mBuilder.setColor(color);
            mBuilder.setContentIntent(pendingIntent);
            // Priority only affects devices before Android 8. On newer versions, the channel's
            // importance governs.
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

            // No lines are added to the inbox style, so the expanded view shows only the title and
            // the body as its summary.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            inboxStyle.setBigContentTitle(title);
            inboxStyle.setSummaryText(body);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                mBuilder.setStyle(inboxStyle);
            }

            Log.d(DEBUG_TAG, "MyApplication --> SendNotifyMeNotification --> NotificationId --> " + notificationId);
            Log.d(DEBUG_TAG, "MyApplication --> SendNotifyMeNotification --> Sending notification...");

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id string is the tag and 0 is the id. A later record with the same id, for
            // example tag "7", replaces the earlier notification instead of adding a new one.
            manager.notify(notificationId, 0, mBuilder.build());

            // The status is reported only after notify succeeds. An exception above skips the
            // report.
            new UpdateNotificationStatus(key).execute();
        }
        catch (Exception e)
        {
            Log.e(DEBUG_TAG, "SendNotifyMeNotification --> Exception");
            Log.e(DEBUG_TAG, e.getMessage());
        }
    }

    /**
     * Posts the node key of a shown notification, with the user id and app version, to the status
     * endpoint. It checks the JSON reply in the same way as UpdateSubscriptionChanged.
     */
    public class UpdateNotificationStatus extends AsyncTask<String, String, String>
    {
        private String mNodeKey = null;

        public UpdateNotificationStatus(String pNodeKey)
        {
            Log.d(DEBUG_TAG, "MyApplication --> UpdateNotificationStatus");

            mNodeKey = pNodeKey;
        }

        protected  String doInBackground(String... data)
        {
            String url = AppConfig.URL_NOTIFICATION_STATUS_UPDATE;
            String ret = null;

            String userId = null;

            int VersionCode = 0;

            JSONObject requestObject=null;

            SharedPreferences setting = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
            // When no user is stored, "0" is sent as the user id.
            userId = setting.getString(getString(R.string.key_userid), "0");

            try
            {
                // If the lookup fails, the version stays 0.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
                VersionCode = pInfo.versionCode;
            }
            catch (Exception e)
            {
            }

            try
            {
                requestObject = new JSONObject();

                // JSONObject.put with a null value removes the key, so a null node key is left out
                // of the posted form entirely.
                requestObject.put("NodeKey", mNodeKey);
                requestObject.put("UserId", userId);
                requestObject.put("AppVersion", Integer.toString(VersionCode));

                ret = SendPost(url, requestObject);
            }
            catch (Exception e)
            {
                Log.e(DEBUG_TAG, "UpdateNotificationStatus --> doInBackground Exception");
                Log.e(DEBUG_TAG, e.getMessage());
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String result)
        {
            String j_description = null;
            boolean j_success = false;

            JSONObject jsonObject = null;

            try
            {
                // A null or non-JSON reply throws here, and the failure is only logged.
                jsonObject = new JSONObject(result);
                j_success = jsonObject.getBoolean("success");
                j_description = jsonObject.getString("description");

                if (!j_success)
                {
                    Log.e(DEBUG_TAG, "UpdateNotificationStatus --> onPostExecute Failed: " + j_description);
                }
            }
            catch (Exception e)
            {
                Log.e(DEBUG_TAG, "UpdateNotificationStatus --> onPostExecute Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network, getActiveNetworkInfo returns null and the result is false.
     */
    public boolean IsOnline()
    {
        ConnectivityManager mConnectivityManager = null;
        NetworkInfo mNetworkInfo = null;

        boolean ret = false;

        mConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

        ret = (mNetworkInfo != null && mNetworkInfo.isConnected());

        return ret;
    }

    /**
     * Builds an application/x-www-form-urlencoded body from the JSON object's keys, in the order
     * keys() yields them. For example, {UserId:"42", Subscribed:"1"} becomes
     * "UserId=42&Subscribed=1". Spaces are encoded as "+".
     */
    private String encodeParams(JSONObject params) throws Exception
    {
        boolean first=true;

        StringBuilder result = new StringBuilder();
        Iterator<String> keys = params.keys();

        while(keys.hasNext())
        {
            String key = keys.next();
            Object val = params.get(key);

            if(first) first=false;
            else result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(val.toString(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * The URL must be HTTPS, because the cast to HttpsURLConnection fails otherwise. Connect and
     * read time out after 20 seconds each. Any I/O or encoding error propagates to the calling
     * task's catch.
     */
    private String SendPost(String pUrl, JSONObject pJsonObjectParams) throws Exception
    {
        String response = null;
        HttpsURLConnection conn = null;
        OutputStream os = null;
        InputStream is = null;

        BufferedReader bReader = null;
        BufferedWriter bWriter = null;

        URL url = new URL(pUrl);
        conn = (HttpsURLConnection) url.openConnection();

        conn.setReadTimeout(20000);
        conn.setConnectTimeout(20000);
        conn.setRequestMethod("POST");

        conn.setDoInput(true);
        conn.setDoOutput(true);

        os = conn.getOutputStream();

        bWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

        bWriter.write(encodeParams(pJsonObjectParams));
        bWriter.flush();
        // Closing the buffered writer also closes the underlying output stream. The request body
        // is complete before the response code is read.
        bWriter.close();

        os.close();

        // Reading the response code sends the request and waits for the server's status line.
        int responseCode = conn.getResponseCode();

        // Only a 200 status returns a body. Any other status returns null, which the callers' JSON
        // parsing treats as a failure.
        if (responseCode == HttpsURLConnection.HTTP_OK)
        {
            is = conn.getInputStream();
            bReader = new BufferedReader(new InputStreamReader(is));

            StringBuffer responseBuffer = new StringBuffer("");
            String line = null;

            // readLine strips line breaks, so a reply that spans several lines is joined into one
            // string with no separators.
            while ((line = bReader.readLine()) != null)
            {
                responseBuffer.append(line);
            }

            bReader.close();

            response = responseBuffer.toString();
        }

        return response;
    }

    /**
     * Shows a non-cancelable dialog with a single OK button. The empty listener relies on the
     * dialog's default dismiss behaviour when the button is pressed.
     */
    public void ShowAlertDialog(String pTitle, String pMessage)
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getApplicationContext(), R.style.MaterialAlertDialogStyle);

        builder.setTitle(pTitle);
        builder.setMessage(pMessage);

        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        builder.create().show();
    }
}
