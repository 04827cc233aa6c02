// Stand-in for OneSignal 3.x (not served here): only the members this app calls.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * No device is ever subscribed: the state stays "permission off, not subscribed, no user id" until
 * a test changes it. The handlers and observers are kept, and the static test entry points below
 * hand them what the push service would deliver, synchronously on the calling thread.
 */
public class OneSignal
{
    public enum OSInFocusDisplayOption
    {
        None
    }

    public interface NotificationOpenedHandler
    {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler
    {
        void notificationReceived(OSNotification notification);
    }

    public static class Builder
    {
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption)
        {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set)
        {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler)
        {
            notificationOpenedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler)
        {
            notificationReceivedHandler = handler;
            return this;
        }

        public Builder autoPromptLocation(boolean enable)
        {
            return this;
        }

        public Builder filterOtherGCMReceivers(boolean set)
        {
            return this;
        }

        public void init()
        {
        }
    }

    private static NotificationOpenedHandler notificationOpenedHandler;
    private static NotificationReceivedHandler notificationReceivedHandler;
    private static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();
    private static final List<OSPermissionObserver> permissionObservers = new ArrayList<>();
    private static OSPermissionState permissionState = new OSPermissionState(false);
    private static OSSubscriptionState subscriptionState = new OSSubscriptionState(false, null);

    /**
     * A process starts OneSignal once; each start here begins from the empty state, so an
     * Application created again in the same JVM (one per test) does not see the observers,
     * handlers or subscription of the one before.
     */
    public static Builder startInit(Context context)
    {
        notificationOpenedHandler = null;
        notificationReceivedHandler = null;
        subscriptionObservers.clear();
        permissionObservers.clear();
        permissionState = new OSPermissionState(false);
        subscriptionState = new OSSubscriptionState(false, null);
        return new Builder();
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer)
    {
        subscriptionObservers.add(observer);
    }

    public static void addPermissionObserver(OSPermissionObserver observer)
    {
        permissionObservers.add(observer);
    }

    public static void setExternalUserId(String externalId)
    {
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState()
    {
        return new OSPermissionSubscriptionState(permissionState, subscriptionState);
    }

    /** Test entry point: the service received a notification (while the app runs). */
    public static void receiveNotification(String title, String body, JSONObject additionalData)
    {
        if (notificationReceivedHandler != null)
        {
            notificationReceivedHandler.notificationReceived(new OSNotification(new OSNotificationPayload(title, body, additionalData)));
        }
    }

    /** Test entry point: the user tapped a notification, or one of its buttons when actionID is not null. */
    public static void openNotification(String title, String body, JSONObject additionalData, String actionID)
    {
        if (notificationOpenedHandler != null)
        {
            OSNotification notification = new OSNotification(new OSNotificationPayload(title, body, additionalData));
            OSNotificationAction.ActionType type = actionID == null ? OSNotificationAction.ActionType.Opened : OSNotificationAction.ActionType.ActionTaken;
            notificationOpenedHandler.notificationOpened(new OSNotificationOpenResult(notification, new OSNotificationAction(type, actionID)));
        }
    }

    /** Test entry point: the device's subscription changed (userId is the player id). */
    public static void changeSubscription(String userId, boolean subscribed)
    {
        OSSubscriptionState from = subscriptionState;
        subscriptionState = new OSSubscriptionState(subscribed, userId);
        for (OSSubscriptionObserver observer : new ArrayList<>(subscriptionObservers))
        {
            observer.onOSSubscriptionChanged(new OSSubscriptionStateChanges(from, subscriptionState));
        }
    }

    /** Test entry point: notifications were turned on or off for the app. */
    public static void changePermission(boolean enabled)
    {
        OSPermissionState from = permissionState;
        permissionState = new OSPermissionState(enabled);
        for (OSPermissionObserver observer : new ArrayList<>(permissionObservers))
        {
            observer.onOSPermissionChanged(new OSPermissionStateChanges(from, permissionState));
        }
    }
}
