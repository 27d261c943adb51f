package net.mivorio.dev710560.app831901;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme of a context.
 */
public final class ThemeUtils {
    /** The colour a theme attribute gives, or 0 if the theme gives none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // A colour that resolves to 0 (transparent black) can't be told apart from a missing one.
        int color = values.getColor(0, 0);
        // Returns the TypedArray to its pool, so it must not be read after this.
        values.recycle();
        return color;
    }

    /** The resource (such as a style) a theme attribute points at, or 0 if it is not set. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * Views built with the result take their attributes from styleResId, laid over the context's
     * theme.
     */
    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's primary text colour: the colour of active controls. */
    public static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, for dimmed controls; the active colour at half opacity
     * if the theme gives none.
     */
    public static int getSecondaryTextColor(Context context, int activeColor) {
        int color = getAttrColor(context, android.R.attr.textColorSecondary);
        // Keeps the RGB and sets alpha to 0x80 (128 of 255), e.g. 0xFF336699 gives 0x80336699.
        return color != 0 ? color : (activeColor & 0x00ffffff) | 0x80000000;
    }
}
