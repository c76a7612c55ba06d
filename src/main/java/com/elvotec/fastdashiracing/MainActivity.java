/*
 * Runs a full-screen racing dashboard that draws live car telemetry sent from a computer over UDP,
 * as a TCP client or as a TCP listener. After the first layout pass, the measured size yields a
 * list of dashboard sizes, and then either a one-time intro screen or the dashboard views are
 * built. A background thread started from onResume reads lines or packets. setTelemetryData parses
 * their fixed-width fields into string fields and posts updateRunnable to the main thread, where
 * displayData writes them into the views, the rev lights and the shift light. The two threads
 * share the telemetry fields and the flags waitingForApp, resetScreen, displayDone and
 * displayMode, which decide whether the next post shows data, a waiting message or a rebuilt
 * screen. Volume keys and pinch gestures step through the stored sizes, and a one-second press
 * opens the settings.
 */
package com.elvotec.fastdashiracing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Rpm0 to Rpm11, viewWidth and viewHeight are static, so they outlive an instance and hold
 * whatever the instance that built the screen last assigned.
 */
public class MainActivity extends Activity {

    /**
     * True from setupScreen adding the connection label until displayData removes it on the first
     * data pass; tvMessage is only touched while it is true.
     */
    private boolean messageDisplayed = false;
    private RelativeLayout rl;
    /**
     * Last time the RPM reached the shift threshold; the shift light stays lit for 150 ms after
     * that. resetValues backdates it by a day so the light starts off.
     */
    private Calendar shiftlightOnStartTime;
    /**
     * Time of the last size step. screenPinch and screenZoom ignore requests within 1000 ms of it,
     * as onScale fires many times per gesture.
     */
    private Calendar lastScreenSizeChangeTime;
    /**
     * Added to the shift RPM from telemetry before comparing. It is parsed from Settings in
     * resetValues and is 0 when that text is not a whole number.
     */
    private int shiftLightOffsetRpm;

    // TEXT VIEW THINGS:
    private TextView tvSpeed;
    /**
     * Twelve rev-light views, fetched again by tag in each setupScreen; being static, they are
     * reachable without an instance.
     */
    public static View Rpm0;
    public static View Rpm1;
    public static View Rpm2;
    public static View Rpm3;
    public static View Rpm4;
    public static View Rpm5;
    public static View Rpm6;
    public static View Rpm7;
    public static View Rpm8;
    public static View Rpm9;
    public static View Rpm10;
    public static View Rpm11;
    private TextView tvGear;
    private TextView tvRpm;
    private TextView tvCurrentLapTime;
    private TextView tvFuel;
    private TextView tvFuelLaps;
    private TextView tvFuelLastLap;
    private View vFuelMeter;
    private TextView tvMessage;
    private TextView tvWaterTemp;
    private TextView tvOilTemp;
    private TextView tvOilPressure;
    private TextView tvLap;
    private TextView tvBestLap;
    private TextView tvBestLapTime;
    private TextView tvLastLapTime;
    private TextView tvCurrentLapDelta;
    private TextView tvLastLapDelta;
    private TextView tvPosition;
    private TextView tvPitSpeedLimit;

    //PROGRESS VIEW THINGS:
    private View vProgressIndicator;
    private View vGearMain;
    private View vFuelMeterIndicator;
    /**
     * Fuel gauge top and height in pixels, set by setupScreen and used by displayData to size the
     * level bar; both are 0 until the full layout is built.
     */
    private int meterTop = 0;
    private int meterHeight = 0;
    /**
     * Pixels the lap progress marker moves per percent of lap distance, computed in setupScreen
     * from the bar and marker widths.
     */
    private double progressIndicatorPixelsPerPercent = 0;

    // TELEMETRY THINGS
    private int telemetryDriverCarSLFirstRPM;
    private int telemetryDriverCarSLLastRPM;
    private int telemetryDriverCarSLBlinkRPM;
    private int telemetryDriverCarSLShiftRPM;
    /**
     * Trimmed fixed-width fields from the last packet of the matching loop type.
     * setTelemetryDefaults fills them with placeholders, and displayData maps the blank and "- -"
     * forms to dashes.
     */
    private String telemetrySpeedMetric;
    private String telemetrySpeedImperial;
    private String telemetryGear;
    private String telemetryRpm;
    private String telemetryCurrentLapTime;
    private String telemetryFuelLevelMetric;
    private String telemetryFuelLevelImperial;
    private String telemetryLap;
    private String telemetryBestLapTime;
    private String telemetryLastLapTime;
    private String telemetryOilTempMetric;
    private String telemetryOilTempImperial;
    private String telemetryWaterTempMetric;
    private String telemetryWaterTempImperial;
    private String telemetryLapDistPct;
    private String telemetryFuelLapsRemaining;
    private String telemetryPositionData;
    private String telemetryBestLap;
    /**
     * 1 while the pit road flag in loop-3 packets is "1", else 0; telemetryAproachingPits follows
     * a second flag in the same way.
     */
    private int telemetryOnPitRoad;
    private String telemetryTrackPitSpeedLimitMetric;
    private String telemetryTrackPitSpeedLimitImperial;
    private int telemetryAproachingPits;

    private String telemetryCurrentLapDelta;
    private String telemetryLastLapDelta;
    private String telemetryFuelLevelPct;
    private String telemetryLastLapFuelMetric;
    private String telemetryLastLapFuelImperial;
    private String telemetryOilPressMetric;
    private String telemetryOilPressImperial;
    /**
     * Prefix a packet must start with to be accepted: "SIT", followed by
     * Settings.getPaddedUdpComputerName() in UDP mode when a computer name filter is set.
     */
    public String telemetryDataStartsWith;

    /**
     * Cleared to end the inner read loop of the TCP modes so the outer loop reconnects; each TCP
     * pass sets it back to true.
     */
    private boolean commStatus = false;
    /**
     * stopThread asks the network thread to end, and threadStarted is true while one runs. The
     * ending thread clears both together under the activity's lock.
     */
    public boolean stopThread = false;
    public boolean threadStarted = false;
    /**
     * Set by the network thread; the next displayData rebuilds all views first and then clears it.
     */
    public boolean resetScreen = false;
    /**
     * True after a DataError packet until any other input arrives; displayData then shows the
     * waiting text instead of data.
     */
    public boolean waitingForApp = false;
    /**
     * Throttle for posting displayData. A new post needs the previous pass finished (displayDone)
     * and more than displayWaitTime ms since displayDoneTime, so a burst of packets updates the
     * fields many times but queues at most one redraw.
     */
    private boolean displayDone = true;
    private Calendar displayDoneTime;
    /**
     * State last posted: 1 for data, 2 after ten DataError packets, 3 after data or connection
     * errors, and 0 after onResume. Modes 2 and 3 are posted only when changing to them, so a
     * steady error state does not rebuild the screen again and again.
     */
    private int displayMode = 0;
    /**
     * Consecutive inputs that were neither data nor DataError; at 10 the screen is reset and the
     * count restarts at 0.
     */
    private int dataErrorCount = 0;
    /**
     * Consecutive DataError packets; at 10 the screen is reset and the count restarts at 0.
     */
    private int dataAppErrorCount = 0;
    /**
     * Minimum milliseconds between the end of one display pass and the next post.
     */
    private int displayWaitTime = 10;

    /**
     * Measured layout size, with the longer side as the width so the dashboard is laid out in
     * landscape even if it was measured in portrait.
     */
    private int preViewWidth = 0;
    private int preViewHeight = 0;
    /**
     * Size of the dashboard area picked from screenWidthSize and screenHeightSize. viewWidth 0
     * means the layout is not yet measured; setupScreen then returns early and onResume skips the
     * rebuild.
     */
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    /**
     * Offsets of the dashboard inside the measured area: it sits against the bottom edge and is
     * centred horizontally.
     */
    private int topPadding = 0;
    private int leftPadding = 0;


    /**
     * Standard gap between panels, swd(20); displayData also uses it to place the progress marker.
     */
    private int viewPadding;
    /**
     * Candidate dashboard sizes, with index 0 as the full measured size; Settings.screenScaleSize
     * indexes them. They hold either 1 or 10 entries.
     */
    private ArrayList<Integer> screenWidthSize = new ArrayList<Integer>();
    private ArrayList<Integer> screenHeightSize = new ArrayList<Integer>();


    /**
     * Value stored under startScreenDisplayed once the intro is accepted. Until
     * Settings.startScreenDisplayed equals it, the intro shows and no telemetry is drawn.
     */
    private int startScreenNumber = 6;

    /**
     * Banner ad, created by setupScreen and kept through its rebuilds by the "Ad" tag.
     */
    private AdView adView;

    ScaleGestureDetector scaleGestureDetector;

    /**
     * Created with the activity on the main thread, so posts from the network thread run
     * updateRunnable there, where views may be touched.
     */
    private final Handler displayHandler = new Handler();
    final Runnable updateRunnable = new Runnable() {
        public void run() {
            // Nothing is drawn while the intro screen is showing.
            if (Settings.startScreenDisplayed == startScreenNumber) {
                displayData();
            }
        }
    };


    /**
     * Created and acquired only in UDP mode (connectionType 1), in resetValues; stop releases it.
     */
    private WifiManager.MulticastLock multicastLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Gingerbread on, lock orientation to sensor landscape
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Starts the throttle clock that setTelemetryData and the network loops compare against
        // before the first display pass.
        displayDoneTime = Calendar.getInstance();

        // Settings are loaded before any view is built, because the layout code reads them
        // throughout.
        Settings.loadSettings(MainActivity.this);

        setContentView(R.layout.activity_main);
        final View view = findViewById(R.id.main);
        final View root = view.getRootView();
        root.setBackgroundColor(Color.parseColor("#000000"));
        // Views have no size until the first layout pass, so measuring and building wait for this
        // callback; the listener removes itself so setup runs once per creation.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // NOW GET THE SCREEN SIZES
                        rl = (RelativeLayout) findViewById(R.id.main);

                        // Sizes must exist before initialStart, which lays out from viewWidth and
                        // viewHeight.
                        getScreenDimensions();
                        initialStart();
                    }
                });

        // Pinch gestures resize the dashboard; onTouchEvent passes every touch event to this
        // detector.
        scaleGestureDetector = new ScaleGestureDetector(this, new simpleOnScaleGestureListener());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground ends the network thread and releases the multicast lock; onResume
        // starts a new thread.
        stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded so that changes made in the settings screen take effect.
        Settings.loadSettings(MainActivity.this);
        // Rebuilds the screen with the new settings, but only once the first layout callback has
        // set viewWidth and the intro has been accepted.
        if(viewWidth != 0 && Settings.startScreenDisplayed == startScreenNumber) {
            reStart();
        }

        // Cleared so the next waiting or error state is posted again, even if the same mode was
        // showing before the pause.
        displayMode = 0;
        // Checked under the lock that an ending network thread clears both flags under, so it
        // can't clear stopThread between the two checks and leave no thread running.
        synchronized (this) {
            // No thread is running, so any old stop request is cleared before starting one. In the
            // other branch, stopThread is left set; the ending thread clears it before the new
            // thread's wait loop lets it proceed.
            if(!threadStarted) {
                stopThread = false;
                startNetwork();
            } else if(stopThread) {
                // The thread stopped by stop() has not ended yet; the new one waits for it below
                startNetwork();
            }
        }
    }

    public void onDestroy(){
        super.onDestroy();
    }

    protected void stop(){
        // The network loops test this flag between reads, so the thread ends after its current
        // read or timeout, not at once.
        stopThread = true;
        try {
            // No lock is taken in other connection types; the catch also absorbs the case where no
            // lock was ever created.
            if(Settings.connectionType == 1 && multicastLock.isHeld()){
                multicastLock.release();
            }
        }catch(Exception ex){}
    }

    /**
     * On first run, shows a white intro with four text blocks stacked down the screen and an OK
     * button; otherwise it goes straight to the dashboard.
     */
    protected void initialStart(){
        // Not yet setup screen size and intro text, otherwise just re-start the app
        if(Settings.startScreenDisplayed != startScreenNumber) {
            // Set screen background to white until we're ready to start
            final View view = findViewById(R.id.main);
            final View root = view.getRootView();
            root.setBackgroundColor(Color.parseColor("#ffffff"));

            // The local viewWidth and viewHeight shadow the static fields; only the row height
            // comes from the static MainActivity.viewHeight. Blocks are one or two rows tall with
            // half a row between them. For a 1100 px height, rows are 100 px, blocks start at 100,
            // 250, 400 and 650, and the button is at 900.
            int padding = swd(40);
            int viewWidth = swd(1920) - padding * 2;
            int viewHeight = MainActivity.viewHeight / 11;
            int viewPadding = viewHeight / 2;
            int topPos = viewHeight;


            Display.addTextView(rl, MainActivity.this, "Fast Dash for iRacing", "", viewWidth, viewHeight, padding, topPos, "Intro", swd(60));
            topPos += viewHeight + viewPadding;

            Display.addTextView(rl, MainActivity.this, "Thank you for installing Fast Dash for iRacing.", "", viewWidth, viewHeight, padding, topPos, "Intro", swd(40));
            topPos += viewHeight + viewPadding;

            Display.addTextView(rl, MainActivity.this, "Visit www.dashsoft.example to download the latest version of Fast Dash iRacing Server v1.5 and for help using the Fast Dash application.", "", viewWidth, viewHeight * 2, padding, topPos, "IntroRed", swd(40));
            topPos += viewHeight * 2 + viewPadding;

            Display.addTextView(rl, MainActivity.this, "You can access the settings menu at any time by long pressing the screen.", "", viewWidth, viewHeight * 2, padding, topPos, "Intro", swd(40));
            topPos += viewHeight * 2 + viewPadding;

            viewWidth = swd(260);
            // Centres the button across the swd(1920) width that the text blocks use.
            int viewLeft = (swd(1920) - swd(260)) / 2;
            Display.addTextView(rl, MainActivity.this, "OK", "", viewWidth, viewHeight, viewLeft, topPos, "IntroButton", swd(50));

            // The button is found by the tag given to addTextView and wired to record acceptance.
            TextView tvIntroButton = (TextView) findViewById(R.id.main).findViewWithTag("IntroButton");
            tvIntroButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    introButtonClick();
                }
            });
        } else {
            reStart();
        }
    }

    /**
     * Records that the intro was accepted, so later starts skip it, then builds the dashboard.
     * commit writes synchronously, so the value is stored before the settings reload inside
     * reStart.
     */
    protected void introButtonClick(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("startScreenDisplayed", Integer.toString(startScreenNumber));
        editor.commit();
        reStart();
    }

    /**
     * Rebuilds the dashboard from scratch: resets settings-derived state and placeholder values,
     * then lays out every view.
     */
    protected void reStart(){
        // Set screen background to black when running
        final View view = findViewById(R.id.main);
        final View root = view.getRootView();
        root.setBackgroundColor(Color.parseColor("#000000"));

        resetValues();
        setupScreen();
    }

    /**
     * The network thread is stopped before the settings screen opens; on return, onResume restarts
     * it and rebuilds the screen.
     */
    protected void openSettings(){
        stop();
        Intent intent = new Intent(this, PrefsActivity.class);
        startActivity(intent);
    }

    protected void resetValues(){
        Settings.loadSettings(MainActivity.this);

        // Placeholders clear values from an earlier session, so the rebuilt screen starts blank
        // until packets arrive.
        setTelemetryDefaults();

        // screenOrientation 1 and 2 pin one landscape direction; any other value lets the sensor
        // pick either.
        if(Settings.screenOrientation == 1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (Settings.screenOrientation == 2){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // A multicast lock lets the Wi-Fi interface deliver multicast packets to the app while UDP
        // mode is in use.
        if(Settings.connectionType == 1 && (multicastLock == null || !multicastLock.isHeld())) {
            // A new lock is created and acquired unless one is still held; stop releases it.
            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifi.createMulticastLock("fastdash");
            multicastLock.acquire();
        }

        Settings.messageColour = Color.WHITE;

        // rl is null until the first layout callback; each call adds a background panel covering
        // the dashboard area.
        if(rl != null) {
            Display.addView(rl, MainActivity.this, viewWidth, viewHeight, leftPadding, topPadding, "MainBackground");
            // Keep the ad above the background
            if (findViewById(R.id.main).findViewWithTag("Ad") != null) {
                adView.bringToFront();
            }
        }

        // Backdating these timestamps by a day makes each elapsed-time test see a long gap at
        // once: the 150 ms shift-light hold, the one-second resize gap, and the RevMeter
        // timestamps set here.
        Calendar rightNow = Calendar.getInstance();
        rightNow.add(Calendar.DAY_OF_YEAR, -1);

        shiftlightOnStartTime = rightNow;
        RevMeter.lastRpmMaxStartTime = rightNow;
        RevMeter.lastRpmMaxChangeTime = rightNow;
        RevMeter.lastInPitLoopCountChangeTime = rightNow;
        RevMeter.inPitLoopCount = 0;
        lastScreenSizeChangeTime = rightNow;

        RevMeter.setRpmOnColours(Settings.rpmColourMode);

        if(Settings.connectionType == 1 && ! Settings.connectionUdpComputerName.equals("")){
            telemetryDataStartsWith = "SIT" + Settings.getPaddedUdpComputerName();
        } else {
            telemetryDataStartsWith = "SIT";
        }

        // A blank or non-numeric offset falls back to 0.
        try {
            shiftLightOffsetRpm = Integer.parseInt(Settings.shiftLightOffsetRpm);
        }catch(Exception ex){
            shiftLightOffsetRpm = 0;
        }
    }

    /**
     * Builds the list of dashboard sizes, from the full area down to the smallest size that still
     * leaves the banner its required space.
     */
    protected void getScreenDimensions(){
        preViewWidth = rl.getWidth();
        preViewHeight = rl.getHeight();
        if(preViewHeight > preViewWidth) {
            preViewWidth = rl.getHeight();
            preViewHeight = rl.getWidth();
        }

        // Leave space for the ad
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Required banner space in pixels: 371 by 58 density-independent units times the screen
        // density, for example 742 by 116 at density 2.
        int adWidthReq = (int) (371 * metrics.density);
        int adHeightReq = (int) (58 * metrics.density);

        int minWidth = preViewWidth;
        int minHeight = preViewHeight;
        // Steps the width down 20 px at a time, keeping the aspect ratio, while the space for the
        // ad still fits the banner. That space is 62% of the width plus the side margin, by
        // 32.037% of the height. minWidth ends at the first width where the ad no longer fits, or
        // the first width below 60% of the full size. If the ad does not fit at full size,
        // minWidth stays at preViewWidth.
        while(minWidth >= preViewWidth * 0.6 && minHeight >= preViewHeight * 0.6){
            int adWidth = (int) (minWidth * 0.62 + (preViewWidth - minWidth) / 2);
            int adHeight = (int) (minHeight * 0.32037);

            if (adWidth < adWidthReq || adHeight < adHeightReq) {
                break;
            }
            minWidth -= 20; // Smaller smaller
            minHeight = (int) (((double)preViewHeight / (double)preViewWidth) * minWidth);
        }

        screenWidthSize.clear();
        screenHeightSize.clear();

        screenWidthSize.add(preViewWidth);
        screenHeightSize.add(preViewHeight);

         // Nine evenly spaced smaller sizes are added only when the range exceeds 20 px. At 1920 x
         // 1080 and density 2 the ad always fits, so minWidth ends at 1140 and widthPart is 780 /
         // 9 = 86. The widths run 1834, 1748 and so on down to 1146, with heights scaled by
         // 1080/1920 (1834 gives 1031).
         if(preViewWidth-minWidth > 20) {
             int widthPart = (preViewWidth - minWidth) / 9;
             for (int i = 1; i < 10; i++) {
                 screenWidthSize.add(preViewWidth - (i * widthPart));
                 screenHeightSize.add((int) ((preViewWidth - (i * widthPart)) * ((double) preViewHeight / (double) preViewWidth)));
             }
         }

        // Applies the size index stored in Settings.screenScaleSize.
        setScreenDimensions();
    }

    /**
     * Picks the stored size index, falling back to the full size when the index is beyond this
     * screen's list, for example index 5 where only one size was built. At 1920 x 1080 with index
     * 1, the dashboard is 1834 x 1031, with topPadding 49 and leftPadding 43.
     */
    protected void setScreenDimensions(){
        int screenScaleSize = Settings.screenScaleSize;
        if(screenScaleSize >= screenWidthSize.size()){
            screenScaleSize = 0;
        }
        // Set the screen size to use the screen width provided
        viewWidth = screenWidthSize.get(screenScaleSize);
        viewHeight = screenHeightSize.get(screenScaleSize);

        topPadding = preViewHeight - viewHeight;

        leftPadding = (preViewWidth - viewWidth) / 2;
    }

    /**
     * Lays out every dashboard view inside the area chosen by setScreenDimensions: rev lights
     * across the top, then either the simple speed and gear panels or the full grid, then the ad.
     */
    protected void setupScreen(){
        try {
            if(viewWidth == 0) {
                return;
            }

            viewPadding = swd(20);
            // These locals shadow the static viewWidth and viewHeight; the dashboard size is read
            // through MainActivity.viewWidth and MainActivity.viewHeight.
            int viewWidth = 0;
            int viewHeight = 0;

            int viewPaddingHalf = swd(10);
            int nextLeft = viewPadding + leftPadding;
            int nextTop = viewPaddingHalf + topPadding;
            int rpmSize = swd(120);

            // Below the rev strip, the height splits into five rows with five gaps, or six with
            // six when the oil/water row shows. The remainder from integer division,
            // gridHeightDiff, goes to the rev strip. If swd returns its argument and the height is
            // 1080: the strip is 160, six rows are (920 - 120) / 6 = 133 each, and the remainder
            // is 920 - 798 - 120 = 2.
            int rpmMeterHeight = viewPadding * 2 + rpmSize;
            int gridControlHeight = 0;
            int gridHeightDiff = 0;
            if (Settings.hideOilWaterPanel) {
                gridControlHeight = ((MainActivity.viewHeight - rpmMeterHeight) - (viewPadding * 5)) / 5;
                gridHeightDiff = (MainActivity.viewHeight - rpmMeterHeight) - (gridControlHeight * 5) - (viewPadding * 5);
            } else {
                gridControlHeight = ((MainActivity.viewHeight - rpmMeterHeight) - (viewPadding * 6)) / 6;
                gridHeightDiff = ((MainActivity.viewHeight - rpmMeterHeight) - (gridControlHeight * 6) - (viewPadding * 6));
            }

            // Remove existing views (other than background and ad)
            for (int i = rl.getChildCount() - 1; i >= 0; i--) {
                String sTag = (String) rl.getChildAt(i).getTag();
                if (sTag == null) {
                    rl.removeViewAt(i);
                } else if (sTag.equals("Ad") == false && sTag.equals("MainBackground") == false) {
                    rl.removeViewAt(i);
                }
            }

            // ADD RPM METER
            viewHeight = viewPadding + rpmSize + gridHeightDiff;
            viewWidth = MainActivity.viewWidth;
            // Twelve lights and eleven equal gaps fill the width less one padding, and the pixels
            // lost to integer division are split to centre the row. At width 1920 with size 120,
            // the gap is (1920 - 20 - 1440) / 11 = 41, the row uses 1911, iExtra is 9 and the
            // shift is 4.
            int iRpmGrayGap = (viewWidth - viewPadding - (rpmSize * 12)) / 11;
            int iExtra = (viewWidth - ((rpmSize * 12) + (iRpmGrayGap * 11) + viewPadding));

            int rpmShift = 0;
            if (iExtra > 0) {
                rpmShift = iExtra / 2;
            }

            Display.addView(rl, MainActivity.this, viewWidth, viewHeight, leftPadding, topPadding, "RpmMeterBackground");
            int rpmLeft = viewPaddingHalf + rpmShift + leftPadding;
            int rpmTop = nextTop + gridHeightDiff / 2;

            // Each light is fetched by its tag right after it is added and kept in its static
            // field.
            Display.addRpmView(rl, MainActivity.this, rpmSize, rpmSize, rpmLeft, rpmTop, "Rpm0");
            Rpm0 = findViewById(R.id.main).findViewWithTag("Rpm0");
            rpmLeft += rpmSize + iRpmGrayGap;

            Display.addRpmView(rl, MainActivity.this, rpmSize, rpmSize, rpmLeft, rpmTop, "Rpm1");
            Rpm1 = findViewById(R.id.main).findViewWithTag("Rpm1");
            rpmLeft += rpmSize + iRpmGrayGap;

            Display.addRpmView(rl, MainActivity.this, rpmSize, rpmSize, rpmLeft, rpmTop, "Rpm2");
            Rpm2 = findViewById(R.id.main).findViewWithTag("Rpm2");
            rpmLeft += rpmSize + iRpmGrayGap;

            Display.addRpmView(rl, MainActivity.this, rpmSize, rpmSize, rpmLeft, rpmTop, "Rpm3");
            Rpm3 = findViewById(R.id.main).findViewWithTag("Rpm3");
            rpmLeft += rpmSize + iRpmGrayGap;

            Display.addRpmView(rl, MainActivity.this, rpmSize, rpmSize, rpmLeft, rpmTop, "Rpm4");
            Rpm4 = findViewById(R.id.main).findViewWithTag("Rpm4");
            rpmLeft += rpmSize + iRpmGrayGap;

            Display.addRpmView(rl, MainActivity.this, rpmSize, rpmSize, rpmLeft, rpmTop, "Rpm5");
            Rpm5 = findViewById(R.id.main).findViewWithTag("Rpm5");
            rpmLeft += rpmSize + iRpmGrayGap;

            Display.addRpmView(rl, MainActivity.this, rpmSize, rpmSize, rpmLeft, rpmTop, "Rpm6");
            Rpm6 = findViewById(R.id.main).findViewWithTag("Rpm6");
            rpmLeft += rpmSize + iRpmGrayGap;

            Display.addRpmView(rl, MainActivity.this, rpmSize, rpmSize, rpmLeft, rpmTop, "Rpm7");
            Rpm7 = findViewById(R.id.main).findViewWithTag("Rpm7");
            rpmLeft += rpmSize + iRpmGrayGap;

            Display.addRpmView(rl, MainActivity.this, rpmSize, rpmSize, rpmLeft, rpmTop, "Rpm8");
            Rpm8 = findViewById(R.id.main).findViewWithTag("Rpm8");
            rpmLeft += rpmSize + iRpmGrayGap;

            Display.addRpmView(rl, MainActivity.this, rpmSize, rpmSize, rpmLeft, rpmTop, "Rpm9");
            Rpm9 = findViewById(R.id.main).findViewWithTag("Rpm9");
            rpmLeft += rpmSize + iRpmGrayGap;

            Display.addRpmView(rl, MainActivity.this, rpmSize, rpmSize, rpmLeft, rpmTop, "Rpm10");
            Rpm10 = findViewById(R.id.main).findViewWithTag("Rpm10");
            rpmLeft += rpmSize + iRpmGrayGap;

            Display.addRpmView(rl, MainActivity.this, rpmSize, rpmSize, rpmLeft, rpmTop, "Rpm11");
            Rpm11 = findViewById(R.id.main).findViewWithTag("Rpm11");


            // The status label shows the connection settings over the rev strip until the first
            // data pass removes it; connection types other than 1 and 2 show the USB text.
            String message = "";
            if (Settings.connectionType == 1) {
                if (!Settings.connectionUdpComputerName.equals("")) {
                    message = "Connecting via UDP - Filter: " + Settings.connectionUdpComputerName;
                } else {
                    message = "Connecting via UDP";
                }
            } else if (Settings.connectionType == 2) {
                if (!Settings.connectionTcpIpAddress.equals("")) {
                    message = "Connecting via TCP: " + Settings.connectionTcpIpAddress;
                } else {
                    message = "TCP mode: Please enter IP address";
                }
            } else {
                message = "Connecting via USB";
            }
            Display.addLabel(rl, MainActivity.this, message, swd(1920), viewHeight, leftPadding, topPadding, "Message", swd(65));
            tvMessage = (TextView) findViewById(R.id.main).findViewWithTag("Message");
            messageDisplayed = true;

            // Puts the grid top rpmMeterHeight plus gridHeightDiff below the dashboard top; the
            // strip began half a padding down, so the other half is added here.
            nextTop += (viewPadding - viewPaddingHalf) + rpmSize + viewPadding + gridHeightDiff;

            // The ad area:
            int maxViewHeight = 0;
            int adLeftPosition = 0;
            int adTopPosition = 0;
            int adWidth = 0;
            int adHeight = 0;

            // Simple mode has a large speed panel on the left, 62% of the width and reaching 68%
            // of the height, with text 70% of the panel height. The gear panel fills the rest to
            // the right.
            if (Settings.displaySimpleMode) {
                viewWidth = (int) (MainActivity.viewWidth * 0.62) - (viewPadding * 2);
                viewHeight = ((int) (MainActivity.viewHeight * 0.68) - nextTop + topPadding);
                // Speed
                Display.addTextView(rl, MainActivity.this, "---", "", viewWidth, viewHeight, nextLeft, nextTop, "SimpleSpeed", (int) (viewHeight * 0.7));
                tvSpeed = (TextView) findViewById(R.id.main).findViewWithTag("SimpleSpeed");

                // The ad area:
                maxViewHeight = viewHeight;
                adLeftPosition = 0;
                adTopPosition = nextTop + maxViewHeight;
                adWidth = viewWidth + viewPadding * 2 + leftPadding;
                adHeight = MainActivity.viewHeight - adTopPosition + topPadding;

                // Gear
                nextLeft = viewWidth + (viewPadding * 2) + leftPadding;
                viewWidth = MainActivity.viewWidth - viewPadding - nextLeft + leftPadding;
                viewHeight = MainActivity.viewHeight - nextTop - viewPadding + topPadding;
                Display.addTextView(rl, MainActivity.this, "-", "", viewWidth, viewHeight, nextLeft, nextTop, "SimpleGear", viewHeight);
                tvGear = (TextView) findViewById(R.id.main).findViewWithTag("SimpleGear");

                // The view tagged GearMain takes the shift-light colours in displayData.
                vGearMain = findViewById(R.id.main).findViewWithTag("GearMain");

            } else {
                // DISPLAY ALL AT ONCE
                // SPEED
                if (Settings.hideOilWaterPanel) {
                    viewHeight = (gridControlHeight * 3) + viewPadding * 2;
                } else {
                    viewHeight = (gridControlHeight * 4) + viewPadding * 2 - shd(25);
                }
                // Where the progress bar goes: one padding below the speed and gear panels.
                int nextTopTarget = nextTop + viewHeight + viewPadding;

                // Speed takes 40% and gear 19% of the dashboard width; the right panel gets what
                // remains after the paddings.
                viewWidth = (int) (MainActivity.viewWidth * 0.4);
                int speedWidth = viewWidth;
                Display.addTextView(rl, MainActivity.this, "---", "Speed", viewWidth, viewHeight, nextLeft, nextTop, "Speed", swd(380));
                tvSpeed = (TextView) findViewById(R.id.main).findViewWithTag("Speed");

                // The pit speed limit sits in the bottom swd(78) of the speed panel and stays
                // empty except on or approaching pit road.
                Display.addTextView(rl, MainActivity.this, "", "", viewWidth, swd(78), nextLeft, nextTop + (viewHeight - swd(78)), "PitSpeedLimit", swd(60));
                tvPitSpeedLimit = (TextView) findViewById(R.id.main).findViewWithTag("PitSpeedLimit");

                // GEAR
                nextLeft = speedWidth + viewPadding * 2 + leftPadding;
                viewWidth = (int) (MainActivity.viewWidth * 0.19);
                int gearWidth = viewWidth;
                Display.addTextView(rl, MainActivity.this, "-", "Gear", viewWidth, viewHeight, nextLeft, nextTop, "Gear", swd(380));
                tvGear = (TextView) findViewById(R.id.main).findViewWithTag("Gear");

                vGearMain = findViewById(R.id.main).findViewWithTag("GearMain");

                // The RPM digits sit in the bottom strip of the gear panel.
                Display.addTextView(rl, MainActivity.this, "----", "", viewWidth, swd(78), nextLeft, nextTop + (viewHeight - swd(78)), "Rpm", swd(60));
                tvRpm = (TextView) findViewById(R.id.main).findViewWithTag("Rpm");

                // RIGHT PANEL
                nextLeft += viewWidth + viewPadding;
                viewWidth = MainActivity.viewWidth - viewPadding - nextLeft + leftPadding;

                // Six rows are shorter than five, so the right-panel text shrinks when the
                // oil/water row is shown.
                int overallTextSize = swd(70);
                int overallDeltaTextSize = swd(60);
                if (!Settings.hideOilWaterPanel) {
                    overallTextSize = swd(60);
                    overallDeltaTextSize = swd(50);
                }

                // Position and Lap share the first row, each taking half the panel width less half
                // a padding.
                viewWidth = (viewWidth - (viewPadding)) / 2;
                Display.addTextView(rl, MainActivity.this, "---", "Position", viewWidth, gridControlHeight, nextLeft, nextTop, "Position", overallTextSize);
                tvPosition = (TextView) findViewById(R.id.main).findViewWithTag("Position");

                Display.addTextView(rl, MainActivity.this, "---", "Lap", viewWidth, gridControlHeight, nextLeft + viewWidth + viewPadding, nextTop, "Lap", overallTextSize);
                tvLap = (TextView) findViewById(R.id.main).findViewWithTag("Lap");

                viewHeight = gridControlHeight;
                nextTop += viewPadding + viewHeight;

                // The fuel gauge is 80% of the row height and centred in it; displayData grows the
                // indicator upward from its bottom.
                int fuelMeterWidth = swd(32);
                meterHeight = (int) (gridControlHeight * 0.8);
                meterTop = (gridControlHeight - meterHeight) / 2 + nextTop;
                viewWidth = MainActivity.viewWidth - viewPadding - nextLeft + leftPadding;
                Display.addView(rl, MainActivity.this, viewWidth, gridControlHeight, nextLeft, nextTop, "MeterWrapper");

                // Fuel, gauge, fuel laps and previous-lap fuel are placed at fixed scaled offsets
                // from the row's left edge.
                int meterLeft = nextLeft;

                Display.addTextView(rl, MainActivity.this, "---", "Fuel", swd(192), viewHeight, meterLeft, nextTop, "Fuel", overallTextSize);
                tvFuel = (TextView) findViewById(R.id.main).findViewWithTag("Fuel");

                meterLeft += swd(182);

                Display.addView(rl, MainActivity.this, fuelMeterWidth, meterHeight, meterLeft, meterTop, "FuelMeter");
                vFuelMeter = findViewById(R.id.main).findViewWithTag("FuelMeter");

                // Starts at zero height; displayData sets its height from the fuel fraction.
                Display.addView(rl, MainActivity.this, fuelMeterWidth, 0, meterLeft, meterTop, "FuelMeterIndicator");
                vFuelMeterIndicator = findViewById(R.id.main).findViewWithTag("FuelMeterIndicator");

                meterLeft += swd(83);

                Display.addTextView(rl, MainActivity.this, "---", "Fuel Laps", swd(196), viewHeight, meterLeft, nextTop, "FuelLaps", overallTextSize);
                tvFuelLaps = (TextView) findViewById(R.id.main).findViewWithTag("FuelLaps");

                meterLeft += swd(240);

                Display.addTextView(rl, MainActivity.this, "---", "Prev Lap", swd(200), viewHeight, meterLeft, nextTop, "FuelLastLap", overallTextSize);
                tvFuelLastLap = (TextView) findViewById(R.id.main).findViewWithTag("FuelLastLap");

                if (!Settings.hideOilWaterPanel) {
                    nextTop += viewPadding + viewHeight;
                    Display.addView(rl, MainActivity.this, viewWidth, gridControlHeight, nextLeft, nextTop, "TempWrapper");
                    meterLeft = nextLeft;


                    Display.addTextView(rl, MainActivity.this, "---", "Wat Temp", swd(200), viewHeight, meterLeft, nextTop, "WaterTemp", overallTextSize);
                    tvWaterTemp = (TextView) findViewById(R.id.main).findViewWithTag("WaterTemp");

                    meterLeft += swd(266);

                    Display.addTextView(rl, MainActivity.this, "---", "Oil Temp", swd(200), viewHeight, meterLeft, nextTop, "OilTemp", overallTextSize);
                    tvOilTemp = (TextView) findViewById(R.id.main).findViewWithTag("OilTemp");

                    meterLeft += swd(240);

                    Display.addTextView(rl, MainActivity.this, "---", "Oil Pres", swd(200), viewHeight, meterLeft, nextTop, "OilPressure", overallTextSize);
                    tvOilPressure = (TextView) findViewById(R.id.main).findViewWithTag("OilPressure");
                }

                nextTop += viewPadding + viewHeight;

                Display.addTextView(rl, MainActivity.this, "-----", "Current Lap Time", viewWidth, viewHeight, nextLeft, nextTop, "CurrentLapTime", overallTextSize);
                tvCurrentLapTime = (TextView) findViewById(R.id.main).findViewWithTag("CurrentLapTime");

                // Delta labels overlay the left part of the lap-time rows they belong to.
                Display.addTextView(rl, MainActivity.this, "-----", "", swd(350), viewHeight, nextLeft + swd(10), nextTop, "CurrentLapDelta", overallDeltaTextSize);
                tvCurrentLapDelta = (TextView) findViewById(R.id.main).findViewWithTag("CurrentLapDelta");
                nextTop += viewHeight + viewPadding;

                Display.addTextView(rl, MainActivity.this, "-----", "Last Lap Time", viewWidth, viewHeight, nextLeft, nextTop, "LastLapTime", overallTextSize);
                tvLastLapTime = (TextView) findViewById(R.id.main).findViewWithTag("LastLapTime");

                Display.addTextView(rl, MainActivity.this, "-----", "", swd(350), viewHeight, nextLeft + swd(10), nextTop, "LastLapDelta", overallDeltaTextSize);
                tvLastLapDelta = (TextView) findViewById(R.id.main).findViewWithTag("LastLapDelta");

                nextTop += viewHeight + viewPadding;

                Display.addTextView(rl, MainActivity.this, "-----", "Best Lap Time", viewWidth, viewHeight, nextLeft, nextTop, "BestLapTime", overallTextSize);
                tvBestLapTime = (TextView) findViewById(R.id.main).findViewWithTag("BestLapTime");

                Display.addTextView(rl, MainActivity.this, "-----", "", swd(350), viewHeight, nextLeft + swd(10), nextTop, "BestLap", overallDeltaTextSize);
                tvBestLap = (TextView) findViewById(R.id.main).findViewWithTag("BestLap");
                //End of display all at once

                // PROGRESS BAR
                nextTop = nextTopTarget;
                int progressWidth = speedWidth + gearWidth + viewPadding;
                int progressIndicatorWidth = swd(16);
                int progressIndicatorGapHeight = shd(1);
                int progressIndicatorHeight = shd(22) - (progressIndicatorGapHeight * 2);

                // The ad area:
                adTopPosition = nextTopTarget + shd(22);
                adWidth = speedWidth + gearWidth + viewPadding * 3 + leftPadding;
                adHeight = MainActivity.viewHeight - adTopPosition + topPadding;
                progressIndicatorPixelsPerPercent = (progressWidth - (shd(2) + (double) progressIndicatorWidth)) / 100;


                Display.addView(rl, MainActivity.this, progressWidth, shd(22), viewPadding + leftPadding, nextTop, "LapProgress");
                Display.addView(rl, MainActivity.this, progressIndicatorWidth, progressIndicatorHeight, viewPadding, nextTop + progressIndicatorGapHeight, "LapProgressIndicator");
                vProgressIndicator = findViewById(R.id.main).findViewWithTag("LapProgressIndicator");
                // Hidden until displayData places it for the first lap distance.
                vProgressIndicator.setVisibility(View.INVISIBLE);
            }


            // Now add the ad if it doesn't already exist
            if (findViewById(R.id.main).findViewWithTag("Ad") == null) {
                adView = new AdView(this);
                adView.setTag("Ad");
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

                AdRequest.Builder adRequest = new AdRequest.Builder();

                RelativeLayout.LayoutParams ada = new RelativeLayout.LayoutParams(adWidth, adHeight);
                ada.leftMargin = adLeftPosition;
                ada.topMargin = adTopPosition;
                rl.addView(adView, ada);

                adView.loadAd(adRequest.build());
            }
        } catch(Exception ex){}
    }

    /**
     * Turns the blank and "- -" field values into the "---" placeholder; other text passes through
     * unchanged.
     */
    private String getEmpty(String value){
        if(value.equals("- -") || value.equals("")){
            value = "---";
        }
        return value;
    }

    /**
     * Scales a width dimension for the current display.
     */
    private int swd(double value) {
        return Display.getScaledWidthDimension(value);
    }

    /**
     * Scales a height dimension for the current display.
     */
    private int shd(double value) {
        return Display.getScaledHeightDimension(value);
    }

    /**
     * Runs on the main thread via updateRunnable. It rebuilds the screen when resetScreen is set,
     * shows the waiting text while waitingForApp holds, and otherwise writes the current telemetry
     * fields into the views.
     */
    private void displayData(){
    try {
        // setupScreen re-adds the connection label, so the waiting text replaces it while
        // DataError packets are arriving.
        if(resetScreen){
            setupScreen();
            if(waitingForApp){
                if(messageDisplayed){
                    tvMessage.setText("Waiting for iRacing");
                }
            }
            resetScreen = false;
        } else if(waitingForApp){
            if(messageDisplayed){
                tvMessage.setText("Waiting for iRacing");
            }
        } else {
            // Hide the startup messages
            if (messageDisplayed) {
                // Remove the message
                for (int i = 0; i < rl.getChildCount(); i++) {
                    String sTag = (String) rl.getChildAt(i).getTag();
                    if (sTag != null && sTag.equals("Message")) {
                        rl.removeViewAt(i);
                        break;
                    }
                }
                messageDisplayed = false;
            }

            if(Settings.displaySimpleMode) {
                if(Settings.unitSystemMetric == false){
                    tvSpeed.setText(telemetrySpeedImperial);
                } else {
                    tvSpeed.setText(telemetrySpeedMetric);
                }
                tvGear.setText(telemetryGear);

                // RevMeter gets the car's rev-light range from loop-2 data before drawing the
                // lights.
                RevMeter.rpmMinValue = telemetryDriverCarSLFirstRPM;
                RevMeter.rpmMaxValue = telemetryDriverCarSLLastRPM;
                RevMeter.rpmFlashValue = telemetryDriverCarSLBlinkRPM;
                // isPitSeq is 1 on pit road while the metric speed field is neither blank nor "0".
                int isPitSeq = 0;
                if (telemetryOnPitRoad == 1 && !telemetrySpeedMetric.equals("") && !telemetrySpeedMetric.equals("0")) {
                    isPitSeq = 1;
                }
                RevMeter.displayMeter(MainActivity.this, Integer.parseInt(telemetryRpm), isPitSeq);
            } else {
                // Display all the things!
                if(Settings.unitSystemMetric == false){
                    tvSpeed.setText(telemetrySpeedImperial);
                    tvFuel.setText(telemetryFuelLevelImperial);
                    tvFuelLastLap.setText(getEmpty(telemetryLastLapFuelImperial));

                } else {
                    tvSpeed.setText(telemetrySpeedMetric);
                    tvFuel.setText(telemetryFuelLevelMetric);
                    tvFuelLastLap.setText(getEmpty(telemetryLastLapFuelMetric));
                }

                if(!Settings.hideOilWaterPanel) {
                    if (Settings.unitSystemMetric == false) {
                        tvOilTemp.setText(getEmpty(telemetryOilTempImperial));
                        tvWaterTemp.setText(getEmpty(telemetryWaterTempImperial));
                    } else {
                        tvOilTemp.setText(getEmpty(telemetryOilTempMetric));
                        tvWaterTemp.setText(getEmpty(telemetryWaterTempMetric));
                    }

                    if (Settings.oilPressurePsi == false) {
                        tvOilPressure.setText(getEmpty(telemetryOilPressMetric));
                    } else {
                        tvOilPressure.setText(getEmpty(telemetryOilPressImperial));
                    }
                }

                vFuelMeter.setVisibility(View.VISIBLE);

                tvGear.setText(telemetryGear);

                RevMeter.rpmMinValue = telemetryDriverCarSLFirstRPM;
                RevMeter.rpmMaxValue = telemetryDriverCarSLLastRPM;
                RevMeter.rpmFlashValue = telemetryDriverCarSLBlinkRPM;
                int isPitSeq = 0;
                if (telemetryOnPitRoad == 1 && !telemetrySpeedMetric.equals("") && !telemetrySpeedMetric.equals("0")) {
                    isPitSeq = 1;
                }

                String sPitSpeedLimit = "";
                // The limit appears only on pit road or when approaching the pits; otherwise the
                // label is cleared.
                if (telemetryOnPitRoad == 1 || telemetryAproachingPits == 1) {
                    if(Settings.unitSystemMetric == false) {
                        sPitSpeedLimit = telemetryTrackPitSpeedLimitImperial;
                    } else {
                        sPitSpeedLimit = telemetryTrackPitSpeedLimitMetric;
                    }
                }
                tvPitSpeedLimit.setText(sPitSpeedLimit);

                // RPM below 5, including the default "0", shows as dashes.
                if (Integer.parseInt(telemetryRpm) < 5) {
                    tvRpm.setText("----");
                } else {
                    tvRpm.setText(telemetryRpm);
                }

                RevMeter.displayMeter(MainActivity.this, Integer.parseInt(telemetryRpm), isPitSeq);

                tvFuelLaps.setText(getEmpty(telemetryFuelLapsRemaining));
                tvLap.setText(getEmpty(telemetryLap));

                if (telemetryCurrentLapTime.equals("- -")) {
                    tvCurrentLapTime.setText("-----");
                } else {
                    tvCurrentLapTime.setText(telemetryCurrentLapTime);
                }

                // The last lap gets a star when it equals the best lap, so "1:32.456" becomes
                // "1:32.456*"; "- -" means no time and shows as dashes.
                String tvLastLapTimeText = telemetryLastLapTime;
                if (telemetryBestLapTime.equals(telemetryLastLapTime) && !telemetryLastLapTime.equals("- -")) {
                    tvLastLapTimeText += "*";
                }
                if (tvLastLapTimeText.equals("- -")) {
                    tvLastLapTime.setText("-----");
                } else {
                    tvLastLapTime.setText(tvLastLapTimeText);
                }

                if (telemetryBestLapTime.equals("- -")) {
                    tvBestLapTime.setText("-----");
                } else {
                    tvBestLapTime.setText(telemetryBestLapTime);
                }

                if (telemetryCurrentLapDelta.equals("")) {
                    tvCurrentLapDelta.setText("-----");
                } else {
                    tvCurrentLapDelta.setText(telemetryCurrentLapDelta);
                }

                if (telemetryLastLapDelta.equals("")) {
                    tvLastLapDelta.setText("-----");
                } else {
                    tvLastLapDelta.setText(telemetryLastLapDelta);
                }

                // Both 0 and -1 mean no best lap yet.
                if (telemetryBestLap.equals("0") || telemetryBestLap.equals("-1")) {
                    tvBestLap.setText("-----");
                } else {
                    tvBestLap.setText("Lap " + telemetryBestLap);
                }
                // Lap distance arrives as a fraction, so 0.5 is 50% and the marker left is 11.34 *
                // 50 = 567 px, plus padding, one pixel and leftPadding. At 100%, with shd(1) as 1,
                // the marker ends one pixel inside the bar's right edge.
                double lapDistPct = Double.parseDouble(telemetryLapDistPct) * 100;
                int leftMargin = (int) (progressIndicatorPixelsPerPercent * lapDistPct) + viewPadding + shd(1) + leftPadding;
                RelativeLayout.LayoutParams pi = (RelativeLayout.LayoutParams) vProgressIndicator.getLayoutParams();
                pi.leftMargin = leftMargin;
                vProgressIndicator.setLayoutParams(pi);
                vProgressIndicator.setVisibility(View.VISIBLE);

                //Fuel level pct progress
                double flPct = Double.parseDouble(telemetryFuelLevelPct) * 100;
                int fuelMeterIndicatorHeight = (int) ((double) meterHeight / 100 * flPct);
                RelativeLayout.LayoutParams fmi = (RelativeLayout.LayoutParams) vFuelMeterIndicator.getLayoutParams();
                fmi.height = fuelMeterIndicatorHeight;
                fmi.topMargin = meterTop + (meterHeight - fuelMeterIndicatorHeight);
                vFuelMeterIndicator.setLayoutParams(fmi);

                tvPosition.setText(getEmpty(telemetryPositionData));
            }

            // The gear panel acts as the shift light. At or above the shift RPM plus the offset,
            // it lights and the time is stored. Below that, it stays lit for 150 ms after the last
            // such sample, then returns to the panel colour. With shift 7000 and offset -200, 6850
            // lights it, and a drop to 6700 turns it off after 150 ms.
            if (Settings.enableShiftLight) {
                final View view = findViewById(R.id.main);
                final View root = view.getRootView();

                //RPM SHIFT LIGHTS
                if (Integer.parseInt(telemetryRpm) >= (telemetryDriverCarSLShiftRPM + shiftLightOffsetRpm)) {
                    shiftlightOnStartTime = Calendar.getInstance();
                }

                if (Integer.parseInt(telemetryRpm) < (telemetryDriverCarSLShiftRPM + shiftLightOffsetRpm)) {
                    long timeDifference = Calendar.getInstance().getTimeInMillis() - shiftlightOnStartTime.getTimeInMillis();

                    if (timeDifference >= 150) {
                        GradientDrawable gd = new GradientDrawable();
                        // The border matches the fill when the display colour equals the
                        // background colour or borders are hidden; otherwise it is drawn in the
                        // display colour.
                        if (Settings.displayColour == Settings.backgroundColour || Settings.hideBorders) {
                            gd.setStroke(swd(3), Settings.panelColour);
                        } else {
                            gd.setStroke(swd(3), Settings.displayColour);
                        }
                        gd.setColor(Settings.panelColour);
                        gd.setCornerRadius(swd(6));
                        vGearMain.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        if (Settings.displayColour == Settings.backgroundColour || Settings.hideBorders) {
                            gd.setStroke(swd(3), Settings.shiftLightColour);
                        } else {
                            gd.setStroke(swd(3), Settings.displayColour);
                        }
                        gd.setColor(Settings.shiftLightColour);
                        gd.setCornerRadius(swd(6));
                        vGearMain.setBackgroundDrawable(gd);
                    }
                } else {
                    GradientDrawable gd = new GradientDrawable();
                    if(Settings.displayColour == Settings.backgroundColour || Settings.hideBorders) {
                        gd.setStroke(swd(3), Settings.shiftLightColour);
                    } else {
                        gd.setStroke(swd(3), Settings.displayColour);
                    }
                    gd.setColor(Settings.shiftLightColour);
                    gd.setCornerRadius(swd(6));
                    vGearMain.setBackgroundDrawable(gd);
                }
            }
        }
    }catch (Exception ex){}
        // Set after the try, so a pass that throws still reopens the throttle and the network
        // thread can post again.
        displayDone = true;
        displayDoneTime = Calendar.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Menu items give the same settings path as a long press, or close the activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_settings:
                openSettings();
                return true;
            case R.id.action_quit:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Placeholder values shown before data arrives. 100000 for the shift thresholds keeps the
     * shift light off, as no five-digit RPM reaches it.
     */
    protected void setTelemetryDefaults(){
        telemetrySpeedMetric = "---";
        telemetrySpeedImperial = "---";
        telemetryGear = "_";
        telemetryRpm = "0";
        telemetryCurrentLapTime = "-----";
        telemetryFuelLevelMetric = "---";
        telemetryFuelLevelImperial = "---";
        telemetryLap = "---";
        telemetryBestLapTime = "-----";
        telemetryLastLapTime = "-----";
        telemetryOilTempMetric = "---";
        telemetryOilTempImperial = "---";
        telemetryWaterTempMetric = "---";
        telemetryWaterTempImperial = "---";
        // Numeric fields get "0" because displayData parses them; a non-numeric value would throw
        // and end that pass early.
        telemetryLapDistPct = "0";
        telemetryFuelLapsRemaining = "---";
        telemetryPositionData = "---";
        telemetryBestLap = "0";
        telemetryDriverCarSLFirstRPM = 100000;
        telemetryDriverCarSLLastRPM = 100000;
        telemetryDriverCarSLBlinkRPM = 100000;
        telemetryDriverCarSLShiftRPM = 100000;
        telemetryCurrentLapDelta = "-----";
        telemetryLastLapDelta = "-----";
        telemetryFuelLevelPct = "0";
        telemetryLastLapFuelMetric = "---";
        telemetryLastLapFuelImperial = "---";
        telemetryOilPressMetric = "---";
        telemetryOilPressImperial = "---";
        telemetryOnPitRoad = 0;
        telemetryTrackPitSpeedLimitMetric = "";
        telemetryTrackPitSpeedLimitImperial = "";
        telemetryAproachingPits = 0;
    }

    /**
     * Starts a background thread that runs one connection loop until stopThread is set. The loop
     * is chosen by Settings.connectionType when the thread begins: 3 listens for a TCP client, 2
     * connects as a TCP client, and any other value listens for UDP.
     */
    public void startNetwork() {
        // Counters restart so that errors from an earlier session do not count toward the next
        // reset.
        waitingForApp = false;
        dataErrorCount = 0;
        dataAppErrorCount = 0;

        Runnable thread = new Runnable() {
            @Override
            public void run() {
                // onResume can call startNetwork before an earlier network thread has seen
                // stopThread and exited: wait for it, so only one thread runs a loop at a time.
                while (threadStarted) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                }
                // Marks the thread as running and sets resetScreen so the first display pass
                // rebuilds the screen.
                if (threadStarted == false) {
                    threadStarted = true;
                    resetScreen = true;

                    // TCP is listening mode
                    if (Settings.connectionType == 3) {
                        while (stopThread == false) {
                            commStatus = true;
                            // Each pass binds port 48692 again with a 100 ms accept timeout.
                            // Without a client, accept throws, the thread sleeps 100 ms, and
                            // stopThread is checked again about every 200 ms.
                            int socketTimeout = 100;
                            int serverPort = 48692;

                            Socket socket = null;
                            ServerSocket serverSocket = null;
                            PrintStream sendToClient = null;
                            DataInputStream inFromClient = null;
                            try {
                                serverSocket = new ServerSocket(serverPort);
                                serverSocket.setSoTimeout(socketTimeout);
                                socket = serverSocket.accept();
                                // Nagle's algorithm is turned off so each short reply is sent at
                                // once.
                                socket.setTcpNoDelay(true);
                                inFromClient = new DataInputStream(socket.getInputStream());
                                sendToClient = new PrintStream(socket.getOutputStream());

                                while (stopThread == false) {
                                    if (commStatus == false) {
                                        break;
                                    }

                                    // No read timeout is set on the accepted socket, so readLine
                                    // waits until a line arrives or the stream ends. At the end it
                                    // returns null, which setTelemetryData counts as an error.
                                    String sDataReceived = inFromClient.readLine();
                                    setTelemetryData(sDataReceived);
                                    // Each received line is answered with "1".
                                    sendToClient.println("1");
                                }

                            } catch (IOException ex_io) {
                                // wait a tenth second, then close socket and try again
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            }

                            try {
                                // The accepted socket, and with it its streams, ends with its pass
                                socket.close();
                            } catch (Exception ex) {
                            }
                            try {
                                // Closing the server socket frees the port for the next pass's
                                // bind.
                                serverSocket.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (Settings.connectionType == 2) {
                        // TCP is client mode
                        int consecutiveErrorCount = 0;
                        while (stopThread == false) {
                            commStatus = true;
                            boolean receivedData = false;

                            int socketTimeout = 100;
                            int serverPort = 48682;
                            String serverName = Settings.connectionTcpIpAddress;

                            // A fresh socket per pass, with a 3000 ms connect timeout and a 100 ms
                            // read timeout; a connect failure skips to the display check and the
                            // next pass.
                            Socket socket = new Socket();

                            try {
                                socket.setSoTimeout(socketTimeout);
                                socket.setTcpNoDelay(true);
                                socket.connect(new InetSocketAddress(serverName, serverPort), 3000);
                                OutputStream outputStream = socket.getOutputStream();

                                while (stopThread == false) {
                                    if (commStatus == false) {
                                        break;
                                    }

                                    try {
                                        // Each request sends "1", flushed by the writer's println,
                                        // then reads one reply line; no reply within the 100 ms
                                        // read timeout throws into the catch below.
                                        PrintWriter printWriter = new PrintWriter(outputStream, true);
                                        printWriter.println("1");

                                        String inputLine = "";

                                        BufferedReader in = new BufferedReader(
                                                new InputStreamReader(
                                                        socket.getInputStream()));

                                        inputLine = in.readLine();
                                        setTelemetryData(inputLine);
                                        receivedData = true;
                                        consecutiveErrorCount = 0;

                                        if (dataErrorCount == 10) {
                                            commStatus = false;
                                        }
                                    } catch (Exception ex_io) {
                                        // After ten failed reads drop the connection and reconnect
                                        consecutiveErrorCount++;
                                        if (consecutiveErrorCount == 10) {
                                            commStatus = false;

                                            if (receivedData == false) {
                                                try {
                                                    Thread.sleep(20);
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                        }
                                    }
                                }
                                outputStream.close();
                            } catch (Exception ex) {
                            }

                            // After a pass ends, the screen is rebuilt once to show the connection
                            // message. This is skipped if mode 3 is already showing, or if a
                            // display pass is pending or ended under displayWaitTime ms ago.
                            if (displayDone && displayMode != 3 && Calendar.getInstance().getTimeInMillis() - displayDoneTime.getTimeInMillis() > displayWaitTime) {
                                waitingForApp = false;
                                resetScreen = true;
                                displayDone = false;
                                updateDisplay();
                                displayMode = 3;
                            }

                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // UDP listening mode
                        while (stopThread == false) {
                            boolean commStatus = true;

                            boolean receivedData = false;
                            // Reads time out after 200 ms. The 96-byte buffer matches the packet
                            // layout: the last field ends at offset 93 and is followed by the
                            // three-character END marker.
                            int socketTimeout = 200;
                            int packetBufferLength = 96;
                            byte[] ReceiveData = new byte[packetBufferLength];
                            DatagramPacket ReceivePacket = new DatagramPacket(ReceiveData, ReceiveData.length);
                            String packetData = "";
                            DatagramSocket serverSocket = null;
                            int consecutiveErrorCount = 0;

                            try {
                                serverSocket = new DatagramSocket(48672);
                                serverSocket.setSoTimeout(socketTimeout);

                                while (stopThread == false) {
                                    if (commStatus == false) {
                                        break;
                                    }
                                    try {
                                        serverSocket.receive(ReceivePacket);
                                        // The whole 96-byte buffer is decoded, not only the
                                        // received length, so bytes past a shorter packet keep
                                        // earlier contents; endsWith("END") tests the last three
                                        // characters of the buffer.
                                        packetData = new String(ReceiveData);

                                        if (setTelemetryData(packetData)) {
                                            receivedData = true;
                                        }
                                        consecutiveErrorCount = 0;
                                    } catch (IOException ioe) {
                                        // Until this socket has received a valid packet, each
                                        // timeout adds a 2 s pause, so an idle listener polls
                                        // about every 2.2 s.
                                        if (receivedData == false) {
                                            try {
                                                Thread.sleep(2000);
                                            } catch (InterruptedException ex) {
                                            }
                                        }
                                        consecutiveErrorCount++;
                                        // More than ten timeouts in a row end this socket and post
                                        // a rebuild showing the connection message, if mode 3 is
                                        // not already shown and no display pass is pending. Once
                                        // data has flowed, that is 11 x 200 ms, about 2.2 s;
                                        // before any data, it is about 24 s.
                                        if (consecutiveErrorCount > 10 && displayDone && displayMode != 3 && Calendar.getInstance().getTimeInMillis() - displayDoneTime.getTimeInMillis() > displayWaitTime) {
                                            commStatus = false;
                                            waitingForApp = false;
                                            resetScreen = true;
                                            displayDone = false;
                                            updateDisplay();
                                            displayMode = 3;
                                        }
                                    }
                                }
                            } catch (SocketException se) {
                                if (displayDone && displayMode != 3 && Calendar.getInstance().getTimeInMillis() - displayDoneTime.getTimeInMillis() > displayWaitTime) {
                                    waitingForApp = false;
                                    resetScreen = true;
                                    displayDone = false;
                                    updateDisplay();
                                    displayMode = 3;
                                }
                            }
                            try {
                                serverSocket.close();
                            } catch (Exception e) {
                            }
                            try {
                                serverSocket.disconnect();
                            } catch (Exception e) {
                            }
                        }
                    }
                    synchronized (MainActivity.this) {
                        stopThread = false;
                        threadStarted = false;
                    }
                }
            }
        };
        new Thread(thread).start();
    }

    /**
     * Classifies one received line or packet and updates the shared telemetry fields; it returns
     * true only for a data packet with the expected prefix and the END suffix.
     */
    protected boolean setTelemetryData(String packetData){
        boolean success = false;
        boolean setDefaults = true;

        try {
            if (packetData != null && packetData.isEmpty() == false) {
                // DataError packets set waitingForApp, so displayData shows the waiting text; ten
                // in a row also post a rebuild, once per change to mode 2.
                if (packetData.startsWith(telemetryDataStartsWith) && packetData.contains("DataError")) {
                    waitingForApp = true;
                    dataErrorCount = 0;
                    dataAppErrorCount++;
                    if (dataAppErrorCount == 10) {
                        resetScreen = true;
                        dataAppErrorCount = 0;
                        if (displayMode != 2) {
                            updateDisplay();
                            displayMode = 2;
                        }
                    }
                    setDefaults = false;
                } else if (packetData.startsWith(telemetryDataStartsWith) && packetData.endsWith("END")) {
                    try {
                        // The character at offset 18 selects which of three field sets follows.
                        // Speed, gear, RPM and current lap time at offsets 19 to 41 come in each
                        // packet; for example, offsets 26 to 31 holding " 6500" give "6500".
                        int telemetryLoop = Integer.parseInt(packetData.substring(18, 19).trim());
                        // Std telemetry data
                        telemetrySpeedMetric = packetData.substring(19, 22).trim();
                        telemetrySpeedImperial = packetData.substring(22, 25).trim();
                        telemetryGear = packetData.substring(25, 26).trim();
                        telemetryRpm = packetData.substring(26, 31).trim();
                        telemetryCurrentLapTime = packetData.substring(31, 41).trim();

                        // Loop 1: fuel, lap, best and last lap times, and oil temperature.
                        if (telemetryLoop == 1) {
                            telemetryFuelLevelMetric = packetData.substring(41, 47).trim();
                            telemetryFuelLevelImperial = packetData.substring(47, 53).trim();
                            telemetryLap = packetData.substring(53, 57).trim();
                            telemetryBestLapTime = packetData.substring(57, 69).trim();
                            telemetryLastLapTime = packetData.substring(69, 81).trim();
                            telemetryOilTempMetric = packetData.substring(81, 87).trim();
                            telemetryOilTempImperial = packetData.substring(87, 93).trim();
                        } else if (telemetryLoop == 2) {
                            telemetryWaterTempMetric = packetData.substring(41, 47).trim();
                            telemetryWaterTempImperial = packetData.substring(47, 53).trim();
                            telemetryLapDistPct = packetData.substring(53, 59).trim();
                            telemetryFuelLapsRemaining = packetData.substring(59, 64).trim();
                            telemetryPositionData = packetData.substring(64, 69).trim();
                            telemetryBestLap = packetData.substring(69, 73).trim();

                            String sTelemetryData = packetData.substring(73, 78).trim();
                            if (sTelemetryData.equals("")) {
                                telemetryDriverCarSLFirstRPM = 100000;
                            } else {
                                telemetryDriverCarSLFirstRPM = Integer.parseInt(sTelemetryData);
                            }

                            sTelemetryData = packetData.substring(78, 83).trim();
                            if (sTelemetryData.equals("")) {
                                telemetryDriverCarSLLastRPM = 100000;
                            } else {
                                telemetryDriverCarSLLastRPM = Integer.parseInt(sTelemetryData);
                            }

                            sTelemetryData = packetData.substring(83, 88).trim();
                            if (sTelemetryData.equals("")) {
                                telemetryDriverCarSLBlinkRPM = 100000;
                            } else {
                                telemetryDriverCarSLBlinkRPM = Integer.parseInt(sTelemetryData);
                            }

                            sTelemetryData = packetData.substring(88, 93).trim();
                            if (sTelemetryData.equals("")) {
                                telemetryDriverCarSLShiftRPM = 100000;
                            } else {
                                telemetryDriverCarSLShiftRPM = Integer.parseInt(sTelemetryData);
                            }

                        } else if (telemetryLoop == 3) {
                            telemetryCurrentLapDelta = packetData.substring(41, 49).trim();
                            telemetryLastLapDelta = packetData.substring(49, 57).trim();
                            telemetryFuelLevelPct = packetData.substring(57, 63).trim();
                            telemetryLastLapFuelMetric = packetData.substring(63, 68).trim();
                            telemetryLastLapFuelImperial = packetData.substring(68, 73).trim();
                            telemetryOilPressMetric = packetData.substring(73, 79).trim();
                            telemetryOilPressImperial = packetData.substring(79, 85).trim();
                            String sOnPitRoad = packetData.substring(85, 86).trim();
                            if (sOnPitRoad.equals("1")) {
                                telemetryOnPitRoad = 1;
                            } else {
                                telemetryOnPitRoad = 0;
                            }
                            telemetryTrackPitSpeedLimitMetric = packetData.substring(86, 89).trim();
                            telemetryTrackPitSpeedLimitImperial = packetData.substring(89, 92).trim();

                            sOnPitRoad = packetData.substring(92, 93).trim();
                            if (sOnPitRoad.equals("1")) {
                                telemetryAproachingPits = 1;
                            } else {
                                telemetryAproachingPits = 0;
                            }
                        }
                    } catch (Exception ex) {
                    }

                    waitingForApp = false;
                    dataErrorCount = 0;
                    dataAppErrorCount = 0;
                    // Data posts a redraw only when the last pass has finished and more than
                    // displayWaitTime ms have passed, so packets arriving faster than the screen
                    // draws only update the fields.
                    if (displayDone && Calendar.getInstance().getTimeInMillis() - displayDoneTime.getTimeInMillis() > displayWaitTime) {
                        displayDone = false;
                        updateDisplay();
                        displayMode = 1;
                    }
                    setDefaults = false;
                    success = true;
                }
            }

            // Null, empty, unprefixed or unterminated input counts toward ten consecutive errors;
            // this includes the null that readLine returns once a TCP stream has ended.
            if (setDefaults) {
                waitingForApp = false;
                dataAppErrorCount = 0;
                dataErrorCount++;
                if (dataErrorCount == 10) {
                    resetScreen = true;
                    dataErrorCount = 0;
                    // Clearing commStatus ends the inner read loop of the TCP modes, also while
                    // the message is already shown, as a client that has gone gives only nulls;
                    // the UDP loop shadows this field with a local variable, so there it has no
                    // effect.
                    commStatus = false;
                    if (displayMode != 3) {
                        updateDisplay();
                        displayMode = 3;
                    }
                }
                success = false;
            }
        } catch(Exception ex){}
        return success;
    }


    /**
     * Called by the network thread; removing any queued run before posting keeps at most one
     * displayData pending.
     */
    protected void updateDisplay(){
        displayHandler.removeCallbacks(updateRunnable);
        displayHandler.post(updateRunnable);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both actions of the volume keys are consumed, so they resize the dashboard instead of
        // changing the volume; only the press triggers a step.
        boolean success = true;

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    screenZoom();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    screenPinch();
                }
                break;
            default:
                success = super.dispatchKeyEvent(event);
        }
        return success;
    }

    /**
     * A higher index is a smaller size. The cap of 10 can exceed the list, which holds at most 10
     * sizes (indices 0 to 9); screenResize then ignores the step.
     */
    protected void screenPinch(){
        if(Settings.startScreenDisplayed == startScreenNumber) {
            // Ignored before the intro is accepted and within one second of the last change.
            if (Calendar.getInstance().getTimeInMillis() - lastScreenSizeChangeTime.getTimeInMillis() > 1000) {
                // Screen size smaller, as this is a pinch action
                int iNewScreenScaleSize = Settings.screenScaleSize + 1;
                if (iNewScreenScaleSize > 10) {
                    iNewScreenScaleSize = 10;
                }
                screenResize(iNewScreenScaleSize);
            }
        }
    }

    /**
     * Steps to a larger size, down to index 0, which is the full measured area.
     */
    protected void screenZoom(){
        if(Settings.startScreenDisplayed == startScreenNumber) {
            if (Calendar.getInstance().getTimeInMillis() - lastScreenSizeChangeTime.getTimeInMillis() > 1000) {
                // Screen size bigger, as this is a zoom action
                int iNewScreenScaleSize = Settings.screenScaleSize - 1;
                if (iNewScreenScaleSize < 0) {
                    iNewScreenScaleSize = 0;
                }
                screenResize(iNewScreenScaleSize);
            }
        }
    }

    /**
     * Applies a new size index only if it differs and exists. It stores the index as a string,
     * clears every child view including the background and the ad, re-adds the background, and
     * rebuilds the dashboard, which creates a new ad.
     */
    protected void screenResize(int iNewScreenScaleSize){
        if(iNewScreenScaleSize != Settings.screenScaleSize && iNewScreenScaleSize < screenWidthSize.size()) {
            // Changing the display - update the last screen size time var
            lastScreenSizeChangeTime = Calendar.getInstance();

            Settings.screenScaleSize = iNewScreenScaleSize;

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("screenScaleSize", Integer.toString(iNewScreenScaleSize));
            editor.commit();

            for (int i = rl.getChildCount() - 1; i >= 0; i--) {
                rl.removeViewAt(i);
            }

            setScreenDimensions();
            Display.addView(rl, MainActivity.this, viewWidth, viewHeight, leftPadding, topPadding, "MainBackground");
            setupScreen();
        }
    }

    /**
     * Posts _longPressed one second after a touch goes down; lifting the finger or any scale
     * callback cancels it.
     */
    final Handler _longPressedhandler = new Handler();
    Runnable _longPressed = new Runnable() {
        public void run() {
            openSettings();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Start the long-press timer
                _longPressedhandler.postDelayed(_longPressed, 1000);
                break;
            case MotionEvent.ACTION_UP:
                // Released before the long press fired
                _longPressedhandler.removeCallbacks(_longPressed);
                break;
        }
        scaleGestureDetector.onTouchEvent(ev);
        // Returning true claims the gesture, so the later ACTION_UP that cancels the long press is
        // delivered here.
        return true;
    }

   /**
    * Maps the scale direction to one size step: fingers closing make the dashboard smaller, and
    * spreading makes it bigger. The one-second gap in screenPinch and screenZoom limits a
    * gesture's many onScale calls to about one step per second.
    */
   public class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            double scale = detector.getScaleFactor();
            if(1 > scale){
                screenPinch();
            } else {
                screenZoom();
            }
            // Any scaling cancels the pending long press so that a pinch does not open the
            // settings.
            _longPressedhandler.removeCallbacks(_longPressed);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            _longPressedhandler.removeCallbacks(_longPressed);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            _longPressedhandler.removeCallbacks(_longPressed);
        }
    }

}
