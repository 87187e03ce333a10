package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android glue, which Debian's OpenCV jar lacks: copies an 8-bit gray, RGB
 * or RGBA Mat into a Bitmap of the same size.
 */
public class Utils {

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols(), h = mat.rows(), ch = mat.channels();
        if (bmp.getWidth() != w || bmp.getHeight() != h || mat.depth() != CvType.CV_8U || ch == 2 || ch > 4) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit a " + bmp.getWidth() + "x" + bmp.getHeight() + " Bitmap");
        }
        byte[] data = new byte[w * h * ch];
        mat.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = i * ch;
            int r = data[p] & 0xff;
            int g = ch == 1 ? r : data[p + 1] & 0xff;
            int b = ch == 1 ? r : data[p + 2] & 0xff;
            int a = ch == 4 ? data[p + 3] & 0xff : 0xff;
            pixels[i] = Color.argb(a, r, g, b);
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
