/*
 * Tests the audio cache end to end under Robolectric. A local HttpServer serves 20000-byte
 * responses, and for /slow paths it holds the second half on a per-path latch; an AndroidHost runs
 * the main looper and hands started intents to single service instances. setUp resets the cache
 * map registrations, starts the server and the host, and records local broadcasts of the cache,
 * loader and downloader in seen. Tests drive the screen through open and select, or call the
 * service and map directly, then wait with runUntil or take before asserting. tearDown opens every
 * latch so no server thread stays blocked.
 */
package com.garvevik.caralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache, its downloads and its files, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix of the extra keys read from started and broadcast intents, such as X + "TRACK_INDEX".
     */
    private static final String X = "com.garvevik.caralarm.extra.";
    private static final String PLAY = "com.garvevik.caralarm.audio.action.PLAY";
    /**
     * One latch per /slow path, created on first use by either the server thread or the test
     * through computeIfAbsent, so both sides wait on and open the same latch.
     */
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<String, CountDownLatch>();
    /**
     * The Accept header of every request, in arrival order; it is synchronized because the
     * server's thread adds to it while the test reads it.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
    private List<Intent> seen;
    private HttpServer server;
    private String base;
    private AndroidHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        // registerCacheMap is static, so each cache file name the tests use is set back to null
        // before anything opens it.
        for(String name : new String[] { "audio_cache.dat", "Audio93389_cache.dat", "other.dat" })
        {
            AudioCacheService.registerCacheMap(name, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length is 20000 even for 404s and HTML, so every body is two 10000-byte
            // writes; /missing paths change only the status code.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 20000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[10000]);
            // Flushing the first half lets the client receive 10000 bytes before a /slow request
            // blocks, which the progress test waits for.
            out.flush();
            try
            {
                if(path.startsWith("/slow"))
                {
                    // A /slow request waits at most five seconds for its latch and then finishes
                    // anyway, so a test that never opens the latch still ends.
                    gate(path).await(5, TimeUnit.SECONDS);
                }
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            out.write(new byte[10000]);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AndroidHost();
        cache = host.service(AudioCacheService.class);
        // The receiver is registered before any test action so no broadcast is missed; seen is the
        // live list it appends to.
        seen = host.receive(("com.garvevik.caralarm.AudioCache.broadcast.ERROR com.garvevik.caralarm.AudioCache.broadcast.ALREADY_IN_CACHE "
            + "com.garvevik.caralarm.AudioCache.broadcast.SAVED com.garvevik.caralarm.AudioCacheLoader.broadcast.LOADED "
            + "com.garvevik.caralarm.FileDownloader.broadcast.DOWNLOADING com.garvevik.caralarm.FileDownloader.broadcast.PROGRESS "
            + "com.garvevik.caralarm.FileDownloader.broadcast.DOWNLOADED com.garvevik.caralarm.FileDownloader.broadcast.CANCELLED").split(" "));
    }

    @After
    public void tearDown()
    {
        // Opening every latch frees server threads that are still waiting, before stop(0) shuts
        // the server down without delay.
        for(CountDownLatch gate : gates.values())
        {
            gate.countDown();
        }
        server.stop(0);
    }

    private CountDownLatch gate(String path)
    {
        return gates.computeIfAbsent(path, p -> new CountDownLatch(1));
    }

    /**
     * Runs until a broadcast ending in this action arrives and returns it.
     */
    private Intent take(String action)
    {
        // A one-element array lets the lambda pass the match back, because a lambda can only
        // capture effectively final locals.
        Intent[] found = new Intent[1];
        host.runUntil(() -> {
            for(Intent intent : seen)
            {
                // Matching by suffix lets callers pass short forms such as "SAVED", and the first
                // match in arrival order wins.
                if(intent.getAction().endsWith(action))
                {
                    // The loop returns right after removing, so iteration never continues over the
                    // changed list. A later take for the same action then waits for a new
                    // broadcast.
                    seen.remove(found[0] = intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private Intent handed(String action)
    {
        // Returns the first started intent with exactly this action, or null; later ones with the
        // same action are ignored.
        for(Intent intent : host.handed)
        {
            if(action.equals(intent.getAction()))
            {
                return intent;
            }
        }
        return null;
    }

    /**
     * Opens the screen on a list of three remote tracks: a.mp3, slow.mp3 and b.mp3.
     */
    private ActivityController<Audio93389> open() throws Exception
    {
        // The same url array is passed twice to addTracks, so positions 0, 1 and 2 are a.mp3,
        // slow.mp3 and b.mp3, which the row tests address by position.
        String[] urls = { base + "a.mp3", base + "slow.mp3", base + "b.mp3" };
        Playlist list = new Playlist.PlaylistExpander("Audio93389/playlist_0", 0).addTracks(urls, urls, null, new String[] { "remote", "remote", "remote" }).build();
        // The playlist file is written before the activity is built, so it exists when setup runs.
        new Playlist.PlaylistFile(list).save(host.app, "Audio93389_playlist.json");
        ActivityController<Audio93389> controller = Robolectric.buildActivity(Audio93389.class).setup();
        RecyclerView rows = (RecyclerView)controller.get().findViewById(R.id.recycler);
        // Waits until the recycler has an adapter that reports all three rows.
        host.runUntil(() -> null != rows.getAdapter() && 3 == rows.getAdapter().getItemCount());
        return controller;
    }

    private void select(Audio93389 screen, int group, int position)
    {
        // The row position goes in as the item id and the group as its group id, and the handler
        // is called directly.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void write(String name, AudioCacheMap map) throws Exception
    {
        // try-with-resources closes the stream even when write throws.
        try(OutputStream out = new FileOutputStream(host.app.getFileStreamPath(name)))
        {
            map.write(out);
        }
    }

    private boolean exists(String url)
    {
        // True when the file the cache assigns to this url exists on disk, whatever the map
        // records.
        return new File(cache.getFilePath(url)).exists();
    }

    @Test
    public void openingTheScreenLoadsTheSharedCacheMergesTheOwnOneAndSyncs() throws Exception
    {
        // The shared map flags slow.mp3, with no file on disk, and queues a.mp3; the screen's own
        // map flags b.mp3, whose file is then created.
        AudioCacheMap shared = new AudioCacheMap(9, null);
        shared.setFlag(base + "slow.mp3", true);
        shared.setState(base + "a.mp3", CacheItem.State.QUEUED);
        write("audio_cache.dat", shared);
        AudioCacheMap own = new AudioCacheMap(9, null);
        own.setFlag(base + "b.mp3", true);
        write("Audio93389_cache.dat", own);
        new File(cache.getDirectory()).mkdirs();
        new File(cache.getFilePath(base + "b.mp3")).createNewFile();
        open();
        // The wait expects the own file to be gone and b.mp3 and a.mp3 to have cached entries,
        // while slow.mp3, flagged but with no file, must not.
        host.runUntil(() -> !host.app.getFileStreamPath("Audio93389_cache.dat").exists() && cache.hasCachedEntry(base + "b.mp3")
            && cache.hasCachedEntry(base + "a.mp3") && !cache.hasCachedEntry(base + "slow.mp3"));
        assertEquals("audio_cache.dat", cache.currentFile);
        // a.mp3 had no file at the start, so its existence now shows it was fetched.
        assertTrue(exists(base + "a.mp3") && AudioCacheService.isNotFound(host.app, "Audio93389_cache.dat"));
        assertTrue(null != handed("com.garvevik.caralarm.AudioCache.action.START"));
    }

    @Test
    public void rowCommandsWithTheCacheServiceBound() throws Exception
    {
        Audio93389 screen = open().get();
        String a = base + "a.mp3";
        select(screen, 11, 0);
        host.runUntil(() -> null != handed(PLAY));
        // Row 0 through group 11 must start PLAY with track index 0, after which a.mp3 is cached
        // and on disk.
        assertEquals(0, handed(PLAY).getIntExtra(X + "TRACK_INDEX", -1));
        assertTrue(cache.hasCachedEntry(a) && exists(a));
        // Progress is set to 900 so that group 18 can be seen resetting it to 0.
        cache.setProgress(a, 900);
        select(screen, 18, 0);
        assertEquals(0, cache.getItem(a).progress);
        select(screen, 19, 0);
        host.runUntil(() -> !cache.hasCachedEntry(a));
        assertFalse(exists(a));
        select(screen, 12, 1);
        host.runUntil(() -> CacheItem.State.DOWNLOADING == cache.getItem(base + "slow.mp3").state);
        select(screen, 13, 1);
        host.runUntil(() -> null != handed("com.garvevik.caralarm.FileDownloader.action.CANCEL"));
        // Opening the latch lets the held slow.mp3 response finish, after which its item must
        // reach CANCELLED.
        gate("/slow.mp3").countDown();
        host.runUntil(() -> CacheItem.State.CANCELLED == cache.getItem(base + "slow.mp3").state);
        // Neither the finished file nor its .part file may remain after a cancel.
        assertFalse(exists(base + "slow.mp3") || new File(cache.getFilePath(base + "slow.mp3") + ".part").exists());
    }

    @Test
    public void rowCommandsWithoutTheCacheServiceGoByIntent() throws Exception
    {
        // With the cache service unbindable, the screen's commands reach it only as started
        // intents, which the last assertion checks through handed.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
        Audio93389 screen = open().get();
        String a = base + "a.mp3";
        select(screen, 12, 0);
        host.runUntil(() -> cache.hasCachedEntry(a));
        assertTrue(exists(a));
        select(screen, 19, 0);
        host.runUntil(() -> !cache.hasCachedEntry(a));
        assertFalse(exists(a));
        select(screen, 11, 0);
        host.runUntil(() -> null != handed(PLAY));
        assertTrue(exists(a) && null != handed("com.garvevik.caralarm.AudioCache.action.DOWNLOAD")
            && null != handed("com.garvevik.caralarm.AudioCache.action.DELETE"));
    }

    @Test
    public void downloadsShowProgressAndHoldTheForegroundUntilTheLastEnds()
    {
        // Both urls are /slow paths, so each download holds its second half until its latch opens.
        String one = base + "slow1.mp3";
        String two = base + "slow2.mp3";
        assertTrue(cache.enqueueDownload(one) && cache.enqueueDownload(two));
        NotificationManager manager = (NotificationManager)cache.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress 10000 of a 20000 maximum is the first flushed half of slow1.mp3, reached while
        // its latch still holds the rest.
        host.runUntil(() -> null != shadowOf(manager).getNotification(R.id.audio_download_notification)
            && 10000 == shadowOf(manager).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
        Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(20000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("_slow1.mp3"));
        assertEquals("audio/*", accepts.get(0));
        gate("/slow1.mp3").countDown();
        host.runUntil(() -> cache.hasCachedEntry(one));
        // After the first download ends, the foreground is still held for the second.
        assertFalse(shadowOf(cache).isForegroundStopped());
        gate("/slow2.mp3").countDown();
        host.runUntil(() -> cache.hasCachedEntry(two));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception
    {
        String a = base + "a.mp3";
        // other.dat is current when the download starts and is closed and replaced before it ends.
        // The entry must still land in other.dat and not in the now-current map.
        cache.setCurrentFile("other.dat", false);
        PendingIntent play = PendingIntent.getService(host.app, 0, new Intent(PLAY, null, host.app, AudioService.class), 0);
        assertTrue(cache.download(a, false, true, play));
        cache.closeCache("other.dat");
        cache.setCurrentFile("audio_cache.dat", false);
        host.runUntil(() -> null != handed(PLAY) && shadowOf(cache).isForegroundStopped());
        assertTrue(AudioCacheLoader.load(host.app, "other.dat").isCached(a));
        assertFalse(cache.isItemTracked(a));
    }

    @Test
    public void cachedFilesAndNoNetworkStartNoDownload() throws Exception
    {
        String a = base + "a.mp3";
        cache.setItemFlag(a, true);
        new File(cache.getDirectory()).mkdirs();
        new File(cache.getFilePath(a)).createNewFile();
        // With the flag set and the file present, download returns true but sends ALREADY_IN_CACHE
        // and the state becomes READY.
        assertTrue(cache.download(a, false, false, null));
        assertEquals(a, take("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertEquals(CacheItem.State.READY, cache.getItem(a).state);
        // Without an active network, download refuses b.mp3. settle and the empty accepts list
        // then show that no request reached the server and no foreground notification was posted.
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "b.mp3", false, false, null));
        host.settle();
        assertTrue(accepts.isEmpty());
        assertFalse(cache.isItemTracked(base + "b.mp3"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void refusedTypesAndHttpErrorsEndInError()
    {
        for(String url : new String[] { base + "page.html", base + "missing.mp3" })
        {
            cache.enqueueDownload(url);
            // page.html fails on its text/html content type and missing.mp3 on its 404, and each
            // error text names that cause.
            assertTrue(take("AudioCache.broadcast.ERROR").getStringExtra(X + "FILE").contains(url.endsWith("html") ? "text/html" : "404"));
            assertEquals(CacheItem.State.ERROR, cache.getItem(url).state);
            assertFalse(exists(url));
        }
    }

    @Test
    public void theDownloaderFetchesEchoesAndCancelsEarlierRequests()
    {
        String url = base + "a.mp3";
        File to = new File(host.app.getCacheDir(), "a.mp3");
        Intent cancel = new Intent("com.garvevik.caralarm.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        // A cancel stamped 2 is started before the downloads stamped 1 and 3. Only the earlier
        // download (1) is cancelled, and 3 runs to the end.
        host.app.startService(cancel.putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", 2L));
        for(long timestamp = 1; timestamp <= 3; timestamp += 2)
        {
            host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", url)
                .putExtra(X + "TO_PATH", to.getPath()).putExtra(X + "TIMESTAMP", timestamp).putExtra(X + "AUDIO_CACHE_FILENAME", "x.dat"));
        }
        assertEquals(1, take("CANCELLED").getLongExtra(X + "TIMESTAMP", 0));
        take("DOWNLOADING");
        // The DOWNLOADED broadcast echoes the request's cache file name and target path.
        Intent done = take("FileDownloader.broadcast.DOWNLOADED");
        assertEquals("x.dat", done.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        assertEquals(to.getPath(), done.getStringExtra(X + "TO_PATH"));
        // The file holds both 10000-byte halves of the response.
        assertEquals(20000, to.length());
        // The last broadcast still in seen must report the full 20000 of 20000 bytes.
        Intent last = seen.get(seen.size() - 1);
        assertEquals(20000, last.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(20000, last.getLongExtra(X + "TOTAL_BYTES", 0));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception
    {
        String a = base + "a.mp3";
        List<String> heard = new ArrayList<String>();
        // With 1 as the first argument, queueing b.mp3 must remove a.mp3. The listeners must
        // record a.mp3 NONE, then b.mp3 QUEUED, then a.mp3's file deleted with success true, in
        // that order.
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, success) -> heard.add("deleted " + uri + " " + success));
        map.statusListener = (key, state) -> heard.add(key + " " + state);
        map.setFlag(a, true);
        new File(map.getDirectory()).mkdirs();
        new File(map.getFilePath(a)).createNewFile();
        map.setState(base + "b.mp3", CacheItem.State.QUEUED);
        host.runUntil(() -> heard.contains("deleted " + a + " true"));
        assertEquals(Arrays.asList(a + " NONE", base + "b.mp3 QUEUED", "deleted " + a + " true"), heard);
        assertFalse(map.isTracked(a) || new File(map.getFilePath(a)).exists());
    }

    @Test
    public void aSavedCacheLoadsBackAndAMissingMergeIsMarked() throws Exception
    {
        String a = base + "a.mp3";
        cache.setCurrentFile("audio_cache.dat", false);
        cache.setItemFlag(a, true);
        cache.saveCache("audio_cache.dat");
        // The pause lets the save start before the progress change below.
        Thread.sleep(5);
        cache.setProgressWithState(a, 300, CacheItem.State.STOPPED);
        assertEquals("audio_cache.dat", take("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        // A change made while the save ran is still unsaved.
        host.app.startService(new Intent("com.garvevik.caralarm.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
            .putExtra(X + "ONLY_IF_CHANGED", true));
        take("AudioCache.broadcast.SAVED");
        // The map is registered as null before loading, so the values read back come from the
        // saved file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", "audio_cache.dat"));
        take("AudioCacheLoader.broadcast.LOADED");
        CacheItem item = AudioCacheService.getCacheMap("audio_cache.dat").getItem(a);
        assertTrue(item.cached);
        assertEquals(300, item.progress);
        assertEquals(CacheItem.State.STOPPED, item.state);
        // Loading a cache file that does not exist with MERGE_AND_DELETE must end with it marked
        // not found.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", "Audio93389_cache.dat")
            .putExtra(X + "MERGE_AND_DELETE", true));
        host.runUntil(() -> AudioCacheService.isNotFound(host.app, "Audio93389_cache.dat"));
    }
}
