// Stand-in for OneSignal 3.x (not served here): only the members this app calls.
package com.onesignal;

public class OSSubscriptionStateChanges
{
    private final OSSubscriptionState from;
    private final OSSubscriptionState to;

    OSSubscriptionStateChanges(OSSubscriptionState from, OSSubscriptionState to)
    {
        this.from = from;
        this.to = to;
    }

    public OSSubscriptionState getFrom()
    {
        return from;
    }

    public OSSubscriptionState getTo()
    {
        return to;
    }
}
