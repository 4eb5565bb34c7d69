/*
 * Drives the playlist manager service and the Audio93389 screen under Robolectric, checking which
 * broadcasts, stored statuses and saved files result from load, expand, save and cancel requests.
 * setUp clears the shared current playlist and collects every manager broadcast into `got`, so
 * `send` can start an intent and wait for the Nth new broadcast, rendered as "action status".
 * Fixture playlists come from `list`; `write` saves one through PlaylistFile and then rewrites its
 * JSON timestamp to fake an age, and `read` parses the file back. Screens built by `launch` stay
 * in `screens` until `stop` or tearDown pauses and stops them.
 */
package com.garvevik.caralarm;

import static com.garvevik.caralarm.Audio93389_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * File name carried by every manager intent in EXTRA_FILENAME and used by `write`, `read` and
     * `file`.
     */
    private static final String FILE = "Audio93389_playlist.json";
    /**
     * One day in milliseconds: the max age the screen passes with ACTION_LOAD, and the limit past
     * which a saved file loads as STALE.
     */
    private static final long DAY = 86400000L;
    /**
     * Manager broadcasts in arrival order; callers index into it from its size before sending.
     */
    private List<Intent> got;
    /**
     * Screens still started; tearDown stops each one left here.
     */
    private final List<ActivityController<Audio93389>> screens = new ArrayList<ActivityController<Audio93389>>();
    private AndroidHost host;

    @Before
    public void setUp()
    {
        host = new AndroidHost();
        setCurrentPlaylist(null);
        got = host.receive(BROADCAST_ACTION_PLAYLIST_LOADED, BROADCAST_ACTION_PLAYLIST_NOT_LOADED,
            BROADCAST_ACTION_PLAYLIST_EXPANDED, BROADCAST_ACTION_PLAYLIST_SAVED, BROADCAST_ACTION_ERROR);
    }

    /**
     * The broadcast manager outlives the test: a screen left started would answer the next test's broadcasts.
     */
    @After
    public void tearDown()
    {
        for(ActivityController<Audio93389> screen : screens)
        {
            // Pause comes before stop to follow the activity lifecycle order.
            screen.pause().stop();
        }
    }

    @Test
    public void expandablePathExpandsLoadsFreshAndExpandsStale() throws Exception
    {
        // With no file, the screen must reach 6 rows and SAVED, so it expanded the track arrays
        // and saved them.
        stop(launch(6));
        assertEquals(6, read().size());
        // A one-track file aged 0: launch(1) then proves the screen loaded it instead of
        // expanding.
        write(list("Fresh"), 0);
        // The repeat mode stored in the soundboard preferences ends up in the saved file,
        // replacing the ONE_TRACK set by `list`.
        host.app.getSharedPreferences("com.garvevik.caralarm.SoundBoardActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        stop(launch(1));
        assertEquals("Fresh", read().getItem(0).title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read().repeatMode);
        // DAY + 60000 is one minute past the one-day limit, so this file is stale and the launch
        // expands back to 6 rows.
        write(list("Stale"), DAY + 60000);
        launch(6);
    }

    @Test
    public void refreshExpandsAgainUnderASpinner() throws Exception
    {
        write(list("Fresh"), 0);
        Audio93389 screen = launch(1).get();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Refresh swaps the item's action view for a ProgressBar and records listIndex in the
        // activity preferences.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(screen.getPreferences(0).contains("listIndex"));
        // The spinner is removed when the work ends; 6 rows shows refresh expanded the arrays
        // although a one-track file existed.
        host.runUntil(() -> null == refresh.getActionView());
        assertEquals(6, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        screen.onOptionsItemSelected(refresh);
        // Clearing the current playlist right after asking leaves expand nothing to work from, so
        // the status ends ERROR_EXPANDING and the spinner still goes.
        setCurrentPlaylist(null);
        host.runUntil(() -> null == refresh.getActionView());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(host.app));
    }

    @Test
    public void stopSavesAndRestartExpandsOrReloads()
    {
        ActivityController<Audio93389> screen = launch(6);
        // Stopping a screen whose list was expanded asks the manager to save.
        assertEquals("[" + ACTION_SAVE + "]", started(() -> screen.pause().stop()));
        putStatus(PlaylistStatus.EXPANDED);
        // Status EXPANDED on restart makes the screen ask for an expand.
        assertEquals("[" + ACTION_EXPAND + "]", started(() -> screen.restart()));
        putStatus(PlaylistStatus.EXPANDING);
        // While EXPANDING, stopping starts no manager work.
        assertEquals("[]", started(() -> screen.pause().stop()));
        putStatus(PlaylistStatus.SAVED);
        // Status SAVED on restart makes the screen ask for a load limited to one day.
        assertEquals("[" + ACTION_LOAD + " " + DAY + "]", started(() -> screen.restart()));
    }

    @Test
    public void loadAnswersByTheFileAndItsAge() throws Exception
    {
        // No file yet: not loaded with NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load());
        Playlist saved = list("Saved");
        write(saved, 0);
        // A fresh file loads with no status extra, sets status FRESH and becomes the current
        // playlist with every field intact.
        assertEquals("PLAYLIST_LOADED null", load());
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        assertTrue(saved.matches(getCurrentPlaylist()));
        assertEquals(fields(saved), fields(getCurrentPlaylist()));
        write(saved, DAY + 60000);
        // A file one minute past a day old is refused as STALE.
        assertEquals("PLAYLIST_NOT_LOADED STALE", load());
        // The intent from createLoadIntent loads that same stale file, so the plain load's age
        // limit does not apply to it.
        assertEquals("PLAYLIST_LOADED null", send(createLoadIntent(host.app, FILE), 1));
        // A timestamp one minute in the future also counts as STALE.
        write(saved, -60000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", load());
        // Truncated JSON gives ERROR_LOADING.
        Files.write(file(), "{\"timestamp\":".getBytes());
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load());
        // An empty file name answers with the ERROR action rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", send(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, ""), 1));
    }

    @Test
    public void expandBuildsFromTheArraysThenSaves() throws Exception
    {
        // With no current playlist both expand and save fail.
        assertEquals("ERROR ERROR_EXPANDING", send(expand(), 1));
        assertEquals("ERROR ERROR_SAVING", send(intent(ACTION_SAVE), 1));
        Playlist in = list("In");
        setCurrentPlaylist(in);
        // With save-after-expanding set, one request yields two broadcasts: EXPANDED, then SAVED.
        assertEquals("PLAYLIST_SAVED null", send(expand(), 2));
        assertEquals("PLAYLIST_EXPANDED null", status(got.get(got.size() - 2)));
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        Playlist out = getCurrentPlaylist();
        // The expanded list takes path and folder from the input id, keeps its title and category,
        // and holds one item per array entry.
        assertEquals(Arrays.asList(in.id, in.id, in.title, in.category, 6), Arrays.asList(out.path, out.folder, out.title, out.category, out.size()));
        // Items follow the titles array's order.
        assertEquals(host.app.getResources().getStringArray(R.array.Audio93389_track_titles)[5], out.getItem(5).title);
        assertEquals(fields(out), fields(read()));
        assertEquals("PLAYLIST_SAVED null", send(intent(ACTION_SAVE), 1));
    }

    @Test
    public void cancelTurnsLoadAndExpandIntoCancelled() throws Exception
    {
        write(list("Saved"), 0);
        Playlist in = list("In");
        setCurrentPlaylist(in);
        // A cancel sent first turns both the next load and the next expand into CANCELLED results
        // and leaves the current playlist object untouched.
        host.start(intent(ACTION_CANCEL));
        assertEquals("ERROR CANCELLED_LOADING", send(intent(ACTION_LOAD), 1));
        assertEquals("ERROR CANCELLED_EXPANDING", send(expand(), 1));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
        assertSame(in, getCurrentPlaylist());
    }

    private ActivityController<Audio93389> launch(int rows)
    {
        ActivityController<Audio93389> screen = Robolectric.buildActivity(Audio93389.class).setup();
        RecyclerView list = (RecyclerView)screen.get().findViewById(R.id.recycler);
        // Waits for both the expected row count and status SAVED before the screen is handed back.
        host.runUntil(() -> null != list.getAdapter() && list.getAdapter().getItemCount() == rows
            && readStatus(host.app) == PlaylistStatus.SAVED);
        host.settle();
        screens.add(screen);
        return screen;
    }

    private void stop(ActivityController<Audio93389> screen)
    {
        screen.pause().stop();
        // Removed so tearDown does not stop it a second time.
        screens.remove(screen);
        host.settle();
    }

    /**
     * The manager intents the screen starts during the step, as "action [max age]".
     */
    private String started(Runnable step)
    {
        // Each call empties the started-service queue, so a later call sees only intents started
        // after it.
        step.run();
        List<String> actions = new ArrayList<String>();
        for(Intent intent; null != (intent = shadowOf(host.app).getNextStartedService()); )
        {
            if(intent.getComponent().getClassName().equals(Audio93389_PlaylistManager.class.getName()))
            {
                // For example "ACTION_LOAD 86400000" when a max age is given.
                actions.add(intent.getAction() + (intent.hasExtra(EXTRA_MAX_AGE_MILLISECS) ? " " + intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0) : ""));
            }
        }
        return actions.toString();
    }

    private void putStatus(PlaylistStatus status)
    {
        // Written straight into the manager's preferences so the screen's next stop or restart
        // reacts to it; commit is synchronous.
        host.app.getSharedPreferences(PREFS_NAME, 0).edit().putString(PREFS_KEY_STATUS, status.name()).commit();
    }

    /**
     * Hands the intent to the manager and returns the count-th broadcast it answers with, as "action status".
     */
    private String send(Intent intent, int count)
    {
        int before = got.size();
        host.start(intent);
        // For example, count 2 waits for two new broadcasts and returns the second.
        host.runUntil(() -> got.size() >= before + count);
        return status(got.get(before + count - 1));
    }

    private static String status(Intent broadcast)
    {
        // Drops everything up to the action's last dot, giving e.g. "PLAYLIST_LOADED null" when no
        // status extra is set.
        return broadcast.getAction().replaceAll(".*\\.", "") + " " + broadcast.getStringExtra(EXTRA_STATUS);
    }

    private String load()
    {
        return send(intent(ACTION_LOAD), 1);
    }

    private Intent intent(String action)
    {
        // An explicit intent to the manager class, naming FILE.
        return new Intent(action, null, host.app, Audio93389_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
    }

    private Intent expand()
    {
        // Expands from the four track resource arrays and saves afterwards.
        return intent(ACTION_EXPAND).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
            .putExtra(EXTRA_FILES_RES_ID, R.array.Audio93389_track_files)
            .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio93389_track_titles)
            .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio93389_track_descriptions)
            .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio93389_track_types);
    }

    /**
     * One loopback track, every field set away from its default.
     */
    private static Playlist list(String title)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio93389/playlist_0", 3);
        expander.title = title;
        expander.description = "about";
        expander.category = "alarms";
        expander.options = 5;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.origin = Playlist.PlaylistExpander.Origin.RESOURCES;
        expander.ownerClassName = Audio93389.class.getName();
        // One track at loopback port 9.
        Playlist list = expander.addTracks(new String[] { "http://127.0.0.1:9/a.mp3" }, new String[] { title },
            new String[] { "siren" }, new String[] { "remote" }).build();
        // Set after build, so a save-and-load round trip must carry them too.
        list.name = "name";
        list.resumeState = 700;
        list.setCurrentIndex(0);
        list.getItem(0).artist = "artist";
        list.getItem(0).album = "album";
        list.getItem(0).year = "1999";
        return list;
    }

    private static List<Object> fields(Playlist p)
    {
        // Compared as a list so a single assertEquals shows every differing field.
        return Arrays.asList(p.id, p.name, p.path, p.folder, p.type, p.title, p.description, p.category, p.options,
            p.shuffleMode, p.repeatMode, p.source, p.origin, p.ownerClassName, p.items, p.resumeState, p.getCurrentIndex());
    }

    private Path file()
    {
        return host.app.getFileStreamPath(FILE).toPath();
    }

    private Playlist read() throws Exception
    {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Parses the file, then builds a Playlist from it.
        file.load(host.app, FILE);
        return new Playlist(file, host.app);
    }

    /**
     * Saves the list as its file, then sets the file's timestamp age milliseconds back.
     */
    private void write(Playlist list, long age) throws Exception
    {
        new Playlist.PlaylistFile(list).save(host.app, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file()), "UTF-8"));
        // A negative age puts the timestamp in the future; DAY + 60000 makes it one day and one
        // minute old.
        Files.write(file(), json.put("timestamp", System.currentTimeMillis() - age).toString().getBytes("UTF-8"));
    }
}
