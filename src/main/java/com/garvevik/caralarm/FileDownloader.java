package com.garvevik.caralarm;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (a later issue makes it real).
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
