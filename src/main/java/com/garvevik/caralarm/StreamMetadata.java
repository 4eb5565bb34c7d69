package com.garvevik.caralarm;

/**
 * The fields of a Shoutcast server's 7.html: current listeners, stream status (0 is offline), peak,
 * max and unique listeners, bitrate in kbps and the song title. File tasks fill the song title and
 * bitrate from the file's own metadata.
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

    /**
     * The one instance meaning "no details"; callers compare with it by reference.
     */
    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}
