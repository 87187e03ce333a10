/*
 * Stores the running Application in a static field from onCreate on, so code without a Context can
 * reach it, and reads an integer from the app's manifest meta-data.
 */
package com.fenteria.dance.dancedetector.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The application. Its manifest meta-data "APP_VERSION" picks the server set in Constants.
 */
public class MyApplication extends Application {
    private static final String TAG = "dance_MyApplication";
    private static final String META_APP_VERSION = "APP_VERSION";
    /**
     * Null until onCreate has run, so getInstance called earlier returns null.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public int getMetaAppVersion() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Gives 0 when there is no meta-data bundle at all; Bundle.getInt also gives 0 when
            // the key is missing or isn't an int.
            return info.metaData == null ? 0 : info.metaData.getInt(META_APP_VERSION);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMetaAppVersion: ", e);
            return 0;
        }
    }
}
