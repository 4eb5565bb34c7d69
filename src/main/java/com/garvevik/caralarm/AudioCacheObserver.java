package com.garvevik.caralarm;

/**
 * Something that hears of the changes of an audio cache map.
 */
public interface AudioCacheObserver
{
    interface StatusListener
    {
        /**
         * Called with the key of an item whose state, cached flag or progress changed.
         */
        void onStatusChanged(String key, CacheItem.State state);
    }
}
