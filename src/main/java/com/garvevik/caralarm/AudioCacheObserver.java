package com.garvevik.caralarm;

/**
 * SKELETON (issue 4).
 */
public interface AudioCacheObserver
{
    interface StatusListener
    {
        void onStatusChanged(String filename, CacheItem.State state);
    }
}
