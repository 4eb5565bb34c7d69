/*
 * Saves one registered cache map to the file of the given name under the app's files while running
 * as a foreground service, then reports the outcome by local broadcast; save is also used by the
 * updater service.
 */
package com.garvevik.caralarm;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered map of a cache file to that file under the app's files, and broadcasts
 * SAVED or ERROR with its FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache file service, which is started with startForegroundService and
     * so must go foreground at once.
     */
    static Notification notification(Context context)
    {
        // Built on the "audio_cache" channel; both cache file services show it.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // FileOutputStream replaces any earlier contents, and the map writes under its own lock.
        OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
        try
        {
            map.write(out);
        }
        finally
        {
            // Closed even when writing fails, and the write error still reaches the caller.
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Goes foreground on every start, before super hands the intent to the worker thread.
        startForeground(1, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.garvevik.caralarm.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name, so nothing is written then.
        String result = "ERROR";
        try
        {
            if(null != map)
            {
                save(this, filename, map);
                result = "SAVED";
            }
        }
        catch(IOException e)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garvevik.caralarm.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.caralarm.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
