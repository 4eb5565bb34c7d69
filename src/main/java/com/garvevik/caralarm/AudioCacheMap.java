/*
 * Tracks download state per audio URL in an access-ordered LinkedHashMap guarded by the map's own
 * lock. Setters create missing entries through item(), store only real changes and report them to
 * statusListener while the lock is held. Adding past capacity evicts the least recently used
 * entry; for a cached one a FileDeleteTask is started on its path, and its outcome goes to
 * deleteListener. write and read turn the entries into a JSON array and back in use order.
 */
package com.garvevik.caralarm;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio files of one cache file, by URL, in the order of last use. Past the capacity
 * the least recently used entry is dropped and its file deleted. Safe to use from any thread.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * With capacity 0 every put evicts at once, so this shared map never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheObserver.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    /**
     * The true flag orders entries by access, so each get or put, including the lookups in
     * getItem, moves the key to the end and the eldest is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // Example with capacity 2: put a, put b, get a, put c leaves b eldest, so b is
            // evicted.
            if(size() > capacity)
            {
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void evict(final String key, CacheItem item)
    {
        // Only a cached entry has a finished file to delete; its path comes from the key, not the
        // stored fileName.
        if(item.cached)
        {
            final String path = getFilePath(key);
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onDeleteFinished(boolean success)
                {
                    if(null != deleteListener)
                    {
                        deleteListener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The item of a key, made (with its file name) when the key is new.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        // Creating an entry here can push the map past capacity and evict another key.
        if(null == item)
        {
            item = new CacheItem();
            item.fileName = fileNameOf(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item)
    {
        if(null != statusListener)
        {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    public synchronized void setProgress(String key, int progress)
    {
        setProgressWithState(key, progress, item(key).state);
    }

    public synchronized void setProgressWithState(String key, int progress, CacheItem.State state)
    {
        CacheItem item = item(key);
        // Equal values send no notice, so repeated progress updates with the same number stay
        // quiet.
        if(item.progress != progress || item.state != state)
        {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setState(String key, CacheItem.State state)
    {
        setProgressWithState(key, item(key).progress, state);
    }

    public synchronized CacheItem.State getState(String key)
    {
        return getItem(key).state;
    }

    public synchronized void setFlag(String key, boolean flag)
    {
        CacheItem item = item(key);
        if(item.cached != flag)
        {
            item.cached = flag;
            changed(key, item);
        }
    }

    /**
     * Takes in copies of the entries of other that this map lacks, or holds uncached where other
     * holds them cached.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock and merged under this one, so the two
        // locks are never held at once.
        synchronized(other)
        {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized(this)
        {
            for(Map.Entry<String, CacheItem> entry : entries)
            {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // An entry is taken when this map lacks the key or has it uncached while the other
                // has it cached; a cached entry here always wins, and merged entries send no
                // status notice.
                if(null == mine || (!mine.cached && theirs.cached))
                {
                    // A fresh CacheItem keeps the two maps from sharing one mutable item.
                    CacheItem copy = new CacheItem();
                    copy.cached = theirs.cached;
                    copy.state = theirs.state;
                    copy.fileName = theirs.fileName;
                    copy.progress = theirs.progress;
                    copy.tempPath = theirs.tempPath;
                    items.put(entry.getKey(), copy);
                }
            }
        }
    }

    public synchronized boolean isCached(String key)
    {
        return getItem(key).cached;
    }

    public synchronized boolean isTracked(String key)
    {
        return items.containsKey(key);
    }

    /**
     * The item of a key; an empty one, not kept, for an untracked key.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // The empty item is not stored, so looking up an untracked key does not make it tracked.
        return null != item ? item : CacheItem.empty();
    }

    /**
     * The folder of the cached files, on external storage.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "caralarm/audio_cache").getPath();
    }

    /**
     * A URL is cached under its hash and last path segment; a key without a slash is already such
     * a file name.
     */
    static String fileNameOf(String key)
    {
        int slash = key.lastIndexOf('/');
        if(slash < 0)
        {
            return key;
        }
        return Integer.toHexString(key.hashCode()) + "_" + key.substring(slash + 1).replaceAll("[?#].*", "").replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The cached file of a URL or of an item's fileName.
     */
    public String getFilePath(String key)
    {
        return new File(getDirectory(), fileNameOf(key)).getPath();
    }

    public String allocateTempPath(String key)
    {
        // The partial download sits beside the final file, named by it plus ".part".
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path)
    {
        item(key).tempPath = path;
    }

    public synchronized String getTempPath(String key)
    {
        String path = getItem(key).tempPath;
        return null != path ? path : "";
    }

    /**
     * Writes the entries, least recently used first, as JSON.
     */
    public synchronized void write(OutputStream out) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray();
            for(Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // org.json drops a key put with a null value, so an absent fileName or tempPath is
                // left out and read restores it as null.
                array.put(new JSONObject().put("key", entry.getKey()).put("cached", item.cached).put("state", item.state.name())
                    .put("fileName", item.fileName).put("progress", item.progress).put("tempPath", item.tempPath));
            }
            out.write(array.toString().getBytes("UTF-8"));
        }
        catch(JSONException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by write.
     */
    public static AudioCacheMap read(InputStream in, int capacity) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for(int count; (count = in.read(buffer)) > 0; )
        {
            bytes.write(buffer, 0, count);
        }
        try
        {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            for(int i = 0; i < array.length(); ++i)
            {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = entry.getBoolean("cached");
                // An unknown state name throws IllegalArgumentException, which becomes an
                // IOException below, as does any missing required field.
                item.state = CacheItem.State.valueOf(entry.getString("state"));
                item.fileName = entry.optString("fileName", null);
                item.progress = entry.optInt("progress");
                item.tempPath = entry.optString("tempPath", null);
                // These puts go through removeEldestEntry, so a file with more entries than
                // capacity loses its oldest ones while being read, and a FileDeleteTask is started
                // for cached ones among them with no listener to hear of it.
                map.items.put(entry.getString("key"), item);
            }
            return map;
        }
        catch(JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }
}
