/*
 * Lets the user choose one of three crop shapes, get a cropped image from the camera or the
 * gallery through ActivityImageCrop, preview it and hand its URI back. The radio buttons write the
 * shared fields RatioX, RatioY, CaptureWidth and CaptureHeight, and the launch methods later copy
 * them into the crop intent, so the shape must be chosen before the source. Either source first
 * passes SelectProfileImage, which requests permissions and only then starts the crop screen.
 * onActivityResult stores the returned URI with its extension and MIME type, and OK packs these
 * with Position and ElementId into the result.
 */
package com.solrelor.app.activity.utility;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.components.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ActivityCaptureImage extends AppCompatActivity
{
    /**
     * Request code for the app-details settings screen; onActivityResult returns early on it, so
     * coming back from settings neither stores an image nor closes this screen.
     */
    private static final int REQUEST_ACTIVITY_SETTINGS = 103;
    /**
     * Request codes passed to startActivityForResult; SelectProfileImage also uses the value to
     * choose camera over gallery, while onActivityResult handles both alike.
     */
    public static final int REQUEST_IMAGE_CROP = 101;
    public static final int REQUEST_CAMERA_CROP = 102;
    private static final String DEBUG_TAG = AppConfig.APP_TAG;

    private Context mContext;
    private SimpleDraweeView mCaptureImageSimpleDraweeView;
    private AppCompatImageView mCaptureImageIconGallery;
    private AppCompatImageView mCaptureImageIconCamera;
    private MaterialButton mCaptureImageButtonOK;
    private MaterialButton mCaptureImageButtonCancel;
    private RadioButton mCaptureImageRadio1;
    private RadioButton mCaptureImageRadio2;
    private RadioButton mCaptureImageRadio3;
    /**
     * Read from the launching intent; "gallery" or "camera" opens that source at once at the end
     * of onCreate, and any other value or null waits for a tap.
     */
    String CaptureCode = null;
    /**
     * Position and ElementId come from the launching intent and are only echoed back unchanged in
     * the OK result.
     */
    int Position =1;
    String ElementId = null;
    /**
     * Crop limits and ratio shared by the radio listeners and the launch methods; the starting
     * values match the first (4:3) choice, and onCreate sets them again.
     */
    int CaptureWidth = 300;
    int CaptureHeight = 299;
    int RatioX = 4;
    int RatioY = 3;
    /**
     * Filled in onActivityResult from the returned URI; they stay null until a crop succeeds, and
     * each later crop overwrites them.
     */
    String Extension = null;
    String MimeType = null;
    Uri ImageCaptureUri = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_image);
        mContext = this;

        ActivityImageCrop.clearCache(this);
        Toolbar toolbar = findViewById(R.id.CaptureImageToolbar);
        mCaptureImageSimpleDraweeView = findViewById(R.id.CaptureImageSimpleDraweeView);
        mCaptureImageIconGallery = findViewById(R.id.CaptureImageIconGallery);
        mCaptureImageIconCamera = findViewById(R.id.CaptureImageIconCamera);
        mCaptureImageButtonOK = findViewById(R.id.CaptureImageButtonOK);
        mCaptureImageButtonCancel = findViewById(R.id.CaptureImageButtonCancel);
        mCaptureImageRadio1 = findViewById(R.id.CaptureImageRadio1);
        mCaptureImageRadio2 = findViewById(R.id.CaptureImageRadio2);
        mCaptureImageRadio3 = findViewById(R.id.CaptureImageRadio3);

        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle("Image Capture");
        }

        // Missing extras only show a toast; the screen stays open with Position 1 and a null
        // ElementId and CaptureCode.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            Position = bundle.getInt("Position", 1);
            ElementId = bundle.getString("ElementId", null);
            CaptureCode = bundle.getString("CaptureCode", null);

        }
        else
        {
            Toasty.error(mContext, "Invalid bundle element.").show();
        }

        // The preview and crop settings start at the 4:3 choice, since 1.33 is about 4 divided by
        // 3, with the crop capped at 300 by 299.
        mCaptureImageSimpleDraweeView.setAspectRatio(1.33f);
        CaptureWidth = 300; CaptureHeight = 299; RatioX = 4; RatioY = 3;

        // Deletes any file named ImageCapture in the app's private files directory; any exception
        // is ignored so the screen still opens.
        try
        {
            File file = new File(getFilesDir(), "ImageCapture");
            if(file.exists())
            {
                file.delete();
            }
        }
        catch(Exception e)
        {

        }

        // Each radio sets the preview aspect ratio and all four shared crop values together, so
        // the preview shape matches what the next crop will produce.
        mCaptureImageRadio1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mCaptureImageSimpleDraweeView.setAspectRatio(1.33f);
                CaptureWidth = 300; CaptureHeight = 299; RatioX = 4; RatioY = 3;
            }
        });

        mCaptureImageRadio2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // 16:9 landscape, 16 divided by 9 being about 1.77, capped at 600 by 300.
                mCaptureImageSimpleDraweeView.setAspectRatio(1.77f);
                CaptureWidth = 600; CaptureHeight = 300; RatioX = 16; RatioY = 9;
            }
        });

        mCaptureImageRadio3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // 9:16 portrait, 9 divided by 16 being about 0.56, capped at 300 by 600.
                mCaptureImageSimpleDraweeView.setAspectRatio(0.56f);
                CaptureWidth = 300; CaptureHeight = 600; RatioX = 9; RatioY = 16;
            }
        });

        // Both source icons go through the same permission check; only the request code decides
        // between camera and gallery.
        mCaptureImageIconGallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SelectProfileImage(REQUEST_IMAGE_CROP);
            }
        });

        mCaptureImageIconCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SelectProfileImage(REQUEST_CAMERA_CROP);
            }
        });

        mCaptureImageButtonOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // OK succeeds even if no image was chosen. In that case "ImageCaptureString" is
                // absent and Extension and MimeType are null, so the caller must check for them.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Extension",Extension);
                returnIntent.putExtra("MimeType",MimeType);
                returnIntent.putExtra("Position",Position);
                returnIntent.putExtra("ElementId",ElementId);
                if (ImageCaptureUri != null)
                {
                    returnIntent.putExtra("ImageCaptureString", ImageCaptureUri.toString());
                }
                // The slide-out transition is set right after finish so the closing screen uses
                // it; every exit path in this screen does the same.
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        // Cancel, the toolbar home button and Back all end with RESULT_CANCELED and an empty
        // intent, so the caller gets no extras on any of them.
        mCaptureImageButtonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        // Runs last, after the default ratio and all listeners are in place, so an automatic
        // launch crops at 4:3 before the user can pick another shape.
        if(CaptureCode != null)
        {
            if(CaptureCode.equals("gallery"))
            {
                SelectProfileImage(REQUEST_IMAGE_CROP);
            }
            else if(CaptureCode.equals("camera"))
            {
                SelectProfileImage(REQUEST_CAMERA_CROP);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed()
    {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        Log.d(DEBUG_TAG, "ActivityCaptureImage --> onActivityResult");
        Log.d(DEBUG_TAG, "resultCode: " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen always answers with a cancel; the user goes on from this screen
        if (requestCode == REQUEST_ACTIVITY_SETTINGS) return;
        // Three outcomes: OK stores and previews the image, CANCELED closes this screen, and any
        // other code also closes it with RESULT_CANCELED.
        if (resultCode == Activity.RESULT_OK)
        {
            if (data != null)
            {
                try
                {
                    // The crop screen returns the image as a Uri parcelable under "path", and its
                    // scheme decides how the type is worked out.
                    ImageCaptureUri = data.getParcelableExtra("path");
                    Log.d(DEBUG_TAG, "ActivityCaptureImage --> ImageCaptureUri: " + ImageCaptureUri.toString());
                    // For a content URI the MIME type comes from the ContentResolver and the
                    // extension from that type, for example image/jpeg gives jpg.
                    if(ImageCaptureUri.getScheme().equals("content")){
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        ContentResolver cr = mContext.getContentResolver();
                        Extension = mime.getExtensionFromMimeType(cr.getType(ImageCaptureUri));
                        MimeType = cr.getType(ImageCaptureUri);
                    }
                    else{
                        // For a file URI the extension is read from the path, so a path ending in
                        // crop.png gives png, and the MIME type from it, image/png; lowercasing
                        // lets PNG match too.
                        Extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(ImageCaptureUri.getPath())).toString());
                        MimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Extension.toLowerCase());
                    }

                    Log.d(DEBUG_TAG, "ActivityCaptureImage --> MimeType: " + MimeType + ", Extension: " + Extension);

                    // The full bitmap is decoded only to check that the URI can be read and to log
                    // its size; the preview itself loads the URI through Fresco.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), ImageCaptureUri);
                    if (bitmap != null)
                    {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        Log.d(DEBUG_TAG, "ActivityCaptureImage --> width: " + width + ", height: " + height);


                        // Clearing the view and evicting the URI from Fresco's caches makes the
                        // preview decode the new image even when the crop writes to a URI that was
                        // shown before.
                        mCaptureImageSimpleDraweeView.setImageURI("");

                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        imagePipeline.evictFromCache(ImageCaptureUri);
                        imagePipeline.clearCaches();


                        mCaptureImageSimpleDraweeView.setImageURI(ImageCaptureUri);
                    }

                }
                catch (IOException e)
                {
                    Log.e(DEBUG_TAG, "ActivityCaptureImage --> onActivityResult --> IOException");
                    Log.e(DEBUG_TAG, e.getMessage());
                    Toasty.error(mContext, e.getMessage()).show();
                }
                catch (Exception e)
                {
                    Log.e(DEBUG_TAG, "ActivityCaptureImage --> onActivityResult --> IOException");
                    Log.e(DEBUG_TAG, e.getMessage());
                    Toasty.error(mContext, e.getMessage()).show();
                }

            }
            else
            {
                Log.e(DEBUG_TAG, "ActivityCaptureImage --> onActivityResult --> data is NULL");
                Toasty.error(mContext, "No data captured.").show();
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            // Any cancelled result from the crop screen finishes this screen.
            Log.e(DEBUG_TAG, "ActivityCaptureImage --> onActivityResult --> RESULT_CANCELED");

            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
        }
        else
        {
            Log.e(DEBUG_TAG, "ActivityCaptureImage --> onActivityResult --> Error");

            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
        }
    }

    private void SelectProfileImage(final int requestCode)
    {
        // Dexter checks CAMERA and WRITE_EXTERNAL_STORAGE for both sources; the crop screen starts
        // only when every one of them is granted.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener()
                {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report)
                    {

                        if (report.areAllPermissionsGranted())
                        {
                            if (requestCode == REQUEST_CAMERA_CROP)
                            {
                                launchCameraIntent(requestCode);
                            }
                            else
                            {
                                launchGalleryIntent(requestCode);
                            }
                        }

                        // Checked apart from the grant branch: with a permanently denied
                        // permission nothing is launched and the user is offered the settings
                        // screen instead.
                        if (report.isAnyPermissionPermanentlyDenied())
                        {
                            showSettingsDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token)
                    {
                        // Goes straight on to the system prompt without showing an explanation
                        // first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Camera and gallery intents differ only in the picker option; both lock the aspect ratio to
     * RatioX:RatioY and cap the bitmap at CaptureWidth by CaptureHeight as these stand when the
     * permission callback runs.
     */
    private void launchCameraIntent(int cameraCode)
    {
        Log.d(DEBUG_TAG, "ActivityCaptureImage --> launchCameraIntent");

        Intent intent = new Intent(this, ActivityImageCrop.class);
        // picker option 0: take a new photo with the camera
        intent.putExtra("image_picker_option", 0);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", RatioX);
        intent.putExtra("aspect_ratio_Y", RatioY);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", CaptureWidth);
        intent.putExtra("max_height", CaptureHeight);
        // The result comes back to onActivityResult under the request code passed in.
        startActivityForResult(intent, cameraCode);
    }

    private void launchGalleryIntent(int galleryCode)
    {
        Log.d(DEBUG_TAG, "ActivityCaptureImage --> launchGalleryIntent");
        Intent intent = new Intent(this, ActivityImageCrop.class);
        // picker option 1: pick an existing image from the gallery
        intent.putExtra("image_picker_option", 1);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", RatioX);
        intent.putExtra("aspect_ratio_Y", RatioY);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", CaptureWidth);
        intent.putExtra("max_height", CaptureHeight);
        startActivityForResult(intent, galleryCode);
    }

    /**
     * Shown only after a permanent denial; GOTO SETTINGS closes the dialog and opens this app's
     * details page, and Cancel only closes it.
     */
    private void showSettingsDialog()
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);
        builder.setTitle("Grant Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", (dialog, which) ->
                {
                    dialog.cancel();
                    openSettings();
                });
        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void openSettings()
    {
        // The package URI makes the settings screen open on this app; its result returns under
        // REQUEST_ACTIVITY_SETTINGS and is ignored.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_ACTIVITY_SETTINGS);
    }
}
