package com.garvevik.caralarm;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ads and leaves the ad layout empty.
 */
public final class AdManager
{
    public static void refresh()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }
}
