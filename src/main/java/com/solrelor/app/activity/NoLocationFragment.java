/*
 * Shows a status screen that asks for fine and coarse location permission each time the fragment
 * resumes and, once both are granted, starts high-accuracy location updates through the fused
 * location client. onViewCreated sets up the status text, the settings button, the location
 * callback and the client before any resume uses them. onResume then runs the permission check,
 * whose result decides whether the settings button is shown. The button opens a confirm dialog
 * that can send the user to the system location settings and also start updates. Updates are
 * removed on pause, stop and destroy, so each resume registers them again through the same check.
 */
package com.solrelor.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;
import com.solrelor.app.components.toasty.Toasty;

import java.util.List;

public class NoLocationFragment extends Fragment {

    private static final String DEBUG_TAG = AppConfig.APP_TAG;

    private Context mContext;
    private TextView mTextStatus;
    private MaterialButton mButtonOpenLocationSettings;

    /**
     * Built by StartLocationUpdates on its first call and reused for every later request.
     */
    private LocationRequest locationRequest = null;
    /**
     * Created in onViewCreated. The same instance must be passed to removeLocationUpdates for
     * updates to stop, and the lifecycle methods skip removal while it is still null.
     */
    private LocationCallback locationCallback = null;
    /**
     * Obtained at the end of onViewCreated, before any onResume can reach StartLocationUpdates.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_no_location, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for the permission request, dialogs and system services. RequestLocationPermission
        // casts it to AppCompatActivity, so the cast works only when this context is the hosting
        // AppCompatActivity.
        mContext = view.getContext();

        Log.d(DEBUG_TAG, "NoLocationFragment --> onViewCreated");

        mTextStatus = view.findViewById(R.id.NoLocationFragmentTextStatus);
        mButtonOpenLocationSettings = view.findViewById(R.id.NoLocationFragmentButtonOpenLocationSettings);
        // Placeholder status that stays in place until the permission check changes it, and keeps
        // showing if permission is denied.
        mTextStatus.setText("Requesting location services permissions...");

        // The button only opens the confirm dialog. The dialog's buttons decide whether updates
        // start and whether the button stays visible.
        mButtonOpenLocationSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowLocationSourceSettingsDialog();
            }
        });

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result is ignored, so the loop below only runs for a delivered result.
                if ( locationResult == null )
                    return;

                try {
                    Log.d(DEBUG_TAG, "NoLocationFragment --> locationCallback --> onLocationResult");

                    for( Location location : locationResult.getLocations() ) {
                        location.getLatitude();
                        location.getLongitude();
                    }
                }
                catch( Exception e ) {
                    Log.e(DEBUG_TAG, "NoLocationFragment --> locationCallback --> onLocationResult --> Exception");
                    Log.e(DEBUG_TAG, e.getMessage());
                }
            }
        };

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the settings screen rechecks both permission and
        // provider state and re-registers the updates removed in onPause.
        RequestLocationPermission();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops updates whenever the fragment leaves the foreground; the next onResume starts them
        // again through the permission check.
        if ( mFusedLocationProviderClient != null && locationCallback != null ) {
            mFusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if ( mFusedLocationProviderClient != null && locationCallback != null ){
            mFusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if ( mFusedLocationProviderClient != null && locationCallback != null ) {
            mFusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Asks for both location permissions in one request. The listener acts only when every
     * permission is granted, so with coarse granted and fine denied, nothing starts here.
     */
    private void RequestLocationPermission() {
        Dexter.withActivity(((AppCompatActivity)mContext))
                .withPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // A permanent denial only shows a toast. The status keeps its requesting
                        // message and no updates start.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Toasty.error(mContext, "Location permission has been denied permanently.").show();
                        }

                        if (report.areAllPermissionsGranted()) {

                            // If GPS or network is on, the settings button is hidden. If both are
                            // off, the status is cleared and the button is offered instead.
                            if ( IsLocationEnabled() ) {
                                mButtonOpenLocationSettings.setVisibility(View.GONE);
                                mButtonOpenLocationSettings.setEnabled(false);
                                mTextStatus.setText("Looking for GPS network...");
                            }
                            else {
                                mTextStatus.setText("");
                                mButtonOpenLocationSettings.setVisibility(View.VISIBLE);
                                mButtonOpenLocationSettings.setEnabled(true);
                            }

                            // Reached in both branches, so a location request is registered even
                            // while every provider is off.
                            StartLocationUpdates();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Once denied, the prompt is not shown again on each resume; the grant can still be given in the
                        // app's settings, and the next resume sees it.
                        token.cancelPermissionRequest();
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                // Errors from the permission library itself are shown as a toast with the error's
                // text.
                Toasty.error(mContext,"Location Permission Request Error: " + error.toString()).show();
            }
        })
                .onSameThread()
                .check();
    }

    /**
     * Confirm dialog behind the settings button. setCancelable(false) blocks dismissal by back or
     * an outside touch, so the user must pick Yes or No.
     */
    private void ShowLocationSourceSettingsDialog() {

        try {
            MaterialAlertDialogBuilder builder =
                    new MaterialAlertDialogBuilder(mContext, R.style.MaterialAlertDialogStyle);

            builder.setTitle("Location");
            builder.setMessage("Turn on location?");
            builder.setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @SuppressWarnings("NullableProblems")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes opens the system location source screen and, without waiting for
                            // the user to return, hides the button and starts updates. The resume
                            // after returning rechecks permission and provider state.
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            mContext.startActivity(intent);

                            mButtonOpenLocationSettings.setVisibility(View.GONE);
                            mButtonOpenLocationSettings.setEnabled(false);
                            mTextStatus.setText("Looking for GPS network...");

                            StartLocationUpdates();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No puts the screen back in the state it has when providers are off:
                            // empty status and an enabled, visible button.
                            mTextStatus.setText("");
                            mButtonOpenLocationSettings.setVisibility(View.VISIBLE);
                            mButtonOpenLocationSettings.setEnabled(true);
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
        catch(Exception e) {}
    }

    /**
     * True when either the GPS or the network provider is enabled; for example, GPS off and
     * network on still counts as enabled.
     */
    private boolean IsLocationEnabled() {
        LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void StartLocationUpdates() {
        try {

            // The request is built once with high accuracy, a 3000 ms interval and a 3000 ms
            // fastest interval, so updates come no more often than once every 3 seconds.
            if (locationRequest == null) {

                locationRequest = new LocationRequest();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(3000);
                locationRequest.setFastestInterval(3000);
            }

            if (locationRequest != null && locationCallback != null) {

                // Returns quietly unless at least one of the two permissions is granted; for
                // example, coarse alone passes this check.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
                    return;
                }

                // A null Looper makes the client deliver callbacks on the calling thread. Here
                // that is the main thread, since the permission result and the dialog click are
                // both handled there.
                mFusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */);
            }
            else {
                Log.e(DEBUG_TAG, "NoLocationFragment --> StartLocationUpdates --> locationRequest or locationCallback is NULL");
            }
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "NoLocationFragment --> StartLocationUpdates --> Exception");
            Log.e(DEBUG_TAG, e.getMessage());
        }
    }
}
