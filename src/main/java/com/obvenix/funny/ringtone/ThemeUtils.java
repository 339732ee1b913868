package com.obvenix.funny.ringtone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the player controls, read from the app's themes.
 */
final class ThemeUtils {

    /** The resource a theme attribute names, or 0 when the theme does not set it. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute with true follows references to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary colour of a theme. */
    static int getThemeColor(Context context, int themeResId) {
        return getAttrColor(obtainTheme(context, themeResId), android.R.attr.colorPrimary);
    }

    /** White on a dark colour, black on a light one. */
    static int getContrastColor(int color) {
        // Weighted brightness from 0 to 1. Example: pure red gives 0.299, so white text; grey 128
        // gives 0.502, so black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /** The colour of an inactive control: the active colour, dimmed toward the theme colour. */
    static int getIconColor(int themeColor, int activeColor) {
        // The per-channel average, always opaque. Example: white active on a black theme gives
        // 127, 127, 127.
        return Color.rgb((Color.red(activeColor) + Color.red(themeColor)) / 2,
                (Color.green(activeColor) + Color.green(themeColor)) / 2,
                (Color.blue(activeColor) + Color.blue(themeColor)) / 2);
    }

    static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The text colour of a themed context. */
    static int getForegroundColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    static int getInactiveColor(Context themed, int activeColor) {
        return getIconColor(getAttrColor(themed, android.R.attr.colorPrimary), activeColor);
    }

    /** The colour a theme attribute names, or 0 when the theme does not set it. */
    static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // An unset attribute gives 0, fully transparent black.
        int color = array.getColor(0, 0);
        // The TypedArray is shared and must be recycled after use.
        array.recycle();
        return color;
    }
}
