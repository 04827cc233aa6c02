// Stand-in for OneSignal 3.x (not served here): only the members this app calls.
package com.onesignal;

public class OSPermissionStateChanges
{
    private final OSPermissionState from;
    private final OSPermissionState to;

    OSPermissionStateChanges(OSPermissionState from, OSPermissionState to)
    {
        this.from = from;
        this.to = to;
    }

    public OSPermissionState getFrom()
    {
        return from;
    }

    public OSPermissionState getTo()
    {
        return to;
    }
}
