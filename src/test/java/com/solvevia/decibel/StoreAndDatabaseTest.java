/*
 * Robolectric tests that start DecibelActivity as the free version, with the three MainApplication
 * flags cleared, and check its shop, billing results, ad view, rate prompt and microphone
 * sensitivity records. The flags, the owned-purchase list in BillingClient and the database system
 * property are static state that outlives a test in the same JVM, so @Before and @After reset
 * them. Inputs must be in place before start(): purchases through
 * BillingClient.addOwnedPurchaseForTest and records through database(). Billing answers and
 * dialogs are posted to the main looper, so each step idles it before asserting.
 */
package com.solvevia.decibel;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.database.FirebaseDatabase;
import com.solvevia.decibel.decibel.DecibelActivity;
import com.solvevia.decibel10pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20-23: shop and billing, ad button, rate prompt, microphone sensitivity records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoreAndDatabaseTest {

    /**
     * Preference key under which a matching record's priority is cached; cachedSensitivity reads
     * it with a default of -99, so a key that was never written fails every assert in these tests.
     */
    private static final String SENSITIVITY = "SETTINGS_DECIBEL_MIC_SENSITIVITY_VALUE_KEY";

    @Before
    public void freeVersion() {
        // Every test starts with appReady, adsReady and coreReady false, and the job20 asserts
        // expect them to stay false unless billing reports an owned product.
        setFlags(false);
    }

    @After
    public void restore() {
        // The owned-purchase list is a static in BillingClient, so a purchase left from job20
        // would make every later activity look paid.
        BillingClient.clearOwnedPurchasesForTest();
        System.clearProperty(FirebaseDatabase.DATA_FILE_PROPERTY);
        // Other test classes in the run expect the flags true, so they are set back rather than
        // left false.
        setFlags(true);
        MainApplication.debugMode = false;
    }

    private static void setFlags(boolean value) {
        MainApplication.appReady = value;
        MainApplication.adsReady = value;
        // The three flags always move together here; job21 uses setFlags(true) to build an
        // activity as the paid version.
        MainApplication.coreReady = value;
    }

    private static void idle() {
        // Runs everything already posted to the main looper, such as BillingClient's setup and
        // purchase answers and dialog shows, so the state can be asserted right after a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DecibelActivity start() {
        // setup() takes the activity through create, start and resume; the idle() that follows
        // lets the posted billing setup finish, which job20's owned-purchase test relies on when
        // it asserts the flags right after start().
        DecibelActivity activity = Robolectric.buildActivity(DecibelActivity.class).setup().get();
        idle();
        return activity;
    }

    private static View shopRow(DecibelActivity activity, int index) {
        // Returns the child at index of the shop offer list, after checking that the shop fragment
        // exists and its dialog is showing.
        DialogFragment shop = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ShopDialogFragment");
        assertNotNull("shop dialog shown", shop);
        assertTrue(shop.getDialog().isShowing());
        return ((ViewGroup) shop.getView().findViewById(R.id.shop_offer_list)).getChildAt(index);
    }

    /** Only the microphone permission request may have been started. */
    private static void assertNoScreenStarted(DecibelActivity activity) {
        Intent intent;
        // Drains every recorded start; an empty queue passes, and any intent other than a
        // permission request fails the test.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, intent.getAction());
        }
    }

    @Test
    public void job20_upgradeButtonAndNoticeOpenShop_unpaidPurchasesSetNoFlag() {
        DecibelActivity activity = start();
        View upgrade = activity.findViewById(100);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        idle();
        shopRow(activity, 1).performClick(); // remove ads
        idle();
        // Tapping an offer row closes the shop before the purchase flow begins.
        assertNull(activity.getFragmentManager().findFragmentByTag("ShopDialogFragment"));
        activity.purchaseFrequencyFilters();
        activity.purchaseDataPack();
        idle();
        // BillingClient ends each flow without a purchase, so none of the flags, debugMode
        // included, may change, and the upgrade view stays visible.
        assertFalse(MainApplication.adsReady || MainApplication.coreReady || MainApplication.debugMode);
        assertEquals(View.VISIBLE, upgrade.getVisibility());

        // Upgrade notice: a free measurement over 180 s -> save dialog's upgrade -> notice -> shop.
        ReflectionHelpers.setField(activity.meter, "elapsedTime", 200f);
        // With elapsedTime at 200, past the 180 s free limit, clicking view 105 opens the save
        // dialog with its upgrade view shown.
        activity.findViewById(105).performClick();
        idle();
        DialogFragment save = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SaveLogDialogFragment");
        View saveUpgrade = save.getView().findViewById(R.id.save_log_upgrade);
        assertEquals(View.VISIBLE, saveUpgrade.getVisibility());
        saveUpgrade.performClick();
        idle();
        // The latest alert dialog is the notice; its positive button must reopen the shop, which
        // shopRow then asserts is showing.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(shopRow(activity, 0));
    }

    @Test
    public void job20_ownedPurchasesReportedByBillingSetTheirFlags() throws Exception {
        // The purchases must be added before start(), since the activity queries them while it is
        // set up; only "productId" is read and the empty signature is not used.
        BillingClient.addOwnedPurchaseForTest(new Purchase("{\"productId\":\"remove_ads\"}", ""));
        BillingClient.addOwnedPurchaseForTest(new Purchase(
                "{\"productId\":\"com.solvevia.decibel10.unlock_frequency_filters\"}", ""));
        DecibelActivity activity = start();
        assertTrue(MainApplication.adsReady);
        assertTrue(MainApplication.coreReady);
        // Only two products are owned here, so appReady must stay false.
        assertFalse(MainApplication.appReady || MainApplication.debugMode);
        assertEquals(View.GONE, activity.findViewById(100).getVisibility());
        // The ads purchase must also be saved in the default preferences, not only in the static
        // flag.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("SETTINGS_PREMIUM_ADS_READY_KEY", false));
        // An alert dialog must be showing after start() when products are owned.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void job21_adButtonOnlyInFreeVersion_clickShowsNoAdFromStandIn() {
        DecibelActivity activity = start();
        View ad = activity.findViewById(107);
        // In the free version view 107 exists and is visible; clicking it must neither finish the
        // activity nor start any screen apart from the permission request.
        assertEquals(View.VISIBLE, ad.getVisibility());
        ad.performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertNoScreenStarted(activity);

        setFlags(true);
        // A new activity built with the flags true has no view 107 at all (null), not merely a
        // hidden one.
        assertNull(start().findViewById(107));
    }

    @Test
    public void job22_ratePromptAtStartShowsNothing() {
        DecibelActivity activity = start();
        // getLatestDialog is null only if no dialog was shown at all during the test.
        assertNull(ShadowDialog.getLatestDialog());
        assertNoScreenStarted(activity);
        assertFalse(activity.isFinishing());
    }

    private static double referenceOffset(DecibelActivity activity) {
        // Reads the meter's private field and subtracts 118.0, so a matching record with priority
        // p gives p and no match gives 0; in job23, priority 3 gives 3.0.
        return ReflectionHelpers.<Double>getField(activity.meter, "referenceOffset") - 118.0;
    }

    private static float cachedSensitivity() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getFloat(SENSITIVITY, -99f);
    }

    private static void database(String records) throws Exception {
        // A new temp file for each call, so calling it twice in one test never rewrites a file
        // that was already read.
        File file = File.createTempFile("database", ".json");
        file.deleteOnExit();
        // records must already be comma-separated "key": {...} pairs; this method only wraps them
        // in the microphone_sensitivities object.
        Files.write(file.toPath(), ("{\"microphone_sensitivities\": {" + records + "}}")
                .getBytes(StandardCharsets.UTF_8));
        // FirebaseDatabase reads the file named by this property, so database() has to run before
        // start().
        System.setProperty(FirebaseDatabase.DATA_FILE_PROPERTY, file.getPath());
    }

    private static String record(String key, String name, String model, boolean read, int priority) {
        // The maker goes in "name" and the model in "message"; %b writes a bare JSON true or
        // false, and no value is escaped.
        return String.format("\"%s\": {\"name\": \"%s\", \"message\": \"%s\", \"read\": %b, \"priority\": %d}",
                key, name, model, read, priority);
    }

    @Test
    public void job23_matchingRecordSetsReferenceOffset_noneResetsIt() throws Exception {
        // Robolectric's own Build.MANUFACTURER and Build.MODEL make this record match the test
        // device.
        database(record("r1", Build.MANUFACTURER, Build.MODEL, true, 3));
        DecibelActivity activity = start();
        assertEquals(3.0, referenceOffset(activity), 1e-9);
        assertEquals(3f, cachedSensitivity(), 0f);

        // Only the maker changes, so no record matches, and both the offset and the cached value
        // return to 0 rather than keeping 3.
        database(record("r1", "other", Build.MODEL, true, 3));
        activity = start();
        assertEquals(0.0, referenceOffset(activity), 1e-9);
        assertEquals(0f, cachedSensitivity(), 0f);
    }

    @Test
    public void recordMatching_needsMakerModelIgnoringCaseAndRead_lastMatchWins() throws Exception {
        // ShadowBuild sets the device identity the records are matched against.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 7");
        // Only "a" matches: it differs from the device only in case; "b" has another model, "c"
        // another maker, "d" is not read, and "e" has no message. The expected offset is therefore
        // 4.
        database(record("a", "GOOGLE", "pixel 7", true, 4)
                + "," + record("b", "Google", "Pixel 8", true, 7)
                + "," + record("c", "samsung", "Pixel 7", true, 8)
                + "," + record("d", "Google", "Pixel 7", false, 9)
                + ", \"e\": {\"name\": \"Google\", \"read\": true, \"priority\": 10}");
        assertEquals(4.0, referenceOffset(start()), 1e-9);

        // Both records match, so the later one in the file wins (-2), and a negative priority is
        // used as it is.
        database(record("1", "Google", "Pixel 7", true, 5) + "," + record("2", "google", "PIXEL 7", true, -2));
        assertEquals(-2.0, referenceOffset(start()), 1e-9);

        // An unreadable database changes nothing: the cached offset from the last match stays.
        System.setProperty(FirebaseDatabase.DATA_FILE_PROPERTY, "/nonexistent/db.json");
        // With the file unreadable, start() must keep the -2 that the previous start cached in
        // preferences.
        DecibelActivity activity = start();
        assertEquals(-2.0, referenceOffset(activity), 1e-9);
        assertEquals(-2f, cachedSensitivity(), 0f);
    }
}
