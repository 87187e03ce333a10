/*
 * Parses a dance description from JSON with Gson, either from a file or from the asset bundled
 * with the app. Both entry points go through parse, which closes the stream, and any exception is
 * logged and turned into null.
 */
package com.fenteria.dance.dancedetector.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.fenteria.dance.dancedetector.bean.DetectorInfoBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a dance json into a DetectorInfoBean.
 */
public class LoadDataUtils {
    private static final String TAG = "dance_LoadDataUtils";
    /**
     * The dance that ships in the app's assets.
     */
    private static final String DEFAULT_DANCE = "chongerfei.json";

    /**
     * Returns null when the file can't be read or holds no dance.
     */
    public static DetectorInfoBean loadDetectorInfo(Context context, File file) {
        try {
            // The stream is handed straight to parse, whose try-with-resources closes it even when
            // Gson throws.
            return parse(new FileInputStream(file));
        } catch (Exception e) {
            Log.e(TAG, "loadDetectorInfo: " + file, e);
            return null;
        }
    }

    public static DetectorInfoBean loadDetectorInfo(Context context) {
        try {
            // The context is used only to reach the app's assets.
            return parse(context.getAssets().open(DEFAULT_DANCE));
        } catch (Exception e) {
            Log.e(TAG, "loadDetectorInfo: " + DEFAULT_DANCE, e);
            return null;
        }
    }

    private static DetectorInfoBean parse(InputStream in) throws Exception {
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            DetectorInfoBean bean = new Gson().fromJson(reader, DetectorInfoBean.class);
            // Gson returns null for empty input. A JSON without an info object is rejected as
            // well, so callers can use getInfo without checking it.
            return bean != null && bean.getInfo() != null ? bean : null;
        }
    }
}
