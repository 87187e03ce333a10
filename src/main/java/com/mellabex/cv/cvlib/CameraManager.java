/*
 * Opens an Android camera, shows its preview on a SurfaceView and, when a listener is set,
 * delivers NV21 frames through a pool of three reusable buffers. startPreview can be called before
 * the surface exists: it then only records the camera id, and surfaceCreated starts the preview
 * once the surface is ready. initCamera opens the camera, binds it to the surface, and applies
 * format, size, display rotation and callback buffers before the preview starts. surfaceDestroyed
 * stops the preview and releases the camera.
 */
package com.mellabex.cv.cvlib;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.List;

public class CameraManager implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG             = CameraManager.class.getName();
	
	private int                 cameraVideoWidth       = 640;
	private int                 cameraVideoHeight      = 480;
	
	public static final int FRONT_CAMERA = 1;
	public static final int BACK_CAMERA = 0;
	
	/**
	 * Camera id that is waiting for or in use by the preview; -1 means none, so surfaceCreated
	 * does not start anything.
	 */
	protected int 				cameraId 	       = -1;
	
	private SurfaceView                 previewView;
	private Camera                      mCamera                = null;	
	protected boolean                 previewRunning         = false;
	private boolean					surfaceCreated = false;
	
	private CameraManagerListener		cameraManagerListener;
	
	protected final int CALLBACK_BUFFER_COUNT = 3;
	/**
	 * Filled by initCamera only when a listener is set; each array holds one full frame.
	 */
	protected byte[][] mPreviewCallbackBuffers = null;

	
	public CameraManager(SurfaceView previewView){
        this.previewView = previewView;
        SurfaceHolder sHolder=this.previewView.getHolder();
        sHolder.addCallback(this);
	}
	
	public boolean isPreviewRunning(){
		return previewRunning;
	}
	
	public void setCameraResolution(int w, int h){
		cameraVideoWidth = w;
		cameraVideoHeight = h;
	}
	
	public int getCameraVideoWidth(){
		return cameraVideoWidth;
	}
	
	public int getCameraVideoHeight(){
		return cameraVideoHeight;
	}
	
	public void setCameraManagerListener(CameraManagerListener listener){
		cameraManagerListener = listener;
	}
	
	public boolean startPreview(int cameraId){
		
		if (previewRunning) return true;
		
		// Any camera still held is released here, so initCamera always opens a fresh one.
		if (mCamera != null) {
			mCamera.release();	
			mCamera = null;
		}
		
		boolean ret = false;
		// Without a surface the camera cannot show a preview, so the id is kept and true is
		// returned; surfaceCreated later calls back in.
		if (!surfaceCreated) {
			this.cameraId = cameraId;
			ret = true;
		} else {
			previewView.setBackgroundColor(Color.TRANSPARENT);
			previewView.invalidate();
			if (initCamera(cameraId)) {
				mCamera.startPreview();
				previewRunning = true;
				ret = true;
			}
		}
		
		return ret;
	}
	
	public void stopPreview(){
		if (previewRunning) {
			if (mCamera != null) {
				mCamera.stopPreview();
			}
			previewView.setBackgroundColor(Color.BLACK);
			previewView.invalidate();
			previewRunning = false;
			// Clearing the id keeps a later surfaceCreated from restarting the preview.
			cameraId = -1;
		}
	}
	
	/**
	 * Cached after the first lookup and also overwritten by initCamera, so later calls return it
	 * whatever cameraId they pass.
	 */
	List<Size> supportedPreviewSizes;
	public List<Size> getSupportedPreviewSizeList(int cameraId){
		if (supportedPreviewSizes != null) return supportedPreviewSizes;
		
		Camera tmpCamera;
		try {
			// A temporary camera is opened just to read its parameters; if opening throws, null is
			// returned and nothing is cached.
			tmpCamera = Camera.open(cameraId);
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
		Camera.Parameters parameters = tmpCamera.getParameters();
		supportedPreviewSizes = parameters.getSupportedPreviewSizes();
		tmpCamera.release();
		return supportedPreviewSizes;
	}
	
	private boolean initCamera(int cameraId) {
		boolean ret = true;
		
		Log.i(TAG, "Enter initCamera: "+cameraId);
		
		// The camera is reopened only when none is held or a different id is asked for.
		if (cameraId != this.cameraId || mCamera == null) {
			if (mCamera != null) {
				mCamera.release();	
			}
			
			try {
				mCamera = Camera.open(cameraId);
				mCamera.setPreviewDisplay(previewView.getHolder() );
			} catch (Exception ex) {
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
				ret = false;
				Log.e(TAG, "setPreviewDisplay exception: "+ex.getMessage());
			}
			if (ret == false) return ret;
			this.cameraId = cameraId;
		}
		
		if (mCamera != null) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();
		        List<Integer> formats = parameters.getSupportedPreviewFormats();
		        if (formats != null) Log.i("Supported Format: ", Arrays.toString(formats.toArray()));
		        else Log.w("Supported Format: ", "None");
		        
				supportedPreviewSizes = parameters.getSupportedPreviewSizes();
				for (Size size : supportedPreviewSizes) {
					Log.i("Supported Preview: ", String.format("%dx%d", size.width, size.height));
				}
				parameters.setPreviewFormat(ImageFormat.NV21);
				// The size must be one the camera supports; otherwise setParameters below throws
				// and initCamera returns false.
				parameters.setPreviewSize(cameraVideoWidth, cameraVideoHeight);
				
				// The screen is taken to be at ROTATION_0, so only the camera's own mounting angle
				// is compensated.
				int rotation = getCameraDisplayOrientation(Surface.ROTATION_0, cameraId);
				Log.i(TAG, "Camera rotation = "+rotation+", Screen rotation = 0");
                mCamera.setDisplayOrientation(rotation);
                
				if (cameraManagerListener != null) {
					int previewFormat = parameters.getPreviewFormat();
					// For 640x480 NV21, which has 12 bits per pixel, this gives 640*480*12/8 =
					// 460800 bytes.
					int bufferSize = (cameraVideoWidth * cameraVideoHeight) * ImageFormat.getBitsPerPixel(previewFormat) / 8;
					mPreviewCallbackBuffers = new byte[CALLBACK_BUFFER_COUNT][bufferSize];

					for (int i = 0; i < CALLBACK_BUFFER_COUNT; i++) {
						mCamera.addCallbackBuffer(mPreviewCallbackBuffers[i]);
					}	
					
					// With buffers, frames arrive only while a queued buffer is free, and
					// onPreviewFrame must hand each one back.
					mCamera.setPreviewCallbackWithBuffer(this);	
				} 
				
				mCamera.setParameters(parameters);

			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * screenRotation is a Surface rotation constant. The front camera result is negated to undo
	 * mirroring. For example, a front camera with orientation 270 at ROTATION_0 gives 90, and a back
	 * camera with orientation 90 gives 90.
	 */
	private int getCameraDisplayOrientation(int screenRotation, int cameraId) {
	     android.hardware.Camera.CameraInfo info =
	             new android.hardware.Camera.CameraInfo();
	     android.hardware.Camera.getCameraInfo(cameraId, info);
	     int degrees = 0;
	     switch (screenRotation) {
	         case Surface.ROTATION_0: degrees = 0; break;
	         case Surface.ROTATION_90: degrees = 90; break;
	         case Surface.ROTATION_180: degrees = 180; break;
	         case Surface.ROTATION_270: degrees = 270; break;
	     }
     
	     int result;
	     if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	         result = (info.orientation + degrees) % 360;
	         result = (360 - result) % 360;  // compensate the mirror
	     } else {  // back-facing
	         // For example, a back camera with orientation 90 at ROTATION_90 gives (90-90+360)%360
	         // = 0.
	         result = (info.orientation - degrees + 360) % 360;
	     }
	     return result;
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG, "surfaceChanged:"+width +"*"+ height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		Log.i(TAG, "surfaceCreated");
		surfaceCreated = true;
		// Finishes a startPreview call that was made before the surface existed.
		if (cameraId>=0) startPreview(cameraId);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
		
		if (mCamera != null) {
			// The frame callback is cleared before the camera is stopped and released.
			mCamera.setPreviewCallback(null);
			
			stopPreview();
			mCamera.release();
			mCamera = null;
		}
		
		surfaceCreated = false;
	}
	

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (cameraManagerListener != null) {
			cameraManagerListener.onPreviewFrame(data);
		} 
		
		// Returning the buffer keeps the pool of three in use; the listener must not keep the
		// array, since the camera writes a later frame into it.
		camera.addCallbackBuffer(data);
	}
	
}
