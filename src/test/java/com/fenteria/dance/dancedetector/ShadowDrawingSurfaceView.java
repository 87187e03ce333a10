/*
 * Replaces a SurfaceView's holder under Robolectric. Its lockCanvas returns a fresh CountingCanvas
 * each time, and unlockCanvasAndPost stores that canvas, so a test can read from posted how many
 * bitmaps and rectangles each drawn frame held. The view's getHolder and the shadow's
 * getFakeSurfaceHolder return the same Holder, so the code under test and the test share one
 * posted list.
 */
package com.fenteria.dance.dancedetector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's surface holder gives no canvas; this one gives a canvas that counts what is drawn
 * on it, and keeps the posted canvases.
 */
@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public Holder getFakeSurfaceHolder() {
        return holder;
    }

    public static class Holder extends FakeSurfaceHolder {
        public final List<CountingCanvas> posted = new ArrayList<>();

        @Override
        public Canvas lockCanvas() {
            // A new canvas for each lock, so each posted frame keeps its own counts rather than
            // adding them up across frames.
            return new CountingCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The cast throws ClassCastException if a canvas that did not come from lockCanvas is
            // posted.
            posted.add((CountingCanvas) canvas);
        }
    }

    public static class CountingCanvas extends Canvas {
        public int bitmaps;
        public int rects;

        @Override
        public int getWidth() {
            // The width is fixed because no bitmap backs the canvas, so code that sizes its
            // drawing from the canvas width sees 1280.
            return 1280;
        }

        /**
         * Clearing and text draw nothing and are not counted.
         */
        @Override
        public void drawColor(int color, PorterDuff.Mode mode) {
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            bitmaps++;
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            rects++;
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            rects++;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
        }
    }
}
