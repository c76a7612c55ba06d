/*
 * Drives a row of twelve rev-light views on MainActivity (Rpm0 to Rpm11) from an integer meter
 * count. Each view is painted with a rounded GradientDrawable in either an on colour or
 * Settings.rpmOffColour. setRpmOnColours fills the twelve per-light colours from a numbered
 * scheme, and displayMeter reads them on every repaint, so a scheme must be chosen before the
 * lights are drawn. displayMeter draws one of three patterns: a bar filling left to right, a bar
 * filling from both ends toward the middle, or, when the pit-lane flag is non-zero, a single lit
 * pair stepping inward on a timer. Above a flash threshold the bar blinks, alternating between a
 * full display and all lights dark, and every counter and timestamp behind this is a static field
 * kept between calls.
 */
package com.elvotec.fastdashiracing;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.Calendar;

/**
 * Has only static members, so there is one meter state per process, and every call of displayMeter
 * reads and updates the same timestamps and counters.
 */
public class RevMeter {

    /**
     * Time of the last on/off toggle while flashing; it is read before this class ever writes it,
     * so it must hold a Calendar before the non-pit path reaches the flash window.
     */
    public static Calendar lastRpmMaxChangeTime = null;
    /**
     * Time of the most recent call whose count reached rpmFlashValue; it must be non-null before
     * the first non-pit call with a count below that value, because the flash window check reads
     * it.
     */
    public static Calendar lastRpmMaxStartTime = null;
    /**
     * Time the pit animation last advanced a step; every pit-lane call reads it, so it must be set
     * before the first one.
     */
    public static Calendar lastInPitLoopCountChangeTime = null;
    /**
     * rpmMinValue and rpmMaxValue bound the span the bar covers; each non-pit call recomputes the
     * thresholds from them, so they can change between calls.
     */
    public static int rpmMinValue = 0;
    public static int rpmMaxValue = 0;
    /**
     * Current step of the pit animation, 1 to 6 once running; at 0 no pair is lit. Every non-pit
     * call resets it to 0.
     */
    public static int inPitLoopCount = 0;
    /**
     * Count at or above which flash mode starts; it is compared with the raw count, not with the
     * bar's thresholds.
     */
    public static int rpmFlashValue = 0;
    /**
     * On colours for lights 0 to 11, filled by setRpmOnColours; left-to-right mode uses all
     * twelve, while outside-in mode and the pit animation use only odd-numbered ones.
     */
    private static int rpmOn0 = 0;
    private static int rpmOn1 = 0;
    private static int rpmOn2 = 0;
    private static int rpmOn3 = 0;
    private static int rpmOn4 = 0;
    private static int rpmOn5 = 0;
    private static int rpmOn6 = 0;
    private static int rpmOn7 = 0;
    private static int rpmOn8 = 0;
    private static int rpmOn9 = 0;
    private static int rpmOn10 = 0;
    private static int rpmOn11 = 0;
    /**
     * Count step between neighbouring thresholds, recomputed on each non-pit call from the current
     * span and the chosen pattern.
     */
    private static int rpmIncrement = 0;
    /**
     * True while inside the 200 ms flash window; it only affects the lit-or-dark decision within
     * the same call.
     */
    private static boolean flashMode = false;
    /**
     * Blink phase; true means a repaint inside the flash window goes fully dark. It is cleared
     * whenever the window ends, so the bar is never left dark afterwards.
     */
    private static boolean rpmMaxFlashModeLightOff = false;


    /**
     * Repaints all twelve lights for one reading and must be called repeatedly, because blinking
     * and the pit animation only advance when a call finds enough time has passed. newMeterCount
     * uses the same scale as rpmMinValue, rpmMaxValue and rpmFlashValue, and a non-zero inPitLane
     * selects the pit animation. Calls must run on the thread that owns the views, since each
     * branch sets view backgrounds directly.
     */
    public static void displayMeter(Activity activity, int newMeterCount, int inPitLane) {
        // Working copy of the count that flash mode may overwrite, so the threshold checks below
        // see a boosted value without changing the caller's input.
        int displayCount = newMeterCount;

        // meter not in pit
        if (inPitLane == 0) {

            // Resetting here means the next pit entry starts with the outermost pair once the
            // first 250 ms step fires.
            inPitLoopCount = 0;

            // start of flash mode
            if (displayCount >= rpmFlashValue) {
                // Refreshed on every call at or above the threshold, so the flash window keeps
                // extending while the count stays high and ends 200 ms after the last such call.
                lastRpmMaxStartTime = Calendar.getInstance();
            }

            // within the flash period toggle the lights every 100 ms
            if (Calendar.getInstance().getTimeInMillis() - lastRpmMaxStartTime.getTimeInMillis() < 200) {
                // Example: with rpmFlashValue 7800, a count of 7900 stamps the start time, and
                // calls within the next 200 ms still flash even if the count has dropped to 7000.
                flashMode = true;
                // Forcing the count 20 above the flash value lights every light whose threshold
                // lies below it, so the bar shows near full while blinking, whatever the real
                // count.
                displayCount = rpmFlashValue + 20;
                // Toggles at most once per call and only after more than 100 ms since the last
                // toggle, so the real blink rate also depends on how often displayMeter is called.
                if (Calendar.getInstance().getTimeInMillis() - lastRpmMaxChangeTime.getTimeInMillis() > 100) {
                    // Stamping the toggle time here starts the next 100 ms interval from this
                    // call, not from the previous deadline.
                    lastRpmMaxChangeTime = Calendar.getInstance();
                    if (!rpmMaxFlashModeLightOff) {
                        rpmMaxFlashModeLightOff = true;
                    } else {
                        rpmMaxFlashModeLightOff = false;
                    }
                }
            } else {
                flashMode = false;
                rpmMaxFlashModeLightOff = false;
            }
            // not in rpmMax display mode, or flash lights currently on
            if (displayCount < rpmFlashValue && !flashMode || !rpmMaxFlashModeLightOff) {
                // Value 1 selects the twelve-step bar; any other value selects the mirrored
                // six-pair bar.
                if (Settings.rpmAnimationLeftToRight == 1) {
                    // Twelve lights share eleven gaps, and the cast truncates. Example: min 3000
                    // and max 8500 give 5500 / 11 = 500, so light k comes on when the count is
                    // above 3000 + 500 * k, and light 11 needs more than 8500.
                    rpmIncrement = (int) ((rpmMaxValue - rpmMinValue) / 11.0);
                    // rpm left to right
                    // turn leds on and off
                    if (displayCount > rpmMinValue) {
                        // Comparisons are strict, so a count exactly on a threshold leaves that
                        // light off. Each light gets its own freshly built drawable.
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn0);
                        MainActivity.Rpm0.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm0.setBackgroundDrawable(gd);
                    }
                    // Light 1 needs a count above min + increment; with min 3000 and an increment
                    // of 500, that is above 3500.
                    if (displayCount > (rpmMinValue + rpmIncrement * 1)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn1);
                        MainActivity.Rpm1.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm1.setBackgroundDrawable(gd);
                    }
                    if (displayCount > (rpmMinValue + rpmIncrement * 2)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn2);
                        MainActivity.Rpm2.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm2.setBackgroundDrawable(gd);
                    }
                    if (displayCount > (rpmMinValue + rpmIncrement * 3)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn3);
                        MainActivity.Rpm3.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm3.setBackgroundDrawable(gd);
                    }
                    if (displayCount > (rpmMinValue + rpmIncrement * 4)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn4);
                        MainActivity.Rpm4.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm4.setBackgroundDrawable(gd);
                    }
                    if (displayCount > (rpmMinValue + rpmIncrement * 5)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn5);
                        MainActivity.Rpm5.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm5.setBackgroundDrawable(gd);
                    }
                    if (displayCount > (rpmMinValue + rpmIncrement * 6)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn6);
                        MainActivity.Rpm6.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm6.setBackgroundDrawable(gd);
                    }
                    if (displayCount > (rpmMinValue + rpmIncrement * 7)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn7);
                        MainActivity.Rpm7.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm7.setBackgroundDrawable(gd);
                    }
                    if (displayCount > (rpmMinValue + rpmIncrement * 8)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn8);
                        MainActivity.Rpm8.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm8.setBackgroundDrawable(gd);
                    }
                    if (displayCount > (rpmMinValue + rpmIncrement * 9)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn9);
                        MainActivity.Rpm9.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm9.setBackgroundDrawable(gd);
                    }
                    if (displayCount > (rpmMinValue + rpmIncrement * 10)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn10);
                        MainActivity.Rpm10.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm10.setBackgroundDrawable(gd);
                    }
                    // Because the increment is truncated, min + 11 * increment never exceeds
                    // rpmMaxValue, so the last light can come on slightly below the maximum.
                    if (displayCount > (rpmMinValue + rpmIncrement * 11)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn11);
                        MainActivity.Rpm11.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm11.setBackgroundDrawable(gd);
                    }
                } else {
                    // rpm outside in
                    // turn leds on and off
                    rpmIncrement = (int) ((rpmMaxValue - rpmMinValue) / 5.0);
                    // Six thresholds share five gaps between min and max. Example: min 3000 and
                    // max 8000 give an increment of 1000, so the outer pair 0 and 11 lights above
                    // 3000 and the middle pair 5 and 6 above 8000. Each pair uses one drawable for
                    // both of its views and takes the odd-numbered colours rpmOn1, rpmOn3 and so
                    // on up to rpmOn11.
                    if (displayCount > (rpmMinValue)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn1);
                        MainActivity.Rpm0.setBackgroundDrawable(gd);
                        MainActivity.Rpm11.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm0.setBackgroundDrawable(gd);
                        MainActivity.Rpm11.setBackgroundDrawable(gd);
                    }
                    // Second pair inward, lights 1 and 10, in colour rpmOn3.
                    if (displayCount > (rpmMinValue + rpmIncrement)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn3);
                        MainActivity.Rpm1.setBackgroundDrawable(gd);
                        MainActivity.Rpm10.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm1.setBackgroundDrawable(gd);
                        MainActivity.Rpm10.setBackgroundDrawable(gd);
                    }
                    if (displayCount > (rpmMinValue + rpmIncrement * 2)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn5);
                        MainActivity.Rpm2.setBackgroundDrawable(gd);
                        MainActivity.Rpm9.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm2.setBackgroundDrawable(gd);
                        MainActivity.Rpm9.setBackgroundDrawable(gd);
                    }
                    if (displayCount > (rpmMinValue + rpmIncrement * 3)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn7);
                        MainActivity.Rpm3.setBackgroundDrawable(gd);
                        MainActivity.Rpm8.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm3.setBackgroundDrawable(gd);
                        MainActivity.Rpm8.setBackgroundDrawable(gd);
                    }
                    if (displayCount > (rpmMinValue + rpmIncrement * 4)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn9);
                        MainActivity.Rpm4.setBackgroundDrawable(gd);
                        MainActivity.Rpm7.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm4.setBackgroundDrawable(gd);
                        MainActivity.Rpm7.setBackgroundDrawable(gd);
                    }
                    // The innermost pair lights only above min + 5 * increment, which is at most
                    // rpmMaxValue after truncation.
                    if (displayCount > (rpmMinValue + rpmIncrement * 5)) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(rpmOn11);
                        MainActivity.Rpm5.setBackgroundDrawable(gd);
                        MainActivity.Rpm6.setBackgroundDrawable(gd);
                    } else {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadius(Settings.rpmCornerRadius);
                        gd.setColor(Settings.rpmOffColour);
                        MainActivity.Rpm5.setBackgroundDrawable(gd);
                        MainActivity.Rpm6.setBackgroundDrawable(gd);
                    }
                }
            } else {
                // flash mode with lights off: turn all leds off
                GradientDrawable gd = new GradientDrawable();
                // A single drawable is shared by all twelve views for the dark half of the blink.
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(Settings.rpmOffColour);
                MainActivity.Rpm0.setBackgroundDrawable(gd);
                MainActivity.Rpm1.setBackgroundDrawable(gd);
                MainActivity.Rpm2.setBackgroundDrawable(gd);
                MainActivity.Rpm3.setBackgroundDrawable(gd);
                MainActivity.Rpm4.setBackgroundDrawable(gd);
                MainActivity.Rpm5.setBackgroundDrawable(gd);
                MainActivity.Rpm6.setBackgroundDrawable(gd);
                MainActivity.Rpm7.setBackgroundDrawable(gd);
                MainActivity.Rpm8.setBackgroundDrawable(gd);
                MainActivity.Rpm9.setBackgroundDrawable(gd);
                MainActivity.Rpm10.setBackgroundDrawable(gd);
                MainActivity.Rpm11.setBackgroundDrawable(gd);
            }
        } else {
            // if meter in pit change pattern

            // time since change > 0.25 secs then record change time
            if (Calendar.getInstance().getTimeInMillis() - lastInPitLoopCountChangeTime.getTimeInMillis() > 250) {
                // Steps the animation at most once per call, after more than 250 ms, so a full
                // sweep of six steps takes at least 1.5 s.
                lastInPitLoopCountChangeTime = Calendar.getInstance();
                inPitLoopCount++;
                // Wraps 6 back to 1, so the count cycles from 1 to 6 and never returns to 0 while
                // in the pit. Example: from 6 the next step gives 7, which is reset to 1 and
                // lights the outer pair again.
                if (inPitLoopCount > 6) {
                    inPitLoopCount = 1;
                }
            }
            // turn leds on and off
            if (inPitLoopCount == 1) {
                // Each step lights exactly one mirrored pair in rpmOn11 and darkens the other
                // five; step 1 is the outer pair 0 and 11, and step 6 is the middle pair 5 and 6.
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(rpmOn11);
                MainActivity.Rpm0.setBackgroundDrawable(gd);
                MainActivity.Rpm11.setBackgroundDrawable(gd);
            } else {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(Settings.rpmOffColour);
                MainActivity.Rpm0.setBackgroundDrawable(gd);
                MainActivity.Rpm11.setBackgroundDrawable(gd);
            }
            if (inPitLoopCount == 2) {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(rpmOn11);
                MainActivity.Rpm1.setBackgroundDrawable(gd);
                MainActivity.Rpm10.setBackgroundDrawable(gd);
            } else {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(Settings.rpmOffColour);
                MainActivity.Rpm1.setBackgroundDrawable(gd);
                MainActivity.Rpm10.setBackgroundDrawable(gd);
            }
            if (inPitLoopCount == 3) {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(rpmOn11);
                MainActivity.Rpm2.setBackgroundDrawable(gd);
                MainActivity.Rpm9.setBackgroundDrawable(gd);
            } else {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(Settings.rpmOffColour);
                MainActivity.Rpm2.setBackgroundDrawable(gd);
                MainActivity.Rpm9.setBackgroundDrawable(gd);
            }
            if (inPitLoopCount == 4) {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(rpmOn11);
                MainActivity.Rpm3.setBackgroundDrawable(gd);
                MainActivity.Rpm8.setBackgroundDrawable(gd);
            } else {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(Settings.rpmOffColour);
                MainActivity.Rpm3.setBackgroundDrawable(gd);
                MainActivity.Rpm8.setBackgroundDrawable(gd);
            }
            if (inPitLoopCount == 5) {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(rpmOn11);
                MainActivity.Rpm4.setBackgroundDrawable(gd);
                MainActivity.Rpm7.setBackgroundDrawable(gd);
            } else {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(Settings.rpmOffColour);
                MainActivity.Rpm4.setBackgroundDrawable(gd);
                MainActivity.Rpm7.setBackgroundDrawable(gd);
            }
            if (inPitLoopCount == 6) {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(rpmOn11);
                MainActivity.Rpm5.setBackgroundDrawable(gd);
                MainActivity.Rpm6.setBackgroundDrawable(gd);
            } else {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Settings.rpmCornerRadius);
                gd.setColor(Settings.rpmOffColour);
                MainActivity.Rpm5.setBackgroundDrawable(gd);
                MainActivity.Rpm6.setBackgroundDrawable(gd);
            }
        }

    }

    /**
     * Fills the twelve on colours from a numbered scheme; values outside 1 to 9 leave the previous
     * colours in place. Modes 7 to 9 copy Settings colours at call time, so this must be called
     * again after those settings change.
     */
    public static void setRpmOnColours(int rpmColourMode) {

        if (rpmColourMode == 1) {
            // green -> red
            rpmOn0 = Color.rgb(159, 255, 0);
            // Mode 1: red rises by 32 over lights 0 to 3 to reach yellow. Green then falls by 32
            // per light, with a last step of 31, to pure red at light 11.
            rpmOn1 = Color.rgb(191, 255, 0);
            rpmOn2 = Color.rgb(223, 255, 0);
            rpmOn3 = Color.rgb(255, 255, 0);
            rpmOn4 = Color.rgb(255, 223, 0);
            rpmOn5 = Color.rgb(255, 191, 0);
            rpmOn6 = Color.rgb(255, 159, 0);
            rpmOn7 = Color.rgb(255, 127, 0);
            rpmOn8 = Color.rgb(255, 95, 0);
            rpmOn9 = Color.rgb(255, 63, 0);
            rpmOn10 = Color.rgb(255, 31, 0);
            rpmOn11 = Color.rgb(255, 0, 0);
        } else if (rpmColourMode == 2) {
            // grn grn grn grn red red red red blue blue blue blue
            rpmOn0 = Color.rgb(128, 255, 0);
            // Mode 2 uses three blocks of four lights, one colour per block. Outside-in mode
            // samples only odd lights, so there it shows two pairs per block.
            rpmOn1 = Color.rgb(128, 255, 0);
            rpmOn2 = Color.rgb(128, 255, 0);
            rpmOn3 = Color.rgb(128, 255, 0);
            rpmOn4 = Color.rgb(255, 0, 0);
            rpmOn5 = Color.rgb(255, 0, 0);
            rpmOn6 = Color.rgb(255, 0, 0);
            rpmOn7 = Color.rgb(255, 0, 0);
            rpmOn8 = Color.rgb(0, 0, 255);
            rpmOn9 = Color.rgb(0, 0, 255);
            rpmOn10 = Color.rgb(0, 0, 255);
            rpmOn11 = Color.rgb(0, 0, 255);
        } else if (rpmColourMode == 3) {
            // red progression
            rpmOn11 = Color.parseColor("#FF0000");
            // Modes 3 to 6 share one shape: one channel stays at FF while the other two fall from
            // 83 at light 0 to 00 at light 11, in steps of 0B or 0C, so the lights deepen toward
            // the end of the bar. Six-digit strings give opaque colours.
            rpmOn10 = Color.parseColor("#FF0B0B");
            rpmOn9 = Color.parseColor("#FF1717");
            rpmOn8 = Color.parseColor("#FF2323");
            rpmOn7 = Color.parseColor("#FF2F2F");
            rpmOn6 = Color.parseColor("#FF3B3B");
            rpmOn5 = Color.parseColor("#FF4747");
            rpmOn4 = Color.parseColor("#FF5353");
            rpmOn3 = Color.parseColor("#FF5F5F");
            rpmOn2 = Color.parseColor("#FF6B6B");
            rpmOn1 = Color.parseColor("#FF7777");
            rpmOn0 = Color.parseColor("#FF8383");
        } else if (rpmColourMode == 4) {
            // blue progression
            rpmOn11 = Color.parseColor("#0000FF");
            rpmOn10 = Color.parseColor("#0B0BFF");
            rpmOn9 = Color.parseColor("#1717FF");
            rpmOn8 = Color.parseColor("#2323FF");
            rpmOn7 = Color.parseColor("#2F2FFF");
            rpmOn6 = Color.parseColor("#3B3BFF");
            rpmOn5 = Color.parseColor("#4747FF");
            rpmOn4 = Color.parseColor("#5353FF");
            rpmOn3 = Color.parseColor("#5F5FFF");
            rpmOn2 = Color.parseColor("#6B6BFF");
            rpmOn1 = Color.parseColor("#7777FF");
            rpmOn0 = Color.parseColor("#8383FF");
        } else if (rpmColourMode == 5) {
            // green progression
            rpmOn11 = Color.parseColor("#00FF00");
            rpmOn10 = Color.parseColor("#0BFF0B");
            rpmOn9 = Color.parseColor("#17FF17");
            rpmOn8 = Color.parseColor("#23FF23");
            rpmOn7 = Color.parseColor("#2FFF2F");
            rpmOn6 = Color.parseColor("#3BFF3B");
            rpmOn5 = Color.parseColor("#47FF47");
            rpmOn4 = Color.parseColor("#53FF53");
            rpmOn3 = Color.parseColor("#5FFF5F");
            rpmOn2 = Color.parseColor("#6BFF6B");
            rpmOn1 = Color.parseColor("#77FF77");
            rpmOn0 = Color.parseColor("#83FF83");
        } else if (rpmColourMode == 6) {
            // yellow progression
            rpmOn11 = Color.parseColor("#FFFF00");
            // Yellow keeps both red and green at FF and varies only the blue channel.
            rpmOn10 = Color.parseColor("#FFFF0B");
            rpmOn9 = Color.parseColor("#FFFF17");
            rpmOn8 = Color.parseColor("#FFFF23");
            rpmOn7 = Color.parseColor("#FFFF2F");
            rpmOn6 = Color.parseColor("#FFFF3B");
            rpmOn5 = Color.parseColor("#FFFF47");
            rpmOn4 = Color.parseColor("#FFFF53");
            rpmOn3 = Color.parseColor("#FFFF5F");
            rpmOn2 = Color.parseColor("#FFFF6B");
            rpmOn1 = Color.parseColor("#FFFF77");
            rpmOn0 = Color.parseColor("#FFFF83");
        } else if (rpmColourMode == 7) {
            // display colour
            rpmOn11 = Settings.displayColour;
            // Modes 7 to 9 paint every light in one colour copied from Settings, so both bar
            // patterns differ only in which lights are lit, and the pit animation uses that colour
            // too.
            rpmOn10 = Settings.displayColour;
            rpmOn9 = Settings.displayColour;
            rpmOn8 = Settings.displayColour;
            rpmOn7 = Settings.displayColour;
            rpmOn6 = Settings.displayColour;
            rpmOn5 = Settings.displayColour;
            rpmOn4 = Settings.displayColour;
            rpmOn3 = Settings.displayColour;
            rpmOn2 = Settings.displayColour;
            rpmOn1 = Settings.displayColour;
            rpmOn0 = Settings.displayColour;
        } else if (rpmColourMode == 8) {
            // panel colour
            rpmOn11 = Settings.panelColour;
            rpmOn10 = Settings.panelColour;
            rpmOn9 = Settings.panelColour;
            rpmOn8 = Settings.panelColour;
            rpmOn7 = Settings.panelColour;
            rpmOn6 = Settings.panelColour;
            rpmOn5 = Settings.panelColour;
            rpmOn4 = Settings.panelColour;
            rpmOn3 = Settings.panelColour;
            rpmOn2 = Settings.panelColour;
            rpmOn1 = Settings.panelColour;
            rpmOn0 = Settings.panelColour;
        } else if (rpmColourMode == 9) {
            // background colour
            rpmOn11 = Settings.backgroundColour;
            rpmOn10 = Settings.backgroundColour;
            rpmOn9 = Settings.backgroundColour;
            rpmOn8 = Settings.backgroundColour;
            rpmOn7 = Settings.backgroundColour;
            rpmOn6 = Settings.backgroundColour;
            rpmOn5 = Settings.backgroundColour;
            rpmOn4 = Settings.backgroundColour;
            rpmOn3 = Settings.backgroundColour;
            rpmOn2 = Settings.backgroundColour;
            rpmOn1 = Settings.backgroundColour;
            rpmOn0 = Settings.backgroundColour;
        }
    }
}
