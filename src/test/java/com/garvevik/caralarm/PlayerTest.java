/*
 * Drives the soundboard and audio services end to end in Robolectric, either through the screen
 * (row taps, transport buttons, options menu, row context commands, rotation and leaving) or by
 * intents and bound calls. Screen tests save the six-track playlist file, build the screen, fetch
 * the running SoundboardService and wait for every row; each helper settles the host afterwards so
 * assertions see the result. Playback time moves only when elapse advances the main looper's
 * clock, and listen collects the services' local broadcasts as short strings for comparison.
 */
package com.garvevik.caralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player services driven from the screen (row taps, buttons, menu, row commands, leaving and
 * coming back) and by intents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PlayerTest
{
    private static final String ID = "Audio93389/playlist_0";
    private static final String REMOTE = "http://127.0.0.1:9/r.mp3";
    private static final String LIVE = "http://127.0.0.1:9/live";
    /**
     * siren.wav sits at both row 0 and row 5, so tests can check that only the tapped one of two
     * equal URLs is marked.
     */
    private static final String[] TRACKS = { "siren.wav", "chirp.wav", "horn.wav", REMOTE, LIVE, "siren.wav" };

    private final AndroidHost host = new AndroidHost();
    private final List<String> broadcasts = new ArrayList<String>();
    private ActivityController<Audio93389> controller;
    private Audio93389 screen;
    private RecyclerView rows;
    private SoundboardService player;

    private static Playlist list(String... urls)
    {
        String[] types = new String[urls.length];
        for(int i = 0; i < urls.length; ++i)
        {
            // Scheme and suffix pick the type: "siren.wav" is an asset, LIVE ends in "live" and is
            // live, REMOTE is remote.
            types[i] = !urls[i].startsWith("http") ? "asset" : urls[i].endsWith("live") ? "live" : "remote";
        }
        // The URLs double as the second argument; no repeat mode is set.
        return new Playlist.PlaylistExpander(ID, 0).addTracks(urls, urls, null, types).build();
    }

    private void open() throws IOException
    {
        // Saved before the screen is built so that it loads these tracks.
        new Playlist.PlaylistFile(list(TRACKS)).save(host.app, "Audio93389_playlist.json");
        controller = Robolectric.buildActivity(Audio93389.class).setup();
        // The screen has already started this service by the time setup returns.
        player = host.service(SoundboardService.class);
        shown();
    }

    private void shown()
    {
        screen = controller.get();
        rows = (RecyclerView)screen.findViewById(R.id.recycler);
        // Loading is asynchronous, so this waits until the adapter holds all six rows.
        host.runUntil(() -> null != rows.getAdapter() && rows.getAdapter().getItemCount() == TRACKS.length);
        host.settle();
    }

    private void tap(int row)
    {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out; the
        // class's tall screen qualifier keeps all six rows laid out.
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void command(int group, int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private boolean marked(int row)
    {
        // The selected state is how the screen marks the current row.
        return rows.findViewHolderForAdapterPosition(row).itemView.isSelected();
    }

    private void playing(AudioService service, String url)
    {
        // A playing track must also leave the service active.
        assertTrue(service.isPlaying() && service.isActive());
        assertEquals(url, service.getCurrentItem().url);
    }

    private void elapse(int ms)
    {
        // Advances the main looper's clock, running callbacks due within ms, which is how playback
        // position and track completion move forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private void send(AudioService service, String action, int index)
    {
        // Player type 1 rides along and comes back in state broadcasts, as the service contract
        // test checks.
        host.app.startService(new Intent(action, null, host.app, service.getClass())
            .putExtra("com.garvevik.caralarm.extra.TRACK_INDEX", index).putExtra("com.garvevik.caralarm.extra.PLAYER_TYPE", 1));
        host.settle();
    }

    private void listen()
    {
        IntentFilter filter = new IntentFilter();
        for(String action : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" })
        {
            filter.addAction("com.garvevik.caralarm.broadcast." + action);
        }
        // An intent matches a filter only if every category it carries is in the filter, so
        // broadcasts sent with this category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // substring(32) drops the 32-character "com.garvevik.caralarm.broadcast." prefix,
                // leaving e.g. "STATE_CHANGED"; missing string extras show as null and a missing
                // player type as 0.
                broadcasts.add(intent.getAction().substring(32) + " " + intent.getStringExtra("com.garvevik.caralarm.extra.STATE")
                    + " " + intent.getIntExtra("com.garvevik.caralarm.extra.PLAYER_TYPE", 0)
                    + " " + intent.getStringExtra("com.garvevik.caralarm.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    @Test
    public void rowTapPlaysAssetRemoteAndLiveMarksTheRowAndShowsErrors() throws IOException
    {
        open();
        tap(1);
        playing(player, "chirp.wav");
        // An asset is not counted as streaming.
        assertFalse(player.isStreaming());
        assertTrue(marked(1) && !marked(0));
        tap(3);
        playing(player, REMOTE);
        // The remote track is handed to the media player by its URL.
        assertEquals(DataSource.toDataSource(REMOTE), shadowOf(player.player).getDataSource());
        assertTrue(player.isStreaming() && marked(3) && !marked(1));
        tap(4);
        playing(player, LIVE);
        assertTrue(player.isStreaming());
        // A media player error stops playback and the title view reports the failed URL.
        shadowOf(player.player).invokeErrorListener(1, 0);
        host.settle();
        assertTrue(player.isStopped());
        assertEquals("Unable to play " + LIVE, ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void transportButtonsMoveTheServiceOrTheSelectionAndRepeatCycles() throws IOException
    {
        open();
        tap(1);
        click(R.id.next);
        playing(player, "horn.wav");
        click(R.id.prev);
        playing(player, "chirp.wav");
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        playing(player, "chirp.wav");
        click(R.id.stop);
        assertTrue(player.isStopped());
        // A list with another id: after stop, next moves only the screen's selection from row 1 to
        // row 2, leaving the service stopped and holding this list.
        Playlist other = list(REMOTE);
        other.id = "other";
        player.setPlaylist(other);
        click(R.id.next);
        assertTrue(marked(2) && player.isStopped());
        assertSame(other, player.getPlaylist());
        // Each tap on the repeat indicator moves to the next RepeatMode constant and shows its
        // toast; after the third tap the mode is back to values()[0].
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        for(int i = 0; i < 3; ++i)
        {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], player.getRepeatMode());
        }
    }

    @Test
    public void menuSetsRepeatModeRefreshesAndStops() throws IOException
    {
        // Collects the size of the service's list each time PLAYLIST_EXPANDED is broadcast.
        List<Integer> held = new ArrayList<Integer>();
        IntentFilter expanded = new IntentFilter("com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before open so no expansion broadcast can be missed.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                held.add(player.getPlaylist().size());
            }
        }, expanded);
        open();
        tap(0);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single)));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        Menu menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // With ONE_TRACK set, two seconds later siren.wav is still the track playing.
        elapse(2000);
        playing(player, "siren.wav");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.runUntil(() -> !held.isEmpty());
        host.settle();
        // At the first expansion broadcast the service still held the six saved tracks; once
        // settled it holds the full resource list while siren.wav plays on.
        assertEquals(TRACKS.length, (int)held.get(0));
        playing(player, "siren.wav");
        assertEquals(screen.getResources().getStringArray(R.array.Audio93389_track_files).length, player.getPlaylist().size());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void rowCommandsPlayPauseStopAndStartOver() throws IOException
    {
        open();
        // Group 14 starts row 2; the checks below show group 18 sending the position back near
        // zero, 16 pausing, 15 resuming and 17 stopping.
        command(14, 2);
        playing(player, "horn.wav");
        elapse(500);
        // After 500 ms the position has advanced at least that far.
        assertTrue(player.getCurrentPosition() >= 500);
        command(18, 2);
        assertTrue(player.getCurrentPosition() < 100);
        command(16, 2);
        assertTrue(player.isPaused());
        command(15, 2);
        playing(player, "horn.wav");
        command(17, 2);
        assertTrue(player.isStopped());
    }

    @Test
    public void leavingStopsPlaybackButRotationDoesNot() throws IOException
    {
        open();
        tap(5);
        // A rotation change makes recreate a configuration change, which keeps playback and the
        // marked row.
        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        shown();
        playing(player, "siren.wav");
        assertTrue(marked(5) && !marked(0));
        // Leaving the screen stops playback.
        controller.userLeaving();
        host.settle();
        assertTrue(player.isStopped());
        tap(0);
        // A plain pause, with the display unchanged, also stops it.
        controller.pause();
        host.settle();
        assertTrue(player.isStopped());
        controller.resume();
        tap(0);
        // A pause after the rotation has changed keeps the track playing.
        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        controller.pause();
        host.settle();
        playing(player, "siren.wav");
        // Finishing and destroying the screen stops playback.
        screen.finish();
        controller.stop().destroy();
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void serviceContractByIntentsAndBoundCalls()
    {
        // A cache map with REMOTE flagged, registered under this file name, makes the service play
        // the cached file path instead of streaming.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        cache.setFlag(REMOTE, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        listen();
        // Binding creates the service; the binder holds a reference to it.
        host.app.bindService(new Intent("com.garvevik.caralarm.soundboard.action.START", null, host.app, SoundboardService.class), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                player = (SoundboardService)((LocalBinder<?>)binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        host.settle();
        assertEquals("com.garvevik.caralarm.soundboard.action.PLAY", player.getPlayAction());
        // With no playlist: position -1, "No track", stopped and inactive.
        assertEquals(-1, player.getCurrentPosition());
        assertEquals("No track", player.getNowPlayingText());
        assertTrue(player.isStopped() && !player.isActive() && null == player.getCurrentItem());
        player.setPlaylist(list(REMOTE, LIVE));
        send(player, player.getPlayAction(), 0);
        playing(player, REMOTE);
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getFilePath(REMOTE)), shadowOf(player.player).getDataSource());
        assertEquals(REMOTE, player.getNowPlayingText());
        // Track and text broadcasts carry no player type, so it reads 0, while state broadcasts
        // echo the 1 sent.
        assertTrue(broadcasts.contains("TRACK_CHANGED null 0 null") && broadcasts.contains("NOW_PLAYING_TEXT_CHANGED null 0 null"));
        assertTrue(broadcasts.contains("STATE_CHANGED PLAYING 1 null"));
        elapse(300);
        send(player, player.getPauseAction(), 0);
        assertTrue(player.isPaused() && player.isActive());
        // The saved resume position covers the 300 ms played, and play resumes from it instead of
        // from zero.
        int at = player.getResumeState();
        assertTrue(at >= 300);
        send(player, player.getPlayAction(), 0);
        playing(player, REMOTE);
        assertTrue(player.getCurrentPosition() >= at);
        // Next from REMOTE reaches LIVE, which streams; previous returns to REMOTE.
        send(player, player.getNextAction(), 0);
        playing(player, LIVE);
        assertTrue(player.isStreaming());
        send(player, player.getPrevAction(), 0);
        playing(player, REMOTE);
        send(player, player.getStopAction(), 0);
        assertTrue(player.isStopped() && broadcasts.contains("STATE_CHANGED STOPPED 1 null"));
        // Stop resets the position to -1.
        assertEquals(-1, player.getCurrentPosition());
        // Clears the registration, made through a static call, so later tests play uncached.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void completionFollowsTheRepeatModeAndStopsAtTheEnd()
    {
        // An AudioService on its own, with no screen.
        AudioService audio = host.service(AudioService.class);
        audio.setPlaylist(list("http://127.0.0.1:9/a", "http://127.0.0.1:9/b", "http://127.0.0.1:9/c"));
        // Starting at b, two seconds carry playback on to c and two more end c; the list's own
        // repeat mode stops there.
        send(audio, audio.getPlayAction(), 1);
        elapse(2000);
        playing(audio, "http://127.0.0.1:9/c");
        elapse(2000);
        assertTrue(audio.isStopped());
        // ONE_TRACK replays a after it ends.
        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(audio, audio.getPlayAction(), 0);
        elapse(2000);
        playing(audio, "http://127.0.0.1:9/a");
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from c back to a.
        send(audio, audio.getPlayAction(), 2);
        elapse(2000);
        playing(audio, "http://127.0.0.1:9/a");
    }

    @Test
    public void unreadableTrackBroadcastsErrorAndStops()
    {
        listen();
        // Every attempt to use this source throws, so playing fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
        AudioService audio = host.service(AudioService.class);
        audio.setPlaylist(list(REMOTE));
        send(audio, audio.getPlayAction(), 0);
        assertTrue(audio.isStopped());
        // The error broadcast carries the message but no player type, which reads 0.
        assertTrue(broadcasts.contains("ERROR null 0 Unable to play " + REMOTE));
    }

    @Test
    public void playNamingAnotherListLoadsItThenPlaysAndReloadsKeepTheTrack() throws Exception
    {
        new Playlist.PlaylistFile(list(TRACKS)).save(host.app, "Audio93389_playlist.json");
        AudioService audio = host.service(AudioService.class);
        // The intent that makes the manager read the saved file.
        Intent load = Audio93389_PlaylistManager.createLoadIntent(host.app, "Audio93389_playlist.json");
        // The service does not hold ID yet, so the play goes through the pending load intent and
        // waits for the list before starting index 3, REMOTE.
        host.app.startService(new Intent("com.garvevik.caralarm.audio.action.PLAY", null, host.app, AudioService.class)
            .putExtra("com.garvevik.caralarm.extra.TRACK_INDEX", 3).putExtra("com.garvevik.caralarm.extra.PLAYLIST_ID", ID)
            .putExtra("com.garvevik.caralarm.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.runUntil(() -> audio.isPlaying());
        playing(audio, REMOTE);
        assertEquals(ID, audio.getPlaylist().id);
        Playlist reloaded = list(LIVE, REMOTE);
        // The reload moves REMOTE to index 1: the service takes the new list, points its current
        // index at the same track and keeps playing it.
        AudioService.onPlaylistLoaded(reloaded);
        host.settle();
        assertSame(reloaded, audio.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        playing(audio, REMOTE);
    }
}
