/*
 * Holds a set of watched areas and moves each one from the active list to the detected list once
 * enough of its pixels are set in a frame. Each request takes an id from a shared counter, may
 * time out after a set duration, and in sequence mode expects the areas to be touched in list
 * order.
 */
package com.mellabex.cv.cvlib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public class MotionDetectRequest {
	public static final int TOUCH_TYPE_TOUCH = 0;
	public static final int TOUCH_TYPE_ONOFF = 1;
	public static final int TOUCH_TYPE_FLASH = 2;
	
	public static final int GROUP_TYPE_NONE = 0;
	public static final int GROUP_TYPE_SEQUENCE = 1;
	
	private static final int TOUCH_THRESHOLD = 30;
	/**
	 * An area counts as touched when more than 3% of its pixels are non-zero; a 20x10 area needs
	 * at least 7.
	 */
	private static final float TOUCH_THRESHOLD_RATIO = .03f;
	
	private static AtomicInteger REQUEST_ID_COUNTER = new AtomicInteger(0);
	
	private List<MotionDetectItem> requestItems = new ArrayList<MotionDetectItem>();
	private List<MotionDetectItem> detectedItems = new ArrayList<MotionDetectItem>();
	
	private int requestId;
	private int groupType;
	private int touchType;
	private int framesToDetect;
	private long requestStartTime;
	private long detectDuration = 0;
	
	private int[] forceValues = {0, 0};
	
	public int getGroupType(){
		return groupType;
	}
	
	public MotionDetectRequest(){
		this(GROUP_TYPE_NONE);
	}

	public MotionDetectRequest(int groupType) {
		this(groupType, TOUCH_TYPE_TOUCH);
	}
	
	public MotionDetectRequest(int groupType, int touchType) {
		this.framesToDetect = 1;
		
		this.groupType = groupType;
		this.touchType = touchType;
		this.requestStartTime = System.currentTimeMillis();
		this.requestId = MotionDetectRequest.REQUEST_ID_COUNTER.incrementAndGet();
	}
	
	public int getRequestId(){
		return requestId;
	}
	
	public void setRequestId(int rId){
		this.requestId = rId;
	}
	
	public boolean isDetectInSequence() {
		return groupType == GROUP_TYPE_SEQUENCE;
	}
	
	public boolean isTimeout() {
		// A duration of 0, the default, means the request never times out.
		return detectDuration > 0 && (System.currentTimeMillis() - requestStartTime) > detectDuration;  
	}
	
	public void addItem(MotionDetectItem item) {
		requestItems.add(item);
	}
	
	public void setDetectDuration(long milliseconds) {
		detectDuration = milliseconds;
	}
	
	public long getDetectDuration() {
		return detectDuration;
	}
	
	public void resetDetectionTime() {
		requestStartTime = System.currentTimeMillis();
	}
	
	public boolean isFinished(){
		return !(requestItems.size() > 0);
	}
	
	public List<MotionDetectItem> getDetectedItems() {
		return detectedItems;
	}
	
	public List<MotionDetectItem> getActiveItems(){
		return requestItems;
	}
	
	/**
	 * Returns true only when no active items remain after this frame; the value set in the
	 * sequence branch is overwritten whenever items are left.
	 */
	public boolean processDetection(Mat srcMat, MotionDetectorListener listener) {
		boolean first = true;
		boolean ret = true;
		Mat mat;
		Iterator<MotionDetectItem> itr = requestItems.iterator();
		while (itr.hasNext()) {
			MotionDetectItem item = itr.next();

			// Zero-size areas are skipped and stay active, so a request holding one can only end
			// by timeout.
			if(item.area.height==0 || item.area.width ==0) continue;
			mat=srcMat.submat(item.area);
			
			int n = Core.countNonZero(mat);
			boolean touched = (n > ((item.area.height * item.area.width) * TOUCH_THRESHOLD_RATIO));
				
			if (touched) {
				itr.remove();
				
				detectedItems.add(item);

				//找方向
				findDirection(mat, item);
				
				item.detected = true;
				// For example, 50 set pixels in a 20x10 area give 50*100/200 = 25.
				item.hitPercentage = (n * 100 / item.areaSize());
				
				listener.detectionItem(item);
				
				if (this.isDetectInSequence()) {
					// Only the first area with a non-zero size counts as in order; a later one
					// that is touched is flagged, and checking stops for this frame.
					if (!first) {
						item.detectedInWrongSequence = true;
						ret = true;
						// Released here because the break skips the release at the end of the
						// loop.
						mat.release();
						break;
					}
				}
					
			} else {
				if (n>0) {
					Log.d("MotionDetectRequest", "processDetection: " + n);
				}
			}
			mat.release();
			first = false;
		}
		
		if (requestItems.size() > 0) {
			ret = false;
		}
			
		return ret;
	}

	private native void nativeFindDirection(long addr, int[] forces);

	private void findDirection(Mat srcMat, MotionDetectItem item) {
		// forceValues is one shared array, so its two values are copied into the item at once.
		nativeFindDirection(srcMat.getNativeObjAddr(), forceValues);
		item.forceX = forceValues[0];
		item.forceY = forceValues[1];
	}
}
