/*
 * Receives each preview frame's bytes; the camera refills the same array once the call returns.
 */
package com.mellabex.cv.cvlib;

public interface CameraManagerListener {
	public void onPreviewFrame(byte[] data);
}
