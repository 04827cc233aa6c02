package com.solrelor.app;

import static org.robolectric.Shadows.shadowOf;

/**
 * MyApplication on this device, which has no Google Play services: its advertising-ID service can't be bound
 * (Robolectric would bind it and never connect, leaving the Facebook SDK's threads waiting).
 */
public class DeviceApplication extends MyApplication
{
    @Override
    public void onCreate()
    {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
