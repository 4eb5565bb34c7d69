/*
 * Points a MediaMetadataRetriever at one asset's byte range, passes it to the inherited read step
 * and returns its result, or null if setting the source or reading throws a RuntimeException.
 */
package com.garvevik.caralarm;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's metadata through its file descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length pick this asset's bytes out of the file the descriptor refers
            // to.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        }
        catch(RuntimeException e)
        {
            return null;
        }
        finally
        {
            // Runs after either return, so the retriever is released in every outcome.
            release(retriever);
            try
            {
                afd.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
