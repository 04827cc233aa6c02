package com.solrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.hbb20.CountryCodePicker;
import com.solrelor.app.activity.personal.ActivityActivateCard;
import com.solrelor.app.activity.personal.ActivityRegisterMember;
import com.solrelor.app.activity.personal.ActivityRegisterMemberSummary;
import com.solrelor.stub.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
    // The signed-in launcher's drawer item (an internal link from the server's menu) and the screen it starts
    private static <T extends Activity> T openFromDrawer(int item, Class<T> screen)
    {
        // Signing in as member 101 through the page bridge is what makes the server's menu
        // entries, and so the drawer items, available.
        Activity activity = TestApp.launch();
        TestApp.bridge(activity, R.id.ActivityUtamaWebView).UpdateUserStatus("101", "alice", "secret1", true);
        Menu menu = ((NavigationView) activity.findViewById(R.id.ActivityUtamaNavigationView)).getMenu();
        // The item may not exist yet when the sign-in call returns, so waitFor idles the main
        // looper until findItem stops returning null, failing after ten seconds.
        TestApp.waitFor(() -> menu.findItem(item) != null);
        menu.performIdentifierAction(item, 0);
        // Robolectric records a started activity instead of running it, so the recorded intent is
        // checked and then built by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Only the username varies, so one helper serves both the accepted and the refused
     * registration; the submit click comes last, after every field is set.
     */
    private static void fillRegistration(Activity form, String username)
    {
        TestApp.type(form, R.id.EditTextRegisterUsername, username);
        TestApp.type(form, R.id.EditTextRegisterPassword, "secret4");
        TestApp.type(form, R.id.EditTextRegisterFullname, "Dave Ng");
        TestApp.type(form, R.id.EditTextRegisterEmail, "dave@mail.example");
        ((CountryCodePicker) form.findViewById(R.id.CountryCodePickerRegisterMember)).setCountryForNameCode("SG");
        // The country is set before the phone number, and the summary later shows it as "Singapore
        // (SG)".
        TestApp.type(form, R.id.EditTextRegisterPhone, "91234567");
        TestApp.type(form, R.id.EditTextRegisterIntroducer, "alice");
        form.findViewById(R.id.ButtonRegisterMember).performClick();
    }

    @Test
    public void registersMemberAndShowsSummary() throws Exception
    {
        ActivityRegisterMember form = openFromDrawer(14, ActivityRegisterMember.class);
        fillRegistration(form, "dave");
        // The form finishing is the sign that the server accepted the member; its next started
        // intent carries the data to the summary.
        TestApp.waitFor(form::isFinishing);

        Activity summary = Robolectric.buildActivity(ActivityRegisterMemberSummary.class, shadowOf(form).getNextStartedActivity()).setup().get();
        // The summary fills its fields after setup returns, so an empty username means it is not
        // ready yet.
        TestApp.waitFor(() -> !TestApp.text(summary, R.id.Username).isEmpty());
        assertEquals("dave", TestApp.text(summary, R.id.Username));
        assertEquals("Dave Ng", TestApp.text(summary, R.id.Fullname));
        assertEquals("dave@mail.example", TestApp.text(summary, R.id.EmailAddress));
        assertEquals("91234567", TestApp.text(summary, R.id.PhoneNumber));
        assertEquals("Singapore (SG)", TestApp.text(summary, R.id.TextViewCountryCode));
        // The summary shows the country as text, and its picker stays hidden.
        assertFalse(summary.findViewById(R.id.CountryCodePickerRegister).isShown());
        assertEquals("alice", TestApp.text(summary, R.id.SponsorID));
        JSONArray members = PortalServer.data().getJSONArray("members");
        // The new member is expected as the last entry of the server's members array.
        assertEquals("dave", members.getJSONObject(members.length() - 1).getString("username"));
    }

    @Test
    public void takenUsernameIsRefused()
    {
        Activity activity = TestApp.launch();
        // Unlike openFromDrawer, this reaches the form without signing in, by passing the screen's
        // class name to the bridge.
        TestApp.bridge(activity, R.id.ActivityUtamaWebView).OpenActivity(ActivityRegisterMember.class.getName());
        Activity form = Robolectric.buildActivity(ActivityRegisterMember.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        fillRegistration(form, "bob");
        // "bob" already exists on the server, so the form stays open and shows the refusal; a
        // different text never satisfies the wait, and the test times out.
        TestApp.waitFor(() -> TestApp.text(form, R.id.TextViewRegisterMemberMessage).equals("Username bob is already taken."));
    }

    @Test
    public void activatesCard() throws Exception
    {
        ActivityActivateCard screen = openFromDrawer(13, ActivityActivateCard.class);
        TestApp.type(screen, R.id.EditTextCardNumber, "6001000000000001");
        screen.findViewById(R.id.ButtonActivateCard).performClick();
        TestApp.waitFor(() -> TestApp.text(screen, R.id.TextViewActivateCardMessage).equals("Card 6001000000000001 has been activated."));
        // The first card is now active and tied to member 101, the user signed in by
        // openFromDrawer.
        JSONObject card = PortalServer.data().getJSONArray("cards").getJSONObject(0);
        assertTrue(card.getBoolean("active"));
        assertEquals(101, card.getInt("member"));
    }
}
