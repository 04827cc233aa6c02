/*
 * Lets a user pay a scanned merchant, or make a mobile reload, from a chosen wallet method and
 * currency, with an optional photo sent along with the payment. Three AsyncTask classes post
 * form-encoded data over HTTPS: one looks up the merchant for the stored barcode, one loads
 * payment methods, currencies and balances into two dropdown popups, and one submits the payment.
 * One shared-preferences file carries state between steps: the barcode, the chosen method and
 * currency, the typed form values, the merchant logo URL, the picture path and a saved-data flag.
 * The scanner, camera and gallery return through onActivityResult, which writes that state;
 * onResume then either refills the form from it or clears the picture and reissues the lookups.
 * The attached picture is one PNG file in the app's files directory, written by the picker
 * handlers, rewritten by RotatePhoto, removed by the delete dialog and read by the payment task.
 */
package com.solrelor.app.activity.shopping;

import android.Manifest;
import android.app.AlertDialog;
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
 * Every network task below is an inner class, so it reads and changes this activity's views and
 * fields directly. Under AsyncTask's contract, onPreExecute, onPostExecute and onCancelled run on
 * the UI thread. doInBackground does the preference reads, file work and HTTPS exchange off that
 * thread.
 */
public class ActivityMobileReload extends AppCompatActivity {
    /**
     * Log tag for the activity and its inner tasks. DropdownCurrenciesOnItemClickListener declares
     * its own field of the same name, which shadows this one inside that class.
     */
    private static final String DEBUG_TAG = "MobileTesto";
    private SimpleDraweeView mDraweePaymentPicture;
    private SimpleDraweeView mDraweeMerchantLogo;
    private Button mButtonGetBarcode;
    private Button mButtonPayMerchant;
    private Button mButtonPayClose;
    private AppCompatImageView mImageTakePaymentPicture;
    private AppCompatImageView mImageTakeGalleryPicture;
    private ImageView mImageViewPaymentRotatePicture;
    private ImageView mImageViewPaymentDeletePicture;
    private TextView mTextViewPictureMessages;

    /**
     * Read only in GetMerchantBarcode, where their checked states go to the scanner as the
     * AutoFocus and UseFlash extras.
     */
    private CompoundButton mCheckBoxBarcodeAutoFocus;
    private CompoundButton mCheckBoxBarcodeUseFlash;
    private TextView mTextViewMerchantName;
    private EditText mEditTextTotalPayment;
    private EditText mEditTextBillNumber;
    private EditText mEditTextPaymentDescription;
    private TextView mTextViewWalletBalance;
    private TextView mTextViewPaymentModeName;
    private TextView mTextViewPaymentStatus;
    private Context mContext;
    /**
     * Request codes for startActivityForResult. onActivityResult routes on them, so the three
     * values must stay distinct from each other.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    private static final int REQUEST_TAKE_PICTURE = 200;
    private static final int REQUEST_SELECT_PICTURE = 201;
    /**
     * Root reference taken in onCreate. When getInstance throws, the exception message is toasted
     * and this field stays null.
     */
    private DatabaseReference mDatabase;
    private DatabaseReference mQRPaymentReference;
    private LinearLayout mLayoutMerchantBarcode;
    private LinearLayout mTablePaymentMethods;
    /**
     * Payment methods from the last successful balance reply, each an object with Code and Name.
     * It starts as an empty array in onCreate and GetShoppingWalletBalance replaces it whole. Both
     * dropdown listeners search it by code.
     */
    private JSONArray PaymentMethodsArray;
    /**
     * Balances keyed first by currency code and then by payment method code, so the amount for
     * currency C and method M is WalletBalanceObject[C][M]. It starts empty, so a lookup before
     * the first reply throws inside the callers' try blocks instead of hitting null.
     */
    private JSONObject WalletBalanceObject;

    /**
     * Null until GetShoppingWalletBalance succeeds once, and the two dropdown buttons check for
     * null, so they do nothing before then. Each later success replaces both with new windows.
     */
    PopupWindow mPopupWindowWallets;
    PopupWindow mPopupWindowCurrency;

    /**
     * Entries in the form Name::Code, one per payment method or currency. DropdownAdapter splits
     * them to show the name and tag the row with the code.
     */
    String[] mPopUpWalletsContents;
    String[] mPopUpCurrencyContents;

    /**
     * Codes for permission requests. onRequestPermissionsResult matches them to rerun the camera,
     * gallery or rotate action that asked.
     */
    static final int PERMISSION_REQUEST_TAKE_PHOTO = 1001;
    static final int PERMISSION_REQUEST_TAKE_GALLERY_PHOTO = 1002;
    static final int PERMISSION_REQUEST_ROTATE_PHOTO = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // Kept so the anonymous listeners below can reach a Context for permission checks and
        // dialogs.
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

        // Every text starts empty. The network tasks fill the merchant name, balance and payment
        // mode later, and ResetPaymentData fills the typed fields when the user returns from a
        // picker.
        mTextViewMerchantName.setText(""); mEditTextTotalPayment.setText("");
        mEditTextBillNumber.setText(""); mEditTextPaymentDescription.setText("");
        mTextViewWalletBalance.setText(""); mTextViewPaymentModeName.setText("");
        mTextViewPictureMessages.setText(""); mTextViewPaymentStatus.setText("");

        // Status, picture controls and the payment-method row stay hidden until there is something
        // to show, so the close button is the one visible action at start.
        mButtonPayClose.setVisibility(View.VISIBLE);
        mLayoutMerchantBarcode.setVisibility(View.GONE);
        mTextViewPictureMessages.setVisibility(View.GONE);
        mTextViewPaymentStatus.setVisibility(View.GONE);
        mImageViewPaymentRotatePicture.setVisibility(View.GONE);
        mImageViewPaymentDeletePicture.setVisibility(View.GONE);
        mTablePaymentMethods.setVisibility(View.GONE);

        Button ButtonPaymentWallet = findViewById(R.id.ButtonPaymentMode);
        Button ButtonPaymentCurrency = findViewById(R.id.ButtonPaymentCurrency);

        ButtonPaymentWallet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The window exists only after a successful balance reply. showAsDropDown anchors
                // it just under the pressed button, shifted 5 pixels left.
                if (mPopupWindowWallets != null) {
                    mPopupWindowWallets.showAsDropDown(v, -5, 0);
                }
            }
        });

        ButtonPaymentCurrency.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mPopupWindowCurrency != null) {
                    mPopupWindowCurrency.showAsDropDown(v, -5, 0);
                }
            }
        });

        mButtonGetBarcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GetMerchantBarcode();
            }
        });

        mButtonPayMerchant.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PayMerchant();
            }
        });


        // With CAMERA granted the camera starts at once. Otherwise AskForPermission asks, and
        // onRequestPermissionsResult starts the camera if the user grants it.
        mImageTakePaymentPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check permission.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    TakePhotoFromCamera(); // do something if permission is granted
                }
                else {
                    // permission not granted call method to ask for permission.
                    AskForPermission(Manifest.permission.CAMERA,PERMISSION_REQUEST_TAKE_PHOTO);
                }
            }});


        // Same pattern as the camera button, gated on READ_EXTERNAL_STORAGE and answered under
        // PERMISSION_REQUEST_TAKE_GALLERY_PHOTO.
        mImageTakeGalleryPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    TakePhotoFromGallery(); // do something if permission is granted
                }
                else {
                    // permission not granted call method to ask for permission.
                    AskForPermission(Manifest.permission.READ_EXTERNAL_STORAGE,PERMISSION_REQUEST_TAKE_GALLERY_PHOTO);
                }
            }});

        mImageViewPaymentRotatePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // RotatePhoto is gated on WRITE_EXTERNAL_STORAGE. A grant that arrives later runs
                // it from onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    RotatePhoto(); // do something if permission is granted
                }
                else {
                    // permission not granted call method to ask for permission.
                    AskForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,PERMISSION_REQUEST_ROTATE_PHOTO);
                }

            }});


        mImageViewPaymentDeletePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.activity_payment_title));
                builder.setMessage(mContext.getString(R.string.activity_payment_dialog_message_delete_attachment));
                // The dialog cannot be dismissed by back or an outside touch, so the user must
                // choose yes or no. Choosing no does nothing.
                builder.setCancelable(false)
                        .setPositiveButton(mContext.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                mImageViewPaymentRotatePicture.setVisibility(View.GONE);
                                mImageViewPaymentDeletePicture.setVisibility(View.GONE);
                                mTextViewPictureMessages.setVisibility(View.GONE);
                                mTextViewPictureMessages.setText("");
                                mDraweePaymentPicture.setVisibility(View.GONE);
                                mDraweePaymentPicture.setImageURI("");
                                // Both picture keys are cleared so ResetPaymentData has no picture
                                // to show on the next resume. The file is deleted so
                                // SubmitPaymentPostRequest finds none and sends no image.
                                SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).edit();
                                // Store values between instances here
                                editor.putString(getString(R.string.key_payment_image_path), null);
                                editor.putString(getString(R.string.key_payment_image_data), null);
                                editor.commit();  // Commit to storage

                                // Every picture method in this class uses this same file name in
                                // the app's files directory.
                                File file = new File(getFilesDir(), "PaymentPicture.png");
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.text_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            }});



        mButtonPayClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        try {
            // A failure in Firebase setup is shown as a toast and does not stop the screen from
            // opening.
            mDatabase = FirebaseDatabase.getInstance().getReference();
        }
        catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        SharedPreferences Settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Defaults to false when the key was never set, which keeps the scan controls visible.
        boolean mobileReload = Settings.getBoolean(getString(R.string.key_mobile_reload), false);

        // Empty placeholders, so the dropdown listeners never see null before the first balance
        // reply replaces them.
        WalletBalanceObject =  new JSONObject();
        PaymentMethodsArray =  new JSONArray();

        // Hide Barcode Button if in Mobile Reload mode
        if (mobileReload) {
            mLayoutMerchantBarcode.setVisibility(View.GONE);
        }
        else {
            mLayoutMerchantBarcode.setVisibility(View.VISIBLE);
        }

    }


    @Override
    protected void onResume() {
        // Runs after onActivityResult when the user returns from the scanner, camera or gallery,
        // so it reads the barcode and saved-data flag that handler has just committed.
        Log.d(DEBUG_TAG, "ActivityMobileReload --> onResume");
        super.onResume();

        SharedPreferences Settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String MerchantCode = Settings.getString(getString(R.string.key_barcode),  null);
        boolean PaymentDataSaved = Settings.getBoolean(getString(R.string.key_activity_payment_data_saved), false);

        // The flag is set true by the two picture result handlers in this class and by a cancelled
        // picker, and cleared by a new scan. It marks a return from the camera or gallery, when the
        // form must be refilled from preferences rather than started afresh.
        if (PaymentDataSaved) {
            // ResetPaymentData leaves the flag set, so every later resume also takes this branch
            // until a scan result clears it. ResetPaymentData restarts the balance request itself.
            Log.d(DEBUG_TAG, "PaymentActivity --> onResume --> PaymentDataSaved: TRUE");

            // Reset Activity Page
            ResetPaymentData();

        } else {
            Log.d(DEBUG_TAG, "PaymentActivity --> onResume --> PaymentDataSaved: FALSE");

            // Clear Payment Picture.
            File file = new File(getFilesDir(), "PaymentPicture.png");
            if (file.exists()) {
                // Deleting the file means a payment started from a fresh screen carries no
                // picture, because SubmitPaymentPostRequest attaches whatever PaymentPicture.png
                // holds.
                file.delete();
            }
            // and none is shown from before a new scan
            mDraweePaymentPicture.setVisibility(View.GONE);
            mImageViewPaymentRotatePicture.setVisibility(View.GONE);
            mImageViewPaymentDeletePicture.setVisibility(View.GONE);

            // execute() queues both tasks on AsyncTask's default serial executor, so the merchant
            // lookup finishes before the balance request begins. Without a stored barcode only the
            // balances load.
            if (MerchantCode != null)  new SendQRCodePostRequest().execute();
            new GetShoppingWalletBalance().execute();

        }

    }

    /**
     * Every path ends in requestPermissions with the same one-element array and code. The answer
     * arrives in onRequestPermissionsResult under requestCode.
     */
    private void AskForPermission(String permission, Integer requestCode)
    {
        Log.d(DEBUG_TAG, "ActivityMobileReload --> AskForPermission --> " + requestCode);

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
        else {
            Log.d(DEBUG_TAG, "ActivityMobileReload --> AskForPermission --> Permission already granted.");
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }

    }




    /**
     * Each entry must contain :: with text after it, or reading index 1 throws. For Wallet A::W1
     * the row reads Wallet A and carries W1 as its tag, which the item click listeners read back.
     */
    private ArrayAdapter<String> DropdownAdapter(final String[] PopUpContents){
        // entries are "Name::Code"; the code is kept as the view's tag
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityMobileReload.this, android.R.layout.simple_list_item_1, PopUpContents) {
            public View getView(int position, View convertView, ViewGroup parent) {
                // setting the ID and text for every items in the list
                String item = getItem(position);
                String[] itemArr = item.split("::");
                String text = itemArr[0];
                String id=  itemArr[1];

                // visual settings for the list item
                TextView ItemText = new TextView(ActivityMobileReload.this);
                ItemText.setText(text);
                ItemText.setTag(id);
                // Rows are plain TextViews in white 22 sp text with 10-pixel padding.
                ItemText.setTextSize(22);
                ItemText.setPadding(10, 10, 10, 10);
                ItemText.setTextColor(Color.WHITE);

                return ItemText;
            }
        };
        return adapter;
    }


        /**
         * Built from mPopUpWalletsContents as it stands when called, so GetShoppingWalletBalance
         * fills that array first. The window matches its parent's width and wraps the list's
         * height.
         */
        public PopupWindow PopupWindowWallets() {

        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(this);

        // the drop down list is a list view
        final ListView listViewWallets = new ListView(this);

        // set our adapter and pass our pop up window contents
        listViewWallets.setAdapter(DropdownAdapter(mPopUpWalletsContents));

        // set on item selected
        listViewWallets.setOnItemClickListener( new DropdownWalletsOnItemClickListener() );

        // some other visual settings for popup window
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // set the list view as pop up window content
        popupWindow.setContentView(listViewWallets);

        return popupWindow;
    }


    /**
     * Handles a tap in the wallet dropdown. It saves the chosen method code, then shows the
     * method's name and its balance in the currently saved currency.
     */
    public class DropdownWalletsOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // add some animation when a list item was clicked
            Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            fadeInAnimation.setDuration(10);
            view.startAnimation(fadeInAnimation);

            // dismiss the pop up
            mPopupWindowWallets.dismiss();

            // get the code and name of the selected item
            TextView WalletNameText = (TextView)view;
            // The view is the TextView made by DropdownAdapter, so its tag holds the method code
            // and its text the display name.
            String WalletCode = WalletNameText.getTag().toString();

            Log.d(DEBUG_TAG, "DropdownWalletsOnItemClickListener --> Code --> " + WalletCode);

            String WalletName = WalletNameText.getText().toString();
            Log.d(DEBUG_TAG, "DropdownWalletsOnItemClickListener --> Name --> " + WalletName);

            SharedPreferences appPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String CurrencyCode = appPreferences.getString(getString(R.string.key_currency), null);
            SharedPreferences.Editor editor = appPreferences.edit();
            // The choice is saved before the balance lookup, so it persists even when no balance
            // exists for it. PayMerchant and SubmitPaymentPostRequest both read this key.
            editor.putString(getString(R.string.key_payment_paymode), WalletCode);
            editor.commit();  // Commit to storage

            String PaymentBalance;

            if (WalletBalanceObject != null)
            {
                if (CurrencyCode != null) {
                    try {
                        // For currency USD, method W1 and a balance of 1234567.891, the label
                        // becomes USD 1,234,567.89. A balance of 12.5 gives USD 12.5, since the
                        // pattern's fraction digits are optional. A missing currency or method
                        // throws, and the label falls back to the bare currency code.
                        double WalletBalanceValue = WalletBalanceObject.getJSONObject(CurrencyCode).getDouble(WalletCode);
                        PaymentBalance = CurrencyCode + " " + new DecimalFormat("#,###,###.##").format(WalletBalanceValue);
                    } catch (Exception ex) {
                        PaymentBalance = CurrencyCode;
                        Log.d(DEBUG_TAG, "DropdownWalletsOnItemClickListener --> WalletBalanceObject --> Exception Error");
                        Log.d(DEBUG_TAG, ex.getMessage());
                    }
                } else {
                    PaymentBalance = CurrencyCode;
                }
            } else {
                PaymentBalance = CurrencyCode;
            }

            // Set Payment Mode Name
            mTextViewPaymentModeName.setText(WalletName);
            mTextViewWalletBalance.setText(PaymentBalance);
            mTablePaymentMethods.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Same construction as PopupWindowWallets, but over mPopUpCurrencyContents, with
     * DropdownCurrenciesOnItemClickListener handling taps.
     */
    public PopupWindow PopupWindowCurrency() {

        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(this);

        // the drop down list is a list view
        final ListView listViewCurrency = new ListView(this);

        // set our adapter and pass our pop up window contents
        listViewCurrency.setAdapter(DropdownAdapter(mPopUpCurrencyContents));

        // set on item selected
        listViewCurrency.setOnItemClickListener( new DropdownCurrenciesOnItemClickListener() );

        // some other visual settings for popup window
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // set the list view as pop up window content
        popupWindow.setContentView(listViewCurrency);

        return popupWindow;
    }


    /**
     * Handles a tap in the currency dropdown. It saves the new currency code, then relabels the
     * saved payment method and shows its balance in that currency.
     */
    public class DropdownCurrenciesOnItemClickListener implements AdapterView.OnItemClickListener {
        private static final String DEBUG_TAG = "CurrencyListTesto";


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // add some animation when a list item was clicked
            Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            fadeInAnimation.setDuration(10);
            view.startAnimation(fadeInAnimation);

            // dismiss the pop up
            mPopupWindowCurrency.dismiss();

            // get the code of the selected currency
            TextView CurrencyNameText = (TextView)view;
            // The tag set by DropdownAdapter carries the currency code.
            String SelectedCurrencyCode = CurrencyNameText.getTag().toString();
            Log.d(DEBUG_TAG, "DropdownCurrenciesOnItemClickListener --> selectedCurrencyCode --> " + SelectedCurrencyCode);

            SharedPreferences appPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String SelectedPaymentMode = appPreferences.getString(getString(R.string.key_payment_paymode), null);

            SharedPreferences.Editor editor = appPreferences.edit();
            editor.putString(getString(R.string.key_currency), SelectedCurrencyCode);  // New Currency
            editor.commit();  // Commit to storage

            // Starts as the bare code, so a failed lookup below still shows which currency is
            // chosen.
            String PaymentBalance = SelectedCurrencyCode;
            String PaymentMode = "";

            try {

                // Look up the name of the selected payment mode
                if (SelectedPaymentMode != null && PaymentMethodsArray.length() > 0)
                {
                    // Linear search by code. The name stays empty when the saved method is missing
                    // from the current list, and that empty name then clears the mode label below.
                    for (int i=0; i < PaymentMethodsArray.length(); i++) {
                        JSONObject row = PaymentMethodsArray.getJSONObject(i);
                        String Code = row.getString("Code");
                        String Name = row.getString("Name");

                        if (Code.equals(SelectedPaymentMode))
                        {
                            PaymentMode = Name;
                            break;
                        }

                    }
                }

                if (WalletBalanceObject != null)
                {
                    if (SelectedCurrencyCode != null) {

                        // Indexed by currency, then by method. An absent key throws into the
                        // catch, which keeps the method name found above and leaves the bare
                        // currency code as the balance label.
                        double WalletBalanceValue = WalletBalanceObject.getJSONObject(SelectedCurrencyCode).getDouble(SelectedPaymentMode);
                        PaymentBalance = SelectedCurrencyCode + " " + new DecimalFormat("#,###,###.##").format(WalletBalanceValue);

                    }
                }

            } catch (Exception ex) {
                Log.d(DEBUG_TAG, "DropdownCurrenciesOnItemClickListener --> Exception Error");
                Log.d(DEBUG_TAG, ex.getMessage());
            }


            // Set Payment Mode Name
            mTextViewPaymentModeName.setText(PaymentMode);
            mTextViewWalletBalance.setText(PaymentBalance);
            mTablePaymentMethods.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Refills the form from preferences after a return from the camera or gallery: the typed
     * fields, the merchant logo and the saved picture. It also starts GetShoppingWalletBalance to
     * rebuild the dropdowns and labels. Picture controls are hidden first and shown again only
     * when a picture is found.
     */
    private void ResetPaymentData()
    {
        SharedPreferences Settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        String PaymentImageData = Settings.getString(getString(R.string.key_payment_image_data), null);
        String PaymentImagePath = Settings.getString(getString(R.string.key_payment_image_path), null);
        String MerchantLogo = Settings.getString(getString(R.string.key_merchant_logo_url), null);

        String PaymentTotal = Settings.getString(getString(R.string.key_activity_payment_data_payment_total), null);
        String Billnumber = Settings.getString(getString(R.string.key_activity_payment_data_billnumber), null);
        String Description = Settings.getString(getString(R.string.key_activity_payment_data_description), null);
        String PayMode = Settings.getString(getString(R.string.key_payment_paymode), null);
        String Currency = Settings.getString(getString(R.string.key_currency), null);

        Uri ImageUri = null;
        Uri LogoUri = null;

        try
        {
            mEditTextTotalPayment.setText(PaymentTotal);
            mEditTextBillNumber.setText(Billnumber);
            mEditTextPaymentDescription.setText(Description);

            mImageViewPaymentRotatePicture.setVisibility(View.GONE);
            mImageViewPaymentDeletePicture.setVisibility(View.GONE);
            mDraweePaymentPicture.setVisibility(View.GONE);

            // Launched before the logo and picture steps, so an exception in those steps still
            // leaves the balances loading.
            new GetShoppingWalletBalance().execute();

            if (MerchantLogo != null)
            {
                // Setting an empty URI clears the old image first. Evicting this URI and clearing
                // the caches then makes Fresco fetch the logo again rather than show a cached
                // copy.
                LogoUri = Uri.parse(MerchantLogo);
                mDraweeMerchantLogo.setImageURI("");
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.evictFromCache(LogoUri);
                imagePipeline.clearCaches();
                mDraweeMerchantLogo.setImageURI(LogoUri);
            }

            // The path is the app's PaymentPicture.png when a picker handler wrote it, or
            // otherwise the source path those handlers got from GetPathFromUri. A rotated or
            // replaced picture keeps the same file URI, so the same cache eviction is needed here.
            if (PaymentImagePath != null)
            {
                ImageUri = Uri.fromFile(new File(PaymentImagePath));
                mDraweePaymentPicture.setImageURI("");
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.evictFromCache(ImageUri);
                imagePipeline.clearCaches();
                mDraweePaymentPicture.setImageURI(ImageUri);
                mDraweePaymentPicture.setVisibility(View.VISIBLE);
                mImageViewPaymentRotatePicture.setVisibility(View.VISIBLE);
                mImageViewPaymentDeletePicture.setVisibility(View.VISIBLE);
            }
            else if (PaymentImageData != null) {

                // Reached only when no path is stored. Both picker handlers store a path and set
                // this key to null.
                Log.d(DEBUG_TAG, "ResetPaymentData --> ImagePaymentData --> OK");
                byte[] PaymentImageBytes = Base64.decode(PaymentImageData, Base64.DEFAULT);

                mImageViewPaymentRotatePicture.setVisibility(View.VISIBLE);
                mImageViewPaymentDeletePicture.setVisibility(View.VISIBLE);
                mDraweePaymentPicture.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Log.d(DEBUG_TAG, "ActivityMobileReload --> ResetPaymentData Exception");
            Log.d(DEBUG_TAG, e.getMessage());
        }

    }


    /**
     * Writes the typed total, bill number and description to preferences before the camera or
     * gallery opens. ResetPaymentData can then restore them when the activity resumes, even if the
     * activity was recreated in between.
     */
    private void SavePaymentData()
    {
        SharedPreferences Settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        String Barcode = Settings.getString(getString(R.string.key_barcode),  null);
        String MerchantLogo = Settings.getString(getString(R.string.key_merchant_logo_url), null);

        String PayMode = Settings.getString(getString(R.string.key_payment_paymode), null);
        String Currency = Settings.getString(getString(R.string.key_currency), null);

        String PaymentTotal = mEditTextTotalPayment.getText().toString();
        String BillNumber = mEditTextBillNumber.getText().toString();
        String PaymentDescription = mEditTextPaymentDescription.getText().toString();

        SharedPreferences.Editor editor = Settings.edit();
        editor.putString(getString(R.string.key_barcode), Barcode);
        editor.putString(getString(R.string.key_merchant_logo_url), MerchantLogo);
        // An editor keeps the last put for a key, so the currency ends up as the saved value when
        // one exists and is removed otherwise, for GetShoppingWalletBalance to store its server
        // default.
        editor.putString(getString(R.string.key_currency), null);   // RESET
        // Values are stored exactly as typed. PayMerchant validates them only when the user pays.
        editor.putString(getString(R.string.key_activity_payment_data_payment_total), PaymentTotal);
        editor.putString(getString(R.string.key_activity_payment_data_billnumber), BillNumber);
        editor.putString(getString(R.string.key_activity_payment_data_description), PaymentDescription);

        if (PayMode != null)
        {
            editor.putString(getString(R.string.key_payment_paymode), PayMode);
        }

        if (Currency != null)
        {
            editor.putString(getString(R.string.key_currency), Currency);
        }

        // commit() writes synchronously, so the values are on disk before startActivityForResult
        // leaves the screen.
        editor.commit();

    }


    /**
     * Saves the form, clears any picture message and opens the camera app. The outcome arrives in
     * onActivityResult under REQUEST_TAKE_PICTURE.
     */
    private void TakePhotoFromCamera()
    {
        SavePaymentData();

        mTextViewPictureMessages.setVisibility(View.GONE);
        mTextViewPictureMessages.setText("");

        // Start the camera activity.
        Intent TakePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No output URI extra is given, so the camera app returns a small thumbnail bitmap in the
        // result's data extra, which OnSelectFromCameraResult reads.
        TakePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(TakePictureIntent, REQUEST_TAKE_PICTURE);
    }

    /**
     * Same sequence as TakePhotoFromCamera, but it picks an existing image from the external
     * images collection. The result comes back under REQUEST_SELECT_PICTURE.
     */
    private void TakePhotoFromGallery()
    {
        SavePaymentData();

        mTextViewPictureMessages.setVisibility(View.GONE);
        mTextViewPictureMessages.setText("");

        // Start the gallery intent and check for the result in onActivityResult callback.
        Intent SelectPictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        SelectPictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(SelectPictureIntent, REQUEST_SELECT_PICTURE);
    }


    /**
     * Turns the saved picture a quarter turn, rewrites PaymentPicture.png in place and refreshes
     * the preview. Nothing happens when the file is missing, and any exception is only logged.
     */
    private void RotatePhoto()
    {

        Bitmap bitmap = null;
        SharedPreferences Settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        File ImageFile = null;
        Uri PictureUri = null;

        ImageFile = new File(getFilesDir(), "PaymentPicture.png");
        PictureUri = Uri.fromFile(ImageFile);
        String PicturePath = ImageFile.getAbsolutePath();

        try {
            if (ImageFile.exists())
            {
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), PictureUri);

                Matrix matrix = new Matrix();
                // setup rotation degree
                matrix.postRotate(+90);

                // A positive angle turns the image clockwise on screen and swaps its sides, so a
                // 300 by 200 picture comes back as 200 by 300. Filtering is on, for a smoother
                // result.
                Bitmap RotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),  matrix,  true);

                final ByteArrayOutputStream Stream = new ByteArrayOutputStream(32);
                // PNG is lossless, so the quality argument of 100 has no effect, and repeated
                // rotations do not degrade the picture.
                RotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, Stream);

                byte[] ImageData = Stream.toByteArray();
                Stream.flush();
                Stream.close();

                // Delete old file
                int intDeleted = ImageFile.delete() ? 1 : 0;
                // The new bytes are written only when the old file was deleted. If deletion fails,
                // the old picture stays and the preview is not refreshed.
                if (intDeleted == 1) {
                    // Create New file
                    FileOutputStream FileStream = new FileOutputStream(ImageFile, false);
                    FileStream.write(ImageData);
                    FileStream.flush();
                    FileStream.close();

                    // The rewrite does not change the URI, so the cached image must be evicted for
                    // the preview to show the rotated one.
                    mDraweePaymentPicture.setImageURI("");
                    ImagePipeline imagePipeline = Fresco.getImagePipeline();
                    imagePipeline.evictFromCache(PictureUri);
                    imagePipeline.clearCaches();
                    mDraweePaymentPicture.setImageURI(PictureUri);
                    mDraweePaymentPicture.setVisibility(View.VISIBLE);
                }

            } else {
                Log.d(DEBUG_TAG, "RotatePhoto --> File NOT exists --> " + PicturePath);
            }

        } catch (Exception e) {
            Log.d(DEBUG_TAG, "ActivityMobileReload --> RotatePhoto --> Exception");
            Log.d(DEBUG_TAG, e.getMessage());
        }

    }

    /**
     * The scan button stays disabled while the scanner is open. onActivityResult enables it again
     * when the scan fails or returns no barcode. After a stored scan, SendQRCodePostRequest
     * enables it when the lookup completes.
     */
    private void GetMerchantBarcode()
    {

        // launch barcode activity.
        mButtonGetBarcode.setEnabled(false);
        Intent intent = new Intent(this, ActivityBarcodeCapture.class);
        intent.putExtra("AutoFocus", mCheckBoxBarcodeAutoFocus.isChecked());
        intent.putExtra("UseFlash", mCheckBoxBarcodeUseFlash.isChecked());

        startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }


    /**
     * Execute Wallet Payment Request
     *
     */
    private void PayMerchant()
    {
        // Validates the saved merchant, currency and method and the typed total, then starts
        // SubmitPaymentPostRequest. The first failed check stops the payment, and its message is
        // shown in the status text.
        mTextViewPaymentStatus.setText("");
        mTextViewPaymentStatus.setVisibility(View.GONE);

        SharedPreferences Settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String MerchantId = Settings.getString(getString(R.string.key_barcode), null);
        String CurrencyCode = Settings.getString(getString(R.string.key_currency), null);
        String PaymentMode = Settings.getString(getString(R.string.key_payment_paymode), null);
        boolean MobileReload = Settings.getBoolean(getString(R.string.key_mobile_reload), false);

        double TotalPayment = 0;
        String BillNumber = "";

        if (MerchantId != null)
        {
            try {
                String PaymentTotal = mEditTextTotalPayment.getText().toString();
                BillNumber = mEditTextBillNumber.getText().toString();

                // Total Payment
                if (TextUtils.isEmpty(PaymentTotal)) { throw new Exception("Invalid total to pay."); }
                if (PaymentTotal.equals("")) { throw new Exception("Invalid total to pay."); }
                // Text that is not a number, such as 12a, throws NumberFormatException, and its
                // message is shown. 12.50 passes as 12.5. Only negative totals are rejected, so 0
                // passes.
                TotalPayment = Double.parseDouble(PaymentTotal);
                if (TotalPayment < 0) { throw new Exception("Invalid total to pay."); }

                // Payment Currency
                if (CurrencyCode == null) { throw new Exception(getString(R.string.activity_payment_message_select_currency)); }

                // Payment Mode
                if (PaymentMode == null) { throw new Exception(getString(R.string.activity_payment_message_select_paymentmode)); }

                // Bill Number
                if (MobileReload)
                {
                    // Only mobile reload mode requires a bill number. Otherwise an empty bill
                    // number is sent as it is.
                    if (TextUtils.isEmpty(BillNumber)) { throw new Exception(getString(R.string.activity_payment_message_required_billnumber)); }
                    if (BillNumber.equals("")) { throw new Exception(getString(R.string.activity_payment_message_required_billnumber)); }
                }

                // Submit payment at service
                new SubmitPaymentPostRequest().execute();

            } catch (Exception ex) {

                mTextViewPaymentStatus.setText(ex.getMessage());
                mTextViewPaymentStatus.setVisibility(View.VISIBLE);
            }

        } else {

            // A barcode stored by any earlier scan counts, since the key persists in preferences.
            mTextViewPaymentStatus.setText("Please scan Merchant code.");
            mTextViewPaymentStatus.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Loads the user's payment methods, currencies and wallet balances, then rebuilds both
     * dropdowns and shows the saved or default method with its balance. The close button is hidden
     * while the task runs and shown again on every outcome.
     */
    public class GetShoppingWalletBalance extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute(){
            mButtonPayClose.setVisibility(View.GONE);
            // The method row stays hidden until onPostExecute finds a method or balance to show.
            mTablePaymentMethods.setVisibility(View.GONE);
        }


        @Override
        protected void onCancelled(final String message) {
            // Runs instead of onPostExecute once cancel has been called. It receives the text
            // doInBackground returned, either an HTTP status or an exception message, and only
            // logs it.
            if (!TextUtils.isEmpty(message))
            {
                Log.d(DEBUG_TAG, message);
            }

            mButtonPayClose.setVisibility(View.VISIBLE);

        }


        @Override
        protected String doInBackground(String... params) {
            try {



                try {

                    // An offline device fails before any request is made, and the message is
                    // handed to onCancelled.
                    if (!isOnline()) {
                        throw new Exception("Please check your internet connection...");
                    }


                    String ReturnData = "";
                    SharedPreferences Settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    // When nothing is stored, user 0 and coordinates 0,0 are sent.
                    String userId = Settings.getString(getString(R.string.key_userid), "0");
                    boolean CashModeLastVisible = Settings.getBoolean(getString(R.string.key_payment_showcashmode), false);
                    int CashMode = 0;
                    float latitude = Settings.getFloat(getString(R.string.key_current_latitude), 0);
                    float longitude = Settings.getFloat(getString(R.string.key_current_longitude), 0);

                    // The cash mode preference is sent as 1 when set and 0 otherwise.
                    if (CashModeLastVisible) {
                        CashMode = 1;
                    }

                    String mURL = AppConfig.URL_GET_MEMBER_WALLET_BALANCE;

                    URL url = new URL(mURL);
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("UserId", userId);
                    jsonParam.put("ShowCashMode", CashMode);
                    jsonParam.put("IsMobileReload", 1);
                    jsonParam.put("Latitude", latitude);
                    jsonParam.put("Longitude", longitude);

                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    // Read and connect timeouts are 15 seconds each. A timeout throws into the
                    // catch below and cancels the task.
                    urlConnection.setReadTimeout(15000 /* milliseconds */);
                    urlConnection.setConnectTimeout(15000 /* milliseconds */);
                    urlConnection.setRequestMethod("POST");

                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    // The JSON object is only a container here. getPostDataString turns it into
                    // key=value pairs joined by &, so the body goes out form-encoded.
                    writer.write(getPostDataString(jsonParam));

                    writer.flush();
                    writer.close();
                    os.close();
                    int responseCode = urlConnection.getResponseCode();

                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream()));
                        StringBuffer response = new StringBuffer("");
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // Lines are joined without separators, which suits a single JSON
                            // reply.
                            response.append(line);
                        }

                        bufferedReader.close();

                        ReturnData = response.toString();
                    } else {
                        // Any status other than 200 cancels the task, so this text reaches
                        // onCancelled rather than onPostExecute.
                        ReturnData = "Response Error: " + responseCode;
                        cancel(true);
                    }

                    urlConnection.disconnect();
                    return ReturnData;

                } catch (Exception e) {
                    cancel(true);
                    return (e.getMessage());
                }


            } catch (Throwable t) {
                // Only throwables that are not Exceptions reach this rethrow.
                throw t;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                boolean success = false;

                // The reply must be a JSON object with a success flag. Anything else throws into
                // the catch, which logs the error and shows the close button.
                JSONObject jObj = new JSONObject(result);
                success = jObj.getBoolean("success");

                if (success) {

                    JSONArray MyCurrencies = jObj.getJSONArray("MyCurrencies");
                    JSONArray AllCurrencies = jObj.getJSONArray("AllCurrencies");

                    // These two fields are replaced before any popup is built, so both dropdown
                    // listeners read the new data.
                    PaymentMethodsArray = jObj.getJSONArray("PaymentMethods");

                    WalletBalanceObject = jObj.getJSONObject("WalletBalance");

                    String DefaultCurrency = jObj.getString("DefaultCurrency");
                    String DefaultMethod = jObj.getString("DefaultMethod");

                    // store the server defaults when nothing is selected yet.
                    SharedPreferences appPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    String savedMethod = appPreferences.getString(getString(R.string.key_payment_paymode), null);
                    String savedCurrency = appPreferences.getString(getString(R.string.key_currency), null);

                    SharedPreferences.Editor editor = appPreferences.edit();

                    // Server defaults are stored only for keys that are still empty. A choice the
                    // user made earlier, or one restored by SavePaymentData, survives the refresh.
                    if (savedMethod == null)
                    {
                        editor.putString(getString(R.string.key_payment_paymode), DefaultMethod);
                    }

                    if (savedCurrency == null)
                    {
                        editor.putString(getString(R.string.key_currency), DefaultCurrency);
                    }

                    editor.commit();
                    // Reading back after commit gives the saved choice when one existed and the
                    // server default otherwise. The labels below use these values.
                    DefaultMethod = appPreferences.getString(getString(R.string.key_payment_paymode), DefaultMethod);
                    DefaultCurrency = appPreferences.getString(getString(R.string.key_currency), DefaultCurrency);

                    // Load Wallet PopMenu


                    List<String> wallets = new ArrayList<String>();

                    // build the popup entries.
                    for (int i=0; i < PaymentMethodsArray.length(); i++) {
                        // Each method becomes a Name::Code entry for DropdownAdapter. A row
                        // missing Code or Name throws and aborts the rest of the reply handling.
                        JSONObject row = PaymentMethodsArray.getJSONObject(i);
                        String Code = row.getString("Code");
                        String Name = row.getString("Name");
                        wallets.add(Name + "::" + Code);
                    }

                    // The entries array must be filled before PopupWindowWallets runs, since the
                    // adapter takes it at construction.
                    mPopUpWalletsContents = new String[wallets.size()];
                    wallets.toArray(mPopUpWalletsContents);

                    // build the popup
                    mPopupWindowWallets = PopupWindowWallets();



                    List<String> currencies = new ArrayList<String>();

                    // build the popup entries, own currencies first.
                    for (int i=0; i < MyCurrencies.length(); i++) {
                        JSONObject row = MyCurrencies.getJSONObject(i);
                        String Code = row.getString("Code");
                        String Name = row.getString("Name");
                        currencies.add(Name + "::" + Code);
                    }

                    // All currencies are appended after the user's own, so a code present in both
                    // lists appears twice in the dropdown.
                    for (int i=0; i < AllCurrencies.length(); i++) {
                        JSONObject row = AllCurrencies.getJSONObject(i);
                        String Code = row.getString("Code");
                        String Name = row.getString("Name");
                        currencies.add(Name + "::" + Code);
                    }

                    mPopUpCurrencyContents = new String[currencies.size()];
                    currencies.toArray(mPopUpCurrencyContents);

                    // build the popup
                    mPopupWindowCurrency = PopupWindowCurrency();



                    // The labels below are filled from the saved choice, which the payment sends.
                    String PaymentMode = "";

                    // Set default payment mode
                    for (int i=0; i < PaymentMethodsArray.length(); i++) {
                        // The mode label is set only when the saved or default method code appears
                        // in the list. Otherwise it keeps its previous text.
                        JSONObject row = PaymentMethodsArray.getJSONObject(i);
                        String Code = row.getString("Code");
                        String Name = row.getString("Name");

                        if (Code.equals(DefaultMethod))
                        {
                            PaymentMode = Name;
                            mTextViewPaymentModeName.setText(PaymentMode);
                            mTablePaymentMethods.setVisibility(View.VISIBLE);
                            break;
                        }

                    }

                    // Set default payment balance
                    String PaymentBalance = "";

                    // Same nested lookup as the dropdown listeners: for example, USD then W1 gives
                    // USD 1,234,567.89. A missing pair throws into the catch, so the balance label
                    // keeps its old text while the popups built above stay in place.
                    if (WalletBalanceObject != null && DefaultCurrency != null && DefaultMethod != null)
                    {
                        double WalletBalanceValue = WalletBalanceObject.getJSONObject(DefaultCurrency).getDouble(DefaultMethod);
                        PaymentBalance = DefaultCurrency + " " + new DecimalFormat("#,###,###.##").format(WalletBalanceValue);
                        mTextViewWalletBalance.setText(PaymentBalance);
                        mTablePaymentMethods.setVisibility(View.VISIBLE);
                    }


                } else {

                    // A failed reply only logs the server description. The dropdowns and labels
                    // keep what they held before.
                    String description = jObj.getString("description");
                    Log.d(DEBUG_TAG, "GetShoppingWalletBalance --> onPostExecute --> Failed");
                    Log.d(DEBUG_TAG, description);

                }

                mButtonPayClose.setVisibility(View.VISIBLE);

            } catch (Exception ex) {
                Log.d(DEBUG_TAG, "GetShoppingWalletBalance --> onPostExecute --> Exception Error");
                Log.d(DEBUG_TAG, ex.getMessage());
                mButtonPayClose.setVisibility(View.VISIBLE);
            }

        }


    }



    /**
     * Sends the payment. onPreExecute locks the buttons and reads the form. doInBackground reads
     * the saved choices and the picture and posts them. onPostExecute or onCancelled then sets the
     * buttons and status from the outcome.
     */
    public class SubmitPaymentPostRequest extends AsyncTask<String, Void, String> {

        /**
         * Copied from the form on the UI thread in onPreExecute, so doInBackground never touches
         * the EditTexts.
         */
        private double mTotalPaymentAmount = 0;
        private String mCurrencyCode = "";
        private String mPaymentMethodCode  = "";
        private String mPaymentDescription  = "";
        private String mBillNumber = "";

        @Override
        protected void onPreExecute() {

            // Both buttons stay visible but disabled during the request, so a second payment
            // cannot start until an outcome re-enables them.
            mTextViewPaymentStatus.setText(getString(R.string.message_please_wait));
            mTextViewPaymentStatus.setVisibility(View.VISIBLE);
            mButtonPayMerchant.setVisibility(View.VISIBLE);
            mButtonPayClose.setVisibility(View.VISIBLE);
            mButtonPayMerchant.setEnabled(false);
            mButtonPayClose.setEnabled(false);

            String PaymentTotal = mEditTextTotalPayment.getText().toString();

            mBillNumber = mEditTextBillNumber.getText().toString();
            mPaymentDescription = mEditTextPaymentDescription.getText().toString();
            // PayMerchant has already parsed this same text successfully before starting the task.
            mTotalPaymentAmount = Double.parseDouble(PaymentTotal);
        }


        @Override
        protected void onCancelled(final String message) {
            // Covers the offline, non-200, empty-reply and exception outcomes, all of which call
            // cancel. The returned text replaces the generic cancelled message when it is not
            // empty.
            Log.d(DEBUG_TAG, "SubmitPaymentPostRequest --> onCancelled");

            mTextViewPaymentStatus.setText("Process has been cancelled.");
            if (!TextUtils.isEmpty(message))
            {
                Log.d(DEBUG_TAG, message);
                mTextViewPaymentStatus.setText(message);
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

                String ReturnData = "";

                try {

                    if (isOnline()) {

                        SharedPreferences Settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                        // The same 0 defaults as the balance request are used when the user or
                        // merchant is unset.
                        String mUserId = Settings.getString(getString(R.string.key_userid), "0");
                        String mMerchantId = Settings.getString(getString(R.string.key_barcode), "0");
                        mCurrencyCode = Settings.getString(getString(R.string.key_currency), null);
                        mPaymentMethodCode = Settings.getString(getString(R.string.key_payment_paymode), null);
                        float mCurrentLatitude = Settings.getFloat(getString(R.string.key_current_latitude), 0);
                        float mCurrentLongitude = Settings.getFloat(getString(R.string.key_current_longitude), 0);
                        String PaymentImageData = null;

                        // This is the same PaymentPicture.png that the picker handlers and
                        // RotatePhoto write.
                        File ImageFile = new File(getFilesDir(), "PaymentPicture.png");
                        Uri PictureUri = Uri.fromFile(ImageFile);
                        String PicturePath = ImageFile.getAbsolutePath();

                        try {
                            // A missing or unreadable picture only leaves PaymentImageData null,
                            // so the payment still goes out without an image.
                            if (ImageFile.exists())
                            {
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), PictureUri);

                                if (bitmap != null) {
                                    final ByteArrayOutputStream Stream = new ByteArrayOutputStream(32);
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, Stream);
                                    byte[] ImageData = Stream.toByteArray();
                                    Stream.flush();
                                    Stream.close();

                                    // The PNG bytes are sent Base64 encoded in the ImageCapture
                                    // field. Base64.DEFAULT inserts line breaks, which the form
                                    // encoding escapes along with the other special characters.
                                    PaymentImageData = Base64.encodeToString(ImageData, Base64.DEFAULT);
                                }

                            } else {
                                Log.d(DEBUG_TAG, "doInBackground --> File NOT exists --> " + PicturePath);
                            }

                        } catch (Exception e) {
                            Log.d(DEBUG_TAG, "doInBackground --> PaymentPictureFile --> Exception");
                            Log.d(DEBUG_TAG, e.getMessage());
                        }

                        // Get version number
                        int mVersionNumber = 0;

                        try {
                            PackageManager PacManager = ActivityMobileReload.this.getPackageManager();
                            PackageInfo PacInfo = PacManager.getPackageInfo(ActivityMobileReload.this.getPackageName(), 0);
                            // If the package lookup fails, the version is sent as 0.
                            mVersionNumber = PacInfo.versionCode;
                        } catch (Exception e) {
                            Log.d(DEBUG_TAG, "doInBackground --> mVersionNumber --> Exception");
                            Log.d(DEBUG_TAG, e.getMessage());
                        }

                        String mURL = AppConfig.URL_SHOPPING_PAYMENT;

                        URL url = new URL(mURL);
                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("UserId", mUserId);
                        jsonParam.put("MerchantId", mMerchantId);
                        jsonParam.put("PaymentMode", mPaymentMethodCode);
                        jsonParam.put("CurrencyCode", mCurrencyCode);
                        jsonParam.put("TotalPayment", mTotalPaymentAmount);
                        jsonParam.put("BillNumber", mBillNumber);
                        jsonParam.put("Description", mPaymentDescription);
                        jsonParam.put("ImageCapture", PaymentImageData);
                        jsonParam.put("IsMobileReload", 1);
                        jsonParam.put("AppVersion", mVersionNumber);
                        jsonParam.put("Latitude", mCurrentLatitude);
                        jsonParam.put("Longitude", mCurrentLongitude);

                        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                        urlConnection.setReadTimeout(15000 /* milliseconds */);
                        urlConnection.setConnectTimeout(15000 /* milliseconds */);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Host", url.getHost());
                        // Declares the body as form data, matching what getPostDataString
                        // produces.
                        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        // A chunk length of 0 selects the default chunk size, so the body streams
                        // without its length being known first. This matters when a Base64 picture
                        // makes the body large.
                        urlConnection.setChunkedStreamingMode(0);

                        urlConnection.connect();

                        OutputStream os = urlConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(getPostDataString(jsonParam));

                        writer.flush();
                        writer.close();
                        os.close();
                        int responseCode = urlConnection.getResponseCode();

                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            // read and store the return data from the service.
                            urlConnection.connect();

                            BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(urlConnection.getInputStream()));
                            StringBuffer response = new StringBuffer("");
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                response.append(line);
                            }

                            bufferedReader.close();

                            // An empty body on a 200 reply is treated as a failure and cancels the
                            // task with its own message.
                            ReturnData = response.toString();

                            // Make sure we really get a return string
                            if (TextUtils.isEmpty(ReturnData)) {

                                // disconnect from the server.
                                urlConnection.disconnect();

                                // cancel the async task.
                                cancel(true);

                                return "System error. No output returned.";

                            } else {

                                // disconnect from server.
                                urlConnection.disconnect();
                                return ReturnData;
                            }

                        } else {

                            // disconnect from the server.
                            urlConnection.disconnect();

                            Log.d(DEBUG_TAG, "SubmitPaymentPostRequest --> Response Error");
                            // The status code becomes the text that onCancelled shows to the user.
                            ReturnData = "Response Error: " + responseCode;

                            // cancel the async task.
                            cancel(true);

                            return ReturnData;
                        }

                    } else {
                        // Thrown into the catch below, so the offline message reaches onCancelled
                        // through cancel.
                        throw new Exception(getString(R.string.message_check_internet_connection));
                    }

                } catch (Exception e) {
                    cancel(true);
                    return (e.getMessage());
                }


            } catch (Throwable t) {
                throw t;
            }

        }


        @Override
        protected void onPostExecute(String result) {

            try {

                // A reply that is not JSON, or that lacks success, lands in the catch, which
                // re-enables both buttons and shows the parse error as status.
                JSONObject jObj = new JSONObject(result);
                boolean success = jObj.getBoolean("success");

                if (!success) {
                    String description = jObj.getString("description");
                    mTextViewPaymentStatus.setText(description);
                    mButtonPayMerchant.setEnabled(true);
                    mButtonPayClose.setEnabled(true);
                    mButtonPayMerchant.setText(getString(R.string.button_label_payment_paynow));
                    mButtonPayClose.setVisibility(View.VISIBLE);
                    mTextViewPaymentStatus.setVisibility(View.VISIBLE);
                } else {

                    // success alone is not enough: the reply must also carry a MemberShoppingId
                    // above 0, or the payment is treated as failed.
                    int MemberShoppingId = jObj.getInt("MemberShoppingId");

                    // On success the pay button is hidden and stays disabled, so the same form
                    // cannot be paid twice, and only close remains.
                    if (MemberShoppingId > 0)
                    {
                        // Disable payment button and make payment successful.
                        mButtonPayMerchant.setEnabled(false);
                        mButtonPayClose.setEnabled(true);
                        mButtonPayMerchant.setVisibility(View.GONE);
                        mButtonPayClose.setVisibility(View.VISIBLE);
                        mTextViewPaymentStatus.setText(getString(R.string.activity_payment_message_success));
                    }
                    else
                    {
                        mTextViewPaymentStatus.setText("Payment error. Could not create transaction on server.");
                        mButtonPayMerchant.setEnabled(true);
                        mButtonPayClose.setEnabled(true);
                        mButtonPayMerchant.setVisibility(View.VISIBLE);
                        mButtonPayMerchant.setText(getString(R.string.button_label_payment_paynow));
                        mButtonPayClose.setVisibility(View.VISIBLE);
                        mTextViewPaymentStatus.setVisibility(View.VISIBLE);
                    }

                }

            } catch (Exception e) {
                mTextViewPaymentStatus.setText(e.getMessage());
                mButtonPayMerchant.setEnabled(true);
                mButtonPayClose.setEnabled(true);
                mButtonPayMerchant.setVisibility(View.VISIBLE);
                mButtonPayMerchant.setText(getString(R.string.button_label_payment_paynow));
                mButtonPayClose.setVisibility(View.VISIBLE);
                mTextViewPaymentStatus.setVisibility(View.VISIBLE);

            }

        }
    }



    /**
     * Looks up the merchant for the stored barcode and shows its name and logo. The close button
     * is hidden while the task runs, and both the close and scan buttons come back on every
     * outcome.
     */
    public class SendQRCodePostRequest extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Clears the previous merchant name, so a failed lookup does not leave an old one on
            // screen.
            mTextViewPaymentStatus.setText("");
            mTextViewMerchantName.setText("");

            mButtonPayClose.setVisibility(View.GONE);
            mTextViewPaymentStatus.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled(final String message) {
            if (!TextUtils.isEmpty(message))
            {
                Log.d(DEBUG_TAG, "onCancelled --> " + message);
            }

            mButtonGetBarcode.setEnabled(true);
            mButtonPayClose.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                String ReturnData = "";


                try {

                    SharedPreferences Settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    // The barcode is read back from preferences, where the scan result handler
                    // stored it. 0 is sent if it is missing.
                    String BarcodeValue = Settings.getString(getString(R.string.key_barcode),  "0");
                    String userId = Settings.getString(getString(R.string.key_userid), "0");
                    float latitude = Settings.getFloat(getString(R.string.key_current_latitude), 0);
                    float longitude = Settings.getFloat(getString(R.string.key_current_longitude), 0);

                    // The barcode goes both into the query string built by AppConfig and into the
                    // form body.
                    String mURL = AppConfig.GetMemberQRCodeInfo("?BarcodeValue=" + BarcodeValue, true);

                    URL url = new URL(mURL);
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("UserId", userId);
                    jsonParam.put("BarcodeValue", BarcodeValue);
                    jsonParam.put("Latitude", latitude);
                    jsonParam.put("Longitude", longitude);

                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(15000 /* milliseconds */);
                    urlConnection.setConnectTimeout(15000 /* milliseconds */);
                    urlConnection.setRequestMethod("POST");

                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // Opening the output stream connects implicitly, so no explicit connect call
                    // is needed before writing.
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(getPostDataString(jsonParam));

                    writer.flush();
                    writer.close();
                    os.close();
                    int responseCode = urlConnection.getResponseCode();

                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream()));
                        StringBuffer response = new StringBuffer("");
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            response.append(line);
                        }

                        bufferedReader.close();

                        ReturnData = response.toString();

                        return ReturnData;

                    } else {
                        // A non-200 status cancels the task. onCancelled logs it and restores the
                        // buttons, and the merchant name stays empty.
                        ReturnData = "Response Error: " + responseCode;
                        cancel(true);
                        return ReturnData;
                    }




                } catch (Exception e) {
                    // The returned message goes to onCancelled, which logs it and enables the scan
                    // and close buttons again.
                    cancel(true);
                    return (e.getMessage());
                }


            } catch (Throwable t) {
                throw t;
            }

        }

        @Override
        protected void onPostExecute(String result) {

            try {

                JSONObject jObj = new JSONObject(result);
                boolean success = jObj.getBoolean("success");

                if (!success) {
                    String description = jObj.getString("description");
                    mTextViewPaymentStatus.setText(description);
                    // The server's reason is put in the status text and also shown in a dialog the
                    // user must acknowledge.
                    ShowAlertDialog("Message From Server", description);
                    mButtonGetBarcode.setEnabled(true);
                    mButtonPayClose.setVisibility(View.VISIBLE);
                    mTextViewPaymentStatus.setVisibility(View.VISIBLE);
                } else {

                    JSONObject mCollections = jObj.getJSONObject("collections");
                    String uname = mCollections.getString("uname");
                    String fullname = mCollections.getString("fullname");
                    String mMerchantName = mCollections.getString("merchant_name");
                    // getString throws when any of the four keys is absent. That sends the reply
                    // to the catch, which shows the error as status.
                    String mMerchantLogo = mCollections.getString("merchant_logo");

                    if (mMerchantLogo != null)
                    {
                        Uri ImageUri = Uri.parse(mMerchantLogo);
                        // Evicting and clearing the caches makes a logo at a reused URL load again
                        // rather than come from cache.
                        mDraweeMerchantLogo.setImageURI("");
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        imagePipeline.evictFromCache(ImageUri);
                        imagePipeline.clearCaches();
                        mDraweeMerchantLogo.setImageURI(ImageUri);

                        // Save settings
                        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).edit();
                        // Saved so ResetPaymentData can show the logo again after the user returns
                        // from the camera or gallery.
                        editor.putString(getString(R.string.key_merchant_logo_url), mMerchantLogo);
                        editor.commit();  // Commit to storage
                    }

                    // Show the most specific name available.
                    mTextViewMerchantName.setText(uname);
                    // Each later call replaces the text, so merchant_name wins over fullname and
                    // fullname wins over uname.
                    if (fullname != null) mTextViewMerchantName.setText(fullname);
                    if (mMerchantName != null) mTextViewMerchantName.setText(mMerchantName);

                    mButtonGetBarcode.setEnabled(true);
                    mButtonPayClose.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                mTextViewPaymentStatus.setText(e.getMessage());
                mButtonGetBarcode.setEnabled(true);
                mButtonPayClose.setVisibility(View.VISIBLE);
                mTextViewPaymentStatus.setVisibility(View.VISIBLE);
            }

        }
    }


    /**
     * Scanner results store the barcode; picture results are passed to their handlers, and a
     * cancelled picker restores the form as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scanner results are handled first. Picture results are then split into cancelled and
        // delivered cases below.
        if (requestCode == RC_BARCODE_CAPTURE) {

            // Either the Play services success code or RESULT_OK counts as a completed scan.
            if (resultCode == CommonStatusCodes.SUCCESS || resultCode == RESULT_OK) {
                if (data != null) {

                    // The scanner activity returns its result as a Barcode parcel under this
                    // extra.
                    Barcode barcode = data.getParcelableExtra("Barcode");

                    if (barcode != null) {

                        String BarcodeDisplayValue = barcode.displayValue;
                        Log.d(DEBUG_TAG, "BarcodeDisplayValue --> " + BarcodeDisplayValue);

                        Log.d(DEBUG_TAG, "format --> " + barcode.format);

                        if (BarcodeDisplayValue != null)
                        {

                            try {

                                SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).edit();
                                // Only the stored value is needed here. The merchant lookup
                                // happens in onResume, which runs next and starts afresh.
                                editor.putString(getString(R.string.key_barcode), BarcodeDisplayValue);
                                editor.putBoolean(getString(R.string.key_activity_payment_data_saved), false);
                                editor.commit();  // Commit to storage

                            } catch (Exception e) {
                                Log.d(DEBUG_TAG, "ActivityMobileReload --> onActivityResult --> Exception");
                                Log.d(DEBUG_TAG, e.getMessage());
                                ShowAlertDialog("QR Code Scanner", e.getMessage());
                            }

                        }

                    }
                    else {
                        // A completed scan that carries no barcode re-enables the scan button, so
                        // the user can try again.
                        mButtonGetBarcode.setEnabled(true);
                        Log.d(DEBUG_TAG, "No QR Code captured.");
                    }

                }
                else {
                    mButtonGetBarcode.setEnabled(true);
                    Log.d(DEBUG_TAG, "No QR Code captured.");
                }
            }
            else
            {
                // Any other result code is turned into its status name for the barcode_error
                // message, which is shown in a dialog.
                String barcodeError = String.format(getString(R.string.barcode_error),
                        CommonStatusCodes.getStatusCodeString(resultCode));

                Log.d(DEBUG_TAG, "barcodeError --> " + barcodeError);

                mButtonGetBarcode.setEnabled(true);
                ShowAlertDialog("QR Code Scanner", barcodeError);
            }
        }
        else if (resultCode == RESULT_CANCELED && (requestCode == REQUEST_TAKE_PICTURE || requestCode == REQUEST_SELECT_PICTURE))
        {
            // Setting the flag makes the coming onResume refill the form from what SavePaymentData
            // stored, instead of deleting the picture and starting afresh.
            getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).edit().putBoolean(getString(R.string.key_activity_payment_data_saved), true).commit();
        }
        else if (requestCode == REQUEST_TAKE_PICTURE)
        {
            // Any result other than cancelled reaches the handler. A missing intent or bitmap is
            // reported through the handler's exception dialog.
            OnSelectFromCameraResult(data);

        } else if (requestCode == REQUEST_SELECT_PICTURE)
        {
            OnSelectFromPictureResult(data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Turns the picked image into a 300-pixel-wide PNG stored as the app's PaymentPicture.png,
     * then records its path and the saved-data flag so the following onResume shows it through
     * ResetPaymentData. Any failure shows a System Error dialog and leaves preferences unchanged.
     */
    private void OnSelectFromPictureResult(Intent data)
    {
        Uri PictureUri = null;
        String PicturePath = "";
        Bitmap bitmap = null;
        Double resizeHeight, resizeWidth, origWidth, origHeight, aspectRatio;

        try {

            // a gallery pick usually carries no extras, only the image uri
            Bundle Extras = data.getExtras();
            bitmap = (Extras != null) ? (Bitmap) Extras.get("data") : null;
            PictureUri = data.getData();
            // This source path is replaced by the app's own file path once that file is written,
            // so an empty result from GetPathFromUri matters only if the write fails.
            PicturePath = GetPathFromUri(PictureUri);

            if (bitmap == null) {

                Log.d(DEBUG_TAG, "OnSelectFromPictureResult --> bitmapResolver --> NULL");
                // Decodes the full image from the content URI when no bitmap came with the intent.
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), PictureUri);

            }

            if (bitmap == null) {
                throw new Exception("Could not get image from source");
            }


            // Now we are going to resize this bitmap...
            origWidth = Double.valueOf(bitmap.getWidth());
            origHeight = Double.valueOf(bitmap.getHeight());
            aspectRatio = origWidth / origHeight;

            // Width is fixed at 300 and height follows the aspect ratio: 1200 by 800 becomes 300
            // by 200, and 800 by 1200 becomes 300 by 450. intValue truncates a fractional height.
            resizeWidth = Double.valueOf(300);
            resizeHeight = resizeWidth;

            if (aspectRatio > 0) {
                resizeHeight = resizeWidth / aspectRatio;
            }

            Bitmap ScaledBitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth.intValue(), resizeHeight.intValue(), true);

            byte[] CaptureData = null;

            final ByteArrayOutputStream Stream = new ByteArrayOutputStream(32);

            // The unscaled bitmap is used only if scaling returned null.
            if (ScaledBitmap != null) {
                ScaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, Stream);
                CaptureData = Stream.toByteArray();
            }
            else
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, Stream);
                CaptureData = Stream.toByteArray();
            }

            Stream.flush();
            Stream.close();

            File ImageFile = new File(getFilesDir(), "PaymentPicture.png");
            String ImagePath = ImageFile.getAbsolutePath();

            // The old file is deleted first because createNewFile returns false while the file
            // still exists.
            if (ImageFile.exists()) {
                ImageFile.delete();
            }
            else
            {
                Log.d(DEBUG_TAG, "OnSelectFromPictureResult --> File NOT exists --> " + ImagePath);
            }


            boolean bCreated = ImageFile.createNewFile();
            if (bCreated)
            {
                // Create New file
                FileOutputStream FileStream = new FileOutputStream(new File(ImagePath), false);
                FileStream.write(CaptureData);
                FileStream.flush();
                FileStream.close();
                // Only a successful write points the saved path at the app's file. Otherwise the
                // source path from GetPathFromUri is saved.
                PicturePath = ImagePath;
            } else {
                Log.d(DEBUG_TAG, "OnSelectFromPictureResult --> Could not create file --> " + ImagePath);
            }


            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).edit();
            // Store values between instances here
            editor.putString(getString(R.string.key_payment_image_data), null);
            // Image data is cleared so ResetPaymentData takes the path branch, and the flag tells
            // onResume to restore the form instead of resetting it.
            editor.putString(getString(R.string.key_payment_image_path), PicturePath);
            editor.putBoolean(getString(R.string.key_activity_payment_data_saved), true);
            editor.commit();  // Commit to storage


        } catch (Exception e) {
            Log.d(DEBUG_TAG, "OnSelectFromPictureResult --> Exception: " + e.getMessage());
            ShowAlertDialog("System Error", e.getMessage());
        }

    }


    /**
     * Same pipeline as OnSelectFromPictureResult, for the camera. The thumbnail in the data extra
     * is scaled to 300 pixels wide and written to PaymentPicture.png, and its path and the
     * saved-data flag are stored.
     */
    private void OnSelectFromCameraResult(Intent data)
    {
        Bitmap bitmap = null;
        Uri PictureUri = null;
        String PicturePath = "";
        Double resizeHeight, resizeWidth, origWidth, origHeight, aspectRatio;

        try {

            // A missing intent or missing extras throw here and end in the System Error dialog.
            // The content URI is used only when the extra holds no bitmap.
            bitmap = (Bitmap) data.getExtras().get("data");
            PictureUri = data.getData();
            PicturePath = GetPathFromUri(PictureUri);

            if (bitmap == null)
            {
                Log.d(DEBUG_TAG, "OnSelectFromCameraResult --> bitmapResolver --> NULL");
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), PictureUri);
            }

            if (bitmap == null)
            {
                throw new Exception("Could not get image from Camera");
            }


            // Now we are going to resize this bitmap...
            origWidth = Double.valueOf(bitmap.getWidth());
            origHeight = Double.valueOf(bitmap.getHeight());
            aspectRatio = origWidth / origHeight;

            resizeWidth = Double.valueOf(300);
            resizeHeight = resizeWidth;

            if (aspectRatio > 0) {
                resizeHeight = resizeWidth / aspectRatio;
            }

            // The thumbnail is scaled to 300 pixels wide whatever its size, so a small one is
            // enlarged: 160 by 120 becomes 300 by 225.
            Bitmap ScaledBitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth.intValue(), resizeHeight.intValue(), true);

            byte[] CaptureData = null;

            final ByteArrayOutputStream Stream = new ByteArrayOutputStream(32);

            if (ScaledBitmap != null) {
                ScaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, Stream);
                CaptureData = Stream.toByteArray();
            }
            else
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, Stream);
                CaptureData = Stream.toByteArray();
            }

            Stream.flush();
            Stream.close();

            File ImageFile = new File(getFilesDir(), "PaymentPicture.png");
            String ImagePath = ImageFile.getAbsolutePath();

            if (ImageFile.exists()) {
                ImageFile.delete();
            }
            else
            {
                Log.d(DEBUG_TAG, "OnSelectFromCameraResult --> File NOT exists --> " + ImagePath);
            }


            boolean bCreated = ImageFile.createNewFile();
            if (bCreated)
            {
                // Create New file
                FileOutputStream FileStream = new FileOutputStream(new File(ImagePath), false);
                FileStream.write(CaptureData);
                FileStream.flush();
                FileStream.close();
                PicturePath = ImagePath;
            } else {
                Log.d(DEBUG_TAG, "OnSelectFromCameraResult --> Could not create file --> " + ImagePath);
            }


            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).edit();
            // Store values between instances here
            editor.putString(getString(R.string.key_payment_image_data), null);
            editor.putString(getString(R.string.key_payment_image_path), PicturePath);
            editor.putBoolean(getString(R.string.key_activity_payment_data_saved), true);
            editor.commit();  // Commit to storage


        } catch (IOException e) {
            Log.d(DEBUG_TAG, "ActivityMobileReload --> OnSelectFromCameraResult --> IOException");
            Log.d(DEBUG_TAG, e.getMessage());
            ShowAlertDialog("System Error", e.getMessage());
        } catch (Exception e) {
            Log.d(DEBUG_TAG, "ActivityMobileReload --> OnSelectFromCameraResult --> Exception");
            Log.d(DEBUG_TAG, e.getMessage());
            ShowAlertDialog("System Error", e.getMessage());
        }
    }



    /**
     * Resolves a content URI to a file path with two queries. The first column of the URI's first
     * row gives an ID, and the images table gives that ID's DATA column. Any failure, including a
     * null cursor or an empty result, returns an empty string.
     */
    private String GetPathFromUri(Uri uri)
    {

        Cursor cursor = null;

        String FilePath = "";

        try {

            cursor = getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            String document_id = cursor.getString(0);
            // Keeps the text after the last colon, so image:42 becomes 42, and a value without a
            // colon is kept whole.
            document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
            cursor.close();

            // look up the file path of the media entry
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
            cursor.moveToFirst();
            FilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            cursor.close();

        }catch (Exception e) {
            Log.d(DEBUG_TAG, "ActivityMobileReload --> GetPathFromUri --> Exception");
            Log.d(DEBUG_TAG, e.getMessage());
            FilePath = "";
        }

        return FilePath;

    }


    /**
     * Completes the flows started by AskForPermission. A grant reruns the action that asked and a
     * denial shows a dialog. An empty result, as when the request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            case PERMISSION_REQUEST_TAKE_PHOTO: {
                if (grantResults.length > 0)
                {
                    // Only index 0 is checked, since each request asks for a single permission.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        TakePhotoFromCamera();
                    }
                    else
                    {
                        ShowAlertDialog("Permission Request", "Permission to take photo is denied.");
                    }

                }
                break;
            }

            case PERMISSION_REQUEST_TAKE_GALLERY_PHOTO: {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        TakePhotoFromGallery();
                    }
                    else
                    {
                        ShowAlertDialog("Permission Request", "Permission to take picture is denied.");
                    }

                }
                break;
            }

            case PERMISSION_REQUEST_ROTATE_PHOTO: {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        RotatePhoto();
                    }
                    else
                    {
                        ShowAlertDialog("Permission Request", "Permission to rotate picture is denied.");
                    }

                }
                break;
            }
        }
    }



    /**
     * Encodes the fields of a JSON object as form-urlencoded post data.
     * @param params fields to encode
     * @return the encoded string
     * @throws Exception
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        // Pairs are written in the order the object's key iterator yields them and joined by &.
        // With UserId 7 and Latitude 1.5 the result is UserId=7&Latitude=1.5.
        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // Keys and values are URL-encoded as UTF-8, which turns a space into + and & into %26,
            // so a description a b&c arrives as a+b%26c. Numbers are sent in their toString form.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }



    /**
     * True only when an active network exists and reports itself connected, so a network that is
     * still connecting counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }


    /**
     * Shows a Material dialog with a single OK button that only closes it. Back presses and
     * outside touches do not dismiss it.
     */
    public void ShowAlertDialog(String mTitle, String mMessage) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
        builder.setTitle(mTitle);
        builder.setMessage(mMessage);
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }


}
