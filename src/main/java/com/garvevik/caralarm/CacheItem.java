package com.garvevik.caralarm;

/**
 * One entry of an audio cache map: the state of a track's cached file.
 */
public class CacheItem
{
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * True while the file named by fileName holds the whole download.
     */
    public boolean cached;
    public State state = State.NONE;
    /**
     * Name of the cached file inside the map's directory.
     */
    public String fileName;
    /**
     * Playback progress kept for the track, in milliseconds.
     */
    public int progress;
    /**
     * Where a download in progress is written.
     */
    public String tempPath;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
