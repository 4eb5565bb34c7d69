/*
 * Exercises the details dialog that a row command opens for asset, remote and live tracks, using
 * Robolectric shadows for local metadata and a loopback HTTP server for the stream query. Each
 * test writes a three-track playlist before starting the screen, selects the command, waits until
 * the progress dialog gives way to the info dialog, then reads its text views. The server records
 * every request's path and User-Agent in requests and can be made to stall until the answer latch
 * opens, which lets a query be cancelled while in flight. The shared body field decides what every
 * query receives.
 */
package com.garvevik.caralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MetadataTest
{
    private HttpServer server;
    /**
     * Comma-separated fields the stream query parses; parsesSevenHtml shows the order as current
     * listeners, status, peak, max, unique, bitrate, then a title that may itself hold commas.
     * Volatile because the handler reads it on the server's thread.
     */
    private volatile String body = "<html><body>5,1,9,100,4,128,Siren, live</body></html>";
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final CountDownLatch answer = new CountDownLatch(1);
    /**
     * When true, each request waits on answer before replying.
     */
    private volatile boolean hold;
    private AndroidHost host;

    @Before
    public void serve() throws Exception
    {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            try
            {
                if(hold)
                {
                    // Blocks the server thread until a test or close() counts the latch down.
                    answer.await();
                }
            }
            catch(InterruptedException e)
            {
                // Keeps the interrupt flag set and still sends the reply.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        host = new AndroidHost();
    }

    @After
    public void close()
    {
        // Releases any request still held so the server can stop.
        answer.countDown();
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ActivityController<Audio93389> open() throws Exception
    {
        Playlist list = new Playlist();
        // The same string serves as id, path and folder.
        list.id = list.path = list.folder = "Audio93389/playlist_0";
        StringBuilder text = new StringBuilder();
        // Two hundred repeated lines make the asset's description long enough for the info
        // dialog's scroll view to be scrolled to 300.
        for(int i = 0; i < 200; ++i)
        {
            text.append("A siren that rises and falls.\n");
        }
        list.items.add(new AudioItem("siren.wav", "Siren", text.toString(), AudioItem.Type.ASSET));
        // The remote and live URLs both point at this server, but only the live track is queried
        // over HTTP, as requests shows.
        list.items.add(new AudioItem(url("/remote.mp3"), "Remote", "", AudioItem.Type.REMOTE));
        list.items.add(new AudioItem(url("/stream;"), "Live", "", AudioItem.Type.LIVE));
        // Saved before the screen is built so that it loads this list.
        new Playlist.PlaylistFile(list).save(host.app, "Audio93389_playlist.json");
        ActivityController<Audio93389> controller = Robolectric.buildActivity(Audio93389.class).setup();
        RecyclerView rows = (RecyclerView)controller.get().findViewById(R.id.recycler);
        // Loading is asynchronous, so the adapter may not exist yet.
        host.runUntil(() -> null != rows.getAdapter() && rows.getAdapter().getItemCount() == 3);
        return controller;
    }

    private static boolean infoShown()
    {
        // The info dialog is an AlertDialog and the progress dialog is not, so this tells them
        // apart.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Row command 6: the progress dialog, then the info dialog, which is returned closed. Robolectric
     * prepares a managed dialog only when it creates one, so it is removed for the next call.
     */
    private Dialog details(Audio93389 screen, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.runUntil(MetadataTest::infoShown);
        Dialog info = ShadowDialog.getLatestDialog();
        info.dismiss();
        screen.removeDialog(2);
        return info;
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsOfAssetRemoteAndLiveTracks() throws Exception
    {
        // Any descriptor-based source maps to the key "asset", so the title stored under that key
        // is what the asset track reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Wail");
        // Stored in bits per second; the dialog shows 192000 / 1000 as "192 kbps".
        ShadowMediaMetadataRetriever.addMetadata(url("/remote.mp3"), MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        ActivityController<Audio93389> controller = open();
        assertTrue(text(details(controller.get(), 1), R.id.shoutcast_text).endsWith("Bitrate: 192 kbps"));
        Dialog info = details(controller.get(), 2);
        // "Siren, live" is the body's trailing field with its comma kept.
        assertEquals("Live\n\nSiren, live", text(info, R.id.title_text));
        // Listeners 5 and 4 unique come from the first and fifth fields, peak 9 and max 100 from
        // the third and fourth, and 128 kbps from the sixth.
        assertEquals("Stream is online\nCurrent listeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
            text(info, R.id.shoutcast_text));
        // The live query went once to /7.html on the stream's host instead of the track's own
        // path, with this User-Agent; the asset and remote details made no request.
        assertEquals("[/7.html Mozilla/5.0 (compatible)]", requests.toString());
        assertEquals("Siren\n\nWail", text(details(controller.get(), 0), R.id.title_text));
        // Reopens the info dialog for the last detailed item, Siren, to check that its scroll
        // position outlives recreation.
        controller.get().showDialog(2);
        host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 300);
        controller.recreate();
        // Robolectric keeps managed dialogs apart from the Activity's, so their restore is done here.
        controller.get().showDialog(2);
        host.settle();
        info = ShadowDialog.getLatestDialog();
        assertEquals("Siren\n\nWail", text(info, R.id.title_text));
        assertEquals(300, info.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void failedStreamQueryIsNotRepeated() throws Exception
    {
        // Has no comma-separated fields, so the query fails.
        body = "<html><body>offline</body></html>";
        Audio93389 screen = open().get();
        for(int i = 0; i < 2; ++i)
        {
            Dialog info = details(screen, 2);
            assertEquals("Live", text(info, R.id.title_text));
            assertEquals("", text(info, R.id.shoutcast_text));
        }
        // The screen records the URL whose answer could not be parsed.
        assertEquals(url("/stream;"), screen.lastBadHtml);
        // The second details call reuses the failure instead of asking again.
        assertEquals(1, requests.size());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheQuery() throws Exception
    {
        // Stalls the query so it can be cancelled while running.
        hold = true;
        Audio93389 screen = open().get();
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        MetadataTask task = screen.metadataTask;
        // Waits until the request reaches the server so the cancel hits a running query.
        host.runUntil(() -> !requests.isEmpty());
        ShadowDialog.getLatestDialog().cancel();
        host.runUntil(task::isCancelled);
        assertNull(screen.metadataTask);
        // Lets the held reply go so the task can finish; a cancelled task must then show nothing
        // and not record the URL as failed.
        answer.countDown();
        host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(infoShown());
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void parsesSevenHtml() throws Exception
    {
        // Only the first body is well formed: the second stops after four fields, the third has a
        // word where a count belongs, and the fourth is not HTML at all.
        String[] bodies = { "<html><body>5,1,9,100,4,128,A, B, C</body></html>", "<html><body>5,1,9,100</body></html>",
            "<html><body>five,1,9,100,4,128,A</body></html>", "ICY 200 OK" };
        List<String> results = new ArrayList<String>();
        for(String html : bodies)
        {
            body = html;
            new ShoutcastMetadataTask(new MetadataTask.Listener()
            {
                public void onItemStored(StreamMetadata info)
                {
                    results.add(info.currentListeners + " " + info.status + " " + info.peakListeners + " " + info.maxListeners
                        + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
                }

                public void onError(String failed)
                {
                    results.add("error " + failed);
                }

                public void onProgress(int progress)
                {
                }
            }).execute(url("/live"));
            // Waits for exactly one new result before changing body, since every run reads the
            // same field.
            int count = results.size() + 1;
            host.runUntil(() -> results.size() == count);
        }
        String error = "error " + url("/live");
        assertEquals("[5 1 9 100 4 128 A, B, C, " + error + ", " + error + ", " + error + "]", results.toString());
    }
}
