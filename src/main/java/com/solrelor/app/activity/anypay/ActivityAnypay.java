/*
 * Lets a user whose id and password are stored in shared preferences pick a category, an operator,
 * an amount and a wallet, then posts a payment and shows the outcome. On create, LoadCategories
 * posts those credentials to the operator list URL; its result fills OperatorCategoryList and
 * ButtonWallets, builds the category and wallet buttons and, through LoadOperators, refills
 * OperatorsList for the grid. Tapping an operator opens the bottom sheet, where LoadPackages sets
 * OperatorCode, builds amount buttons and restores a saved reference number from a JSON file in
 * the cache directory. Tapping a wallet sets ParamWalletCode; Submit asks for confirmation,
 * CheckPayment requires an operator, a wallet and an amount, SaveData stores the reference, and
 * SubmitPayment posts the order while an animation screen replaces the form until a success or
 * failure button appears.
 */
package com.solrelor.app.activity.anypay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.SpacingItemDecoration;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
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
 * Activity state is shared between UI callbacks and the two AsyncTask inner classes; background
 * methods only read these fields, while every write happens on the main thread in onCreate, click
 * listeners, onPreExecute or onPostExecute.
 */
public class ActivityAnypay extends AppCompatActivity {

    private static final String DEBUG_TAG = AppConfig.APP_TAG;
    /**
     * Name of the cache-directory file that maps operator codes to the last reference number
     * entered, kept as a JSON array of objects with "code" and "ref", read by ReloadData and
     * rewritten by SaveData.
     */
    private static final String OperatorDataFilename = "operatordata.json";
    private Context mContext;
    /**
     * Frame animation taken from the animation container's background in onCreate; StartAnimation
     * and StopAnimation drive it and both skip when it is null.
     */
    private AnimationDrawable anim;
    /**
     * Filled by LoadCategories.onPostExecute, one entry per element of the response's Results
     * array and in that order, so a category button's position indexes this list in LoadOperators.
     */
    private List<OperatorCategories> OperatorCategoryList = new ArrayList<>();
    /**
     * The same list instance is handed to OperatorsAdapter, so LoadOperators clears and refills it
     * in place before notifying the adapter; assigning a new list would detach the grid from it.
     */
    private List<Operators> OperatorsList = new ArrayList<>();
    private RecyclerView recyclerViewOperators;
    private OperatorsAdapter OperatorListAdapter;
    private OperatorCategoriesAdapter OperatorCategoryListAdapter;
    private BottomSheetBehavior PackagesBottomSheetBehaviour;

    /**
     * Empty until an operator is tapped; CheckPayment treats empty as no operator chosen, and
     * ReloadData and SaveData key their cache rows by this code.
     */
    private String OperatorCode = "";
    /**
     * Set only by a wallet button's click listener from that wallet's "Code"; while empty,
     * CheckPayment refuses to submit.
     */
    private String ParamWalletCode = "";
    private double OperatorPackageValue = 0.0d;
    /**
     * Category number of the tapped operator, sent as text in the payment request.
     */
    private int OperatorCategory = 0;
    /**
     * Wallet records from the operator-list response, each read for "Code", "Currency", "Name" and
     * "Balance"; stays null when the response has no "ButtonWallets" key.
     */
    private JSONArray ButtonWallets;

    /**
     * Wallet buttons currently in the sheet, kept so a click can clear the previous selection;
     * emptied and refilled together with the buttons in InitBottomSheetWallets.
     */
    private final List<View> WalletHolders = new ArrayList<>();

    private int OrderRequestId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anypay);

        mContext = this;

        Log.d(DEBUG_TAG, "ActivityAnypay --> onCreate");

        // The container's background must be an AnimationDrawable for this cast to succeed; 100 ms
        // fade-in and 1000 ms fade-out blend the frames.
        LinearLayout layout = findViewById(R.id.LinearLayoutAnypayAnimationContainer);
        anim = (AnimationDrawable) layout.getBackground();
        anim.setEnterFadeDuration(100);
        anim.setExitFadeDuration(1000);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);

        // Adapter and list are wired before the network load below, because LoadOperators notifies
        // this adapter once categories arrive; the grid shows three operator columns.
        OperatorListAdapter = new OperatorsAdapter(mContext, OperatorsList);
        recyclerViewOperators = findViewById(R.id.RecyclerViewOperators);
        recyclerViewOperators.setLayoutManager(new GridLayoutManager(ActivityAnypay.this, 3));
        recyclerViewOperators.addItemDecoration(new SpacingItemDecoration(0, 0));
        recyclerViewOperators.setHasFixedSize(true);
        recyclerViewOperators.setAdapter(OperatorListAdapter);

        View BottomSheet = findViewById(R.id.NestedScrollViewAnypayPackages);
        PackagesBottomSheetBehaviour = BottomSheetBehavior.from(BottomSheet);

        // A peek height of 0 in the collapsed state keeps the package sheet off screen until an
        // operator is tapped.
        HideBottomSheet();

        Button ButtonSubmit = findViewById(R.id.ButtonAnypaySubmit);
        Button ButtonClose = findViewById(R.id.ButtonAnypayClose);
        Button ButtonSuccess = findViewById(R.id.ButtonAnypaySuccess);
        Button ButtonFailed = findViewById(R.id.ButtonAnypayFailed);

        ButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HideBottomSheet();
            }
        });

        // After a successful payment the animation stops and the activity closes with the same
        // slide-out used by back and home.
        ButtonSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopAnimation();
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        // Failure returns to the form with operator, amount and wallet still selected so the user
        // can submit again: the buttons disabled by StartAnimation are re-enabled and the
        // animation screen is swapped back for the main layout and sheet.
        ButtonFailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout AnimationContainer = findViewById(R.id.LinearLayoutAnypayAnimationContainer);
                Button ButtonSubmit = findViewById(R.id.ButtonAnypaySubmit);
                Button ButtonClose = findViewById(R.id.ButtonAnypayClose);
                ButtonSubmit.setEnabled(true);
                ButtonClose.setEnabled(true);
                StopAnimation();
                AnimationContainer.setVisibility(View.GONE);
                ShowMainLayout();
                ShowBottomSheet();
            }
        });

        // Submit only asks for confirmation; validation and the request happen in CheckPayment
        // after Yes, while No just dismisses the non-cancelable dialog.
        ButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialAlertDialogBuilder ADBuilder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
                ADBuilder.setTitle("");
                ADBuilder.setMessage(mContext.getString(R.string.text_continue) + "?");
                ADBuilder.setCancelable(false)
                        .setPositiveButton(mContext.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                CheckPayment();
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.text_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alertDialog = ADBuilder.create();
                alertDialog.show();
            }
        });

        OperatorListAdapter.setOnItemClickListener(new OperatorsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes OperatorsList, which LoadOperators keeps in step with the
                // adapter.
                Operators obj = OperatorsList.get(position);
                ShowBottomSheet();
                LoadPackages(obj);
            }
        });

        PackagesBottomSheetBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        initToolbar();

        // Started last, once adapter, sheet and toolbar exist, because its onPostExecute adds
        // buttons to this layout and calls LoadOperators and InitBottomSheet.
        new LoadCategories().execute();
    }

    /**
     * Fills the bottom sheet for the tapped operator and records its code and category for the
     * payment. The fields are cleared before ReloadData runs, so a saved reference number for this
     * operator is restored while the amount always starts empty. Each package in the operator's
     * JSON array needs a numeric "Value"; it becomes a button showing that value grouped and
     * without decimals, while the button's tag keeps the raw "Value" text that goes into the
     * amount field on click.
     */
    private void LoadPackages(Operators operator) {
        Log.d(DEBUG_TAG, "ActivityAnypay --> LoadPackages");
        this.OperatorCode = operator.getOperatorCode();
        this.OperatorCategory = operator.getOperatorCategory();
        int referenceRequired = operator.getReferenceRequired();
        JSONArray packages = operator.getPackages();
        String pText;
        double pValue;
        TextView PackagesTitle = findViewById(R.id.TextViewAnypayBottomPackages);
        SimpleDraweeView OperatorLogo = findViewById(R.id.DraweeAnypayBottomOperatorLogo);
        EditText ReferenceNumber = findViewById(R.id.EditTextAnypayReferenceNumber);
        PackagesTitle.setText(operator.getOperatorName());
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout packagesLayout = findViewById(R.id.LinearLayoutAnypayBottomPackages);
        // Whole-number grouping with half-even rounding: 1500 shows as "1,500" and 12.5 as "12",
        // though the tag still carries the unrounded value.
        final DecimalFormat numberFormat = new DecimalFormat("#,###,###");
        final EditText PackageValue = findViewById(R.id.EditTextAnypayPackageValue);
        String oLogoUrl = operator.getOperatorLogo();
        OperatorLogo.setImageURI("");
        OperatorLogo.setImageURI(oLogoUrl);
        Log.d(DEBUG_TAG, "LoadPackages --> referenceRequired: " + referenceRequired);
        // Only the value 1 shows the reference field; any other value hides it.
        if(referenceRequired == 1) {
            ReferenceNumber.setVisibility(View.VISIBLE);
        } else {
            ReferenceNumber.setVisibility(View.GONE);
        }
        PackageValue.setText("");
        ReferenceNumber.setText("");
        // Buttons from the previously opened operator are removed so amounts do not pile up across
        // taps.
        packagesLayout.removeAllViews();
        ReloadData();
        // Local to this call, so each listener only deselects buttons belonging to the same
        // operator's packages.
        final List<View> viewPackageHolders = new ArrayList<>();
        if (packages != null) {
            int total = packages.length();
            viewPackageHolders.clear();
            for (int i = 0; i < total; i++) {
                try {
                    pValue = packages.getJSONObject(i).getDouble("Value");
                    OperatorPackageValue = pValue;
                    pText = numberFormat.format(pValue);
                    Button button = new Button(mContext);
                    button.setText(pText);
                    button.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.anypay_button_category_normal));
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    button.setTextColor(Color.parseColor("#2d4778"));
                    button.setGravity(Gravity.CENTER_VERTICAL);
                    button.setLayoutParams(wrapParams);
                    button.setPadding(0, 0, 0, 0);
                    // wrapParams is one object shared by every package button, so these 8 px
                    // margins, in pixels rather than dp, apply to all of them; the width of 113 is
                    // likewise in pixels.
                    wrapParams.setMargins(8, 8, 8, 8);
                    button.setLayoutParams(wrapParams);
                    button.setWidth(113);
                    button.setSingleLine(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    button.setTypeface(Typeface.DEFAULT);
                    button.setSelected(false);
                    // getString turns the number into text, so the amount field receives the JSON
                    // value rather than the formatted label.
                    button.setTag(packages.getJSONObject(i).getString("Value"));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click copies the tag into the amount field, resets any selected
                            // sibling to the normal background and marks this button selected,
                            // keeping at most one highlighted.
                            String buttonData = v.getTag().toString();
                            EditText PackageValue = findViewById(R.id.EditTextAnypayPackageValue);
                            PackageValue.setText(buttonData);
                            Drawable AnypayButtonCategoryNormal = mContext.getResources().getDrawable(R.drawable.anypay_button_category_normal);
                            Drawable AnypayButtonCategorySelected = mContext.getResources().getDrawable(R.drawable.anypay_button_category_selected);
                            for(int c = 0; c < viewPackageHolders.size(); c++) {
                                View itemView = viewPackageHolders.get(c);
                                if(itemView != null) {
                                    if (itemView.isSelected()) {
                                        itemView.setSelected(false);
                                        itemView.setBackground(AnypayButtonCategoryNormal);
                                    }
                                }
                            }
                            v.setSelected(true);
                            v.setBackground(AnypayButtonCategorySelected);
                        }
                    });
                    packagesLayout.addView(button);
                    viewPackageHolders.add(button);
                } catch (Exception ex) {
                    Log.d(DEBUG_TAG, "LoadPackages --> Exception");
                    break;
                }
            }
        } else {
            Log.d(DEBUG_TAG, "LoadPackages --> NULL");
        }
    }

    /**
     * Rebuilds the operator grid for the category at CategoryPosition. Each operator object must
     * have "Code", "Name", "Category", "LogoUrl", "ReferenceRequired", "ClearCache" and
     * "Packages"; when one is missing, the break leaves the rest of that array unread. The
     * operator's own ReferenceRequired, not the category's, is what LoadPackages later uses.
     */
    private void LoadOperators(int CategoryPosition) {
        OperatorCategories catObj = OperatorCategoryList.get(CategoryPosition);
        int CategoryId = catObj.getCategory();
        String CategoryName = catObj.getCategoryName();
        // Categories built by LoadCategories each carry a single array, so for them the outer loop
        // runs once.
        List<JSONArray> operators = catObj.getOperators();
        this.OperatorsList.clear();
        Operators oprObj;
        JSONObject opr;
        for(int i = 0; i < operators.size(); i++) {
            JSONArray operatorRecord = operators.get(i);
            for (int j = 0; j < operatorRecord.length(); j++) {
                try {
                    opr = operatorRecord.getJSONObject(j);
                    String OperatorCode = opr.getString("Code");
                    String OperatorName = opr.getString("Name");
                    int OpCategory = opr.getInt("Category");
                    String OperatorLogo = opr.getString("LogoUrl");
                    int ReferenceRequired = opr.getInt("ReferenceRequired");
                    boolean ClearCache = opr.getBoolean("ClearCache");
                    JSONArray pkgArray = opr.getJSONArray("Packages");
                    // The package array is stored unparsed on the operator; LoadPackages reads its
                    // values when the operator is tapped.
                    oprObj = new Operators(OperatorCode, OpCategory, OperatorName, OperatorLogo, pkgArray, ClearCache);
                    oprObj.setReferenceRequired(ReferenceRequired);
                    this.OperatorsList.add(oprObj);
                    for (int k = 0; k < pkgArray.length(); k++) {
                        JSONObject pkgObj = pkgArray.getJSONObject(k);
                        double Val = pkgObj.getDouble("Value");
                    }
                } catch (Exception ex) {
                    Log.d(DEBUG_TAG, "LoadOperators --> Exception");
                    Log.d(DEBUG_TAG, ex.getMessage());
                    break;
                }
            }
        }
        // Also after a bad record, as the list was cleared and partly refilled
        OperatorListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in initToolbar, closes the screen the same way as back.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.ToolbarAnypay);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Mobile Reload & Bill Payments");
        // Shows the up arrow, whose tap arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void InitBottomSheet() {
        InitBottomSheetWallets();
    }

    /**
     * Builds one full-width, 50 dp high button per wallet in ButtonWallets, labelled with name,
     * currency and balance. The container and WalletHolders are emptied first, so a rebuild
     * neither duplicates buttons nor leaves stale ones in the selection loop. A single try wraps
     * the loop: a null ButtonWallets or a wallet missing a key stops the build, keeps the buttons
     * made so far and shows the exception message in an alert.
     */
    private void InitBottomSheetWallets() {
        LinearLayout walletContainer = findViewById(R.id.LinearLayoutAnypayWalletContainer);
        int margin = convertDpToPixel(4.0f, mContext);
        int padding = convertDpToPixel(4.0f, mContext);
        JSONObject walletObj;
        String Currency, Name;
        double Balance;
        walletContainer.removeAllViews();
        this.WalletHolders.clear();
        try {
            for (int w = 0; w < this.ButtonWallets.length(); w++) {
                walletObj = this.ButtonWallets.getJSONObject(w);
                Currency = walletObj.getString("Currency");
                Name = walletObj.getString("Name");
                Balance = walletObj.getDouble("Balance");
                // Two fixed decimals with grouping and no forced leading zero: 1234.5 gives
                // "1,234.50" and 0.5 gives ".50".
                DecimalFormat numberFormat = new DecimalFormat("#,###,###.00");
                String btnText = Name + " " + Currency + " " + numberFormat.format(Balance);

                LinearLayout.LayoutParams buttonLyParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPixel(50.0f, mContext));
                buttonLyParam.setMargins(0, margin, 0, margin);
                buttonLyParam.gravity = Gravity.CENTER;
                Button button = new Button(mContext);
                button.setText(btnText);
                button.setBackground(mContext.getResources().getDrawable(R.drawable.anypay_button_category_normal));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                button.setTextColor(Color.parseColor("#2d4778"));
                button.setTypeface(button.getTypeface(), Typeface.BOLD);
                button.setPadding(0, padding, 0, padding);
                button.setSingleLine(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                button.setTypeface(Typeface.DEFAULT);
                button.setSelected(false);
                button.setTag("WalletObject");
                button.setLayoutParams(buttonLyParam);

                // Copied to a final local so each listener keeps its own index.
                final int walletPosition = w;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Drawable AnypayButtonCategoryNormal = mContext.getResources().getDrawable(R.drawable.anypay_button_category_normal);
                        Drawable AnypayButtonCategorySelected = mContext.getResources().getDrawable(R.drawable.anypay_button_category_selected);
                        JSONObject wallet;
                        // Scans to the clicked index and reads that wallet's "Code"; if the key is
                        // missing the error is logged, ParamWalletCode keeps its earlier value,
                        // and the button is still highlighted below.
                        for (int w = 0; w < ButtonWallets.length(); w++) {
                            if (w == walletPosition) {
                                try {
                                    wallet = ButtonWallets.getJSONObject(w);
                                    ParamWalletCode = wallet.getString("Code");
                                } catch (Exception ex) {
                                    Log.d(DEBUG_TAG, "viewWallet: Exception --> " + ex.getMessage());
                                }
                                break;
                            }
                        }
                        View itemView;
                        // Clears whichever wallet was selected before marking the clicked one, so
                        // at most one wallet button shows the selected background.
                        for (int c = 0; c < WalletHolders.size(); c++) {
                            itemView = WalletHolders.get(c);
                            if (itemView != null) {
                                if (itemView.isSelected()) {
                                    itemView.setSelected(false);
                                    itemView.setBackground(AnypayButtonCategoryNormal);
                                }
                            } else {
                                Log.d(DEBUG_TAG, "itemView --> NULL");
                            }
                        }
                        v.setSelected(true);
                        v.setBackground(AnypayButtonCategorySelected);
                    }
                });

                walletContainer.addView(button);
                WalletHolders.add(button);
            }
        } catch(Exception ex) {
            ShowAlertDialog("InitBottomSheet", ex.getMessage());
        }
    }

    /**
     * Looks up the cached reference number for the current OperatorCode and puts it in the
     * reference field. The first object whose "code" matches and that also has a "ref" wins and
     * ends the scan. A missing file leaves the field as LoadPackages cleared it; unreadable or
     * non-array content is only logged.
     */
    private void ReloadData() {
        EditText ReferenceNumber = findViewById(R.id.EditTextAnypayReferenceNumber);
        try {
            File file = new File(getCacheDir(), OperatorDataFilename);
            if (file.exists()) {
                //INPUT
                FileReader fr = new FileReader(file.getAbsoluteFile());
                BufferedReader br = new BufferedReader(fr);
                String line;
                StringBuffer buffer = new StringBuffer();
                // Lines are joined with newlines and the whole text is then parsed as one JSON
                // array.
                while ((line = br.readLine()) != null) {
                    buffer.append(line + "\n");
                }
                String fileContent = buffer.toString();
                br.close();
                JSONArray jArray = new JSONArray(fileContent);
                JSONObject obj;
                for (int a = 0; a < jArray.length(); a++) {
                    obj = jArray.getJSONObject(a);
                    if (obj.has("code")) {
                        //LOAD ROW FOR THIS OPERATOR CODE
                        String optCode = obj.getString("code");
                        if (optCode.equals(OperatorCode)) {
                            //LOAD DATA
                            if (obj.has("ref")) {
                                String referenceNo = obj.getString("ref");
                                ReferenceNumber.setText(referenceNo);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(DEBUG_TAG, "ReloadData Exception");
            Log.d(DEBUG_TAG, ex.getMessage());
        }
    }

    /**
     * Stores the current reference field under OperatorCode; CheckPayment calls it just before the
     * payment request starts. When the file exists, the removal loop runs over rows whose "code"
     * equals OperatorCode, the remaining rows with both "code" and "ref" are copied into fresh
     * objects, and a new row for this code is appended last before the file is overwritten;
     * otherwise the file is created holding just that row. Errors are only logged, so the payment
     * still goes ahead.
     */
    private void SaveData() {
        EditText ReferenceNumber = findViewById(R.id.EditTextAnypayReferenceNumber);
        File file = new File(getCacheDir(), OperatorDataFilename);
        try {
            List<JSONObject> optList = new ArrayList<>();
            if (file.exists()) {
                //INPUT
                FileReader fr = new FileReader(file.getAbsoluteFile());
                BufferedReader br = new BufferedReader(fr);
                String line;
                StringBuffer buffer = new StringBuffer();
                while ((line = br.readLine()) != null) {
                    buffer.append(line + "\n");
                }
                String fileContent = buffer.toString();
                br.close();
                JSONArray jArray = new JSONArray(fileContent);
                JSONObject obj;
                for (int a = 0; a < jArray.length(); a++) {
                    obj = jArray.getJSONObject(a);
                    if (obj.has("code")) {
                        //REMOVE THE EXISTING ROW FOR THIS OPERATOR CODE
                        String optCode = obj.getString("code");
                        if (optCode.equals(OperatorCode)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                jArray.remove(a);
                            }
                        }
                    }
                }
                for (int a = 0; a < jArray.length(); a++) {
                    obj = jArray.getJSONObject(a);
                    if (obj.has("code")) {
                        //LOAD DATA TO NEW OBJECT
                        if (obj.has("ref")) {
                            String optCode = obj.getString("code");
                            String referenceNo = obj.getString("ref");
                            JSONObject json = new JSONObject();
                            json.put("code", optCode);
                            json.put("ref", referenceNo);
                            optList.add(json);
                        }
                    }
                }
                JSONObject json = new JSONObject();
                json.put("code", OperatorCode);
                json.put("ref", ReferenceNumber.getText().toString());
                optList.add(json);
                //SAVE
                FileWriter fw = new FileWriter(file.getAbsoluteFile());
                BufferedWriter bw = new BufferedWriter(fw);
                // ArrayList.toString wraps each object's compact JSON in brackets separated by ",
                // ", which ReloadData still parses as a JSON array.
                bw.write(optList.toString());
                bw.close();
            } else {
                // createNewFile returns false if the file appeared in the meantime, and then
                // nothing is written.
                if (file.createNewFile()) {
                    //CREATE
                    JSONObject json = new JSONObject();
                    json.put("code", OperatorCode);
                    json.put("ref", ReferenceNumber.getText().toString());
                    optList.add(json);
                    //SAVE
                    FileWriter fw = new FileWriter(file.getAbsoluteFile());
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write(optList.toString());
                    bw.close();
                }
            }
        } catch (Exception ex) {
            Log.d(DEBUG_TAG, "SaveData Exception");
            Log.d(DEBUG_TAG, ex.getMessage());
        }
    }

    /**
     * The checks run in order and stop at the first gap (operator, then wallet, then amount), so
     * each tap produces at most one message. The amount's earlier error is cleared first so a
     * corrected field loses its marker. Only when all three are present is the reference saved and
     * the request started.
     */
    private void CheckPayment() {
        EditText PackageValue = findViewById(R.id.EditTextAnypayPackageValue);
        PackageValue.setError(null);
        if(TextUtils.isEmpty(this.OperatorCode)) {
            ShowAlertDialog("System Error", "Please select an operator.");
        } else if(TextUtils.isEmpty(this.ParamWalletCode)) {
            ShowAlertDialog("System Error", "Please select a wallet.");
        } else if(TextUtils.isEmpty(PackageValue.getText())) {
            PackageValue.setError("Required data.");
        } else {
            SaveData();
            SubmitPayment submitPayment = new SubmitPayment();
            submitPayment.execute();
        }
    }

    private void ShowMainLayout() {
        LinearLayout MainLayout = findViewById(R.id.LinearLayoutAnypayMain);
        MainLayout.setVisibility(View.VISIBLE);
    }

    private void HideMainLayout() {
        LinearLayout MainLayout = findViewById(R.id.LinearLayoutAnypayMain);
        MainLayout.setVisibility(View.GONE);
    }

    /**
     * Switches to the waiting screen: form and sheet are hidden, Submit and Close are disabled so
     * a second request cannot start from them, and both result buttons stay hidden until
     * ShowSuccess or ShowError picks one. The start is skipped when the animation is already
     * running.
     */
    private void StartAnimation() {
        LinearLayout AnimationContainer = findViewById(R.id.LinearLayoutAnypayAnimationContainer);
        Button ButtonSubmit = findViewById(R.id.ButtonAnypaySubmit);
        Button ButtonClose = findViewById(R.id.ButtonAnypayClose);
        Button ButtonSuccess = findViewById(R.id.ButtonAnypaySuccess);
        Button ButtonFailed = findViewById(R.id.ButtonAnypayFailed);
        TextView TextViewMessages = findViewById(R.id.TextViewAnypayMessages);
        TextViewMessages.setText(getString(R.string.message_please_wait));
        HideMainLayout();
        HideBottomSheet();
        ButtonSubmit.setEnabled(false);
        ButtonClose.setEnabled(false);
        ButtonFailed.setVisibility(View.GONE);
        ButtonSuccess.setVisibility(View.GONE);
        AnimationContainer.setVisibility(View.VISIBLE);
        if(anim != null) {
            if(!anim.isRunning()) {
                anim.start();
            }
        }
    }

    /**
     * Stops the frame animation if it is running; the Success and Failed buttons call it, since
     * ShowSuccess and ShowError leave it running behind the result.
     */
    private void StopAnimation() {
        if(anim != null) {
            if(anim.isRunning()) {
                anim.stop();
            }
        }
    }

    /**
     * Puts the server's message on the waiting screen and offers only the Success button, which
     * closes the activity.
     */
    private void ShowSuccess(String Title, String Message) {
        Button ButtonSuccess = findViewById(R.id.ButtonAnypaySuccess);
        Button ButtonFailed = findViewById(R.id.ButtonAnypayFailed);
        TextView TextViewMessages = findViewById(R.id.TextViewAnypayMessages);
        TextViewMessages.setText(Message);
        ButtonFailed.setVisibility(View.GONE);
        ButtonSuccess.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the message with only the Failed button, which returns to the form for another try.
     */
    private void ShowError(String Title, String Message) {
        Button ButtonSuccess = findViewById(R.id.ButtonAnypaySuccess);
        Button ButtonFailed = findViewById(R.id.ButtonAnypayFailed);
        TextView TextViewMessages = findViewById(R.id.TextViewAnypayMessages);
        TextViewMessages.setText(Message);
        ButtonSuccess.setVisibility(View.GONE);
        ButtonFailed.setVisibility(View.VISIBLE);
    }

    private void ShowBottomSheet() {
        // MATCH_PARENT is -1, the value BottomSheetBehavior treats as an automatic peek height,
        // and the state is then set fully expanded.
        PackagesBottomSheetBehaviour.setPeekHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        PackagesBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void HideBottomSheet() {
        // A peek height of 0 together with the collapsed state leaves no strip of the sheet
        // visible.
        PackagesBottomSheetBehaviour.setPeekHeight(0);
        PackagesBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Builds a form-encoded body from every key of params, joined by "&" in the order
     * params.keys() yields them. Keys and values go through URLEncoder with UTF-8: key "a b" with
     * value "x&y" becomes "a+b=x%26y". Non-string values use toString, so the integer 5 is sent as
     * "5".
     */
    private String encodeParams(JSONObject params) throws Exception {
        Iterator<?> itr = params.keys();
        boolean first = true;
        StringBuilder result = new StringBuilder();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            Object value = params.get(key);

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
     * Posts params form-encoded over HTTPS with 20-second connect and read timeouts and returns
     * the response lines concatenated without separators. Any status other than 200 yields null,
     * and the URL must use https because the connection is cast to HttpsURLConnection.
     */
    private String SendPost(String URL, JSONObject params) throws Exception {
        URL url = new URL(URL);
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
        httpsURLConnection.setReadTimeout(20000);
        httpsURLConnection.setConnectTimeout(20000);
        httpsURLConnection.setRequestMethod("POST");
        httpsURLConnection.setDoInput(true);
        httpsURLConnection.setDoOutput(true);
        OutputStream os = httpsURLConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(encodeParams(params));
        writer.flush();
        writer.close();
        os.close();
        int responseCode = httpsURLConnection.getResponseCode();
        if (responseCode == HttpsURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
            StringBuffer sb = new StringBuffer("");
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            return sb.toString();
        }
        return null;
    }

    /**
     * Non-cancelable message box whose OK button only dismisses it; used for CheckPayment's
     * validation messages and for wallet-building errors.
     */
    public void ShowAlertDialog(String Title, String Message) {
        final MaterialAlertDialogBuilder ADBuilder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
        ADBuilder.setTitle(Title);
        ADBuilder.setMessage(Message);
        ADBuilder.setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = ADBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds the same form-encoded body as encodeParams; SubmitPayment uses this one.
     */
    public String GetPostDataString(JSONObject params) throws Exception {
        Iterator<?> itr = params.keys();
        boolean first = true;
        StringBuilder result = new StringBuilder();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            Object value = params.get(key);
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
     * Scales dp by densityDpi/160 and truncates toward zero: 4 dp at 480 dpi gives 12 px, and 50
     * dp at 420 dpi gives 131.25, returned as 131.
     */
    private int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Posts the order and reports the outcome on the waiting screen. AsyncTask runs onPreExecute
     * and the result callbacks on the main thread and doInBackground on a worker thread. A non-200
     * status or any exception calls cancel(true) and returns a message; a cancelled task receives
     * onCancelled(result) instead of onPostExecute, so those paths always end in ShowError.
     */
    public class SubmitPayment extends AsyncTask<String, Void, String> {

        String PackageValue;
        String ReferenceNumber;

        @Override
        protected void onPreExecute() {
            // The amount and reference are copied from the views here, on the main thread, so
            // doInBackground works only with these strings.
            EditText EditTextPackageValue = findViewById(R.id.EditTextAnypayPackageValue);
            EditText EditTextReferenceNumber = findViewById(R.id.EditTextAnypayReferenceNumber);
            PackageValue = EditTextPackageValue.getText().toString();
            ReferenceNumber = EditTextReferenceNumber.getText().toString();
            StartAnimation();
        }

        @Override
        protected void onCancelled(String message) {
            // An empty or null message, as from an exception that carries none, falls back to a
            // fixed text.
            if (!TextUtils.isEmpty(message)) {
                Log.d(DEBUG_TAG, "SubmitPayment --> onCancelled --> " + message);
                ShowError("Payment", message);
            } else {
                ShowError("Payment", "Transaction has been cancelled by system.");
            }
        }

        @Override
        protected String doInBackground(String... f_url) {
            URL url;
            HttpsURLConnection connection;
            String AnypayPaymentURL =  AppConfig.URL_ANYPAY_PAYMENT;
            try {
                // The stored user id defaults to "0", which parses to 0 and fails the check below,
                // and a non-numeric id fails in parseInt; both end in cancel and onCancelled.
                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String UserId = sharedPref.getString(getString(R.string.key_userid), "0");
                String Password = sharedPref.getString(getString(R.string.key_password), null);
                String Language = AppConfig.LANGUAGE_MALAY;
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String AppBuilNumber = Integer.toString(pInfo.versionCode);
                int User = Integer.parseInt(UserId);
                if (User < 1) {
                    throw new Exception("Invalid User ID: " + User);
                }
                // All values are sent as strings; operator, category and wallet are read from the
                // activity fields at this moment, as set by the user's latest taps.
                JSONObject params = new JSONObject();
                params.put("UserId", UserId);
                params.put("Password", Password);
                params.put("Language", Language);
                params.put("AppVersion", AppBuilNumber);
                params.put("OperatorCode", OperatorCode);
                params.put("OperatorCategory", Integer.toString(OperatorCategory));
                params.put("WalletCode", ParamWalletCode);
                params.put("PaymentValue", PackageValue);
                params.put("ReferenceNumber", ReferenceNumber);

                // Same request pattern as SendPost, but with 15-second timeouts, and a non-200
                // status is reported as "Response Error: " plus the code, for example "Response
                // Error: 500".
                url = new URL(AnypayPaymentURL);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(GetPostDataString(params));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    return sb.toString();
                } else {
                    String errorMessage = "Response Error: " + responseCode;
                    cancel(true);
                    return errorMessage;
                }
            } catch (Exception ex) {
                cancel(true);
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The body must be a JSON object with a boolean "success" and a string
                // "description"; a missing key or non-JSON text throws and is shown as a network
                // error carrying the parse message.
                JSONObject responseJSON = new JSONObject(result);
                boolean IsSuccess = responseJSON.getBoolean("success");
                String Body = responseJSON.getString("description");

                if (!IsSuccess) {
                    ShowError("Payment", Body);
                } else {
                    if (Body == null) {
                        Body = "Payment submitted.";
                    }
                    ShowSuccess("Payment", Body);
                }
            } catch (Exception ex) {
                ShowError("Network Error: onResponse()", ex.getMessage());
            }
        }
    }

    /**
     * Fetches categories, operators and wallets once when the screen opens, using the stored
     * credentials. doInBackground returns the raw body, or "Exception: " plus the message when the
     * post throws; that text then fails JSON parsing in onPostExecute and is only logged.
     * onPostExecute builds one category button per Results entry, loads the first category's
     * operators and builds the wallet buttons; a response with success false is logged and leaves
     * the screen without categories.
     */
    public class LoadCategories extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... f_url) {
            String response;
            String OperatorListURL =  AppConfig.URL_ANYPAY_OPERATORS;

            try {
                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String userId = sharedPref.getString(getString(R.string.key_userid), "0");
                String password = sharedPref.getString(getString(R.string.key_password), null);
                String Language = AppConfig.LANGUAGE_MALAY;

                JSONObject loadOptData = new JSONObject();
                loadOptData.put("UserId", userId);
                loadOptData.put("Password", password);
                loadOptData.put("Language", Language);
                response = SendPost(OperatorListURL, loadOptData);

            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "LoadCategories --> doInBackground Exception: " + ex.getMessage());
                response = "Exception: " + ex.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared before parsing so list positions match the buttons built below.
            OperatorCategoryList.clear();
            Button button;
            // Captured by every category listener; it is filled during this loop, before any
            // button can be clicked.
            final List<View> viewCategoriesHolders = new ArrayList<>();
            viewCategoriesHolders.clear();
            try {
                JSONObject response = new JSONObject(result);
                boolean success = response.getBoolean("success");
                if (!success) {
                    String description = response.getString("description");
                    Log.e(DEBUG_TAG, description);
                } else {
                    // Without this key ButtonWallets stays null, and InitBottomSheet then shows
                    // the resulting exception in an alert.
                    if(response.has("ButtonWallets")) {
                        ButtonWallets = response.getJSONArray("ButtonWallets");
                    }
                    LinearLayout categoriesLayout = findViewById(R.id.LinearLayoutAnypayCategories);
                    Drawable AnypayButtonCategoryNormal = getApplicationContext().getResources().getDrawable(R.drawable.anypay_button_category_normal);
                    JSONArray Results = response.getJSONArray("Results");
                    for (int r = 0; r < Results.length(); r++) {
                        JSONObject obj = Results.getJSONObject(r);
                        int CategoryId = 0;
                        // CategoryId defaults to 0 when absent; every other key read here is
                        // required, and a missing one ends the whole build in the catch below,
                        // leaving the buttons already added.
                        if(obj.has("CategoryId")) {
                            CategoryId = obj.getInt("CategoryId");
                        }
                        String CategoryName = obj.getString("CategoryName");
                        int Margin = obj.getInt("Margin");
                        int Padding = obj.getInt("Padding");
                        int Width = obj.getInt("Width");
                        int Height = obj.getInt("Height");
                        int TextSize = obj.getInt("TextSize");
                        int ReferenceRequired = obj.getInt("ReferenceRequired");
                        JSONArray optrArray = obj.getJSONArray("Operators");
                        // Server sizes are in dp: Width 100 on a 320 dpi screen gives a 200 px
                        // button.
                        int margin = convertDpToPixel(Margin, mContext);
                        int padding = convertDpToPixel(Padding, mContext);
                        // Each category button gets its own params, sized by that category
                        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        wrapParams.setMargins(margin, margin, margin, margin);
                        wrapParams.width = convertDpToPixel(Width, mContext);
                        wrapParams.height = convertDpToPixel(Height, mContext);
                        wrapParams.gravity = Gravity.CENTER;
                        List<JSONArray> optrList = new ArrayList<>();
                        optrList.add(optrArray);
                        OperatorCategories catObj = new OperatorCategories(CategoryId, CategoryName, optrList);
                        catObj.setReferenceRequired(ReferenceRequired);
                        OperatorCategoryList.add(catObj);
                        button = new Button(mContext);
                        button.setText(CategoryName);
                        button.setBackground(AnypayButtonCategoryNormal);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSize);
                        button.setTextColor(Color.parseColor("#2d4778"));
                        button.setPadding(padding, padding, padding, padding);
                        button.setSingleLine(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        button.setTypeface(Typeface.DEFAULT);
                        button.setSelected(false);
                        // The first category starts selected, and after the loop it also gets the
                        // selected background, matching the operators shown by LoadOperators(0).
                        if(r == 0) {
                            button.setSelected(true);
                        }
                        button.setTag(Integer.valueOf(CategoryId));
                        button.setLayoutParams(wrapParams);

                        final int ViewPosition = r;
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Drawable AnypayButtonCategoryNormal = mContext.getResources().getDrawable(R.drawable.anypay_button_category_normal);
                                Drawable AnypayButtonCategorySelected = mContext.getResources().getDrawable(R.drawable.anypay_button_category_selected);

                                View itemView;
                                for(int c = 0; c < viewCategoriesHolders.size(); c++) {
                                    itemView = viewCategoriesHolders.get(c);
                                    if(itemView != null) {
                                        if (itemView.isSelected()) {
                                            itemView.setSelected(false);
                                            itemView.setBackground(AnypayButtonCategoryNormal);
                                        }
                                    }
                                }
                                v.setSelected(true);
                                v.setBackground(AnypayButtonCategorySelected);
                                // ViewPosition equals r, which indexes OperatorCategoryList
                                // because both were filled in the same order.
                                LoadOperators(ViewPosition);
                            }
                        });
                        categoriesLayout.addView(button);
                        viewCategoriesHolders.add(button);
                    }
                    // With an empty Results array this throws on the empty list, so the catch
                    // below logs it and the wallet buttons are never built.
                    LoadOperators(0);
                    View itemView = viewCategoriesHolders.get(0);
                    if(itemView != null) {
                        itemView.setSelected(true);
                        itemView.setBackground(mContext.getResources().getDrawable(R.drawable.anypay_button_category_selected));
                    }
                    // Wallet buttons are built only after a successful response, since they read
                    // the ButtonWallets just stored.
                    InitBottomSheet();
                }
            } catch (Exception ex) {
                Log.e(DEBUG_TAG, "LoadCategories --> onPostExecute Exception: " + ex.getMessage());
            }
        }
    }

}
