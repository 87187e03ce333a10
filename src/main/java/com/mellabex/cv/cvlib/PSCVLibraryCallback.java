package com.mellabex.cv.cvlib;

/**
 * Called when OpenCV library is loaded.
 */
public interface PSCVLibraryCallback
{
	/**
	 * Gets false when the OpenCV Manager reports any non-success status.
	 */
	void onCVLibraryInitialized(boolean success);
}
