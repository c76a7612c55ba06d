/*
 * Feeds the dashboard fixed-width telemetry records and checks the text, meters and lights that
 * result. Records go either straight into MainActivity.setTelemetryData or through real UDP, TCP
 * and USB sockets on the loopback address. record and frame build records from comma lists using
 * the widths in WIDTHS, and start fills every field with one frame once the network thread is up.
 * Later records change one layout at a time, so tests can see which values are replaced and which
 * are kept. Timed behaviour such as blinking, pit sweeps and the shift light's hold is driven by
 * real sleeps between records.
 */
package com.elvotec.fastdashiracing;

import static com.elvotec.fastdashiracing.DashboardTest.dashboard;
import static com.elvotec.fastdashiracing.DashboardTest.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Telemetry over each transport, and the rules that the dashboard's values and lights follow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TelemetryTest {

    final StartApp app = new StartApp();

    /** Each field's width: the fields of every record, then those of layouts 1, 2 and 3. */
    static final int[][] WIDTHS = {{3, 3, 1, 5, 10}, {6, 6, 4, 12, 12, 6, 6}, {6, 6, 6, 5, 5, 4, 5, 5, 5, 5},
            {8, 8, 6, 5, 5, 6, 6, 1, 3, 3, 1}};
    /**
     * The five fields that start every record, ending in a comma so a layout's list can follow. As
     * the tests read them: speed 142 and 88 in the two unit systems, gear 3, 5200 rpm and the
     * current lap time.
     */
    static final String DRIVE = "142,88,3,5200,0:41.210,";
    static final String LAYOUT1 = "45.2,11.9,3,1:42.113,1:43.050,96.1,205.0";
    /**
     * The tests treat the last four values as the rpm where the lights start (5500), where all are
     * lit (7200), where they flash (7400) and where the shift light lights (7100).
     */
    static final String LAYOUT2 = "88.4,191.1,0.31,12.3,3/24,2,5500,7200,7400,7100";
    /**
     * Holds the lap deltas, the fuel-meter fraction 0.65 and, further on, the pit limits 80 and
     * 50; the pit test changes its eighth and last values.
     */
    static final String LAYOUT3 = "-0.412,+0.937,0.65,3.41,0.90,4.21,61.1,0,80,50,1";

    @After
    public void stopApp() throws Exception {
        app.close();
    }

    /** A record as the sender writes it: prefix, computer name, layout, then its fields at their widths. */
    static String record(String name, int layout, String values) {
        // The header is "SIT", the name right-aligned in 15 characters and the one-digit layout,
        // 19 characters in all. The shared fields add 22 and each layout's fields 52, so a record
        // reaches 93 and the padding adds only "END", for 96. A blank name becomes 15 spaces.
        StringBuilder record = new StringBuilder("SIT").append(String.format("%15s", name)).append(layout);
        // The -1 limit keeps trailing empty values, which the blank-threshold test relies on. The
        // list needs at least 5 values plus the layout's field count; fewer throws an index error.
        String[] value = values.split(",", -1);
        int i = 0;
        for (int[] widths : new int[][] {WIDTHS[0], WIDTHS[layout]}) {
            for (int width : widths) {
                record.append(String.format("%" + width + "s", value[i++]));
            }
        }
        return String.format("%-93sEND", record);
    }

    static String[] frame(String name, String drive) {
        // One record per layout, all with the same leading fields, so one frame fills every panel.
        return new String[] {record(name, 1, drive + LAYOUT1), record(name, 2, drive + LAYOUT2),
                record(name, 3, drive + LAYOUT3)};
    }

    /** The dashboard with the given settings, once the network thread's first rebuild is done. */
    void start(Object... settings) throws Exception {
        dashboard(app, settings);
        // Polls up to 500 times at 10 ms, about 5 seconds, for threadStarted before the first
        // frame goes in.
        for (int i = 0; i < 500 && !app.main.get().threadStarted; i++) {
            Thread.sleep(10);
        }
        receive(frame("", DRIVE));
    }

    /** Hands each record to the app as its network thread does, then lets the screen redraw. */
    void receive(String... records) throws Exception {
        for (String record : records) {
            // Records arrive at least 15 ms apart, and idle runs whatever the call left on the
            // main looper before the next record.
            Thread.sleep(15);
            app.main.get().setTelemetryData(record);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    View view(String tag) {
        return app.view(tag);
    }

    String text(String tag) {
        return app.text(tag);
    }

    /** The rev lights, # for lit and . for off. */
    static String lights() {
        // The twelve rev lights, read left to right from MainActivity's static fields.
        View[] leds = {MainActivity.Rpm0, MainActivity.Rpm1, MainActivity.Rpm2, MainActivity.Rpm3, MainActivity.Rpm4,
                MainActivity.Rpm5, MainActivity.Rpm6, MainActivity.Rpm7, MainActivity.Rpm8, MainActivity.Rpm9,
                MainActivity.Rpm10, MainActivity.Rpm11};
        StringBuilder lights = new StringBuilder();
        for (View led : leds) {
            // Any fill other than the off colour counts as lit, whatever its hue.
            lights.append(fill(led) == Settings.rpmOffColour ? '.' : '#');
        }
        return lights.toString();
    }

    int shiftLight() {
        return fill(view("GearMain"));
    }

    void until(BooleanSupplier shown) throws Exception {
        // Up to 100 looper runs of 100 ms, about 10 seconds, checking before each one; the final
        // assertion fails the test if the condition never held.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            app.run(100);
        }
        assertTrue(shown.getAsBoolean());
    }

    @Test
    public void udpShowsTheRecordsOfTheFilteredComputerOnlyUntilItFallsSilent() throws Exception {
        // The trailing space and lower case show that the filter is trimmed and upper-cased.
        dashboard(app, "connectionUdpComputerName", "rig1 ");
        assertEquals("Connecting via UDP - Filter: RIG1", text("Message"));
        try (DatagramSocket socket = new DatagramSocket()) {
            // Frames are resent every 100 ms until the speed appears, because packets sent before
            // the app's socket is bound are dropped. RIG2's frames carry values such as 999 that
            // must never be shown.
            for (int i = 0; i < 100 && !"142".equals(text("Speed")); i++) {
                for (String name : new String[] {"RIG1", "RIG2"}) {
                    for (String record : frame(name, name.equals("RIG1") ? DRIVE : "999,620,7,9000,0:01.000,")) {
                        byte[] data = record.getBytes("US-ASCII");
                        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 48672));
                    }
                }
                app.run(100);
            }
            // A further 300 ms lets queued packets arrive before the checks that only RIG1's
            // values show.
            app.run(300);
        }
        assertEquals("142", text("Speed"));
        assertEquals("3", text("Gear"));
        assertEquals("5200", text("Rpm"));
        // The connection message is hidden while records arrive and returns once the sender stops.
        assertNull(text("Message"));
        until(() -> text("Message") != null);
        assertEquals("Connecting via UDP - Filter: RIG1", text("Message"));
    }

    @Test
    public void tcpAsksTheSenderForEachRecord() throws Exception {
        // The test plays the sender on port 48682, which the app connects to at its TCP address.
        try (ServerSocket server = new ServerSocket(48682)) {
            Thread sender = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    PrintStream out = new PrintStream(socket.getOutputStream(), true);
                    String[] records = frame("PC", DRIVE);
                    // A record goes out only after each "1" line from the app, cycling through the
                    // three layouts. Any other line, or the end of the stream, ends the loop.
                    for (int i = 0; "1".equals(in.readLine()); i++) {
                        out.print(records[i % 3] + "\n");
                    }
                } catch (Exception e) {
                    // the app went away
                }
            });
            sender.start();
            dashboard(app, "connectionType", "2", "connectionTcpIpAddress", "127.0.0.1");
            until(() -> "1:43.050".equals(text("LastLapTime")));
            assertEquals("142", text("Speed"));
            // Position comes from layout 2, so the test expects more than one request to have been
            // answered by now.
            assertEquals("3/24", text("Position"));
        }
    }

    @Test
    public void usbTakesRecordsFromTheSenderAndAnswersEach() throws Exception {
        dashboard(app);
        // A quick second trip to the settings, while the UDP thread that it stopped is still ending
        app.act("menu settings; back; menu settings; set connectionType 3; back");
        assertEquals("Connecting via USB", text("Message"));
        AtomicBoolean shown = new AtomicBoolean();
        Thread sender = new Thread(() -> {
            int gone = 0;
            for (int tries = 0; tries < 100; tries++) {
                // The app listens on port 48692 and the test connects as the client. A refused
                // connection lands in the catch and is retried, up to 100 tries.
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 48692)) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    PrintStream out = new PrintStream(socket.getOutputStream(), true);
                    // Two clients leave after a blank line, the second while the message is shown
                    if (gone < 2) {
                        out.print("\n");
                        out.flush();
                        if ("1".equals(in.readLine())) {
                            // Counts a client only when the app answered its blank line with "1".
                            gone++;
                        }
                        socket.close();
                        Thread.sleep(50);
                        continue;
                    }
                    String[] records = frame("PC", DRIVE);
                    // Sends until the main thread sets shown. Each record waits for the app's "1"
                    // reply, and any other reply ends the sender.
                    for (int i = 0; !shown.get() && i < 10000; i++) {
                        out.print(records[i % 3] + "\n");
                        out.flush();
                        if (!"1".equals(in.readLine())) {
                            return;
                        }
                        Thread.sleep(10);
                    }
                    return;
                } catch (Exception e) {
                    try {
                        // Off the app's 200 ms listening pass, so a retry lands in its accept
                        Thread.sleep(50);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        });
        sender.start();
        // CurrentLapDelta is a layout-3 value, so the app has read at least the first three
        // records.
        until(() -> "-0.412".equals(text("CurrentLapDelta")));
        assertEquals("142", text("Speed"));
        // Stops the sender so that join returns.
        shown.set(true);
        sender.join();
    }

    @Test
    public void eachLayoutRefreshesItsOwnFields() throws Exception {
        start();
        // Every panel holds the values from the one frame that start sent.
        assertEquals("142", text("Speed"));
        assertEquals("3", text("Gear"));
        assertEquals("5200", text("Rpm"));
        assertEquals("0:41.210", text("CurrentLapTime"));
        assertEquals("45.2", text("Fuel"));
        assertEquals("3", text("Lap"));
        assertEquals("1:42.113", text("BestLapTime"));
        assertEquals("1:43.050", text("LastLapTime"));
        assertEquals("96.1", text("OilTemp"));
        assertEquals("88.4", text("WaterTemp"));
        assertEquals("12.3", text("FuelLaps"));
        assertEquals("3/24", text("Position"));
        assertEquals("Lap 2", text("BestLap"));
        assertEquals("-0.412", text("CurrentLapDelta"));
        assertEquals("+0.937", text("LastLapDelta"));
        assertEquals("3.41", text("FuelLastLap"));
        assertEquals("61.1", text("OilPressure"));
        assertEquals("80", text("PitSpeedLimit"));
        RelativeLayout.LayoutParams meter = (RelativeLayout.LayoutParams) view("FuelMeter").getLayoutParams();
        RelativeLayout.LayoutParams fuel = (RelativeLayout.LayoutParams) view("FuelMeterIndicator").getLayoutParams();
        // The indicator takes 0.65 of the meter's height and shares its bottom edge; a 200-pixel
        // meter gets a 130-pixel indicator ending where the meter ends.
        assertEquals((int) (meter.height * 0.65), fuel.height);
        assertEquals(meter.topMargin + meter.height, fuel.topMargin + fuel.height);
        View progress = view("LapProgressIndicator");
        assertEquals(View.VISIBLE, progress.getVisibility());
        int lapStart = ((RelativeLayout.LayoutParams) progress.getLayoutParams()).leftMargin;

        // Only the layout-2 progress value changes, from 0.31 to 0.62, and the indicator moves
        // right.
        receive(record("", 2, "150,93,4,6000,0:42.000,88.4,191.1,0.62,12.3,3/24,2,5500,7200,7400,7100"));
        assertTrue(((RelativeLayout.LayoutParams) progress.getLayoutParams()).leftMargin > lapStart);
        // A layout-1 record replaces the shared and layout-1 fields. Water temperature from layout
        // 2 and the delta from layout 3 keep their earlier values.
        receive(record("", 1, "150,93,4,6000,0:42.000,44.0,11.6,4,1:42.113,1:42.500,97.0,206.6"));
        assertEquals("150", text("Speed"));
        assertEquals("44.0", text("Fuel"));
        assertEquals("88.4", text("WaterTemp"));
        assertEquals("-0.412", text("CurrentLapDelta"));
    }

    @Test
    public void simpleModeShowsSpeedAndGearOnly() throws Exception {
        // The metric flag is stored as a string.
        start("displaySimpleMode", true, "unitSystemMetric", "false");
        // Under the non-metric setting, the simple speed shows the second speed value, 88.
        assertEquals("88", text("SimpleSpeed"));
        assertEquals("3", text("SimpleGear"));
        assertNull(view("Fuel"));
        assertNull(view("Speed"));
        // 7100 reaches the shift threshold, which turns GearMain yellow in simple mode too.
        receive(rpm(7100));
        assertEquals(Color.YELLOW, shiftLight());
    }

    @Test
    public void imperialUnitsAndMetricOilPressure() throws Exception {
        start("unitSystemMetric", "false", "oilPressurePsi", "false");
        // Each value switches to the other unit's field: 88 rather than 142, 11.9 rather than
        // 45.2, and 4.21 rather than 61.1 for oil pressure.
        assertEquals("88", text("Speed"));
        assertEquals("11.9", text("Fuel"));
        assertEquals("0.90", text("FuelLastLap"));
        assertEquals("205.0", text("OilTemp"));
        assertEquals("191.1", text("WaterTemp"));
        assertEquals("4.21", text("OilPressure"));
        assertEquals("50", text("PitSpeedLimit"));
    }

    @Test
    public void missingValuesShowDashesAndALastLapEqualToTheBestIsStarred() throws Exception {
        start();
        // All three layouts arrive with blank or "- -" fields, and the last and best laps are both
        // 1:41.870.
        receive(record("", 1, "0,0,N,3,- -,- -,- -,,1:41.870,1:41.870,,"),
                record("", 2, "0,0,N,3,- -,,,0,- -,,0,5500,7200,7400,7100"),
                record("", 3, "0,0,N,3,- -,,,0,- -,- -,,,0,,,0"));
        assertEquals("----", text("Rpm"));
        assertEquals("-----", text("CurrentLapTime"));
        // A last lap equal to the best gets a trailing star.
        assertEquals("1:41.870*", text("LastLapTime"));
        assertEquals("---", text("Lap"));
        assertEquals("---", text("OilTemp"));
        assertEquals("---", text("FuelLaps"));
        assertEquals("---", text("Position"));
        assertEquals("-----", text("BestLap"));
        assertEquals("-----", text("CurrentLapDelta"));
        assertEquals("---", text("FuelLastLap"));
        // The pit limit alone shows nothing rather than dashes.
        assertEquals("", text("PitSpeedLimit"));
    }

    @Test
    public void dataErrorShowsWaitingForTheGameUntilRecordsReturn() throws Exception {
        start();
        // The usual header with DataError in place of the layout and fields, padded to the same 96
        // characters.
        String dataError = String.format("%-93sEND", "SIT" + String.format("%15s", "") + "DataError");
        // Nine in a row leave the dashboard as it was; the tenth shows the waiting message.
        for (int i = 0; i < 9; i++) {
            receive(dataError);
        }
        assertNull(text("Message"));
        receive(dataError);
        assertEquals("Waiting for iRacing", text("Message"));

        // One good frame clears the message and shows values again.
        receive(frame("", DRIVE));
        assertNull(text("Message"));
        assertEquals("142", text("Speed"));
    }

    @Test
    public void tenBadRecordsInARowBringBackTheConnectionMessage() throws Exception {
        start();
        // The first 60 characters of a layout-1 record, too short to be read as a record.
        String cut = frame("", DRIVE)[0].substring(0, 60);
        for (int i = 0; i < 9; i++) {
            receive(cut);
        }
        // A good frame in between resets the count, so the next nine cut records still change
        // nothing.
        receive(frame("", DRIVE));
        for (int i = 0; i < 9; i++) {
            receive(cut);
        }
        assertEquals("142", text("Speed"));
        receive(cut);
        assertEquals("Connecting via UDP", text("Message"));
        // The tenth in a row brings back the connection message and resets the speed to its
        // placeholder.
        assertEquals("---", text("Speed"));
    }

    @Test
    public void blankShiftLightThresholdsKeepTheLightsOff() throws Exception {
        start();
        // 9000 rpm with all four thresholds blank, which the -1 split keeps as empty fields.
        receive(record("", 2, "142,88,3,9000,0:41.210,88.4,191.1,0.31,12.3,3/24,2,,,,"));
        assertEquals("............", lights());
        assertEquals(Color.WHITE, shiftLight());
    }

    String[] rpm(int rpm) {
        // Only a layout-1 record, so the thresholds stay those of the layout-2 record that start
        // sent.
        return new String[] {record("", 1, "142,88,3," + rpm + ",0:41.210," + LAYOUT1)};
    }

    @Test
    public void theLightsRunLeftToRightFromTheFirstRpm() throws Exception {
        start();
        // With thresholds 5500 and 7200, 5500 lights nothing, 6000 the first four and 7200 all
        // twelve.
        receive(rpm(5500));
        assertEquals("............", lights());
        receive(rpm(6000));
        assertEquals("####........", lights());
        // The default colour mode paints the first light this green-yellow, and the default shape
        // rounds it with a 64-unit scaled radius.
        assertEquals(Color.rgb(159, 255, 0), fill(MainActivity.Rpm0));
        assertEquals(Display.getScaledWidthDimension(64), ((GradientDrawable) MainActivity.Rpm0.getBackground()).getCornerRadius(), 0);
        receive(rpm(7200));
        assertEquals("############", lights());
    }

    @Test
    public void outsideInLightsPairsInTheDisplayColour() throws Exception {
        // Animation 2 lights from both ends, colour mode 7 uses the display colour (here blue),
        // and shape mode 2 gives a 12-unit radius.
        start("rpmAnimationLeftToRight", "2", "rpmColourMode", "7", "displayColour", "-16776961", "rpmShapeMode", "2");
        receive(rpm(6000));
        assertEquals("##........##", lights());
        assertEquals(Color.BLUE, fill(MainActivity.Rpm11));
        assertEquals(Display.getScaledWidthDimension(12), ((GradientDrawable) MainActivity.Rpm0.getBackground()).getCornerRadius(), 0);
        receive(rpm(6900));
        // At 6900 five lights from each end are lit, leaving the middle pair off.
        assertEquals("#####..#####", lights());
    }

    @Test
    public void theLightsFlashAtTheBlinkRpm() throws Exception {
        start();
        // At 7450 the lights alternate between all off and all on, one state per check 110 ms
        // apart, starting off.
        receive(rpm(7450));
        assertEquals("............", lights());
        Thread.sleep(110);
        receive(rpm(7450));
        assertEquals("############", lights());
        Thread.sleep(110);
        receive(rpm(7450));
        assertEquals("............", lights());
        // After the pause, a normal rpm shows the usual bar again.
        Thread.sleep(250);
        receive(rpm(6000));
        assertEquals("####........", lights());
    }

    @Test
    public void onPitRoadAPairSweepsInwards() throws Exception {
        start();
        // A layout-3 record with the pit values set; the outermost pair lights red.
        String pit = record("", 3, "60,37,2,3000,0:41.210,-0.412,+0.937,0.65,3.41,0.90,4.21,61.1,1,80,50,0");
        receive(pit);
        assertEquals("#..........#", lights());
        assertEquals(Color.RED, fill(MainActivity.Rpm0));
        // After 260 ms the lit pair has moved one step inwards.
        Thread.sleep(260);
        receive(pit);
        assertEquals(".#........#.", lights());
    }

    @Test
    public void theShiftLightLightsAtTheShiftRpmAndHoldsBriefly() throws Exception {
        start();
        assertEquals(Color.WHITE, shiftLight());
        // At 7100 GearMain turns yellow. A drop to 6000 keeps it yellow at first, and it returns
        // to white once about 160 ms have passed.
        receive(rpm(7100));
        assertEquals(Color.YELLOW, shiftLight());
        receive(rpm(6000));
        assertEquals(Color.YELLOW, shiftLight());
        Thread.sleep(160);
        receive(rpm(6000));
        assertEquals(Color.WHITE, shiftLight());
    }

    @Test
    public void theShiftLightOffsetMovesItsRpm() throws Exception {
        start("shiftLightOffsetRpm", "200");
        // The offset moves the threshold from 7100 to 7300, so 7250 stays white and 7300 lights.
        receive(rpm(7250));
        assertEquals(Color.WHITE, shiftLight());
        receive(rpm(7300));
        assertEquals(Color.YELLOW, shiftLight());
    }
}
