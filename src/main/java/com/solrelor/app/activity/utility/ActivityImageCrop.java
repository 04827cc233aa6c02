/*
 * Has no layout of its own: onCreate reads the options and, on first creation only, launches the
 * camera or an image picker, and onActivityResult does all the work before finishing. The returned
 * bitmap is decoded, cropped to the ratio if asked, then scaled down if asked. It is saved as a
 * PNG in the cache folder and its file Uri is returned; any failure or cancellation returns
 * RESULT_CANCELED. clearCache is static and empties that folder for any caller.
 */
package com.solrelor.app.activity.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.solrelor.app.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Takes a photo (option 0, camera thumbnail) or picks one (option 1, gallery), crops it to the
 * requested aspect ratio, scales it down to the requested maximum size and returns the saved PNG
 * as the Uri extra "path". Cropped files are kept in cacheDir/ImageCrop until clearCache.
 */
public class ActivityImageCrop extends AppCompatActivity
{
    private static final String DEBUG_TAG = AppConfig.APP_TAG + "ImageCrop";
    private static final String CACHE_FOLDER = "ImageCrop";

    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_GALLERY_IMAGE = 2;

    /**
     * Defaults used when the matching extras are absent; onCreate overwrites them from the intent.
     */
    private boolean lockAspectRatio = false;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean setBitmapMaxWidthHeight = false;
    private int maxWidth = 1000;
    private int maxHeight = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Any value other than 0 opens the picker, and 1 is the default.
        int option = intent.getIntExtra("image_picker_option", 1);
        lockAspectRatio = intent.getBooleanExtra("lock_aspect_ratio", false);
        aspectRatioX = intent.getIntExtra("aspect_ratio_x", aspectRatioX);
        aspectRatioY = intent.getIntExtra("aspect_ratio_Y", aspectRatioY);
        setBitmapMaxWidthHeight = intent.getBooleanExtra("set_bitmap_max_width_height", false);
        maxWidth = intent.getIntExtra("max_width", maxWidth);
        maxHeight = intent.getIntExtra("max_height", maxHeight);

        // Skipped when the activity is recreated, so a rotation during the camera or picker does
        // not launch it a second time.
        if (savedInstanceState == null)
        {
            if (option == 0)
            {
                // With no output file given, the camera app returns only a small thumbnail bitmap
                // in the "data" extra.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
            }
            else
            {
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, REQUEST_GALLERY_IMAGE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null)
        {
            try
            {
                Bitmap bitmap;
                if (requestCode == REQUEST_IMAGE_CAPTURE)
                {
                    bitmap = (Bitmap) data.getExtras().get("data");
                }
                else
                {
                    // decodeStream returns null for content it cannot decode; that null then fails
                    // in crop, scale or compress and ends in RESULT_CANCELED.
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }

                // Crop runs before scaling, so the size limit applies to the cropped image:
                // 4000x3000 at 1:1 becomes 3000x3000, then 1000x1000.
                if (lockAspectRatio)
                {
                    bitmap = CropToAspectRatio(bitmap, aspectRatioX, aspectRatioY);
                }
                if (setBitmapMaxWidthHeight)
                {
                    bitmap = ScaleDown(bitmap, maxWidth, maxHeight);
                }

                File folder = new File(getCacheDir(), CACHE_FOLDER);
                folder.mkdirs();
                // The millisecond timestamp gives each saved crop its own name in the cache
                // folder.
                File file = new File(folder, System.currentTimeMillis() + ".png");
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();

                Intent result = new Intent();
                result.putExtra("path", Uri.fromFile(file));
                setResult(RESULT_OK, result);
            }
            catch (Exception e)
            {
                Log.e(DEBUG_TAG, "ActivityImageCrop --> onActivityResult --> Exception: " + e.getMessage());
                setResult(RESULT_CANCELED);
            }
        }
        else
        {
            setResult(RESULT_CANCELED);
        }
        // Reached on every path, so the caller always gets a result once the camera or picker
        // returns.
        finish();
    }

    /**
     * Cuts the largest centred part of the bitmap that has the ratio x:y.
     */
    private static Bitmap CropToAspectRatio(Bitmap bitmap, int x, int y)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        // Cross-multiplying compares width/height with x/y in integers. Example 4000x3000 at 16:9:
        // 36000 is not above 48000, so cropHeight = round(4000*9/16) = 2250 and the top offset is
        // (3000-2250)/2 = 375.
        if (width * y > height * x)
        {
            cropWidth = Math.round((float) height * x / y);
        }
        else
        {
            cropHeight = Math.round((float) width * y / x);
        }
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    /**
     * Scales the bitmap down, keeping its ratio, so that it fits maxW x maxH. Smaller bitmaps are
     * returned unchanged.
     */
    private static Bitmap ScaleDown(Bitmap bitmap, int maxW, int maxH)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxW && height <= maxH)
        {
            return bitmap;
        }
        // The smaller factor makes both sides fit: 4000x3000 into 1000x1000 gives min(0.25, 0.333)
        // = 0.25, so 1000x750.
        float scale = Math.min((float) maxW / width, (float) maxH / height);
        int newWidth = Math.round(width * scale);
        int newHeight = Math.round(height * scale);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static void clearCache(Context context)
    {
        // listFiles returns null when the folder does not exist yet, and then nothing is done;
        // only the files in the folder are deleted, not the folder itself.
        File[] files = new File(context.getCacheDir(), CACHE_FOLDER).listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                file.delete();
            }
        }
    }
}
