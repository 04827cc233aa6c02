/*
 * Runs a barcode scan screen: a detector that accepts every format feeds from a back-camera
 * CameraSource, and the first detection ends the activity with its result. The camera starts only
 * once the preview surface exists and camera permission is granted. For that reason
 * StartCameraSource is called from surfaceCreated and from the permission callback, and it does
 * nothing until both hold. surfaceDestroyed stops the camera and onDestroy releases it; the
 * "AutoFocus" and "UseFlash" extras tune the camera.
 */
package com.solrelor.app.activity.barcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;

import java.lang.reflect.Field;

/**
 * Reads a barcode from the camera. The first one found goes back to the caller as the
 * parcelable extra "Barcode" with result CommonStatusCodes.SUCCESS. Back returns RESULT_CANCELED
 * without data.
 */
public class ActivityBarcodeCapture extends AppCompatActivity implements SurfaceHolder.Callback
{
    private static final String DEBUG_TAG = AppConfig.APP_TAG + "Barcode";
    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private BarcodeDetector mBarcodeDetector;
    private CameraSource mCameraSource;
    /**
     * Set while the preview surface exists and null otherwise; StartCameraSource needs it.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Guards against returning twice: detections keep arriving and posting runnables to the UI
     * thread until finish takes effect, and only the first one sets the result.
     */
    private boolean mBarcodeReturned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);

        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);

        mBarcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        mBarcodeDetector.setProcessor(new Detector.Processor<Barcode>()
        {
            @Override
            public void release()
            {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections)
            {
                // Called on the detector's processing thread for each frame; only the first item
                // of a non-empty frame is used, and runOnUiThread moves it to the main thread.
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() > 0)
                {
                    final Barcode barcode = barcodes.valueAt(0);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ReturnBarcode(barcode);
                        }
                    });
                }
            }
        });

        if (!mBarcodeDetector.isOperational())
        {
            Log.w(DEBUG_TAG, "ActivityBarcodeCapture --> detector is not operational yet");
        }

        // Autofocus stays off unless the caller sets "AutoFocus"; 1600x1024 at 15 fps is a
        // requested preview size and rate, not a guaranteed one.
        mCameraSource = new CameraSource.Builder(this, mBarcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(autoFocus)
                .build();

        SurfaceView mSurfaceView = findViewById(R.id.SurfaceViewBarcodeCapture);
        mSurfaceView.getHolder().addCallback(this);

        // Without the permission the prompt is shown, and the camera start waits for
        // onRequestPermissionsResult; with it, surfaceCreated starts the camera.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    private void ReturnBarcode(Barcode barcode)
    {
        if (mBarcodeReturned)
        {
            return;
        }
        mBarcodeReturned = true;
        Intent data = new Intent();
        data.putExtra("Barcode", barcode);
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }

    private void StartCameraSource()
    {
        // Returns quietly when either part is missing, and the other callback calls again once its
        // part is ready; a denied permission leaves the preview blank.
        if (mSurfaceHolder == null || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        try
        {
            mCameraSource.start(mSurfaceHolder);
            // The flash can only be set after start, since TurnOnFlash needs the camera that start
            // has opened.
            if (getIntent().getBooleanExtra("UseFlash", false))
            {
                TurnOnFlash();
            }
        }
        catch (Exception e)
        {
            // Failures from start or from the flash are only logged, so the screen stays open.
            Log.e(DEBUG_TAG, "ActivityBarcodeCapture --> StartCameraSource --> Exception: " + e.getMessage());
        }
    }

    // The play-services-vision CameraSource has no flash setting: the torch is set on the camera it has opened.
    private void TurnOnFlash() throws IllegalAccessException
    {
        // Searches CameraSource's own fields for one of type Camera and sets torch mode on the
        // instance it holds; if no such field exists, nothing changes.
        for (Field field : CameraSource.class.getDeclaredFields())
        {
            if (field.getType() == Camera.class)
            {
                field.setAccessible(true);
                Camera camera = (Camera) field.get(mCameraSource);
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called whatever the user answered; StartCameraSource checks the permission again.
        if (requestCode == RC_HANDLE_CAMERA_PERM)
        {
            StartCameraSource();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder)
    {
        mSurfaceHolder = holder;
        StartCameraSource();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder)
    {
        mSurfaceHolder = null;
        // Stopping here frees the camera while the surface is gone, as in the background;
        // surfaceCreated starts it again on return.
        mCameraSource.stop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the camera source once the activity ends; the stop in surfaceDestroyed only
        // pauses it.
        mCameraSource.release();
    }
}
