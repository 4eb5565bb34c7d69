package com.garvevik.caralarm;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (a later issue makes it real).
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
