package com.solrelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.support.customtabs.ICustomTabsService;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;

import com.facebook.FacebookSdk;
import com.solrelor.app.components.SessionManager;
import com.solrelor.app.webview.JSInterfaceWebview;
import com.solrelor.stub.PortalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/** Starts the app as its manifest does, against the server stand-in, and waits for its background work. */
public class TestApp
{
    public static Activity launch()
    {
        PortalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // A device's package carries its signing certificate
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("308201a2")};
        // The user has allowed what the app asks for, so its permission requests end at once (one left open holds every later one)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            // A device starts each run in a new process and creates the manifest's providers before the app;
            // Robolectric creates none and keeps the Facebook SDK's statics from the test before
            Field initialized = FacebookSdk.class.getDeclaredField("sdkInitialized");
            initialized.setAccessible(true);
            initialized.set(null, false);
            for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(launcher, intent).setup().get();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // What an earlier sign-in left on the device
    public static void signedInEarlier(String userId, String username, String password)
    {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.key_userid), userId).putString(context.getString(R.string.key_username), username)
                .putString(context.getString(R.string.key_password), password).commit();
        new SessionManager(context).setLogin(true);
    }

    // Chrome on the device, with a Custom Tabs service that answers the app's calls
    public static void installChrome()
    {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = AppConfig.GOOGLE_CHROME_PACKAGE_NAME;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        Binder binder = new Binder();
        binder.attachInterface((IInterface) Proxy.newProxyInstance(ICustomTabsService.class.getClassLoader(), new Class<?>[] {ICustomTabsService.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null), ICustomTabsService.class.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(chrome.packageName),
                new ComponentName(chrome.packageName, "CustomTabsService"), binder);
    }

    // The page bridge registered as "Android" in the activity's WebView, which a test calls as the page would
    public static JSInterfaceWebview bridge(Activity activity, int webViewId)
    {
        return (JSInterfaceWebview) shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface("Android");
    }

    public static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
