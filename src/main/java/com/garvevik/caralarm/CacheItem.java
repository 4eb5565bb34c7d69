package com.garvevik.caralarm;

/**
 * SKELETON (issue 4 makes it real).
 */
public class CacheItem
{
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean cached;
    public State state = State.NONE;
    public String fileName;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
