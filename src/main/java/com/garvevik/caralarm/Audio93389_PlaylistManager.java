/*
 * Runs playlist work on a background queue: loading a playlist file with an optional age limit,
 * expanding the shared current playlist with tracks from string-array resources, and saving the
 * current playlist to a file. Requests arrive as intents and are handled one at a time in
 * onHandleIntent, while a cancel request is acted on at once in onStartCommand by flagging the
 * file or expander in progress. Each step records its status both in a field and in private shared
 * preferences, so the static query helpers can read it without a service instance. Results go out
 * as local broadcasts, and a loaded or expanded playlist becomes the static current playlist.
 */
package com.garvevik.caralarm;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles queued intents one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio93389_PlaylistManager extends IntentService {


    /**
     * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file being read or written, kept in a field so that onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander of the latest expand request, kept so a cancel or onDestroy can stop it while
     * it is pending or running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked by the worker between steps; nothing here clears it
     * again for this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; an expand request takes its input from
     * here, and successful loads and expansions replace it.
     */
    private static Playlist currentPlaylist;

    public static final String ACTION_LOAD = "com.garvevik.caralarm.Audio93389.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.garvevik.caralarm.Audio93389.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.garvevik.caralarm.Audio93389.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.garvevik.caralarm.Audio93389.PlaylistManager.action.CANCEL";

    public static final String PREFS_NAME = "com.garvevik.caralarm.Audio93389.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.garvevik.caralarm.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.garvevik.caralarm.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvevik.caralarm.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvevik.caralarm.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.garvevik.caralarm.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garvevik.caralarm.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvevik.caralarm.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvevik.caralarm.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS = "com.garvevik.caralarm.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_ERROR = "com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.ERROR";


    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Audio93389_PlaylistManager() { super("Audio93389_PlaylistManager"); }

    /**
     * The zero maximum age switches off the staleness check in loadPlaylist, so a file of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio93389_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null on cancellation, a failed file state, a stale file, or an I/O error, and
     * otherwise a playlist already passed to AudioService. Failures set their own status, except
     * cancellation and FAILED, which leave the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        try {
            playlistFile = new Playlist.PlaylistFile();
            if (playlistFile == null) {
                return playlist;
            }
            // The time is taken before loading, so the age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            playlistFile.load(Audio93389_PlaylistManager.this, filename);
            if (!playlistFile.isCancelled() && !(playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED)) {
                // Example: with a one-day limit of 86,400,000 ms, a file stamped two days earlier
                // gives 172,800,000 ms and is stale, and a timestamp later than now gives a
                // negative age, which is also stale.
                long fileAge = now - playlistFile.timestamp;
                // A non-positive maximum age disables the staleness check
                if (maxAgeMillisecs > 0) {
                    if ((fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = new Playlist(playlistFile, Audio93389_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status from shared preferences and gives UNKNOWN when none has been stored.
     * valueOf requires the stored text to be the exact name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the preferences name with a trailing dot appended, which is not the exact name used
     * by readStatus and putStatus.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only with a playlist and a non-empty filename. Any other input, or an IOException,
     * ends in ERROR_SAVING and an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(Audio93389_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extra in broadcasts and the check in onDestroy. The preference
     * copy serves the static query helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the stored status is up to date before any broadcast that
     * follows it.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The static helpers here read the stored status, so they work from any context without a
     * bound service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service is destroyed, a file read or write that is still running is marked
     * cancelled, unless a save is running. A pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
            && playlistFile != null) {
            if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.READING
                    || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.WRITING) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                    || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING stays as the status when loadPlaylist returns null through cancellation
                // or a failed file state.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a load cancelled during or after reading
                    // reports CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra tells receivers why nothing loaded, such as STALE,
                        // NOT_FOUND, ERROR_LOADING or LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always works on the current playlist; without one, the request ends in
                // ERROR_EXPANDING with no filename or id.
                Playlist inPlaylist = currentPlaylist;
                if (inPlaylist != null) {
                    String playlistId = inPlaylist.id;
                    // A missing resource id extra defaults to zero, and that zero is then passed
                    // to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still honours the flag,
                    // and the later save then fails with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                    } else {
                        if (inPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the id and type from the input playlist,
                                // copies its title, description, category and options, then adds
                                // the four parallel resource arrays as tracks and builds the
                                // expanded playlist.
                                expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.type);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.title = inPlaylist.title;
                                    expander.description = inPlaylist.description;
                                    expander.category = inPlaylist.category;
                                    expander.options = inPlaylist.options;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                                }
                            }
                        }
                    }
                    // The outcomes are checked in order: a cancelled expander, then a null result
                    // without a cancel flag, then success. When the cancel flag was set before
                    // expanding, none of these branches may apply, and the CANCELLED_EXPANDING
                    // status set above stands.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is
                        // switched to it just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the expanded broadcast, so receivers hear EXPANDED
                        // before any SAVED or save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input, or replaces it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
