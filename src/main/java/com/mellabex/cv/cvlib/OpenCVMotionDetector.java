/*
 * Converts each NV21 camera frame through CVImageProc, checks active motion requests against the
 * resulting Mat, and looks for a person-shaped group of blobs in it. New requests wait in a
 * staging list guarded by this object's lock and join the active list only at the end of a frame,
 * so the frame loop walks the active list without locking. Person finding averages the last 20
 * accepted boxes and reports every result to the listener, marked valid or not.
 */
package com.mellabex.cv.cvlib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class OpenCVMotionDetector implements MotionDetector {
	private static final String TAG = "OpenCVMotionDetector";
	
	private CVImageProc imageProc;
	
	/**
	 * Counts frames from the byte[] path; reset sets it back to 0 and restarts the warm-up.
	 */
	private long frameCount;
	
    private int matWidth;
    private int matHeight;
	
	private MotionDetectorListener detectorListener;
	
	private List<MotionDetectRequest> requests = new ArrayList<MotionDetectRequest>();
	/**
	 * Requests added or cancelled from other threads wait here until the next frame moves them
	 * into requests.
	 */
	private List<MotionDetectRequest> requestsInactive = new ArrayList<MotionDetectRequest>();
	
	public OpenCVMotionDetector(int cameraVideoWidth, int cameraVideoHeight, int detectionWidth, int detectionHeight, boolean isMirrored) {
		imageProc = new CVImageProc(cameraVideoWidth, cameraVideoHeight, detectionWidth, detectionHeight);
		if (isMirrored)
			imageProc.setFlipX();
		
		matWidth = detectionWidth;
		matHeight = detectionHeight;
		Log.d(TAG, "OpenCVMotionDetector: 宽高："+matWidth+"*"+matHeight);
	}
	
	public CVImageProc getImageProc(){
		return imageProc;
	}
	
	public void dispose(){
		imageProc.dispose();
	}
	
	public void reset() {
		frameCount = 0;
	}
	
	@Override
	public void setMotionDetectorListener(MotionDetectorListener listener) {
		this.detectorListener = listener;
	}
	
	@Override
	public boolean requestDetection(MotionDetectRequest request) {
		request.resetDetectionTime();
		synchronized(this){
			requestsInactive.add(request);
		}
		return true;
	}
	
	@Override
	public boolean cancelDetection(MotionDetectRequest request) {
		boolean ret = false;
		synchronized(this){
			// Only a request still in the staging list can be cancelled; once a frame has moved it
			// into the active list, this returns false.
			ret = requestsInactive.remove(request);
		}
		return ret;
	}
	
	@Override
	public void clearAll() {
		synchronized(this){
			// A new list, so that a frame being processed keeps iterating the one it started with.
			requests = new ArrayList<MotionDetectRequest>();
			requestsInactive.clear();
		}
	}

	
	@Override
	public void performDetection(Mat cameraFrameRGBA) {
		
		Iterator<MotionDetectRequest> itr = requests.iterator();
		while (itr.hasNext()) {
			MotionDetectRequest request = itr.next();
			boolean finished = request.processDetection(cameraFrameRGBA, this.detectorListener);
			
			// Requests that have no active items left or have run past their duration are dropped
			// and reported.
			if (finished || request.isTimeout()) {
				itr.remove();
				detectorListener.detectionFinished(request);
			}
			
		}

		synchronized(this){
			for(MotionDetectRequest request:requestsInactive){
				requests.add(request);
			}
			requestsInactive.clear();
		}
		
	}
	
	@Override
	public Mat performDetection(byte[] data) {
		Mat ret =  imageProc.processCameraFrameNV21_native(data);
		// The first 21 frames skip request checks and the first 11 skip person finding, since
		// frameCount is tested before it is raised.
		if (frameCount>20) 
			performDetection(ret);
		if(frameCount>10) {
			findPeopleRectangle(ret);
		}
		frameCount++;
		return ret;
	}
	
	private Rect mPeopleRect;	//视为人物的矩形范围
	private int mPeopleTop;
	private int mPeopleHeight;
	/**
	 * 找出人物轮廓
	 * @param cameraFrameRGBA 输入图像
	 */
	public void findPeopleRectangle(Mat cameraFrameRGBA){
		
		Rect peopleRect=new Rect(0, 0, 0, 0);

		
        // 找到出现白(255)*areaSum*的点的总面积：
        int area;
            area=Core.countNonZero(cameraFrameRGBA);
		Log.d(TAG, "findPeopleRectangle: countNonZero:"+area);
        int area_total=this.matWidth*this.matHeight;
        // More than 15% of set pixels rejects the frame; at 320x240 that is over 11520.
        if(area>area_total*0.15) {
        	Log.d(TAG, "findPeopleRectangle: 太多了");
        	finishedPeople(false);
        	return;
        }
	        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
	        Mat hierarchy = new Mat();

	        Imgproc.findContours(cameraFrameRGBA, contours, hierarchy,Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

	        List<Rect> listRect=new ArrayList<Rect>();
			Log.d(TAG, "findPeopleRectangle: 轮廓数目"+contours.size());
	        for(int i=0;i<contours.size();i++){
	        	Rect e=Imgproc.boundingRect(contours.get(i));
	        	// Boxes of 16 pixels or less, such as 4x4, are dropped as noise.
	        	if(e.width*e.height<=16)	continue;
				Log.d(TAG, "findPeopleRectangle: 面积:"+e.width*e.height);
				// Only the box's left edge is tested: at width 320 a box is kept when x is between
				// 80 and 240.
				if(e.x<this.matWidth/4) continue;				//画面左侧轮廓舍弃
				if(e.x>this.matWidth*3/4) continue;				//画面右侧轮廓舍弃
	        	listRect.add(e);
	        }
	        hierarchy.release();
	        for (MatOfPoint contour : contours) {
	        	contour.release();
	        }
			Log.d(TAG, "findPeopleRectangle: 有效："+listRect.size());
	        // Fewer than five kept boxes is treated as no person.
	        if(listRect.size()<5){
	        	finishedPeople(false);
				return;
			}

			//按面积从大到小排列轮廓
			List<Rect> rectList=new ArrayList<Rect>(listRect.size());
			// One pass builds the union of all boxes and an insertion sort by area, largest first;
			// equal areas keep their input order.
			int minX=matWidth,minY=matHeight,maxX=0,maxY=0;
			for(Rect rect:listRect){
				//统计人形大小
				minX=Math.min(rect.x, minX);
				minY=Math.min(rect.y, minY);
				maxX=Math.max(rect.x+rect.width,maxX);
				maxY=Math.max(rect.y+rect.height,maxY);

				int rectArea=rect.width*rect.height;
				boolean added=false;
				for(int j=0;j<rectList.size();j++){
					Rect sortedRect=rectList.get(j);
					int sortedArea=sortedRect.width*sortedRect.height;
					if(sortedArea<rectArea){
						rectList.add(j, rect.clone());
						added=true;
						break;
					}
				}
				if(!added){
					rectList.add(rect.clone());
				}
			}
			int w=maxX-minX,h=maxY-minY;
			Log.d(TAG, "findPeopleRectangle: 第一次"+minX+"*"+minY+"*"+w+"*"+h);

			// The list gets every sorted box, not just five, and is filled before the size checks,
			// so the listener also receives it on an invalid result.
			mPeopleList.clear();
			for(int i=0;i<rectList.size();i++){
				Log.d(TAG, "findPeopleRectangle: 最大的5个:"+listRect.get(i));
				mPeopleList.add(rectList.get(i).clone());
			}

			// At 320x240 the union is rejected when wider than 160, taller than 216, starting
			// above y = 12, or shorter than 120.
			if (w > matWidth/2){
				Log.d(TAG, "findPeopleRectangle: 人物太宽");
				finishedPeople(false);
				return;
			}
			if (h > matHeight*0.9){
				Log.d(TAG, "findPeopleRectangle: 人物太高");
				finishedPeople(false);
				return;
			}

			if (minY < matHeight*0.05){
				Log.d(TAG, "findPeopleRectangle: 人物太靠上了");
				finishedPeople(false);
				return;
			}

			if (h < matHeight*0.5){
			Log.d(TAG, "findPeopleRectangle: 人物太矮");
			finishedPeople(false);
			return;
		}

			mPeopleRect = new Rect(minX, minY, w, h);
			finishedPeople(true);
		
	}

	private ArrayList<Float> mPeopleRatioList = new ArrayList<>();
	/**
	 * Fixed width-to-height ratio applied to every reported box.
	 */
	private float mPeopleRatio = 0.25f;
	private ArrayList<Integer> mPeopleHeightList = new ArrayList<>();
	private ArrayList<Integer> mPeopleTopList = new ArrayList<>();
	private void finishedPeople(boolean valid) {
		if(valid){
			mPeopleRatioList.add(mPeopleRect.width*1.0f/mPeopleRect.height);
			mPeopleHeightList.add(mPeopleRect.height);
			mPeopleTopList.add(mPeopleRect.y);

			// Only the last 20 accepted samples are kept; since one is added per call, at most one
			// oldest entry is removed here.
			final int avgCount = 20;
			if (mPeopleTopList.size() > avgCount) {
				for (int i = 0; i < mPeopleTopList.size()-avgCount; i++) {
					mPeopleTopList.remove(0);
					mPeopleHeightList.remove(0);
					mPeopleRatioList.remove(0);
				}
			}

			int sum = 0;
			for (int i = 0; i < mPeopleTopList.size(); i++) {
				sum += mPeopleTopList.get(i);
			}
			// The reported top and height are the means of the kept samples, using integer
			// division.
			mPeopleTop = sum / mPeopleTopList.size();
			mPeopleRect.y = mPeopleTop;

			sum = 0;
			for (int i = 0; i < mPeopleHeightList.size(); i++) {
				sum += mPeopleHeightList.get(i);
			}
			mPeopleHeight = sum / mPeopleHeightList.size();
			mPeopleRect.height = mPeopleHeight;

			// The width is rebuilt from the averaged height and the ratio around the current box's
			// centre: height 160 gives width 40, and a box at x 100 of width 60 is recentred to x
			// 110.
			int center = mPeopleRect.width / 2 + mPeopleRect.x;
			mPeopleRect.width = (int) (mPeopleRect.height *mPeopleRatio);
			mPeopleRect.x = center - mPeopleRect.width / 2;
			Log.d(TAG, "finishedPeople: 人"+mPeopleRect+"比例："+mPeopleRatio);
		}
		// On an invalid result the last accepted box is passed again, or null if none was ever
		// accepted.
		detectorListener.detectionPeople(mPeopleList,mPeopleRect, this.mPeopleRatio, valid);
	}

	private List<Rect> mPeopleList = new ArrayList<>();
}
