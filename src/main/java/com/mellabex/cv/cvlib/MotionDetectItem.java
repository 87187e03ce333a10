/*
 * A rectangle watched for motion, into which detection writes whether it fired, a direction and
 * the share of its pixels that were set.
 */
package com.mellabex.cv.cvlib;

import org.opencv.core.Rect;

public class MotionDetectItem {
	public int itemId;
	public Rect area;
	
	public boolean detected = false;
	public int forceX = 0;
	public int forceY = 0;
	
	public int hitPercentage = 0;
	public boolean detectedInWrongSequence;
	
	public MotionDetectItem() {
		
	}
	
	public MotionDetectItem(int itemId, Rect area) {
		this();
		this.itemId = itemId;
		this.area = area;
	}
	
	public int areaSize(){
		if (area != null) {
			return area.height * area.width;
		}
		// With no area this returns Integer.MAX_VALUE, so a hit percentage divided by it rounds to
		// zero.
		return Integer.MAX_VALUE;
	}
}
