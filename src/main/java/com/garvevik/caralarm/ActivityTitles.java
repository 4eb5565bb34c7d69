package com.garvevik.caralarm;

import android.content.Context;

public final class ActivityTitles
{
    /**
     * The title of the activity at index in activity_000_classes, read from its
     * "<class>_activity_title" string; "" for an index outside the list.
     */
    public static String getTitle(Context context, int index)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if(index < 0 || index >= classes.length)
        {
            return "";
        }
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
