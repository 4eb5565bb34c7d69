package com.garvevik.caralarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file under the app's files, registers its map under the file's name, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and the MERGE_AND_DELETE it was
 * given.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try
        {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity());
        }
        finally
        {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.garvevik.caralarm.extra.FILENAME");
        String result;
        try
        {
            AudioCacheService.registerCacheMap(filename, load(this, filename));
            result = "LOADED";
        }
        catch(FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch(IOException e)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garvevik.caralarm.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.caralarm.extra.FILENAME", filename);
        broadcast.putExtra("com.garvevik.caralarm.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.garvevik.caralarm.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
