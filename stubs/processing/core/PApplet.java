/*
 * Stand-in for the Processing for Android core's PApplet, written for Kategorix from its callers:
 * not the real engine. The sketch is a platform Fragment whose view is one surface filling its
 * frame. setup() runs once when that view is made; while the fragment is resumed, a frame loop on
 * the main thread calls draw() about 60 times a second into an offscreen bitmap of the display's
 * size, which the view shows. Touches on the view become the mouse fields and mouseReleased().
 */
package processing.core;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class PApplet extends Fragment {

    public static final int LANDSCAPE = 2;

    public int displayWidth;
    public int displayHeight;
    public int mouseX;
    public int mouseY;
    public int pmouseX;
    public int pmouseY;
    public boolean mousePressed;

    private long start;
    private Bitmap frame;
    private Canvas canvas;
    private View surface;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            draw();
            surface.invalidate();
            handler.postDelayed(this, 1000 / 60);
        }
    };

    public void setup() {
    }

    public void draw() {
    }

    public void mouseReleased() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        frame = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(frame);
        surface = new View(getActivity()) {
            @Override
            protected void onDraw(Canvas screen) {
                screen.drawBitmap(frame, 0, 0, null);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                touch(event);
                // The hosting activity hears every touch on the sketch as well
                getActivity().onTouchEvent(event);
                return true;
            }
        };
        start = SystemClock.uptimeMillis();
        setup();
        return surface;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(loop);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(loop);
    }

    private void touch(MotionEvent event) {
        pmouseX = mouseX;
        pmouseY = mouseY;
        mouseX = (int) event.getX();
        mouseY = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pmouseX = mouseX;
                pmouseY = mouseY;
                mousePressed = true;
                break;
            case MotionEvent.ACTION_UP:
                mousePressed = false;
                mouseReleased();
                break;
        }
    }

    /**
     * Milliseconds since the sketch started.
     */
    public int millis() {
        return (int) (SystemClock.uptimeMillis() - start);
    }

    /**
     * Decodes an image from the app's assets.
     */
    public PImage loadImage(String name) {
        // A missing asset throws here; the real loadImage prints an error and returns null.
        try (InputStream in = getActivity().getAssets().open(name)) {
            return new PImage(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            throw new RuntimeException("Cannot load " + name, e);
        }
    }

    public void image(PImage img, float x, float y, float width, float height) {
        canvas.drawBitmap(img.bitmap, null, new RectF(x, y, x + width, y + height), null);
    }

    public void background(float gray) {
        canvas.drawColor(Color.rgb((int) gray, (int) gray, (int) gray));
    }

    public void orientation(int which) {
        // This stub ignores every value but LANDSCAPE; the real orientation() also sets PORTRAIT.
        if (which == LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void exit() {
        getActivity().finish();
    }

    /**
     * The sketch handles no keys: there is nothing to pass on.
     */
    public void onBackPressed() {
    }

    public static String[] concat(String[] first, String[] second) {
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /**
     * The desktop runtime's launcher, which the Android core has no use for.
     */
    public static void main(String[] args) {
        throw new UnsupportedOperationException("On Android the sketch starts from MainActivity");
    }
}
