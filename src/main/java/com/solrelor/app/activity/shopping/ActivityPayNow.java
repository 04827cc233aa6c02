/*
 * Runs a merchant payment screen. The user scans a merchant QR code, picks a payment method and
 * currency, types an amount with an optional bill number, description and picture, then submits it
 * to the server. One SharedPreferences file is the shared state: barcode, chosen method and
 * currency, typed form, picture path and a saved flag. Opening the camera or gallery first saves
 * the form; the result handler sets the flag, and onResume then either refills the form or starts
 * afresh. Three AsyncTasks make the network calls: merchant lookup, wallet balances and the
 * payment itself.
 */
package com.solrelor.app.activity.shopping;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * The picture always lives at one internal path, PaymentPicture.png under getFilesDir(). The
 * delete dialog, onResume, RotatePhoto, both picture result handlers and SubmitPaymentPostRequest
 * all build that path from the same literal name, so renaming it means changing every one of them
 * together.
 */
public class ActivityPayNow extends AppCompatActivity {

    private static final String DEBUG_TAG = AppConfig.APP_TAG + "PayNow";
    /**
     * Request code for the scanner started by GetMerchantBarcode. onActivityResult tests it before
     * the picture codes, so its branch handles every result carrying this code, whatever the
     * result code is.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;

    /**
     * Codes for permission requests made through AskForPermission. onRequestPermissionsResult maps
     * each one back to the action that needed the permission, so a grant resumes that action at
     * once.
     */
    static final int PERMISSION_REQUEST_TAKE_PHOTO = 1001;
    static final int PERMISSION_REQUEST_TAKE_GALLERY_PHOTO = 1002;
    static final int PERMISSION_REQUEST_ROTATE_PHOTO = 1003;

    private Context mContext;
    private Button mButtonGetBarcode, mButtonPayClose, mButtonPayMerchant;
    private CompoundButton mCheckBoxBarcodeAutoFocus, mCheckBoxBarcodeUseFlash;
    private LinearLayout mLayoutMerchantBarcode, mTablePaymentMethods;
    private TextView mTextViewMerchantName, mTextViewWalletBalance;
    private TextView mTextViewPaymentModeName, mTextViewPaymentStatus;
    private TextView mTextViewPictureMessages;
    private EditText mEditTextTotalPayment, mEditTextBillNumber, mEditTextPaymentDescription;
    private AppCompatImageView mImageTakePaymentPicture, mImageTakeGalleryPicture;
    private ImageView mImageViewPaymentRotatePicture, mImageViewPaymentDeletePicture;
    private SimpleDraweeView mDraweeMerchantLogo, mDraweePaymentPicture;
    /**
     * Both stay null until a successful GetShoppingWalletBalance builds them, which is why the two
     * dropdown buttons check for null and do nothing before then. Each successful balance response
     * replaces them with new windows.
     */
    PopupWindow mPopupWindowWallets, mPopupWindowCurrency;

    /**
     * Dropdown entries in the form Name::Code, filled by GetShoppingWalletBalance.onPostExecute
     * and split apart in DropdownAdapter. The currency list holds the member's own currencies
     * first and then all currencies, with no de-duplication.
     */
    String[] mPopUpWalletsContents;
    String[] mPopUpCurrencyContents;
    /**
     * Payment method rows, each with Code and Name, from the last successful balance response.
     * Empty until then, which makes the currency listener skip its name lookup.
     */
    private JSONArray PaymentMethodsArray;
    /**
     * Balances from the last balance response, nested as currency code to an object mapping
     * payment method code to a number, so a label reads WalletBalanceObject[currency][method]. It
     * starts empty in onCreate, so lookups throw and are caught until a response arrives.
     */
    private JSONObject WalletBalanceObject;
    private DatabaseReference mDatabase;

    /**
     * Request codes for the camera and gallery intents. A RESULT_CANCELED for either sets the
     * saved flag instead of processing a picture.
     */
    private static final int REQUEST_TAKE_PICTURE = 200;
    private static final int REQUEST_SELECT_PICTURE = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        Log.d(DEBUG_TAG, "ActivityPayNow --> onCreate");

        mContext = ActivityPayNow.this;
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

        // The text fields are blanked only here; later visits keep whatever onResume or
        // ResetPaymentData puts in them.
        mTextViewMerchantName.setText("");
        mEditTextTotalPayment.setText("");
        mEditTextBillNumber.setText("");
        mEditTextPaymentDescription.setText("");
        mTextViewWalletBalance.setText("");
        mTextViewPaymentModeName.setText("");
        mTextViewPictureMessages.setText("");
        mTextViewPaymentStatus.setText("");

        // Close is shown while the picture controls, status line and payment method table start
        // hidden. ResetPaymentData, the balance task and the dropdown listeners reveal those once
        // there is something to show. Whether the barcode section shows is decided at the end of
        // onCreate from the mobile reload flag.
        mButtonPayClose.setVisibility(View.VISIBLE);
        mLayoutMerchantBarcode.setVisibility(View.GONE);
        mTextViewPictureMessages.setVisibility(View.GONE);
        mTextViewPaymentStatus.setVisibility(View.GONE);
        mImageViewPaymentRotatePicture.setVisibility(View.GONE);
        mImageViewPaymentDeletePicture.setVisibility(View.GONE);
        mTablePaymentMethods.setVisibility(View.GONE);

        final Button buttonPopUpWallet = findViewById(R.id.ButtonPaymentMode);
        final Button buttonPopUpCurrency = findViewById(R.id.ButtonPaymentCurrency);

        buttonPopUpWallet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mPopupWindowWallets != null) mPopupWindowWallets.showAsDropDown(v, -5, 0);
            }
        });

        buttonPopUpCurrency.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mPopupWindowCurrency != null) mPopupWindowCurrency.showAsDropDown(v, -5, 0);
            }
        });

        mButtonGetBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GetMerchantBarcode();
            }
        });

        mButtonPayMerchant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PayMerchant();
            }
        });

        // The camera intent needs CAMERA permission. Without it, AskForPermission requests it and
        // onRequestPermissionsResult calls TakePhotoFromCamera again on a grant. The gallery and
        // rotate handlers below follow the same pattern, each with its own permission and code.
        mImageTakePaymentPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    TakePhotoFromCamera();
                } else {
                    AskForPermission(Manifest.permission.CAMERA, PERMISSION_REQUEST_TAKE_PHOTO);
                }
            }
        });

        mImageTakeGalleryPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    TakePhotoFromGallery();
                } else {
                    AskForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_TAKE_GALLERY_PHOTO);
                }
            }
        });

        mImageViewPaymentRotatePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    RotatePhoto();
                } else {
                    AskForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_ROTATE_PHOTO);
                }
            }
        });

        mImageViewPaymentDeletePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting asks for confirmation in a dialog that cannot be cancelled by tapping
                // outside. Only the positive button changes anything; the negative one just closes
                // the dialog.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
                builder.setTitle(mContext.getString(R.string.activity_payment_title));
                builder.setMessage(mContext.getString(R.string.activity_payment_dialog_message_delete_attachment));
                builder.setCancelable(false)
                        .setPositiveButton(mContext.getString(R.string.text_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mImageViewPaymentRotatePicture.setVisibility(View.GONE);
                                        mImageViewPaymentDeletePicture.setVisibility(View.GONE);
                                        mTextViewPictureMessages.setVisibility(View.GONE);

                                        mTextViewPictureMessages.setText("");
                                        mDraweePaymentPicture.setVisibility(View.GONE);
                                        mDraweePaymentPicture.setImageURI("");

                                        // Both image keys are removed so a later ResetPaymentData
                                        // shows no picture. The file is deleted so
                                        // SubmitPaymentPostRequest finds nothing to attach and
                                        // RotatePhoto only logs. The saved flag is left as it is.
                                        SharedPreferences pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putString(getString(R.string.key_payment_image_path), null);
                                        editor.putString(getString(R.string.key_payment_image_data), null);
                                        editor.commit();

                                        File file = new File(getFilesDir(), "PaymentPicture.png");
                                        if(file.exists()) {
                                            file.delete();
                                        }
                                    }
                                })
                        .setNegativeButton(mContext.getString(R.string.text_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // if this button is clicked, just close
                                        // the dialog box and do nothing
                                    }
                                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        mButtonPayClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A failure to get the database reference is only shown as a toast; the rest of the screen
        // setup continues.
        try {
            mDatabase = FirebaseDatabase.getInstance().getReference();
        } catch (Exception e) {
            Toast.makeText(ActivityPayNow.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // In mobile reload mode the merchant barcode section stays hidden, and PayMerchant also
        // requires a bill number; otherwise the section is shown.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        boolean IsMobileReload = sharedPreferences.getBoolean(getString(R.string.key_mobile_reload), false);
        // These start as empty containers so the dropdown listeners can run before any balance
        // response without a null failure; their lookups throw and are caught instead.
        WalletBalanceObject = new JSONObject();
        PaymentMethodsArray = new JSONArray();

        if (IsMobileReload) {
            mLayoutMerchantBarcode.setVisibility(View.GONE);
        } else {
            mLayoutMerchantBarcode.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        Log.d(DEBUG_TAG, "ActivityPayNow --> onResume");
        super.onResume();

        // Both values are read before branching. The flag picks between restoring a form left for
        // the camera or gallery and starting afresh; the barcode decides whether a merchant lookup
        // is needed. Only a successful scan in onActivityResult sets the flag to false, so after
        // one picture every later resume keeps restoring until the next scan.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String QRCodeValue = sharedPreferences.getString(getString(R.string.key_barcode), null);
        boolean PaymentDataSaved = sharedPreferences.getBoolean(getString(R.string.key_activity_payment_data_saved), false);

        // The picture handlers set this flag before onResume runs, because a returning activity
        // result is delivered first. So coming back from the camera or gallery refills the typed
        // form instead of wiping the new attachment. A new scan clears it.
        if(PaymentDataSaved) {
            Log.d(DEBUG_TAG, "ActivityPayNow --> onResume --> PaymentDataSaved: TRUE");
            ResetPaymentData();
        } else {
            Log.d(DEBUG_TAG, "ActivityPayNow --> onResume --> PaymentDataSaved: FALSE");

            // Without the saved flag, any attachment file belongs to an earlier payment, so it is
            // deleted before the new merchant lookup.
            File file = new File(getFilesDir(), "PaymentPicture.png");
            if (file.exists()) {
                file.delete();
            }
            // and none is shown from before a new scan
            mDraweePaymentPicture.setVisibility(View.GONE);
            mImageViewPaymentRotatePicture.setVisibility(View.GONE);
            mImageViewPaymentDeletePicture.setVisibility(View.GONE);

            // The merchant lookup runs only when a barcode is stored. The balance request below
            // runs either way, and ResetPaymentData starts its own on the other branch, so each
            // resume fetches balances exactly once.
            if (QRCodeValue != null) {
                new SendQRCodePostRequest().execute();
            }

            new GetShoppingWalletBalance().execute();
        }
    }

    /**
     * Each branch ends in the same requestPermissions call for one permission and code, so every
     * call produces an onRequestPermissionsResult with that code; only the logging differs.
     */
    private void AskForPermission(String permissionName, Integer permissionRequestCode) {
        Log.d(DEBUG_TAG, "ActivityPayNow --> AskForPermission --> " + permissionRequestCode);

        if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                ActivityCompat.requestPermissions(this, new String[] {permissionName}, permissionRequestCode);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {permissionName}, permissionRequestCode);
            }
        } else {
            Log.d(DEBUG_TAG, "ActivityPayNow --> AskForPermission --> Permission already granted.");
            ActivityCompat.requestPermissions(this, new String[] {permissionName}, permissionRequestCode);
        }
    }

    /**
     * Builds an adapter whose rows are white 22 sp TextViews. Each item is split on ::, with the
     * first part shown as text and the second set as the view tag, which the click listeners read
     * as the selected code. For example, Main Wallet::W1 shows Main Wallet and is tagged W1. An
     * item without :: makes Line[1] throw ArrayIndexOutOfBoundsException when the row is drawn.
     * convertView is not reused, so every call creates a new TextView.
     */
    private ArrayAdapter<String> DropdownAdapter(String[] menuContent){
        // array adaptor with custom text view and text size to override default formats.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menuContent){
            public View getView(int position, View convertView, ViewGroup parent){
                //Overriding getView method to set menu view
                String[] Line;
                String menuLabel;
                String menuTag;

                Line = getItem(position).split("::");
                menuLabel = Line[0];
                menuTag = Line[1];

                TextView textView = new TextView(ActivityPayNow.this);
                textView.setText(menuLabel);
                textView.setTag(menuTag);
                textView.setTextSize(22);
                textView.setPadding(10, 10, 10, 10);
                textView.setTextColor(Color.WHITE);
                return textView;
            }
        };
        return adapter;
    }

    /**
     * Wraps a ListView of the wallet entries in a focusable, full-width popup whose height follows
     * the list. mPopUpWalletsContents must be filled first, because the adapter is built from it
     * here. PopupWindowCurrency below does the same for the currency entries and their listener.
     */
    public PopupWindow PopupWindowWallets() {
        PopupWindow popupWindowWallets = new PopupWindow(this);

        ListView listViewWallets = new ListView(this);
        listViewWallets.setAdapter(DropdownAdapter(mPopUpWalletsContents));
        listViewWallets.setOnItemClickListener(new DropdownWalletsOnItemClickListener());

        popupWindowWallets.setFocusable(true);
        popupWindowWallets.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindowWallets.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindowWallets.setContentView(listViewWallets);
        return popupWindowWallets;
    }

    public PopupWindow PopupWindowCurrency() {
        PopupWindow popupWindowCurrency = new PopupWindow(this);

        ListView listViewCurrency = new ListView(this);
        listViewCurrency.setAdapter(DropdownAdapter(mPopUpCurrencyContents));
        listViewCurrency.setOnItemClickListener(new DropdownCurrenciesOnItemClickListener());

        popupWindowCurrency.setFocusable(true);
        popupWindowCurrency.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindowCurrency.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindowCurrency.setContentView(listViewCurrency);
        return popupWindowCurrency;
    }

    /**
     * Refills the form after a return from the camera or gallery. The typed fields come back from
     * the keys SavePaymentData wrote, so a field never saved is set to null and shows empty.
     * Picture controls start hidden and are shown only if a stored path or stored image data
     * exists; the path wins when both are present. A new balance request also starts and redraws
     * the method and balance labels. Any exception is logged and can leave the form only partly
     * restored.
     */
    private void ResetPaymentData() {
        String image_base64;
        String payment_total;
        String billnumber;
        String payment_description;
        String image_path;
        String merchant_logo;

        String payment_method;
        String transaction_currency;

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        image_base64 = sharedPreferences.getString(getString(R.string.key_payment_image_data), null);
        image_path = sharedPreferences.getString(getString(R.string.key_payment_image_path), null);
        merchant_logo = sharedPreferences.getString(getString(R.string.key_merchant_logo_url), null);

        payment_total = sharedPreferences.getString(getString(R.string.key_activity_payment_data_payment_total), null);
        billnumber = sharedPreferences.getString(getString(R.string.key_activity_payment_data_billnumber), null);
        payment_description = sharedPreferences.getString(getString(R.string.key_activity_payment_data_description), null);

        payment_method = sharedPreferences.getString(getString(R.string.key_payment_paymode), null);
        transaction_currency = sharedPreferences.getString(getString(R.string.key_currency), null);

        try {
            mEditTextTotalPayment.setText(payment_total);
            mEditTextBillNumber.setText(billnumber);
            mEditTextPaymentDescription.setText(payment_description);

            mImageViewPaymentRotatePicture.setVisibility(View.GONE);
            mImageViewPaymentDeletePicture.setVisibility(View.GONE);
            mDraweePaymentPicture.setVisibility(View.GONE);

            new GetShoppingWalletBalance().execute();

            // The logo is cleared and evicted from Fresco's caches before being set again, so the
            // drawee reloads it instead of showing a cached copy for the same URI.
            if (merchant_logo != null) {
                Uri merchantImageUri = Uri.parse(merchant_logo);
                mDraweeMerchantLogo.setImageURI("");
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.evictFromCache(merchantImageUri);
                imagePipeline.clearCaches();
                mDraweeMerchantLogo.setImageURI(merchantImageUri);
            }

            // The attachment always sits at the same path, and RotatePhoto or a new pick
            // overwrites it, so its URI never changes. Evicting it and clearing the caches is what
            // makes the new contents appear instead of the previous bitmap.
            if (image_path != null) {
                Uri paymentImageUri = Uri.fromFile(new File(image_path));
                mDraweePaymentPicture.setImageURI("");
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.evictFromCache(paymentImageUri);
                imagePipeline.clearCaches();
                mDraweePaymentPicture.setImageURI(paymentImageUri);
                mDraweePaymentPicture.setVisibility(View.VISIBLE);
                mImageViewPaymentRotatePicture.setVisibility(View.VISIBLE);
                mImageViewPaymentDeletePicture.setVisibility(View.VISIBLE);
            } else {
                // Stored image data is used only when no path is stored; this branch makes the
                // picture controls and the drawee visible.
                if (image_base64 != null) {
                    Log.d(DEBUG_TAG, "ResetPaymentData --> ImagePaymentData --> OK");
                    byte[] imageBytes = Base64.decode(image_base64, Base64.DEFAULT);

                    mImageViewPaymentRotatePicture.setVisibility(View.VISIBLE);
                    mImageViewPaymentDeletePicture.setVisibility(View.VISIBLE);

                    mDraweePaymentPicture.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.d(DEBUG_TAG, "ActivityPayNow --> ResetPaymentData Exception");
            Log.d(DEBUG_TAG, e.getMessage());
        }
    }

    /**
     * Writes the current form to preferences just before leaving for the camera or gallery, so
     * ResetPaymentData can put it back afterwards. Barcode and logo URL are written back with the
     * values just read, and method and currency are kept only when already present.
     */
    private void SavePaymentData() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        String barcode_value;
        String merchant_logo;
        String payment_method;
        String transaction_currency;

        String payment_total;
        String billnumber;
        String payment_description;

        barcode_value = sharedPreferences.getString(getString(R.string.key_barcode), null);
        merchant_logo = sharedPreferences.getString(getString(R.string.key_merchant_logo_url), null);
        payment_method = sharedPreferences.getString(getString(R.string.key_payment_paymode), null);
        transaction_currency = sharedPreferences.getString(getString(R.string.key_currency), null);

        payment_total = mEditTextTotalPayment.getText().toString();
        billnumber = mEditTextBillNumber.getText().toString();
        payment_description = mEditTextPaymentDescription.getText().toString();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.key_barcode), barcode_value);
        editor.putString(getString(R.string.key_merchant_logo_url), merchant_logo);
        // The key is removed first and is written again only when a currency is already stored,
        // so GetShoppingWalletBalance can still write its DefaultCurrency into it.
        editor.putString(getString(R.string.key_currency), null);
        editor.putString(getString(R.string.key_activity_payment_data_payment_total), payment_total);
        editor.putString(getString(R.string.key_activity_payment_data_billnumber), billnumber);
        editor.putString(getString(R.string.key_activity_payment_data_description), payment_description);

        // A missing method stays missing, which leaves GetShoppingWalletBalance free to store its
        // DefaultMethod on the next response.
        if(payment_method != null) editor.putString(getString(R.string.key_payment_paymode), payment_method);
        if(transaction_currency != null) editor.putString(getString(R.string.key_currency), transaction_currency);
        editor.commit();
    }

    /**
     * Saving must come before the intent starts. The result handler sets the saved flag, and the
     * onResume that follows overwrites every field from preferences, so without the save the
     * amount, bill number and description would come back as whatever was stored earlier. This
     * plain ACTION_IMAGE_CAPTURE intent gives no output URI, so the camera returns a small bitmap
     * in the data extra, which OnSelectFromCameraResult reads.
     */
    private void TakePhotoFromCamera() {
        SavePaymentData();

        mTextViewPictureMessages.setVisibility(View.GONE);
        mTextViewPictureMessages.setText("");

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(takePictureIntent, REQUEST_TAKE_PICTURE);
    }

    /**
     * Same order as TakePhotoFromCamera. ACTION_PICK on the external image collection returns the
     * chosen content URI in the result's data, which OnSelectFromPictureResult handles.
     */
    private void TakePhotoFromGallery() {
        SavePaymentData();
        mTextViewPictureMessages.setVisibility(View.GONE);
        mTextViewPictureMessages.setText("");

        Intent selectPictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        selectPictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(selectPictureIntent, REQUEST_SELECT_PICTURE);
    }

    /**
     * Rotates the stored attachment a quarter turn in place. It decodes PaymentPicture.png,
     * applies a 90 degree matrix with filtering, encodes the result as PNG and writes it back to
     * the same file, so a 300 by 225 image becomes 225 by 300. Preferences are not touched because
     * the path does not change, and the drawee is refreshed through cache eviction. With no file
     * it only logs; a decode or write failure is logged and leaves the old picture shown.
     */
    private void RotatePhoto() {
        SharedPreferences sharedPreferences;
        File attachmentFile;
        Uri attachmentUri;
        String attachmentFilePath;

        byte[] file_bytes;
        Bitmap source;
        Bitmap rotatedBitmap;
        ByteArrayOutputStream bytes;

        sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        attachmentFile = new File(getFilesDir(), "PaymentPicture.png");
        attachmentUri = Uri.fromFile(attachmentFile);
        attachmentFilePath = attachmentFile.getAbsolutePath();

        try {
            if (attachmentFile.exists()) {
                source = MediaStore.Images.Media.getBitmap(this.getContentResolver(), attachmentUri);

                Matrix matrix = new Matrix();
                matrix.postRotate(90);

                rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

                bytes = new ByteArrayOutputStream(32);
                rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100,bytes);

                file_bytes = bytes.toByteArray();
                bytes.flush(); //flush to make sure the buffer is cleared and written.
                bytes.close();

                // The old file is deleted before writing. If the delete fails, nothing is written
                // and the drawee keeps the unrotated image.
                boolean result = attachmentFile.delete();
                if(result) {
                    FileOutputStream out = new FileOutputStream(attachmentFile, false);
                    out.write(file_bytes);
                    out.flush(); //flush to make sure the buffer is cleared and written.
                    out.close();

                    mDraweePaymentPicture.setImageURI("");
                    ImagePipeline imagePipeline = Fresco.getImagePipeline();
                    imagePipeline.evictFromCache(attachmentUri);
                    imagePipeline.clearCaches();
                    mDraweePaymentPicture.setImageURI(attachmentUri);

                    mDraweePaymentPicture.setVisibility(View.VISIBLE);
                }
            } else {
                Log.d(DEBUG_TAG, "RotatePhoto --> File NOT exists --> " + attachmentFilePath);
            }
        } catch (Exception e) {
            Log.d(DEBUG_TAG, "ActivityPayNow --> RotatePhoto --> Exception");
            Log.d(DEBUG_TAG, e.getMessage());
        }
    }

    /**
     * Disables the scan button so a second tap cannot open another scanner while one is open, then
     * passes the two checkbox states as the AutoFocus and UseFlash extras. The result arrives in
     * onActivityResult under RC_BARCODE_CAPTURE.
     */
    private void GetMerchantBarcode() {
        mButtonGetBarcode.setEnabled(false);
        Intent intent = new Intent(this, ActivityBarcodeCapture.class);
        intent.putExtra("AutoFocus", mCheckBoxBarcodeAutoFocus.isChecked());
        intent.putExtra("UseFlash", mCheckBoxBarcodeUseFlash.isChecked());
        startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    /**
     * Checks in a fixed order and stops at the first failure, showing its exception message on the
     * status line: barcode, amount, currency, payment method, then bill number in mobile reload
     * mode. A missing barcode shows a scan prompt instead. Only when every check passes is
     * SubmitPaymentPostRequest started, and that task reads the fields again itself.
     */
    private void PayMerchant() {
        mTextViewPaymentStatus.setText("");
        mTextViewPaymentStatus.setVisibility(View.GONE);

        SharedPreferences sharedPreferences;

        String barcode_value;
        String payment_method;
        String transaction_currency;
        boolean isMobileReload;

        sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        barcode_value = sharedPreferences.getString(getString(R.string.key_barcode), null);
        transaction_currency = sharedPreferences.getString(getString(R.string.key_currency), null);
        payment_method = sharedPreferences.getString(getString(R.string.key_payment_paymode), null);
        isMobileReload = sharedPreferences.getBoolean(getString(R.string.key_mobile_reload), false);

        try {
            if (barcode_value != null) {
                String strTotalPayment = mEditTextTotalPayment.getText().toString();
                String strBillNumber = mEditTextBillNumber.getText().toString();

                double dTotalPayment = 0;

                // Empty text and -5 both give Invalid total to pay. 0 passes, because only
                // negative values are rejected. Text such as 12,50 makes parseDouble throw
                // NumberFormatException, whose message is shown as it is.
                if (TextUtils.isEmpty(strTotalPayment) || strTotalPayment.equals("")) {
                    throw new Exception("Invalid total to pay.");
                } else {
                    dTotalPayment = Double.parseDouble(strTotalPayment);
                    if(dTotalPayment < 0) {
                        throw new Exception("Invalid total to pay.");
                    }
                }

                // Currency and method come only from preferences. They are set by the dropdown
                // listeners or filled with server defaults by GetShoppingWalletBalance, so they
                // are null only if neither has happened yet.
                if (transaction_currency != null) {
                } else {
                    throw new Exception(getString(R.string.activity_payment_message_select_currency));
                }

                if (payment_method != null) {
                } else {
                    throw new Exception(getString(R.string.activity_payment_message_select_paymentmode));
                }

                // The bill number is required only in mobile reload mode; otherwise an empty one
                // is sent as an empty string.
                if (isMobileReload) {
                    if (TextUtils.isEmpty(strBillNumber) || strBillNumber.equals("")) {
                        throw new Exception(getString(R.string.activity_payment_message_required_billnumber));
                    }
                }

                new SubmitPaymentPostRequest().execute();
            } else {
                mTextViewPaymentStatus.setText("Please scan Merchant code.");
                mTextViewPaymentStatus.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            mTextViewPaymentStatus.setText(e.getMessage());
            mTextViewPaymentStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with, the resultCode it returned, and any additional data from it.
     * @param requestCode The request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code. For the scanner, CommonStatusCodes.SUCCESS and
        // RESULT_CANCELED share the value 0, so a scan ended with RESULT_CANCELED is also handled
        // in this branch. It is told apart only by whether data carries a Barcode extra.
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS || resultCode == RESULT_OK) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    if (barcode != null) {
                        String barcodeDisplayValue = barcode.displayValue;
                        Log.d(DEBUG_TAG, "BarcodeDisplayValue --> " + barcodeDisplayValue);
                        Log.d(DEBUG_TAG, "format --> " + barcode.format);

                        // The scan button stays disabled on this path. onResume runs after this
                        // method, starts afresh with the stored barcode and starts
                        // SendQRCodePostRequest, whose onPostExecute or onCancelled enables the
                        // button again.
                        if (barcodeDisplayValue != null) {
                            try {
                                // The new barcode is stored and the saved flag cleared, so the
                                // onResume that follows treats the screen as a new payment. It
                                // deletes the old attachment, queries the merchant for this
                                // barcode and reloads balances. Fields the user already typed are
                                // not cleared on this path.
                                SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
                                editor.putString(getString(R.string.key_barcode), barcodeDisplayValue);
                                editor.putBoolean(getString(R.string.key_activity_payment_data_saved), false);
                                editor.commit();
                            } catch (Exception e) {
                                Log.d(DEBUG_TAG, "ActivityPayNow --> onActivityResult --> Exception");
                                Log.d(DEBUG_TAG, e.getMessage());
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
                // Any other result code becomes a dialog built from the barcode_error format and
                // the status code's name, and the scan button is enabled again.
                String errorMessage = String.format(getString(R.string.barcode_error), CommonStatusCodes.getStatusCodeString(resultCode));
                Log.d(DEBUG_TAG, "barcodeError --> " + errorMessage);
                mButtonGetBarcode.setEnabled(true);
                ShowAlertDialog("QR Code Scanner", errorMessage);
            }
        } else if (resultCode == RESULT_CANCELED && (requestCode == REQUEST_TAKE_PICTURE || requestCode == REQUEST_SELECT_PICTURE)) {
            // A cancelled picker restores the form as it was
            getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.key_activity_payment_data_saved), true).commit();
        } else if (requestCode == REQUEST_TAKE_PICTURE) {
            // For the picture codes, only results other than RESULT_CANCELED reach this point,
            // since the branch above takes cancellations first. Any other request code goes to the
            // superclass.
            OnSelectFromCameraResult(data);
        } else if (requestCode == REQUEST_SELECT_PICTURE) {
            OnSelectFromPictureResult(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Scales the picked image to 300 px wide, writes it to the internal file, records its path and
     * sets the saved flag. Any failure, including a result with no data, ends in the
     * catch and a "System Error" dialog.
     */
    private void OnSelectFromPictureResult(Intent data) {
        SharedPreferences.Editor editor;
        File attachmentFile;
        Bitmap thumbnail;
        FileOutputStream fo;
        String attachmentFilePath;
        Double newWidth;
        Double newHeight;
        Double initialHeight;
        Double initialWidth;
        Double ratio;
        Bitmap resizedBitmap = null;
        byte[] file_bytes;
        ByteArrayOutputStream bytes;
        String PicturePath = null;

        try {
            // A picker that sends a bitmap in the data extra has it used directly; otherwise the
            // full image is decoded from the returned URI.
            thumbnail = (data.getExtras() != null) ? (Bitmap) data.getExtras().get("data") : null;
            Uri selectedImageUri = data.getData();
            // PicturePath starts as the media store path of the picked image, or empty when that
            // lookup fails. It is replaced by the internal file path once the copy is written.
            PicturePath = GetPathFromUri(selectedImageUri);
            Bitmap bitmapResolver = thumbnail;

            if (bitmapResolver != null) {
            } else {
                Log.d(DEBUG_TAG, "OnSelectFromPictureResult --> bitmapResolver --> NULL");
                bitmapResolver = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageUri);
            }

            if (bitmapResolver == null) {
                throw new Exception("Could not get image from source");
            }

            // resize bitmap
            newWidth = 300.0;
            initialHeight = (double) bitmapResolver.getHeight();
            initialWidth = (double) bitmapResolver.getWidth();
            ratio = initialWidth / initialHeight;
            newHeight = newWidth;

            if(ratio > 0) {
                newHeight = newWidth / ratio;
            }

            resizedBitmap = Bitmap.createScaledBitmap(
                    bitmapResolver,
                    newWidth.intValue(),
                    newHeight.intValue(),
                    true
            );

            bytes = new ByteArrayOutputStream(32);

            if (resizedBitmap != null) {
                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            } else {
                bitmapResolver.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            }

            file_bytes = bytes.toByteArray();
            bytes.flush(); //flush to make sure the buffer is cleared and written.
            bytes.close();

            attachmentFile = new File(getFilesDir(), "PaymentPicture.png");
            attachmentFilePath = attachmentFile.getAbsolutePath();

            // The old attachment is removed and a new empty file is created before writing, so old
            // and new bytes never mix. If creation fails the bytes are dropped, PicturePath keeps
            // the media store path, and preferences still point at that path with the flag set.
            if (attachmentFile.exists()) {
                attachmentFile.delete();
            } else {
                Log.d(DEBUG_TAG, "OnSelectFromPictureResult --> File NOT exists --> " + attachmentFilePath);
            }

            if (attachmentFile.createNewFile()) {
                fo = new FileOutputStream(new File(attachmentFilePath), false);
                fo.write(file_bytes);
                fo.flush(); //flush to make sure the buffer is cleared and written.
                fo.close();
                PicturePath = attachmentFilePath;
            } else {
                Log.d(DEBUG_TAG, "OnSelectFromPictureResult --> Could not create file --> " + attachmentFilePath);
            }

            // Image data is cleared so ResetPaymentData takes the path branch. The saved flag
            // makes the onResume that follows restore the form instead of deleting this new file.
            editor = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
            editor.putString(getString(R.string.key_payment_image_data), null);
            editor.putString(getString(R.string.key_payment_image_path), PicturePath);
            editor.putBoolean(getString(R.string.key_activity_payment_data_saved), true);
            editor.commit();
        } catch (Exception e) {
            Log.d(DEBUG_TAG, "OnSelectFromPictureResult --> Exception: " + e.getMessage());
            ShowAlertDialog("System Error", e.getMessage());
        }
    }

    /**
     * Same steps as OnSelectFromPictureResult, except the extras are read without a null check. A
     * result with no data or no extras throws NullPointerException, which the second catch turns
     * into a System Error dialog.
     */
    private void OnSelectFromCameraResult(Intent data) {
        SharedPreferences.Editor editor;
        File attachmentFile;
        Bitmap thumbnail;
        FileOutputStream fo;
        String attachmentFilePath;
        Double newWidth;
        Double newHeight;
        Double initialHeight;
        Double initialWidth;
        Double ratio;
        Bitmap resizedBitmap = null;
        byte[] file_bytes;
        ByteArrayOutputStream bytes;
        String PicturePath = null;

        try {
            thumbnail = (Bitmap) data.getExtras().get("data");
            Uri selectedImageUri = data.getData();
            // When the result has no data URI, GetPathFromUri's query fails inside its own catch
            // and returns an empty string. That string is replaced by the internal path once the
            // file is written.
            PicturePath = GetPathFromUri(selectedImageUri);

            Bitmap bitmapResolver = thumbnail;

            if (bitmapResolver != null) {
            } else {
                Log.d(DEBUG_TAG, "OnSelectFromCameraResult --> bitmapResolver --> NULL");
                bitmapResolver = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageUri);
            }

            if (bitmapResolver == null) {
                throw new Exception("Could not get image from Camera");
            }

            // resize bitmap
            newWidth = 300.0;
            initialHeight = (double) bitmapResolver.getHeight();
            initialWidth = (double) bitmapResolver.getWidth();
            ratio = initialWidth / initialHeight;
            newHeight = newWidth;

            if(ratio > 0) {
                newHeight = newWidth / ratio;
            }

            resizedBitmap = Bitmap.createScaledBitmap(
                    bitmapResolver,
                    newWidth.intValue(),
                    newHeight.intValue(),
                    true
            );

            bytes = new ByteArrayOutputStream(32);

            if (resizedBitmap != null) {
                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            } else {
                bitmapResolver.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            }

            file_bytes = bytes.toByteArray();
            bytes.flush(); //flush to make sure the buffer is cleared and written.
            bytes.close();

            attachmentFile = new File(getFilesDir(), "PaymentPicture.png");
            attachmentFilePath = attachmentFile.getAbsolutePath();

            if (attachmentFile.exists()) {
                attachmentFile.delete();
            } else {
                Log.d(DEBUG_TAG, "OnSelectFromCameraResult --> File NOT exists --> " + attachmentFilePath);
            }

            if (attachmentFile.createNewFile()) {
                fo = new FileOutputStream(new File(attachmentFilePath), false);
                fo.write(file_bytes);
                fo.flush(); //flush to make sure the buffer is cleared and written.
                fo.close();
                PicturePath = attachmentFilePath;
            } else {
                Log.d(DEBUG_TAG, "OnSelectFromCameraResult --> Could not create file --> " + attachmentFilePath);
            }

            editor = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
            editor.putString(getString(R.string.key_payment_image_data), null);
            editor.putString(getString(R.string.key_payment_image_path), PicturePath);
            editor.putBoolean(getString(R.string.key_activity_payment_data_saved), true);
            editor.commit();
        } catch (IOException e) {
            Log.d(DEBUG_TAG, "ActivityPayNow --> OnSelectFromCameraResult --> IOException");
            Log.d(DEBUG_TAG, e.getMessage());
            ShowAlertDialog("System Error", e.getMessage());
        } catch (Exception e) {
            Log.d(DEBUG_TAG, "ActivityPayNow --> OnSelectFromCameraResult --> Exception");
            Log.d(DEBUG_TAG, e.getMessage());
            ShowAlertDialog("System Error", e.getMessage());
        }
    }

    /**
     * Turns a picked content URI into a file path with two queries. The first reads the first
     * column of the URI's row and keeps the text after its last colon, so image:42 gives 42, and
     * plain 42 stays 42 because lastIndexOf returns -1. The second looks up that id in the
     * external images collection and returns its DATA column. Any failure, such as a null URI,
     * null or empty cursor, or missing column, is logged and gives an empty string.
     */
    private String GetPathFromUri(Uri uri) {
        String file_path_uri;
        Cursor cursor;
        String column_path_source;
        String id;

        try {
            cursor = this.getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            id = cursor.getString(0);
            column_path_source = MediaStore.Images.Media._ID;
            id = id.substring(id.lastIndexOf(":") + 1);
            cursor.close();

            cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    column_path_source + " = ? ",
                    new String[]{id},
                    null
            );

            cursor.moveToFirst();
            file_path_uri = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            cursor.close();
        } catch (Exception e) {
            file_path_uri = "";
            Log.d(DEBUG_TAG, "ActivityPayNow --> GetPathFromUri --> Exception");
            Log.d(DEBUG_TAG, e.getMessage());
        }

        return file_path_uri;
    }

    /**
     * Each code reruns the action that asked for the permission once it is granted, or shows a
     * denial dialog. An empty grantResults array, which arrives when the request is interrupted,
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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
                break;
            }
            case PERMISSION_REQUEST_TAKE_GALLERY_PHOTO: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        TakePhotoFromGallery();
                    } else {
                        ShowAlertDialog("Permission Request", "Permission to take picture is denied.");
                    }
                }
                break;
            }
            case PERMISSION_REQUEST_ROTATE_PHOTO: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        RotatePhoto();
                    } else {
                        ShowAlertDialog("Permission Request", "Permission to rotate picture is denied.");
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body from the object's keys in their iteration
     * order. Each key and each value's toString is UTF-8 encoded, and URLEncoder turns a space
     * into + and & into %26. For example, UserId 7 and Description a&b give
     * UserId=7&Description=a%26b. An empty object gives an empty string.
     */
    public String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {
            String key = itr.next();
            Object value = params.get(key);

            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * True only when there is an active network that reports itself connected. No active network
     * gives null and so false.
     */
    private boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside; its only button, OK, just closes
     * it. Scan, permission, server and picture errors all use it.
     */
    public void ShowAlertDialog(String DialogTitle, String DialogMessage) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
        builder.setTitle(DialogTitle);
        builder.setMessage(DialogMessage);
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.text_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Handles a wallet pick. The popup is dismissed, the row's tag is stored at once as the
     * payment method, and the labels are rebuilt using the stored currency. The balance comes from
     * WalletBalanceObject[currency][wallet] and is shown after the currency code; if that entry is
     * missing, the exception is logged and only the code is shown. With no stored currency, the
     * balance label is set to null and shows empty.
     */
    public class DropdownWalletsOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            fadeIn.setDuration(10);
            view.startAnimation(fadeIn);

            mPopupWindowWallets.dismiss();

            TextView textViewLabel = ((TextView) view);
            String selectedWalletCode = textViewLabel.getTag().toString();
            Log.d(DEBUG_TAG, "DropdownWalletsOnItemClickListener --> Code --> " + selectedWalletCode);

            String SelectedWalletName = textViewLabel.getText().toString();
            Log.d(DEBUG_TAG, "DropdownWalletsOnItemClickListener --> Name --> " + SelectedWalletName);

            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String SelectedCurrency = sharedPreferences.getString(getString(R.string.key_currency), null);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getString(R.string.key_payment_paymode), selectedWalletCode);
            editor.commit();

            if(WalletBalanceObject != null && SelectedCurrency != null) {
                try {
                    JSONObject CurrencyObject = WalletBalanceObject.getJSONObject(SelectedCurrency);
                    double CurrencyBalance = CurrencyObject.getDouble(selectedWalletCode);
                    // The pattern groups by three and keeps at most two decimals with no padding.
                    // In an English locale 1234567.891 shows as 1,234,567.89 and 5.0 as 5, giving
                    // a label such as EUR 5.
                    String CurrencyFormattedBal = new DecimalFormat("#,###,###.##").format(CurrencyBalance);
                    SelectedCurrency += " " + CurrencyFormattedBal;
                } catch (Exception e) {
                    Log.d(DEBUG_TAG, "DropdownWalletsOnItemClickListener --> WalletBalanceObject --> Exception Error");
                    Log.d(DEBUG_TAG, e.getMessage());
                }
            }

            mTextViewPaymentModeName.setText(SelectedWalletName);
            mTextViewWalletBalance.setText(SelectedCurrency);
            mTablePaymentMethods.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a currency pick; its own DEBUG_TAG hides the activity's tag inside this class. The
     * code is stored first, then the stored wallet code is looked up in PaymentMethodsArray to
     * find its name. The name stays empty when no wallet is stored or none matches, which blanks
     * the method label.
     */
    public class DropdownCurrenciesOnItemClickListener implements AdapterView.OnItemClickListener {
        private static final String DEBUG_TAG = "CurrencyListTesto";
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            fadeIn.setDuration(10);
            view.startAnimation(fadeIn);

            mPopupWindowCurrency.dismiss();

            TextView textViewLabel = ((TextView) view);
            String selectedCurrencyCode = textViewLabel.getTag().toString();
            Log.d(DEBUG_TAG, "DropdownCurrenciesOnItemClickListener --> selectedCurrencyCode --> " + selectedCurrencyCode);

            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String SelectedWalletCode = sharedPreferences.getString(getString(R.string.key_payment_paymode), null);
            String SelectedWalletName = "";

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getString(R.string.key_currency), selectedCurrencyCode);
            editor.commit();

            try {
                if(SelectedWalletCode != null && PaymentMethodsArray.length() > 0) {
                    for(int i = 0; i < PaymentMethodsArray.length(); i++) {
                        JSONObject PaymentMethodsRow = PaymentMethodsArray.getJSONObject(i);
                        String Code = PaymentMethodsRow.getString("Code");
                        String Name = PaymentMethodsRow.getString("Name");

                        if(Code.equals(SelectedWalletCode)) {
                            SelectedWalletName = Name;
                            break;
                        }
                    }
                }

                // The balance for the new currency and stored wallet is appended as in the wallet
                // listener. A missing currency, a null wallet code or a missing wallet entry
                // throws; the catch leaves the code without a balance, and because the name lookup
                // ran first, its result is kept.
                if(WalletBalanceObject != null && selectedCurrencyCode != null) {
                    JSONObject CurrencyObject = WalletBalanceObject.getJSONObject(selectedCurrencyCode);
                    double CurrencyBalance = CurrencyObject.getDouble(SelectedWalletCode);
                    String CurrencyFormattedBal = new DecimalFormat("#,###,###.##").format(CurrencyBalance);
                    selectedCurrencyCode += " " + CurrencyFormattedBal;
                }
            } catch (Exception e) {
                Log.d(DEBUG_TAG, "DropdownCurrenciesOnItemClickListener --> Exception Error");
                Log.d(DEBUG_TAG, e.getMessage());
            }

            mTextViewPaymentModeName.setText(SelectedWalletName);
            mTextViewWalletBalance.setText(selectedCurrencyCode);
            mTablePaymentMethods.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the merchant for the stored barcode. onPreExecute clears the merchant name and
     * status and hides Close. Every outcome, whether success, server refusal, parse error or
     * cancellation, shows Close again and re-enables the scan button that GetMerchantBarcode
     * disabled.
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
        protected void onCancelled(String output) {
            if(!TextUtils.isEmpty(output)) Log.d(DEBUG_TAG, "onCancelled --> " + output);
            mButtonGetBarcode.setEnabled(true);
            mButtonPayClose.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                // A missing user id or barcode defaults to 0 and missing coordinates to 0.0. The
                // barcode goes both into the query string passed to AppConfig.GetMemberQRCodeInfo
                // and into the POST body.
                String strBarcode = sharedPreferences.getString(getString(R.string.key_barcode), "0");
                String strUserID = sharedPreferences.getString(getString(R.string.key_userid), "0");
                float currentLatitude = sharedPreferences.getFloat(getString(R.string.key_current_latitude), 0);
                float currentLongitude = sharedPreferences.getFloat(getString(R.string.key_current_longitude), 0);

                String url_value = AppConfig.GetMemberQRCodeInfo("?BarcodeValue=" + strBarcode, true);
                URL url = new URL(url_value);
                JSONObject postDataParams = new JSONObject();

                postDataParams.put("UserId", strUserID);
                postDataParams.put("BarcodeValue", strBarcode);
                postDataParams.put("Latitude", currentLatitude);
                postDataParams.put("Longitude", currentLongitude);

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Connect and read waits are each capped at 15 seconds. A timeout throws into the
                // catch below and so ends in onCancelled.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line;

                    while ((line = in.readLine()) != null) sb.append(line);

                    in.close();
                    return sb.toString();
                } else {
                    String errorHttpMessage = "Response Error: " + responseCode;
                    // cancel(true) makes AsyncTask call onCancelled with this return value instead
                    // of onPostExecute. So HTTP and network errors are only logged there, and the
                    // scan and Close buttons are restored.
                    cancel(true);
                    return errorHttpMessage;
                }
            } catch(Exception e) {
                cancel(true);
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The body must be JSON with a success boolean. When it is false, the server
                // description goes to the status line and to a dialog. When it is true, the
                // collections object must hold uname, fullname, merchant_name and merchant_logo; a
                // missing one throws into the catch, which shows the exception message.
                JSONObject jsonData = new JSONObject(result);
                boolean Status = jsonData.getBoolean("success");

                if(!Status) {
                    String Message = jsonData.getString("description");
                    mTextViewPaymentStatus.setText(Message);
                    ShowAlertDialog("Message From Server", Message);

                    mButtonGetBarcode.setEnabled(true);
                    mButtonPayClose.setVisibility(View.VISIBLE);
                    mTextViewPaymentStatus.setVisibility(View.VISIBLE);
                } else {
                    JSONObject CollectionsObject = jsonData.getJSONObject("collections");
                    String merchant_uname = CollectionsObject.getString("uname");
                    String merchant_fullname = CollectionsObject.getString("fullname");

                    String merchant_name = CollectionsObject.getString("merchant_name");
                    String merchant_logo = CollectionsObject.getString("merchant_logo");

                    // The logo URL is stored so ResetPaymentData can show it again after a trip to
                    // the camera or gallery. The drawee is refreshed with cache eviction like the
                    // other images.
                    if (merchant_logo != null) {
                        Uri merchantImageUri = Uri.parse(merchant_logo);
                        mDraweeMerchantLogo.setImageURI("");
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        imagePipeline.evictFromCache(merchantImageUri);
                        imagePipeline.clearCaches();
                        mDraweeMerchantLogo.setImageURI(merchantImageUri);

                        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
                        editor.putString(getString(R.string.key_merchant_logo_url), merchant_logo);
                        editor.commit();
                    }

                    // The three setText calls run in order, so merchant_name is the one that stays
                    // shown.
                    mTextViewMerchantName.setText(merchant_uname);
                    if (merchant_fullname != null) mTextViewMerchantName.setText(merchant_fullname);
                    if (merchant_name != null) mTextViewMerchantName.setText(merchant_name);

                    mButtonGetBarcode.setEnabled(true);
                    mButtonPayClose.setVisibility(View.VISIBLE);
                }
            } catch(Exception e) {
                mTextViewPaymentStatus.setText(e.getMessage());

                mButtonGetBarcode.setEnabled(true);
                mButtonPayClose.setVisibility(View.VISIBLE);
                mTextViewPaymentStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the member's wallet data: payment methods, their balances per currency, the currency
     * lists and server defaults. onPreExecute hides Close and the method table. Every path shows
     * Close again, but the table appears only when a label is filled, so a cancelled or failed
     * request leaves it hidden.
     */
    public class GetShoppingWalletBalance extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            mButtonPayClose.setVisibility(View.GONE);
            mTablePaymentMethods.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled(String output) {
            if(!TextUtils.isEmpty(output)) Log.d(DEBUG_TAG, output);
            mButtonPayClose.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            String finalResult;
            int cashMode;

            try {
                // When offline it throws at once, so no connection is attempted and the message
                // reaches onCancelled only as a log line.
                if (isOnline()) {
                    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    String strUserID = sharedPreferences.getString(getString(R.string.key_userid), "0");

                    // The stored cash mode flag is sent as 1 or 0, and IsMobileReload is always
                    // sent as 0 here.
                    boolean ShowCashMode = sharedPreferences.getBoolean(getString(R.string.key_payment_showcashmode), false);
                    cashMode = 0;
                    if (ShowCashMode) cashMode = 1;

                    float currentLatitude = sharedPreferences.getFloat(getString(R.string.key_current_latitude), 0);
                    float currentLongitude = sharedPreferences.getFloat(getString(R.string.key_current_longitude), 0);

                    String UrlValue = AppConfig.URL_GET_MEMBER_WALLET_BALANCE;
                    URL url = new URL(UrlValue);
                    JSONObject postDataParams = new JSONObject();

                    postDataParams.put("UserId", strUserID);
                    postDataParams.put("ShowCashMode", cashMode);
                    postDataParams.put("IsMobileReload", 0);
                    postDataParams.put("Latitude", currentLatitude);
                    postDataParams.put("Longitude", currentLongitude);

                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setReadTimeout(15000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    writer.write(getPostDataString(postDataParams));
                    writer.flush();
                    writer.close();
                    os.close();

                    int responseCode = conn.getResponseCode();

                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuffer sb = new StringBuffer("");
                        String line;

                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }

                        in.close();
                        finalResult = sb.toString();
                    } else {
                        finalResult = "Response Error: " + responseCode;
                        cancel(true);
                    }

                    conn.disconnect();
                } else {
                    throw new Exception("Please check your internet connection...");
                }
            } catch(Exception e) {
                finalResult = e.getMessage();
                cancel(true);
            }

            return finalResult;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonData = new JSONObject(result);
                boolean Status = jsonData.getBoolean("success");

                if(Status) {
                    JSONArray CollectionsMyCurrencies = jsonData.getJSONArray("MyCurrencies");
                    JSONArray CollectionsAllCurrencies = jsonData.getJSONArray("AllCurrencies");
                    PaymentMethodsArray = jsonData.getJSONArray("PaymentMethods");
                    WalletBalanceObject = jsonData.getJSONObject("WalletBalance");

                    String DefaultCurrency = jsonData.getString("DefaultCurrency");
                    String DefaultMethod = jsonData.getString("DefaultMethod");

                    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    String paymentModeCode = sharedPreferences.getString(getString(R.string.key_payment_paymode), null);
                    String currencyCode = sharedPreferences.getString(getString(R.string.key_currency), null);

                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    // Default method and currency are written only for keys that are still empty,
                    // then read back, so a selection already stored wins over the server default.
                    // If the member picked a method earlier, its code stays; if none is stored,
                    // DefaultMethod is saved and used for the labels.
                    if(paymentModeCode == null) {
                        editor.putString(getString(R.string.key_payment_paymode), DefaultMethod);
                    }

                    if(currencyCode == null) {
                        editor.putString(getString(R.string.key_currency), DefaultCurrency);
                    }

                    editor.commit();
                    DefaultMethod = sharedPreferences.getString(getString(R.string.key_payment_paymode), DefaultMethod);
                    DefaultCurrency = sharedPreferences.getString(getString(R.string.key_currency), DefaultCurrency);

                    List<String> arrayPaymentMethods;
                    arrayPaymentMethods = new ArrayList<>();

                    for(int i = 0; i < PaymentMethodsArray.length(); i++) {
                        JSONObject PaymentMethodsRow = PaymentMethodsArray.getJSONObject(i);
                        String Code = PaymentMethodsRow.getString("Code");
                        String Name = PaymentMethodsRow.getString("Name");
                        arrayPaymentMethods.add(Name + "::" + Code);
                    }

                    // Both popups are rebuilt from this response before the balance lookup, so
                    // they still work if the lookup below throws. Currency entries list
                    // MyCurrencies before AllCurrencies, and a code present in both appears twice.
                    mPopUpWalletsContents = new String[arrayPaymentMethods.size()];
                    arrayPaymentMethods.toArray(mPopUpWalletsContents);
                    mPopupWindowWallets = PopupWindowWallets();

                    List<String> arrayCurrencies;
                    arrayCurrencies = new ArrayList<>();

                    for(int i = 0; i < CollectionsMyCurrencies.length(); i++) {
                        JSONObject CurrencyRow = CollectionsMyCurrencies.getJSONObject(i);
                        String Code = CurrencyRow.getString("Code");
                        String Name = CurrencyRow.getString("Name");
                        arrayCurrencies.add(Name + "::" + Code);
                    }

                    for(int i = 0; i < CollectionsAllCurrencies.length(); i++) {
                        JSONObject CurrencyRow = CollectionsAllCurrencies.getJSONObject(i);
                        String Code = CurrencyRow.getString("Code");
                        String Name = CurrencyRow.getString("Name");
                        arrayCurrencies.add(Name + "::" + Code);
                    }

                    mPopUpCurrencyContents = new String[arrayCurrencies.size()];
                    arrayCurrencies.toArray(mPopUpCurrencyContents);
                    mPopupWindowCurrency = PopupWindowCurrency();

                    double CurrencyBalance = 0;
                    String DefaultMethodName = "";

                    // These labels show the stored selection, which the payment sends.
                    for(int i = 0; i < PaymentMethodsArray.length(); i++) {
                        JSONObject PaymentMethodsRow = PaymentMethodsArray.getJSONObject(i);
                        String Code = PaymentMethodsRow.getString("Code");
                        String Name = PaymentMethodsRow.getString("Name");

                        if(Code.equals(DefaultMethod)) {
                            DefaultMethodName = Name;
                            mTextViewPaymentModeName.setText(DefaultMethodName);
                            mTablePaymentMethods.setVisibility(View.VISIBLE);
                            break;
                        }
                    }

                    // The balance label needs WalletBalance to hold the stored currency and,
                    // inside it, the stored method. A missing entry throws and is logged, and the
                    // method label set above stays.
                    if(WalletBalanceObject != null && DefaultCurrency != null && DefaultMethod != null) {
                        JSONObject CurrencyObject = WalletBalanceObject.getJSONObject(DefaultCurrency);
                        CurrencyBalance = CurrencyObject.getDouble(DefaultMethod);
                        String CurrencyFormattedBal = new DecimalFormat("#,###,###.##").format(CurrencyBalance);
                        String balanceText = DefaultCurrency + " " + CurrencyFormattedBal;
                        mTextViewWalletBalance.setText(balanceText);
                        mTablePaymentMethods.setVisibility(View.VISIBLE);
                    }
                } else {
                    // When success is false, only the description is logged; popups and labels
                    // from any earlier response are kept.
                    Log.d(DEBUG_TAG, "GetShoppingWalletBalance --> onPostExecute --> Failed");
                    String Message = jsonData.getString("description");
                    Log.d(DEBUG_TAG, Message);
                }

                mButtonPayClose.setVisibility(View.VISIBLE);
            } catch(Exception e) {
                Log.d(DEBUG_TAG, "GetShoppingWalletBalance --> onPostExecute --> Exception Error");
                Log.d(DEBUG_TAG, e.getMessage());

                mButtonPayClose.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the payment. Form text is captured on the UI thread in onPreExecute, preferences and
     * the attachment are read in the background, and the response decides whether Pay stays
     * usable. Both buttons are disabled while the request runs, and every failure path enables
     * them again.
     */
    public class SubmitPaymentPostRequest extends AsyncTask<String, Void, String> {
        private double mTotalPaymentAmount = 0;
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

            mButtonPayMerchant.setEnabled(false);
            mButtonPayClose.setEnabled(false);

            String strTotalPayment = mEditTextTotalPayment.getText().toString();
            mBillNumber = mEditTextBillNumber.getText().toString();
            mPaymentDescription = mEditTextPaymentDescription.getText().toString();

            // PayMerchant checked just before starting this task that the text parses to a
            // non-negative number, so parseDouble succeeds here.
            mTotalPaymentAmount = Double.parseDouble(strTotalPayment);
        }

        @Override
        protected void onCancelled(String output) {
            Log.d(DEBUG_TAG, "SubmitPaymentPostRequest --> onCancelled");
            mTextViewPaymentStatus.setText("Process has been cancelled.");

            if(!TextUtils.isEmpty(output)) {
                Log.d(DEBUG_TAG, output);
                mTextViewPaymentStatus.setText(output);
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
            String finalResult;

            try{
                if (isOnline()) {
                    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    String strUserID = sharedPreferences.getString(getString(R.string.key_userid), "0");
                    String strBarcode = sharedPreferences.getString(getString(R.string.key_barcode), "0");

                    mCurrencyCode = sharedPreferences.getString(getString(R.string.key_currency), null);
                    mPaymentMethodCode = sharedPreferences.getString(getString(R.string.key_payment_paymode), null);

                    float currentLatitude = sharedPreferences.getFloat(getString(R.string.key_current_latitude), 0);
                    float currentLongitude = sharedPreferences.getFloat(getString(R.string.key_current_longitude), 0);

                    String PictureBase64 = null;
                    File attachmentFile;
                    Bitmap thumbnail;
                    Uri attachmentUri;
                    String attachmentFilePath;
                    byte[] file_bytes;
                    ByteArrayOutputStream bytes;

                    attachmentFile = new File(getFilesDir(), "PaymentPicture.png");
                    attachmentUri = Uri.fromFile(attachmentFile);
                    attachmentFilePath = attachmentFile.getAbsolutePath();

                    try{
                        // The attachment is decoded, re-encoded as PNG and then as Base64 with
                        // DEFAULT flags, which add a line break every 76 characters; these are
                        // URL-encoded later with the rest of the body. A missing file or a decode
                        // failure is only logged, and the payment is sent without a picture.
                        if (attachmentFile.exists()) {
                            thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), attachmentUri);
                            if (thumbnail != null ) {
                                bytes = new ByteArrayOutputStream(32);
                                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                                file_bytes = bytes.toByteArray();
                                bytes.flush(); //flush to make sure the buffer is cleared and written.
                                bytes.close();
                                PictureBase64 = Base64.encodeToString(file_bytes, Base64.DEFAULT);
                            }
                        } else {
                            Log.d(DEBUG_TAG, "doInBackground --> File NOT exists --> " + attachmentFilePath);
                        }
                    } catch(Exception e) {
                        Log.d(DEBUG_TAG, "doInBackground --> PaymentPictureFile --> Exception");
                        Log.d(DEBUG_TAG, e.getMessage());
                    }

                    // versionCode stays 0 if the package lookup fails.
                    int versionNumber = 0;
                    try {
                        versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch(Exception e) {
                        Log.d(DEBUG_TAG, "doInBackground --> mVersionNumber --> Exception");
                        Log.d(DEBUG_TAG, e.getMessage());
                    }

                    String url_value = AppConfig.URL_SHOPPING_PAYMENT;
                    URL url = new URL(url_value);
                    JSONObject postDataParams = new JSONObject();

                    postDataParams.put("UserId", strUserID);
                    postDataParams.put("MerchantId", strBarcode);
                    postDataParams.put("PaymentMode", mPaymentMethodCode);
                    postDataParams.put("CurrencyCode", mCurrencyCode);
                    postDataParams.put("TotalPayment", mTotalPaymentAmount);
                    postDataParams.put("BillNumber", mBillNumber);
                    postDataParams.put("Description", mPaymentDescription);
                    // org.json removes a key when put receives null. With no picture, ImageCapture
                    // is left out of the body rather than sent empty, and the same applies to a
                    // null currency or method code.
                    postDataParams.put("ImageCapture", PictureBase64);
                    postDataParams.put("IsMobileReload", 0);
                    postDataParams.put("AppVersion", versionNumber);
                    postDataParams.put("Latitude", currentLatitude);
                    postDataParams.put("Longitude", currentLongitude);

                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setReadTimeout(15000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("POST");
                    // The body is sent form-encoded with chunked streaming at the default chunk
                    // size, so no Content-Length has to be computed for a large Base64 picture.
                    conn.setRequestProperty("Host", url.getHost());
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setChunkedStreamingMode(0);
                    conn.connect();

                    OutputStream out = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    writer.write(getPostDataString(postDataParams));
                    writer.flush();
                    writer.close();
                    out.close();

                    int responseCode = conn.getResponseCode();

                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        conn.connect();
                        BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuffer sb = new StringBuffer("");
                        String line;

                        while ((line = in.readLine()) != null) sb.append(line);

                        in.close();
                        finalResult = sb.toString();
                        // An empty response counts as failure and is routed to onCancelled.
                        if(TextUtils.isEmpty(finalResult)) {
                            finalResult = "System error. No output returned.";
                            cancel(true);
                        }
                    } else {
                        Log.d(DEBUG_TAG, "SubmitPaymentPostRequest --> Response Error");
                        finalResult = "Response Error: " + responseCode;
                        cancel(true);
                    }
                    conn.disconnect();
                } else {
                    throw new Exception(getString(R.string.message_check_internet_connection));
                }
            } catch(Exception e) {
                finalResult = e.getMessage();
                cancel(true);
            }

            return finalResult;
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject jsonData;
            String MessageStr;

            try {
                // A false success shows the server description and re-enables both buttons for
                // another try. A success with a positive MemberShoppingId hides and disables Pay,
                // leaving only Close, so the same form cannot be submitted twice. Zero or a
                // negative id is shown as a payment error with Pay restored.
                jsonData = new JSONObject(result);
                if (!jsonData.getBoolean("success")) {
                    String Message = jsonData.getString("description");
                    mTextViewPaymentStatus.setText(Message);

                    mButtonPayMerchant.setEnabled(true);
                    mButtonPayClose.setEnabled(true);

                    mButtonPayMerchant.setText(getString(R.string.button_label_payment_paynow));

                    mButtonPayClose.setVisibility(View.VISIBLE);
                    mTextViewPaymentStatus.setVisibility(View.VISIBLE);
                } else {
                    int memberShoppingId = jsonData.getInt("MemberShoppingId");

                    if (memberShoppingId > 0) {
                        mButtonPayMerchant.setEnabled(false);
                        mButtonPayClose.setEnabled(true);

                        mButtonPayMerchant.setVisibility(View.GONE);
                        mButtonPayClose.setVisibility(View.VISIBLE);

                        MessageStr = getString(R.string.activity_payment_message_success);
                        mTextViewPaymentStatus.setText(MessageStr);
                    } else {
                        MessageStr = "Payment error. Could not create transaction on server.";
                        mTextViewPaymentStatus.setText(MessageStr);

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
}
