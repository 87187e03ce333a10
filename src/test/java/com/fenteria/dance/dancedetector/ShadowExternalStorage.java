package com.fenteria.dance.dancedetector;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Lays out external storage as Android does: the public directories lie inside it, and a public
 * directory is new File(base, type), so the app's "/download/" is a folder there. Robolectric
 * would make it the machine's own /download with Path.resolve, and put external storage elsewhere.
 */
@Implements(Environment.class)
public class ShadowExternalStorage extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        // Robolectric itself passes null, for the app's own external files.
        return ShadowEnvironment.getExternalStoragePublicDirectory(type == null ? null : type.replaceFirst("^/+", ""));
    }

    @Implementation
    protected static File getExternalStorageDirectory() {
        return ShadowEnvironment.getExternalStoragePublicDirectory(null);
    }
}
