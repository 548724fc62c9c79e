package com.fenvanix.washingtonusa;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from a theme, such as the one R.attr.toolbar_theme names.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource id that the theme attribute attr holds, or 0 when the theme does not set it. */
    static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /** context with the theme themeResId laid over its own. */
    static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (android:textColorPrimary). */
    static int getTextColor(Context themedContext)
    {
        return getColor(themedContext, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's secondary text colour (android:textColorSecondary), or color when it sets none. */
    static int getSecondaryColor(Context themedContext, int color)
    {
        return getColor(themedContext, android.R.attr.textColorSecondary, color);
    }

    private static int getColor(Context themedContext, int attr, int fallback)
    {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{attr});
        try
        {
            return values.getColor(0, fallback);
        }
        finally
        {
            values.recycle();
        }
    }
}
