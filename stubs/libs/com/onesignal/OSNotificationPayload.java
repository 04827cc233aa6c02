// Stand-in for OneSignal 3.x (not served here): only the members this app calls.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload
{
    public String title;
    public String body;
    public JSONObject additionalData;

    OSNotificationPayload(String title, String body, JSONObject additionalData)
    {
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }
}
