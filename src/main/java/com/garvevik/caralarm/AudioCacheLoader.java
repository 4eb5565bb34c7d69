package com.garvevik.caralarm;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (a later issue makes it real).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
