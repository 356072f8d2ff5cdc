/*
 * Decodes a content image in two passes. The first reads only its bounds, and the second reads its
 * pixels at the largest power-of-two sample that keeps both sides at or above the target size.
 */
package com.obdatra.app.Business.ImageHandling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images at a reduced size.
 */
public class ImageModifier {

    /**
     * Decodes the image at the uri, sampled down by powers of two while both sides stay at least
     * size pixels. A missing file throws FileNotFoundException.
     */
    public static Bitmap DownscaleBitmap(Context context, Uri uri, int size) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        int sample = 1;
        // With a 4000 x 3000 image and size 500, sample 4 gives 1000 x 750. Sample 8 would bring
        // the height down to 375, so the loop stops at 4.
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            return null;
        }
    }
}
