package com.garvevik.caralarm;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (a later issue makes it real).
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
