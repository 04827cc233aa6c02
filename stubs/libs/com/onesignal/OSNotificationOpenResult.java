// Stand-in for OneSignal 3.x (not served here): only the members this app calls.
package com.onesignal;

public class OSNotificationOpenResult
{
    public OSNotification notification;
    public OSNotificationAction action;

    OSNotificationOpenResult(OSNotification notification, OSNotificationAction action)
    {
        this.notification = notification;
        this.action = action;
    }
}
