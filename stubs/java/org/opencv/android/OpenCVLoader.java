package org.opencv.android;

import android.content.Context;

/**
 * Stand-in for OpenCV's Android glue, which Debian's OpenCV jar lacks. initDebug loads the OpenCV
 * native library from java.library.path; there is no OpenCV Manager app here, so initAsync reports
 * a failed load.
 */
public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java3");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
