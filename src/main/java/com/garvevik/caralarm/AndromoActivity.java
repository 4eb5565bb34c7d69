package com.garvevik.caralarm;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, titles the
 * toolbar and offers Up navigation when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    public static class NavigationHelper
    {
        /**
         * A parent is reachable when the screen names a parent class other than itself.
         */
        public boolean isReachable(Activity activity, String theme)
        {
            if(activity instanceof AndromoActivity)
            {
                String self = activity.getClass().getName();
                for(String parent : ((AndromoActivity)activity).getParentClassNamesArray())
                {
                    if(!self.equals(activity.getPackageName() + "." + parent))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if(null != actionBar)
        {
            actionBar.setDisplayHomeAsUpEnabled(isToolbarEnabled() && isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Ends the screen's own menu set-up; the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when a delayed ad may load; ads are not part of this build.
     */
    public void onDelayedAdLoad()
    {
    }

    protected void onToolbarSwatchReady(int paletteColor, int textColor)
    {
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();
}
