package org.opencv.android;

/**
 * Stand-in for OpenCV's Android glue, which Debian's OpenCV jar lacks: the status a loader
 * reports.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
