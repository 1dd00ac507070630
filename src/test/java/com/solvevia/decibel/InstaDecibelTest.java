/*
 * Robolectric tests that drive InstaDecibelActivity through its own views. They cover opening it
 * from DecibelActivity, the live level on the three overlay pages, asking for location and showing
 * the geocoded address, capture, share, flash and facing, back, and the shop. Before each test,
 * grant() gives the permissions and sets the test tone. Activities are opened through start(),
 * which records each controller so leave() can tear them down and reset the static billing and
 * MainApplication state that later tests would otherwise inherit. Helpers idle the main looper
 * after clicks so posted work runs before assertions. Values that arrive from audio or location
 * work are polled rather than read once.
 */
package com.solvevia.decibel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.solvevia.decibel.decibel.DecibelActivity;
import com.solvevia.decibel.decibel.insta_decibel.InstaDecibelActivity;
import com.solvevia.decibel.decibel.insta_decibel.overlay.OverlayPagerAdapter;
import com.solvevia.decibel10pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 27-32: the camera screen with the live level, location, capture, share, flash/facing, back and shop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InstaDecibelTest {

    /**
     * Every controller the helpers build, kept so leave() can pause, stop and destroy whatever a
     * test left running.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Geocoder with one known place (Paris, lat 48.8584 lon 2.2945); elsewhere it finds nothing. */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Matches within 0.01 degrees on each axis and ignores maxResults. For example,
            // job28's second fix at lat 0.5, lon -30.0 is far off, so the result is an empty list.
            if (Math.abs(latitude - 48.8584) > 0.01 || Math.abs(longitude - 2.2945) > 0.01)
                return Collections.emptyList();
            // job28 expects these two lines to appear on the overlays joined as "Champ de Mars,
            // 75007 Paris".
            Address address = new Address(Locale.FRANCE);
            address.setAddressLine(0, "Champ de Mars");
            address.setAddressLine(1, "75007 Paris");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void grant() {
        // Granted up front so activities start without a request. Tests that need a permission
        // request deny the permission again before starting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Every test hears this tone at amplitude 10000, which assertLiveLevel expects to read as
        // a three-digit level from 100.0 to 199.9 dB(Z).
        TestMic.tone(1000, 10000);
    }

    @After
    public void leave() {
        // Skips activities that are already destroyed, so each controller goes through pause, stop
        // and destroy at most once.
        for (ActivityController<?> controller : controllers)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        // Static state outlives a test: job32 adds an owned purchase and sets the three ready
        // flags to false, so both are restored here.
        BillingClient.clearOwnedPurchasesForTest();
        MainApplication.appReady = MainApplication.adsReady = MainApplication.coreReady = true;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume. The idle() after it runs the
        // tasks those callbacks posted before the test looks at any views.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    private InstaDecibelActivity start() {
        // A null intent lets Robolectric build a default one for the class.
        return start(InstaDecibelActivity.class, null);
    }

    private static void idle() {
        // Runs every task due on the main looper, so updates the activity posts land before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static OverlayPagerAdapter overlays(Activity activity) {
        // The overlay pager's adapter exposes the three pages as fullPreview, compactPreview and
        // minimalPreview.
        return (OverlayPagerAdapter) ((android.support.v4.view.ViewPager)
                activity.findViewById(R.id.insta_decibel_preview_overlaying_report)).getAdapter();
    }

    /** Texts of the shown lines of an overlay page. */
    private static List<String> lines(View page) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so a hidden line never shows up in
        // the result.
        if (page.getVisibility() != View.VISIBLE)
            return texts;
        if (page instanceof TextView)
            texts.add(((TextView) page).getText().toString());
        // Depth-first, so texts come out in tree order, with a parent's own text before its
        // children's.
        if (page instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) page).getChildCount(); i++)
                texts.addAll(lines(((ViewGroup) page).getChildAt(i)));
        return texts;
    }

    private static void click(Activity activity, int id) {
        // Idling after the click lets work posted by the click handler finish before the caller
        // asserts.
        activity.findViewById(id).performClick();
        idle();
    }

    private static void assertLiveLevel(View page, boolean withDate) throws InterruptedException {
        // The date is detected only by the current year's digits appearing somewhere in the page's
        // texts.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String level = "1\\d\\d\\.\\d dB\\(Z\\)"; // about 103 dB for the test tone
        // Polls for up to 30 rounds of TestMic.run(100) until the first line reads as a level.
        // get(0) throws if the page shows no lines at all.
        for (int i = 0; i < 30 && !lines(page).get(0).matches(level); i++)
            TestMic.run(100);
        List<String> texts = lines(page);
        assertTrue(texts.toString(), texts.get(0).matches(level));
        // Asserts the year appears exactly when withDate is true; job27 passes false only for the
        // minimal page.
        assertEquals(texts.toString(), withDate, texts.toString().contains(year));
    }

    @Test
    public void job27_openFromMainScreen_cameraPreviewAndLiveLevelOnThreePages() throws Exception {
        ActivityController<DecibelActivity> main = Robolectric.buildActivity(DecibelActivity.class).setup();
        controllers.add(main);
        // Clicks view 111 on the main screen, which job27 expects to open the camera screen.
        main.get().findViewById(111).performClick();
        Intent next;
        // Drains started intents until the one for InstaDecibelActivity, since other activities
        // may be started first. If none is found, next becomes null and the loop throws.
        do {
            next = shadowOf(main.get()).getNextStartedActivity();
        } while (!InstaDecibelActivity.class.getName().equals(next.getComponent().getClassName()));
        // Pauses the main screen so it stops running while the camera screen is started with the
        // captured intent.
        main.pause();

        InstaDecibelActivity insta = start(InstaDecibelActivity.class, next);
        assertTrue(((CameraView) insta.findViewById(R.id.insta_decibel_camera)).isStarted());
        OverlayPagerAdapter pages = overlays(insta);
        assertLiveLevel(pages.fullPreview, true);
        // Clicking 2001 and then 2002 is expected to bring up the compact page and then the
        // minimal one, and only the minimal page omits the date.
        click(insta, 2001);
        assertLiveLevel(pages.compactPreview, true);
        click(insta, 2002);
        assertLiveLevel(pages.minimalPreview, false);
    }

    private static void awaitLocation(View page, String expected) throws InterruptedException {
        // Up to 200 rounds of a 10 ms sleep plus idle() give the address about two seconds of real
        // time to be looked up and posted back.
        for (int i = 0; i < 200 && !lines(page).contains(expected); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(lines(page).toString(), lines(page).contains(expected));
    }

    @Test
    @Config(shadows = OnePlaceGeocoder.class)
    public void job28_locationAskedThenLastKnownPlaceAndUpdatesShownOnAllOverlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Undoes the grant from grant(), so the activity has to request location itself.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // A last known fix at the geocoder's one known place lets the activity show an address as
        // soon as it is allowed to read it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8584);
        paris.setLongitude(2.2945);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);

        InstaDecibelActivity insta = start();
        ShadowActivity.PermissionsRequest request = shadowOf(insta).getLastRequestedPermission();
        // 99 is the request code job28 expects the activity to use for location.
        assertEquals(99, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        OverlayPagerAdapter pages = overlays(insta);
        // Before the grant arrives, no address may be shown.
        assertFalse(lines(pages.fullPreview).toString().contains("Paris"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer permission requests, so the test grants the permission and
        // then delivers the result by hand.
        insta.onRequestPermissionsResult(99, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        String address = "Champ de Mars, 75007 Paris";
        awaitLocation(pages.fullPreview, address);
        // The same address has to reach all three overlay pages, not only the one on screen.
        assertTrue(lines(pages.compactPreview).contains(address));
        assertTrue(lines(pages.minimalPreview).contains(address));

        // A location update elsewhere: the geocoder finds no address.
        Location sea = new Location(LocationManager.GPS_PROVIDER);
        sea.setLatitude(0.5);
        sea.setLongitude(-30.0);
        // Goes only to listeners registered with the GPS provider. Because the geocoder finds
        // nothing there, the overlay must fall back to "Unknown location".
        shadowOf(locations).simulateLocation(sea);
        awaitLocation(pages.minimalPreview, "Unknown location");
    }

    @Test
    public void job29_captureDrawsOverlayOnPhotoAndShowsPreview_closeReturnsToLiveView() {
        InstaDecibelActivity insta = start();
        // Capturing swaps the live view for the still picture: the preview shows, while the
        // overlay pager and the capture button hide.
        click(insta, R.id.insta_decibel_button_capture);
        ImageView preview = insta.findViewById(R.id.insta_decibel_preview_captured_image);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.INVISIBLE, insta.findViewById(R.id.insta_decibel_preview_overlaying_report).getVisibility());
        assertEquals(View.INVISIBLE, insta.findViewById(R.id.insta_decibel_button_capture).getVisibility());
        assertEquals(View.VISIBLE, insta.findViewById(R.id.insta_decibel_button_share).getVisibility());
        Bitmap photo = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        View camera = insta.findViewById(R.id.insta_decibel_camera);
        // The captured bitmap must have exactly the camera view's size, so the overlay is drawn at
        // the same scale the user saw.
        assertEquals(camera.getWidth(), photo.getWidth());
        assertEquals(camera.getHeight(), photo.getHeight());
        // The stand-in's frame is plain dark grey; white pixels can only be the overlay's text.
        int white = 0;
        // Samples every second pixel on each axis, a quarter of the image. The mask keeps the
        // lowest byte of the ARGB colour, the blue channel, and counts it as bright above 200.
        for (int y = 0; y < photo.getHeight(); y += 2)
            for (int x = 0; x < photo.getWidth(); x += 2)
                if ((photo.getPixel(x, y) & 0xff) > 200)
                    white++;
        // More than 20 bright samples are taken as proof that the overlay text was drawn into the
        // photo.
        assertTrue("overlay text drawn: " + white, white > 20);

        // Closing reverses every visibility change made by capture and shows the flash button
        // again.
        click(insta, R.id.insta_decibel_button_close);
        assertEquals(View.INVISIBLE, preview.getVisibility());
        assertEquals(View.VISIBLE, insta.findViewById(R.id.insta_decibel_preview_overlaying_report).getVisibility());
        assertEquals(View.VISIBLE, insta.findViewById(R.id.insta_decibel_button_capture).getVisibility());
        assertEquals(View.INVISIBLE, insta.findViewById(R.id.insta_decibel_button_share).getVisibility());
        assertEquals(View.VISIBLE, insta.findViewById(R.id.insta_decibel_button_flash).getVisibility());
    }

    @Test
    public void job30_shareAsksStoragePermissionThenSharesCapturedImage() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is left ungranted so that share has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InstaDecibelActivity insta = start();
        click(insta, R.id.insta_decibel_button_capture);
        click(insta, R.id.insta_decibel_button_share);
        ShadowActivity.PermissionsRequest request = shadowOf(insta).getLastRequestedPermission();
        // 96 is the request code the test expects for the storage request.
        assertEquals(96, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        insta.onRequestPermissionsResult(96, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The last request is the same object after a denial, so a denial triggers no second
        // request.
        assertSame("a denial asks no more", request, shadowOf(insta).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No media provider here: the resolver answers the first insert with .../1; keep its bytes.
        Uri stored = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Whatever the activity writes to that URI is collected in jpeg.
        shadowOf(app.getContentResolver()).registerOutputStream(stored, jpeg);
        // Delivering a grant is expected to save the picture and start sharing without another
        // tap.
        insta.onRequestPermissionsResult(96, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser;
        do {
            chooser = shadowOf(insta).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // Shares the stored URI, so the receiver reads the very bytes captured above.
        assertEquals(stored, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Checks that the saved bytes begin with the two-byte marker every JPEG file starts with.
        assertEquals((byte) 0xff, jpeg.toByteArray()[0]);
        assertEquals((byte) 0xd8, jpeg.toByteArray()[1]);
    }

    @Test
    public void shareTappedBeforeThePictureIsDecodedWaitsForIt() {
        // Granted beforehand so that tapping share asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InstaDecibelActivity insta = start();
        View share = insta.findViewById(R.id.insta_decibel_button_share);
        // Clicked without idling, so the looper can then be stepped one task at a time.
        insta.findViewById(R.id.insta_decibel_button_capture).performClick();
        while (share.getVisibility() != View.VISIBLE) // the picture arrives; its decoding is still queued
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Tapping share while decoding is pending must start nothing yet.
        share.performClick();
        assertNull(shadowOf(insta).getNextStartedActivity());
        // Once idle() runs the queued decode, a second tap must start the chooser.
        idle();
        click(insta, R.id.insta_decibel_button_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(insta).getNextStartedActivity().getAction());
    }

    @Test
    public void job31_flashCyclesOffOnAuto_switchCameraTogglesFacing() {
        InstaDecibelActivity insta = start();
        CameraView camera = insta.findViewById(R.id.insta_decibel_camera);
        // Flash starts OFF, and each click steps it OFF to ON to AUTO and back to OFF.
        assertEquals(Flash.OFF, camera.getFlash());
        click(insta, R.id.insta_decibel_button_flash);
        assertEquals(Flash.ON, camera.getFlash());
        click(insta, R.id.insta_decibel_button_flash);
        assertEquals(Flash.AUTO, camera.getFlash());
        click(insta, R.id.insta_decibel_button_flash);
        assertEquals(Flash.OFF, camera.getFlash());

        // Switching to the front camera shows a toast and hides the flash button. Switching back
        // shows it again.
        click(insta, R.id.insta_decibel_button_switch_camera);
        assertEquals(Facing.FRONT, camera.getFacing());
        assertEquals("Switched to front camera!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, insta.findViewById(R.id.insta_decibel_button_flash).getVisibility());
        click(insta, R.id.insta_decibel_button_switch_camera);
        assertEquals(Facing.BACK, camera.getFacing());
        assertEquals("Switched to back camera!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, insta.findViewById(R.id.insta_decibel_button_flash).getVisibility());
    }

    @Test
    public void job32_upgradeOpensShopUnpaid_backLeaves_ownedPurchaseHidesUpgrade() throws Exception {
        // Marks the app as not ready so the upgrade button is shown. leave() sets these flags back
        // to true.
        MainApplication.appReady = MainApplication.adsReady = MainApplication.coreReady = false;
        InstaDecibelActivity insta = start();
        View upgrade = insta.findViewById(R.id.insta_decibel_button_upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        idle();
        DialogFragment shop = (DialogFragment) insta.getFragmentManager().findFragmentByTag("ShopDialogFragment");
        assertTrue(shop.getDialog().isShowing());
        ((ViewGroup) shop.getView().findViewById(R.id.shop_offer_list)).getChildAt(1).performClick();
        idle();
        assertFalse(MainApplication.adsReady);
        assertEquals(View.VISIBLE, upgrade.getVisibility());

        click(insta, R.id.insta_decibel_button_back);
        // Back finishes the activity.
        assertTrue(insta.isFinishing());
        Intent started;
        // Only permission-request intents may have been started: neither back nor the shop may
        // open another screen.
        while ((started = shadowOf(insta).getNextStartedActivity()) != null)
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());

        // An owned purchase of remove_ads in the test billing client. A newly started activity
        // must read it, set adsReady and hide the upgrade button.
        BillingClient.addOwnedPurchaseForTest(new Purchase("{\"productId\":\"remove_ads\"}", ""));
        insta = start();
        assertTrue(MainApplication.adsReady);
        assertEquals(View.GONE, insta.findViewById(R.id.insta_decibel_button_upgrade).getVisibility());
        // Nothing is started this time, not even a permission request.
        assertNull(shadowOf(insta).getNextStartedActivity());
    }
}
