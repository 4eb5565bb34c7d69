package com.garvevik.caralarm;

/**
 * SKELETON (issue 4 makes it real).
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheObserver.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public void setProgress(String key, int progress) { }
    public void setProgressWithState(String key, int progress, CacheItem.State state) { }
    public void setState(String key, CacheItem.State state) { }
    public CacheItem.State getState(String key) { return CacheItem.State.NONE; }
    public void setFlag(String key, boolean flag) { }
    public void mergeFrom(AudioCacheMap other) { }
    public boolean isCached(String key) { return false; }
    public boolean isTracked(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public String getDirectory() { return ""; }
    public String getFilePath(String key) { return ""; }
    public String allocateTempPath(String key) { return ""; }
    public void setTempPath(String key, String path) { }
    public String getTempPath(String key) { return ""; }
}
