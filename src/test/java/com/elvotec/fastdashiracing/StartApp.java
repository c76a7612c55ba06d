/*
 * Serves both as the launcher run on its own and as the harness that the other tests hold as a
 * field. launch builds and resumes MainActivity. act performs each named action and then plays the
 * lifecycle steps Robolectric leaves undone: it opens PrefsActivity from the intent the dashboard
 * started and destroys the dashboard once it finishes. prefs is set while the settings screen is
 * open, and set and back require it. close must follow every launch so the network thread ends
 * before the next launch.
 */
package com.elvotec.fastdashiracing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start: Robolectric is its Android host here. It builds the real MainActivity on a
 * 1920x1080 landscape screen, carries out the user's actions given in the system property
 * "actions" as a ';'-separated list, then stops the activity. The README shows how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    ActivityController<MainActivity> main;
    ActivityController<PrefsActivity> prefs;

    @Test
    public void start() throws Exception {
        launch();
        // With no property the list is empty and nothing is done.
        act(System.getProperty("actions", ""));
        close();
    }

    void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    void act(String actions) throws Exception {
        for (String action : actions.split(";")) {
            // The split keeps at most three words, so a set value may itself contain spaces. An
            // empty entry, such as the part after a trailing ';', yields "" and is skipped.
            String[] words = action.trim().split("\\s+", 3);
            switch (words[0]) {
                case "":
                    break;
                case "tap":
                    view(words[1]).performClick();
                    break;
                case "hold":
                    hold(1000);
                    break;
                case "key":
                    // Any word other than up means volume down.
                    key(words[1].equals("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
                    break;
                case "menu":
                    // Any word other than settings picks quit.
                    shadowOf(main.get()).clickMenuItem(words[1].equals("settings") ? R.id.action_settings : R.id.action_quit);
                    break;
                case "set":
                    set(words[1], words.length > 2 ? words[2] : "");
                    break;
                case "back":
                    back();
                    break;
                case "wait":
                    // Seconds may be fractional: wait 1.1 runs 1100 ms.
                    run((long) (Double.parseDouble(words[1]) * 1000));
                    break;
                case "shot":
                    shot(words[1]);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown action: " + action);
            }
            // What Android does when the dashboard opens the settings screen or finishes
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            // Robolectric records the intent without starting anything, so the settings screen is
            // built here from it, between the dashboard's pause and stop as on a device. Any
            // started intent is taken to be the settings screen.
            if (started != null) {
                main.pause();
                prefs = Robolectric.buildActivity(PrefsActivity.class, started).setup();
                main.stop();
            }
            // Checking isDestroyed keeps a later action after a quit from destroying the dashboard
            // a second time.
            if (main.get().isFinishing() && !main.get().isDestroyed()) {
                main.pause().stop().destroy();
                System.out.println("The app has quit");
            }
        }
    }

    View view(String tag) {
        // The search covers only the R.id.main layout and returns null when no view there carries
        // the tag.
        return main.get().findViewById(R.id.main).findViewWithTag(tag);
    }

    /** The text of the dashboard's TextView with that tag, or null when it has none. */
    String text(String tag) {
        return view(tag) == null ? null : ((TextView) view(tag)).getText().toString();
    }

    /** Runs the main looper in real time, its clock keeping pace, so telemetry arrives meanwhile. */
    void run(long millis) throws InterruptedException {
        // Each pass sleeps about 10 ms, then advances the paused looper clock by exactly the wall
        // time that has passed, so timed callbacks fire in step with real time. The loop body runs
        // at least once, even for zero.
        long start = System.currentTimeMillis();
        long done = 0;
        do {
            Thread.sleep(10);
            long now = System.currentTimeMillis() - start;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
            done = now;
        } while (done < millis);
    }

    /** Presses the middle of the screen for that long. */
    void hold(long millis) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        // Both events share the down time, so they form one gesture at the screen's centre (960,
        // 540).
        main.get().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 960, 540, 0));
        run(millis);
        main.get().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 960, 540, 0));
    }

    void key(int keyCode) {
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Gives the preference the value as the settings screen's list, text field or check box would. */
    @SuppressWarnings("deprecation")
    void set(String key, String value) {
        if (prefs == null) {
            throw new IllegalStateException("The settings screen is not open");
        }
        Preference preference = prefs.get().findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            // Values that are not among the list's entry values are rejected.
            if (list.findIndexOfValue(value) < 0) {
                throw new IllegalArgumentException(value + " is not in the list of " + key);
            }
            list.setValue(value);
        } else if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(value);
        } else if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(value));
        } else {
            throw new IllegalArgumentException("No setting " + key);
        }
    }

    void back() {
        if (prefs == null) {
            throw new IllegalStateException("The settings screen is not open");
        }
        // The order matches returning on a device: the settings pause, the dashboard restarts and
        // resumes and applies the settings, then the settings stop and are destroyed.
        prefs.pause();
        main.restart().resume();
        prefs.stop().destroy();
        prefs = null;
    }

    void shot(String file) throws IOException {
        // Runs pending layout and drawing first, so the shot shows the current state.
        shadowOf(Looper.getMainLooper()).idle();
        // Captures the settings screen while it is open, and otherwise the dashboard.
        Activity shown = prefs != null ? prefs.get() : main.get();
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(root);
    }

    /**
     * Prints the tag and text of each visible TextView, depth first; views that are neither are
     * skipped.
     */
    private void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(view.getTag() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Stops the app as Android would and waits for its network thread to end. */
    void close() throws InterruptedException {
        // The settings screen goes first, and a dashboard that quit already destroyed is not
        // destroyed again.
        if (prefs != null) {
            prefs.pause().stop().destroy();
        }
        if (!main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        // Polls every 50 ms for up to 100 tries, about 5 seconds, for the dashboard's
        // threadStarted to clear.
        for (int i = 0; i < 100 && main.get().threadStarted; i++) {
            Thread.sleep(50);
        }
    }
}
