/*
 * Draws a transparent debug overlay on a SurfaceView placed above the window. The overlay holds a
 * face box, people boxes converted to screen coordinates, a half-size copy of a cached bitmap at
 * the right edge, a fixed person area, and the target areas of motion detection requests colored
 * by their state. Each drawCanvas call locks the surface, clears it, draws and posts, so frames
 * never pile up. While isPause is true, which it is at first, a call only clears the surface.
 */
package com.fenteria.dance.dancedetector.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.mellabex.cv.cvlib.MotionDetectItem;
import com.mellabex.cv.cvlib.MotionDetectRequest;
import com.mellabex.cv.cvlib.ScreenRectConvTool;

import java.util.List;

public class TestSurfaceView extends SurfaceView {
    private Paint paintNormal;
    private Paint paintTouched;
    private Paint paintText;
    private Paint paintTimeout;
    private Paint paintWrongSeq;
    private Paint paintFace;
    private Paint paintPerson;

    /**
     * Starts as true, so the overlay stays blank until a caller sets it to false.
     */
    public boolean isPause = true;
    public Rect personArea;

    public TestSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TestSurfaceView(Context context) {
        this(context, null);
    }

    public TestSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // A translucent format together with sitting on top of the window's Z order lets the views
        // beneath show through every pixel that is not drawn.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);

        paintNormal = new Paint();
        paintNormal.setStyle(Paint.Style.STROKE);
        paintNormal.setColor(Color.GREEN);
        paintNormal.setStrokeWidth(3f);

        paintPerson = new Paint();
        paintPerson.setStyle(Paint.Style.STROKE);
        paintPerson.setColor(0xFFFFCC11);
        paintPerson.setStrokeWidth(3f);

        paintTouched = new Paint();
        paintTouched.setStyle(Paint.Style.STROKE);
        paintTouched.setStrokeWidth(3f);
        paintTouched.setColor(0xFF0000FF);

        paintTimeout = new Paint();
        paintTimeout.setStyle(Paint.Style.STROKE);
        paintTimeout.setStrokeWidth(3f);
        paintTimeout.setColor(0XFFFF0000);

        paintWrongSeq = new Paint();
        paintWrongSeq.setStyle(Paint.Style.STROKE);
        paintWrongSeq.setStrokeWidth(3f);
        paintWrongSeq.setColor(0XFFFFFF00);

        paintText = new Paint();
        paintText.setColor(0XFFFFFFFF);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setStrokeWidth(3f);
        paintText.setTextSize(32);


        paintFace = new Paint();
        paintFace.setStyle(Paint.Style.STROKE);
        paintFace.setColor(0xFF0F34FF);
        paintFace.setStrokeWidth(3f);

    }

    public void drawCanvas(Bitmap mCacheBitmap, boolean detectionFinished,
                           List<MotionDetectRequest> testRequests, ScreenRectConvTool convTool,
                           Rect faceRect, List<org.opencv.core.Rect> peopleRectList) {
        // lockCanvas returns null when the surface is not ready, and in that case the frame is
        // skipped entirely.
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            // CLEAR mode resets the previous frame to full transparency; drawing transparent in
            // the default blend mode would leave the old pixels in place.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (isPause) {
                // A paused frame is still posted after the clear, so boxes from the last active
                // frame disappear.
                getHolder().unlockCanvasAndPost(canvas);
                return;
            }

            //人脸
            canvas.drawRect(faceRect, paintFace);

            //人体
            int index=0;
            for(org.opencv.core.Rect peopleRect:peopleRectList){
                // Cloned because the conversion rewrites the rectangle in place.
                org.opencv.core.Rect tRect = peopleRect.clone();
                convTool.targetRectToScreenRect(tRect);
                Rect pRect = new Rect(tRect.x, tRect.y, tRect.x+tRect.width, tRect.y+tRect.height);
                // The first person box uses paintNormal, the boxes at indices 1 to 4 use
                // paintTimeout, and any boxes after that use paintPerson.
                if(index==0){
                    canvas.drawRect(pRect, paintNormal);
                }else if(index<5){
                    canvas.drawRect(pRect, paintTimeout);
                }else {
                    canvas.drawRect(pRect, paintPerson);
                }
                index++;
            }


            //前景
            canvas.drawBitmap(mCacheBitmap,
                    new Rect(0, 0, mCacheBitmap.getWidth(), mCacheBitmap.getHeight()),
                    new Rect(canvas.getWidth() - mCacheBitmap.getWidth() / 2, mCacheBitmap.getHeight(),
                            canvas.getWidth(), mCacheBitmap.getHeight() * 3 / 2),
                    null);

            //人体
            canvas.drawRect(personArea, paintPerson);

            // Requests are drawn last, so their boxes sit above the bitmap and the person area.
            drawAllRequests(canvas, detectionFinished, testRequests, convTool);

            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    private void drawAllRequests(Canvas canvas, boolean detectionFinished,
                                 List<MotionDetectRequest> testRequests, ScreenRectConvTool convTool) {

        if (testRequests.size() == 0) {
            return;
        }

        // Iterates while holding the list's monitor, so code that changes the list under the same
        // lock cannot alter it partway through the loop.
        synchronized (testRequests) {
            for (MotionDetectRequest req : testRequests) {
                List<MotionDetectItem> items = req.getDetectedItems();
                // Detected items are drawn before active ones, so where the two overlap, the
                // active item's box ends up on top.
                drawAllItems(canvas, items, req, convTool);
                items = req.getActiveItems();
                drawAllItems(canvas, items, req, convTool);
            }
        }
    }

    private void drawAllItems(Canvas canvas, List<MotionDetectItem> items, MotionDetectRequest request,
                              ScreenRectConvTool convTool) {
        for (MotionDetectItem item : items) {
            // Works on a copy so that converting to screen space leaves item.area in target
            // coordinates.
            org.opencv.core.Rect area = item.area.clone();
            convTool.targetRectToScreenRect(area);
            // Detected items use paintWrongSeq or paintTouched depending on their order;
            // undetected items use paintTimeout once the whole request has timed out, and
            // paintNormal otherwise.
            if (item.detected) {
                if (item.detectedInWrongSequence) {
                    // draw logo rect with wrong sequence color
                    canvas.drawRect(area.x, area.y, area.x + area.width, area.y + area.height, paintWrongSeq);
                } else {
                    // draw logo rect with popular color paintTouched (blue default)
                    canvas.drawRect(area.x, area.y, area.x + area.width, area.y + area.height, paintTouched);
                }
            } else {
                if (request.isTimeout()) {
                    // draw logo rect with timeout color(red)
                    canvas.drawRect(area.x, area.y, area.x + area.width, area.y + area.height, paintTimeout);
                } else {
                    // draw logo rect with normal color (green)
                    canvas.drawRect(area.x, area.y, area.x + area.width, area.y + area.height, paintNormal);
                }
            }

            // paintText is center-aligned and y is the text baseline, so an area at x=100, y=200,
            // 60 wide and 40 high puts the id centered at 130 with its baseline at 220.
            if (request.isDetectInSequence()) {
                //畫順序編號
                canvas.drawText(Integer.toString(item.itemId), area.x + area.width / 2, area.y + area.height / 2, paintText);
            }

        }
    }
}
