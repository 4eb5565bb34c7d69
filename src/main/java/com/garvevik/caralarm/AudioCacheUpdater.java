/*
 * Marks one key cached and DOWNLOADED in a cache file and saves it, working in the foreground like
 * the saver. It prefers the live registered map so its listeners hear the change, else loads the
 * file or starts an empty map.
 */
package com.garvevik.caralarm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded in the cache file AUDIO_CACHE_FILENAME (its registered
 * map if there is one, else the file), saves that file, and broadcasts SAVED, or ERROR, with the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Notification id 2 keeps it apart from the saver's id 1.
        startForeground(2, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.garvevik.caralarm.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.caralarm.extra.KEY");
        // A different action or a missing key skips the update and reports ERROR.
        String result = "ERROR";
        if("com.garvevik.caralarm.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) && null != key)
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if(null == map)
                {
                    try
                    {
                        // A map loaded here is not registered, so the change reaches only the
                        // file.
                        map = AudioCacheLoader.load(this, filename);
                    }
                    catch(FileNotFoundException e)
                    {
                        // A missing file starts an empty map, so the first update creates the
                        // file.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                map.setFlag(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                AudioCacheSaver.save(this, filename, map);
                result = "SAVED";
            }
            catch(IOException e)
            {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.garvevik.caralarm.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get KEY and the file name back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
