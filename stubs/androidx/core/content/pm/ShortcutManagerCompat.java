// Stand-in for androidx.core's ShortcutManagerCompat (androidx is not on the build path here).
package androidx.core.content.pm;

import android.content.Context;
import android.content.pm.ShortcutManager;

public final class ShortcutManagerCompat {

    private ShortcutManagerCompat() {
    }

    public static void removeAllDynamicShortcuts(Context context) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager != null) {
            manager.removeAllDynamicShortcuts();
        }
    }
}
