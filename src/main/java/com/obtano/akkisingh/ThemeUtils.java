/*
 * Resolves theme attributes to colours or resource ids, and reads a style's primary and secondary
 * text colours through a TypedArray indexed by TEXT_COLOR_ATTRS.
 */
package com.obtano.akkisingh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    /**
     * The order sets the indexes: 0 is the primary colour read by getTextColor, and 1 is the
     * secondary colour read by getDimmedTextColor.
     */
    private static final int[] TEXT_COLOR_ATTRS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute resolves to, or 0.
     */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // With references resolved, a colour resource leaves its id in resourceId and is loaded
        // from resources; a literal colour arrives in data with no resource id.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * The resource a theme attribute points at, such as a style, or 0.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed here, so data keeps the id the attribute points at rather
        // than the resolved value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * The text colours of a style, for getTextColor and getDimmedTextColor.
     */
    static TypedArray obtainStyle(Context context, int styleResId) {
        // The caller owns the returned TypedArray and should recycle it after reading the colours.
        return context.obtainStyledAttributes(styleResId, TEXT_COLOR_ATTRS);
    }

    static int getTextColor(TypedArray style) {
        return style.getColor(0, 0);
    }

    /**
     * The style's secondary text colour, or the given colour when it has none.
     */
    static int getDimmedTextColor(TypedArray style, int defaultColor) {
        return style.getColor(1, defaultColor);
    }
}
