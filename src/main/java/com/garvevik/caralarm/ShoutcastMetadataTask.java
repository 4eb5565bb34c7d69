package com.garvevik.caralarm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a Shoutcast server's 7.html (the stream's scheme, host and port) and parses its body:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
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
        url = params[0];
        try
        {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Such servers answer a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try
            {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for(int count; !isCancelled() && (count = in.read(buffer)) > 0; )
                {
                    body.write(buffer, 0, count);
                }
                in.close();
                return parse(body.toString("UTF-8"));
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /**
     * The fields between body tags; null when they are missing, short or not numbers. The song
     * title is the rest of the line, commas and all.
     */
    static StreamMetadata parse(String html)
    {
        int start = html.indexOf("<body>");
        int end = html.lastIndexOf("</body>");
        if(start < 0 || end < start)
        {
            return null;
        }
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if(fields.length < 7)
        {
            return null;
        }
        try
        {
            StreamMetadata trackInfo = new StreamMetadata();
            trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
            trackInfo.status = Integer.parseInt(fields[1].trim());
            trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
            trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
            trackInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
            trackInfo.bitrate = Integer.parseInt(fields[5].trim());
            trackInfo.songTitle = fields[6];
            return trackInfo;
        }
        catch(NumberFormatException e)
        {
            return null;
        }
    }
}
