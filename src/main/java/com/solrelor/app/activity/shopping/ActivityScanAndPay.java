/*
 * Runs a pay-a-merchant screen: the user scans a merchant code, the app looks up the merchant and
 * the user's wallet balances over HTTPS, the user enters amount, bill number and description, may
 * attach a picture, and the payment is posted to the server. One SharedPreferences file carries
 * state between steps: scanned barcode, chosen currency and payment mode, form text, picture path
 * and a saved-data flag. onResume reads that flag to choose between restoring the form after a
 * camera or gallery trip and reloading merchant and balances after a scan. The attached picture is
 * kept in the internal file PaymentPicture.png, which submission reads and sends as Base64.
 */
package com.solrelor.app.activity.shopping;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.activity.barcode.ActivityBarcodeCapture;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nothing is put into the instance-state bundle; whatever must outlive a camera or gallery trip is
 * written to the preference file and read back in onResume.
 */
public class ActivityScanAndPay extends AppCompatActivity {

    /**
     * Prefixes every log line of this screen so its messages can be filtered under the app-wide
     * tag.
     */
    private static final String DEBUG_TAG = AppConfig.APP_TAG + "ScanPay";
    private DatabaseReference mDatabase;

    private Context mContext;
    private Button mButtonPayMerchant;
    private Button mButtonPayClose;
    private SimpleDraweeView mDraweeMerchantLogo;
    private SimpleDraweeView mDraweePaymentPicture;
    private Button mButtonGetBarcode;
    private LinearLayout mLayoutMerchantBarcode;
    private LinearLayout mTablePaymentMethods;
    private TextView mTextViewMerchantName;
    private TextView mTextViewPaymentStatus;
    private TextView mTextViewPaymentModeName;
    private TextView mTextViewWalletBalance;
    private TextView mTextViewPictureMessages;
    private EditText mEditTextTotalPayment;
    private EditText mEditTextBillNumber;
    private EditText mEditTextPaymentDescription;
    private AppCompatImageView mImageTakePaymentPicture;
    private AppCompatImageView mImageTakeGalleryPicture;
    private ImageView mImageViewPaymentRotatePicture;
    private ImageView mImageViewPaymentDeletePicture;

    /**
     * These two checkbox states are read only when the scanner is launched and are handed to it as
     * intent extras.
     */
    private CompoundButton mCheckBoxBarcodeUseFlash;
    private CompoundButton mCheckBoxBarcodeAutoFocus;
    /**
     * Request codes split into three groups: this one marks the scanner result, the 100x values
     * route permission answers in onRequestPermissionsResult, and 200/201 mark camera and gallery
     * results in onActivityResult.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    static final int PERMISSION_REQUEST_TAKE_PHOTO = 1001;
    static final int PERMISSION_REQUEST_TAKE_GALLERY_PHOTO = 1002;
    static final int PERMISSION_REQUEST_ROTATE_PHOTO = 1003;

    /**
     * Camera and gallery results share one handling path except that each has its own decode
     * method; a cancelled result for either only sets the saved-data flag.
     */
    private static final int REQUEST_TAKE_PICTURE = 200;
    private static final int REQUEST_SELECT_PICTURE = 201;

    /**
     * Two-level balance table: the outer key is a currency code and the inner key a payment-method
     * code, giving a number, read as getJSONObject(currency).getDouble(method). It starts empty
     * and is replaced by the server's "WalletBalance" object.
     */
    private JSONObject WalletBalanceObject;
    /**
     * Server list of payment methods, each an object with "Code" and "Name"; used to turn a saved
     * method code back into the name shown on screen.
     */
    private JSONArray PaymentMethodsArray;

    /**
     * Each entry is "name::code"; DropdownAdapter splits it into the row text and the row tag. The
     * popup stays null until a balance load succeeds.
     */
    String[] mPopUpWalletsContents;
    PopupWindow mPopupWindowWallets;

    /**
     * Filled the same way from "MyCurrencies" followed by "AllCurrencies", so a code listed in
     * both appears twice.
     */
    String[] mPopUpCurrencyContents;
    PopupWindow mPopupWindowCurrency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);

        Log.d(DEBUG_TAG, "ActivityScanAndPay --> onCreate");

        // Kept so the anonymous listeners below can build dialogs and check permissions without
        // qualifying the outer instance.
        mContext = this;

        mCheckBoxBarcodeAutoFocus = findViewById(R.id.CheckBoxBarcodeAutoFocus);
        mCheckBoxBarcodeUseFlash = findViewById(R.id.CheckBoxBarcodeUseFlash);
        mButtonGetBarcode = findViewById(R.id.ButtonGetMerchantBarcode);
        mLayoutMerchantBarcode = findViewById(R.id.LayoutMerchantBarcode);
        mTablePaymentMethods = findViewById(R.id.TablePaymentMethods);
        mButtonPayMerchant = findViewById(R.id.ButtonPayMerchant);
        mButtonPayClose = findViewById(R.id.ButtonPayClose);
        mTextViewMerchantName = findViewById(R.id.TextViewMerchantName);
        mEditTextTotalPayment = findViewById(R.id.EditTextTotalPayment);
        mEditTextBillNumber = findViewById(R.id.EditTextBillNumber);
        mEditTextPaymentDescription = findViewById(R.id.EditTextPaymentDescription);
        mTextViewWalletBalance = findViewById(R.id.TextViewPaymentModeBalance);
        mTextViewPaymentModeName = findViewById(R.id.TextViewPaymentModeName);
        mTextViewPaymentStatus = findViewById(R.id.TextViewPaymentStatus);
        mImageTakePaymentPicture = findViewById(R.id.ImageTakePaymentPicture);
        mImageTakeGalleryPicture = findViewById(R.id.ImageTakeGalleryPicture);
        mDraweeMerchantLogo = findViewById(R.id.DraweeMerchantLogo);
        mTextViewPictureMessages = findViewById(R.id.TextViewPictureMessages);
        mImageViewPaymentRotatePicture = findViewById(R.id.ImageViewPaymentRotatePicture);
        mImageViewPaymentDeletePicture = findViewById(R.id.ImageViewPaymentDeletePicture);
        mDraweePaymentPicture = findViewById(R.id.DraweePaymentPicture);

        // Every text starts blank; onResume fills them either from preferences (restore path) or
        // from the server responses (fresh path).
        mTextViewMerchantName.setText("");
        mEditTextTotalPayment.setText("");
        mEditTextBillNumber.setText("");
        mEditTextPaymentDescription.setText("");

        mTextViewWalletBalance.setText("");
        mTextViewPaymentModeName.setText("");
        mTextViewPictureMessages.setText("");
        mTextViewPaymentStatus.setText("");

        mButtonPayClose.setVisibility(View.VISIBLE);
        // The barcode area is hidden here and shown again at the end of onCreate, once listeners
        // and data holders exist.
        mLayoutMerchantBarcode.setVisibility(View.GONE);
        mTextViewPictureMessages.setVisibility(View.GONE);
        mTextViewPaymentStatus.setVisibility(View.GONE);
        mImageViewPaymentRotatePicture.setVisibility(View.GONE);
        mImageViewPaymentDeletePicture.setVisibility(View.GONE);

        // Default hidden elements.
        mTablePaymentMethods.setVisibility(View.GONE);

        // ****************************************************
        final Button buttonPopUpWallet = findViewById(R.id.ButtonPaymentMode);
        final Button buttonPopUpCurrency = findViewById(R.id.ButtonPaymentCurrency);
        // add button listener
        buttonPopUpWallet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The popup is built only after GetShoppingWalletBalance succeeds, so tapping
                // before that does nothing. The dropdown is shifted 5 pixels left of the button.
                if(mPopupWindowWallets != null) {
                    mPopupWindowWallets.showAsDropDown(v, -5, 0);
                }
            }
        });
        buttonPopUpCurrency.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mPopupWindowCurrency != null) {
                    mPopupWindowCurrency.showAsDropDown(v, -5, 0);
                }
            }
        });
        // ****************************************************

        mButtonGetBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetMerchantBarcode();
            }
        });
        mButtonPayMerchant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayMerchant();
            }
        });
        mImageTakePaymentPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the camera permission already granted the camera opens at once; otherwise
                // the request is made and TakePhotoFromCamera is reached later through
                // onRequestPermissionsResult with PERMISSION_REQUEST_TAKE_PHOTO.
                int hasCameraPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);

                if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                    TakePhotoFromCamera();
                } else {
                    AskForPermission(Manifest.permission.CAMERA, PERMISSION_REQUEST_TAKE_PHOTO);
                }
            }
        });
        mImageTakeGalleryPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for the gallery: the read permission gates TakePhotoFromGallery,
                // directly or via PERMISSION_REQUEST_TAKE_GALLERY_PHOTO.
                int hasGalleryPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);

                if (hasGalleryPermission == PackageManager.PERMISSION_GRANTED) {
                    TakePhotoFromGallery();
                } else {
                    AskForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_TAKE_GALLERY_PHOTO);
                }
            }
        });
        mImageViewPaymentRotatePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation is gated on the external write permission; a later grant arrives as
                // PERMISSION_REQUEST_ROTATE_PHOTO and runs RotatePhoto.
                int hasRotatePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (hasRotatePermission == PackageManager.PERMISSION_GRANTED) {
                    RotatePhoto();
                } else {
                    AskForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_ROTATE_PHOTO);
                }
            }
        });
        mImageViewPaymentDeletePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation is not cancellable, so it closes only through Yes or No; No
                // leaves the picture untouched.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
                builder.setTitle(mContext.getString(R.string.activity_payment_title));
                builder.setMessage(mContext.getString(R.string.activity_payment_dialog_message_delete_attachment));
                builder.setCancelable(false)
                        .setPositiveButton(mContext.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Yes hides every picture control and clears the drawee so nothing
                                // of the old image stays on screen.
                                mImageViewPaymentRotatePicture.setVisibility(View.GONE);
                                mImageViewPaymentDeletePicture.setVisibility(View.GONE);
                                mTextViewPictureMessages.setVisibility(View.GONE);
                                mTextViewPictureMessages.setText("");
                                mDraweePaymentPicture.setVisibility(View.GONE);
                                mDraweePaymentPicture.setImageURI("");

                                // Both picture keys are cleared so a later ResetPaymentData shows
                                // no picture, and the internal file is deleted so
                                // SubmitPaymentPostRequest finds no file and sends no image.
                                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString(getString(R.string.key_payment_image_path), null);
                                editor.putString(getString(R.string.key_payment_image_data), null);
                                editor.commit();

                                File file = new File(getFilesDir(), "PaymentPicture.png");
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.text_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // Close only finishes the activity; any preference values written so far stay in the file.
        mButtonPayClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A failure to get the database reference is only shown as a toast; the rest of onCreate
        // still runs.
        try {
            //Initializing Database Reference
            mDatabase = FirebaseDatabase.getInstance().getReference();

        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Empty holders let ResetPaymentData and the dropdown listeners run before any server data
        // arrives: loops over an empty array do nothing, and balance lookups on an empty object
        // throw and are caught.
        WalletBalanceObject = new JSONObject();
        PaymentMethodsArray= new JSONArray();

        mLayoutMerchantBarcode.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The barcode and the saved-data flag decide the path: the flag is set by the picture
        // handlers and cleared by a new scan.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        String barcodeValue = sharedPref.getString(getString(R.string.key_barcode), null);
        boolean isDataSaved = sharedPref.getBoolean(getString(R.string.key_activity_payment_data_saved), false);

        // When a picture handler has set the saved flag, the form is restored from preferences
        // instead of being loaded fresh from the server. A new scan clears the flag.
        if (isDataSaved) {

            // Restore path: refill the form from preferences and show the stored picture instead
            // of contacting the merchant lookup.
            ResetPaymentData();

        } else {

            // Fresh path: a picture file left from an earlier payment is removed so it is neither
            // shown nor sent with this one.
            File file = new File(getFilesDir(), "PaymentPicture.png");
            if (file.exists()) {
                file.delete();
            }
            // and none is shown from before a new scan
            mDraweePaymentPicture.setVisibility(View.GONE);
            mImageViewPaymentRotatePicture.setVisibility(View.GONE);
            mImageViewPaymentDeletePicture.setVisibility(View.GONE);

            // The merchant lookup needs a scanned barcode; both tasks run side by side, each hides
            // the Close button when it starts and shows it again when it ends.
            if (barcodeValue != null && isOnline()) {
                new SendQRCodePostRequest().execute();
            }

            if (isOnline()) {
                new GetShoppingWalletBalance().execute();
            }
        }
    }

    /**
     * Each branch ends in requestPermissions, so the outcome reaches onRequestPermissionsResult
     * with the given request code even when the permission is already held.
     */
    private void AskForPermission(String permission, Integer requestCode) {

        Log.d(DEBUG_TAG, "ActivityScanAndPay --> AskForPermission --> " + requestCode);

        // Check if the permission has been granted
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) { // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else { // Permission has already been granted
            Log.d(DEBUG_TAG, "ActivityScanAndPay --> AskForPermission --> Permission already granted.");
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Builds the row adapter shared by both popups. Each item is split on "::" into visible text
     * and tag; "Cash::C1" gives the text "Cash" and the tag "C1", and the click listeners read the
     * tag as the code.
     */
    private ArrayAdapter<String> DropdownAdapter(String[] items) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                final String rowItem = getItem(position);

                // An item without "::" has no second piece and throws here; with "A::B::C" the
                // text is "A" and the tag "B".
                String[] values = rowItem.split("::");
                String rowText = values[0];
                String rowTag = values[1];

                // A fresh TextView is made for every row and convertView is not reused, which is
                // cheap for the short lists these popups hold.
                TextView tv = new TextView(ActivityScanAndPay.this);
                tv.setText(rowText);
                tv.setTag(rowTag);
                // The size is in scaled pixels, and the text is white on the popup's default
                // background.
                tv.setTextSize(22);
                tv.setPadding(10, 10, 10, 10);
                tv.setTextColor(Color.WHITE);

                return tv;
            }
        };
    }

    // Creating PopUp Window
    public PopupWindow PopupWindowWallets() {

        PopupWindow popupWindow = new PopupWindow(this);
        ListView listViewItems = new ListView(this);

        listViewItems.setAdapter(DropdownAdapter(mPopUpWalletsContents));

        listViewItems.setOnItemClickListener(new DropdownWalletsOnItemClickListener());

        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setContentView(listViewItems);

        return popupWindow;
    }

    /**
     * Same construction for the currency list, with taps going to
     * DropdownCurrenciesOnItemClickListener.
     */
    public PopupWindow PopupWindowCurrency() {

        PopupWindow popupWindow = new PopupWindow(this);
        ListView listViewItems = new ListView(this);

        listViewItems.setAdapter(DropdownAdapter(mPopUpCurrencyContents));

        listViewItems.setOnItemClickListener(new DropdownCurrenciesOnItemClickListener());

        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setContentView(listViewItems);

        return popupWindow;
    }

    /**
     * Refills the form from what SavePaymentData and the picture handlers wrote, relabels wallet
     * and balance from the data already in memory, then asks the server for fresh balances. Any
     * exception stops the remaining steps and is only logged.
     */
    private void ResetPaymentData() {

        Log.d(DEBUG_TAG, "ActivityScanAndPay --> ResetPaymentData");

        Uri imageUri = null;

        SharedPreferences sharedPref = this.getSharedPreferences(
                this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String imageDataString = sharedPref.getString(getString(R.string.key_payment_image_data), null);
        String imagePath = sharedPref.getString(getString(R.string.key_payment_image_path), null);
        String logoUrl = sharedPref.getString(getString(R.string.key_merchant_logo_url), null);
        String paymentTotal = sharedPref.getString(getString(R.string.key_activity_payment_data_payment_total), null);
        String billNumber = sharedPref.getString(getString(R.string.key_activity_payment_data_billnumber), null);
        String paymentDescription = sharedPref.getString(getString(R.string.key_activity_payment_data_description), null);

        // These are the user's current choices; they may be null if no server default has been
        // stored yet.
        String walletCode = sharedPref.getString(getString(R.string.key_payment_paymode), null);
        String currencyCode = sharedPref.getString(getString(R.string.key_currency), null);

        try {

            mEditTextTotalPayment.setText(paymentTotal);
            mEditTextBillNumber.setText(billNumber);
            mEditTextPaymentDescription.setText(paymentDescription);

            // Default Setting.
            mImageViewPaymentRotatePicture.setVisibility(View.GONE);
            mImageViewPaymentDeletePicture.setVisibility(View.GONE);
            mDraweePaymentPicture.setVisibility(View.GONE);

            // Builds "CODE balance", e.g. 1234567.891 under "USD" becomes "USD 1,234,567.89" and
            // 5.0 becomes "USD 5". A missing currency or method entry throws inside the inner try,
            // so the label keeps the bare currency code.
            if (WalletBalanceObject != null) {

                Log.d(DEBUG_TAG, WalletBalanceObject.toString());

                try {
                    JSONObject currencyObject = WalletBalanceObject.getJSONObject(currencyCode);
                    Double balance = currencyObject.getDouble(walletCode);
                    DecimalFormat formatter = new DecimalFormat("#,###,###.##");

                    currencyCode = currencyCode + " " + formatter.format(balance);

                } catch (Exception e) {
                    Log.d(DEBUG_TAG, "DropdownWalletsOnItemClickListener --> WalletBalanceObject --> Exception Error");
                    Log.d(DEBUG_TAG, e.getMessage());
                }
            }

            mTextViewWalletBalance.setText(currencyCode);

            // Maps the saved method code back to its name; with no match or an empty array the
            // name label is cleared.
            String walletName = "";
            for (int i = 0; i < PaymentMethodsArray.length(); i++) {

                JSONObject paymentMethod = PaymentMethodsArray.getJSONObject(i);
                String code = paymentMethod.getString("Code");

                if (code.equals(walletCode)) {
                    walletName = paymentMethod.getString("Name");
                    break;
                }
            }

            mTextViewPaymentModeName.setText(walletName);

            // Refreshes balances and popups from the server; its onPostExecute relabels the same
            // views, so the values set above are replaced if the call succeeds.
            new GetShoppingWalletBalance().execute();

            // The logo URL comes from the last successful merchant lookup. Evicting the URI and
            // clearing Fresco's caches before setting it forces a fresh load rather than reuse of
            // the previously decoded image.
            if (logoUrl != null) {
                imageUri = Uri.parse(logoUrl);
                mDraweeMerchantLogo.setImageURI("");

                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.evictFromCache(imageUri);
                imagePipeline.clearCaches();

                mDraweeMerchantLogo.setImageURI(imageUri);
            }

            // The path is the internal PaymentPicture.png, or the gallery file path when the
            // internal file could not be created.
            if (imagePath != null) {
                imageUri = Uri.fromFile(new File(imagePath));

                mDraweePaymentPicture.setImageURI("");

                // Evict the cached image so the new one is shown.
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.evictFromCache(imageUri);
                imagePipeline.clearCaches();

                mDraweePaymentPicture.setImageURI(imageUri);
                mDraweePaymentPicture.setVisibility(View.VISIBLE);
                mImageViewPaymentRotatePicture.setVisibility(View.VISIBLE);
                mImageViewPaymentDeletePicture.setVisibility(View.VISIBLE);

            } else if (imageDataString != null) {
                Log.d(DEBUG_TAG, "ResetPaymentData --> ImagePaymentData --> OK");
                Base64.decode(imageDataString, Base64.DEFAULT);

                mImageViewPaymentRotatePicture.setVisibility(View.VISIBLE);
                mImageViewPaymentDeletePicture.setVisibility(View.VISIBLE);
                mDraweePaymentPicture.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Log.d(DEBUG_TAG, "ActivityScanAndPay --> ResetPaymentData Exception");
            Log.d(DEBUG_TAG, e.getMessage());
        }
    }

    /**
     * Writes the form text and current choices to preferences just before the camera or gallery
     * opens, so ResetPaymentData can refill the screen on return. Barcode and logo are read and
     * written back unchanged.
     */
    private void SavePaymentData() {

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        String MerchantId = sharedPref.getString(getString(R.string.key_barcode), null);
        String MerchantLogoUrl = sharedPref.getString(getString(R.string.key_merchant_logo_url), null);
        String PaymentMethodCode = sharedPref.getString(getString(R.string.key_payment_paymode), null);
        String CurrencyCode = sharedPref.getString(getString(R.string.key_currency), null);

        String TotalPayment = mEditTextTotalPayment.getText().toString();
        String BillNumber = mEditTextBillNumber.getText().toString();
        String PaymentDescription = mEditTextPaymentDescription.getText().toString();

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.key_barcode), MerchantId);
        editor.putString(getString(R.string.key_merchant_logo_url), MerchantLogoUrl);
        // The currency is first removed and then written again when there is a stored value, so
        // GetShoppingWalletBalance can still fill in the server default.
        editor.putString(getString(R.string.key_currency), null);
        editor.putString(getString(R.string.key_activity_payment_data_payment_total), TotalPayment);
        editor.putString(getString(R.string.key_activity_payment_data_billnumber), BillNumber);
        editor.putString(getString(R.string.key_activity_payment_data_description), PaymentDescription);

        // The payment mode is written only when one exists, so an unset mode stays unset and can
        // still receive the server default.
        if (PaymentMethodCode != null) {
            editor.putString(getString(R.string.key_payment_paymode), PaymentMethodCode);
        }

        if (CurrencyCode != null) {
            editor.putString(getString(R.string.key_currency), CurrencyCode);
        }

        // commit writes synchronously, so the values are stored before the picker activity starts.
        editor.commit();
    }

    /**
     * Saves the form first, then opens the camera without an output URI; the result comes back to
     * onActivityResult as REQUEST_TAKE_PICTURE and is decoded by OnSelectFromCameraResult.
     */
    private void TakePhotoFromCamera() {
        SavePaymentData();
        mTextViewPictureMessages.setVisibility(View.GONE);
        mTextViewPictureMessages.setText("");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); //System Action to Perform
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(takePictureIntent, REQUEST_TAKE_PICTURE);
    }

    /**
     * Opens the image picker over the media store; the chosen item's content URI comes back as the
     * result data under REQUEST_SELECT_PICTURE.
     */
    private void TakePhotoFromGallery() {
        SavePaymentData();

        mTextViewPictureMessages.setVisibility(View.GONE);
        mTextViewPictureMessages.setText("");
        Intent takePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI); //System Action to Perform
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(takePictureIntent, REQUEST_SELECT_PICTURE);
    }

    /**
     * Turns the stored picture 90 degrees clockwise in place: decode PaymentPicture.png, rotate,
     * encode PNG, replace the file, then reload the drawee. A 300x200 picture becomes 200x300.
     */
    private void RotatePhoto() {

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        File file = new File(getFilesDir(), "PaymentPicture.png");
        Uri photoURI = Uri.fromFile(file);
        String filePath = file.getAbsolutePath();

        try {
            if (file.exists()) {
                Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoURI);

                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // The filter flag smooths pixels when the matrix maps them to new positions.
                Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

                // Only the initial capacity is 32 bytes; the stream grows to hold the whole PNG.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
                rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageByteArray = baos.toByteArray();
                baos.flush();
                baos.close();

                // The file is rewritten only if deletion succeeds; otherwise the old picture stays
                // both on disk and on screen.
                boolean deleted = file.delete();
                if (deleted) {
                    FileOutputStream fos = new FileOutputStream(file, false);
                    fos.write(imageByteArray);
                    fos.flush();
                    fos.close();

                    // The URI does not change after rotation, so clearing it and Fresco's caches
                    // is what makes the drawee show the rotated bytes.
                    mDraweePaymentPicture.setImageURI("");
                    ImagePipeline imagePipeline = Fresco.getImagePipeline();
                    imagePipeline.evictFromCache(photoURI);
                    imagePipeline.clearCaches();
                    mDraweePaymentPicture.setImageURI(photoURI);
                    mDraweePaymentPicture.setVisibility(View.VISIBLE);
                }

            } else {
                Log.d(DEBUG_TAG, "RotatePhoto --> File NOT exists --> " + filePath);
            }

        } catch (Exception e) {
            Log.d(DEBUG_TAG, "ActivityScanAndPay --> RotatePhoto --> Exception");
            Log.d(DEBUG_TAG, e.getMessage());
        }
    }

    /**
     * The scan button is disabled to prevent a second scanner launch. It is re-enabled by the
     * failure branches in onActivityResult, or when SendQRCodePostRequest reaches onPostExecute or
     * onCancelled.
     * The checkbox states are passed as the extras "AutoFocus" and "UseFlash".
     */
    private void GetMerchantBarcode() {

        mButtonGetBarcode.setEnabled(false);

        Intent intent = new Intent(this, ActivityBarcodeCapture.class);
        intent.putExtra("AutoFocus", mCheckBoxBarcodeAutoFocus.isChecked());
        intent.putExtra("UseFlash", mCheckBoxBarcodeUseFlash.isChecked());

        // The scanner's answer arrives in onActivityResult under RC_BARCODE_CAPTURE.
        startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    /**
     * Checks the form and the stored choices, shows the first problem in the status line, and only
     * when all pass starts SubmitPaymentPostRequest.
     */
    private void PayMerchant() {

        mTextViewPaymentStatus.setText("");
        mTextViewPaymentStatus.setVisibility(View.GONE);

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        String barcodeValue = sharedPref.getString(getString(R.string.key_barcode), null);
        String currencyCode = sharedPref.getString(getString(R.string.key_currency), null);
        String paymentMethodCode = sharedPref.getString(getString(R.string.key_payment_paymode), null);
        // Set elsewhere in the app; when true the bill number becomes a required field.
        boolean isMobileReload = sharedPref.getBoolean(getString(R.string.key_mobile_reload), false);

        Log.d(DEBUG_TAG, "CurrencyCode --> " + currencyCode);
        Log.d(DEBUG_TAG, "PaymentMethodCode --> " + paymentMethodCode);

        if (barcodeValue != null) {

            try {

                String totalPaymentString = mEditTextTotalPayment.getText().toString();
                String billNumber = mEditTextBillNumber.getText().toString();
                double totalAmount = 0;

                if ((TextUtils.isEmpty(totalPaymentString))) {
                    throw new Exception("Invalid total to pay.");
                }

                if (totalPaymentString.equals("")) {
                    throw new Exception("Invalid total to pay.");
                }

                // Double.parseDouble accepts forms such as "1e3" (1000); text like "abc" throws
                // and its message is shown in the status line.
                totalAmount = Double.parseDouble(totalPaymentString);

                // Only negative totals are rejected here, so "0" passes to the server.
                if (totalAmount < 0) {
                    throw new Exception("Invalid total to pay.");
                }

                // Currency and payment mode come from preferences, either picked from the popups
                // or filled with the server defaults by GetShoppingWalletBalance.
                if (currencyCode == null) {
                    throw new Exception(getString(R.string.activity_payment_message_select_currency));
                }

                if (paymentMethodCode == null) {
                    throw new Exception(getString(R.string.activity_payment_message_select_paymentmode));
                }

                if (isMobileReload) {

                    if (TextUtils.isEmpty(billNumber)) {
                        throw new Exception(getString(R.string.activity_payment_message_required_billnumber));
                    }

                    if (billNumber.equals("")) {
                        throw new Exception(getString(R.string.activity_payment_message_required_billnumber));
                    }

                }

                // The amount text is parsed again in onPreExecute, which happens right after this
                // validation.
                new SubmitPaymentPostRequest().execute();

            } catch (Exception e) {
                mTextViewPaymentStatus.setText(e.getMessage());
                mTextViewPaymentStatus.setVisibility(View.VISIBLE);
            }

        } else {
            // No barcode has been stored, so there is no merchant to pay.
            mTextViewPaymentStatus.setText("Please scan Merchant code.");
            mTextViewPaymentStatus.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RC_BARCODE_CAPTURE) {

            // RESULT_CANCELED and CommonStatusCodes.SUCCESS are both 0, so a cancelled scan also
            // enters here; with no data or no barcode the scan button is enabled again below.
            if ((resultCode == CommonStatusCodes.SUCCESS) || (resultCode == RESULT_OK)) {
                if (data != null) {

                    Barcode barcode = data.getParcelableExtra("Barcode");

                    if (barcode != null) {

                        String barcodeDisplayValue = barcode.displayValue;
                        Log.d(DEBUG_TAG, "BarcodeDisplayValue --> " + barcodeDisplayValue);
                        Log.d(DEBUG_TAG, "format --> " + barcode.format);

                        if (barcodeDisplayValue != null) {

                            try {

                                // Storing the barcode with the flag cleared sends the next
                                // onResume down the fresh-load path.
                                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                // Only the barcode is stored here; the merchant lookup runs from
                                // onResume, which starts afresh. The scan button stays disabled
                                // until that lookup finishes.
                                editor.putString(getString(R.string.key_barcode), barcodeDisplayValue);
                                editor.putBoolean(getString(R.string.key_activity_payment_data_saved), false);
                                editor.commit();

                            } catch (Exception e) {
                                Log.d(DEBUG_TAG, "ActivityScanAndPay --> onActivityResult --> Exception");
                                Log.d(DEBUG_TAG, e.getMessage());

                                // Only a preferences failure reaches this dialog.
                                ShowAlertDialog("QR Code Scanner", e.getMessage());
                            }
                        }

                    } else {
                        mButtonGetBarcode.setEnabled(true);
                        Log.d(DEBUG_TAG, "No QR Code captured.");
                    }

                } else {
                    mButtonGetBarcode.setEnabled(true);
                    Log.d(DEBUG_TAG, "No QR Code captured.");
                }
            } else {
                // The status code is turned into readable text for the resource format string, and
                // the scan button is enabled again so the user can retry.
                String errorMessage = String.format(getString(R.string.barcode_error), CommonStatusCodes.getStatusCodeString(resultCode));
                Log.d(DEBUG_TAG, "barcodeError --> " + errorMessage);
                mButtonGetBarcode.setEnabled(true);
                ShowAlertDialog("QR Code Scanner", errorMessage);
            }

        } else if (resultCode == RESULT_CANCELED && (requestCode == REQUEST_TAKE_PICTURE || requestCode == REQUEST_SELECT_PICTURE)) {

            // A cancelled camera or gallery returns no data; the form is restored as it was.
            getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).edit().putBoolean(getString(R.string.key_activity_payment_data_saved), true).commit();

        } else if (requestCode == REQUEST_TAKE_PICTURE) {

            // Camera result: resize and store the thumbnail, then set the flag so onResume
            // restores the form.
            OnSelectFromCameraResult(data);

        } else if (requestCode == REQUEST_SELECT_PICTURE) {

            // Gallery result: resize and store the chosen image the same way.
            OnSelectFromPictureResult(data);

        } else {
            // Request codes not handled here go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Turns a picked image into a 300-pixel-wide PNG stored as PaymentPicture.png, records its
     * path and sets the saved-data flag so the next onResume restores the form and shows the
     * picture. Errors are shown in a dialog.
     */
    private void OnSelectFromPictureResult(Intent data) {
        try {

            // A picker may put a bitmap in the "data" extra; otherwise the image is decoded from
            // the returned URI below.
            Bitmap bitmapResolver = (data.getExtras() != null) ? (Bitmap) data.getExtras().get("data") : null;

            boolean isSuccess;

            Uri selectedImage = data.getData();
            // The media-store path is needed only as a fallback when the internal file cannot be
            // created.
            String filePath = GetPathFromUri(selectedImage);

            if (bitmapResolver == null) {
                Log.d(DEBUG_TAG, "OnSelectFromPictureResult --> bitmapResolver --> NULL");
                bitmapResolver = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
            }

            if (bitmapResolver == null) {
                throw new Exception("Could not get image from source");
            }

            Double bitmapWidth = (double) bitmapResolver.getWidth();
            Double bitmapHeight = (double) bitmapResolver.getHeight();

            // Width is fixed at 300 and height follows the aspect ratio: 1200x800 gives ratio 1.5
            // and 300x200, while 800x1200 gives 300x450, so tall images end up taller than 300.
            Double bitmapRatio = bitmapWidth / bitmapHeight;
            int maxWidth = 300;
            int maxHeight = maxWidth;

            // For a strip like 3000x5 the ratio is 600 and the height rounds down to 0, which
            // createScaledBitmap rejects; that exception ends in the error dialog.
            if (bitmapRatio > 0) {
                maxHeight = (int) (maxWidth / bitmapRatio);
            }

            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapResolver, maxWidth, maxHeight, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(32);

            if (resizedBitmap != null) {
                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            } else {
                bitmapResolver.compress(Bitmap.CompressFormat.PNG, 100, baos);
            }

            byte[] imageByteArray = baos.toByteArray();
            baos.flush();
            baos.close();

            File file = new File(getFilesDir(), "PaymentPicture.png");

            String dataLocation = file.getAbsolutePath();

            // createNewFile returns false for an existing file, so the old picture is deleted
            // first to let creation succeed.
            if (file.exists()) {
                file.delete();

            } else {
                Log.d(DEBUG_TAG, "OnSelectFromPictureResult --> File NOT exists --> " + dataLocation);
            }

            isSuccess = file.createNewFile();

            if (isSuccess) {

                FileOutputStream fos = new FileOutputStream(new File(dataLocation), false);

                fos.write(imageByteArray);
                fos.flush();
                fos.close();

            } else {
                Log.d(DEBUG_TAG, "OnSelectFromPictureResult --> Could not create file --> " + dataLocation);
                // The recorded path then falls back to the media-store file, or to "" if
                // GetPathFromUri failed.
                dataLocation = filePath;
            }

            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The data key is cleared and the path set, so ResetPaymentData takes its path branch.
            editor.putString(getString(R.string.key_payment_image_data), null);
            editor.putString(getString(R.string.key_payment_image_path), dataLocation);
            editor.putBoolean(getString(R.string.key_activity_payment_data_saved), true);
            editor.commit();

        } catch (Exception e) {
            Log.d(DEBUG_TAG, "OnSelectFromPictureResult --> Exception: " + e.getMessage());

            ShowAlertDialog("System Error", e.getMessage());
        }
    }

    /**
     * Same pipeline as OnSelectFromPictureResult for the camera thumbnail. Extras are dereferenced
     * directly, so a result without extras throws and ends in the dialog.
     */
    private void OnSelectFromCameraResult(Intent data) {
        try {

            Bitmap bitmapResolver = (Bitmap) data.getExtras().get("data");

            boolean isSuccess;

            // A camera result may carry no URI; GetPathFromUri then fails internally and returns
            // "".
            Uri selectedImage = data.getData();
            String filePath = GetPathFromUri(selectedImage);

            if (bitmapResolver == null) {
                Log.d(DEBUG_TAG, "OnSelectFromCameraResult --> bitmapResolver --> NULL");
                // Decoding from the URI is the fallback when the "data" extra holds no bitmap; a
                // null URI here throws and ends in the dialog.
                bitmapResolver = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
            }

            if (bitmapResolver == null) {
                throw new Exception("Could not get image from Camera");
            }

            Double bitmapWidth = (double) bitmapResolver.getWidth();
            Double bitmapHeight = (double) bitmapResolver.getHeight();

            Double bitmapRatio = bitmapWidth / bitmapHeight;
            // Same 300-pixel width and aspect-ratio height as the gallery path; a 320x240
            // thumbnail becomes 300x225.
            int maxWidth = 300;
            int maxHeight = maxWidth;

            if (bitmapRatio > 0) {
                maxHeight = (int) (maxWidth / bitmapRatio);
            }

            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapResolver, maxWidth, maxHeight, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(32);

            if (resizedBitmap != null) {
                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            } else {
                bitmapResolver.compress(Bitmap.CompressFormat.PNG, 100, baos);
            }

            byte[] imageByteArray = baos.toByteArray();
            baos.flush();
            baos.close();

            File file = new File(getFilesDir(), "PaymentPicture.png");

            String dataLocation = file.getAbsolutePath();

            // Deleting first lets createNewFile succeed, as in the gallery path.
            if (file.exists()) {
                file.delete();

            } else {
                Log.d(DEBUG_TAG, "OnSelectFromCameraResult --> File NOT exists --> " + dataLocation);
            }

            isSuccess = file.createNewFile();

            if (isSuccess) {

                FileOutputStream fos = new FileOutputStream(new File(dataLocation), false);

                fos.write(imageByteArray);
                fos.flush();
                fos.close();

            } else {
                Log.d(DEBUG_TAG, "OnSelectFromCameraResult --> Could not create file --> " + dataLocation);
                dataLocation = filePath;
            }

            // The flag set here is what makes onResume call ResetPaymentData instead of reloading
            // from the server.
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.key_payment_image_data), null);
            editor.putString(getString(R.string.key_payment_image_path), dataLocation);
            editor.putBoolean(getString(R.string.key_activity_payment_data_saved), true);
            editor.commit();

        } catch (IOException e) {
            Log.d(DEBUG_TAG, "ActivityScanAndPay --> OnSelectFromCameraResult --> IOException");
            Log.d(DEBUG_TAG, e.getMessage());

            ShowAlertDialog("System Error", e.getMessage());

        } catch (Exception e) {
            Log.d(DEBUG_TAG, "ActivityScanAndPay --> OnSelectFromCameraResult --> Exception");
            Log.d(DEBUG_TAG, e.getMessage());

            ShowAlertDialog("System Error", e.getMessage());
        }
    }

    /**
     * Resolves a content URI to a file path with two queries: column 0 of the first row is read as
     * a document id and cut after its last ':' ("image:42" gives "42"), then the media store's
     * image rows are searched by that _ID for the DATA column. Any failure, such as a null URI, a
     * null cursor or no row, yields "".
     */
    private String GetPathFromUri(Uri uri) {

        String file_path = "";

        try {

            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            String document_id = cursor.getString(0);
            document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
            cursor.close();

            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
            cursor.moveToFirst();
            // getColumnIndex gives -1 for a missing column, and reading index -1 throws into the
            // catch below.
            file_path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            cursor.close();

        } catch (Exception e) {
            Log.d(DEBUG_TAG, "ActivityScanAndPay --> GetPathFromUri --> Exception");
            Log.d(DEBUG_TAG, e.getMessage());
            file_path = "";
        }

        return file_path;
    }

    /**
     * Continues the action that asked for the permission once it is granted; a denial shows a
     * dialog, and an empty result array (an interrupted request) does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case PERMISSION_REQUEST_TAKE_PHOTO: {

                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        TakePhotoFromCamera();
                    } else {
                        ShowAlertDialog("Permission Request", "Permission to take photo is denied.");
                    }
                }
                return;
            }

            case PERMISSION_REQUEST_TAKE_GALLERY_PHOTO: {

                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        TakePhotoFromGallery();
                    } else {
                        ShowAlertDialog("Permission Request", "Permission to take picture is denied.");
                    }
                }
                return;
            }

            case PERMISSION_REQUEST_ROTATE_PHOTO: {

                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        RotatePhoto();
                    } else {
                        ShowAlertDialog("Permission Request", "Permission to rotate picture is denied.");
                    }
                }
                return;
            }
        }
    }

    //Convert data into POST string
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();
        while(itr.hasNext()) {

            String key= itr.next();
            Object value = params.get(key);

            // The flag puts '&' before every pair except the first, so there is no leading or
            // trailing separator.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Handles a pick in the wallet popup: saves its code as the payment mode and relabels name and
     * balance for the currently saved currency.
     */
    public class DropdownWalletsOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            // A 10 ms fade gives brief visual feedback before the popup closes.
            final Animation animation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            animation.setDuration(10);
            view.startAnimation(animation);

            mPopupWindowWallets.dismiss();

            TextView textView = (TextView) view;
            // The tag holds the code that DropdownAdapter split off the "name::code" entry.
            String walletCode = textView.getTag().toString();
            String walletName = textView.getText().toString();

            Log.d(DEBUG_TAG, "Dropdown Wallet --> Code --> " + walletCode);
            Log.d(DEBUG_TAG, "Dropdown Wallet --> Name --> " + walletName);

            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
            String currencyCode = sharedPref.getString(getString(R.string.key_currency), null);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.key_payment_paymode), walletCode);
            editor.commit();

            // On a missing balance entry the exception is logged and the label keeps the bare
            // currency code.
            if (WalletBalanceObject != null) {

                if (currencyCode != null) {

                    try {
                        JSONObject currencyObject = WalletBalanceObject.getJSONObject(currencyCode);
                        Double balance = currencyObject.getDouble(walletCode);
                        DecimalFormat formatter = new DecimalFormat("#,###,###.##");
                        currencyCode = currencyCode + " " + formatter.format(balance);

                    } catch (Exception e) {
                        Log.d(DEBUG_TAG, "DropdownWalletsOnItemClickListener --> WalletBalanceObject --> Exception Error");
                        Log.d(DEBUG_TAG, e.getMessage());
                    }
                }
            }

            mTextViewPaymentModeName.setText(walletName);
            mTextViewWalletBalance.setText(currencyCode);

            // The payment-method area is shown once a wallet has been chosen.
            mTablePaymentMethods.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a pick in the currency popup: saves the currency, finds the name of the saved wallet
     * and shows that wallet's balance in the new currency.
     */
    public class DropdownCurrenciesOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            final Animation animation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            animation.setDuration(10);
            view.startAnimation(animation);

            mPopupWindowCurrency.dismiss();

            TextView textView = (TextView) view;
            String currencyCode = textView.getTag().toString();
            String currencyName = textView.getText().toString();

            Log.d(DEBUG_TAG, "Dropdown Currency --> Code --> " + currencyCode);
            Log.d(DEBUG_TAG, "Dropdown Currency --> Name --> " + currencyName);

            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
            String walletCode = sharedPref.getString(getString(R.string.key_payment_paymode), null);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.key_currency), currencyCode);
            editor.commit();

            Log.d(DEBUG_TAG, "Dropdown Currency --> Wallet Code --> " + walletCode);

            // Update the Wallet Balances.
            String walletName = "";

            // Name and balance share one try, so a failure in the name loop also skips the
            // balance; the mode label is then empty and the balance label shows the bare code.
            try {

                if (walletCode != null) {

                    if (PaymentMethodsArray.length() > 0) {

                        for (int i = 0; i < PaymentMethodsArray.length(); i++) {

                            JSONObject paymentMethod = PaymentMethodsArray.getJSONObject(i);
                            String code = paymentMethod.getString("Code");
                            String name = paymentMethod.getString("Name");

                            if (code.equals(walletCode)) {
                                walletName = name;
                                break;
                            }
                        }
                    }
                }

                if (WalletBalanceObject != null) {

                    if (currencyCode != null) {
                        JSONObject currencyObject = WalletBalanceObject.getJSONObject(currencyCode);
                        // With no wallet saved, the lookup with a null key throws and is caught,
                        // leaving the bare currency code.
                        Double balance = currencyObject.getDouble(walletCode);
                        DecimalFormat formatter = new DecimalFormat("#,###,###.##");
                        currencyCode = currencyCode + " " + formatter.format(balance);
                    }
                }

            } catch (Exception e) {
                Log.e(DEBUG_TAG, "DropdownCurrenciesOnItemClickListener --> Exception Error");
                Log.e(DEBUG_TAG, e.getMessage());
            }

            mTextViewPaymentModeName.setText(walletName);
            mTextViewWalletBalance.setText(currencyCode);

            mTablePaymentMethods.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the payment. Amount, bill number and description are copied from the form on the UI
     * thread in onPreExecute; currency and mode are read from preferences in the background. Any
     * failure calls cancel, so its message reaches onCancelled instead of onPostExecute.
     */
    public class SubmitPaymentPostRequest extends AsyncTask<String, Void, String> {

        private double mTotalPaymentAmount = 0.0f;
        private String mCurrencyCode = "";
        private String mPaymentMethodCode = "";
        private String mPaymentDescription = "";
        private String mBillNumber = "";

        @Override
        protected void onPreExecute() {

            mTextViewPaymentStatus.setText(getString(R.string.message_please_wait));
            mTextViewPaymentStatus.setVisibility(View.VISIBLE);
            mButtonPayMerchant.setVisibility(View.VISIBLE);
            mButtonPayClose.setVisibility(View.VISIBLE);

            // Both buttons are disabled for the whole request so the payment cannot be sent twice
            // and the screen cannot be closed mid-request.
            mButtonPayMerchant.setEnabled(false);
            mButtonPayClose.setEnabled(false);

            String TotalPaymentString = mEditTextTotalPayment.getText().toString();
            mBillNumber = mEditTextBillNumber.getText().toString();
            mPaymentDescription = mEditTextPaymentDescription.getText().toString();

            // PayMerchant has already checked this text, so the parse here runs on validated
            // input.
            mTotalPaymentAmount = Double.parseDouble(TotalPaymentString);
        }

        /**
         * Receives the string returned by doInBackground after cancel; an empty or null message
         * keeps the generic text. Buttons are enabled again and the pay label restored so the user
         * can retry.
         */
        @Override
        protected void onCancelled(String error) {
            Log.d(DEBUG_TAG, "SubmitPaymentPostRequest --> onCancelled");
            mTextViewPaymentStatus.setText("Process has been cancelled.");

            if (!TextUtils.isEmpty(error)) {
                Log.d(DEBUG_TAG, error);
                mTextViewPaymentStatus.setText(error);
            }

            mButtonPayMerchant.setEnabled(true);
            mButtonPayClose.setEnabled(true);

            mButtonPayMerchant.setText(getString(R.string.button_label_payment_paynow));

            mButtonPayMerchant.setVisibility(View.VISIBLE);
            mButtonPayClose.setVisibility(View.VISIBLE);
            mTextViewPaymentStatus.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // Connectivity is checked at the start so an offline attempt fails with a readable
                // message.
                if (!isOnline()) {
                    throw new Exception(getString(R.string.message_check_internet_connection));
                }

                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                String userId = sharedPref.getString(getString(R.string.key_userid), "0");
                String barcodeValue = sharedPref.getString(getString(R.string.key_barcode), "0");
                mCurrencyCode = sharedPref.getString(getString(R.string.key_currency), null);
                mPaymentMethodCode = sharedPref.getString(getString(R.string.key_payment_paymode), null);
                // Location defaults to 0 when none has been stored.
                float latitude = sharedPref.getFloat(getString(R.string.key_current_latitude), 0);
                float longitude = sharedPref.getFloat(getString(R.string.key_current_longitude), 0);

                String imageData = null;
                File file = new File(getFilesDir(), "PaymentPicture.png");
                Uri photoURI = Uri.fromFile(file);
                String filePath = file.getAbsolutePath();

                // The stored picture is decoded and re-encoded as PNG, then Base64 with line
                // breaks; if it is absent or fails to load the payment is sent without an image.
                try {
                    if (file.exists()) {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoURI);

                        if (bitmap != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] imageByteArray = baos.toByteArray();
                            baos.flush();
                            baos.close();

                            imageData = Base64.encodeToString(imageByteArray, Base64.DEFAULT);
                        }
                    } else {
                        Log.d(DEBUG_TAG, "doInBackground --> File NOT exists --> " + filePath);
                    }
                } catch (Exception e) {
                    Log.d(DEBUG_TAG, "doInBackground --> PaymentPictureFile --> Exception");
                    Log.d(DEBUG_TAG, e.getMessage());
                }

                // The app's version code is sent; if it cannot be read, 0 is sent.
                int versionNumber = 0;
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionNumber = pInfo.versionCode;
                } catch (Exception e) {
                    Log.d(DEBUG_TAG, "doInBackground --> mVersionNumber --> Exception");
                    Log.d(DEBUG_TAG, e.getMessage());
                }

                String urlString = AppConfig.URL_SHOPPING_PAYMENT;
                URL url = new URL(urlString);
                JSONObject postDataParams = new JSONObject();

                postDataParams.put("UserId", userId);
                postDataParams.put("MerchantId", barcodeValue);
                // JSONObject drops a key whose value is put as null, so a missing mode, currency
                // or picture leaves that field out of the body.
                postDataParams.put("PaymentMode", mPaymentMethodCode);
                postDataParams.put("CurrencyCode", mCurrencyCode);
                postDataParams.put("TotalPayment", mTotalPaymentAmount);
                postDataParams.put("BillNumber", mBillNumber);
                postDataParams.put("Description", mPaymentDescription);
                postDataParams.put("ImageCapture", imageData);
                postDataParams.put("IsMobileReload", 0);
                postDataParams.put("AppVersion", versionNumber);
                postDataParams.put("Latitude", latitude);
                postDataParams.put("Longitude", longitude);

                //Request
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Connect and read each time out after 15 seconds, and the resulting exception
                // goes to the outer catch and onCancelled.
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Host", url.getHost());
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size, so the body, which may carry
                // a large Base64 image, is streamed without first computing its length.
                conn.setChunkedStreamingMode(0);
                conn.connect();

                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                outputStream.close();

                //Response Code & Message
                int responseCode = conn.getResponseCode();

                // Only HTTP 200 is read; any other status becomes "Response Error: N" in
                // onCancelled, e.g. "Response Error: 500".
                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    // connect on an already connected URLConnection is ignored.
                    conn.connect();

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line;

                    // Lines are joined without separators; the JSON parser in onPostExecute does
                    // not need them.
                    while ((line = br.readLine()) != null) {

                        sb.append(line);
                    }

                    br.close();

                    String resultResponse = sb.toString();

                    // An empty response is treated as a failure and goes to onCancelled with its
                    // own message.
                    if (TextUtils.isEmpty(resultResponse)) {
                        conn.disconnect();
                        cancel(true);
                        return "System error. No output returned.";
                    }

                    conn.disconnect();
                    return resultResponse;

                } else {

                    conn.disconnect();

                    Log.d(DEBUG_TAG, "SubmitPaymentPostRequest --> Response Error");
                    cancel(true);
                    return "Response Error: " + responseCode;
                }

            } catch (Exception e) {
                cancel(true);
                return e.getMessage();
            }
        }

        /**
         * A success flag with a positive MemberShoppingId counts as paid; a success with an id of
         * 0 or less, a false flag (showing the server's "description") or unparseable text all
         * re-enable the buttons so the user can try again.
         */
        @Override
        protected void onPostExecute(String resultResponse) {

            try {

                JSONObject jObj = new JSONObject(resultResponse);

                boolean isSuccess = jObj.getBoolean("success");

                if (isSuccess) {

                    int memberShoppingId = jObj.getInt("MemberShoppingId");

                    if (memberShoppingId > 0) {
                        mButtonPayMerchant.setEnabled(false);
                        mButtonPayClose.setEnabled(true);

                        // Hiding the pay button after success stops a second payment from this
                        // screen; only Close remains.
                        mButtonPayMerchant.setVisibility(View.GONE);
                        mButtonPayClose.setVisibility(View.VISIBLE);

                        mTextViewPaymentStatus.setText(getString(R.string.activity_payment_message_success));

                    } else {
                        mTextViewPaymentStatus.setText("Payment error. Could not create transaction on server.");
                        mButtonPayMerchant.setEnabled(true);
                        mButtonPayClose.setEnabled(true);

                        mButtonPayMerchant.setVisibility(View.VISIBLE);
                        mButtonPayMerchant.setText(getString(R.string.button_label_payment_paynow));
                        mButtonPayClose.setVisibility(View.VISIBLE);
                        mTextViewPaymentStatus.setVisibility(View.VISIBLE);
                    }

                } else {
                    String description = jObj.getString("description");

                    mTextViewPaymentStatus.setText(description);
                    mButtonPayMerchant.setEnabled(true);
                    mButtonPayClose.setEnabled(true);

                    mButtonPayMerchant.setText(getString(R.string.button_label_payment_paynow));
                    mButtonPayClose.setVisibility(View.VISIBLE);
                    mTextViewPaymentStatus.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                mTextViewPaymentStatus.setText(e.getMessage());
                mButtonPayMerchant.setEnabled(true);
                mButtonPayClose.setEnabled(true);

                mButtonPayMerchant.setText(getString(R.string.button_label_payment_paynow));
                mButtonPayMerchant.setVisibility(View.VISIBLE);
                mButtonPayClose.setVisibility(View.VISIBLE);
                mTextViewPaymentStatus.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Loads payment methods, currencies and balances, stores server defaults for any choice not
     * yet saved, rebuilds both popups and labels the current wallet and balance. Close is hidden
     * while it runs and shown again in both completion paths.
     */
    public class GetShoppingWalletBalance extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            // The methods table stays hidden until a wallet name or balance is found; a cancelled
            // load leaves it hidden.
            mButtonPayClose.setVisibility(View.GONE);
            mTablePaymentMethods.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled(String error) {
            if (!TextUtils.isEmpty(error)) {
                Log.d(DEBUG_TAG, error);
            }
            mButtonPayClose.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                String userId = sharedPref.getString(getString(R.string.key_userid), "0");
                // The preference boolean is sent as 1 or 0.
                int showCashMode = sharedPref.getBoolean(getString(R.string.key_payment_showcashmode), false) ? 1 : 0;
                float latitude = sharedPref.getFloat(getString(R.string.key_current_latitude), 0);
                float longitude = sharedPref.getFloat(getString(R.string.key_current_longitude), 0);

                String resultResponse;

                String urlString = AppConfig.URL_GET_MEMBER_WALLET_BALANCE;
                URL url = new URL(urlString);
                JSONObject postDataParams = new JSONObject();

                postDataParams.put("UserId", userId);
                postDataParams.put("ShowCashMode", showCashMode);
                postDataParams.put("IsMobileReload", 0);
                postDataParams.put("Latitude", latitude);
                postDataParams.put("Longitude", longitude);

                //Request
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                outputStream.close();

                //Response Code & Message
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();

                    resultResponse = sb.toString();

                } else {

                    // Calling cancel makes the framework pass this message to onCancelled; the
                    // connection is still closed below.
                    resultResponse = "Response Error: " + responseCode;
                    cancel(true);
                }

                conn.disconnect();
                return resultResponse;

            } catch (Exception e) {
                cancel(true);
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String resultResponse) {

            try {

                // Non-JSON text, such as an error page, throws and only shows Close again.
                JSONObject jObj = new JSONObject(resultResponse);

                boolean isSuccess = jObj.getBoolean("success");

                if (isSuccess) {

                    String currencyCode = "";
                    String paymentMethodCode = "";
                    String walletName = "";

                    // The fields are read in order, so a missing "WalletBalance" leaves
                    // PaymentMethodsArray already replaced while the balance object keeps its
                    // previous value.
                    JSONArray myCurrencies = jObj.getJSONArray("MyCurrencies");
                    JSONArray allCurrencies = jObj.getJSONArray("AllCurrencies");
                    PaymentMethodsArray = jObj.getJSONArray("PaymentMethods");
                    WalletBalanceObject = jObj.getJSONObject("WalletBalance");

                    // The server defaults, for a choice not kept in preferences yet.
                    currencyCode = jObj.getString("DefaultCurrency");
                    paymentMethodCode = jObj.getString("DefaultMethod");

                    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                    String savedPaymentMode = sharedPref.getString(getString(R.string.key_payment_paymode), null);
                    String savedCurrencyCode = sharedPref.getString(getString(R.string.key_currency), null);

                    SharedPreferences.Editor editor = sharedPref.edit();

                    // Server defaults only fill empty slots: with "EUR" saved and "USD" as
                    // default, "EUR" stays, and the re-read below uses it for the labels.
                    if (savedPaymentMode == null) {
                        editor.putString(getString(R.string.key_payment_paymode), paymentMethodCode);
                    }

                    if (savedCurrencyCode == null) {
                        editor.putString(getString(R.string.key_currency), currencyCode);
                    }

                    editor.commit();
                    // The labels below show the kept choice, which the payment sends.
                    paymentMethodCode = sharedPref.getString(getString(R.string.key_payment_paymode), paymentMethodCode);
                    currencyCode = sharedPref.getString(getString(R.string.key_currency), currencyCode);

                    // ****************************************************
                    List<String> wallets = new ArrayList<String>();
                    // Rebuilt on every load, so the popups reflect the latest server list.
                    for (int i = 0; i < PaymentMethodsArray.length(); i++) {
                        JSONObject paymentMethod = PaymentMethodsArray.getJSONObject(i);
                        String code = paymentMethod.getString("Code");
                        String name = paymentMethod.getString("Name");
                        wallets.add(name + "::" + code);
                    }

                    mPopUpWalletsContents = new String[wallets.size()];
                    wallets.toArray(mPopUpWalletsContents);

                    // Initialize the Payment popup window
                    mPopupWindowWallets = PopupWindowWallets();
                    // ****************************************************

                    // ****************************************************
                    List<String> currencies = new ArrayList<String>();
                    // Personal currencies are listed first, then the full list.
                    for (int i = 0; i < myCurrencies.length(); i++) {
                        JSONObject currency = myCurrencies.getJSONObject(i);
                        String code = currency.getString("Code");
                        String name = currency.getString("Name");
                        currencies.add(name + "::" + code);
                    }
                    for (int i = 0; i < allCurrencies.length(); i++) {
                        JSONObject currency = allCurrencies.getJSONObject(i);
                        String code = currency.getString("Code");
                        String name = currency.getString("Name");
                        currencies.add(name + "::" + code);
                    }

                    mPopUpCurrencyContents = new String[currencies.size()];
                    currencies.toArray(mPopUpCurrencyContents);

                    // Initialize the Currency popup window
                    mPopupWindowCurrency = PopupWindowCurrency();
                    // ****************************************************

                    // Get the default wallet name (Payment Type)
                    for (int i = 0; i < PaymentMethodsArray.length(); i++) {
                        JSONObject paymentMethod = PaymentMethodsArray.getJSONObject(i);
                        String code = paymentMethod.getString("Code");
                        String name = paymentMethod.getString("Name");
                        if (code.equals(paymentMethodCode)) {
                            mTextViewPaymentModeName.setText(name);
                            mTablePaymentMethods.setVisibility(View.VISIBLE);
                            break;
                        }
                    }

                    // A missing balance entry throws out of the whole success branch to the outer
                    // catch, so the final name relabelling below is skipped.
                    if (WalletBalanceObject != null) {

                        if (currencyCode != null && paymentMethodCode != null) {
                            JSONObject currencyObject = WalletBalanceObject.getJSONObject(currencyCode);
                            Double balance = currencyObject.getDouble(paymentMethodCode);
                            DecimalFormat formatter = new DecimalFormat("#,###,###.##");
                            String balanceText = currencyCode + " " + formatter.format(balance);

                            mTextViewWalletBalance.setText(balanceText);
                            mTablePaymentMethods.setVisibility(View.VISIBLE);
                        }
                    }

                    Log.d(DEBUG_TAG, "GetShoppingWalletBalance --> DefaultCurrency: " + currencyCode);
                    Log.d(DEBUG_TAG, "GetShoppingWalletBalance --> DefaultMethod: " + paymentMethodCode);

                    // TextUtils.equals tolerates a null code; with no match the name label is set
                    // empty, replacing what the earlier loop showed.
                    for (int i = 0; i < PaymentMethodsArray.length(); i++) {

                        JSONObject paymentMethod = PaymentMethodsArray.getJSONObject(i);
                        String code = paymentMethod.getString("Code");

                        if (TextUtils.equals(code, paymentMethodCode)) {
                            walletName = paymentMethod.getString("Name");
                            break;
                        }
                    }

                    mTextViewPaymentModeName.setText(walletName);

                } else {
                    // On a false success flag the server's description is only logged; the screen
                    // keeps whatever it showed before.
                    Log.d(DEBUG_TAG, "GetShoppingWalletBalance --> onPostExecute --> Failed");
                    String description = jObj.getString("description");
                    Log.d(DEBUG_TAG, description);
                }

                mButtonPayClose.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                Log.e(DEBUG_TAG, "GetShoppingWalletBalance --> onPostExecute --> Exception Error");
                Log.e(DEBUG_TAG, e.getMessage());

                mButtonPayClose.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up who owns the scanned code and shows the merchant name and logo. Both completion
     * paths enable the scan button and show Close again, ending the lock set in
     * GetMerchantBarcode.
     */
    public class SendQRCodePostRequest extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            mTextViewPaymentStatus.setText("");
            mTextViewMerchantName.setText("");

            mButtonPayClose.setVisibility(View.GONE);
            mTextViewPaymentStatus.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled(String error) {
            if (!TextUtils.isEmpty(error)) {
                Log.d(DEBUG_TAG, "onCancelled --> " + error);
            }
            mButtonGetBarcode.setEnabled(true);
            mButtonPayClose.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // The "0" defaults are sent when no barcode or user id has been stored.
                SharedPreferences sharedPref = ActivityScanAndPay.this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String barcodeValue = sharedPref.getString(getString(R.string.key_barcode), "0");
                String userId = sharedPref.getString(getString(R.string.key_userid), "0");
                float latitude = sharedPref.getFloat(getString(R.string.key_current_latitude), 0);
                float longitude = sharedPref.getFloat(getString(R.string.key_current_longitude), 0);

                // The barcode travels both in the query string built by
                // AppConfig.GetMemberQRCodeInfo and in the form body.
                String urlString = AppConfig.GetMemberQRCodeInfo("?BarcodeValue=" + barcodeValue, true);
                URL url = new URL(urlString);
                JSONObject postDataParams = new JSONObject();

                postDataParams.put("UserId", userId);
                postDataParams.put("BarcodeValue", barcodeValue);
                postDataParams.put("Latitude", latitude);
                postDataParams.put("Longitude", longitude);

                //Request
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Getting the output stream opens the connection, so no explicit connect call is
                // made here.
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                outputStream.close();

                //Response Code & Message
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    return sb.toString();

                } else {

                    cancel(true);
                    return "Response Error: " + responseCode;
                }

            } catch (Exception e) {
                cancel(true);
                return e.getMessage();
            }
        }

        /**
         * On success the name label is written up to three times and each write replaces the last,
         * so merchant_name shows when present, then fullname, then uname. On failure the server's
         * description appears in the status line and in a dialog.
         */
        @Override
        protected void onPostExecute(String result) {

            try {

                JSONObject jObj = new JSONObject(result);

                boolean isSuccess = jObj.getBoolean("success");

                if (isSuccess) {

                    JSONObject dataObject = jObj.getJSONObject("collections");
                    String MemberUserName = dataObject.getString("uname");
                    String MemberFullname = dataObject.getString("fullname");
                    String MerchantName = dataObject.getString("merchant_name");
                    String MerchantLogoUrl = dataObject.getString("merchant_logo");

                    // The logo URL is also stored so ResetPaymentData can show the logo after a
                    // camera or gallery trip.
                    if (MerchantLogoUrl != null) {
                        Uri imageUri = Uri.parse(MerchantLogoUrl);
                        mDraweeMerchantLogo.setImageURI("");
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        imagePipeline.evictFromCache(imageUri);
                        imagePipeline.clearCaches();

                        mDraweeMerchantLogo.setImageURI(imageUri);

                        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(getString(R.string.key_merchant_logo_url), MerchantLogoUrl);
                        editor.commit();
                    }

                    mTextViewMerchantName.setText(MemberUserName);

                    if (MemberFullname != null) {
                        mTextViewMerchantName.setText(MemberFullname);
                    }

                    if (MerchantName != null) {
                        mTextViewMerchantName.setText(MerchantName);
                    }

                    mButtonGetBarcode.setEnabled(true);
                    mButtonPayClose.setVisibility(View.VISIBLE);

                } else {
                    String description = jObj.getString("description");

                    mTextViewPaymentStatus.setText(description);

                    ShowAlertDialog("Message From Server", description);
                    mButtonGetBarcode.setEnabled(true);
                    mButtonPayClose.setVisibility(View.VISIBLE);
                    mTextViewPaymentStatus.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                // Parse errors and missing fields end here, with the exception message as status.
                mTextViewPaymentStatus.setText(e.getMessage());
                mButtonGetBarcode.setEnabled(true);
                mButtonPayClose.setVisibility(View.VISIBLE);
                mTextViewPaymentStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    // Check if Internet or WIFI is available.
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Shows a non-cancellable message with a single OK button that only closes it; callers invoke
     * it from the UI thread.
     */
    public void ShowAlertDialog(String title, String messageString) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(messageString);
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // User cancelled the dialog
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
