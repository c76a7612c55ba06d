/*
 * Drives the real MainActivity through StartApp and checks what each screen shows, and how
 * settings, the menu, touches and keys change it. Each test seeds the default SharedPreferences
 * with dashboard before launching. It then reads back views by their tag, the stored preferences
 * or Settings' static fields. stopApp closes whatever a test left running, so the next test starts
 * from a fresh launch. Colour checks draw views into bitmaps, which relies on the native graphics
 * mode declared on the class.
 */
package com.elvotec.fastdashiracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The screens and the user's actions on them, through the start's own host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {

    /**
     * One harness per test; its launch and close may be called several times within a test, as the
     * restart tests do.
     */
    final StartApp app = new StartApp();

    /**
     * Runs even after a failed assertion, ending the activity and waiting for its network thread
     * before the next test starts.
     */
    @After
    public void stopApp() throws Exception {
        app.close();
    }

    /**
     * The store that the settings screen writes and that the app reads when it launches.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app past its intro screen with the given settings, as the settings screen stores them. */
    static void dashboard(StartApp app, Object... settings) {
        // Pre-storing the intro flag skips the intro screen. Settings come as alternating key and
        // value, for example ("hideOilWaterPanel", true, "displayFont", "2"). A Boolean is stored
        // as a boolean and anything else as a string, matching what check boxes and list or text
        // preferences store. An odd count fails with an index error.
        SharedPreferences.Editor editor = prefs().edit().putString("startScreenDisplayed", "6");
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                editor.putString((String) settings[i], (String) settings[i + 1]);
            }
        }
        // commit writes synchronously, so the values are in place before launch creates the
        // activity.
        editor.commit();
        app.launch();
    }

    /**
     * Null when no view with that tag is in the dashboard, which the tests use to tell that a
     * panel is not on screen.
     */
    View view(String tag) {
        return app.view(tag);
    }

    String text(String tag) {
        return app.text(tag);
    }

    /**
     * The view must already be laid out; a zero width or height makes createBitmap throw.
     */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Assumes the background is a GradientDrawable with one solid colour, and returns that colour
     * in its default state.
     */
    static int fill(View view) {
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    /** The colour of a panel's left border. */
    int border(String tag) {
        View view = view(tag);
        // x = 1 falls inside the left border, and half the height keeps clear of rounded corners;
        // on a 200-pixel-high panel the pixel read is (1, 100).
        return draw(view).getPixel(1, view.getHeight() / 2);
    }

    @Test
    public void introOkOpensTheDashboardAndLaterStartsGoStraightToIt() throws Exception {
        // No startScreenDisplayed value is stored yet, so the intro shows instead of the
        // dashboard.
        app.launch();
        assertNull(view("Speed"));
        app.act("tap IntroButton");
        // The tap stores the flag as the string "6", the same value that dashboard pre-stores.
        assertEquals("6", prefs().getString("startScreenDisplayed", null));
        assertNull(view("IntroButton"));
        assertEquals("Connecting via UDP", text("Message"));

        // The second launch reads the stored flag and goes straight to the dashboard, with its
        // empty-speed placeholder.
        app.close();
        app.launch();
        assertNull(view("IntroButton"));
        assertEquals("---", text("Speed"));
    }

    @Test
    public void fullModeShowsEveryPanel() {
        dashboard(app);
        String[] tags = {"Rpm0", "Rpm5", "Rpm11", "Message", "Speed", "PitSpeedLimit", "Gear", "Rpm", "Position",
                "Lap", "Fuel", "FuelMeter", "FuelLaps", "FuelLastLap", "WaterTemp", "OilTemp", "OilPressure",
                "CurrentLapTime", "CurrentLapDelta", "LastLapTime", "LastLapDelta", "BestLapTime", "BestLap",
                "LapProgress", "Ad"};
        // isShown needs the view and every ancestor to be visible, so each tag checks the whole
        // chain.
        for (String tag : tags) {
            assertTrue(tag, view(tag).isShown());
        }
        assertEquals("-----", text("BestLapTime"));
        // SimpleSpeed exists only in simple mode.
        assertNull(view("SimpleSpeed"));
    }

    @Test
    public void theOilAndWaterRowCanBeHidden() {
        dashboard(app, "hideOilWaterPanel", true);
        assertNull(view("WaterTemp"));
        assertNull(view("OilPressure"));
        assertNotNull(view("Fuel"));
    }

    @Test
    public void theMenuOpensTheSettingsAndAChangeAppliesBackOnTheDashboard() throws Exception {
        dashboard(app);
        // Opens PrefsActivity from the menu and ticks the box; back then resumes the dashboard,
        // whose onResume applies the change.
        app.act("menu settings; set displaySimpleMode true; back");
        assertTrue(prefs().getBoolean("displaySimpleMode", false));
        assertNotNull(view("SimpleSpeed"));
    }

    @Test
    public void onlyAOneSecondPressOpensTheSettings() throws Exception {
        dashboard(app);
        // A half-second press followed by a one-second wait must leave the settings closed. The
        // hold that follows lasts a full second and does open them, so set finds the screen.
        app.hold(500);
        app.act("wait 1");
        assertNull(app.prefs);

        app.act("hold; set hideOilWaterPanel true; back");
        assertNull(view("WaterTemp"));
    }

    @Test
    public void everySettingIsStoredAsTheTypeThatLoadSettingsReads() throws Exception {
        dashboard(app);
        // Each value goes through its preference widget, so the stored type is whatever that
        // widget writes; set rejects list values that are not among the choices.
        app.act("menu settings; set connectionType 3; set connectionTcpIpAddress 127.0.0.1; "
                + "set connectionUdpComputerName rig1; set unitSystemMetric false; set oilPressurePsi false; "
                + "set displayColour -16711936; set panelColour -16777216; set backgroundColour -8355712; "
                + "set rpmShapeMode 2; set rpmColourMode 9; set rpmAnimationLeftToRight 2; "
                + "set enableShiftLight false; set shiftLightColour -16776961; set shiftLightOffsetRpm 250; "
                + "set displaySimpleMode true; set hideBorders true; set displayFont 2; set screenOrientation 1; "
                + "set hideOilWaterPanel true; back");
        assertEquals(3, Settings.connectionType);
        assertEquals("127.0.0.1", Settings.connectionTcpIpAddress);
        // The computer name comes back upper-cased.
        assertEquals("RIG1", Settings.connectionUdpComputerName);
        assertFalse(Settings.unitSystemMetric);
        assertFalse(Settings.oilPressurePsi);
        assertEquals(Color.GREEN, Settings.displayColour);
        assertEquals(Color.BLACK, Settings.panelColour);
        assertEquals(0xFF808080, Settings.backgroundColour);
        assertEquals(2, Settings.rpmShapeMode);
        // Shape mode 2 also sets the rev-light corner radius, to twelve scaled units.
        assertEquals(Display.getScaledWidthDimension(12), Settings.rpmCornerRadius);
        assertEquals(9, Settings.rpmColourMode);
        assertEquals(2, Settings.rpmAnimationLeftToRight);
        assertFalse(Settings.enableShiftLight);
        assertEquals(Color.BLUE, Settings.shiftLightColour);
        // The offset stays a string.
        assertEquals("250", Settings.shiftLightOffsetRpm);
        assertTrue(Settings.displaySimpleMode);
        assertTrue(Settings.hideBorders);
        assertEquals(2, Settings.displayFont);
        assertEquals(1, Settings.screenOrientation);
        assertTrue(Settings.hideOilWaterPanel);
        // Not set here; it keeps the value that dashboard stored before launch.
        assertEquals(6, Settings.startScreenDisplayed);
    }

    @Test
    public void quitFromTheMenuEndsTheApp() throws Exception {
        dashboard(app);
        app.act("menu quit");
        // act sees the activity finishing and destroys it.
        assertTrue(app.main.get().isDestroyed());
    }

    @Test
    public void theVolumeKeysResizeOnceASecondAndTheSizeIsKept() throws Exception {
        dashboard(app);
        // MainActivity.viewWidth is static, so it is read straight after each action.
        int full = MainActivity.viewWidth;
        app.act("key down");
        int smaller = MainActivity.viewWidth;
        assertTrue(smaller < full);
        // One step smaller is stored as "1".
        assertEquals("1", prefs().getString("screenScaleSize", null));
        // A second press with no time in between is ignored, because resizes happen at most once a
        // second.
        app.act("key down");
        assertEquals(smaller, MainActivity.viewWidth);

        app.close();
        app.launch();
        // The relaunch restores the stored size.
        assertEquals(smaller, MainActivity.viewWidth);
        app.act("key up");
        assertEquals(full, MainActivity.viewWidth);
        // This press falls within the same second again, so it changes nothing and the "0" written
        // by the previous press stays.
        app.act("key up");
        assertEquals("0", prefs().getString("screenScaleSize", null));
    }

    /** Two fingers moving from one distance apart to another, across the middle of the screen. */
    void pinch(float fromSpan, float toSpan) {
        // Seven events share one down time and are spaced 20 ms apart. Step 0 puts the first
        // finger down and step 1 the second. Steps 2 to 4 move, step 5 lifts the second finger and
        // step 6 the first. Both fingers sit at y = 540, symmetric about x = 960.
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = 540;
        }
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
        for (int step = 0; step < actions.length; step++) {
            // The fraction is clamp(step - 1, 0, 3) / 3, so pinch(800, 200) gives spans of 800,
            // 800, 600, 400, 200, 200 and 200.
            float span = fromSpan + (toSpan - fromSpan) * Math.max(0, Math.min(3, step - 1)) / 3;
            coords[0].x = 960 - span / 2;
            coords[1].x = 960 + span / 2;
            // Only the first down and the last up carry one pointer, which reads the first entry
            // of each array.
            int pointers = step == 0 || step == actions.length - 1 ? 1 : 2;
            app.main.get().dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, actions[step], pointers,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0));
        }
    }

    @Test
    public void pinchShrinksTheDashboardAndSpreadGrowsIt() throws Exception {
        dashboard(app);
        int full = MainActivity.viewWidth;
        pinch(800, 200);
        assertTrue(MainActivity.viewWidth < full);
        // The pause takes the second gesture past the one-second spacing between resizes that the
        // volume-key test shows.
        app.act("wait 1.1");
        pinch(200, 800);
        assertEquals(full, MainActivity.viewWidth);
    }

    @Test
    public void theColourSettingsPaintTheDashboard() {
        // Colours are stored as the decimal strings of ARGB ints.
        dashboard(app, "displayColour", "-16776961", "panelColour", "-256", "backgroundColour", "-1");
        assertEquals(Color.BLUE, ((TextView) view("Speed")).getCurrentTextColor());
        assertEquals(Color.YELLOW, fill(view("GearMain")));
        assertEquals(Color.WHITE, fill(view("MainBackground")));
        // Borders take the display colour, and the pixel read lies on the border.
        assertEquals(Color.BLUE, border("GearMain"));
        assertEquals(Color.BLUE, border("TempWrapper"));
    }

    @Test
    public void hiddenBordersTakeThePanelColour() {
        // With default colours the panel fill is white, so hidden borders show white at the left
        // edge.
        dashboard(app, "hideBorders", true);
        assertEquals(Color.WHITE, border("GearMain"));
        assertEquals(Color.WHITE, border("TempWrapper"));
        assertEquals(Color.WHITE, border("LapProgress"));
    }

    @Test
    public void eachOfTheThreeFontsDrawsItsOwnDigitsWhole() throws Exception {
        Bitmap[] speeds = new Bitmap[3];
        for (int font = 0; font < 3; font++) {
            // Each pass launches afresh with one font and closes at the end, so the next pass's
            // setting is read by a new activity.
            dashboard(app, "displayFont", Integer.toString(font));
            TextView speed = (TextView) view("Speed");
            speed.setText("188");
            // Measuring again at the view's current size and laying it out makes getLineCount
            // reflect the new text, which must not wrap.
            speed.measure(View.MeasureSpec.makeMeasureSpec(speed.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(speed.getHeight(), View.MeasureSpec.EXACTLY));
            speed.layout(speed.getLeft(), speed.getTop(), speed.getRight(), speed.getBottom());
            assertEquals("three digits on one line in font " + font, 1, speed.getLineCount());
            speeds[font] = draw(speed);
            app.close();
        }
        // Every pair of renders must differ, so no two fonts draw alike.
        assertFalse(speeds[0].sameAs(speeds[1]));
        assertFalse(speeds[1].sameAs(speeds[2]));
        assertFalse(speeds[0].sameAs(speeds[2]));
    }

    @Test
    public void theOrientationSettingLocksTheScreen() throws Exception {
        // The values that getRequestedOrientation must report for the settings 0, 1 and 2.
        int[] requested = {6, 0, 8};
        for (int orientation = 0; orientation < 3; orientation++) {
            dashboard(app, "screenOrientation", Integer.toString(orientation));
            assertEquals(requested[orientation], app.main.get().getRequestedOrientation());
            app.close();
        }
    }
}
