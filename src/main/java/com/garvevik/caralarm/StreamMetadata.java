package com.garvevik.caralarm;

/**
 * SKELETON (issue 7).
 */
public class StreamMetadata
{
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}
