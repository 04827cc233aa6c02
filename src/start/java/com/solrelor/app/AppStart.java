package com.solrelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here: `mvn -q test -Dtest=AppStart` starts the server stand-in, then under Robolectric creates
 * MyApplication and the manifest's launcher activity, prints what the screen shows and saves target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Activity activity = TestApp.launch();
        Menu menu = ((NavigationView) activity.findViewById(R.id.ActivityUtamaNavigationView)).getMenu();
        TestApp.waitFor(() -> menu.findItem(R.id.nav_home) == null);

        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Texts:");
        PrintTexts(activity.getWindow().getDecorView());
        System.out.println("Drawer menu:");
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  " + menu.getItem(i).getTitle());
        }
        WebView webView = activity.findViewById(R.id.ActivityUtamaWebView);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/app-start.png");
    }

    private static void PrintTexts(View view)
    {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PrintTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
