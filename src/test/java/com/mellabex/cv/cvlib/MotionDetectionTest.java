/*
 * Drives the motion-detection code with synthetic NV21 frames and hand-built masks. It covers
 * frame differencing into a downscaled mask with optional mirroring, the hit rule and sequence
 * handling of MotionDetectRequest, and the detector's warm-up, queueing and cancelling of
 * requests. It also checks ScreenRectConvTool's mapping between video, screen and detection
 * coordinates. One listener collects finished requests and hit items, and onHit lets a test run
 * code from inside a hit callback.
 */
package com.mellabex.cv.cvlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MotionDetectionTest {
    /**
     * Camera frames shrink by a factor of 10 on both axes to the mask, and the block coordinates
     * below rely on that.
     */
    private static final int CAMERA_W = 640, CAMERA_H = 480, CV_W = 64, CV_H = 48;

    /**
     * JUnit makes a new instance for each test, so these lists start empty in every test.
     */
    private final List<MotionDetectRequest> finished = new ArrayList<>();
    private final List<MotionDetectItem> hits = new ArrayList<>();
    /**
     * A test replaces this to act from inside detectionItem; the default does nothing.
     */
    private Runnable onHit = () -> {
    };
    private final MotionDetectorListener listener = new MotionDetectorListener() {
        @Override
        public void detectionFinished(MotionDetectRequest request) {
            finished.add(request);
        }

        @Override
        public void detectionItem(MotionDetectItem item) {
            hits.add(item);
            onHit.run();
        }

        @Override
        public void detectionPeople(List<Rect> peopleList, Rect people, float ratio, boolean valid) {
        }
    };

    @Before
    public void loadLibraries() {
        // Called before every test, ahead of any OpenCV Mat use; the returned instance is not
        // kept.
        PSCVLibrary.getInstance();
    }

    /**
     * An NV21 frame of camera size: dark, with a bright block over the camera's left quarter when
     * block is set.
     */
    private static byte[] frame(boolean block) {
        // NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane,
        // hence w*h*3/2 bytes.
        byte[] data = new byte[CAMERA_W * CAMERA_H * 3 / 2];
        // Every byte, chroma included, starts at 16, so two frames without the block are
        // identical.
        Arrays.fill(data, (byte) 16);
        if (block) {
            // Only luma rows 160-319 and columns 0-159 (a quarter of 640) are brightened, so the
            // chroma stays the same in both kinds of frame.
            for (int y = 160; y < 320; y++) {
                Arrays.fill(data, y * CAMERA_W, y * CAMERA_W + CAMERA_W / 4, (byte) 240);
            }
        }
        return data;
    }

    private static int moving(Mat mask, int x, int y, int w, int h) {
        // Counts the set mask pixels inside the given window.
        return Core.countNonZero(mask.submat(new Rect(x, y, w, h)));
    }

    @Test
    public void frameDifferenceMarksTheMovingBlockAndMirrors() {
        CVImageProc proc = new CVImageProc(CAMERA_W, CAMERA_H, CV_W, CV_H);
        // The first frame gives an all-zero mask.
        assertEquals(0, Core.countNonZero(proc.processCameraFrameNV21_native(frame(false))));
        Mat mask = proc.processCameraFrameNV21_native(frame(true));
        assertEquals(CvType.CV_8UC1, mask.type());
        assertEquals(CV_W, mask.cols());
        assertEquals(CV_H, mask.rows());
        // The block covers x 0-15 and y 16-31 at detection size.
        assertEquals(12 * 12, moving(mask, 2, 18, 12, 12));
        // The four-pixel margins around the block leave its edges out of the still-area checks.
        assertEquals(0, moving(mask, 20, 0, CV_W - 20, CV_H));
        assertEquals(0, moving(mask, 0, 36, CV_W, CV_H - 36));

        // With mirroring, the block must show at x 48-63, so the inner window starts at 64-14 =
        // 50.
        proc.setFlipX();
        // A frame without the block comes first, so the next difference is again taken against a
        // dark frame.
        proc.processCameraFrameNV21_native(frame(false));
        mask = proc.processCameraFrameNV21_native(frame(true));
        assertEquals(12 * 12, moving(mask, CV_W - 14, 18, 12, 12));
        assertEquals(0, moving(mask, 0, 0, CV_W - 20, CV_H));
        proc.dispose();

        // With false as the last argument, the detector's mask keeps the block on the left, as
        // CVImageProc does before setFlipX.
        OpenCVMotionDetector unmirrored = new OpenCVMotionDetector(CAMERA_W, CAMERA_H, CV_W, CV_H, false);
        unmirrored.performDetection(frame(false));
        assertEquals(12 * 12, moving(unmirrored.performDetection(frame(true)), 2, 18, 12, 12));
        unmirrored.dispose();
    }

    /**
     * Pixel i goes to row 10+i/20 and column 10+i%20. So 13 pixels fill part of row 10, and 400
     * fill the whole 20x20 square at (10,10).
     */
    private static Mat maskWithMoving(int pixels) {
        Mat mask = Mat.zeros(CV_H, CV_W, CvType.CV_8UC1);
        for (int i = 0; i < pixels; i++) {
            mask.put(10 + i / 20, 10 + i % 20, 255);
        }
        return mask;
    }

    @Test
    public void itemIsHitAboveThreePercentOfItsArea() {
        // A 20x20 item needs more than 12 moving pixels.
        MotionDetectRequest request = new MotionDetectRequest();
        request.addItem(new MotionDetectItem(1, new Rect(10, 10, 20, 20)));
        // 12 of 400 pixels is exactly 3%, which is not enough: processDetection returns false and
        // the listener gets no item.
        assertFalse(request.processDetection(maskWithMoving(12), listener));
        assertTrue(hits.isEmpty());

        assertTrue(request.processDetection(maskWithMoving(13), listener));
        MotionDetectItem item = hits.get(0);
        assertTrue(item.detected);
        // Integer division: 1300/400 = 3.
        assertEquals(13 * 100 / 400, item.hitPercentage);
        // The moving pixels lie in the item's top rows: the direction points up.
        assertTrue(item.forceY < 0);
        assertEquals(Arrays.asList(item), request.getDetectedItems());
    }

    @Test
    public void zeroSizedItemStaysActiveAndOnlyATimeoutEndsIt() throws InterruptedException {
        MotionDetectRequest request = new MotionDetectRequest();
        // Width 0 gives an item of zero area, which even a mask with every pixel set does not hit.
        request.addItem(new MotionDetectItem(1, new Rect(10, 10, 0, 20)));
        request.setDetectDuration(50);
        Mat all = new Mat(CV_H, CV_W, CvType.CV_8UC1, new Scalar(255));
        assertFalse(request.processDetection(all, listener));
        assertEquals(1, request.getActiveItems().size());
        assertFalse(request.isTimeout());
        Thread.sleep(60);
        assertTrue(request.isTimeout());
    }

    @Test
    public void sequenceRequestMarksAHitOutOfOrder() {
        MotionDetectRequest request = new MotionDetectRequest(MotionDetectRequest.GROUP_TYPE_SEQUENCE);
        MotionDetectItem first = new MotionDetectItem(1, new Rect(40, 30, 10, 10));
        MotionDetectItem second = new MotionDetectItem(2, new Rect(10, 10, 20, 20));
        request.addItem(first);
        request.addItem(second);
        // 400 moving pixels fill second's square and miss first's square at (40,30). So second
        // moves before first: it is flagged as out of order and dropped from the active items, and
        // first, still not detected, is the only one left.
        assertFalse(request.processDetection(maskWithMoving(400), listener));
        assertTrue(second.detectedInWrongSequence);
        assertFalse(first.detected);
        assertEquals(Arrays.asList(first), request.getActiveItems());
    }

    private MotionDetectRequest wholeFrameRequest() {
        MotionDetectRequest request = new MotionDetectRequest();
        // One item covers the whole 64x48 mask, so any frame with motion hits it.
        request.addItem(new MotionDetectItem(1, new Rect(0, 0, CV_W, CV_H)));
        return request;
    }

    @Test
    public void detectorTestsARequestFromTheNextFrameAfterTheFirst21() {
        OpenCVMotionDetector detector = new OpenCVMotionDetector(CAMERA_W, CAMERA_H, CV_W, CV_H, true);
        detector.setMotionDetectorListener(listener);
        MotionDetectRequest request = wholeFrameRequest();
        detector.requestDetection(request);
        // Every frame after the first moves: frames 0-20 are not tested, frame 21 activates the
        // request, frame 22 tests it.
        for (int i = 0; i < 22; i++) {
            detector.performDetection(frame(i % 2 == 1));
        }
        // After 22 frames the request has been activated but not yet tested.
        assertTrue(finished.isEmpty());
        MotionDetectRequest late = wholeFrameRequest();
        detector.requestDetection(late);
        // This frame tests request and finishes it; late, queued meanwhile, finishes only on the
        // frame after.
        detector.performDetection(frame(false));
        assertEquals(Arrays.asList(request), finished);
        detector.performDetection(frame(true));
        assertEquals(Arrays.asList(request, late), finished);

        // clearAll from a listener while a frame is tested drops the tested and the waiting requests.
        MotionDetectRequest tested = wholeFrameRequest();
        detector.requestDetection(tested);
        detector.performDetection(frame(false));
        // A second request waits in the queue behind tested.
        detector.requestDetection(wholeFrameRequest());
        // clearAll now runs inside detectionItem, while tested is being tested.
        onHit = detector::clearAll;
        detector.performDetection(frame(true));
        detector.performDetection(frame(false));
        // tested is still reported as finished, but the waiting request never is, even after one
        // more frame.
        assertEquals(Arrays.asList(request, late, tested), finished);
        detector.dispose();
    }

    @Test
    public void detectorCancelsOnlyARequestNotYetActive() {
        OpenCVMotionDetector detector = new OpenCVMotionDetector(CAMERA_W, CAMERA_H, CV_W, CV_H, true);
        detector.setMotionDetectorListener(listener);
        MotionDetectRequest cancelled = wholeFrameRequest();
        MotionDetectRequest active = wholeFrameRequest();
        detector.requestDetection(cancelled);
        // Cancelling before any frame succeeds, and the request never reaches the listener.
        assertTrue(detector.cancelDetection(cancelled));
        for (int i = 0; i < 21; i++) {
            detector.performDetection(frame(false));
        }
        detector.requestDetection(active);
        detector.performDetection(frame(false));
        // active was activated by the previous frame, so it can no longer be cancelled and
        // finishes on the next frame with motion.
        assertFalse(detector.cancelDetection(active));
        detector.performDetection(frame(true));
        assertEquals(Arrays.asList(active), finished);
        detector.dispose();
    }

    @Test
    public void screenRectIsClampedIntoTheTargetFrame() {
        // A 1920x720 screen over a 160x120 target: scale 1/6, the target's left 80 is cropped.
        ScreenRectConvTool tool = new ScreenRectConvTool(1920, 720, 160, 120);
        Rect pastRightAndBottom = new Rect(1800, 600, 300, 300);
        tool.screenRectToTargetRect(pastRightAndBottom, false);
        // 1800/6-80 = 220, 600/6 = 100 and 300/6 = 50. With false, the rect is pulled inside the
        // 160x120 target and ends at its right and bottom edges.
        assertEquals(new Rect(156, 100, 4, 20), pastRightAndBottom);
        Rect inCroppedMargin = new Rect(60, 0, 120, 60);
        tool.screenRectToTargetRect(inCroppedMargin, false);
        // (60,0,120,60) scales to x 10, shifts by -80 to x -70 and lies wholly in the cropped
        // margin. It is moved to x 0 and keeps its 20x10 size.
        assertEquals(new Rect(0, 0, 20, 10), inCroppedMargin);
        Rect exceeding = new Rect(1800, 600, 300, 300);
        tool.screenRectToTargetRect(exceeding, true);
        // With true, the scaled and shifted rect is not clamped and goes past the target's edges.
        assertEquals(new Rect(220, 100, 50, 50), exceeding);
    }

    @Test
    public void videoRectScalesToTheScreenAndFollowsTheDetectedPerson() {
        // A 1280x720 video on a 1920x1080 screen over a 213x120 detection frame.
        ScreenRectConvTool tool = new ScreenRectConvTool(1920, 1080, 213, 120);
        Size video = new Size(1280, 720);
        Rect move = new Rect(960, 96, 224, 224);
        tool.videoRectToScreenRect(move, video);
        // 1920/1280 = 1.5, so every value is multiplied by 1.5.
        assertEquals(new Rect(1440, 144, 336, 336), move);
        tool.screenRectToTargetRect(move, false);
        // The scale is 120/1080 = 1/9: 1440/9 = 160, 144/9 = 16, and 336/9 = 37.3, truncated to
        // 37.
        assertEquals(new Rect(160, 16, 37, 37), move);

        // The video person's top centre is at screen (960, 144), 864 high. The detected one is at
        // (361, 270, 108, 432) on the screen (the frame is centred 1 px in): half as tall, so the
        // move keeps half its offset from the top centre.
        tool.adjustPeopleRect(new Rect(560, 96, 160, 576), new Rect(40, 30, 12, 48));
        move = new Rect(960, 96, 224, 224);
        tool.videoRectToScreenRect(move, video);
        // The scaled move (1440,144,336,336) lies 480 right of the video person's top centre and
        // level with it. Halved, that is 240 across and 168 wide, placed from the detected top
        // centre at (361+54, 270).
        assertEquals(new Rect(361 + 54 + 240, 270, 168, 168), move);
        tool.screenRectToTargetRect(move, false);
        // resetTargetRect undoes the person adjustment in target coordinates, giving about
        // (160,16,37,37) again within rounding.
        tool.resetTargetRect(move);
        assertTrue(move.toString(), Math.abs(move.x - 160) <= 2 && move.y == 16 && Math.abs(move.width - 37) <= 1);
    }
}
