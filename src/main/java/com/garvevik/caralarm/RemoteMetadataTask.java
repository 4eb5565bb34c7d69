/*
 * Runs in the background: the first parameter becomes url, a MediaMetadataRetriever opens that
 * address with no extra headers, and read turns it into StreamMetadata.
 */
package com.garvevik.caralarm;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's metadata from its URL.
 */
public class RemoteMetadataTask extends MetadataTask<String>
{
    public RemoteMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params)
    {
        url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(url, new HashMap<String, String>());
            return read(retriever);
        }
        catch(RuntimeException e)
        {
            // Any RuntimeException from opening or reading yields null, and release still runs.
            return null;
        }
        finally
        {
            release(retriever);
        }
    }
}
