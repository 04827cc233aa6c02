/*
 * Lets the signed-in user view and edit a profile made of name, e-mail, identity number, phone and
 * two pictures, a profile image and a background image. Pictures come back from ActivityImageCrop,
 * are scaled and saved as profile.png and profilebg.png in the app's private files directory, and
 * onResume, the rotate icons and the submit task all read them from there. On each resume
 * GetLocalProfile loads or creates the local database row for the username kept in shared
 * preferences and fills the form. When a network is up, GetRemoteProfileData then fetches the
 * server copy, overwrites the form and writes it back to that row. Submitting sends the form
 * fields and the Base64 profile image to the server as a URL-encoded POST and reports the JSON
 * reply in a dialog.
 */
package com.solrelor.app.activity.personal;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.activity.utility.ActivityImageCrop;
import com.solrelor.app.storage.ProfileDBConnection;
import com.solrelor.app.storage.ProfileData;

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
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The activity itself handles only the Submit and Close buttons through onClick; every other
 * clickable view gets its own anonymous listener in onCreate.
 */
public class ActivityProfile extends AppCompatActivity implements View.OnClickListener {

    private static final String DEBUG_TAG = AppConfig.APP_TAG;

    /**
     * Set to this activity in onCreate and used as the context for the Material dialog builders.
     */
    private Context mContext;

    private CollapsingToolbarLayout mCollapsingToolbar;

    private EditText mTextFullname;
    private EditText mTextEmail;
    private EditText mTextIdentity;
    private EditText mTextPhone;

    /**
     * Fresco views that show the saved image files; tapping either one opens the picker for its
     * own slot.
     */
    private SimpleDraweeView mDraweeProfile;
    private SimpleDraweeView mDraweeProfileBackground;

    private TextView mTextIntroducer;
    private TextView mTextUsername;

    /**
     * Spinner created once in onCreate and reused for each submit; OnSubmitProfile shows it and
     * SubmitProfileData.onPostExecute hides it.
     */
    private ProgressDialog pbarDialog;

    private ImageView mImageViewRotateProfile;
    private AppCompatImageView mImageViewChangeProfile;

    private ImageView mImageViewRotateProfileBackground;
    private AppCompatImageView mImageViewChangeProfileBackground;

    /**
     * Request code for the app-details settings screen; onActivityResult has no case for it, so
     * its result falls to the default branch.
     */
    private static final int REQUEST_ACTIVITY_SETTINGS = 100;

    /**
     * Request codes passed to ActivityImageCrop; onActivityResult maps each profile code to
     * PICTURE_PROFILE and each background code to PICTURE_BACKGROUND, whether the image came from
     * the camera or the gallery.
     */
    public static final int REQUEST_IMAGE_CROP_PROFILE = 201;
    public static final int REQUEST_IMAGE_CROP_BACKGROUND = 202;

    /**
     * SelectProfileImage routes these two codes to launchCameraIntent, but the listeners set in
     * onCreate pass only the gallery codes.
     */
    public static final int REQUEST_CAMERA_CROP_PROFILE = 203;
    public static final int REQUEST_CAMERA_CROP_BACKGROUND = 204;

    /**
     * Slot selectors, not request codes: they choose the file name, the target size and which
     * Drawee view is refreshed.
     */
    private static final int PICTURE_PROFILE = 1001;
    private static final int PICTURE_BACKGROUND = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        mContext = this;

        ActivityImageCrop.clearCache(this);

        Toolbar toolbar = findViewById(R.id.toolbarActivityProfile);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when no bar is set; the up arrow enabled here is
        // handled in onOptionsItemSelected.
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mDraweeProfile = findViewById(R.id.DraweeProfile);
        mDraweeProfileBackground = findViewById(R.id.DraweeProfileBackground);

        mTextIntroducer = findViewById(R.id.TextIntroducer);
        mTextUsername = findViewById(R.id.TextUsername);
        mTextFullname = findViewById(R.id.TextFullname);
        mTextEmail = findViewById(R.id.TextEmail);
        mTextPhone = findViewById(R.id.TextPhone);
        mTextIdentity = findViewById(R.id.TextIdentity);

        mImageViewRotateProfile = findViewById(R.id.ImageViewRotateProfile);
        mImageViewChangeProfile = findViewById(R.id.ImageViewChangeProfile);

        mImageViewRotateProfileBackground = findViewById(R.id.ImageViewRotateProfileBackground);
        mImageViewChangeProfileBackground = findViewById(R.id.ImageViewChangeProfileBackground);

        pbarDialog = new ProgressDialog(this);
        pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mCollapsingToolbar = findViewById(R.id.collapsingToolbarActivityProfile);

        // Tapping the image or its change icon opens the gallery cropper for the same slot, while
        // the rotate icon turns the saved file in place.
        mDraweeProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectProfileImage(REQUEST_IMAGE_CROP_PROFILE);
            }
        });

        mImageViewChangeProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectProfileImage(REQUEST_IMAGE_CROP_PROFILE);
            }
        });

        mImageViewRotateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RotateProfileImage(PICTURE_PROFILE);
            }
        });

        mDraweeProfileBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectProfileImage(REQUEST_IMAGE_CROP_BACKGROUND);
            }
        });
        mImageViewChangeProfileBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectProfileImage(REQUEST_IMAGE_CROP_BACKGROUND);
            }
        });
        mImageViewRotateProfileBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RotateProfileImage(PICTURE_BACKGROUND);
            }
        });

        // Both buttons are routed to the activity's own onClick, which tells them apart by view
        // id.
        Button buttonSubmit = findViewById(R.id.ButtonSubmit);
        Button buttonClose = findViewById(R.id.ButtonClose);

        buttonSubmit.setOnClickListener(this);
        buttonClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.ButtonClose: {
                finish();
                // Called right after finish so the exit uses the slide-out animation; the up arrow
                // and Back do the same.
                overridePendingTransition(R.anim.no_animation,R.anim.slide_out_right);
            }
            break;

            case R.id.ButtonSubmit: {
                // Validation and the network request happen in OnSubmitProfile; the button view is
                // passed along but not read there.
                OnSubmitProfile(v);
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads both images from disk each time the activity comes to the foreground, so a file
        // written while the cropper was open shows up on return.
        File fileProfile = new File(getFilesDir(),"profile.png");
        if(fileProfile.exists()) {
            Log.d(DEBUG_TAG, "Profile --> " + fileProfile.getAbsolutePath());

            // The file keeps the same path, and so the same URI, after every save; resetting the
            // view, evicting the URI and clearing Fresco's caches make Fresco decode the new bytes
            // instead of showing its cached copy.
            mDraweeProfile.setImageURI("");
            Uri imageProfileUri = Uri.fromFile(fileProfile);
            ImagePipeline imagePipeline0 = Fresco.getImagePipeline();
            imagePipeline0.evictFromCache(imageProfileUri);
            imagePipeline0.clearCaches();

            mDraweeProfile.setImageURI(imageProfileUri);
        }

        File fileProfileBackground = new File(getFilesDir(),"profilebg.png");
        if(fileProfileBackground.exists()) {
            Log.d(DEBUG_TAG, "Profile Background --> " + fileProfileBackground.getAbsolutePath());

            mDraweeProfileBackground.setImageURI("");
            Uri imageProfileBackgroundUri = Uri.fromFile(fileProfileBackground);
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            imagePipeline.evictFromCache(imageProfileBackgroundUri);
            imagePipeline.clearCaches();

            mDraweeProfileBackground.setImageURI(imageProfileBackgroundUri);
        }
        // Started on every resume, so the form is refilled from the database and then from the
        // server whenever the user returns, replacing whatever was typed into the text fields.
        new GetLocalProfile().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.no_animation,R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.no_animation,R.anim.slide_out_right);
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result that carries an Intent is processed; a cancel is ignored
        // silently and any other result code is only logged.
        if(resultCode == Activity.RESULT_OK) {
            if(null != data) {
                // Camera and gallery codes for the same slot share one handler, because both
                // return the cropped image the same way, through the path extra.
                switch (requestCode) {
                    case REQUEST_CAMERA_CROP_PROFILE:
                    case REQUEST_IMAGE_CROP_PROFILE:
                        OnCropFromGalleryResult(data, PICTURE_PROFILE);
                        break;

                    case REQUEST_CAMERA_CROP_BACKGROUND:
                    case REQUEST_IMAGE_CROP_BACKGROUND:
                        OnCropFromGalleryResult(data, PICTURE_BACKGROUND);
                        break;

                    default:
                        break;
                }
            }
        } else if(resultCode != Activity.RESULT_CANCELED) {
            Log.e(DEBUG_TAG, "ActivityProfile --> onActivityResult --> Error");
        }
    }

    private void RotateProfileImage(int rotatePlace) {
        // Any value other than PICTURE_BACKGROUND rotates the profile image.
        String filename = (PICTURE_BACKGROUND == rotatePlace)
                ? "profilebg.png" : "profile.png";

        File fileProfile = new File(getFilesDir(), filename);
        // Nothing happens when the slot has no saved image yet.
        if (fileProfile.exists()) {
            try {
                Uri filepath = Uri.fromFile(fileProfile);
                Bitmap mBitmapProfile = MediaStore.Images.Media.getBitmap(getContentResolver(),filepath);

                Matrix matrix = new Matrix();
                // A quarter turn applied to the whole source swaps the sides, so a 150x75 image
                // comes out as 75x150.
                matrix.postRotate(90);

                Bitmap mBitmapProfileRotate = Bitmap.createBitmap(mBitmapProfile,0,0,mBitmapProfile.getWidth(),mBitmapProfile.getHeight(),matrix,true);

                // The PNG is built in memory first, so the old file is deleted only after the new
                // bytes exist.
                ByteArrayOutputStream fout = new ByteArrayOutputStream(32);
                mBitmapProfileRotate.compress(Bitmap.CompressFormat.PNG,100,fout);

                byte[] profileBytes = fout.toByteArray();

                fout.flush();
                fout.close();

                // The file is rewritten only when delete succeeds; otherwise the old image stays
                // and the user sees an error.
                if(fileProfile.delete()) {
                    FileOutputStream outputStream = new FileOutputStream(fileProfile,false);
                    outputStream.write(profileBytes);
                    outputStream.flush();
                    outputStream.close();

                    // Same cache reset as in onResume, so the view picks up the rotated bytes
                    // behind the unchanged URI.
                    if (PICTURE_PROFILE == rotatePlace) {
                        mDraweeProfile.setImageURI("");
                        Uri imageProfileUri = Uri.fromFile(fileProfile);
                        ImagePipeline imagePipeline0 = Fresco.getImagePipeline();
                        imagePipeline0.evictFromCache(imageProfileUri);
                        imagePipeline0.clearCaches();

                        mDraweeProfile.setImageURI(imageProfileUri);
                    } else if (PICTURE_BACKGROUND == rotatePlace) {
                        mDraweeProfileBackground.setImageURI("");
                        Uri imageProfileBackgroundUri = Uri.fromFile(fileProfile);
                        ImagePipeline imagePipeline1 = Fresco.getImagePipeline();
                        imagePipeline1.evictFromCache(imageProfileBackgroundUri);
                        imagePipeline1.clearCaches();

                        mDraweeProfileBackground.setImageURI(imageProfileBackgroundUri);
                    }
                } else {
                    Log.d(DEBUG_TAG,"ActivityProfile --> RotateProfileImage --> Could not delete file");
                    ShowAlertDialog("System Error","Unable to rotate image");
                }
            } catch(Exception e) {
                Log.d(DEBUG_TAG,"ActivityProfile --> RotateProfileImage --> Exception");
                Log.d(DEBUG_TAG,e.getMessage());
                ShowAlertDialog("System Error",e.getMessage());
            }
        }
    }


    /**
     * Takes the cropped image URI from the path extra, scales it to the slot's size, writes it as
     * PNG over the slot's file and refreshes the matching view.
     */
    private void OnCropFromGalleryResult(Intent data,int typePicture) {
        Log.d(DEBUG_TAG,"ActivityProfile --> OnCropFromGalleryResult");
        try {
            // Profile images target width 150 with 150 as the fallback height; background images
            // use 360 for both.
            int defRes = 150;
            int resWidth = defRes;
            int resHeight = 360;

            String filename = "profile.png";
            if(typePicture == PICTURE_BACKGROUND) {
                filename = "profilebg.png";
                resWidth = resHeight;
            } else {
                resHeight = defRes;
            }

            if(null != data) {

                Uri tmpUri = data.getParcelableExtra("path");
                Bitmap tmpBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),tmpUri);

                int newW = resWidth;
                int height = tmpBitmap.getHeight();
                int width = tmpBitmap.getWidth();
                // Integer division: an 800x400 image gives ratio 2, so a profile image becomes
                // 150x75 and a background 360x180; a portrait 400x800 gives ratio 0, so the
                // fallback height applies and the result is 150x150 or 360x360.
                int ratio = width / height;
                int newH = (ratio > 0) ? newW / ratio : resHeight;

                Bitmap mBitmap = Bitmap.createScaledBitmap(tmpBitmap, newW, newH, true);

                ByteArrayOutputStream fout = new ByteArrayOutputStream(32);
                if(null != mBitmap) {
                    mBitmap.compress(Bitmap.CompressFormat.PNG,100,fout);
                } else {
                    tmpBitmap.compress(Bitmap.CompressFormat.PNG,100,fout);
                }

                byte[] profileBytes = fout.toByteArray();

                fout.flush();
                fout.close();

                File fileProfile = new File(getFilesDir(), filename);
                // The old file is removed first so createNewFile can succeed; if it still returns
                // false, nothing is written and only the path is logged.
                if (fileProfile.exists()) {
                    fileProfile.delete();
                }

                String fileSavePath = fileProfile.getAbsolutePath();
                if(fileProfile.createNewFile()) {
                    FileOutputStream outputStream = new FileOutputStream(fileProfile,false);
                    outputStream.write(profileBytes);
                    outputStream.flush();
                    outputStream.close();

                    Uri imageUri = Uri.fromFile(fileProfile);
                    Log.d(DEBUG_TAG,"imageUri --> " + imageUri);

                    // Same cache reset as in onResume, so the view loads the new image even though
                    // its URI has not changed.
                    if(typePicture == PICTURE_PROFILE) {
                        mDraweeProfile.setImageURI("");
                        ImagePipeline imagePipeline0 = Fresco.getImagePipeline();
                        imagePipeline0.evictFromCache(imageUri);
                        imagePipeline0.clearCaches();

                        mDraweeProfile.setImageURI(imageUri);
                    } else if(typePicture == PICTURE_BACKGROUND) {
                        mDraweeProfileBackground.setImageURI("");
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        imagePipeline.evictFromCache(imageUri);
                        imagePipeline.clearCaches();

                        mDraweeProfileBackground.setImageURI(imageUri);
                    }
                } else {
                    Log.e(DEBUG_TAG,"OnCropFromGalleryResult --> Could not create file --> " + fileSavePath);
                }
            }

        } catch (IOException e) {
            Log.e(DEBUG_TAG,"OnCropFromGalleryResult --> IOException");
            Log.e(DEBUG_TAG,e.getMessage());
        }
    }

    /**
     * True only when there is an active network that reports itself connected; whether the server
     * answers is found out only by the request itself.
     */
    private boolean IsOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Modal dialog that cannot be closed by tapping outside or pressing Back; its OK button just
     * dismisses it.
     */
    public void ShowAlertDialog(String title, String message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext,R.style.MaterialAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {}});

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a form-encoded body: each key and its value's toString are URL-encoded in UTF-8 and
     * written as key=value pairs joined by &. For keys username with value a b and x with value 1
     * the result is username=a+b&x=1, with pairs in the order keys() returns them.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);
            // The first pair gets no leading separator; every later pair is preceded by one.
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
     * Checks the network and that the e-mail field is filled, then shows the spinner and starts
     * SubmitProfileData with the username stored in shared preferences.
     */
    private void OnSubmitProfile(View view) {
        if (!IsOnline()) {
            ShowAlertDialog("Alert",getString(R.string.message_check_internet_connection));
            return;
        }

        // Clears any earlier error mark first, so a field that is now filled loses it.
        mTextEmail.setError(null);
        if (TextUtils.isEmpty(mTextEmail.getText().toString())) {
            mTextEmail.setError("E-Mail is required.");
            mTextEmail.requestFocus();
            return;
        }

        SharedPreferences sharedpreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Falls back to an empty string when no username has been stored.
        String userName = sharedpreferences.getString(getString(R.string.key_username),"");

        // show a progress dialog
        pbarDialog.setMessage("Loading...");
        pbarDialog.show();

        // The task copies the field texts in its constructor, here on the main thread, so edits
        // made while it runs do not change what is sent.
        new SubmitProfileData(userName).execute();
    }

    /**
     * Asks for camera and storage permission together; the picker opens only when both are
     * granted, and a permanent denial of either offers the app settings screen instead.
     */
    private void SelectProfileImage(final int requestCode) {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            // Codes other than the two camera codes, including unknown ones, reach
                            // the gallery launch through the shared default label.
                            switch (requestCode) {
                                case REQUEST_IMAGE_CROP_PROFILE:
                                case REQUEST_IMAGE_CROP_BACKGROUND:
                                default:
                                    launchGalleryIntent(requestCode);
                                    break;

                                case REQUEST_CAMERA_CROP_PROFILE:
                                case REQUEST_CAMERA_CROP_BACKGROUND:
                                    launchCameraIntent(requestCode);
                                    break;
                            }
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues the request at once without showing the user an explanation
                        // first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Asks ActivityImageCrop to take a photo with option 0, a locked 1:1 crop and a cap of
     * 1000x1000 pixels; the result arrives in onActivityResult under the same request code.
     */
    private void launchCameraIntent(int requestCode) {
        Log.d(DEBUG_TAG,"ActivityProfile --> launchCameraIntent");

        Intent intent = new Intent(ActivityProfile.this, ActivityImageCrop.class);
        intent.putExtra("image_picker_option", 0);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width",1000);
        intent.putExtra("max_height",1000);
        startActivityForResult(intent,requestCode);
    }

    /**
     * Same as the camera launch but with option 1 and without the size cap.
     */
    private void launchGalleryIntent(int requestCode) {
        Log.d(DEBUG_TAG,"ActivityProfile --> launchGalleryIntent");

        Intent intent = new Intent(ActivityProfile.this, ActivityImageCrop.class);
        intent.putExtra("image_picker_option", 1);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent,requestCode);
    }

    /**
     * Showing Alert Dialog with Settings option
     * Navigates user to app settings
     */
    private void showSettingsDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
        builder.setTitle("Grant Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", (dialog, which) -> {
            dialog.cancel();
            openSettings();
        });
        // Cancel only closes the dialog, leaving the permissions denied.
        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    // navigating user to app settings
    private void openSettings() {
        // Opens this app's details page in system settings, located by a package: URI built from
        // the package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_ACTIVITY_SETTINGS);
    }

    /**
     * Posts the form and the profile image to the save endpoint; its string result is the server's
     * body, a Response Error text or an Exception text, and onPostExecute shows one of them.
     */
    public class SubmitProfileData extends AsyncTask<String, Void, String> {

        String Username;
        String Fullname;
        String Email;
        String Identity;
        String Phone;

        /**
         * Runs on the thread that creates the task and reads the EditTexts there, since
         * doInBackground runs on a worker thread and must not touch views.
         */
        public SubmitProfileData(String userName) {
            Username = userName;
            Fullname = mTextFullname.getText().toString();
            Email = mTextEmail.getText().toString();
            Identity = mTextIdentity.getText().toString();
            Phone = mTextPhone.getText().toString();
        }


        @Override
        protected void onCancelled(String result) {
            Log.d(DEBUG_TAG,"onCancelled --> " + result);
        }


        @Override
        protected String doInBackground(String... arg0) {

            try {
                String username = Username;
                String fullname = Fullname;
                String email = Email;
                String identity = Identity;
                String phone = Phone;

                String profileData = null;

                // Only the profile image is sent; profileData stays null when the file is missing
                // or cannot be decoded.
                File fileProfile = new File(getFilesDir(),"profile.png");
                if(fileProfile.exists()) {
                    Uri imageProfileUri = Uri.fromFile(fileProfile);
                    Bitmap mBitmapProfile = MediaStore.Images.Media.getBitmap(getContentResolver(),imageProfileUri);

                    if(null != mBitmapProfile) {
                        ByteArrayOutputStream fout = new ByteArrayOutputStream(32);
                        mBitmapProfile.compress(Bitmap.CompressFormat.PNG,100,fout);

                        byte[] profileBytes = fout.toByteArray();

                        fout.flush();
                        fout.close();

                        // Base64.DEFAULT inserts line breaks; URLEncoder later escapes them
                        // together with the + and / characters.
                        profileData = Base64.encodeToString(profileBytes,Base64.DEFAULT);
                    }
                }

                String link = AppConfig.URL_SAVE_PROFILE_DATA_JSON;
                URL url = new URL(link);

                JSONObject postData = new JSONObject();
                postData.put("username",username);

                postData.put("fullname",fullname);
                postData.put("email",email);
                postData.put("identity",identity);
                postData.put("mobilephone",phone);

                postData.put("app_type",AppConfig.APP_TYPE);

                // Android's JSONObject.put with a null value removes the key, so without an image
                // no profileData pair is sent at all.
                postData.put("profileData",profileData);

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Allows 15 seconds for connecting and 15 seconds for reading the reply.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // connect to server
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(getPostDataString(postData));

                writer.flush();
                writer.close();
                os.close();

                // Only HTTP 200 is read; any other status becomes a Response Error string, which
                // onPostExecute cannot parse as JSON and so shows as it is.
                int responseCode=conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line="";

                    // readLine drops the line breaks, so the lines are joined without them.
                    while((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    return sb.toString();
                } else {
                    return "Response Error: " + responseCode;
                }
            } catch (Exception e) {
                // Network, encoding and JSON errors become a text result instead of reaching the
                // main thread as an exception.
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is hidden before parsing so it goes away on every outcome of
            // onPostExecute.
            pbarDialog.hide();
            try {
                // A reply with success false shows its description; a reply that is not JSON or
                // lacks success is shown raw as the error message.
                JSONObject jsonObj = new JSONObject(result);
                boolean success = jsonObj.getBoolean("success");

                if(!success) {
                    String message = jsonObj.getString("description");

                    ShowAlertDialog("Error",message);
                } else {
                    ShowAlertDialog("Success","Profile has been updated.");
                }
            } catch(Exception e) {
                ShowAlertDialog("Error",result);
            }
        }
    }

    /**
     * Reads the local profile row on a worker thread and fills the form on the main thread, then
     * hands over to the remote refresh.
     */
    public class GetLocalProfile extends AsyncTask<Void, Void, ProfileData> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ProfileData doInBackground(Void... arg0) {
            SharedPreferences sharedpreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String userName = sharedpreferences.getString(getString(R.string.key_username),"");

            ProfileDBConnection profileSource = new ProfileDBConnection(getApplicationContext());

            // open database connection
            profileSource.open();
            ProfileData profileData = new ProfileData();

            // On a first visit an empty row holding only the username is created, so the
            // LoadByUserName call below has a row to return.
            if(!profileSource.IsUsernameExist(userName)) {
                profileData = new ProfileData();
                profileData.setUserName(userName);

                profileSource.create(profileData);
            }
            profileData = profileSource.LoadByUserName(userName);
            profileSource.close();

            return profileData;
        }

        @Override
        protected void onPostExecute(ProfileData localData) {
            super.onPostExecute(localData);

            SharedPreferences sharedpreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String username = sharedpreferences.getString(getString(R.string.key_username),"");

            // The introducer's full name is preferred; when it is empty the sponsor's username is
            // shown instead.
            mTextIntroducer.setText(localData.getSponsorFullname());
            if(TextUtils.isEmpty(localData.getSponsorFullname())) {
                mTextIntroducer.setText(localData.getSponsorUserName());
            }

            mTextUsername.setText(localData.getUserName());
            mTextFullname.setText(localData.getFullname());
            mTextEmail.setText(localData.getEmail());

            mTextIdentity.setText(localData.getIdentity());
            mTextPhone.setText(localData.getContactNumber());

            // A non-empty mobile number replaces the contact number in the single phone field.
            if(!TextUtils.isEmpty(localData.getMobileNumber())) {
                mTextPhone.setText(localData.getMobileNumber());
            }

            // SharedPreferences
            SharedPreferences.Editor prefEditor = sharedpreferences.edit();
            prefEditor.putString(getString(R.string.key_fullname), localData.getFullname());
            prefEditor.putString(getString(R.string.key_email), localData.getEmail());
            prefEditor.commit();

            // The remote refresh starts only after the local data is on screen, so the server
            // values replace them when they arrive.
            if(IsOnline()) {
                new GetRemoteProfileData(username).execute();
            }
        }
    }

    /**
     * Fetches the profile from the server, shows it in the form and saves it into the local row.
     */
    public class GetRemoteProfileData extends AsyncTask<String, Void, String> {

        String Username;

        public GetRemoteProfileData(String userName) {
            Username = userName;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {

            try {
                // The username and app type are sent both in the query string and, below, in the
                // form body.
                String strURL = AppConfig.URL_GET_PROFILE_DATA_JSON + "?username=" + URLEncoder.encode(Username, "UTF-8");
                strURL += "&app_type=" + AppConfig.APP_TYPE;
                URL url = new URL(strURL);

                JSONObject postData = new JSONObject();
                postData.put("username",Username);
                postData.put("app_type",AppConfig.APP_TYPE);

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // connect to server
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(getPostDataString(postData));

                writer.flush();
                writer.close();
                os.close();

                int responseCode=conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line="";

                    while((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    return sb.toString();
                } else {
                    // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
                    // after a failed request the form and database keep their local values.
                    cancel(true);
                    return "Response Error: " + responseCode;
                }
            } catch (Exception e) {
                cancel(true);
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A reply with success false changes nothing on screen or in the database.
            try {
                JSONObject jsonObj = new JSONObject(result);
                boolean success = jsonObj.getBoolean("success");

                if(!success) {
                    String strResponse = jsonObj.getString("description");
                } else {
                    JSONObject jsonProfile = jsonObj.getJSONObject("collections");

                    String introducer = "";

                    // Server keys map to local fields: uname to username, handphone to mobile
                    // number, phone to contact number, ic to identity and upline_username to
                    // sponsor username.
                    long userId = jsonProfile.getInt("id");
                    String username = jsonProfile.getString("uname");
                    String fullname = jsonProfile.getString("fullname");
                    String email = jsonProfile.getString("email");
                    String phone = jsonProfile.getString("phone");
                    String mobilephone = jsonProfile.getString("handphone");
                    String identity = jsonProfile.getString("ic");

                    // upline_username is optional; when getString throws because it is absent, the
                    // introducer is left blank.
                    try {
                        introducer = jsonProfile.getString("upline_username");
                    } catch (Exception e) {
                        introducer = "";
                    }

                    mTextIntroducer.setText(introducer);
                    mTextUsername.setText(username);
                    mTextFullname.setText(fullname);
                    mTextEmail.setText(email);
                    mTextIdentity.setText(identity);
                    // The phone field takes the mobile number here even when it is empty.
                    mTextPhone.setText(mobilephone);

                    // database connection
                    ProfileDBConnection profileSource = new ProfileDBConnection(getApplicationContext());
                    // Runs on the main thread: loads the row for this username, which
                    // GetLocalProfile creates when missing, overwrites it with the server values
                    // and saves it.
                    profileSource.open();
                    ProfileData profileData = new ProfileData();
                    profileData = profileSource.LoadByUserName(Username);

                    profileData.setUserId(userId);

                    profileData.setFullname(fullname);
                    profileData.setEmail(email);
                    profileData.setContactNumber(phone);
                    profileData.setMobileNumber(mobilephone);
                    profileData.setIdentity(identity);
                    profileData.setSponsorUserName(introducer);

                    profileSource.update(profileData);
                    profileSource.close();
                }
            } catch(Exception e) {
                String strResponse = "Exception: " + e.getMessage();
                Log.d(DEBUG_TAG,"GetRemoteProfileData Exception: " + strResponse);
            }
        }
    }
}
