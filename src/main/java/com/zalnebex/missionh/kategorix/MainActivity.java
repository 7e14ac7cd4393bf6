package com.zalnebex.missionh.kategorix;

import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Full screen activity hosting the Kategorix fragment
 */
public class MainActivity extends TimedActivity {
    /**
     * The fragment shown in the activity
     */
    Kategorix fragment;

    /**
     * Id of the only view in the activity
     */
    int viewId = 4096;

    /**
     * Kept separately from the parent's private resolver; the touch handler writes brightness
     * through this one.
     */
    private ContentResolver cResolver;
    private static final String MAIN_FRAGMENT_TAG = "main_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Forces to override user brightness settings when launching the main activity
        cResolver = getContentResolver();
        // Mode 0 is manual brightness, so the values written to SCREEN_BRIGHTNESS take effect
        // instead of being adjusted automatically.
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);

        FrameLayout frame = new FrameLayout(this);
        frame.setId(viewId);
        setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // After recreation the framework restores the fragment itself; adding a new one here would
        // stack a second copy in the same frame.
        if (savedInstanceState == null) {
            fragment = new Kategorix();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(frame.getId(), fragment, MAIN_FRAGMENT_TAG);
            ft.commit();
        }
        else {
            // Looked up by tag so the field points at the restored instance that onStop and
            // onBackPressed will call.
            fragment = (Kategorix) getFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        fragment.reinit();
    }

    /**
     * Restores the screen brightness on touch
     * @param event event that triggered the interaction
     * @return always true, the event is consumed
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Undoes the dark screen the timeout callback sets, using the value TimedActivity.onCreate
        // stored (255).
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first, then the default behaviour finishes the activity.
        fragment.onBackPressed();
        super.onBackPressed();
    }
}
