// Stand-in for OneSignal 3.x (not served here): only the members this app calls.
package com.onesignal;

public class OSSubscriptionState
{
    private final boolean subscribed;
    private final String userId;

    OSSubscriptionState(boolean subscribed, String userId)
    {
        this.subscribed = subscribed;
        this.userId = userId;
    }

    public boolean getSubscribed()
    {
        return subscribed;
    }

    /** The user has not opted out inside the app: this stand-in has no opt-out. */
    public boolean getUserSubscriptionSetting()
    {
        return true;
    }

    public String getUserId()
    {
        return userId;
    }
}
