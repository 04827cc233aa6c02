package com.solrelor.app.service.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotifyMeService extends Service
{
    private final NotifyMeServiceBinder mBinder = new NotifyMeServiceBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
}
