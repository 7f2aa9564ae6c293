/*
 * Bitmap helpers for saving and decoding pictures. saveBitmapToGallery crops a bitmap to a centred
 * square, writes it as a JPEG under the public Pictures directory and asks the media scanner to
 * index it. decodeScaledBitmap decodes JPEG bytes at about the display width. It uses
 * calculateSampleSize, which rounds the raw estimate from computeRawSampleSize to a power of two
 * or a multiple of eight.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {


    /**
     * Returns the file Uri of the JPEG, or null when the folder cannot be created.
     * extractThumbnail recycles the bitmap passed in, so callers must not use it afterwards. On a
     * write error the exception is printed, and the Uri and scan broadcast are still produced.
     */
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        int dimension;

        // The square's side is the shorter edge: a 3000 by 4000 bitmap gives a 3000 by 3000 crop
        // from its centre.
        if (bitmap.getHeight() > bitmap.getWidth()) dimension = bitmap.getWidth();
        else dimension = bitmap.getHeight();
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, dimension, dimension, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "app_name");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Create a media file name
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String timeStamp = dateFormat.format(new Date());
        File photoFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_" + timeStamp + ".jpg");

        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            FileOutputStream fos = null;
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            fos = new FileOutputStream(photoFile);
            fos.write(outStream.toByteArray());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Broadcasting the file Uri lets the media scanner add the picture to the gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photoFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
        return contentUri;
    }

    /**
     * Decodes in two passes: a bounds-only pass fills outWidth and outHeight, then a second pass
     * subsamples and density-scales the image to the display width.
     */
    public static Bitmap decodeScaledBitmap(Context context, byte[] jpeg) {
        Bitmap b2;
        int originalWidth;
        int width, height;
        int sampleSize;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        // Before Honeycomb MR2, Display.getSize does not exist, so the older getWidth and
        // getHeight are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        // Decode to get width and height
        opts.inMutable = true;
        Bitmap tempBitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        opts.inBitmap = tempBitmap;
        originalWidth = opts.outWidth;

        sampleSize = calculateSampleSize(opts, width, height);
        opts.inSampleSize = sampleSize;
        opts.inScaled = true;
        // The output width is originalWidth / sampleSize * (width * sampleSize / originalWidth) =
        // width; for example, 4000 px with sample size 4 becomes 1000 px, then times 4320/4000
        // gives 1080 on a 1080 px wide display.
        opts.inDensity = originalWidth;
        opts.inTargetDensity = width * sampleSize;
        // Decode to get the bitmap with the correct sample size
        opts.inJustDecodeBounds = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        b2 = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);

        return b2;


    }

    /**
     * Rounds a raw estimate of at most 8 up to the next power of two, and a larger one up to a
     * multiple of 8. For example, 3 becomes 4, 8 stays 8 and 10 becomes 16. Display width and
     * height arrive as minSideLength and maxNumOfPixels, in that order.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int initialSize = computeRawSampleSize(options, maxWidth, maxHeight);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * For positive arguments it returns the larger of two estimates. One is the ceiling of
     * sqrt(pixels / (minSideLength * maxNumOfPixels)), and the other is how often the smaller
     * argument fits into the shorter image ratio. For example, with a 4000 by 3000 image and
     * arguments 1080 and 1920, sqrt(12000000 / 2073600) is about 2.41, giving 3, and the bound is
     * min(3, 2) = 2, so it returns 3.
     */
    private static int computeRawSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize;
        double h = options.outHeight;
        double w = options.outWidth;
        long area = maxNumOfPixels * minSideLength;
        int minDimension = Math.min(minSideLength, maxNumOfPixels);

        // Negative inputs mean no limit: a negative product makes the pixel estimate 1, and a
        // negative minimum sets the bound to 128.
        if (area < 0) initialSize = 1;
        else initialSize = (int) Math.ceil(Math.sqrt(w * h / area));
        int lowerBound;

        if (minDimension < 0) lowerBound = 128;
        else lowerBound = (int) Math.min(Math.floor(w / minDimension), Math.floor(h / minDimension));

        if (lowerBound < initialSize)
            return initialSize; // Generate the smallest possible image
        else if (area < 0 && minDimension < 0) // Generate the largest possible image
            return 1;
        else {
            if (minDimension < 0) return initialSize;
            else return lowerBound;
        }
    }


}
