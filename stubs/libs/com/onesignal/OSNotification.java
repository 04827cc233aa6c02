// Stand-in for OneSignal 3.x (not served here): only the members this app calls.
package com.onesignal;

public class OSNotification
{
    public OSNotificationPayload payload;

    OSNotification(OSNotificationPayload payload)
    {
        this.payload = payload;
    }
}
