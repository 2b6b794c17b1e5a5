/*
 * Fetches notification images over HTTP off the caller's thread and shapes bitmaps for
 * notifications. A failed fetch hands null to the consumer.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.util.Log;

import androidx.core.util.Consumer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final String TAG = "ImageLoader";
    /**
     * A cached pool makes threads on demand and reuses idle ones, so every load runs off the
     * caller's thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void loadBitmap(Context context, String url, Consumer<Bitmap> consumer) {
        // The consumer runs on a pool thread, not the caller's, and gets null when the fetch
        // fails.
        executor.execute(() -> consumer.accept(fetch(url)));
    }

    /**
     * Like loadBitmap, with the bitmap scaled to the platform's large notification icon size.
     */
    public static void loadIconBitmap(Context context, String url, Consumer<Bitmap> consumer) {
        executor.execute(() -> {
            Bitmap bitmap = fetch(url);
            if (bitmap != null) {
                // The size comes from the platform's large notification icon dimensions, in pixels
                // for the current density.
                int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                // Scales with filtering and ignores the aspect ratio; a null bitmap is passed on
                // unscaled.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            consumer.accept(bitmap);
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both the connect and the read give up after 10 s; either timeout throws and ends as
            // null below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status but 200 is logged and gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "load " + url + " failed: HTTP " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null when the bytes are not an image, so the consumer gets
                // null in that case as well.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "load " + url + " failed: " + e);
            return null;
        } finally {
            // Disconnects on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Paints every opaque pixel in the colour, keeping the shape's alpha.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN keeps the source's alpha and takes its colour from the filter, so a pixel at half
        // alpha becomes the colour at half alpha.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }

    /**
     * Crops the centre square into a circle; null stays null.
     */
    public static Bitmap toAvatarBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Uses the shorter side. For example, 300x200 gives a size of 200 and a crop offset of
        // (50, 0).
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        Bitmap avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Only the inscribed circle is painted; the new ARGB_8888 bitmap starts transparent, so
        // its corners stay clear.
        new Canvas(avatar).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return avatar;
    }
}
