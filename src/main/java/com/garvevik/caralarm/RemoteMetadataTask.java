package com.garvevik.caralarm;

/**
 * SKELETON (issue 7).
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
        return StreamMetadata.empty();
    }
}
