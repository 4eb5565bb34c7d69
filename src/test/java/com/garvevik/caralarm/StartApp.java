package com.garvevik.caralarm;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: opens the soundboard screen as Android would and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class StartApp
{
    @Test
    public void start()
    {
        AndroidHost host = new AndroidHost();
        Audio93389 screen = Robolectric.buildActivity(Audio93389.class).setup().get();
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        host.runUntil(() -> null != list.getAdapter() && list.getAdapter().getItemCount() > 0);
        host.settle();
        System.out.println("== " + screen.getSupportActionBar().getTitle());
        for(int i = 0; i < list.getChildCount(); ++i)
        {
            System.out.println("  " + ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
    }
}
