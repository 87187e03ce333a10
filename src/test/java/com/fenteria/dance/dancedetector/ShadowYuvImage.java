package com.fenteria.dance.dancedetector;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Robolectric has no YuvImage, so the game's photos and face frames would be empty. This writes the
 * rectangle's luma plane as a grey JPEG of its real size.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage yuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < rectangle.height(); y++) {
            int start = (rectangle.top + y) * yuvImage.getWidth() + rectangle.left;
            image.getRaster().setDataElements(0, y, rectangle.width(), 1, Arrays.copyOfRange(yuvImage.getYuvData(), start, start + rectangle.width()));
        }
        try {
            return ImageIO.write(image, "jpeg", stream);
        } catch (IOException e) {
            return false;
        }
    }
}
