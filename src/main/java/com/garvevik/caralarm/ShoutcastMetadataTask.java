package com.garvevik.caralarm;

/**
 * SKELETON (issue 7).
 */
public class ShoutcastMetadataTask extends MetadataTask<String>
{
    public ShoutcastMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params)
    {
        return StreamMetadata.empty();
    }
}
