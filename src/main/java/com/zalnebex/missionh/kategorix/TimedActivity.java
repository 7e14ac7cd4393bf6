package com.zalnebex.missionh.kategorix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

/**
 * Activity that switches back to the mother app after a certain period of
 * inactivity.
 */
public class TimedActivity extends Activity {
    /**
     * Package name of the app to switch back to after a timeout
     */
    public static final String MOTHER = "com.zalnebex.missionh.blindspot";

    /**
     * Time of inactivity after which the mother app is launched
     */
    public static final long RESET_TIMEOUT = 30000;

    /**
     * Handler to which the timer callback is attached
     */
    public static Handler appResetHandler = new Handler() {
        // Messages are ignored; the handler only serves to run the posted timeout callback.
        @Override
        public void handleMessage(Message message) {
        }
    };

    /**
     * Routine activated when timout is reached
     */
    private Runnable appResetCallback = new Runnable() {
        @Override
        public void run() {
            // Forces dark screen before launching the mother app
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 0);

            // Yields null when the mother package has no launch activity: the screen then only
            // stays dark until the next touch.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(MOTHER);
            if (launchIntent == null) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("locked", false);
            launchIntent.putExtras(bundle);
            // NEW_TASK lets the mother app start in its own task; CLEAR_TOP brings an existing
            // instance forward instead of stacking a new one.
            launchIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        }
    };

    /**
     * Static so subclasses can restore the same brightness that onCreate applied.
     */
    public static int BRIGHTNESS;


    private ContentResolver cResolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cResolver = getContentResolver();
        BRIGHTNESS = 255;
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS);
    }

    /**
     * Resets the timer (is run when an interaction occurs)
     */
    public void resetTimer() {
        // Removing first keeps at most one pending callback, so each interaction restarts the full
        // 30 second countdown.
        appResetHandler.removeCallbacks(appResetCallback);
        appResetHandler.postDelayed(appResetCallback, RESET_TIMEOUT);
    }

    /**
     * Stops the timer and removes the timer callback
     */
    public void stopTimer() {
        // Without this the mother app could be launched while this activity is no longer visible.
        appResetHandler.removeCallbacks(appResetCallback);
    }

    @Override
    public void onUserInteraction() {
        // Reset the timer when an interaction occurs
        resetTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the timer when the activity resumes
        resetTimer();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the timer when the activity is stopped
        stopTimer();
    }
}
