/*
 * Queues motion requests, checks them against each frame and reports to a listener; the byte[]
 * form also converts the frame and returns it.
 */
package com.mellabex.cv.cvlib;

import org.opencv.core.Mat;

public interface MotionDetector {

	public void setMotionDetectorListener(MotionDetectorListener listener);
	
	public boolean requestDetection(MotionDetectRequest request);
	public boolean cancelDetection(MotionDetectRequest request);
	public void clearAll();
	
	public void performDetection(Mat cameraFrameRGBA);
	public Mat performDetection(byte[] data);
	
}
