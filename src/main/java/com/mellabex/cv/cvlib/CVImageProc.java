/*
 * Passes NV21 camera frames to a native library that writes its output into an OpenCV Mat. The
 * constructor gives the native side the camera and detection sizes, setFlipX turns on horizontal
 * mirroring, and dispose frees the native state and the Mat.
 */
package com.mellabex.cv.cvlib;

import org.opencv.core.Mat;

public class CVImageProc{
	static{
		System.loadLibrary("pscv");
	}
	
	private Mat imgRGBA;
	private int cvVideoWidth, cvVideoHeight; 
	private boolean flipX;
	
	public int getCvVideoWidth(){
		return cvVideoWidth;
	}
	
	public int getCvVideoHeight(){
		return cvVideoHeight;
	}
	
	public CVImageProc(int cameraVideoWidth, int cameraVideoHeight, int cvWidth, int cvHeight){
		cvVideoWidth = cvWidth;
		cvVideoHeight = cvHeight;
		flipX = false;
    	nativeInit(cameraVideoWidth, cameraVideoHeight, cvWidth, cvHeight, flipX);
    	imgRGBA = new Mat();
	}
	
	public void setFlipX(){
		flipX = true;
		nativeSetFlipX(0, flipX);
	}
	
	public void dispose(){
		nativeDispose(0);
		imgRGBA.release();
	}
	
	public Mat processCameraFrameNV21_native(byte[] data){
       
        // The native code writes into imgRGBA through its address, so every call returns the same
        // Mat, overwritten by the next frame.
        nativeProcessCameraFrameNV21(0, data, imgRGBA.getNativeObjAddr());
        return imgRGBA;
    }
	
	private native int nativeInit(int cameraVideoWidth, int cameraVideoHeight, int cvVideoWidth, int cvVideoHeight, boolean flipX);
	private native void nativeDispose(int handle);
	private native void nativeProcessCameraFrameNV21(int handle, byte[] data, long pMat);
	private native void nativeSetFlipX(int handle, boolean flipX);
}
