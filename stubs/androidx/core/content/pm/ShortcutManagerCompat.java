// Stand-in for androidx.core's ShortcutManagerCompat (androidx is not on the build path here).
package androidx.core.content.pm;

import android.content.Context;
import android.content.pm.ShortcutManager;

public final class ShortcutManagerCompat {

    private ShortcutManagerCompat() {
    }

    public static void removeAllDynamicShortcuts(Context context) {
        context.getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
    }
}
