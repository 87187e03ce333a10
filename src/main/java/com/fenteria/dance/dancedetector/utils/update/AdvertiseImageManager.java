package com.fenteria.dance.dancedetector.utils.update;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.fenteria.dance.dancedetector.app.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps the splash ad image in the app's files, so that the next start shows it.
 */
public class AdvertiseImageManager {
    private static final String AD_IMAGE_FILE = "advertise_image";

    private static File getImageFile() {
        return new File(MyApplication.getInstance().getFilesDir(), AD_IMAGE_FILE);
    }

    /**
     * The cached ad image, or null when there is none.
     */
    public static Bitmap getAdvertiseImageBitmap() {
        File file = getImageFile();
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Downloads the image at url into the cache.
     */
    public static class AdvertiseImageTask extends AsyncTask<Void, Void, Boolean> {
        private String mUrl;

        public AdvertiseImageTask(String url) {
            this.mUrl = url;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            File file = getImageFile();
            File part = new File(file.getPath() + ".part");
            try {
                byte[] image = CheckUpdateTask.fetch(mUrl);
                try (OutputStream out = new FileOutputStream(part)) {
                    out.write(image);
                }
                return part.renameTo(file);
            } catch (IOException e) {
                Log.e(Constants.TAG, "ad image: " + e);
                part.delete();
                return false;
            }
        }
    }
}
