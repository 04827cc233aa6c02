package com.solrelor.app.components;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrelor.app.R;

public class SessionManager
{
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";

    private SharedPreferences pref;

    public SessionManager(Context context)
    {
        pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn)
    {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
        editor.commit();
    }

    public boolean isLoggedIn()
    {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }
}
