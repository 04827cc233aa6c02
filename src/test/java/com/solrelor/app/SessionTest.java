/*
 * Exercises signing in and out across the launcher's login tab, the older ActivityMain and
 * ActivityLogin screens, and the WebView page bridge. Each test checks the results in three
 * places: the app's shared preferences (read by pref), SessionManager's logged-in flag and the
 * WebView's last loaded URL and headers. Dialogs are read with message and answered with yes,
 * which idles the main looper so the answer's work runs. The phone check also reads the verified
 * number back from the PortalServer data.
 */
package com.solrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.solrelor.app.activity.ActivityMain;
import com.solrelor.app.activity.ActivityUtama;
import com.solrelor.app.activity.personal.ActivityLogin;
import com.solrelor.app.auth.LoginViewModel.AuthenticationState;
import com.solrelor.app.components.SessionManager;
import com.solrelor.app.webview.JSInterfaceWebview;
import com.solrelor.stub.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
    @Test
    public void signInOnLoginTabStoresUserAndShowsHome()
    {
        ActivityUtama activity = (ActivityUtama) TestApp.launch();
        // The page bridge asks for the login tab, as the page itself would; the fragment's views
        // exist only once the main looper has run the change.
        TestApp.bridge(activity, R.id.ActivityUtamaWebView).LoadFragmentLogin();
        TestApp.waitFor(() -> activity.findViewById(R.id.FragmentLoginButtonLogin) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ActivityUtamaTabContainerLogin).getVisibility());

        TestApp.type(activity, R.id.FragmentLoginTextInputEditTextUsername, "alice");
        TestApp.type(activity, R.id.FragmentLoginTextInputEditTextPassword, "secret1");
        activity.findViewById(R.id.FragmentLoginButtonLogin).performClick();
        // The main tab becoming visible marks the end of the asynchronous sign-in.
        TestApp.waitFor(() -> activity.findViewById(R.id.ActivityUtamaTabContainerMain).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, activity.findViewById(R.id.ActivityUtamaTabContainerLogin).getVisibility());
        // The stored id and email are the server's values for alice, since only the username and
        // password were typed.
        assertEquals("101", pref(R.string.key_userid));
        assertEquals("alice", pref(R.string.key_username));
        assertEquals("alice@mail.example", pref(R.string.key_email));
        assertTrue(new SessionManager(activity).isLoggedIn());
        WebView webView = activity.findViewById(R.id.ActivityUtamaWebView);
        // After sign-in the homepage reloads with init=1 and sends the user id 101 in the
        // smartcvuser header.
        assertEquals(AppConfig.URL_HOMEPAGE + "?init=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals("101", shadowOf(webView).getLastAdditionalHttpHeaders().get("smartcvuser"));
    }

    @Test
    public void loginTabShowsFieldErrorAndServerDescription()
    {
        ActivityUtama activity = (ActivityUtama) TestApp.launch();
        // The centre button asks a signed-out member to sign in
        ((ViewGroup) activity.findViewById(R.id.ActivityUtamaSpaceNavigation)).getChildAt(2).performClick();
        TestApp.waitFor(() -> activity.findViewById(R.id.FragmentLoginButtonLogin) != null);

        TestApp.type(activity, R.id.FragmentLoginTextInputEditTextUsername, "alice");
        activity.findViewById(R.id.FragmentLoginButtonLogin).performClick();
        // This is asserted straight after the click with no wait, so the empty-password error is
        // set during the click itself.
        assertEquals(activity.getString(R.string.message_required_password),
                ((EditText) activity.findViewById(R.id.FragmentLoginTextInputEditTextPassword)).getError().toString());

        TestApp.type(activity, R.id.FragmentLoginTextInputEditTextPassword, "wrong");
        activity.findViewById(R.id.FragmentLoginButtonLogin).performClick();
        // The server's refusal comes back asynchronously as a dialog, so the test waits for one to
        // exist before message() reads it.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Invalid username or password.", message());
        assertFalse(new SessionManager(activity).isLoggedIn());
    }

    @Test
    public void olderScreenAsksForLoginAndSignsIn()
    {
        Activity utama = TestApp.launch();
        // The older main screen is opened by passing its class name to the bridge, and is then
        // built from the launcher's recorded intent.
        TestApp.bridge(utama, R.id.ActivityUtamaWebView).OpenActivity(ActivityMain.class.getName());
        Activity main = Robolectric.buildActivity(ActivityMain.class, shadowOf(utama).getNextStartedActivity()).setup().get();

        // A signed-out member picks Profile: "Login?" and Yes open the sign-in screen
        ((NavigationView) main.findViewById(R.id.NavigationViewMain)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.dialog_label_signin_continue), message());
        yes();
        // Confirming the prompt starts the login screen from ActivityMain, not from the launcher.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), intent.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
        TestApp.type(login, R.id.TextInputEditTextUsername, "bob");
        TestApp.type(login, R.id.ActivityLoginTextInputEditTextPassword, "secret2");
        login.findViewById(R.id.ButtonLogin).performClick();
        // A successful login closes the screen and returns to ActivityMain, and both steps are
        // recorded on the login activity.
        TestApp.waitFor(login::isFinishing);
        assertEquals(ActivityMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("102", pref(R.string.key_userid));
        // The password typed on this screen is kept under key_password along with bob's id 102.
        assertEquals("secret2", pref(R.string.key_password));
        assertTrue(new SessionManager(login).isLoggedIn());
    }

    @Test
    public void pageReadsAndWritesTheSession()
    {
        ActivityUtama activity = (ActivityUtama) TestApp.launch();
        JSInterfaceWebview page = TestApp.bridge(activity, R.id.ActivityUtamaWebView);

        // The page can set credentials directly; IsLoggedIn may turn true only after the main
        // looper runs, hence the wait.
        page.UpdateUserCredentials("102", "bob", "secret2", true);
        TestApp.waitFor(page::IsLoggedIn);
        assertEquals("102", page.GetUserId());
        assertEquals("bob", page.GetUsername());
        assertEquals("secret2", page.GetPassword());

        // Turning the state off through the bridge also moves the launcher's loginViewModel to
        // UNAUTHENTICATED.
        page.UpdateAuthenticationState(false);
        TestApp.waitFor(() -> !page.IsLoggedIn());
        assertEquals(AuthenticationState.UNAUTHENTICATED, activity.loginViewModel.authenticationState.getValue());

        // UpdateUserStatus replaces the stored user and sets the view model to AUTHENTICATED in
        // one call.
        page.UpdateUserStatus("103", "carol", "secret3", true);
        TestApp.waitFor(page::IsLoggedIn);
        assertEquals(AuthenticationState.AUTHENTICATED, activity.loginViewModel.authenticationState.getValue());
        assertEquals("103", page.GetUserId());
        assertEquals("carol", page.GetUsername());
    }

    @Test
    public void signOutFromMenuAndPage()
    {
        // The preferences and session flag are written before launch, so the launcher starts
        // signed in and shows the logout item.
        TestApp.signedInEarlier("101", "alice", "secret1");
        ActivityUtama activity = (ActivityUtama) TestApp.launch();
        JSInterfaceWebview page = TestApp.bridge(activity, R.id.ActivityUtamaWebView);
        WebView webView = activity.findViewById(R.id.ActivityUtamaWebView);
        Menu menu = ((Toolbar) activity.findViewById(R.id.ActivityUtamaToolbar)).getMenu();
        TestApp.waitFor(() -> menu.findItem(R.id.main_action_logout) != null && menu.findItem(R.id.main_action_logout).isVisible());

        // Each sign-out below starts from a fresh sign-in and takes a different path: the toolbar
        // item with its confirmation, the page's confirmation dialog and a silent logout.
        menu.performIdentifierAction(R.id.main_action_logout, 0);
        yes();
        TestApp.waitFor(() -> !page.IsLoggedIn());
        // Signing out loads the server's logout page in the WebView, resets the user id to "0" and
        // hides the logout item.
        assertEquals("https://portal.example/app/logoutfromapp.php", shadowOf(webView).getLastLoadedUrl());
        assertEquals("0", page.GetUserId());
        assertFalse(menu.findItem(R.id.main_action_logout).isVisible());

        page.UpdateUserCredentials("101", "alice", "secret1", true);
        TestApp.waitFor(page::IsLoggedIn);
        page.ShowLogoutConfirmDialog();
        yes();
        TestApp.waitFor(() -> !page.IsLoggedIn());
        assertEquals("0", page.GetUserId());

        page.UpdateUserCredentials("101", "alice", "secret1", true);
        TestApp.waitFor(page::IsLoggedIn);
        // SilentLogout shows no dialog, so no yes() is needed; afterwards the stored username
        // reads as an empty string.
        page.SilentLogout();
        TestApp.waitFor(() -> !page.IsLoggedIn());
        assertEquals("", page.GetUsername());
    }

    @Test
    public void phoneCheckRecordsTypedNumber() throws Exception
    {
        TestApp.signedInEarlier("101", "alice", "secret1");
        ActivityUtama activity = (ActivityUtama) TestApp.launch();
        // The second argument is passed as null; the third is the page to return to when the check
        // is done.
        TestApp.bridge(activity, R.id.ActivityUtamaWebView).LoadFragmentOTP("101", null, "https://portal.example/app/profile.php");
        TestApp.waitFor(() -> activity.findViewById(R.id.OtpFragmentButtonSendOTPCode) != null);

        TestApp.type(activity, R.id.OtpFragmentTextInputEditTextPhoneNumber, "0123000111");
        activity.findViewById(R.id.OtpFragmentButtonSendOTPCode).performClick();
        // idle() runs only tasks already due, while idleFor moves the main looper's clock four
        // seconds forward so delayed steps run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.OtpFragmentLayoutVerificationCode).getVisibility());

        TestApp.type(activity, R.id.OtpFragmentTextInputEditTextVerificationCode, "123456");
        activity.findViewById(R.id.OtpFragmentButtonVerifyOTPCode).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TextView status = activity.findViewById(R.id.OtpFragmentTextMessageVerificationCode);
        TestApp.waitFor(() -> status.getText().length() > 0);
        assertEquals(activity.getString(R.string.text_OTP_Code_Verified), status.getText().toString());
        // The number typed in the form is recorded on the first server member, alice, as
        // verified_phone.
        assertEquals("0123000111", PortalServer.data().getJSONArray("members").getJSONObject(0).getString("verified_phone"));

        // Done returns to the main tab, loads the return page and sends the verified number in the
        // smartcvphonenumber header.
        activity.findViewById(R.id.OtpFragmentButtonDone).performClick();
        WebView webView = activity.findViewById(R.id.ActivityUtamaWebView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ActivityUtamaTabContainerMain).getVisibility());
        assertEquals("https://portal.example/app/profile.php", shadowOf(webView).getLastLoadedUrl());
        assertEquals("0123000111", shadowOf(webView).getLastAdditionalHttpHeaders().get("smartcvphonenumber"));
    }

    /**
     * Clicks the positive button of the newest dialog, which must be an AlertDialog or the cast
     * fails; the idle runs the work the click posts.
     */
    private static void yes()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message()
    {
        // Callers first wait for a dialog to exist, because with none, getLatestDialog gives
        // nothing to read.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String pref(int key)
    {
        // Reads the same preferences file and keys the app takes from its resources; a key that
        // was never written returns null.
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(context.getString(key), null);
    }
}
