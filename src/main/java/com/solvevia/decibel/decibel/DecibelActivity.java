/*
 * Runs a sound level meter screen built entirely in code. AudioCapture passes each microphone
 * buffer to SoundLevelMeter, whose onLevel and onSpectrum callbacks drive the LED digits, needle,
 * gauge arc, scale bar, histogram and spectrum pages. A finished measurement can be saved as a
 * HistoryEntry in historyLogs, which is serialized to a private file and shown in a swipeable list
 * on the sliding panel. Stored preferences set calibration, response interval, frequency weighting
 * and dosimeter rules, and are applied in onCreate and again in every onResume. onCreate must run
 * initDosimeter, loadLevelNames and setupViews before loadPreferences, because that method touches
 * the dosimeter and the filter slider.
 */
package com.solvevia.decibel.decibel;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseReference;
import com.solvevia.decibel.AppLifecycleCallbacks;
import com.solvevia.decibel.AppResources;
import com.solvevia.decibel.MainApplication;
import com.solvevia.decibel.utils.CommonUtils;
import com.solvevia.decibel.utils.ImageUtility;
import com.solvevia.decibel.custom_controls.AdActivity;
import com.solvevia.decibel.custom_controls.LedScreenLayout;
import com.solvevia.decibel.custom_controls.SPImageButton;
import com.solvevia.decibel.custom_controls.SPScale9ImageView;
import com.solvevia.decibel.decibel.audio.AudioCapture;
import com.solvevia.decibel.decibel.audio.AudioListener;
import com.solvevia.decibel.decibel.display.BarChartView;
import com.solvevia.decibel.decibel.display.LedDisplay;
import com.solvevia.decibel.decibel.display.RangeArcView;
import com.solvevia.decibel.decibel.graph.GraphPagerAdapter;
import com.solvevia.decibel.decibel.history_log.HistoryEntry;
import com.solvevia.decibel.decibel.history_log.HistoryLogAdapter;
import com.solvevia.decibel.decibel.history_log.HistoryLogSwipeCallback;
import com.solvevia.decibel.decibel.history_log.SwipeActionListener;
import com.solvevia.decibel.decibel.insta_decibel.InstaDecibelActivity;
import com.solvevia.decibel.decibel.measurement.DataPoint;
import com.solvevia.decibel.decibel.measurement.DatabaseRecord;
import com.solvevia.decibel.decibel.measurement.Dosimeter;
import com.solvevia.decibel.decibel.measurement.LevelListener;
import com.solvevia.decibel.decibel.measurement.SoundLevelMeter;
import com.solvevia.decibel.decibel.measurement.SpectrumListener;
import com.solvevia.decibel.dialog.HistoryLogDialogFragment;
import com.solvevia.decibel.dialog.RealLifeReferenceDialog;
import com.solvevia.decibel.dialog.SaveLogDialog;
import com.solvevia.decibel.dialog.SummaryReportDialog;
import com.solvevia.decibel10pro.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the callbacks its own views and helpers call back into: pager page changes, clicks
 * routed by view id, the indicator radio group, the filter seek bar, app lifecycle events, the
 * save-log dialog, and level and spectrum results from the meter.
 */
public class DecibelActivity extends AdActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, AppLifecycleCallbacks.LifecycleListener,
        SaveLogDialog.Listener, SpectrumListener, LevelListener {
    final String logTag = this.getClass().getSimpleName();
    /**
     * Passed to ActivityCompat.requestPermissions with request code 96 when sharing a graph finds
     * storage access missing.
     */
    private static final String[] storagePermissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Height reserved above the main panel. It is half the light round button bitmap's height plus
     * two vertical margins, so a 120 px bitmap and a 10 px margin give 60 + 20 = 80. The settings
     * button layout also uses half the bitmap height.
     */
    private int headerHeight;

    SlidingUpPanelLayout slidingPanel = null;
    SPScale9ImageView graphFrame = null;
    LedScreenLayout gaugeContainer = null;
    LedScreenLayout ledContainer = null;
    private TextView levelLabel = null;
    SPImageButton startStopButton = null;
    SPImageButton settingsButton = null;
    SPImageButton helpButton = null;
    SPImageButton shareButton = null;
    SPImageButton resetButton = null;
    SPImageButton saveButton = null;
    SPImageButton calibrateButton = null;
    SPImageButton adButton = null;
    SPImageButton reportButton = null;
    SPImageButton instaButton = null;

    /**
     * The red display shows the current level. The two blue displays show Leq and maximum, or
     * projected dose and dose level when doseMode is on, as chosen in updateDigits.
     */
    LedDisplay mainDigits;
    LedDisplay leftDigits;
    LedDisplay rightDigits;

    private ImageView needleImage;
    private ImageView handleImage;
    private TextView graphNameLabel = null;
    private RadioGroup graphIndicators = null;
    private BarChartView scaleChart = null;
    private RangeArcView gaugeView = null;
    private TextView durationLabel = null;
    private TextView modeLabel = null;
    private TextView modeValueLabel = null;
    private TextView filterLabel = null;
    private SeekBar filterSeekBar = null;

    private AudioCapture micRecorder = null;
    /**
     * Created in onCreate after setupViews. The audio callback, the dialogs and the history code
     * all read and reset this same instance.
     */
    public SoundLevelMeter meter = null;
    private ViewPager graphPager = null;
    private GraphPagerAdapter graphAdapter = null;
    private HistoryLogSwipeCallback historyTouchHelper = null;
    /**
     * Holds the 18 level descriptions loaded by loadLevelNames. updateLevelName indexes it from 0
     * to 17, so the list must keep all 18 entries.
     */
    private ArrayList<String> levelNames;
    private Dosimeter dosimeter = null;
    /**
     * Flipped by taps on the left digits or the left caption (ids 10 and 7). It decides both the
     * caption text and which values the side digits show.
     */
    private boolean doseMode = false;
    /**
     * Latest statistics copied in onLevel. saveHistoryEntry stores all four in the new entry and
     * sendSummaryReport prints leqLevel, so they stay zero until the first onLevel arrives.
     */
    private float leqLevel;
    private float minLevel;
    private float maxLevel;
    private float peakLevel;
    private HistoryLogAdapter historyAdapter;
    /**
     * Starts empty and is replaced by loadHistory when a saved file can be read. setupViews hands
     * this list to the adapter, and saveHistory writes it back whole.
     */
    private List<HistoryEntry> historyLogs = new ArrayList<>();

    /**
     * Counts foreground transitions in the shared MainApplication.launchCount. The increment comes
     * before the test, so the early return happens only when the counter was -1 beforehand.
     */
    @Override
    public void onAppForeground() {
        MainApplication.launchCount++;
        if (MainApplication.launchCount == 0) return;
        int numSessions = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                "SETTINGS_NUM_OPENED_SESSIONS_KEY", 0);
        if (numSessions >= 3 && !MainApplication.appReady && !MainApplication.adsReady && !MainApplication.coreReady) {
            boolean debugMode = MainApplication.debugMode;
        }
    }

    /**
     * Builds the screen and the measuring pipeline. The dosimeter and the level names must exist
     * before setupViews and loadPreferences use them. The microphone starts only after the meter
     * and its listeners are in place, so the first buffer already has a consumer.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_decibel);
        initDosimeter();
        registerCallbacks(new AppLifecycleCallbacks(this));
        // screenWidth and screenHeight receive the display width and height in pixels.
        // onConfigurationChanged refreshes them after a rotation.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // This window flag and adContainer.setKeepScreenOn in setupViews both keep the display on
        // while the activity is showing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MainApplication.getInstance().showRatePrompt(this);

        loadLevelNames();
        setupViews();

        // Sets the starting layout from the current orientation, the same way
        // onConfigurationChanged does. Any other orientation value leaves every control visible,
        // as setupViews built them.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideControls();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showControls();
        }

        meter = new SoundLevelMeter();
        meter.setLevelListener(this);
        meter.setSpectrumListener(this);
        // Must run after setupViews, because it updates filterSeekBar and filterLabel. It must
        // also run after initDosimeter, because it sets the dosimeter's standard, threshold and
        // doubling rate.
        loadPreferences();

        // Every buffer goes to the meter, which reports back through onLevel and onSpectrum. The
        // waveform page receives raw samples only while the graph label reads WAVE, so the title
        // set in onPageSelected also gates this feed.
        micRecorder = new AudioCapture(this, new AudioListener() {
            @Override
            public void onSamples(short[] samples) {
                meter.processSamples(samples);
                if (graphNameLabel.getText().equals("WAVE")) {
                    graphAdapter.waveView.pushSamples(samples);
                }
            }
        });
        // Starts capture at once if RECORD_AUDIO is already granted. Otherwise the request ends in
        // onRequestPermissionsResult, which starts the recorder when permission is granted.
        checkRecordPermission();


        // Assigned here so that onStart, which runs after onCreate, can attach the sensitivity
        // listener to this node.
        sensitivityRef = FirebaseDatabase.getInstance().getReference().child("microphone_sensitivities");

        Bundle bundle = new Bundle();
        bundle.putString("screen_name", this.getClass().getSimpleName());
        MainApplication.analytics.logEvent("change_screen", bundle);

        // Every onCreate bumps the same session counter that incrementSessionCount updates. The
        // value read first is the count before this session, so 3 becomes 4.
        int numSessions = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                "SETTINGS_NUM_OPENED_SESSIONS_KEY", 0);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("SETTINGS_NUM_OPENED_SESSIONS_KEY", numSessions + 1);
        editor.apply();

        if (numSessions >= 3 && !MainApplication.appReady && !MainApplication.adsReady && !MainApplication.coreReady) {
            boolean debugMode = MainApplication.debugMode;
        }
    }

    private void checkRecordPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            micRecorder.start();
        } else {
            requestRecordPermission();
        }
    }

    /**
     * Saves the current measurement to the history at the end of an animation that shrinks a
     * screenshot away. When isFreeVersion is true, the saved series is capped at 180 seconds of
     * data. Without the full app or debug mode, a save is refused once 5 entries exist: the
     * upgrade notice appears and nothing is captured.
     */
    private void saveHistoryEntry(final String note, final boolean isFreeVersion) {
        if (!MainApplication.appReady && !MainApplication.debugMode && historyLogs.size() >= 5) {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(DecibelActivity.this,
                        android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(DecibelActivity.this);

            }
            builder.setTitle(getResources().getString(R.string.IDS_UPGRADE_NOTICE))
                    .setMessage(getResources().getString(R.string.IDS_SAVE_HISTORY_COUNT_LIMIT_DESC))
                    .setPositiveButton(getResources().getString(R.string.IDS_UPGRADE),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showUpgradeDialog();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.IDS_CANCEL),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .show();
            return;
        }

        // The screenshot is shown as a centered overlay in contentContainer and serves only as the
        // animated image.
        Bitmap shot = CommonUtils.captureScreen(this);
        final ImageView snapshotView = new ImageView(this);
        snapshotView.setImageBitmap(shot);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        snapshotView.setLayoutParams(params);
        contentContainer.addView(snapshotView);

        // The snapshot shrinks toward the handle's width and drops by half of screenHeight,
        // the display height set in onCreate, over 750 ms. All saving happens in the end action.
        snapshotView.animate().setDuration(750).setInterpolator(new AnticipateInterpolator()).
                scaleX((float) handleImage.getWidth() / shot.getWidth()).
                scaleY((float) handleImage.getWidth() / shot.getHeight()).
                translationX(0).
                translationY(screenHeight / 2).
                withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Runs when the animation ends, so the panel collapse and the data copy
                        // follow the visual effect.
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                        SimpleDateFormat dateFormat = new SimpleDateFormat("K:mm a, MMM d, yyyy", Locale.getDefault());
                        dateFormat.format(new Date(System.currentTimeMillis()));
                        String freqFilter = PreferenceManager.getDefaultSharedPreferences(DecibelActivity.this).
                                getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z");

                        // The loop copies points from the start of the history until the running
                        // total of their durations exceeds duration. With the 180 s cap and 0.2 s
                        // points, that is roughly the first 900 points. With the meter's full
                        // elapsed time it normally covers the whole history.
                        float duration = isFreeVersion ? 180.0f : meter.getElapsedTime();
                        ArrayList<DataPoint> points = new ArrayList<>();
                        float elapsedTime = 0;
                        ArrayList<DataPoint> data = meter.getHistory();
                        int count = data.size();
                        for (int i = 0; i < count; i++) {
                            elapsedTime += data.get(i).getDuration();
                            if (elapsedTime > duration) {
                                break;
                            }
                            points.add(data.get(i));
                        }

                        // Scrolls using the item count from before addItem, so it targets the
                        // entry that was last until now.
                        RecyclerView historyListView = (RecyclerView) findViewById(R.id.decibel_history_log_layout);
                        historyListView.scrollToPosition(historyListView.getAdapter().getItemCount() - 1);
                        // The entry reuses the Leq, peak, minimum and maximum last stored by
                        // onLevel, along with the dosimeter's current values.
                        HistoryEntry entry = new HistoryEntry(meter.getStartTime(), note, freqFilter, duration,
                                meter.getCalibration(), points, leqLevel, peakLevel, minLevel, maxLevel,
                                dosimeter.getProjectedDose(), dosimeter.getDoseLevel());
                        // The entry is added and the file rewritten before the meter and histogram
                        // reset. The saved data is therefore the finished measurement, and a new
                        // measurement starts right after.
                        historyAdapter.addItem(entry);
                        saveHistory();
                        meter.reset();
                        graphAdapter.histogramView.reset();
                    }
                });
    }


    /**
     * When Android says a rationale should be shown, an indefinite Snackbar offers the app
     * settings page instead of asking again. Otherwise the system dialog is requested with code
     * 13, the code onRequestPermissionsResult checks.
     */
    private void requestRecordPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO)) {
            Snackbar.make(contentContainer, getResources().getString(R.string.IDS_MICROPHONE_PERMISSION_REQUIRED_MESSAGE),
                    Snackbar.LENGTH_INDEFINITE).
                    setAction(getResources().getString(R.string.IDS_SETTINGS), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtils.openAppSettings(DecibelActivity.this);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO},
                    13);
        }
    }

    /**
     * Follows the same pattern as requestRecordPermission, but anchors the Snackbar on adContainer
     * and uses code 96. onRequestPermissionsResult acts only on code 13, so a storage grant takes
     * effect on the next share attempt.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(adContainer, getResources().getString(R.string.IDS_WRITE_EXTERNAL_STRAGE_PERMISSION_REQUIRED_MESSAGE),
                    Snackbar.LENGTH_INDEFINITE).
                    setAction(getResources().getString(R.string.IDS_SETTINGS), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtils.openAppSettings(DecibelActivity.this);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, storagePermissions,
                    96);
        }
    }

    /**
     * Builds the resource names IDS_DECIBEL_LEVEL_NAME_1 to IDS_DECIBEL_LEVEL_NAME_18 from i + 1
     * and resolves each one through CommonUtils.getResourceId against AppResources.StringIds. List
     * index 0 therefore holds name 1, which is the layout updateLevelName expects.
     */
    void loadLevelNames() {
        levelNames = new ArrayList<>();
        for (int i = 0; i < 18; i++) {
            String resourceName = String.format(Locale.getDefault(), "IDS_DECIBEL_LEVEL_NAME_%d", i + 1);
            levelNames.add(getResources().getString(CommonUtils.getResourceId(
                    resourceName, AppResources.StringIds.class)));
        }
    }

    void initDosimeter() {
        dosimeter = new Dosimeter(this);
    }

    /**
     * Adds one to the session count kept under the same key that onCreate increments, by reading
     * it and then applying the new value.
     */
    @Override
    public void incrementSessionCount() {
        int count = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                "SETTINGS_NUM_OPENED_SESSIONS_KEY", 0);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("SETTINGS_NUM_OPENED_SESSIONS_KEY", count + 1);
        editor.apply();
    }

    /**
     * Reads the whole history list from the app's private file. Any failure is only printed,
     * including a missing file on first launch, and historyLogs keeps its previous list. The cast
     * to List<HistoryEntry> cannot check the element types.
     */
    @SuppressWarnings("unchecked")
    void loadHistory() {
        File file = new File(getFilesDir(), "DecibelXHistoryLogs");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ObjectInputStream is = new ObjectInputStream(fis);
            historyLogs = (List<HistoryEntry>) is.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites the entire list on every call, so each add or delete costs a full serialization.
     * HistoryEntry and everything it holds must be Serializable for writeObject to succeed.
     * Failures are only printed.
     */
    void saveHistory() {
        File file = new File(getFilesDir(), "DecibelXHistoryLogs");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(historyLogs);
            os.close();
            if (!file.exists())
                file.mkdirs();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds every view of the main panel in code inside contentContainer, placing them with
     * RelativeLayout rules that refer to numeric ids set here. The same ids drive onClick, so
     * changing one means updating both the rules and the switch. The history list and its swipe
     * actions are wired first, using the list that loadHistory loaded.
     */
    void setupViews() {
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.decibel_container_layout);
        adContainer = (RelativeLayout) findViewById(R.id.decibel_main_layout);
        adContainer.setBackgroundColor(Color.WHITE);
        // The tile bitmap is wrapped in one drawable that repeats in both directions. The main
        // layout and the history list share that drawable.
        Bitmap mainBackground = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.tile_canvas)).getBitmap();
        BitmapDrawable logBackground = new BitmapDrawable(getResources(), mainBackground);
        logBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        adContainer.setBackground(logBackground);
        adContainer.setKeepScreenOn(true);
        // Must run before the adapter is built, because the adapter receives the historyLogs
        // reference that loadHistory may replace.
        loadHistory();


        historyAdapter = new HistoryLogAdapter(historyLogs);
        RecyclerView historyListView = (RecyclerView) findViewById(R.id.decibel_history_log_layout);
        historyListView.setBackground(logBackground);
        historyListView.setHasFixedSize(true);
        historyListView.setLayoutManager(new LinearLayoutManager(this));
        historyListView.setItemAnimator(new DefaultItemAnimator());
        historyListView.setAdapter(historyAdapter);
        // Swipe actions on a history row are routed by adapter position to delete, full-screen
        // view, CSV export, or share.
        historyTouchHelper = new HistoryLogSwipeCallback(new SwipeActionListener() {
            @Override
            public void onDelete(int touchPosition) {
                deleteHistoryEntry(touchPosition);
            }

            @Override
            public void onFullscreen(int touchPosition) {
                showHistoryFullscreen(touchPosition);
            }

            @Override
            public void onExportCsv(int touchPosition) {
                openHistoryEntry(touchPosition);
            }

            @Override
            public void onShare(int touchPosition) {
                shareHistoryGraph(touchPosition);
            }
        });

        // Attaching the swipe callback lets historyTouchHelper report touched positions to the
        // listener above. The decoration below lets it paint its buttons over the rows.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(historyTouchHelper);
        itemTouchHelper.attachToRecyclerView(historyListView);
        // Hands the list canvas to historyTouchHelper.drawSwipeButtons.
        historyListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                historyTouchHelper.drawSwipeButtons(canvas);
            }
        });


        // contentContainer sits below the view with id 999 and fills the remaining space. Child
        // clipping is turned off, so children such as the handle, which has a negative bottom
        // margin, are not cut off.
        contentContainer = new RelativeLayout(this);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        containerParams.addRule(RelativeLayout.BELOW, 999);
        contentContainer.setLayoutParams(containerParams);
        contentContainer.setClipChildren(false);
        adContainer.addView(contentContainer);

        // These dimension values are read as floats and truncated to whole pixels.
        int marginH = (int) getResources().getDimension(R.dimen.HORZ_MARGIN_BTW_BUTTON_AND_SCREEN);
        int marginV = (int) getResources().getDimension(R.dimen.VERT_MARGIN_BTW_BUTTON_AND_SCREEN);
        int marginHB = (int) getResources().getDimension(R.dimen.HORZ_MARGIN_BTW_BUTTONS);
        int marginMV = (int) getResources().getDimension(R.dimen.STOPWATCH_VERT_MARGIN_BTW_DOTLEDSCREEN_AND_HEADER);

        Bitmap btnLightNormal = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.button_circle_small_light)).getBitmap();
        headerHeight = btnLightNormal.getHeight() / 2 + marginV * 2;

        Bitmap scaleBarBk = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.tile_base)).getBitmap();
        // Background panel for the meter area. It starts headerHeight down, so the header buttons
        // sit above it, and scaleChart aligns its top to this panel's id 6.
        SPScale9ImageView mainVolumeContainer = new SPScale9ImageView(this);
        mainVolumeContainer.setId(6);
        mainVolumeContainer.setBitmap(scaleBarBk);
        RelativeLayout.LayoutParams mainVolumeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mainVolumeLayout.topMargin = headerHeight; // top
        mainVolumeContainer.setLayoutParams(mainVolumeLayout);
        contentContainer.addView(mainVolumeContainer);

        // Anchors the header row: the share button is placed LEFT_OF it, and the help button
        // aligns its top and bottom to it. Its id 102 leads to openSettings in onClick.
        settingsButton = new SPImageButton(this);
        settingsButton.setId(102);
        Bitmap settingsBKImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.button_circle_small_light)).getBitmap();
        settingsButton.setBackgroundBitmap(settingsBKImage);
        settingsButton.setIconBitmapId(R.drawable.icon_settings);
        settingsButton.setOnClickListener(this);
        RelativeLayout.LayoutParams settingsLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        settingsLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        settingsLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        settingsLayout.height = settingsBKImage.getHeight() / 2;
        settingsLayout.setMargins(0, marginV, marginH, 0);
        settingsButton.setLayoutParams(settingsLayout);
        contentContainer.addView(settingsButton);


        shareButton = new SPImageButton(this);
        shareButton.setId(103);
        Bitmap shareBKImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.button_circle_small_light)).getBitmap();
        shareButton.setBackgroundBitmap(shareBKImage);
        shareButton.setIconBitmapId(R.drawable.icon_share);
        shareButton.setOnClickListener(this);
        RelativeLayout.LayoutParams shareLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        shareLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        shareLayout.addRule(RelativeLayout.LEFT_OF, settingsButton.getId());
        shareLayout.setMargins(0, marginV, marginHB, 0);
        shareButton.setLayoutParams(shareLayout);
        contentContainer.addView(shareButton);

        // Handles its own click instead of going through onClick: it opens the real life reference
        // dialog and logs a select_content event. The button is drawn at 75% scale, while its
        // layout box keeps the full size.
        SPImageButton helpButton = new SPImageButton(this);
        helpButton.setId(112);
        Bitmap helpBKImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.button_square_rounded_small_light)).getBitmap();
        helpButton.setBackgroundBitmap(helpBKImage);
        helpButton.setIconBitmapId(R.drawable.icon_info);
        RelativeLayout.LayoutParams helpLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        helpLayout.addRule(RelativeLayout.ALIGN_TOP, settingsButton.getId());
        helpLayout.addRule(RelativeLayout.ALIGN_BOTTOM, settingsButton.getId());
        helpLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        helpLayout.height = helpBKImage.getHeight() / 2;
        helpLayout.leftMargin = marginHB;
        helpButton.setLayoutParams(helpLayout);
        helpButton.setScaleX(0.75f);
        helpButton.setScaleY(0.75f);
        contentContainer.addView(helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RealLifeReferenceDialog dialog = RealLifeReferenceDialog.create();
                dialog.show(getFragmentManager(), "RealLifeReferenceDialogFragment");
                Bundle bundle = new Bundle();
                bundle.putString("item_name", "real life ref");
                bundle.putString("content_type", "button");
                MainApplication.analytics.logEvent("select_content", bundle);
            }
        });

        // The label starts with levelNames.get(0), so loadLevelNames must already have run. Later
        // onLevel calls replace the text through updateLevelName.
        float levelLabelFontSize = getResources().getDimension(R.dimen.DECIBEL_OUTPUT_FONT_SIZE);
        Typeface eurostileTypeface = Typeface.createFromAsset(getAssets(), "fonts/Eurostile LT Medium.ttf");
        levelLabel = new TextView(this);
        levelLabel.setId(14);
        levelLabel.setPaintFlags(levelLabel.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        levelLabel.setTextColor(ContextCompat.getColor(this, R.color.DECIBEL_LABEL_COLOR));
        levelLabel.setTypeface(eurostileTypeface);
        levelLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, levelLabelFontSize);
        levelLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        levelLabel.setText(levelNames.get(0));
        RelativeLayout.LayoutParams levelLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        levelLayout.addRule(RelativeLayout.RIGHT_OF, helpButton.getId());
        levelLayout.addRule(RelativeLayout.ALIGN_TOP, helpButton.getId());
        levelLayout.addRule(RelativeLayout.ALIGN_BOTTOM, helpButton.getId());
        levelLayout.setMargins(marginHB, 0, 0, 0);
        levelLabel.setLayoutParams(levelLayout);
        contentContainer.addView(levelLabel);

        int marginLedH = (int) getResources().getDimension(R.dimen.STOPWATCH_HORZ_MARGIN_BTW_DOTLEDSCREEN_AND_SCREEN);
        Bitmap ledScreenHole = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.led_screen_hole_ninepatch)).getBitmap();
        // The four values serve as the left, top, right and bottom offsets of the nine-patch
        // frame, as the graph pager's setMargins call shows. The digits and captions below use
        // them to sit inside the LED screen hole.
        int[] insets = ImageUtility.getBottomRightInsets(ledScreenHole);

        // The container's height is the hole bitmap's height minus 2 pixels. It is pinned to the
        // bottom of contentContainer with marginMV below it.
        ledContainer = new LedScreenLayout(this);
        ledContainer.setId(121);
        RelativeLayout.LayoutParams ledContainerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                ledScreenHole.getHeight() - 2);
        ledContainerLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ledContainerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ledContainerLayout.height = ledScreenHole.getHeight() - 2;
        ledContainerLayout.setMargins(marginLedH, 0, marginLedH, marginMV);
        ledContainer.setLayoutParams(ledContainerLayout);
        contentContainer.addView(ledContainer);

        // A negative left padding of one digit width shifts the four-digit display left by one
        // digit.
        mainDigits = new LedDisplay(this, 4, "decibel_digits_red");
        mainDigits.setId(9);
        RelativeLayout.LayoutParams mainDigitsLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainDigitsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mainDigitsLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mainDigitsLayout.setMargins(0, 0, 0, insets[3]);
        mainDigits.setLayoutParams(mainDigitsLayout);
        mainDigits.setPadding(-mainDigits.getDigitWidth(), 0, 0, 0);
        ledContainer.addView(mainDigits);


        // Clicks on these digits (id 10) toggle dose mode. The left margin is the frame's left
        // inset minus half a digit width, so an inset of 20 and a digit width of 30 give 5.
        leftDigits = new LedDisplay(this, 4, "decibel_digits_blue");
        leftDigits.setId(10);
        RelativeLayout.LayoutParams leftDigitsLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftDigitsLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftDigitsLayout.addRule(RelativeLayout.ALIGN_BOTTOM, mainDigits.getId());
        leftDigitsLayout.setMargins(insets[0] - leftDigits.getDigitWidth() / 2, 0, 0, 0);
        leftDigits.setLayoutParams(leftDigitsLayout);
        leftDigits.setOnClickListener(this);
        ledContainer.addView(leftDigits);


        // Clicks on these digits (id 11) open the reset-max confirmation. The right margin equals
        // the frame's right inset.
        rightDigits = new LedDisplay(this, 4, "decibel_digits_blue");
        rightDigits.setId(11);
        RelativeLayout.LayoutParams rightDigitsLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightDigitsLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightDigitsLayout.addRule(RelativeLayout.ALIGN_BOTTOM, mainDigits.getId());
        rightDigitsLayout.setMargins(0, 0, insets[2], 0);
        rightDigits.setLayoutParams(rightDigitsLayout);
        rightDigits.setOnClickListener(this);
        ledContainer.addView(rightDigits);

        float ledLabelFontSize = getResources().getDimension(R.dimen.DECIBEL_BOTTOM_LABEL_FONT_SIZE);

        // Caption above the right digits, sized to span them. Its id 8 shares the reset-max action
        // with those digits, and its top margin is 1.5 times the top inset, truncated to an int.
        modeValueLabel = new TextView(this);
        modeValueLabel.setId(8);
        modeValueLabel.setPaintFlags(modeValueLabel.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        modeValueLabel.setTextColor(ContextCompat.getColor(this, R.color.LED_BLUE));
        modeValueLabel.setTypeface(eurostileTypeface);
        modeValueLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ledLabelFontSize);
        modeValueLabel.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams modeValueLabelLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        modeValueLabelLayout.addRule(RelativeLayout.ALIGN_LEFT, rightDigits.getId());
        modeValueLabelLayout.addRule(RelativeLayout.ALIGN_RIGHT, rightDigits.getId());
        modeValueLabelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        modeValueLabelLayout.setMargins(rightDigits.getDigitWidth(), (int) (insets[1] * 1.5), 0, 0);
        modeValueLabel.setLayoutParams(modeValueLabelLayout);
        modeValueLabel.setOnClickListener(this);
        ledContainer.addView(modeValueLabel);


        // Caption above the left digits. Its id 7 shares the dose-mode toggle with id 10.
        modeLabel = new TextView(this);
        modeLabel.setId(7);
        modeLabel.setPaintFlags(modeLabel.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        modeLabel.setTextColor(ContextCompat.getColor(this, R.color.LED_BLUE));
        modeLabel.setTypeface(eurostileTypeface);
        modeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ledLabelFontSize);
        modeLabel.setOnClickListener(this);
        modeLabel.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams modeLabelLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        modeLabelLayout.addRule(RelativeLayout.ALIGN_LEFT, leftDigits.getId());
        modeLabelLayout.addRule(RelativeLayout.ALIGN_RIGHT, leftDigits.getId());
        modeLabelLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        modeLabelLayout.setMargins(leftDigits.getDigitWidth(), (int) (insets[1] * 1.5), 0, 0);
        modeLabel.setLayoutParams(modeLabelLayout);
        ledContainer.addView(modeLabel);
        // Sets the initial captions now that both labels exist. doseMode is false at this point,
        // so they read AVG and MAX.
        updateModeLabels();


        // The gauge box is as tall as the gauge image plus the top inset and sits above the LED
        // screen. resetButton, needleImage and startStopButton are all placed relative to it.
        Bitmap gaugeImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.decibel_gauge)).getBitmap();
        gaugeContainer = new LedScreenLayout(this);
        gaugeContainer.setId(123);

        RelativeLayout.LayoutParams gaugeContainerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                gaugeImage.getHeight() + insets[1]);
        gaugeContainerLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        gaugeContainerLayout.addRule(RelativeLayout.ABOVE, ledContainer.getId());
        gaugeContainerLayout.setMargins(marginHB, 0, marginHB, marginHB);
        gaugeContainer.setLayoutParams(gaugeContainerLayout);
        contentContainer.addView(gaugeContainer);

        ImageView mainScale = new ImageView(this);
        mainScale.setId(2001);
        mainScale.setImageBitmap(gaugeImage);
        RelativeLayout.LayoutParams mainScaleLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainScaleLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainScale.setLayoutParams(mainScaleLayout);
        gaugeContainer.addView(mainScale);


        gaugeView = new RangeArcView(this);
        gaugeView.setId(13);
        RelativeLayout.LayoutParams gaugeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        gaugeLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

        gaugeView.setLayoutParams(gaugeLayout);
        gaugeContainer.addView(gaugeView);


        float durationLabelFontSize = getResources().getDimension(R.dimen.DECIBEL_UNIT_LABEL_FONT_SIZE);
        Typeface durationTypeface = Typeface.createFromAsset(getAssets(), "fonts/Eurostile LT Medium.ttf");

        // The filter caption is added now but gets its layout params only further down, after
        // startStopButton exists, because it is placed ABOVE that button.
        filterLabel = new TextView(this);
        filterLabel.setId(15);
        filterLabel.setPaintFlags(filterLabel.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        filterLabel.setTextColor(ContextCompat.getColor(this, R.color.LED_BLUE));
        filterLabel.setTypeface(durationTypeface);
        filterLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, durationLabelFontSize);
        filterLabel.setGravity(Gravity.CENTER);

        contentContainer.addView(filterLabel);

        //get and display initial filter setting
        String freqFilter = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z");
        // A stored value containing 468 maps to 4, and exactly A, B or C map to 1, 2 or 3.
        // Anything else, including the default Z, maps to 0.
        int index = parseFilterIndex(freqFilter);

        updateFilterLabel(index);


        durationLabel = new TextView(this);
        durationLabel.setPaintFlags(filterLabel.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        durationLabel.setTextColor(ContextCompat.getColor(this, R.color.DECIBEL_DURATION_LABEL_COLOR));
        durationLabel.setTypeface(durationTypeface);
        durationLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, durationLabelFontSize);
        durationLabel.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        gaugeContainer.addView(durationLabel);
        RelativeLayout.LayoutParams durationLabelLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        durationLabelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        durationLabelLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        durationLabelLayout.bottomMargin = (int) getResources().getDimension(R.dimen.DECIBEL_GRAPH_NAME_TOP_MARGIN);
        durationLabelLayout.rightMargin = (int) getResources().getDimension(R.dimen.DECIBEL_GRAPH_NAME_RIGHT_MARGIN);
        durationLabel.setLayoutParams(durationLabelLayout);

        // Hand
        Bitmap handImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.decibel_hand)).getBitmap();
        // The needle is centered and aligned to the gauge box's bottom edge. rotateNeedle pivots
        // it around its own bottom center, so the pivot stays at the gauge's bottom center.
        needleImage = new ImageView(this);
        needleImage.setId(17);
        needleImage.setImageBitmap(handImage);
        RelativeLayout.LayoutParams handLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        handLayout.addRule(RelativeLayout.ALIGN_BOTTOM, gaugeContainer.getId());
        handLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        handLayout.setMargins(0, 0, 0, 0);
        needleImage.setLayoutParams(handLayout);
        contentContainer.addView(needleImage);


        // The button starts with the stop image because onResume calls startRecording. A negative
        // bottom margin of half the image width pushes it halfway below the gauge's bottom edge,
        // so a 200 px wide image gives -100.
        Bitmap startStopImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.decibel_button_stop)).getBitmap();
        int startStopWidth = startStopImage.getWidth();

        startStopButton = new SPImageButton(this);
        startStopButton.setId(3);
        startStopButton.setOnClickListener(this);
        startStopButton.setBackgroundBitmap(startStopImage);
        RelativeLayout.LayoutParams startStoplayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        startStoplayout.addRule(RelativeLayout.ALIGN_BOTTOM, gaugeContainer.getId());
        startStoplayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        startStoplayout.setMargins(0, 0, 0,  - startStopWidth / 2);
        startStopButton.setLayoutParams(startStoplayout);
        contentContainer.addView(startStopButton);

        RelativeLayout.LayoutParams filterLabelLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        filterLabelLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        filterLabelLayout.addRule(RelativeLayout.ABOVE, startStopButton.getId());
        filterLabel.setLayoutParams(filterLabelLayout);


        // Placed the same way as in showControls. Both showControls and hideControls replace these
        // params when the orientation changes.
        resetButton = new SPImageButton(this);
        resetButton.setId(104);
        Bitmap resetBKImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.button_square_rounded_small_dark)).getBitmap();
        resetButton.setBackgroundBitmap(resetBKImage);
        resetButton.setIconBitmapId(R.drawable.icon_reset);
        resetButton.setOnClickListener(this);
        RelativeLayout.LayoutParams resetLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        resetLayout.addRule(RelativeLayout.ALIGN_LEFT, gaugeContainer.getId());
        resetLayout.addRule(RelativeLayout.ABOVE, gaugeContainer.getId());
        resetLayout.topMargin = marginHB / 2;
        resetLayout.bottomMargin = marginHB / 2;
        resetLayout.rightMargin = marginHB;
        resetButton.setLayoutParams(resetLayout);
        contentContainer.addView(resetButton);


        // Save, calibrate and the optional ad button form a row, each placed RIGHT_OF the one
        // before and aligned to resetButton's top and bottom.
        saveButton = new SPImageButton(this);
        saveButton.setId(105);
        Bitmap saveSharedBKImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.button_square_rounded_small_dark)).getBitmap();
        saveButton.setBackgroundBitmap(saveSharedBKImage);
        saveButton.setIconBitmapId(R.drawable.icon_save);
        saveButton.setOnClickListener(this);
        RelativeLayout.LayoutParams saveLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        saveLayout.addRule(RelativeLayout.ALIGN_BOTTOM, resetButton.getId());
        saveLayout.addRule(RelativeLayout.ALIGN_TOP, resetButton.getId());
        saveLayout.addRule(RelativeLayout.RIGHT_OF, resetButton.getId());
        saveLayout.rightMargin = marginHB;
        saveButton.setLayoutParams(saveLayout);
        contentContainer.addView(saveButton);

        calibrateButton = new SPImageButton(this);
        calibrateButton.setId(106);
        Bitmap calibrateBKImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.button_square_rounded_small_dark)).getBitmap();
        calibrateButton.setBackgroundBitmap(calibrateBKImage);
        calibrateButton.setIconBitmapId(R.drawable.icon_calibrate);
        calibrateButton.setOnClickListener(this);
        RelativeLayout.LayoutParams calibrationLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        calibrationLayout.addRule(RelativeLayout.ALIGN_BOTTOM, saveButton.getId());
        calibrationLayout.addRule(RelativeLayout.ALIGN_TOP, saveButton.getId());
        calibrationLayout.addRule(RelativeLayout.RIGHT_OF, saveButton.getId());
        calibrationLayout.rightMargin = marginHB;
        calibrateButton.setLayoutParams(calibrationLayout);
        contentContainer.addView(calibrateButton);


        // Shown only when neither adsReady nor appReady is set. Its id 107 leads to onAdClicked.
        if (!MainApplication.adsReady && !MainApplication.appReady) {
            adButton = new SPImageButton(this);
            adButton.setId(107);
            Bitmap adSharedBKImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.button_square_rounded_small_dark)).getBitmap();
            adButton.setBackgroundBitmap(adSharedBKImage);
            adButton.setIconBitmapId(R.drawable.icon_ad);
            adButton.setOnClickListener(this);
            RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            adLayout.addRule(RelativeLayout.ALIGN_BOTTOM, saveButton.getId());
            adLayout.addRule(RelativeLayout.ALIGN_TOP, saveButton.getId());
            adLayout.addRule(RelativeLayout.RIGHT_OF, calibrateButton.getId());
            adLayout.rightMargin = marginHB;
            adButton.setLayoutParams(adLayout);
            contentContainer.addView(adButton);

        }


        // A second scale-9 frame using the LED hole art. The graph pager is inset by the frame's
        // insets, and the frame is then brought to the front, so its border overlaps the edges of
        // the graphs.
        Bitmap graphHole = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.led_screen_hole_ninepatch)).getBitmap();
        graphFrame = new SPScale9ImageView(this);
        graphFrame.setId(4);
        graphFrame.setBitmap(graphHole);
        RelativeLayout.LayoutParams graphFrameLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        graphFrameLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        graphFrameLayout.addRule(RelativeLayout.ABOVE, resetButton.getId());
        graphFrameLayout.setMargins(marginHB, headerHeight + marginMV, marginHB, 0);
        graphFrame.setLayoutParams(graphFrameLayout);
        contentContainer.addView(graphFrame);


        // The pager reports page changes to this activity, which keeps the radio indicators and
        // the graph name in step.
        graphAdapter = new GraphPagerAdapter(this);
        graphPager = new ViewPager(this);
        graphPager.setAdapter(graphAdapter);
        graphPager.addOnPageChangeListener(this);
        RelativeLayout.LayoutParams pagerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        pagerLayout.addRule(RelativeLayout.ALIGN_LEFT, graphFrame.getId());
        pagerLayout.addRule(RelativeLayout.ALIGN_TOP, graphFrame.getId());
        pagerLayout.addRule(RelativeLayout.ALIGN_RIGHT, graphFrame.getId());
        pagerLayout.addRule(RelativeLayout.ALIGN_BOTTOM, graphFrame.getId());
        pagerLayout.setMargins(insets[0], insets[1], insets[2], insets[3]);
        graphPager.setLayoutParams(pagerLayout);
        contentContainer.addView(graphPager);


        graphFrame.bringToFront();


        float graphLabelFontSize = getResources().getDimension(R.dimen.DECIBEL_GRAPH_NAME_FONT_SIZE);
        Typeface graphLabelTypeface = Typeface.createFromAsset(getAssets(), "fonts/Eurostile LT Demi.ttf");
        // Starts with page 0's title. The audio callback compares this text with WAVE, so the page
        // titles decide which page receives raw samples.
        graphNameLabel = new TextView(this);
        graphNameLabel.setId(16);
        graphNameLabel.setPaintFlags(graphNameLabel.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        graphNameLabel.setTextColor(ContextCompat.getColor(this, R.color.DECIBEL_GRAPH_NAME_COLOR));
        graphNameLabel.setTypeface(graphLabelTypeface);
        graphNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, graphLabelFontSize);
        graphNameLabel.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        graphNameLabel.setText(graphAdapter.getPageTitle(0));
        contentContainer.addView(graphNameLabel);
        RelativeLayout.LayoutParams graphNameLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        graphNameLayout.addRule(RelativeLayout.ALIGN_TOP, graphFrame.getId());
        graphNameLayout.addRule(RelativeLayout.ALIGN_RIGHT, graphFrame.getId());
        graphNameLayout.topMargin = (int) getResources().getDimension(R.dimen.DECIBEL_GRAPH_NAME_TOP_MARGIN);
        graphNameLayout.rightMargin = (int) getResources().getDimension(R.dimen.DECIBEL_GRAPH_NAME_RIGHT_MARGIN);
        graphNameLabel.setLayoutParams(graphNameLayout);


        // Adds one radio button per page, with ids 1000 + i. onCheckedChanged turns a checked id
        // back into a page with indexOfChild, and onPageSelected goes the other way with
        // getChildAt, so the buttons must stay in page order.
        graphIndicators = new RadioGroup(this);
        graphIndicators.setOnCheckedChangeListener(this);
        graphIndicators.setOrientation(RadioGroup.HORIZONTAL);
        RelativeLayout.LayoutParams indicatorLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        indicatorLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        indicatorLayout.addRule(RelativeLayout.ALIGN_TOP, graphFrame.getId());
        indicatorLayout.topMargin = (int) getResources().getDimension(R.dimen.DECIBEL_GRAPH_INDICATOR_TOP_MARGIN);
        graphIndicators.setLayoutParams(indicatorLayout);
        contentContainer.addView(graphIndicators);

        for (int i = 0; i < graphPager.getAdapter().getCount(); i++) {
            RadioButton indicator = new RadioButton(this);
            CommonUtils.applyRadioButtonStyle(this, indicator);
            indicator.setId(i + 1000);
            RelativeLayout.LayoutParams indicatorRadioLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Every indicator except the last gets a right margin, so the group ends without a
            // trailing gap.
            if (i != graphPager.getAdapter().getCount() - 1) {
                indicatorRadioLayout.rightMargin = (int) getResources().getDimension(R.dimen.DECIBEL_GRAPH_INDICATOR_RIGHT_MARGIN);
            }
            indicator.setLayoutParams(indicatorRadioLayout);
            graphIndicators.addView(indicator);
            if (i == 0)
                indicator.setChecked(true);
        }

        Bitmap frequencyBackground = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.decibel_slider_filter_bkg)).getBitmap();

        ImageView freqFilterBackground = new ImageView(this);
        freqFilterBackground.setId(108);
        freqFilterBackground.setImageBitmap(frequencyBackground);
        RelativeLayout.LayoutParams frequencyLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        frequencyLayout.addRule(RelativeLayout.ALIGN_RIGHT, gaugeContainer.getId());
        frequencyLayout.addRule(RelativeLayout.ALIGN_TOP, resetButton.getId());
        frequencyLayout.addRule(RelativeLayout.ALIGN_BOTTOM, resetButton.getId());
        freqFilterBackground.setLayoutParams(frequencyLayout);
        contentContainer.addView(freqFilterBackground);


        int filterTextSize = (int) getResources().getDimension(R.dimen.DECIBEL_FILTER_LABEL_FONT_SIZE);
        int filterTextColor = ContextCompat.getColor(this, R.color.LED_BLUE);
        // Thumb positions 0 to 4 stand for the filters in slider order 468, A, B, C, Z.
        // filterIndexToSetting and settingToFilterIndex convert between positions and weighting
        // numbers.
        filterSeekBar = new SeekBar(this);
        BitmapDrawable filterDrawable = CommonUtils.drawTextOnImage(this, R.drawable.decibel_slider_filter_handle,
                "Z", filterTextSize, filterTextColor);
        filterSeekBar.setThumb(filterDrawable);
        filterSeekBar.setMax(4);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            filterSeekBar.setSplitTrack(false);
        }

        // The progress drawable is transparent and the track is not split, so only the thumb,
        // which carries the filter name, shows over the background image.
        ColorDrawable trans = new ColorDrawable(Color.TRANSPARENT);
        filterSeekBar.setProgressDrawable(trans);
        filterSeekBar.setOnSeekBarChangeListener(this);
        // The initial thumb is setting 1 (A) when appReady or coreReady is set and 0 (Z)
        // otherwise. loadPreferences later replaces it with the stored filter.
        updateFilterSlider(MainApplication.appReady||MainApplication.coreReady ? 1 : 0);
        RelativeLayout.LayoutParams controlLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        controlLayout.addRule(RelativeLayout.ALIGN_LEFT, freqFilterBackground.getId());
        controlLayout.addRule(RelativeLayout.ALIGN_TOP, freqFilterBackground.getId());
        controlLayout.addRule(RelativeLayout.ALIGN_RIGHT, freqFilterBackground.getId());
        controlLayout.addRule(RelativeLayout.ALIGN_BOTTOM, freqFilterBackground.getId());
        filterSeekBar.setLayoutParams(controlLayout);
        contentContainer.addView(filterSeekBar);


        // Built only when neither flag is set. Inside this block adsReady is false, so the
        // visibility expression below always yields VISIBLE.
        if (!MainApplication.appReady && !MainApplication.adsReady) {
            upgradeButton = new SPImageButton(this);
            upgradeButton.setId(100);
            Bitmap upgradeBKImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.button_rect_rounded_red_dark)).getBitmap();
            upgradeButton.setBackgroundBitmap(upgradeBKImage);
            upgradeButton.setIconBitmapId(R.drawable.icon_upgrade);
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUpgradeDialog();
                }
            });
            RelativeLayout.LayoutParams removeAdLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            removeAdLayout.addRule(RelativeLayout.ALIGN_TOP, resetButton.getId());
            removeAdLayout.addRule(RelativeLayout.ALIGN_BOTTOM, resetButton.getId());
            removeAdLayout.addRule(RelativeLayout.LEFT_OF, freqFilterBackground.getId());
            removeAdLayout.rightMargin = marginHB;
            upgradeButton.setLayoutParams(removeAdLayout);
            upgradeButton.setVisibility(MainApplication.adsReady ? View.GONE : View.VISIBLE);
            contentContainer.addView(upgradeButton);
        }

        // Uses the mirrored image of the insta button's art. A negative right margin of a quarter
        // of its height makes it overlap the start-stop button from the left.
        reportButton = new SPImageButton(this);
        reportButton.setId(110);
        Bitmap reportButtonImage = ImageUtility.mirror(((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.decibel_button_below_start_stop)).getBitmap());
        reportButton.setBackgroundBitmap(reportButtonImage);
        reportButton.setIconBitmapId(R.drawable.decibel_icon_report);
        reportButton.setOnClickListener(this);
        RelativeLayout.LayoutParams reportLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        reportLayout.addRule(RelativeLayout.LEFT_OF, startStopButton.getId());
        reportLayout.addRule(RelativeLayout.ALIGN_TOP, startStopButton.getId());
        reportLayout.addRule(RelativeLayout.ALIGN_BOTTOM, startStopButton.getId());
        reportLayout.rightMargin = - reportButtonImage.getHeight() / 4;
        reportButton.setLayoutParams(reportLayout);
        contentContainer.addView(reportButton);

        // Mirrors the report button on the right side, overlapping start-stop by a quarter of its
        // image height. Its id 111 opens InstaDecibelActivity.
        instaButton = new SPImageButton(this);
        instaButton.setId(111);
        Bitmap instaButtonImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.decibel_button_below_start_stop)).getBitmap();
        instaButton.setBackgroundBitmap(instaButtonImage);
        instaButton.setIconBitmapId(R.drawable.decibel_icon_instadecibel);
        instaButton.setOnClickListener(this);
        RelativeLayout.LayoutParams instaButtonLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        instaButtonLayout.addRule(RelativeLayout.RIGHT_OF, startStopButton.getId());
        instaButtonLayout.addRule(RelativeLayout.ALIGN_TOP, startStopButton.getId());
        instaButtonLayout.addRule(RelativeLayout.ALIGN_BOTTOM, startStopButton.getId());
        instaButtonLayout.leftMargin = - instaButtonImage.getHeight() / 4;
        instaButton.setLayoutParams(instaButtonLayout);
        contentContainer.addView(instaButton);


        // Bar that shows the current level. It has a fixed height and is aligned to the main
        // panel's top plus the bar spacing.
        scaleChart = new BarChartView(this);
        scaleChart.setId(12);
        int scaleBarHeight = (int) getResources().getDimension(R.dimen.DECIBEL_SCALE_CHART_HEIGHT);
        RelativeLayout.LayoutParams miniMeterLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                scaleBarHeight);
        miniMeterLayout.addRule(RelativeLayout.ALIGN_TOP, mainVolumeContainer.getId());
        miniMeterLayout.topMargin = (int) getResources().getDimension(R.dimen.DECIBEL_SCALE_CHART_BAR_SPACING);
        scaleChart.setLayoutParams(miniMeterLayout);
        contentContainer.addView(scaleChart);

        // Raised after the report and insta buttons were added, so their overlapping edges are
        // drawn beneath it.
        startStopButton.bringToFront();



        // Grip image centered at the bottom and pushed down by a quarter of its height.
        // saveHistoryEntry uses its width as the target size for the shrinking screenshot.
        Bitmap handleBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.decibel_handle)).getBitmap();
        handleImage = new ImageView(this);
        handleImage.setScaleType(ImageView.ScaleType.CENTER);
        handleImage.setImageBitmap(handleBitmap);
        RelativeLayout.LayoutParams handleLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        handleLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        handleLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        handleLayout.bottomMargin = - handleBitmap.getHeight() / 4;
        handleImage.setLayoutParams(handleLayout);
        contentContainer.addView(handleImage);

        // The displays show zero until the first onLevel arrives.
        mainDigits.setNumber(0.0);
        leftDigits.setNumber(0.0);
        rightDigits.setNumber(0.0);
    }


    /**
     * Portrait layout: puts the reset row back above the gauge and shows the gauge, the LED screen
     * and the start-stop, report and insta buttons. The params are rebuilt from scratch, so their
     * margins must match the ones set in setupViews.
     */
    void showControls() {
        int marginHB = (int) getResources().getDimension(R.dimen.HORZ_MARGIN_BTW_BUTTONS);

        RelativeLayout.LayoutParams resetLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        resetLayout.addRule(RelativeLayout.ALIGN_LEFT, gaugeContainer.getId());
        resetLayout.addRule(RelativeLayout.ABOVE, gaugeContainer.getId());
        resetLayout.topMargin = marginHB / 2;
        resetLayout.bottomMargin = marginHB / 2;
        resetLayout.rightMargin = marginHB;
        resetButton.setLayoutParams(resetLayout);

        gaugeContainer.setVisibility(View.VISIBLE);
        ledContainer.setVisibility(View.VISIBLE);
        startStopButton.setVisibility(View.VISIBLE);
        reportButton.setVisibility(View.VISIBLE);
        instaButton.setVisibility(View.VISIBLE);

    }


    /**
     * Landscape layout: the reset row moves to the bottom edge, and the gauge, LED screen and
     * round buttons become INVISIBLE. INVISIBLE, unlike GONE, keeps their layout boxes, so rules
     * such as ALIGN_LEFT of gaugeContainer still resolve.
     */
    void hideControls() {
        int marginHB = (int) getResources().getDimension(R.dimen.HORZ_MARGIN_BTW_BUTTONS);
        int marginMV = (int) getResources().getDimension(R.dimen.STOPWATCH_VERT_MARGIN_BTW_DOTLEDSCREEN_AND_HEADER);

        RelativeLayout.LayoutParams resetLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        resetLayout.addRule(RelativeLayout.ALIGN_LEFT, gaugeContainer.getId());
        resetLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        resetLayout.topMargin = marginHB / 2;
        resetLayout.bottomMargin = marginMV;
        resetLayout.rightMargin = marginHB;
        resetButton.setLayoutParams(resetLayout);

        gaugeContainer.setVisibility(View.INVISIBLE);
        gaugeContainer.invalidate();
        ledContainer.setVisibility(View.INVISIBLE);
        startStopButton.setVisibility(View.INVISIBLE);
        reportButton.setVisibility(View.INVISIBLE);
        instaButton.setVisibility(View.INVISIBLE);
    }


    /**
     * Chooses the action from the recorder's own running state. The button image is changed only
     * through startRecording and stopRecording.
     */
    void toggleRecording() {
        if (!micRecorder.isRunning()) {
            startRecording();
        } else {
            stopRecording();
        }
    }


    /**
     * Starting goes through checkRecordPermission, so capture may begin later, from
     * onRequestPermissionsResult. The stop image appears as soon as a start is attempted.
     */
    void startRecording() {
        checkRecordPermission();
        Bitmap newStartStopImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.decibel_button_stop)).getBitmap();
        startStopButton.setBackgroundBitmap(newStartStopImage);
    }


    /**
     * Stops capture and shows the start image. onPause and onBackPressed also call this method.
     */
    void stopRecording() {
        micRecorder.stop();
        Bitmap newStartStopImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.decibel_button_start)).getBitmap();
        startStopButton.setBackgroundBitmap(newStartStopImage);
    }


    /**
     * On yes, resets only the meter's maximum and zeroes the right digits at once. In dose mode,
     * the next onLevel puts the dose level back on those digits.
     */
    void confirmResetMax() {
        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getResources().getString(R.string.IDS_RESET_MAX_VALUE_ASKING) + "\n\n" + getResources().getString(R.string.IDS_DO_YOU_WANT_TO_CONTINUE))
                .setPositiveButton(getResources().getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                meter.resetMaxLevel();
                                rightDigits.setNumber(0.0);
                            }
                        })
                .setNegativeButton(getResources().getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }


    /**
     * Fills the summary dialog from several sources. Duration, min, max and peak come straight
     * from the meter, the average from the leqLevel stored by onLevel, and the dose figures from
     * the dosimeter. Weighting, response time and calibration come from stored preferences, where
     * a response setting of 1 reads as fast and any other value as slow. Numbers are printed with
     * one decimal in the default locale.
     */
    void sendSummaryReport() {
        SummaryReportDialog dialog = SummaryReportDialog.newInstance();
        dialog.setDuration(CommonUtils.formatDuration(meter.getElapsedTime()));
        dialog.setFrequencyWeighting(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z"));
        String speed = PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_DECIBEL_RESPONSE_TIME_KEY2", "1");
        String slow = getResources().getString(R.string.IDS_SLOW);
        dialog.setResponseTime(speed.equals("1") ? getResources().getString(R.string.IDS_FAST) : slow);
        dialog.setCalibration(PreferenceManager.getDefaultSharedPreferences(this).getString(
                "SETTINGS_DECIBEL_CALIBRATION_VALUE_KEY2", "0"));
        dialog.setAvg(String.format(Locale.getDefault(), "%.1f", leqLevel));
        dialog.setMin(String.format(Locale.getDefault(), "%.1f", meter.minLevel));
        dialog.setMax(String.format(Locale.getDefault(), "%.1f", meter.maxLevel));
        dialog.setPeak(String.format(Locale.getDefault(), "%.1f", meter.peakLevel));
        dialog.setDose(String.format(Locale.getDefault(), "%.1f", dosimeter.getProjectedDose()));
        dialog.setTwa(String.format(Locale.getDefault(), "%.1f", dosimeter.getDoseLevel()));
        dialog.show(getFragmentManager(), "SummaryReportDialogFragment");
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "summary report");
        bundle.putString("content_type", "button");
        MainApplication.analytics.logEvent("select_content", bundle);
    }


    /**
     * Records the first time that the InstaDecibel notice was shown, then opens
     * InstaDecibelActivity on every call.
     */
    void openInstaDecibel() {
        boolean isShownInstaNewNotice = PreferenceManager.getDefaultSharedPreferences(DecibelActivity.this).
                getBoolean("SETTINGS_DECIBEL_IS_SHOWN_INSTA_NEW_NOTICE_KEY", false);
        if (!isShownInstaNewNotice) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(DecibelActivity.this).edit();
            editor.putBoolean("SETTINGS_DECIBEL_IS_SHOWN_INSTA_NEW_NOTICE_KEY", true);
            editor.apply();
        }
        Intent intent = new Intent(DecibelActivity.this, InstaDecibelActivity.class);
        startActivity(intent);
    }


    /**
     * Zeroes the stored minimum and maximum, then restarts the meter, the dosimeter and the
     * histogram. The displays refresh with the next onLevel.
     */
    void resetAll() {
        minLevel = maxLevel = 0;
        meter.reset();
        dosimeter.reset();
        graphAdapter.histogramView.reset();
        updateModeLabels();
    }


    void confirmResetAll() {
        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(DecibelActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else dialog = new AlertDialog.Builder(DecibelActivity.this);
        dialog.setMessage(getResources().getString(R.string.IDS_RESET_ALL_ASKING) + "\n\n" + getResources().getString(R.string.IDS_DO_YOU_WANT_TO_CONTINUE))
                .setPositiveButton(getResources().getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetAll();
                            }
                        })
                .setNegativeButton(getResources().getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }


    /**
     * The dialog receives the elapsed time and reports back through SaveLogDialog.Listener.
     * onSaveRequested saves the full run, and onSaveWithDuration saves at most 180 seconds.
     */
    void showSaveLogDialog() {
        SaveLogDialog dialog = SaveLogDialog.create(meter.getElapsedTime());
        dialog.show(getFragmentManager(), "SaveLogDialogFragment");
    }

    /**
     * Lets the user trim the reading by -20 to +20 dB. The seek bar spans 0 to 41, and
     * CommonUtils.mapRange converts between that range and the dB range. The stored value is
     * rounded to a position on the way in, and a position is cast to int on the way out. The text
     * updates while dragging, but the preference and the meter change only when the touch ends.
     */
    void showCalibrationDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.drawable.icon_calibrate);
        dialog.setTitle(getResources().getString(R.string.IDS_CALIBRATION));

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_decibel_calibration, null);
        dialog.setView(dialogView);
        dialog.setPositiveButton(getResources().getString(R.string.IDS_DONE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dialog.create();
        dialog.show();

        // message and device info
        TextView msgView = (TextView) dialogView.findViewById(R.id.calibrationMessageTextId);
        msgView.setText(getResources().getString(R.string.IDS_TRIMMING_DESC));
        TextView deviceInfoView = (TextView) dialogView.findViewById(R.id.calibrationDeviceInfoTextId);
        deviceInfoView.setText(getResources().getString(R.string.IDS_DEVICE_INFO) + ": " + Build.MANUFACTURER + " " + Build.MODEL);
        String calibrationFieldText = getResources().getString(R.string.IDS_CALIBRATION);
        // The stored value is a whole-number string written with %d, so parseInt accepts it.
        int calibrationValue = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(DecibelActivity.this)
                .getString("SETTINGS_DECIBEL_CALIBRATION_VALUE_KEY2", "0"));
        TextView valueView = (TextView) dialogView.findViewById(R.id.calibrationValueTextId);
        valueView.setText(calibrationFieldText + ": " + calibrationValue + " (dB)");
        SeekBar calibrationSeekBar = (SeekBar) dialogView.findViewById(R.id.calibrationSeekBarId);
        calibrationSeekBar.setKeyProgressIncrement(1);
        calibrationSeekBar.setMax(41);
        double value = CommonUtils.mapRange(calibrationValue, -20.0, 20.0, 0.0, calibrationSeekBar.getMax());
        calibrationSeekBar.setProgress((int) Math.round(value));

        calibrationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int calibrationValue = (int) CommonUtils.mapRange(i, 0.0, seekBar.getMax(), -20.0, 20.0);
                // Finds the value text through the seek bar's parent, so the dialog layout must
                // keep the value text inside that same parent group.
                ViewGroup dialogView = (ViewGroup) seekBar.getParent();
                TextView valueView = (TextView) dialogView.findViewById(R.id.calibrationValueTextId);
                String calibrationFieldText = getResources().getString(R.string.IDS_CALIBRATION);
                valueView.setText(calibrationFieldText + ": " + calibrationValue + " (dB)");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int calibrationValue = (int) CommonUtils.mapRange(seekBar.getProgress(), 0.0, seekBar.getMax(), -20.0, 20.0);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(DecibelActivity.this).edit();
                editor.putString("SETTINGS_DECIBEL_CALIBRATION_VALUE_KEY2", String.format("%d", calibrationValue));
                editor.apply();
                meter.setCalibration(calibrationValue);
            }
        });
    }

    void onAdClicked() {
        showStartupInterstitial();
    }

    /**
     * Pushes all stored settings into the meter and dosimeter and redraws the filter controls.
     * onResume calls it again, so changes made on the settings screen take effect on return. The
     * defaults are calibration 0, mic offset 0, response 1, filter Z, standard 0, threshold 80 and
     * doubling rate 3.
     */
    void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int calibration = Integer.parseInt(prefs.getString(
                "SETTINGS_DECIBEL_CALIBRATION_VALUE_KEY2", "0"));
        meter.setCalibration(calibration);

        float micSensitivity = prefs.getFloat("SETTINGS_DECIBEL_MIC_SENSITIVITY_VALUE_KEY", 0.0f);
        meter.setReferenceOffset(micSensitivity);

        String speed = prefs.getString("SETTINGS_DECIBEL_RESPONSE_TIME_KEY2", "1");
        // A response setting of 1 means a 0.2 s update interval, and any other value gives 0.5 s.
        float interval = speed.equals("1") ? 0.2f : 0.5f;
        meter.setInterval(interval);

        String freqFilter = PreferenceManager.getDefaultSharedPreferences(this).
                getString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", "Z");
        // Uses the same mapping as parseFilterIndex, except that 468 must match exactly here. The
        // resulting number serves as the meter weighting and as the setting passed to the slider
        // and the caption.
        int index = 0;
        if (freqFilter.equals("468")) {
            index = 4;
        } else if (freqFilter.equals("A")) {
            index = 1;
        } else if (freqFilter.equals("B")) {
            index = 2;
        } else if (freqFilter.equals("C")) {
            index = 3;
        }
        meter.setWeighting(index);
        int standard = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("SETTINGS_DOSIMETER_STANDARD_KEY", "0"));
        dosimeter.setStandard(standard);
        int limit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("SETTINGS_DOSIMETER_THRESHOLD_KEY", "80"));
        dosimeter.setThreshold(limit);
        int rate = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("SETTINGS_DOSIMETER_DOUBLING_RATE_KEY", "3"));
        dosimeter.setDoublingRate(rate);
        updateFilterSlider(index);
        updateFilterLabel(index);
    }


    /**
     * Formats the meter's elapsed seconds through CommonUtils.formatDuration. It runs on every
     * onLevel.
     */
    void updateDurationLabel() {
        float elapsedTime = meter.getElapsedTime();
        String durationText = CommonUtils.formatDuration(elapsedTime);
        durationLabel.setText(durationText);
    }


    /**
     * The captions follow doseMode: DOSE and TWA over the dosimeter values, otherwise AVG and MAX,
     * matching what updateDigits displays.
     */
    void updateModeLabels() {
        if (doseMode) {
            modeLabel.setText("DOSE");
            modeValueLabel.setText("TWA");
        } else {
            modeLabel.setText("AVG");
            modeValueLabel.setText("MAX");
        }
    }

    /**
     * Shows the upgrade notice for the history duration limit, with the same upgrade and cancel
     * choices as the count-limit notice in saveHistoryEntry.
     */
    @Override
    public void showHistoryDurationLimit() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(DecibelActivity.this,
                    android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(DecibelActivity.this);

        }
        builder.setTitle(getResources().getString(R.string.IDS_UPGRADE_NOTICE))
                .setMessage(getResources().getString(R.string.IDS_SAVE_HISTORY_DURATION_LIMIT_DESC))
                .setPositiveButton(getResources().getString(R.string.IDS_UPGRADE),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showUpgradeDialog();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.IDS_CANCEL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    /**
     * Renders a saved level series as a width x height bitmap for sharing. It draws a white
     * background, a border, a horizontal grid every 20 dB from 0 to 120, vertical time markers and
     * the level line. An empty list returns right after the grid. That early return is required,
     * because the level line reads points.get(count - 1).
     */
    Bitmap drawHistoryGraph(int width, int height, ArrayList<DataPoint> points) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(this, R.color.gray));

        TextPaint textPaint = new TextPaint();
        textPaint.setSubpixelText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimension(R.dimen.DECIBEL_GRAPH_INDEX_FONT_SIZE));
        textPaint.setColor(ContextCompat.getColor(this, R.color.light_gray));


        Rect bounds = new Rect();
        textPaint.getTextBounds("0", 0, 1, bounds);

        // One dB spans height / 120 pixels, so 0 dB is the bottom edge and 120 dB the top. At the
        // 512 px share height, that is about 4.27 px per dB.
        float verticalScale = height / 120.0f;

        int dbSteps = 20;
        int count = points.size();

        paint.setColor(ContextCompat.getColor(this, R.color.light_gray));
        paint.setStrokeWidth(4);
        Rect border = new Rect(0, 0, width, height);
        canvas.drawRect(border, paint);

        paint.setStrokeWidth(1);
        // Draws grid lines at 0, 20, ..., 120 dB, seven in all. Each is labeled 10 px from the
        // left and one text height plus 5 px below the line.
        for (int locationY = 0; locationY <= 120; locationY += dbSteps) {
            int y = (int) (height - locationY * verticalScale);
            canvas.drawLine(0, y, width, y, paint);
            canvas.drawText(String.format(Locale.getDefault(), "%d", locationY), 10,
                    y + bounds.height() + 5, textPaint);
        }

        if (count == 0)
            return bitmap;


        // The marker spacing depends on the total recorded seconds: 600 s for over an hour, 60 s
        // from 15 minutes, 30 s from 5 minutes, 10 s from 1 minute, and 5 s otherwise. For
        // example, 400 s of data gives a marker every 30 s.
        float total = 0;
        float interval = 5;
        for (int j = 0; j < count; j++) {
            total += points.get(j).getDuration();
        }
        if (total > 3600) { //10min gap
            interval = 10 * 60;
        } else if (total >= 15 * 60) { //1min gap
            interval = 1 * 60;
        } else if (total >= 5 * 60) { //30sec gap
            interval = 30;
        } else if (total >= 60) { //10sec gap
            interval = 10;
        }

        float time = 0;
        float location = 0;
        float elapsed = 0;

        // Point durations are summed until they reach the interval. The marker then moves right by
        // that time's share of the width, and its label shows the running elapsed time. With 0.2 s
        // points over 400 s at width 2048, each 30 s step moves about 30 / 400 x 2048 = 153.6 px.
        // A remainder at the end shorter than the interval gets no marker.
        for (int j = 0; j < count; j++) {
            time += points.get(j).getDuration();
            if (time >= interval) {
                location += (time / total) * width;
                elapsed += time;
                canvas.drawLine(location, 0, location, height, paint);
                String text = CommonUtils.formatDuration(elapsed);
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                canvas.drawText(text, location + 2, height - 5, textPaint);
                time = 0;

            }
        }

        paint.setStrokeWidth(3);
        paint.setColor(ContextCompat.getColor(this, R.color.dark_gray));
        // The line runs leftward from the right edge, newest point first, stepping width / count
        // per point, so the oldest point lands at x = 0. For example, 4 points at width 2048 give
        // x = 1536, 1024, 512, 0. The first segment starts and ends at the newest point's height,
        // so it is flat.
        float deltaX = width / (float) count;

        float lastX = width;
        float lastY = height - (points.get(count - 1)).getLevel() * verticalScale;

        for (int i = 0; i < count; i++) {
            float currentX = lastX - deltaX;
            float currentY = height - (points.get(count - i - 1)).getLevel() * verticalScale;
            canvas.drawLine(lastX, lastY, currentX, currentY, paint);
            lastX = currentX;
            lastY = currentY;
        }
        return bitmap;
    }

    /**
     * Maps 0 to 150 dB onto -75 to +75 degrees around the needle's bottom center, so 90 dB gives
     * +15 degrees and 30 dB gives -45. Levels outside that range leave the needle where it is.
     * Each call starts a new 200 ms animation from the current rotation.
     */
    void rotateNeedle(double levelDecibel) {
        if (levelDecibel < 0) {
            return;
        } else if (levelDecibel > 150) {
            return;
        }
        double angle = levelDecibel - 75; // -75 ~ +75
        needleImage.setPivotX(needleImage.getWidth() / 2);
        needleImage.setPivotY(needleImage.getHeight());
        ObjectAnimator animation = ObjectAnimator.ofFloat(needleImage, "rotation", (float) angle);
        animation.setDuration(200);
        animation.start();
    }


    /**
     * In dose mode the side displays show the dosimeter's projected dose and dose level. Otherwise
     * they show the Leq and max values passed in.
     */
    void updateDigits(double level, double leq, double max) {
        mainDigits.setNumber(level);
        if (doseMode) {
            leftDigits.setNumber(dosimeter.getProjectedDose());
            rightDigits.setNumber(dosimeter.getDoseLevel());
        } else {
            leftDigits.setNumber(leq);
            rightDigits.setNumber(max);
        }
    }

    /**
     * Picks one of the 18 names by upper bound: 85 dB is under 88 and gives index 8, and exactly
     * 120 gives index 16. A NaN fails every comparison and lands on index 17.
     */
    void updateLevelName(double level) {
        int index = 0;
        if (level < 20.0) index = 0;
        else if (level < 30.0) index = 1;
        else if (level < 40.0) index = 2;
        else if (level < 50.0) index = 3;
        else if (level < 60.0) index = 4;
        else if (level < 70.0) index = 5;
        else if (level < 75) index = 6;
        else if (level < 80) index = 7;
        else if (level < 88) index = 8;
        else if (level < 90) index = 9;
        else if (level < 94) index = 10;
        else if (level < 100) index = 11;
        else if (level < 107) index = 12;
        else if (level < 115) index = 13;
        else if (level < 117) index = 14;
        else if (level < 120) index = 15;
        else if (level < 130) index = 16;
        else index = 17;
        levelLabel.setText(levelNames.get(index));
    }

    /**
     * Receives each meter update. The values are stored first for saving and reporting. The
     * dosimeter then accumulates this level over interval seconds before updateDigits reads it,
     * and every display is refreshed with the same sample.
     */
    @Override
    public void onLevel(float interval, double level, double min, double max, double leq, double peak) {
        leqLevel = (float) leq;
        minLevel = (float) min;
        maxLevel = (float) max;
        peakLevel = (float) peak;
        dosimeter.accumulate((float) level, interval);
        updateLevelName(level);
        updateDurationLabel();
        rotateNeedle(level);
        updateDigits(level, leq, max);
        graphAdapter.histogramView.addSample(interval, level, min, max);
        scaleChart.setValue(level);
        gaugeView.setLevels(level, min, max);
    }

    /**
     * Keeps the indicator and the graph title in step with a swipe. Checking the button calls
     * onCheckedChanged, which asks the pager for the page it is already on.
     */
    @Override
    public void onPageSelected(int i) {
        int id = graphIndicators.getChildAt(i).getId();
        graphIndicators.check(id);
        graphNameLabel.setText(graphAdapter.getPageTitle(i));
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Registers the same callback object for activity lifecycle events at the application level
     * and for component callbacks on this activity.
     */
    void registerCallbacks(AppLifecycleCallbacks callback) {
        MainApplication.getInstance().registerActivityLifecycleCallbacks(callback);
        registerComponentCallbacks(callback);
    }

    /**
     * Every spectrum result goes to both the FFT page and the bar page, whether or not they are
     * showing.
     */
    @Override
    public void onSpectrum(double[] frequencies, double[] levels, double[] peakHold, double peakFreq, double peakIndex) {
        graphAdapter.fftView.setData(frequencies, levels, peakHold, peakFreq, peakIndex);
        graphAdapter.barView.setSpectrum(frequencies, levels, peakHold, peakFreq, peakIndex);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    int parseFilterIndex(String freqFilter) {
        if (freqFilter.contains("468")) {
            return 4;
        } else if (freqFilter.equals("A")) {
            return 1;
        } else if (freqFilter.equals("B")) {
            return 2;
        } else if (freqFilter.equals("C")) {
            return 3;
        } else return 0;
    }

    /**
     * Removes the row by adapter position and rewrites the file right away, so the deletion
     * survives a restart.
     */
    void deleteHistoryEntry(int position) {
        historyAdapter.removeItem(position);
        saveHistory();
    }

    @Override
    public void onSaveRequested(String note) {
        saveHistoryEntry(note, false);
    }

    /**
     * Opens the stored level series of the swiped row in a full-screen dialog.
     */
    void showHistoryFullscreen(int position) {

        HistoryEntry logFile = historyAdapter.getItem(position);
        HistoryLogDialogFragment dialog = HistoryLogDialogFragment.create();
        dialog.setData(logFile.getLevels());

        dialog.show(getFragmentManager(), "HistoryLogFullscreenDialogFragment");
    }

    @Override
    public void onSaveWithDuration(String note) {
        saveHistoryEntry(note, true);
    }

    /**
     * Handles the swipe's CSV export action by handing the entry to meter.sendReport, with this
     * activity as the context.
     */
    void openHistoryEntry(int position) {
        HistoryEntry entry = historyAdapter.getItem(position);
        meter.sendReport(this, entry);
    }

    /**
     * Draws the entry as a 2048 x 512 graph. With storage permission, it inserts the image into
     * the media store and offers it through a share chooser. insertImage returns null when it
     * cannot store the image, and that path ends with a toast. Without the permission, it only
     * asks for it.
     */
    void shareHistoryGraph(int position) {
        HistoryEntry entry = historyAdapter.getItem(position);
        Bitmap image = drawHistoryGraph(2048, 512, entry.getLevels());
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), image, "Graph Image", null);
            if (path == null) {
                Toast.makeText(this, "The image could not be saved!", Toast.LENGTH_SHORT).show();
                return;
            }
            Uri bmpUri = Uri.parse(path);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Converts a slider position to a setting: 0 gives 4 (468), 1 to 3 stay the same, and 4 or any
     * other value gives 0 (Z). settingToFilterIndex is its inverse over 0 to 4.
     */
    int filterIndexToSetting(int index) {
        if (index == 0) {
            return 4;
        } else if (index == 1) {
            return 1;
        } else if (index == 2) {
            return 2;
        } else if (index == 3) {
            return 3;
        } else {
            return 0;
        }
    }

    int settingToFilterIndex(int setting) {
        if (setting == 4) {
            return 0;
        } else if (setting == 1) {
            return 1;
        } else if (setting == 2) {
            return 2;
        } else if (setting == 3) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Names each setting. Any number other than 1 to 4 reads as Z, the same as the default stored
     * filter.
     */
    public String filterName(int setting) {
        if (setting == 4) {
            return "468";
        } else if (setting == 1) {
            return "A";
        } else if (setting == 2) {
            return "B";
        } else if (setting == 3) {
            return "C";
        } else {
            return "Z";
        }
    }

    /**
     * Produces captions such as dB(A) or dB(468).
     */
    void updateFilterLabel(int setting) {
        filterLabel.setText("dB(" + filterName(setting) + ")");
    }

    /**
     * Redraws the thumb with the filter's name and moves it to the matching position. The
     * three-character 468 name is drawn at half the font size.
     */
    void updateFilterSlider(int setting) {
        int filterTextSize = (int) getResources().getDimension(R.dimen.DECIBEL_FILTER_LABEL_FONT_SIZE);
        int filterTextColor = ContextCompat.getColor(this, R.color.LED_BLUE);
        if (setting == 4) {
            filterTextSize = filterTextSize / 2;
        }
        BitmapDrawable filterDrawable = CommonUtils.drawTextOnImage(this, R.drawable.decibel_slider_filter_handle,
                filterName(setting), filterTextSize, filterTextColor);
        filterSeekBar.setThumb(filterDrawable);
        filterSeekBar.setProgress(settingToFilterIndex(setting));
    }

    /**
     * Stops capture before the activity leaves.
     */
    @Override
    public void onBackPressed() {
        stopRecording();
        super.onBackPressed();
    }


    /**
     * Turns a tapped indicator into its page by child index and scrolls there with animation.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        RadioButton button = (RadioButton) radioGroup.findViewById(i);
        int page = radioGroup.indexOfChild(button);
        graphPager.setCurrentItem(page, true);
    }

    /**
     * Routes clicks by the numeric ids set in setupViews. Ids 8 and 11 (right caption and digits)
     * reset the maximum, and 7 and 10 (left caption and digits) toggle dose mode. Unknown ids are
     * only logged.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case 110: //summary report
                sendSummaryReport();
                break;
            case 111: //insta decibel
                openInstaDecibel();
                break;
            case 104: //reset
                confirmResetAll();
                break;
            case 105: //save
                showSaveLogDialog();
                break;
            case 106: //calibration
                showCalibrationDialog();
                break;
            case 107:
                onAdClicked();
                break;
            case 3: //start / stop
                toggleRecording();
                break;
            case 11:
            case 8:
                confirmResetMax();
                break;
            case 7:
            case 10:
                doseMode = !doseMode;
                updateModeLabels();
                break;

            case 100: //upgrade app
                showUpgradeDialog();
                break;
            case 101:
                closeActivity();
                break;
            case 102: //settings
                openSettings();
                break;
            case 103: //share
                sendInvitation();
                break;
            default:
                Log.i(logTag, "Unknown action id :(");
        }
    }


    /**
     * Refreshes the stored screen size, which saveHistoryEntry uses for the snapshot's drop
     * distance. It then switches between the landscape and portrait control sets.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideControls();
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showControls();
        }

        super.onConfigurationChanged(configuration);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Capture stops whenever the activity leaves the foreground, and onResume starts it again.
     */
    @Override
    protected void onPause() {
        stopRecording();
        super.onPause();
    }

    /**
     * Updates the thumb and the caption while dragging. The weighting and the stored preference
     * change only in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        int setting = filterIndexToSetting(i);
        updateFilterSlider(setting);
        updateFilterLabel(setting);
    }

    /**
     * Only request code 13, the microphone request, is handled. A grant starts capture, while a
     * denial or an empty result leaves it stopped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 13: {
                boolean hasRecordPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (hasRecordPermission) micRecorder.start();
            }
        }
    }

    /**
     * Restarts capture and reapplies the settings each time the activity returns, for example from
     * the settings screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startRecording();
        loadPreferences();
    }

    private DatabaseReference sensitivityRef;
    private ValueEventListener sensitivityListener;

    /**
     * Listens to the microphone_sensitivities node while the activity is started. Each child is
     * read as a DatabaseRecord and matches when its name equals the manufacturer and its message
     * the model, ignoring case, and read is set. A match sets the meter's reference offset from
     * priority and stores it; when several match, the last one wins. With no match, the offset and
     * the stored value go back to 0.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Sensitivity
        final ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean hasFoundSensitivity = false;
                for (DataSnapshot child : snapshot.getChildren()) {
                    DatabaseRecord value = child.getValue(DatabaseRecord.class);

                    if (value != null && value.name.equalsIgnoreCase(Build.MANUFACTURER) &&
                            value.message.equalsIgnoreCase(Build.MODEL) && value.read) {
                        meter.setReferenceOffset(value.priority);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(DecibelActivity.this).edit();
                        editor.putBoolean("SETTINGS_DECIBEL_HAS_FOUND_MIC_SENSITIVITY_KEY", true);
                        editor.putFloat("SETTINGS_DECIBEL_MIC_SENSITIVITY_VALUE_KEY", value.priority);
                        editor.apply();
                        hasFoundSensitivity = true;
                    }
                }
                if (!hasFoundSensitivity) {
                    meter.setReferenceOffset(0.0);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(DecibelActivity.this).edit();
                    editor.putBoolean("SETTINGS_DECIBEL_HAS_FOUND_MIC_SENSITIVITY_KEY", false);
                    editor.putFloat("SETTINGS_DECIBEL_MIC_SENSITIVITY_VALUE_KEY", 0.0f);
                    editor.apply();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w(logTag, "load sensitivities: onCancelled", error.toException());

            }
        };
        sensitivityRef.addValueEventListener(listener);
        // Kept so that onStop can detach this exact listener.
        sensitivityListener = listener;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Detaches the listener so no updates arrive while stopped. onStart adds a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (sensitivityListener != null) {
            sensitivityRef.removeEventListener(sensitivityListener);
        }
    }

    /**
     * Applies the chosen weighting to the meter and stores its name under the filter key that
     * loadPreferences reads. It then redraws the thumb and the caption.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int index = filterIndexToSetting(seekBar.getProgress());
        boolean isFullVersion = MainApplication.appReady;
        meter.setWeighting(index);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("SETTINGS_DECIBEL_FREQUENCY_FILTER_KEY2", filterName(index));
        editor.apply();
        updateFilterSlider(index);
        updateFilterLabel(index);
    }
}
