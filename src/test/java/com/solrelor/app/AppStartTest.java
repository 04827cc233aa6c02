package com.solrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;
import com.solrelor.app.activity.ActivityUtama;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launcherLoadsPortalAndBuildsDrawerFromServer()
    {
        Activity activity = TestApp.launch();
        assertEquals(ActivityUtama.class, activity.getClass());

        WebView webView = activity.findViewById(R.id.ActivityUtamaWebView);
        assertEquals(AppConfig.URL_HOMEPAGE + "?init=1", shadowOf(webView).getLastLoadedUrl());

        Menu menu = ((NavigationView) activity.findViewById(R.id.ActivityUtamaNavigationView)).getMenu();
        TestApp.waitFor(() -> menu.findItem(11) != null);
        assertEquals(activity.getString(R.string.nav_title_home), menu.findItem(11).getTitle().toString());
        assertNotNull(menu.findItem(21));
        assertNull(menu.findItem(R.id.nav_profile));
    }
}
