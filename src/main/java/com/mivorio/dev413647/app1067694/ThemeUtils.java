package com.mivorio.dev413647.app1067694;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colors read from themes, for the screens that tint their views like their toolbar.
 */
public final class ThemeUtils {

    /**
     * The alpha of primary text on a dark background (87%).
     */
    static final int TEXT_ALPHA = 0xDF;

    private ThemeUtils() {
    }

    /**
     * The resource id that the attribute holds in the context's theme, or 0 when the theme does
     * not set it.
     */
    public static int resolveAttributeResource(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary text color of the theme resource; 0 when it sets none.
     */
    public static int getThemeTextColor(final Context context, final int themeRes) {
        final TypedArray a = context.obtainStyledAttributes(themeRes, new int[] { android.R.attr.textColorPrimary });
        final int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The same color with the alpha of primary text.
     */
    public static int applyTextAlpha(final int color) {
        return (TEXT_ALPHA << 24) | (color & 0x00FFFFFF);
    }
}
