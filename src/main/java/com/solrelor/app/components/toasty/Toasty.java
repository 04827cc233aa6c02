package com.solrelor.app.components.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty
{
    public static Toast error(Context context, CharSequence message)
    {
        return Toast.makeText(context, (message == null) ? "" : message, Toast.LENGTH_LONG);
    }

    public static Toast success(Context context, CharSequence message)
    {
        return Toast.makeText(context, (message == null) ? "" : message, Toast.LENGTH_SHORT);
    }
}
