/*
 * Callbacks for a touched area, a request that has ended, and each person-finding result with its
 * validity.
 */
package com.mellabex.cv.cvlib;

import java.util.List;

import org.opencv.core.Rect;

public interface MotionDetectorListener {
	
	public void detectionFinished(MotionDetectRequest request);
	public void detectionItem(MotionDetectItem item);
	
	public void detectionPeople(List<Rect> peopleList, Rect people, float ratio, boolean valid);
		
}
