package com.mellabex.cv.cvlib;

import android.util.Log;

import org.opencv.core.Rect;
import org.opencv.core.Size;

/**
 * Maps rects between screen space and a target frame scaled to the screen height and centered
 * horizontally.
 */
public class ScreenRectConvTool {
    private String TAG = "dance_ScreenRectConvTool";
    private int screenWidth, screenHeight;
    private int targetWidth, targetHeight;
    private float ratioWidth, ratioHeight;
    private int offsetTargetX, offsetScreenX;
    private Rect detectPeopleRect;
    private Rect videoPeopleRect;
    /**
     * The video size last given to videoRectToScreenRect, which resetTargetRect needs.
     */
    private Size videoSize;

    public ScreenRectConvTool(int screenWidth, int screenHeight, int targetWidth, int targetHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        // Height sets the scale and width reuses it, keeping aspect ratio. Example: screen
        // 2340x1080 and target 640x480 give a ratio of 0.444, offsetTargetX (1040-640)/2=200 and
        // offsetScreenX (2340-1440)/2=450.
        this.ratioHeight = (float) targetHeight / screenHeight;
        this.ratioWidth = this.ratioHeight;
        this.offsetTargetX = (int) (((screenWidth * ratioWidth) - targetWidth) / 2);
        this.offsetScreenX = (int) ((screenWidth - targetWidth / ratioWidth) / 2);
    }

    /**
     * Copies are kept, so the caller can reuse its rects. A null argument keeps the earlier stored
     * rect.
     */
    public void adjustPeopleRect(Rect videoPeopleRect, Rect detectPeopleRect) {
        if (videoPeopleRect != null)
            this.videoPeopleRect = videoPeopleRect.clone();
        if (detectPeopleRect != null)
            this.detectPeopleRect = detectPeopleRect.clone();
    }

    /**
     * @param area        屏幕尺寸的rect,得到转换为目标尺寸的rect
     * @param allowExceed 是否允许超出范围
     */
    public void screenRectToTargetRect(/*in,out*/Rect area, boolean allowExceed) {
        // Scales first and then removes the horizontal crop offset, because the offset is in
        // target units.
        area.x = (int) (area.x * ratioWidth) - offsetTargetX;
        area.y = (int) (area.y * ratioHeight);
        area.width = (int) (area.width * ratioWidth);
        area.height = (int) (area.height * ratioHeight);

        if (!allowExceed) {// 不允许超出范围,则调整rect恰好位于目标尺寸里
            // An x inside the cropped-off left margin is moved to 0 without shrinking the width.
            if (area.x < 0)
                area.x = 0;
            if (area.x + area.width > targetWidth) {
                area.width = targetWidth - area.x;
                if (area.width < 0) { // x大于目标宽度
                    // A rect starting past the right edge becomes a 4-pixel strip at that edge.
                    area.x = targetWidth - 4;
                    area.width = 4;
                }
            }
            if (area.y < 0)
                area.y = 0;
            if (area.y + area.height > targetHeight) {
                area.height = targetHeight - area.y;
                if (area.height < 0) { // y大于目标高度
                    area.y = targetHeight - 4;
                    area.height = 4;
                }
            }
        }
    }

    /**
     * 目标尺寸的rect,得到转换为屏幕尺寸的rect
     *
     * @param area(in,out)
     */
    public void targetRectToScreenRect(/*in,out*/Rect area) {
        // Inverse of the scaling, plus the screen-side crop offset; the result is not clamped.
        area.x = (int) ((area.x) / ratioWidth);
        area.x += offsetScreenX;
        area.y = (int) ((area.y) / ratioHeight);
        area.width = (int) (area.width / ratioWidth);
        area.height = (int) (area.height / ratioHeight);
    }

    /**
     * 目标尺寸的rect,得到转换为目标视频尺寸的rect
     *
     * @param area(in,out)
     */
    public void targetRectToVideoRect(/*in,out*/Rect area, Size videoSize) {
        float videoRatioWidth, videoRatioHeight;
        videoRatioWidth = (float) videoSize.width * 1.0f / targetWidth;
        videoRatioHeight = (float) videoSize.height * 1.0f / targetHeight;
        // Compound assignment truncates each product back to int.
        area.x *= videoRatioWidth;
        area.y *= videoRatioHeight;
        area.width *= videoRatioWidth;
        area.height *= videoRatioHeight;
    }

    /**
     * Undoes, in the target frame, the shift of videoRectToScreenRect to the detected person: the
     * area goes back to its place relative to the video person.
     */
    public void resetTargetRect(/*in,out*/Rect area) {
        if (detectPeopleRect != null && videoPeopleRect != null) {
            Rect video = videoPeopleRect.clone();
            scaleVideoToScreen(video, videoSize);
            screenRectToTargetRect(video, false);
            moveWithPerson(area, detectPeopleRect, video);
        }
    }

    /**
     * The video fills the screen. Once both people rects are stored, the area also follows the
     * detected person: it keeps its offset from the person's top centre, scaled by the heights.
     */
    public void videoRectToScreenRect(/*in,out*/Rect area, Size videoSize) {
        this.videoSize = videoSize;
        scaleVideoToScreen(area, videoSize);
        if (detectPeopleRect != null && videoPeopleRect != null) {
            Log.d(TAG, "videoRectToScreenRect: area:" + area);
            Log.d(TAG, "videoRectToScreenRect: --detectPeopleRect:" + detectPeopleRect + "--videoPeopleRect" + videoPeopleRect);
            Rect video = videoPeopleRect.clone();
            scaleVideoToScreen(video, videoSize);
            Rect detect = detectPeopleRect.clone();
            targetRectToScreenRect(detect);
            moveWithPerson(area, video, detect);
        }
    }

    private void scaleVideoToScreen(/*in,out*/Rect area, Size videoSize) {
        area.x = (int) (area.x * screenWidth / videoSize.width);
        area.y = (int) (area.y * screenHeight / videoSize.height);
        area.width = (int) (area.width * screenWidth / videoSize.width);
        area.height = (int) (area.height * screenHeight / videoSize.height);
    }

    /**
     * Moves area from its place relative to the top centre of person from to the same place
     * relative to person to, scaled by to.height / from.height.
     */
    private static void moveWithPerson(/*in,out*/Rect area, Rect from, Rect to) {
        float scale = (float) to.height / from.height;
        area.x = (int) (to.x + to.width / 2f + (area.x - from.x - from.width / 2f) * scale);
        area.y = (int) (to.y + (area.y - from.y) * scale);
        area.width = (int) (area.width * scale);
        area.height = (int) (area.height * scale);
    }


}
