/*
 * Robolectric tests of LedDisplay's digits, BarSpectrumView's segments,
 * CommonUtils.formatDuration, and DecibelActivity's filter slider and level name label. The LED
 * tests read LedDisplay's private digitBitmaps by reflection and map each cell's bitmap back to a
 * character. The activity tests call the activity's package-visible methods directly, then read
 * its views and the meter's private fields. These lookups go by field name, so renaming
 * digitBitmaps or weighting breaks the tests.
 */
package com.solvevia.decibel.decibel;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvevia.decibel.decibel.display.LedDisplay;
import com.solvevia.decibel.decibel.graph.BarSpectrumView;
import com.solvevia.decibel.utils.CommonUtils;
import com.solvevia.decibel10pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/**
 * Display rules: LED digits and their rounding carry, the duration text, the frequency filter
 * slider's position/setting/name mapping and the level name bands of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DisplayRulesTest {

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, so a field
        // that is inherited throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The digits an LedDisplay shows: ' ' for an empty position, '_' for the blank cell. */
    private static String shown(LedDisplay display, int digitCount) throws Exception {
        // Matching is by identity: a cell counts as digit n only if it holds the very bitmap
        // stored at digitBitmaps[n], and any other bitmap shows as '_'.
        Bitmap[] digits = (Bitmap[]) field(display, "digitBitmaps");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < digitCount; i++) {
            Drawable drawable = ((ImageView) display.getChildAt(i)).getDrawable();
            Bitmap bitmap = drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
            char c = bitmap == null ? ' ' : '_';
            for (int n = 0; n < 10; n++)
                if (bitmap != null && bitmap == digits[n]) c = (char) ('0' + n);
            text.append(c);
        }
        return text.toString();
    }

    @Test
    public void ledDigitsDropLeadingZerosAndCarryRounding() throws Exception {
        LedDisplay display = new LedDisplay(RuntimeEnvironment.getApplication(), 4, "decibel_digits_red");
        // The last cell is the one decimal place. For example, 85.34 shows " 853" with no leading
        // zero, and 12.96 rounds to 13.0 (" 130"), so the carry reaches the tens. 0.04 shows "
        // 00" because the units digit is always kept, and both -3 and 1000 are out of range and
        // show 0.0.
        String[][] cases = {
                {"85.34", " 853"}, {"105.0", "1050"}, {"7.2", "  72"}, {"0.04", "  00"},
                {"12.96", " 130"}, {"99.96", "1000"}, {"9.97", " 100"}, {"-3", "  00"}, {"1000", "  00"},
                {"999.94", "9999"},
        };
        for (String[] c : cases) {
            display.setNumber(Double.parseDouble(c[0]));
            assertEquals(c[0], c[1], shown(display, 4));
        }
    }

    /** Rounding up to 1000.0 can't be shown by four digits: it goes to 0.0 like any value out of range. */
    @Test
    public void ledDigitsRoundingPastTheRangeShowsZero() throws Exception {
        LedDisplay display = new LedDisplay(RuntimeEnvironment.getApplication(), 4, "decibel_digits_blue");
        // 999.96 is in range only before rounding; one decimal makes it 1000.0, and the test
        // expects zero rather than a clipped "9999" or "0000".
        display.setNumber(999.96);
        assertEquals("  00", shown(display, 4));
    }

    @Test
    public void barSpectrumDrawsOneSegmentPerWhole5dB() {
        BarSpectrumView bars = new BarSpectrumView(RuntimeEnvironment.getApplication());
        // At 240 px high and 2 px per dB, the view covers 120 dB, and band 20's bar spans x 200 to
        // 210.
        bars.layout(0, 0, 270, 240); // 2 px per dB, 10 px per band
        double[] freqs = new double[511], levels = new double[511], peaks = new double[511];
        for (int i = 0; i < freqs.length; i++) {
            // Bin i+1 of a 1024-point transform at 44.1 kHz, so the 511 frequencies run from about
            // 43 Hz up to just under 22050 Hz.
            freqs[i] = 44100.0 * (i + 1) / 1024;
            levels[i] = 47;
        }
        bars.setSpectrum(freqs, levels, peaks, 0, -1);
        Bitmap frame = Bitmap.createBitmap(270, 240, Bitmap.Config.ARGB_8888);
        bars.draw(new Canvas(frame));
        int bar = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.DECIBEL_GRAPH_SPECTRUM_COLOR);
        int segments = 0;
        // Counts each place where the colour turns into the bar colour going down column 205, so
        // segments must be separated by gaps to count apart; 47 dB holds nine whole 5 dB steps,
        // and the remaining 2 dB draws nothing.
        for (int y = 1; y < 240; y++) // down the middle of band 20's bar
            if (frame.getPixel(205, y) == bar && frame.getPixel(205, y - 1) != bar)
                segments++;
        assertEquals(9, segments);
    }

    @Test
    public void durationText() {
        // 59.9 s gives "59s", so seconds are cut off rather than rounded. Units are never
        // zero-padded, and 90061 s stays "25h:1m:1s" without rolling into days.
        float[] seconds = {0f, 59.9f, 60f, 125.5f, 3599f, 3600f, 3661f, 90061f};
        String[] expected = {"0s", "59s", "1m:0s", "2m:5s", "59m:59s", "1h:0m:0s", "1h:1m:1s", "25h:1m:1s"};
        for (int i = 0; i < seconds.length; i++)
            assertEquals(expected[i], CommonUtils.formatDuration(seconds[i]));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and in child order, starting with view itself, so the first match in the
        // tree is returned.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Slider positions 0..4 are 468, A, B, C, Z; settings (the meter's weighting) are Z=0, A=1,
     * B=2, C=3, 468=4. A name saved from a slider position must load back to the same position,
     * label and weighting.
     */
    @Test
    public void filterSliderPositionSettingAndNameAgree() throws Exception {
        DecibelActivity activity = Robolectric.buildActivity(DecibelActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The first SeekBar in the window's view tree is taken to be the filter slider.
        SeekBar slider = find(activity.getWindow().getDecorView(), SeekBar.class);
        TextView label = activity.findViewById(15);
        // With fresh preferences, the slider starts at position 4 (Z).
        assertEquals(4, slider.getProgress()); // nothing saved: Z
        assertEquals("dB(Z)", label.getText().toString());

        String[] names = {"468", "A", "B", "C", "Z"};
        int[] settings = {4, 1, 2, 3, 0};
        for (int position = 0; position < 5; position++) {
            String name = names[position];
            slider.setProgress(position);
            assertEquals(name, "dB(" + name + ")", label.getText().toString());
            // Only onStopTrackingTouch saves the name; setProgress alone changes just the label.
            activity.onStopTrackingTouch(slider);
            assertEquals(name, prefs.getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", null));
            assertEquals(settings[position], activity.parseFilterIndex(name));
            assertEquals(name, activity.filterName(settings[position]));

            // The value passed always differs from settings[position], and weighting is set to -1,
            // so loadPreferences must restore the slider, label and weighting from the saved name
            // alone.
            activity.updateFilterSlider(position == 4 ? 4 : 0);
            activity.meter.setWeighting(-1);
            activity.loadPreferences();
            assertEquals(name, position, slider.getProgress());
            assertEquals(name, "dB(" + name + ")", label.getText().toString());
            assertEquals(name, settings[position], field(activity.meter, "weighting"));
        }
    }

    @Test
    public void levelNameBands() {
        DecibelActivity activity = Robolectric.buildActivity(DecibelActivity.class).setup().get();
        TextView label = activity.findViewById(14);
        // lowest level of each band 1..18
        double[] bandStart = {0, 20, 30, 40, 50, 60, 70, 75, 80, 88, 90, 94, 100, 107, 115, 117, 120, 130};
        int[] names = {R.string.IDS_DECIBEL_LEVEL_NAME_1, R.string.IDS_DECIBEL_LEVEL_NAME_2,
                R.string.IDS_DECIBEL_LEVEL_NAME_3, R.string.IDS_DECIBEL_LEVEL_NAME_4,
                R.string.IDS_DECIBEL_LEVEL_NAME_5, R.string.IDS_DECIBEL_LEVEL_NAME_6,
                R.string.IDS_DECIBEL_LEVEL_NAME_7, R.string.IDS_DECIBEL_LEVEL_NAME_8,
                R.string.IDS_DECIBEL_LEVEL_NAME_9, R.string.IDS_DECIBEL_LEVEL_NAME_10,
                R.string.IDS_DECIBEL_LEVEL_NAME_11, R.string.IDS_DECIBEL_LEVEL_NAME_12,
                R.string.IDS_DECIBEL_LEVEL_NAME_13, R.string.IDS_DECIBEL_LEVEL_NAME_14,
                R.string.IDS_DECIBEL_LEVEL_NAME_15, R.string.IDS_DECIBEL_LEVEL_NAME_16,
                R.string.IDS_DECIBEL_LEVEL_NAME_17, R.string.IDS_DECIBEL_LEVEL_NAME_18};
        for (int band = 0; band < 18; band++) {
            String name = activity.getString(names[band]);
            activity.updateLevelName(bandStart[band]);
            assertEquals(bandStart[band] + " dB", name, label.getText().toString());
            // Each band is also checked at its highest value, 0.01 below the next start; the last
            // band is checked at 200.
            double top = band < 17 ? bandStart[band + 1] - 0.01 : 200;
            activity.updateLevelName(top);
            assertEquals(top + " dB", name, label.getText().toString());
        }
    }
}
