/*
 * Stand-in for the Processing for Android core's PImage, written for Kategorix from its callers:
 * not the real library. It holds a decoded bitmap and its size.
 */
package processing.core;

import android.graphics.Bitmap;

public class PImage {

    public final int width;
    public final int height;
    public final Bitmap bitmap;

    public PImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }
}
