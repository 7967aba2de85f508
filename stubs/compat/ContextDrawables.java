/* Plain stand-in for AndroidX ContextCompat.getDrawable: asks the context directly. */
package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ContextDrawables {
    private ContextDrawables() {
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
