package com.garvevik.caralarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: opens the soundboard screen as Android would and prints what it shows. As a test,
 * it checks the toolbar title and one row per track of the track arrays.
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
        String title = String.valueOf(screen.getSupportActionBar().getTitle());
        String[] rows = new String[list.getChildCount()];
        System.out.println("== " + title);
        for(int i = 0; i < rows.length; ++i)
        {
            rows[i] = String.valueOf(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText());
            System.out.println("  " + rows[i]);
        }
        assertEquals(screen.getString(R.string.Audio93389_activity_title), title);
        assertArrayEquals(screen.getResources().getStringArray(R.array.Audio93389_track_titles), rows);
    }
}
