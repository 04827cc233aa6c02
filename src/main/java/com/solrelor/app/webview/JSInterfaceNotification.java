package com.solrelor.app.webview;

import android.content.Context;

/**
 * Bridge installed as "Android" on the notification page. The page calls no method of it yet.
 */
public class JSInterfaceNotification
{
    public JSInterfaceNotification(Context context)
    {
    }
}
