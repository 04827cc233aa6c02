package com.solrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solrelor.app.activity.anypay.ActivityAnypay;
import com.solrelor.app.activity.shopping.ActivityImpay;
import com.solrelor.app.webview.JSInterfaceWebview;
import com.solrelor.stub.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AnypayTest
{
    private final Activity main = TestApp.launch();
    private final JSInterfaceWebview bridge = TestApp.bridge(main, R.id.ActivityUtamaWebView);

    // The page hands the member's credentials to the app
    private void signIn(String id, String username, String password)
    {
        bridge.UpdateUserCredentials(id, username, password, !id.equals("0"));
        TestApp.waitFor(() -> true);
    }

    private Activity openAnypay()
    {
        signIn("101", "alice", "secret1");
        bridge.OpenAnypayActivity();
        Activity anypay = Robolectric.buildActivity(ActivityAnypay.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup categories = anypay.findViewById(R.id.LinearLayoutAnypayCategories);
        TestApp.waitFor(() -> categories.getChildCount() == 2);
        return anypay;
    }

    // Picks the category's first operator, a package and a wallet, types the reference and confirms; returns the message shown
    private static String pay(Activity anypay, int category, int pkg, String wallet, String reference)
    {
        ((ViewGroup) anypay.findViewById(R.id.LinearLayoutAnypayCategories)).getChildAt(category).performClick();
        RecyclerView operators = anypay.findViewById(R.id.RecyclerViewOperators);
        TestApp.waitFor(() -> operators.findViewHolderForAdapterPosition(0) != null);
        operators.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((ViewGroup) anypay.findViewById(R.id.LinearLayoutAnypayBottomPackages)).getChildAt(pkg).performClick();
        ViewGroup wallets = anypay.findViewById(R.id.LinearLayoutAnypayWalletContainer);
        for (int i = 0; i < wallets.getChildCount(); i++)
        {
            if (((Button) wallets.getChildAt(i)).getText().toString().startsWith(wallet))
            {
                wallets.getChildAt(i).performClick();
            }
        }
        ((EditText) anypay.findViewById(R.id.EditTextAnypayReferenceNumber)).setText(reference);
        anypay.findViewById(R.id.ButtonAnypaySubmit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView messages = anypay.findViewById(R.id.TextViewAnypayMessages);
        TestApp.waitFor(() -> !messages.getText().toString().equals(anypay.getString(R.string.message_please_wait)));
        return messages.getText().toString();
    }

    private static double balance(String currency, String method) throws Exception
    {
        return PortalServer.data().getJSONObject("wallets").getJSONObject("101").getJSONObject(currency).getDouble(method);
    }

    @Test
    public void reloadIsPaidFromTheChosenWallet() throws Exception
    {
        Activity anypay = openAnypay();
        double before = balance("MYR", "1");
        // Reload One's first package, 5.5, is shown as "6"
        assertEquals("Paid MYR 5.50 to Reload One for 0123456789.", pay(anypay, 0, 0, "E-Wallet MYR", "0123456789"));
        assertEquals(View.VISIBLE, anypay.findViewById(R.id.ButtonAnypaySuccess).getVisibility());
        assertEquals(before - 5.5, balance("MYR", "1"), 0.001);
    }

    @Test
    public void paymentTheWalletCannotCoverFails() throws Exception
    {
        Activity anypay = openAnypay();
        double before = balance("MYR", "2");
        // Power Bill's 1000 package is shown as "1,000"
        String message = pay(anypay, 1, 2, "Bonus Point MYR", "BILL-77");
        assertTrue(message, message.startsWith("Insufficient balance in Bonus Point"));
        assertEquals(View.VISIBLE, anypay.findViewById(R.id.ButtonAnypayFailed).getVisibility());
        assertEquals(before, balance("MYR", "2"), 0.001);
    }

    private TextView openImpay()
    {
        bridge.OpenActivity(ActivityImpay.class.getName());
        return Robolectric.buildActivity(ActivityImpay.class, shadowOf(main).getNextStartedActivity()).setup().get().findViewById(R.id.txtMessages);
    }

    @Test
    public void impayShowsTheServersRefusal()
    {
        // Signed out, the server refuses
        signIn("0", "", "");
        TextView refused = openImpay();
        TestApp.waitFor(() -> refused.getText().length() > 0);
        assertEquals("Unknown member or request code.", refused.getText().toString());
    }
}
