// Stand-in for OneSignal 3.x (not served here): only the members this app calls.
package com.onesignal;

public interface OSSubscriptionObserver
{
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
