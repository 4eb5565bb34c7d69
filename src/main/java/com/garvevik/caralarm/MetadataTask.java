package com.garvevik.caralarm;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's details in the background and reports them to its listener on the main thread:
 * the details, or the failing URL when doInBackground returns null. A cancelled task reports
 * nothing.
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
    /**
     * The address being read, handed to onError; null for an asset.
     */
    protected volatile String url;

    protected MetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata trackInfo)
    {
        if(null != trackInfo)
        {
            listener.onItemStored(trackInfo);
        }
        else
        {
            listener.onError(url);
        }
    }

    /**
     * The title becomes the song title and the bitrate (bits per second) the bitrate in kbps: the
     * fields of the info dialog that a file has.
     */
    protected static StreamMetadata read(MediaMetadataRetriever retriever)
    {
        StreamMetadata trackInfo = new StreamMetadata();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if(null != title)
        {
            trackInfo.songTitle = title;
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if(null != bitrate)
        {
            trackInfo.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return trackInfo;
    }

    protected static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
}
