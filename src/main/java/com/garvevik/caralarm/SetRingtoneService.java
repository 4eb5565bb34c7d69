package com.garvevik.caralarm;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (a later issue makes it real).
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
