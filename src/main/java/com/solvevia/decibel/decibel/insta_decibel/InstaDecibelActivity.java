/*
 * Combines a live camera preview with a sound-level overlay, so the user can take a photo stamped
 * with the current readings, time and address, and then share it. In onCreate, microphone buffers
 * from AudioCapture go into SoundLevelMeter, whose onLevel callback writes values into whichever
 * overlay page the ViewPager is showing; the radio-button indicator and the pager keep each other
 * in step by index. onResume checks the location, microphone and camera permissions and starts
 * each source, onPause stops them, and onRequestPermissionsResult starts a source once its request
 * code (96 to 99) comes back granted. A capture sets a busy flag, decodes the JPEG, mirrors
 * front-camera frames, draws the selected overlay on top and switches the UI to the captured view,
 * from which the image can be shared through MediaStore or dismissed.
 */
package com.solvevia.decibel.decibel.insta_decibel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.solvevia.decibel.MainApplication;
import com.solvevia.decibel.billing.BillingManager;
import com.solvevia.decibel.utils.CommonUtils;
import com.solvevia.decibel.custom_controls.BaseActivity;
import com.solvevia.decibel.custom_controls.SPImageButton;
import com.solvevia.decibel.custom_controls.SPScale9ImageView;
import com.solvevia.decibel.decibel.DecibelActivity;
import com.solvevia.decibel.decibel.audio.AudioCapture;
import com.solvevia.decibel.decibel.audio.AudioListener;
import com.solvevia.decibel.decibel.insta_decibel.overlay.OverlayPagerAdapter;
import com.solvevia.decibel.decibel.measurement.LevelListener;
import com.solvevia.decibel.decibel.measurement.SoundLevelMeter;
import com.solvevia.decibel.dialog.ShopDialogFragment;
import com.solvevia.decibel10pro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is its own listener for location, pager, click, radio-group, billing, shop-dialog
 * and level callbacks, so every event ends up in a method of this class.
 */
public class InstaDecibelActivity extends BaseActivity implements LocationListener,
        ViewPager.OnPageChangeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        BillingManager.BillingListener, ShopDialogFragment.ShopDialogListener, LevelListener {

    /**
     * Location requests use request code 99, which onRequestPermissionsResult maps back to
     * startLocationUpdates.
     */
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Camera requests use request code 98, whose result starts the camera view.
     */
    private static final String[] cameraPermissions = {Manifest.permission.CAMERA};
    /**
     * Storage requests use request code 96, whose granted result reruns shareImage so the share
     * the user asked for still completes.
     */
    private static final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Created in onCreate and started in onResume only when RECORD_AUDIO is granted; it is stopped
     * in onPause and again in onDestroy.
     */
    private AudioCapture audioSampler = null;
    /**
     * Receives every sample buffer from audioSampler and reports its readings back through onLevel
     * on this activity.
     */
    public SoundLevelMeter decibelProcessor = null;

    /**
     * Pager pages and indicator radio buttons match one-to-one by child index, which
     * onPageSelected and onCheckedChanged both depend on.
     */
    private ViewPager reportPager = null;
    /**
     * Exposes fullPreview, compactPreview and minimalPreview, which onLevel and AddressHandler
     * update, and getPreview(index), which is drawn onto the captured photo.
     */
    private OverlayPagerAdapter reportAdapter = null;
    private RadioGroup indicatorGroup = null;

    /**
     * Most recent fix, from getLastKnownLocation or onLocationChanged; it is used only to feed
     * reverseGeocode.
     */
    private Location lastLocation = null;
    /**
     * Null until startLocationUpdates runs, which happens only with location permission, so
     * onPause checks for null before removing updates.
     */
    private LocationManager locationManager = null;

    /**
     * Opened by onResume only when CAMERA is granted; it delivers pictures to processCapture
     * through the listener added in onCreate.
     */
    private CameraView cameraView;
    private ConstraintLayout container;
    /**
     * Holds the photo with the overlay drawn on it; its drawable is what shareImage saves, so it
     * has none until the first capture has been decoded.
     */
    private ImageView previewImage;

    private SPImageButton captureButton;
    private SPImageButton shareButton;
    private SPImageButton flashButton;
    private SPImageButton switchCameraButton;
    private SPImageButton closeButton;

    /**
     * Set by capturePhoto and cleared by processCapture; while it is set, further capture taps and
     * camera switches are ignored.
     */
    private boolean capturing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Portrait is requested before super.onCreate and setContentView, so the layout is
        // inflated for portrait from the start.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insta_decibel);

        // billing is an inherited field; this activity is passed as both the context and the
        // BillingListener.
        billing = new BillingManager(this, this);

        // The meter gets its listener before AudioCapture exists, so the very first buffers
        // already produce onLevel calls.
        decibelProcessor = new SoundLevelMeter();
        decibelProcessor.setLevelListener(this);

        // The capture object is only built here; recording begins in onResume once the microphone
        // permission is confirmed.
        audioSampler = new AudioCapture(this, new AudioListener() {
            @Override
            public void onSamples(short[] samples) {
                // Each buffer goes straight to the meter with no buffering or copying in this
                // class.
                decibelProcessor.processSamples(samples);
            }
        });

        cameraView = findViewById(R.id.insta_decibel_camera);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions result) {
                // onCameraReady is an empty hook, so opening the camera changes nothing in the UI.
                onCameraReady();
            }

            @Override
            public void onPictureTaken(byte[] jpeg) {
                // The raw JPEG bytes are handed over as delivered; processCapture handles a null
                // array.
                processCapture(jpeg);
            }
        });

        container = findViewById(R.id.insta_decibel_ui_container);
        previewImage = findViewById(R.id.insta_decibel_preview_captured_image);

        //Setup header and footer
        Bitmap headerFooterBackground = ((BitmapDrawable)
                ContextCompat.getDrawable(this, R.drawable.tile_base)).getBitmap();
        SPScale9ImageView header = findViewById(R.id.insta_decibel_header);
        // The same tile bitmap backs both the header and the footer.
        header.setBitmap(headerFooterBackground);
        SPScale9ImageView footer = findViewById(R.id.insta_decibel_footer);
        footer.setBitmap(headerFooterBackground);

        //Setup upgrade button
        Bitmap upgradeBackground = ((BitmapDrawable)
                ContextCompat.getDrawable(this, R.drawable.button_rect_rounded_red_dark)).getBitmap();
        upgradeButton = findViewById(R.id.insta_decibel_button_upgrade);
        upgradeButton.setBackgroundBitmap(upgradeBackground);
        upgradeButton.setIconBitmapId(R.drawable.icon_upgrade);
        upgradeButton.setOnClickListener(this);
        // Hidden when either MainApplication.appReady or adsReady is true; GONE, unlike INVISIBLE,
        // also frees its layout space.
        upgradeButton.setVisibility(MainApplication.appReady || MainApplication.adsReady ? View.GONE : View.VISIBLE);

        //Setup back button
        Bitmap backBackground = ((BitmapDrawable)
                ContextCompat.getDrawable(this, R.drawable.button_circle_medium_dark)).getBitmap();
        SPImageButton backButton = findViewById(R.id.insta_decibel_button_back);
        backButton.setBackgroundBitmap(backBackground);
        backButton.setIconBitmapId(R.drawable.icon_back);
        // A click goes through onClick to exitIfNotPurchased, which may show an interstitial
        // before finishing.
        backButton.setOnClickListener(this);

        // Capture and share share one background bitmap; only one of them is visible at a time
        // (see showLiveView and showCapturedView).
        Bitmap button = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.insta_decibel_button_capture)).getBitmap();

        //Setup capture button
        captureButton = findViewById(R.id.insta_decibel_button_capture);
        captureButton.setBackgroundBitmap(button);
        captureButton.setIconBitmapId(R.drawable.insta_decibel_icon_camera);
        captureButton.setOnClickListener(this);

        //Setup share button
        shareButton = findViewById(R.id.insta_decibel_button_share);
        shareButton.setBackgroundBitmap(button);
        shareButton.setIconBitmapId(R.drawable.insta_decibel_icon_share);
        shareButton.setOnClickListener(this);

        // One square background is reused by the flash, switch-camera and close buttons.
        Bitmap smallButton = ((BitmapDrawable) ContextCompat.getDrawable(this,
                R.drawable.button_square_rounded_medium_dark)).getBitmap();

        //Setup flash button
        flashButton = findViewById(R.id.insta_decibel_button_flash);
        flashButton.setBackgroundBitmap(smallButton);
        flashButton.setIconBitmapId(R.drawable.icon_flash_off);
        flashButton.setOnClickListener(this);

        //Setup switch camera button
        switchCameraButton = findViewById(R.id.insta_decibel_button_switch_camera);
        switchCameraButton.setBackgroundBitmap(smallButton);
        switchCameraButton.setIconBitmapId(R.drawable.icon_camera_switch);
        switchCameraButton.setOnClickListener(this);

        //Setup close button
        closeButton = findViewById(R.id.insta_decibel_button_close);
        closeButton.setBackgroundBitmap(smallButton);
        closeButton.setIconBitmapId(R.drawable.icon_close);
        closeButton.setOnClickListener(this);

        //ViewPager setup
        reportAdapter = new OverlayPagerAdapter(this);
        reportPager = findViewById(R.id.insta_decibel_preview_overlaying_report);
        reportPager.setAdapter(reportAdapter);
        // Page changes reach onPageSelected, which checks the matching indicator button.
        reportPager.addOnPageChangeListener(this);

        //Set indicator
        indicatorGroup = findViewById(R.id.insta_decibel_preview_overlaying_indicator);
        // The listener turns a tapped indicator into a pager move through onCheckedChanged.
        indicatorGroup.setOnCheckedChangeListener(this);

        // One radio button is built per adapter page, so the indicator always has as many children
        // as the pager has pages.
        for (int index = 0; index < reportPager.getAdapter().getCount(); index++) {
            RadioButton pageSelector = new RadioButton(this);
            // Ids are offset so page 0 gets 2000 and page 2 gets 2002; lookups go by child
            // position, not by this offset.
            pageSelector.setId(index + 2000);
            CommonUtils.applyRadioButtonStyle(this, pageSelector);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Every button except the last gets a right margin, so the spacing falls only between
            // buttons; with three pages, the first two get the margin.
            if (index != reportPager.getAdapter().getCount() - 1) {
                params.rightMargin =
                        (int) getResources().getDimension(R.dimen.DECIBEL_GRAPH_INDICATOR_RIGHT_MARGIN);
            }

            pageSelector.setLayoutParams(params);
            indicatorGroup.addView(pageSelector);

            // The first button is checked to match the pager's initial item 0.
            if (index == 0)
                pageSelector.setChecked(true);
        }

        // The screen starts in live mode: capture, flash and switch-camera are visible, while
        // share, close and the captured image are hidden.
        showLiveView();
    }

    /**
     * If the system reports that a rationale should be shown, an indefinite Snackbar offers a
     * Settings shortcut instead of prompting again; otherwise the system dialog is opened with
     * code 98.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(container,
                            getResources().getString(R.string.IDS_CAMERA_PERMISSION_REQUIRED_MESSAGE),
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction(getResources().getString(R.string.IDS_SETTINGS), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtils.openAppSettings(InstaDecibelActivity.this);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, cameraPermissions, 98);
        }
    }

    /**
     * Same pattern as the camera request, but with the storage message and code 96.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(container,
                            getResources().getString(R.string.IDS_WRITE_EXTERNAL_STRAGE_PERMISSION_REQUIRED_MESSAGE),
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction(getResources().getString(R.string.IDS_SETTINGS), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtils.openAppSettings(InstaDecibelActivity.this);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, storagePermissions, 96);
        }
    }

    /**
     * The camera view is destroyed outright rather than just stopped, and sampling is stopped as
     * well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
        audioSampler.stop();
    }

    /**
     * Runs on every return to the foreground; the three permissions are checked independently, so
     * several requests may be issued in a row.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Without location permission, requestLocationPermission runs; otherwise updates start,
        // which also creates locationManager.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            startLocationUpdates();
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            requestMicrophonePermission();
        } else {
            audioSampler.start();
        }

        // The camera opens only with permission; otherwise the request's result restarts it
        // through code 98.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            cameraView.start();
        }
    }

    /**
     * Undoes what onResume started; removeUpdates(this) drops every provider this activity
     * registered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cameraView.stop();
        audioSampler.stop();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Dispatches by request code: 99 location, 98 camera, 97 microphone, 96 storage; any other
     * code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 99) {
            // An empty result array, for example a cancelled dialog, counts as denied here and in
            // the 97 and 96 branches.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            }
        } else if (requestCode == 98) {
            // Every result must be granted; with an empty array the loop does not run, so
            // authorized stays true.
            boolean authorized = true;
            for (int result : grantResults) {
                authorized = authorized && (result == PackageManager.PERMISSION_GRANTED);
            }
            // isStarted prevents a second start when onResume has already opened the camera.
            if (authorized && !cameraView.isStarted()) {
                cameraView.start();
            }
        } else if (requestCode == 97) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                audioSampler.start();
            }
        } else if (requestCode == 96) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Retries the share that was waiting for storage permission.
                shareImage();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Needs storage permission; without it, it requests permission and returns, and a grant reruns
     * this method through code 96.
     */
    void shareImage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) previewImage.getDrawable();
            // Nothing to share until the captured picture has been decoded.
            if (bitmapDrawable == null)
                return;
            Bitmap result = bitmapDrawable.getBitmap();
            // insertImage stores the bitmap in the device gallery with a fixed title and no
            // description, and returns a content URI string, or null when saving fails.
            String path = MediaStore.Images.Media.insertImage(getContentResolver(),
                    result, "Image Description", null);
            if (path == null) {
                showToast("The image could not be saved!", false);
                return;
            }
            Uri uri = Uri.parse(path);
            // The saved image's URI goes out as EXTRA_STREAM in an ACTION_SEND chooser, so the
            // user picks the target app.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Returns to live mode only; the camera was never stopped, and the old composite stays in
     * previewImage, hidden, until the next capture replaces it.
     */
    void dismissCapture() {
        showLiveView();
    }

    @Override
    public void onClick(View view) {
        // Routes by view id; unknown ids are ignored.
        switch (view.getId()) {
            case R.id.insta_decibel_button_capture: {
                capturePhoto();
                break;
            }
            case R.id.insta_decibel_button_flash: {
                toggleFlash();
                break;
            }
            case R.id.insta_decibel_button_close: {
                dismissCapture();
                break;
            }
            case R.id.insta_decibel_button_back: {
                exitIfNotPurchased();
                break;
            }
            case R.id.insta_decibel_button_switch_camera: {
                switchCamera();
                break;
            }
            case R.id.insta_decibel_button_share: {
                shareImage();
                break;
            }
            case R.id.insta_decibel_button_upgrade: {
                showUpgradeDialog();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the interstitial from DecibelActivity when neither flag is set, and then always
     * finishes.
     */
    void exitIfNotPurchased() {
        //Go to main activity if not purchased
        if (!MainApplication.appReady && !MainApplication.adsReady) {
            DecibelActivity.showInterstitialAd();
        }
        finish();
    }

    /**
     * super.onBackPressed finishes the activity first; then the same flag check may show the
     * interstitial.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //Go to main activity if not purchased
        if (!MainApplication.appReady && !MainApplication.adsReady) {
            DecibelActivity.showInterstitialAd();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Checks the button at the same child position, so page 1 checks the second button (id 2001);
     * the resulting onCheckedChanged asks for the current page, so the pager does not move again.
     */
    @Override
    public void onPageSelected(int position) {
        int id = indicatorGroup.getChildAt(position).getId();
        indicatorGroup.check(id);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Only the visible page is updated: page 0 gets level, leq, max and peak plus the time, page 1
     * gets level plus the time, and page 2 gets only level.
     */
    @Override
    public void onLevel(float interval, double level, double min,
                        double max, double leq, double peak) {
        if (reportPager.getCurrentItem() == 0) {
            reportAdapter.fullPreview.setMeasurements(level, leq,
                    max, peak);
            // A new formatter is built on each reading; the pattern gives the hour without a
            // leading zero, minutes, an AM/PM marker, and the weekday and month names in the
            // device locale.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("h:mm a, EEEE, MMMM d, yyyy",
                            Locale.getDefault());
            String dateString = simpleDateFormat.format(new Date(System.currentTimeMillis()));
            reportAdapter.fullPreview.setDateTime(dateString);
        } else if (reportPager.getCurrentItem() == 1) {
            reportAdapter.compactPreview.setMeasurementValues(level);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("h:mm a, EEEE, MMMM d, yyyy",
                            Locale.getDefault());
            String dateString = simpleDateFormat.format(new Date(System.currentTimeMillis()));
            reportAdapter.compactPreview.setDateTime(dateString);
        } else if (reportPager.getCurrentItem() == 2) {
            // The minimal page receives no date string.
            reportAdapter.minimalPreview.setMeasurementValues(level);
        }
    }

    /**
     * Turns the checked id into a child index, because the ids start at 2000 while the pager is
     * zero-based; id 2002 is child 2, which selects page 2 with a smooth scroll.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        RadioButton checkedButton = radioGroup.findViewById(checkedId);
        int index = radioGroup.indexOfChild(checkedButton);

        reportPager.setCurrentItem(index, true);
    }

    /**
     * Shows a toast and stops if neither the network nor the GPS provider is enabled. Otherwise it
     * registers GPS first, and if GPS has a cached fix it reverse-geocodes that fix and returns;
     * if not, it also registers the network provider and geocodes its cached fix.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // From Android M on, the runtime permission is checked again before registering; the
            // else branch repeats the same steps without the check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                try {
                    // Updates are limited to at most one per 60000 ms and only after at least 10 m
                    // of movement.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            60000L, 10.0f, this);
                    if (locationManager != null) {
                        try {
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (lastLocation != null) {
                                CommonUtils.reverseGeocode(lastLocation.getLatitude(),
                                        lastLocation.getLongitude(), this, new AddressHandler());
                                // A cached GPS fix is enough, so the network provider is not
                                // registered.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // fallback to network provider
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            60000L, 10.0f, this);
                    if (locationManager != null) {
                        try {
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (lastLocation != null) {
                                CommonUtils.reverseGeocode(lastLocation.getLatitude(),
                                        lastLocation.getLongitude(), this, new AddressHandler());
                                Log.d("Decibel X", "Latitude: " + lastLocation.getLatitude() +
                                        ", Longitude: " + lastLocation.getLongitude());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Same GPS-first order as the branch above, with the same 60000 ms and 10 m
                    // limits.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            60000L, 10.0f, this);
                    if (locationManager != null) {
                        try {
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (lastLocation != null) {
                                CommonUtils.reverseGeocode(lastLocation.getLatitude(),
                                        lastLocation.getLongitude(), this, new AddressHandler());
                                Log.d("Decibel X", "Latitude: " + lastLocation.getLatitude() +
                                        ", Longitude: " + lastLocation.getLongitude());
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // fallback to network provider
                try {
                    // The network fallback is reached in the same way as in the branch above.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            60000L, 10.0f, this);
                    if (locationManager != null) {
                        try {
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (lastLocation != null) {
                                CommonUtils.reverseGeocode(lastLocation.getLatitude(),
                                        lastLocation.getLongitude(), this, new AddressHandler());
                                Log.d("Decibel X", "Latitude: " + lastLocation.getLatitude() +
                                        ", Longitude: " + lastLocation.getLongitude());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The toast is shown only when both providers are off; no updates are registered in
            // that case.
            Toast.makeText(this, "No location services", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same rationale pattern as the other requests, but the Snackbar lasts LENGTH_LONG instead of
     * staying indefinitely; the system dialog uses code 99.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Snackbar.make(container,
                    getResources().getString(R.string.IDS_LOCATION_PERMISSION_REQUIRED_MESSAGE), Snackbar.LENGTH_LONG)
                    .setAction(getResources().getString(R.string.IDS_SETTINGS), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtils.openAppSettings(InstaDecibelActivity.this);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, locationPermissions, 99);
        }
    }

    /**
     * The permission array is built inline here; code 97 starts audioSampler once it is granted.
     */
    private void requestMicrophonePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            Snackbar.make(container,
                            getResources().getString(R.string.IDS_MICROPHONE_PERMISSION_REQUIRED_MESSAGE),
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction(getResources().getString(R.string.IDS_SETTINGS), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtils.openAppSettings(InstaDecibelActivity.this);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 97);
        }
    }

    /**
     * Provider status changes are ignored; provider availability is checked only inside
     * startLocationUpdates.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {

    }

    /**
     * Every new fix replaces lastLocation and triggers a new reverse-geocode with a fresh
     * AddressHandler.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;

        Log.d("Decibel X", "Latitude: " + lastLocation.getLatitude() +
                ", Longitude: " + lastLocation.getLongitude());

        CommonUtils.reverseGeocode(lastLocation.getLatitude(), lastLocation.getLongitude(),
                this, new AddressHandler());
    }

    /**
     * Receives reverse-geocode results. A Handler built with the no-argument constructor binds to
     * the looper of the thread that creates it, and it is created in startLocationUpdates and
     * onLocationChanged.
     */
    private class AddressHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // A message with what 1 carries the "address" string in its data bundle; it is
                // pushed to all three overlays so each page shows it after a swipe, and any other
                // what value is ignored.
                case 1:
                    Bundle bundle = message.getData();
                    String address = bundle.getString("address");
                    reportAdapter.fullPreview.setLocation(address);
                    reportAdapter.compactPreview.setLocation(address);
                    reportAdapter.minimalPreview.setLocation(address);
                    break;
                default:
                    break;
            }
        }
    }

    //Camera and capture
    private void onCameraReady() {
    }

    /**
     * The first tap sets capturing, and later taps are dropped until processCapture clears it, so
     * fast taps yield one picture.
     */
    void capturePhoto() {
        if (capturing) {
            return;
        }
        capturing = true;
        cameraView.capturePicture();
    }

    /**
     * capturing is cleared before the null check, so even a failed capture lets the user try
     * again.
     */
    private void processCapture(final byte[] jpeg) {
        capturing = false;

        if (jpeg == null)
            return;

        Log.d("Decibel X", "Camera width: " +
                cameraView.getSnapshotSize().getWidth() + " x " + cameraView.getSnapshotSize().getHeight());

        // The JPEG is decoded within a 2000 by 2000 bound and delivered through a callback;
        // showCapturedView runs right after this call is made, not inside the callback.
        CameraUtils.decodeBitmap(jpeg, 2000, 2000, new CameraUtils.BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // A mutable ARGB_8888 bitmap of the decoded size is created so the photo and the
                // overlay can be drawn onto it.
                Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Log.d("Decibel X", "Exported JPG width: " + width + " x " + height);

                Canvas canvas = new Canvas(result);
                // Front-camera frames are mirrored with CommonUtils.mirror before being drawn at
                // the origin; back-camera frames are drawn as decoded.
                canvas.drawBitmap(
                        cameraView.getFacing() == Facing.FRONT ?
                                CommonUtils.mirror(bitmap) : bitmap,
                        0, 0, null);

                // Draw the currently shown report overlay on top of the photo
                reportAdapter.getPreview(reportPager.getCurrentItem()).draw(canvas);
                // The composite becomes previewImage's drawable, which is what shareImage later
                // saves.
                previewImage.setImageBitmap(result);
            }
        });
        showCapturedView();
    }

    /**
     * Cycles OFF to ON, ON to AUTO and AUTO to OFF, switching the icon to match the new mode; any
     * other flash mode is left as it is.
     */
    void toggleFlash() {
        if (cameraView.getFlash() == Flash.OFF) {
            flashButton.setIconBitmapId(R.drawable.icon_flash_on);
            cameraView.setFlash(Flash.ON);
        } else if (cameraView.getFlash() == Flash.ON) {
            flashButton.setIconBitmapId(R.drawable.icon_flash_auto);
            cameraView.setFlash(Flash.AUTO);
        } else {
            if (cameraView.getFlash() == Flash.AUTO) {
                flashButton.setIconBitmapId(R.drawable.icon_flash_off);
                cameraView.setFlash(Flash.OFF);
                return;
            }
            return;
        }
    }

    /**
     * longDuration chooses LENGTH_LONG; otherwise LENGTH_SHORT is used.
     */
    void showToast(String message, boolean longDuration) {
        Toast.makeText(this, message,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Ignored while a capture is pending. toggleFacing returns the new facing, which picks the
     * toast text; an unexpected value returns with no toast and no change to the flash button.
     */
    void switchCamera() {
        if (capturing) return;
        String message;
        switch (cameraView.toggleFacing()) { // Switch the facing.
            case BACK:
                message = "Switched to back camera!";
                break;
            case FRONT:
                message = "Switched to front camera!";
                break;
            default:
                return;
        }
        showToast(message, false);
        // The front camera has no flash.
        flashButton.setVisibility(cameraView.getFacing() == Facing.BACK ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The prices are inherited fields passed to the shop dialog, and the tap is logged to
     * analytics as SELECT_CONTENT with an item name and a content type.
     */
    void showUpgradeDialog() {
        ShopDialogFragment dialog = ShopDialogFragment.newInstance(removeAdsPrice, filtersPrice, dataPackPrice);
        dialog.show(this.getFragmentManager(), "ShopDialogFragment");

        Log.d("Decibel X", "Upgrade button clicked; launching purchase flow for upgrade.");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Insta Upgrade");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        MainApplication.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Captured mode: share and close are shown, the live controls and the overlay pager are
     * hidden, and the composited image is displayed.
     */
    void showCapturedView() {
        captureButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.VISIBLE);

        flashButton.setVisibility(View.INVISIBLE);
        switchCameraButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        reportPager.setVisibility(View.INVISIBLE);
        previewImage.setVisibility(View.VISIBLE);
    }

    /**
     * Live mode: the exact reverse of showCapturedView, with the overlay pager back over the
     * camera preview.
     */
    void showLiveView() {
        captureButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.INVISIBLE);

        flashButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.INVISIBLE);

        reportPager.setVisibility(View.VISIBLE);
        previewImage.setVisibility(View.INVISIBLE);
    }
}
