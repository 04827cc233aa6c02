// Stand-in for OneSignal 3.x (not served here): only the members this app calls.
package com.onesignal;

public class OSPermissionState
{
    private final boolean enabled;

    OSPermissionState(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean getEnabled()
    {
        return enabled;
    }
}
