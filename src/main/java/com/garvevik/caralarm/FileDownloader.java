/*
 * Runs HTTP downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast. Cancel intents skip the queue: onStartCommand records a cancel time per URL in
 * a concurrent map. The worker checks that map before connecting, before every read and before the
 * final rename. Bytes are streamed into a ".part" sibling and renamed to the target only after the
 * whole body arrives, so a cancelled or failed download never appears at TO_PATH.
 */
package com.garvevik.caralarm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, through TO_PATH plus ".part". Every broadcast carries
 * the extras of its request: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED,
 * CANCELLED and ERROR (ERROR_MESSAGE). The CANCEL action stops the downloads of its FROM_URI asked
 * for up to its TIMESTAMP, running or queued.
 */
public class FileDownloader extends IntentService
{
    /**
     * Every extra key, both read from requests and added to broadcasts, is this prefix plus a name
     * such as "FROM_URI".
     */
    private static final String EXTRA = "com.garvevik.caralarm.extra.";
    private static final String CANCEL = "com.garvevik.caralarm.FileDownloader.action.CANCEL";

    /**
     * The latest cancel time of each URL.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        // The name is given to the worker thread that IntentService creates.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here on the main thread, as onHandleIntent would see it only after the
        // running download.
        if(null != intent && CANCEL.equals(intent.getAction()) && null != intent.getStringExtra(EXTRA + "FROM_URI"))
        {
            // Without a TIMESTAMP extra the cancel time is the current time, so it covers every
            // request stamped earlier. A later cancel for the same URL overwrites the earlier one.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // Cancel intents still enter the IntentService queue, so the service can stop itself once
        // the queue drains; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp)
    {
        Long cancelled = cancels.get(uri);
        // A request is cancelled when a cancel for its URL was recorded at or after its TIMESTAMP.
        // For example, a request stamped 1000 and a cancel stamped 1500 means cancelled, while a
        // new request stamped 2000 for the same URL still runs.
        return null != cancelled && timestamp <= cancelled;
    }

    private Intent broadcast(Intent request, String name)
    {
        // The stage name is appended to the action, so receivers filter on actions such as
        // "...broadcast.DOWNLOADED".
        Intent intent = new Intent("com.garvevik.caralarm.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a receiver can tell which download an event belongs to
        // by FROM_URI, TO_PATH or TIMESTAMP.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(CANCEL.equals(intent.getAction()))
        {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP reads as 0, so any recorded cancel for its URL covers it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            // Checking before connecting lets a request queued behind a running download be
            // dropped without any network traffic.
            if(isCancelled(uri, timestamp))
            {
                send(broadcast(intent, "CANCELLED"));
                return;
            }
            send(broadcast(intent, "DOWNLOADING"));
            connection = (HttpURLConnection)new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(null != accept)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 goes to the ERROR path through the IOException handler
            // below.
            if(HttpURLConnection.HTTP_OK != connection.getResponseCode())
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + uri);
            }
            // Parameters are dropped and the type lowercased, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A response with no Content-Type yields an empty string.
            String type = null != connection.getContentType() ? connection.getContentType().split(";")[0].trim().toLowerCase() : "";
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The refused list is compared as given, so its entries match only in lowercase and
            // without parameters.
            if(null != refused && refused.contains(type))
            {
                throw new IOException("Refused " + type + " from " + uri);
            }
            // HttpURLConnection returns -1 when the length is unknown, and that -1 is broadcast
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[8192];
                long done = 0;
                // The loop ends at end of stream, when read returns -1, or at the first check that
                // finds this request cancelled.
                for(int count; !isCancelled(uri, timestamp) && (count = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, count);
                    done += count;
                    // Each chunk sends one PROGRESS broadcast with the running total. When every
                    // read fills the buffer, a 20000-byte body reports 8192, 16384 and then 20000.
                    Intent progress = broadcast(intent, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progress);
                }
            }
            finally
            {
                // Both streams close even when a read or write throws, and that IOException still
                // reaches the handler below.
                out.close();
                in.close();
            }
            // A cancel ends the loop just as end of stream does, so the cancel is checked again
            // here before the partial file can be renamed into place.
            if(isCancelled(uri, timestamp))
            {
                part.delete();
                send(broadcast(intent, "CANCELLED"));
            }
            else if(part.renameTo(new File(toPath)))
            {
                send(broadcast(intent, "DOWNLOADED"));
            }
            else
            {
                // A failed rename is reported like any I/O error, and the handler deletes the
                // ".part" file.
                throw new IOException("Cannot write " + toPath);
            }
        }
        catch(IOException e)
        {
            // This handler also catches MalformedURLException from a bad FROM_URI, since it is an
            // IOException.
            part.delete();
            Intent error = broadcast(intent, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(error);
        }
        finally
        {
            if(null != connection)
            {
                // Disconnects on every exit that opened a connection, including the CANCELLED
                // return and errors.
                connection.disconnect();
            }
        }
    }
}
