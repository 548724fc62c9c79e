package com.fenvanix.washingtonusa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ads and shows nothing in
 * R.id.contentAdLayout, so that the screens' calls run.
 */
final class AdManager
{
    private AdManager()
    {
    }

    /** Would fill layout (R.id.contentAdLayout) with an ad; the stand-in leaves it empty. */
    static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    /** Would resume the ads when a screen comes back; the stand-in has none. */
    static void resume()
    {
    }
}
