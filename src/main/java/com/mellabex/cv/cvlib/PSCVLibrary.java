/*
 * Loads OpenCV and then the native "pscv" library through a process-wide singleton, reports the
 * outcome to a caller callback, and converts OpenCV matrices to Android bitmaps. initLibrary first
 * tries OpenCV bundled in the package. If that fails, it falls back to an asynchronous load whose
 * loader callback loads "pscv" and reports success or failure.
 */
package com.mellabex.cv.cvlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class PSCVLibrary
{
	private final static String TAG     = PSCVLibrary.class.getName();

	private static PSCVLibrary instance = null;

	private PSCVLibraryCallback callbackInterface;
	private BaseLoaderCallback baseLoaderCallback;

	static
	{
		System.loadLibrary("opencv_java3");
	}

	protected PSCVLibrary()
	{
	}

	public static PSCVLibrary getInstance()
	{
		if (instance == null)
		{
			instance = new PSCVLibrary();
		}

		return instance;
	}

	public void initLibrary(Context appContext, PSCVLibraryCallback callback)
	{
		// Stored before either load path runs, because both paths report through it, either at
		// once or later from the loader callback.
		callbackInterface = callback;

		baseLoaderCallback = new BaseLoaderCallback(appContext)
		{
			@Override
			public void onManagerConnected(int status)
			{
				switch (status)
				{
					case LoaderCallbackInterface.SUCCESS:
					{
						Log.i(TAG, "OpenCV loaded successfully");

						// "pscv" needs OpenCV, so it is loaded once OpenCV is.
						System.loadLibrary("pscv");
						callbackInterface.onCVLibraryInitialized(true);
					}
					break;

					default:
					{
						// Any status other than SUCCESS goes to the base class handling, and the
						// caller is then told initialization failed.
						super.onManagerConnected(status);
						callbackInterface.onCVLibraryInitialized(false);
					}
					break;
				}
			}
		};

		if (!OpenCVLoader.initDebug())
		{
			Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, appContext, baseLoaderCallback);
		}
		else
		{
			Log.d(TAG, "OpenCV library found inside package. Using it!");
			System.loadLibrary("pscv");
			callbackInterface.onCVLibraryInitialized(true);
		}
	}
	
	public static boolean matToBitmap (Mat mat, Bitmap bmp) {
		boolean bmpValid = true;
        // A null mat leaves bmp untouched and still returns true; only an exception from the
        // conversion returns false.
        if(mat != null) {
            try {
                Utils.matToBitmap(mat, bmp);
            } catch(Exception e) {
                Log.e(TAG, "Mat type: " + mat);
                Log.e(TAG, "Bitmap type: " + bmp.getWidth() + "*" + bmp.getHeight());
                Log.e(TAG, "Utils.matToBitmap() throws an exception: " + e.getMessage());
				bmpValid = false;
            }
        }
        return bmpValid;
    }
}
