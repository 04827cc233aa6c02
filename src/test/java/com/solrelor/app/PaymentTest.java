/*
 * Tests the payment screens that a signed-in member reaches from the launcher's bridge: scanning a
 * merchant or member code, paying with a gallery photo, choosing a wallet and currency, mobile
 * reload, payment history and the member's own QR code. Each test first calls start, which
 * launches the app and signs a member in through UpdateUserCredentials. It then follows the
 * intents the launcher starts by building each target activity from them. Camera and gallery
 * answers are handed back with receiveResult. Outcomes are checked on screen and in PortalServer's
 * JSON data, which holds the wallets, members and recorded payments. main and bridge are shared by
 * the helpers and set only by start, so start must run before next, started or any bridge call.
 */
package com.solrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solrelor.app.activity.barcode.ActivityBarcodeCapture;
import com.solrelor.app.activity.personal.ActivityQRCode;
import com.solrelor.app.activity.shopping.ActivityMobileReload;
import com.solrelor.app.activity.shopping.ActivityPayNow;
import com.solrelor.app.activity.shopping.ActivityScanAndPay;
import com.solrelor.app.activity.shopping.ActivityShoppingList;
import com.solrelor.app.webview.JSInterfaceWebview;
import com.solrelor.stub.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest
{
    /**
     * Launcher screen of the current test; next and started read the intents it started.
     */
    private Activity main;
    private JSInterfaceWebview bridge;

    @Test
    public void scanFromMainScreenOpensPaymentForANumberAndACustomTabForALink() throws Exception
    {
        // The device has Chrome with its Custom Tabs service, and the app holds the camera permission
        TestApp.installChrome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Member 101 is the payer in most tests, and member 103 is the one whose code is scanned
        // below.
        start("101", "alice", "secret1");

        bridge.OpenMerchantQRCodeScannerActivity();
        Intent scan = next(ActivityBarcodeCapture.class);
        // The scanner request asks the capture screen for autofocus through a boolean extra that
        // defaults to false.
        assertTrue(scan.getBooleanExtra("AutoFocus", false));
        // The capture screen is set up from the same intent to show that it starts.
        Robolectric.buildActivity(ActivityBarcodeCapture.class, scan).setup();
        // The camera reads a member's code (ActivityQRCode's user id): the member is paid like a merchant
        shadowOf(main).receiveResult(scan, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode("103")));
        // A numeric code opens the scan-and-pay screen, which fetches the name from the server.
        // waitFor polls until the name is shown.
        ActivityScanAndPay pay = Robolectric.buildActivity(ActivityScanAndPay.class, next(ActivityScanAndPay.class)).setup().get();
        TestApp.waitFor(() -> text(pay, R.id.TextViewMerchantName).equals("Carol Wong"));

        bridge.OpenMerchantQRCodeScannerActivity();
        shadowOf(main).receiveResult(next(ActivityBarcodeCapture.class), CommonStatusCodes.SUCCESS,
                new Intent().putExtra("Barcode", barcode("https://shop.example/promo.php")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A web-link code first opens a confirm dialog. After its positive button is clicked, a
        // Custom Tabs VIEW intent for the scanned link is started.
        Intent tab = started();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://shop.example/promo.php", tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        // The member's id and password go to the portal alone
        assertFalse(tab.getBundleExtra(Browser.EXTRA_HEADERS).containsKey("smartcvpassword"));
    }

    @Test
    public void payMerchantFromThePageWithAGalleryPhoto() throws Exception
    {
        start("101", "alice", "secret1");
        // The balance is read from the server data before paying, so both the shown balance and
        // the balance after paying can be derived from it.
        double balance = balance("101");
        bridge.PayMerchantShopping("102");
        ActivityController<ActivityPayNow> controller = Robolectric.buildActivity(ActivityPayNow.class, next(ActivityPayNow.class)).setup();
        Activity pay = controller.get();
        // The balance is formatted with the pattern #,###,###.##; for example, 1234.5 shows as
        // "MYR 1,234.5" and 87 as "MYR 87".
        TestApp.waitFor(() -> text(pay, R.id.TextViewMerchantName).equals("Bob's Mart")
                && text(pay, R.id.TextViewPaymentModeBalance).equals("MYR " + new DecimalFormat("#,###,###.##").format(balance)));
        assertEquals("E-Wallet", text(pay, R.id.TextViewPaymentModeName));
        pay.findViewById(R.id.ButtonPayMerchant).performClick();
        // An empty total is refused with this status text.
        assertEquals("Invalid total to pay.", text(pay, R.id.TextViewPaymentStatus));

        ((EditText) pay.findViewById(R.id.EditTextTotalPayment)).setText("12.5");
        // The gallery returns a photo, and the preview view becomes visible.
        gallery(controller, true);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.DraweePaymentPicture).getVisibility());

        pay.findViewById(R.id.ButtonPayMerchant).performClick();
        TestApp.waitFor(() -> text(pay, R.id.TextViewPaymentStatus).equals(pay.getString(R.string.activity_payment_message_success)));
        // The newest payments row records the merchant id, the amount and an image URL naming this
        // payment's ShoppingId.
        JSONObject row = lastPayment();
        assertEquals(102, row.getInt("MerchantId"));
        assertEquals(12.5, row.getDouble("TotalPaid"), 0);
        assertTrue(row.getString("ImageUrl").contains("ShoppingId=" + row.getInt("ShoppingId")));
        // The wallet drops by exactly the amount paid; for example, 100 becomes 87.5. The
        // tolerance of 0.001 absorbs floating-point error.
        assertEquals(balance - 12.5, balance("101"), 0.001);

        // A code that the server refuses (HTTP 400), then another merchant, on the screen that had a photo
        scan(controller, "103|1");
        // scan waits for the scan button to be enabled again, so this second code only goes in
        // once the refused one has been handled. The new merchant then hides the earlier photo's
        // preview.
        scan(controller, "103");
        TestApp.waitFor(() -> text(pay, R.id.TextViewMerchantName).equals("Carol Wong"));
        assertEquals(View.GONE, pay.findViewById(R.id.DraweePaymentPicture).getVisibility());
    }

    @Test
    public void walletAndCurrencyChosenBeforeAreShownAndCharged() throws Exception
    {
        start("101", "alice", "secret1");
        bridge.PayMerchantShopping("102");
        Activity first = Robolectric.buildActivity(ActivityPayNow.class, next(ActivityPayNow.class)).setup().get();
        TestApp.waitFor(() -> !text(first, R.id.TextViewPaymentModeBalance).isEmpty());
        // Wallet and currency are chosen from each button's dropdown on a first payment screen.
        pick(first, R.id.ButtonPaymentMode, "Bonus Point");
        pick(first, R.id.ButtonPaymentCurrency, "US Dollar");

        // A second screen for the same merchant is expected to open with those earlier choices.
        bridge.PayMerchantShopping("102");
        Activity pay = Robolectric.buildActivity(ActivityPayNow.class, next(ActivityPayNow.class)).setup().get();
        TestApp.waitFor(() -> text(pay, R.id.TextViewMerchantName).equals("Bob's Mart") && !text(pay, R.id.TextViewPaymentModeBalance).isEmpty());
        assertEquals("Bonus Point", text(pay, R.id.TextViewPaymentModeName));
        // The header shows a zero balance with no decimals, while the refusal message below uses
        // two decimals.
        assertEquals("USD 0", text(pay, R.id.TextViewPaymentModeBalance));
        ((EditText) pay.findViewById(R.id.EditTextTotalPayment)).setText("1");
        // Paying 1 from a zero balance is refused; payAndWait returns once the button is usable
        // again.
        payAndWait(pay);
        assertEquals("Insufficient balance in Bonus Point (USD 0.00).", text(pay, R.id.TextViewPaymentStatus));
    }

    @Test
    public void scannedCodeThatIsNeitherALinkNorANumberOpensInAnotherApp()
    {
        start("101", "alice", "secret1");
        bridge.OpenMerchantQRCodeScannerActivity();
        shadowOf(main).receiveResult(next(ActivityBarcodeCapture.class), CommonStatusCodes.SUCCESS,
                new Intent().putExtra("Barcode", barcode("mailto:shop@mail.example")));
        // A code that is neither a number nor a web link is started as a plain VIEW intent for its
        // text.
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:shop@mail.example", view.getDataString());
    }

    @Test
    public void mobileReloadAsksForTheBillNumberAndIsRecordedAsReload() throws Exception
    {
        start("101", "alice", "secret1");
        bridge.OpenMobileReloadActivity("102");
        // The screen is created, started and resumed but not made visible, so the gallery can be
        // answered before its data arrives. controller.visible() follows later.
        ActivityController<ActivityMobileReload> controller = Robolectric.buildActivity(ActivityMobileReload.class, next(ActivityMobileReload.class)).create().start().resume();
        Activity reload = controller.get();
        // The reload screen hides the merchant-barcode section.
        assertEquals(View.GONE, reload.findViewById(R.id.LayoutMerchantBarcode).getVisibility());
        // The gallery, opened at once before the balance has come, is cancelled: no error, and the server's currency is charged
        int dialogs = ShadowDialog.getShownDialogs().size();
        gallery(controller, false);
        // The dialog count is the same before and after, which shows that the cancelled pick
        // opened no dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        controller.visible();
        TestApp.waitFor(() -> text(reload, R.id.TextViewMerchantName).equals("Bob's Mart") && !text(reload, R.id.TextViewPaymentModeBalance).isEmpty());

        ((EditText) reload.findViewById(R.id.EditTextTotalPayment)).setText("10");
        reload.findViewById(R.id.ButtonPayMerchant).performClick();
        // A reload without a bill number is refused before anything is paid.
        assertEquals(reload.getString(R.string.activity_payment_message_required_billnumber), text(reload, R.id.TextViewPaymentStatus));
        ((EditText) reload.findViewById(R.id.EditTextBillNumber)).setText("0123456789");
        reload.findViewById(R.id.ButtonPayMerchant).performClick();
        TestApp.waitFor(() -> text(reload, R.id.TextViewPaymentStatus).equals(reload.getString(R.string.activity_payment_message_success)));
        // The row is flagged as a reload with 1, and the bill number is stored as text with its
        // leading zero kept.
        assertEquals(1, lastPayment().getInt("IsMobileReload"));
        assertEquals("0123456789", lastPayment().getString("BillNumber"));
    }

    @Test
    public void paymentHistoryListsTheMembersPayments() throws Exception
    {
        start("101", "alice", "secret1");
        bridge.OpenShoppingListActivity();
        Activity history = Robolectric.buildActivity(ActivityShoppingList.class, next(ActivityShoppingList.class)).setup().get();
        ListView list = history.findViewById(R.id.ListViewShopping);
        int count = 0;
        // Counts the server payments that belong to user 101, so the list length can be compared
        // with it.
        for (int i = 0; i < PortalServer.data().getJSONArray("payments").length(); i++)
        {
            count += PortalServer.data().getJSONArray("payments").getJSONObject(i).getInt("UserId") == 101 ? 1 : 0;
        }
        // The count is copied into an effectively final local so that the waitFor lambda can
        // capture it.
        int payments = count;
        TestApp.waitFor(() -> list.getAdapter().getCount() == payments);
        // The adapter builds the first row, which is expected to be a payment to the first
        // merchant with its formatted time, description and approval label.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob's Mart", text(row, R.id.TextViewShoppingFeedProfileName));
        assertEquals("3 May 2024, 2:18 PM", text(row, R.id.TextViewShoppingFeedTimestamp));
        assertEquals("Groceries", text(row, R.id.TextViewShoppingFeedDescription));
        assertEquals("Approved", text(row, R.id.TextViewShoppingFeedApprovalDescription));
    }

    @Test
    public void memberQRCodeHoldsTheUserId() throws Exception
    {
        start("103", "carol", "secret3");
        bridge.OpenQRCodeActivity();
        Activity qr = Robolectric.buildActivity(ActivityQRCode.class, next(ActivityQRCode.class)).setup().get();
        assertEquals("103", text(qr, R.id.TextViewQRCodeUserId));
        // The drawn code is read back with ZXing from its ARGB pixels, so the test checks what is
        // encoded, not only the label.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.ImageViewQRCode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertEquals("103", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
    }

    @Test
    public void unknownMerchantAndTooLittleBalanceAreRefused() throws Exception
    {
        start("103", "carol", "secret3");
        // The payment count is taken first, to show at the end that neither refusal records a
        // payment.
        int payments = PortalServer.data().getJSONArray("payments").length();
        bridge.OpenPaymentActivity();
        // Not made visible yet, so that the photo can be attached before the screen's data has
        // arrived.
        ActivityController<ActivityScanAndPay> controller = Robolectric.buildActivity(ActivityScanAndPay.class, next(ActivityScanAndPay.class)).create().start().resume();
        Activity pay = controller.get();
        ((EditText) pay.findViewById(R.id.EditTextTotalPayment)).setText("100");
        // A photo attached at once, before the balance has come
        gallery(controller, true);
        controller.visible();

        // An unknown merchant id is refused, and the message is still there after a pay attempt.
        scan(controller, "999");
        TestApp.waitFor(() -> text(pay, R.id.TextViewPaymentStatus).equals("Merchant 999 not found."));
        payAndWait(pay);
        assertEquals("Merchant 999 not found.", text(pay, R.id.TextViewPaymentStatus));

        // As in the gallery test, this form is refused by the server; the plain id that follows is
        // then accepted.
        scan(controller, "102|1");
        scan(controller, "102");
        TestApp.waitFor(() -> text(pay, R.id.TextViewMerchantName).equals("Bob's Mart"));
        payAndWait(pay);
        // This member holds 5.00, which is less than the 100 entered, so nothing is charged.
        assertEquals("Insufficient balance in E-Wallet (MYR 5.00).", text(pay, R.id.TextViewPaymentStatus));
        assertEquals(payments, PortalServer.data().getJSONArray("payments").length());
    }

    // The launcher with a member signed in by the page
    private void start(String userId, String username, String password)
    {
        main = TestApp.launch();
        bridge = TestApp.bridge(main, R.id.ActivityUtamaWebView);
        bridge.UpdateUserCredentials(userId, username, password, true);
        // Idling stores the credentials before the test makes its next bridge call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Like started, but also asserts that the intent names the given class, then returns it so the
     * activity can be built from it.
     */
    private Intent next(Class<? extends Activity> type)
    {
        Intent intent = started();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // What the launcher started, past the permission screen that it may open at any time
    private Intent started()
    {
        // Queued work may start activities, so the looper runs before the started list is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Skips intents whose component class is in that library's package. An intent with no
        // component, such as the VIEW for a link, is returned as it is.
        while (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.karumi.dexter"))
        {
            intent = shadowOf(main).getNextStartedActivity();
        }
        return intent;
    }

    // The payment screen's scan button, once enabled, answered by the camera as ActivityBarcodeCapture would
    private static void scan(ActivityController<? extends Activity> controller, String value)
    {
        TestApp.waitFor(() -> controller.get().findViewById(R.id.ButtonGetMerchantBarcode).isEnabled());
        controller.get().findViewById(R.id.ButtonGetMerchantBarcode).performClick();
        Intent scan = shadowOf(controller.get()).getNextStartedActivity();
        // Pausing before receiveResult and resuming after it follows Android's real order: the
        // screen is paused while the camera is in front, and the result arrives before onResume.
        controller.pause();
        shadowOf(controller.get()).receiveResult(scan, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode(value)));
        controller.resume();
    }

    // The payment screen's gallery button, answered by the gallery with a photo or cancelled
    private static void gallery(ActivityController<? extends Activity> controller, boolean picked) throws Exception
    {
        Activity pay = controller.get();
        // The storage permission is granted so that the gallery button starts the picker rather
        // than asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pay.findViewById(R.id.ImageTakeGalleryPicture).performClick();
        Intent pick = shadowOf(pay).getNextStartedActivity();
        // A real 600x400 PNG is written to the cache folder so the screen can decode it. When
        // picked is false, the file is written but not returned.
        File photo = new File(pay.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause();
        // A cancelled pick returns RESULT_CANCELED with no data intent.
        shadowOf(pay).receiveResult(pick, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked ? new Intent().setData(Uri.fromFile(photo)) : null);
        controller.resume();
    }

    // The row of the button's dropdown that shows the name
    private static void pick(Activity pay, int button, String name)
    {
        pay.findViewById(button).performClick();
        // The dropdown is a popup window whose content is a ListView. Each row is built from the
        // adapter and matched on its text, and if no row matches, nothing is clicked.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row).getText().toString().equals(name))
            {
                // The item id passed is the position, the same value as i.
                list.performItemClick(row, i, i);
                return;
            }
        }
    }

    private static void payAndWait(Activity pay)
    {
        pay.findViewById(R.id.ButtonPayMerchant).performClick();
        // Returns once the pay button is enabled again, which is taken as the end of the request.
        TestApp.waitFor(() -> pay.findViewById(R.id.ButtonPayMerchant).isEnabled());
    }

    private static Barcode barcode(String value)
    {
        Barcode barcode = new Barcode();
        // The format is QR_CODE, and the raw and display values both carry the same text.
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = value;
        barcode.displayValue = value;
        return barcode;
    }

    private static String text(Object parent, int id)
    {
        // Accepts either an activity or a view, so the same helper also reads list rows.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static double balance(String userId) throws Exception
    {
        // Reads wallets, then the user id, then MYR, then the entry "1" from the stub's data.
        return PortalServer.data().getJSONObject("wallets").getJSONObject(userId).getJSONObject("MYR").getDouble("1");
    }

    private static JSONObject lastPayment() throws Exception
    {
        JSONArray payments = PortalServer.data().getJSONArray("payments");
        // Newest row, appended last. With no payments the index is -1 and getJSONObject throws.
        return payments.getJSONObject(payments.length() - 1);
    }
}
