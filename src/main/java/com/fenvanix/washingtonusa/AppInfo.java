package com.fenvanix.washingtonusa;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's own name and colour, as the screens put them into shared texts.
 */
final class AppInfo
{
    private AppInfo()
    {
    }

    /** The app theme's accent colour (colorAccent), 0 when the theme sets none. */
    static int getAccentColor(Context context)
    {
        TypedArray values = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try
        {
            return values.getColor(0, 0);
        }
        finally
        {
            values.recycle();
        }
    }

    /** The app's name (its label); the screens pass the colour they hold, which the name does not use. */
    static String getAppName(Context context, int accentColor)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
