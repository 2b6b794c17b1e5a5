/*
 * Stand-in for androidx.core's IconCompat (not served here), handing on to the framework's Icon.
 */
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public class IconCompat {
    private final Icon icon;

    private IconCompat(Icon icon) {
        this.icon = icon;
    }

    public static IconCompat createWithResource(Context context, int resId) {
        return new IconCompat(Icon.createWithResource(context, resId));
    }

    /** Like the framework's Icon, a null bitmap is refused with IllegalArgumentException. */
    public static IconCompat createWithBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap must not be null.");
        }
        return new IconCompat(Icon.createWithBitmap(bitmap));
    }

    public Icon toIcon() {
        return icon;
    }
}
