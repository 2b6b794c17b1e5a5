/*
 * Stand-in for androidx.core's ShortcutManagerCompat (not served here), handing on to the
 * framework's ShortcutManager.
 */
package androidx.core.content.pm;

import android.content.Context;
import android.content.pm.ShortcutManager;

public class ShortcutManagerCompat {
    /** Adds the dynamic shortcut, or updates the one with the same id. */
    public static void pushDynamicShortcut(Context context, ShortcutInfoCompat shortcut) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        manager.pushDynamicShortcut(shortcut.toShortcutInfo());
    }
}
