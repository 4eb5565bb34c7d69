package com.garvevik.caralarm;

import android.os.AsyncTask;

/**
 * SKELETON (issue 7).
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Integer, StreamMetadata>
{
    public interface Listener
    {
        void onItemStored(StreamMetadata trackInfo);

        void onError(String url);

        void onProgress(int progress);
    }

    protected final Listener listener;

    protected MetadataTask(Listener listener)
    {
        this.listener = listener;
    }
}
