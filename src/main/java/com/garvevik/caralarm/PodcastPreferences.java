package com.garvevik.caralarm;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
    /**
     * The STREAMING_MODE default preference; STREAM when it is not set.
     */
    public static StreamingMode getStreamingMode(Context context)
    {
        return StreamingMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("STREAMING_MODE", StreamingMode.STREAM.name()));
    }
}
