/*
 * Runs a soundboard screen: a RecyclerView of tracks from a Playlist that is either built at once
 * from resource arrays or loaded and expanded by Audio93389_PlaylistManager, which answers through
 * local broadcasts. onStart binds a player service and AudioCacheService and registers four
 * receivers; onStop undoes each of these, so the bindings and receivers live only between the two
 * calls. Playback requests go to the player service as started-service intents carrying a track
 * index, and the player answers with state, position and error broadcasts that redraw the rows,
 * seek bar and title. A background CacheSyncTask reconciles each track's cache flags and states
 * with files on external storage and with what the player is doing. Context-menu entries set a
 * track as a ringtone, notification or alarm sound once permissions allow, share it, cache it, or
 * open a details dialog filled by a metadata task.
 */
package com.garvevik.caralarm;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The instance serves as its own callback target: refreshAdapter passes it to TrackAdapter three
 * times, so row taps arrive in onPlayTrack and long presses in onShowDetailPopup, while onClick
 * handles the transport buttons and indicators by view id.
 */
public class Audio93389 extends AndromoActivity
    implements
        TrackAdapter.OnPlayTrackListener,
        TrackAdapter.OnShowDetailPopupListener,
        View.OnClickListener
{

    //=========================================================================
    // Inner classes
    //=========================================================================

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the player service's broadcasts. STATE_CHANGED redraws every row,
         * POSITION_CHANGED moves the seek bar and the time label, and ERROR shows its message as
         * the title. The now-playing text and track-change actions return without effect.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlayingThisPlaylist is false whenever playerService or playlist is null, so
            // broadcasts arriving before the bind completes or before a list exists are dropped
            // here too, along with those for another list.
            if(!isPlayingThisPlaylist())
            {
                return; // This message is not for us
            }
            if("com.garvevik.caralarm.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.garvevik.caralarm.extra.STATE");
                intent.getIntExtra("com.garvevik.caralarm.extra.PLAYER_TYPE", 0);
                // Update ALL items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.garvevik.caralarm.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are skipped while seekBar is null. The time label is looked up
                // on first use and kept in currentTimeView for later broadcasts.
                if(null != seekBar)
                {
                    // The SEEK_POSITION extra defaults to 0 when missing, so such a broadcast
                    // moves the bar to the start and shows TimeUtils.formatTime(0).
                    int position = intent.getIntExtra("com.garvevik.caralarm.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if(null == currentTimeView)
                    {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if(null != currentTimeView)
                    {
                        currentTimeView.setText(TimeUtils.formatTime(position));
                    }
                }
            }
            else if("com.garvevik.caralarm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }
            else if("com.garvevik.caralarm.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            else if("com.garvevik.caralarm.broadcast.ERROR".equals(action))
            {
                // A missing ERROR_MESSAGE extra leaves the title alone; otherwise setTrackTitle
                // also stores the text in statusText, which onSaveInstanceState keeps across
                // recreation.
                String errorMessage = intent.getStringExtra("com.garvevik.caralarm.extra.ERROR_MESSAGE");
                if(null != errorMessage)
                {
                    setTrackTitle(errorMessage);
                }
            }
        } // onReceive()
    }

    /**
     * Registered for the cache service's LOADED only: the shared cache's entries are in, so the
     * list is synced with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Each LOADED broadcast starts a new CacheSyncTask; the reference to any earlier task in
         * cacheSyncTask is overwritten without cancelling it.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            startCacheSync();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.garvevik.caralarm.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.garvevik.caralarm.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager's results. LOADED and EXPANDED both adopt the manager's
         * current playlist; NOT_LOADED falls back to expanding the list from resources; ERROR with
         * ERROR_EXPANDING stops the refresh spinner. LOADED also writes the list back through
         * savePlaylist, while EXPANDED instead stops the spinner that expandPlaylist started.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // restartPlayer has to be worked out before playlist is replaced, because it
                // compares the service's list with the old one: it holds when a service is bound
                // and either has no list yet or holds one matching this screen's list.
                boolean restartPlayer = (
                    (playerService != null)
                    && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(Audio93389.this.playlist))
                );
                // The modes are read before the swap since getRepeatMode can fall back on the
                // current list's mode; copying both onto the new list keeps the user's choice
                // across a reload.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // getCurrentPlaylist is a static hand-off from the manager; a null result leaves
                // the old list, the adapter and the player untouched.
                Playlist newList = Audio93389_PlaylistManager.getCurrentPlaylist();
                if(null != newList)
                {
                    playlist = newList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // By this point the field playlist already refers to newList, so the
                    // comparison inside syncServicePlaylist between playlist and the service's
                    // list is made against the new list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    // Only the LOADED path saves here; the EXPAND request sent by expandPlaylist
                    // already carries SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // syncServicePlaylist has already handed the list over when a service is
                    // bound; this repeats it for the restart case and sets playerType to 1, as
                    // every other hand-off in this class does.
                    if(restartPlayer)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }
            }
            else if("com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved list, the list is rebuilt from the resource arrays; that
                // request ends in a PLAYLIST_EXPANDED or ERROR broadcast back to this receiver.
                expandPlaylist();
            }
            else if("com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean restartPlayer = (
                    (playerService != null)
                    && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(Audio93389.this.playlist))
                );
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newList = Audio93389_PlaylistManager.getCurrentPlaylist();
                if(null != newList)
                {
                    playlist = newList;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    if(restartPlayer)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }
                // The spinner is stopped whether or not the manager returned a list, so a null
                // result doesn't leave it spinning.
                hideRefreshAction();
            }
            else if("com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("com.garvevik.caralarm.PlaylistManager.extra.STATUS");
                if(null != statusExtra)
                {
                    // valueOf throws IllegalArgumentException for a STATUS string that is not a
                    // PlaylistStatus constant, and the exception would leave onReceive.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status)
                    {
                        // Only an expansion failure has a visible effect here, stopping the
                        // refresh spinner; every other status is ignored.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        } // onReceive()
    }

    // Syncs the cache state of the current playlist items
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by startCacheSync right after construction and before execute; doInBackground reads
         * the activity's fields through it from the worker thread without any locking.
         */
        Audio93389 host;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Walks the playlist once and returns whether any cache entry changed, so onPostExecute
         * knows whether to redraw. Nothing happens without both a playlist and the cache service.
         * With a player bound, flags are reconciled with files, queued downloads are started,
         * stray PLAYING or STREAMING states are stopped, and the current track's state is copied
         * from the player; without one, only flags and files are reconciled.
         */
        @Override
        protected Boolean doInBackground(Void... unused)
        {
            boolean dirty = false;
            if(null != host.playlist && null != host.cacheService)
            {
                final String state = Environment.getExternalStorageState();
                // Read-only media counts as available because the checks below only test whether
                // cached files exist; with no storage every file check fails, so cached flags get
                // cleared.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean networkAvailable = NetworkUtils.isNetworkAvailable();
                if(null != host.playerService)
                {
                    // inSync is true only when the service's list matches this one; otherwise the
                    // current item comes from AudioItem.empty() rather than the service, and each
                    // later use of isCurrentTrack is also guarded by inSync.
                    boolean inSync = host.playlist.matches(host.playerService.getPlaylist());
                    AudioItem currentTrack = inSync ? host.playerService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    // isCancelled is tested on every pass so the cancel(true) in onStop ends the
                    // walk early; count is read once before the loop starts.
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem track = host.playlist.getItem(i);
                        if(null != track)
                        {
                            String url = track.url;
                            // URLs are compared after AudioItem.normalizeUrl and without regard to
                            // case, so two spellings that normalize to the same text mark the row
                            // as the one the player is on.
                            boolean isCurrentTrack = (
                                null != currentTrack && null != track.url && null != currentTrack.url
                                && AudioItem.normalizeUrl(track.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentTrack.url))
                            );
                            if(host.cacheService.isItemTracked(url))
                            {
                                // Only entries the cache service tracks are reconciled; an
                                // untracked track goes straight to the current-track step further
                                // down.
                                CacheItem item = host.cacheService.getItem(url);
                                // A cached flag whose file has gone, or whose storage is
                                // unmounted, is cleared; an entry whose file is present is left
                                // alone and doesn't mark the pass dirty.
                                if(item.cached)
                                {
                                    boolean fileExists = (
                                        externalStorageAvailable
                                        && null != host.cacheService
                                        && null != item.fileName
                                        && item.fileName.length() > 0
                                        && new File(host.cacheService.getFilePath(item.fileName)).exists()
                                    );
                                    if(!fileExists)
                                    {
                                        // Clear cached flag from item whose file is gone
                                        host.cacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                }
                                else if(item.state == CacheItem.State.DOWNLOADED)
                                {
                                    // Sync item flags
                                    boolean fileExists = (
                                        externalStorageAvailable
                                        && null != host.cacheService
                                        && null != item.fileName
                                        && item.fileName.length() > 0
                                        && new File(host.cacheService.getFilePath(item.fileName)).exists()
                                    );
                                    // A finished download whose cached flag isn't set yet gets the
                                    // flag when its file exists, and is put back to State.NONE
                                    // when it doesn't; either way the entry changed, so dirty is
                                    // set.
                                    if(fileExists)
                                    {
                                        host.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        host.cacheService.setState(url, CacheItem.State.NONE);
                                    }
                                    dirty = true;
                                }
                                // A QUEUED entry is passed to enqueueDownload only when the
                                // network is up and the track is remote and not live; otherwise it
                                // stays QUEUED and is looked at again on the next sync.
                                CacheItem.State cacheState = item.state;
                                // Start any QUEUED downloads
                                if(networkAvailable && cacheState == CacheItem.State.QUEUED)
                                {
                                    // Only enqueue download requests if not streaming
                                    if(track.isRemote() && !track.type.isLive())
                                    {
                                        host.cacheService.enqueueDownload(track.url);
                                    }
                                }
                                // Stop playing/streaming items that are not the current track
                                else if((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING)
                                    && (!inSync || !isCurrentTrack))
                                {
                                    // A PLAYING or STREAMING state on a row the player isn't on,
                                    // or on any row while the player holds another list, is turned
                                    // into STOPPED, so only the current row can keep a playing
                                    // state.
                                    host.cacheService.setState(url, CacheItem.State.STOPPED);
                                    dirty = true;
                                }
                            } // If cacheservice tracks item
                            // The current row's state is mirrored from the player even when the
                            // cache service doesn't track its URL; a player that is neither
                            // playing nor paused leaves the state as it is.
                            if(inSync && isCurrentTrack)
                            {
                                if(host.playerService.isPlaying())
                                {
                                    if(host.playerService.isStreaming())
                                    {
                                        host.cacheService.setState(url, CacheItem.State.STREAMING);
                                    }
                                    else
                                    {
                                        host.cacheService.setState(url, CacheItem.State.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if(host.playerService.isPaused())
                                {
                                    host.cacheService.setState(url, CacheItem.State.PAUSED);
                                    dirty = true;
                                }
                            } // If this is the current track
                        } // If got playlist item
                    } // For each item in playlist
                }
                else
                {
                    // Without a bound player nothing is known about playback, so this branch only
                    // reconciles cached flags with files, using the same rules as above and
                    // skipping entries that need no change with continue.
                    int count = host.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem track = host.playlist.getItem(i);
                        if(null != track)
                        {
                            String url = track.url;
                            if(host.cacheService.isItemTracked(url))
                            {
                                CacheItem item = host.cacheService.getItem(url);
                                boolean fileExists = (
                                    externalStorageAvailable
                                    && null != host.cacheService
                                    && null != item.fileName
                                    && item.fileName.length() > 0
                                    && new File(host.cacheService.getFilePath(item.fileName)).exists()
                                );
                                if(item.cached)
                                {
                                    if(fileExists)
                                    {
                                        continue;
                                    }
                                    host.cacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if(item.state != CacheItem.State.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if(fileExists)
                                    {
                                        host.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        host.cacheService.setState(url, CacheItem.State.NONE);
                                    }
                                }
                                // Reached only after a flag or state change, since every unchanged
                                // case has already continued to the next row.
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Boolean dirty)
        {
            // Runs on the main thread. A cancelled task, or a pass with no changes, skips the
            // redraw; otherwise every row is rebound because any row's state may have changed.
            if(!isCancelled() && dirty && null != host.recyclerView)
            {
                // Update ALL items
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if(null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    //=========================================================================
    // Private member variables
    //=========================================================================

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * Keeps the color from onToolbarSwatchReady, which ignores a paletteColor of -1.
     */
    private int toolbarColor;
    /**
     * Position of this class in R.array.activity_000_classes, found once in onCreate; stays
     * NO_POSITION when the class isn't listed, and is passed to ActivityTitles.getTitle for share
     * text.
     */
    int activityIndex = RecyclerView.NO_POSITION;
    /**
     * The list the adapter shows. It is replaced by the manager's broadcasts, taken over from the
     * service on connect, or built in onCreate, and stays null until one of these happens.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the list goes through the playlist manager (load, expand, save) rather than being
     * built once in onCreate; kept in the instance state so a recreated screen stays on the same
     * path.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * attaches it once refreshMenuItem is found.
     */
    private boolean progressRunning;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it only for
     * manager-backed lists.
     */
    private boolean needRefreshAction;
    /**
     * Sound group waiting on a permission (1 ringtone, 2 notification, 3 alarm) and, below, the
     * track position; both are -1 when nothing waits. The group doubles as the permission request
     * code.
     */
    private int pendingGroup = -1;
    private int pendingItem = -1;
    /**
     * Latest sync task, cancelled and dropped in onStop.
     */
    private Audio93389.CacheSyncTask cacheSyncTask;
    /**
     * Null until the options menu is created, and null again when the menu removes the refresh
     * item; showRefreshAction and hideRefreshAction check it.
     */
    private MenuItem refreshMenuItem;
    private TextView titleView;
    /**
     * Last text shown through setTrackTitle; onCreate restores it from the bundle.
     */
    private String statusText;
    /**
     * Context-menu switches: onShowDetailPopup adds only entries whose switch is on, and
     * onContextItemSelected tests them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Puts the share action on the toolbar with an icon in onCreateOptionsMenu; when false the
     * share item is removed from the menu.
     */
    private boolean shareOnBar = false;
    /**
     * Flipped by blinkRunnable on each run, alternating the time label between visible and
     * invisible.
     */
    private boolean labelVisible = false;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while set, onDestroy
     * and onUserLeaveHint don't send the stop action.
     */
    private boolean retainingInstance;
    /**
     * Asks for playback from index 0 once a list and a service both exist; onServiceConnected and
     * refreshAdapter clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra; whichever of onServiceConnected or
     * refreshAdapter finds both a list and a service plays it and resets this to NO_POSITION.
     */
    private int autoPlayTrack = RecyclerView.NO_POSITION;
    /**
     * Reused by setRepeatMode so quick taps replace the shown message instead of queuing new
     * toasts.
     */
    private Toast toast = null;
    private int lastPosition = 0xDFFFFFFF;
    private int lastSeek = 0xDFFFFFFF;

    /**
     * Track whose details dialog is loading; saved as a Parcelable so a recreated screen resumes
     * the lookup, and cleared once the info is shown or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Created with the activity on its thread, so runnables posted here from metadata callbacks
     * run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Texts shown by dialog 2; showTrackInfo fills them, and they are saved with the instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the details dialog's ScrollView, read in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it, and onSaveInstanceState
     * stores it.
     */
    boolean showingTrackInfo;
    /**
     * Found in onCreate; playTrack, onClick and the receivers read its adapter without a null
     * check on the view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the cache binding connects and kept afterwards; cacheBound tells whether that
     * binding is live.
     */
    private AudioCacheService cacheService;
    /**
     * Display rotation at creation; onPause compares the current rotation with it to tell turning
     * the device apart from leaving the screen.
     */
    private int rotation = -1;
    /**
     * URL of the last live stream whose metadata lookup failed; isNewHtml uses it to skip querying
     * that URL again.
     */
    volatile String lastBadHtml;
    /**
     * Lookup behind dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Inflated content of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    private boolean cacheBound;
    private AudioService playerService;
    /**
     * serviceBound follows the live connection, while serviceStarted records a bindService call
     * not yet undone, so onStop releases a bind even before it has connected.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private CacheLoadRequest pendingLoader;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private StreamingMode streamingMode = StreamingMode.STREAM;


    //=========================================================================
    // Service connections
    //=========================================================================

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Stores the service and reconciles lists. A service with no list, or an empty one, takes
        // this screen's list without autostart; a service whose list matches this one hands its
        // own list object to this screen and the adapter; a service holding another list is left
        // alone. Any pending auto-play starts afterwards.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to LocalBinder and its reference dereferenced; if that yields
            // null, the list hand-off and auto-play below are skipped.
            LocalBinder binder = (LocalBinder)service;
            playerService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            if(null != playlist && null != playerService)
            {
                Playlist serviceList = playerService.getPlaylist();
                if(null == serviceList || serviceList.size() == 0)
                {
                    // Start the service thread by setting its Playlist
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;
                    playerService.setAutoStart(false);
                }
                else if(playlist.matches(serviceList))
                {
                    // Take over the service's playlist
                    playlist = serviceList;
                    playerService.playerType = 1;
                    playerService.setAutoStart(false);
                    // The adapter is switched as well, so rows show the service's own list object
                    // and its index; before the first refreshAdapter the adapter is null and only
                    // the field changes.
                    TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
                    if(null != adapter)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // autoPlayTrack wins over autoPlayPending; both are one-shot and reset after use,
                // so a later reconnect doesn't start playback again.
                if(autoPlayTrack >= 0)
                {
                    // Initiate play track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = RecyclerView.NO_POSITION;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    // Initiate play track
                    playTrack(0);
                    autoPlayPending = false;
                }
            } // If got playlist and service
        } // onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // playerService keeps its last value. The binding stays, and onStop still releases it
            // since serviceStarted stays set.
            serviceBound = false;
        }
    }; // serviceConnection

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Points the cache service at the shared file audio_cache.dat, saving and closing any
        // other open file first, then asks AudioCacheLoader to merge this screen's own cache file
        // into it and starts a sync.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Switch the cache service over to the shared cache file
            String cacheFilename = "audio_cache.dat";
            if(cacheFilename.length() > 0)
            {
                // With a cache map present, a different current file is saved and closed before
                // switching; setCurrentFile gets true as its second argument only when no file was
                // current, and false in every other case, including the branch with no map.
                if(null != cacheService.cacheMap)
                {
                    if(!cacheFilename.equals(cacheService.currentFile))
                    {
                        if(null == cacheService.currentFile || cacheService.currentFile.length() <= 0)
                        {
                            cacheService.setCurrentFile(cacheFilename, true);
                        }
                        else
                        {
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.closeCache(cacheService.currentFile);
                            cacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    cacheService.setCurrentFile(cacheFilename, false);
                }
            }
            // Merge this activity's own cache file into the shared one
            String mergeFilename = "Audio93389_cache.dat";
            // The merge is skipped once this file was merged away or found missing, or when this
            // file is already the active cache. The request is sent with MERGE_AND_DELETE set.
            if(mergeFilename.length() > 0
                && !AudioCacheService.isNotFound(cacheService, mergeFilename)
                && !mergeFilename.equals(cacheService.currentFile))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.caralarm.extra.FILENAME", mergeFilename);
                intent.putExtra("com.garvevik.caralarm.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // startCacheSync still needs a playlist; if the list hasn't arrived yet, the playlist
            // receiver starts the sync when it does.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };


    //=========================================================================
    // Private methods
    //=========================================================================

    /**
     * Syncs the list's cache flags once both this screen's list and the shared cache are in;
     * called wherever one of them arrives, whichever comes last.
     */
    private void startCacheSync()
    {
        // A new task is made on every call because an AsyncTask instance can be executed only
        // once.
        if(cacheBound && null != playlist)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio93389.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Each run flips currentTimeView between visible and invisible through labelVisible; while
     * there is no label view the flag is left as it is.
     */
    private Ticker blinkRunnable = new Ticker(new Runnable()
    {
        @Override
        public void run()
        {
            if(null != currentTimeView)
            {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Reads the player's position, shows it on the seek bar and time label, and reposts itself on
     * the seek bar every 1000 ms while the player is playing, so a pause or stop ends the loop. It
     * does nothing without both playerService and seekBar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(null != playerService)
            {
                if(null != seekBar)
                {
                    int position = playerService.getCurrentPosition();
                    // A position of -1 still goes to the seek bar, but the label shows 0:00
                    // instead of a formatted time.
                    if (-1 != position)
                    {
                        seekBar.setProgress(position);
                        if (null == currentTimeView)
                        {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (null != currentTimeView)
                        {
                            currentTimeView.setText(TimeUtils.formatTime(position));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        if (null == currentTimeView)
                        {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (null != currentTimeView)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if(playerService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text wrapped in R.string.listening_to. Example: title "Horn", artist "Ann", no
     * album, year "2001" gives "Horn (Ann, 2001)", followed by a space and the URL when
     * hasShareableUrl is true. A missing title falls back to the bare URL, and a track with
     * neither, or a null track, passes an empty message to listening_to.
     */
    private String formatTrackLabel(AudioItem track)
    {
        String message = "";
        if(null != track)
        {
            String title = track.title;
            if(null != title && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (null != artist && artist.length() > 0);
                boolean hasAlbum = (null != album && album.length() > 0);
                boolean hasYear = (null != year && year.length() > 0);
                if(hasArtist || hasAlbum || hasYear)
                {
                    // Title (artist, album, year)
                    String details = title + " (";
                    if(hasArtist)
                    {
                        details += artist;
                        if(hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if(hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        details += album;
                        if(hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }
                if(track.hasShareableUrl())
                {
                    message = (title.length() > 0 ? title + " " : title) + track.url;
                }
                else
                {
                    message = title;
                }
            }
            else
            {
                String url = track.url;
                if(null != url && url.length() > 0)
                {
                    message = track.url;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Records the request in pendingGroup and pendingItem, then sets the sound at once when
     * WRITE_EXTERNAL_STORAGE is granted, or requests it with the group as request code, first
     * showing a confirm dialog when the system says a rationale is due. onRequestPermissionsResult
     * picks the request up again by that code.
     */
    private void setAsSoundWithPermission(int group, int item)
    {
        pendingGroup = group;
        pendingItem = item;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // On OK the permission is requested with pendingGroup as the code; the negative
                // button and cancel both drop the request by setting both pending fields back to
                // -1.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request)
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio93389.this
                                        , new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }
                                        , pendingGroup
                                    );
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingGroup = -1;
                                    pendingItem = -1;
                                    break;
                            }
                        } // onClick()
                    } // OnClickListener
                    , new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingGroup = -1;
                            pendingItem = -1;
                        }
                    }// OnCancelListener
                );
                return;
            }
            else
            {
                // No explanation needed, we can request the permission right away
                ActivityCompat.requestPermissions(
                    this
                    , new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }
                    , group
                );
                // 1 for ringtone, 2 for notification, 3 for alarm
            }
        }
        else
        {
            // User granted permission
            switch(group)
            {
                // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
                // other value sets nothing but still clears the pending fields below.
                case 1:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroup = -1;
            pendingItem = -1;
        }
    }

    /**
     * Asks Audio93389_PlaylistManager to load this screen's saved JSON list, passing ms as
     * MAX_AGE_MILLISECS; callers pass 0 or one day. The result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ms)
    {
        Intent intent = new Intent("com.garvevik.caralarm.Audio93389.PlaylistManager.action.LOAD", null, this, Audio93389_PlaylistManager.class);
        intent.putExtra("com.garvevik.caralarm.PlaylistManager.extra.FILENAME", "Audio93389_playlist.json");
        intent.putExtra("com.garvevik.caralarm.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
        startService(intent);
    }

    /**
     * Last step of a details lookup: it clears the task and pending track at once, then on the
     * handler's thread removes progress dialog 3, fills the trackInfo fields and opens dialog 2.
     * Artist, album and year are always blanked here, so only title, stream status and description
     * can show.
     */
    private void showTrackInfo(AudioItem track, StreamMetadata trackInfo)
    {
        metadataTask = null;
        pendingTrackItem = null;
        if (null != handler)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    final String newLine = System.getProperty("line.separator");
                    // Metadata counts only when it is not null and not the StreamMetadata.empty()
                    // instance, compared by identity. A non-empty song title is added under the
                    // track title after a blank line; a status of 0 reads as offline and any other
                    // value as online.
                    if (null != trackInfo && trackInfo != StreamMetadata.empty())
                    {
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? track.title + newLine + newLine + trackInfo.getSongTitle() : track.title;
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } // If got track metadata
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the list when they exist and stores its name under
     * REPEAT_MODE, where loadRepeatMode reads it back; commit writes synchronously. A non-empty
     * feedback text is shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback)
    {
        if(null != playerService)
        {
            playerService.setRepeatMode(mode);
        }
        if(null != playlist)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.garvevik.caralarm.SoundBoardActivity", Context.MODE_PRIVATE);
        if(null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(null != feedback && feedback.length() >0)
        {
            if(null != feedback && feedback.length() >0)
            {
                if (null == toast)
                {
                    toast = Toast.makeText(Audio93389.this, "", Toast.LENGTH_SHORT);
                }
                if (null != toast)
                {
                    toast.setText(feedback);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share onOK, which tells them apart by its which argument (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE); onCancel covers dismissal by back press or a tap outside.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener onOK, DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
            .setPositiveButton(android.R.string.ok, onOK)
            .setNegativeButton(android.R.string.cancel, onOK)
            .setOnCancelListener(onCancel)
            .create().show();
    }

    /**
     * True for any non-null URL other than the last stream whose metadata lookup failed; a null
     * URL is never new.
     */
    private boolean isNewHtml(String url)
    {
        return (null != url && !url.equals(lastBadHtml));
    }

    /**
     * Stores the pending request and, on OK, opens the system screen for this package's
     * write-settings grant with request code 50; onActivityResult then rechecks canWriteSettings
     * and continues through setAsSoundWithPermission.
     */
    private void requestWriteSettings(int group, int item)
    {
        pendingGroup = group;
        pendingItem = item;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request)
            , new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.garvevik.caralarm"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingGroup = -1;
                            pendingItem = -1;
                            break;
                    }
                } // onClick()
            } // DialogInterface.OnClickListener
            , new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingGroup = -1;
                    pendingItem = -1;
                } // onCancel()
            } // DialogInterface.OnCancelListener
        );
    }

    // Hands the new playlist to the player service, keeping the current track selected
    private void syncServicePlaylist(Playlist newList)
    {
        // Does nothing without a bound service or a new list. When the service's list differs from
        // this screen's yet matches newList, the player's current track is located in newList,
        // first by equals and then by case-insensitive URL, so playback keeps its place; a list
        // that doesn't match is left in the service.
        if(playerService != null && newList != null)
        {
            Playlist currentList = playerService.getPlaylist();
            if(null != currentList)
            {
                Playlist.isDebugging();
                boolean same;
                // same is true when this screen's list is the very object the service holds, or
                // equal field by field; then no index search is needed.
                if(playlist == currentList)
                {
                    same = true;
                }
                else
                {
                    same = (
                        (playlist instanceof Playlist)
                        && EqualsUtil.equal(currentList.name, playlist.name)
                        && EqualsUtil.equal(currentList.id, playlist.id)
                        && EqualsUtil.equal(currentList.path, playlist.path)
                        && EqualsUtil.equal(currentList.folder, playlist.folder)
                        && EqualsUtil.equal(currentList.shuffleMode, playlist.shuffleMode)
                        && EqualsUtil.equal(currentList.source, playlist.source)
                        && EqualsUtil.equal(currentList.repeatMode, playlist.repeatMode)
                        && EqualsUtil.equal(currentList.origin, playlist.origin)
                        && EqualsUtil.equal(currentList.items, playlist.items)
                        && EqualsUtil.equal(currentList.ownerClassName, playlist.ownerClassName)
                    );
                }
                if(!same)
                {
                    // A service list that doesn't match the new one belongs to other playback, so
                    // the method returns before replacing it.
                    if(!currentList.matches(newList))
                    {
                        return;
                    }
                    // The service list's stored index is trusted only when its item is the one the
                    // player reports; otherwise the search below decides the index.
                    int index = currentList.getCurrentIndex();
                    if(RecyclerView.NO_POSITION == index || !AudioItem.isSame(currentList.getItem(index), playerService.getCurrentItem()))
                    {
                        AudioItem track = playerService.getCurrentItem();
                        index = RecyclerView.NO_POSITION;
                        if(null != track)
                        {
                            // Look for the same item first, then for the same URL
                            if(null != newList.items)
                            {
                                int size = newList.items.size();
                                for(int i = 0; i < size; ++i)
                                {
                                    if(track.equals(newList.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if(RecyclerView.NO_POSITION == index)
                            {
                                String url = track.url;
                                if(null != newList.items && null != url)
                                {
                                    int size = newList.items.size();
                                    for(int i = 0; i < size; ++i)
                                    {
                                        if(url.equalsIgnoreCase(newList.items.get(i).url))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if(newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }
                // The resume state is copied whenever the service already had a list, including
                // when it was judged the same, before the service gets newList.
                newList.resumeState = playerService.getResumeState();
            }
            playerService.setPlaylist(newList);
            playerService.playerType = 1;
        }
    }

    /**
     * Stores the text even when the view can't be found, so onSaveInstanceState still keeps it;
     * the view is found on first use and cached until onStop or playTrack clears titleView.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;
        if(null == titleView)
        {
            titleView = findViewById(R.id.track_title);
        }
        if(null != titleView)
        {
            titleView.setText(message);
        }
    }

    /**
     * Moves the list's current index, then, when the adapter has a track at that position and a
     * service is bound, hands the list to the service and starts its play action with TRACK_INDEX.
     * Without a service only the index moves.
     */
    private void playTrack(int position)
    {
        if(null != playlist)
        {
            playlist.setCurrentIndex(position);
        }
        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
        AudioItem track = null != adapter ? (AudioItem)adapter.getItem(position) : null;
        if(null != track)
        {
            if(null != playerService)
            {
                playerService.setPlaylist(playlist);
                playerService.playerType = 1;
                playerService.setAutoStart(false);
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.garvevik.caralarm.extra.TRACK_INDEX", position);
                startService(intent);
                // titleView is dropped so the next setTrackTitle looks the view up again.
                titleView = null;
                // When the connection is no longer live, the same intent is also bound, and
                // serviceStarted makes onStop release that bind.
                if(!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            } // If got service
        } // If got track for position
    }

    /**
     * Checks, in order, that external storage is mounted, a list exists, the position holds a
     * track, the track isn't live and, for ringtones, that the device has telephony; each failure
     * shows a long toast. Otherwise SetRingtoneService gets the track, the list's folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int position, int type)
    {
        boolean externalStorageAvailable = isExternalStorageMounted();
        if(externalStorageAvailable)
        {
            if(null != playlist)
            {
                AudioItem track = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if(null != track)
                {
                    if(track.type.isLive())
                    {
                        Toast.makeText(
                            this
                            , getString(R.string.unable_to_set_live_stream, soundTypeName(type))
                            , Toast.LENGTH_LONG
                        ).show();
                    }
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                            this
                            , R.string.unable_to_set_ringtone_on_wifi
                            , Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvevik.caralarm.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.garvevik.caralarm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garvevik.caralarm.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } // If got item for position
                else
                {
                    Toast.makeText(
                        this
                        , R.string.error_could_not_get_selected_item
                        , Toast.LENGTH_LONG
                    ).show();
                }
            }
            else
            {
                Toast.makeText(
                    this
                    , R.string.error_no_playlist
                    , Toast.LENGTH_LONG
                ).show();
            }
        }
        else
        {
            Toast.makeText(
                this
                , getString(R.string.unable_to_set_no_external_storage, soundTypeName(type))
                , Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three types used in this class.
     */
    private String soundTypeName(int type)
    {
        int messageId = 0;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    private static String getAnalyticsEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Publishes a list built from an expander with path, source, modes and owner but no tracks as
     * the manager's current playlist, then asks the manager to fill it from the four Audio93389
     * resource arrays and save it to the JSON file. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.garvevik.caralarm.Audio93389.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93389_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio93389/playlist_0";
        expander.source = Playlist.Source.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio93389_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.garvevik.caralarm.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93389_track_files);
        intent.putExtra("com.garvevik.caralarm.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93389_track_titles);
        intent.putExtra("com.garvevik.caralarm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93389_track_descriptions);
        intent.putExtra("com.garvevik.caralarm.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93389_track_types);
        intent.putExtra("com.garvevik.caralarm.PlaylistManager.extra.FILENAME", "Audio93389_playlist.json");
        intent.putExtra("com.garvevik.caralarm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the TrackAdapter on first use and swaps its list afterwards, restores the saved
     * scroll row, then consumes any pending auto-play. Playback starts only when the player is
     * stopped, or paused on another list, so a track already running from this list isn't
     * restarted; both requests are cleared either way once a list and service exist.
     */
    private void refreshAdapter()
    {
        // Nothing happens before onCreate has found the recycler view.
        if(null == recyclerView)
        {
            return;
        }
        if(null == recyclerView.getAdapter())
        {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
        }
        else
        {
            TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if(null != playlist && null != playerService)
        {
            if(autoPlayTrack >= 0)
            {
                boolean serviceHasPlaylist = playlist.matches(playerService.getPlaylist());
                if(playerService.isStopped() || (playerService.isPaused() && !serviceHasPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = RecyclerView.NO_POSITION;
            }
            else if(autoPlayPending)
            {
                boolean serviceHasPlaylist = playlist.matches(playerService.getPlaylist());
                if(playerService.isStopped() || (playerService.isPaused() && !serviceHasPlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference comes first; since loadRepeatMode falls back to OFF when nothing is
     * stored, the list, service and OFF fallbacks below apply only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
        if(null == currentRepeatMode)
        {
            if(null != playlist)
            {
                currentRepeatMode = playlist.repeatMode;
            }
            else if(null != playerService)
            {
                currentRepeatMode = playerService.getRepeatMode();
            }
            else
            {
                currentRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return currentRepeatMode;
    }

    /**
     * Returns SEQUENTIAL on every call; shuffle is not read from preferences, the list or the
     * service.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(null == shuffleMode)
        {
            if(null != playlist)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(null != playerService)
            {
                shuffleMode = playerService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE from the SoundBoardActivity preferences with OFF as default; a stored
     * value that isn't a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode currentRepeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.garvevik.caralarm.SoundBoardActivity", Context.MODE_PRIVATE);
        if(null != prefs)
        {
            String stringValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            currentRepeatMode = Playlist.RepeatMode.valueOf(stringValue);
        }
        return currentRepeatMode;
    }

    /**
     * Uses this activity's own preferences from getPreferences, a file separate from the
     * repeat-mode one; with nothing saved it scrolls to row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(null != prefs)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(null != layoutManager)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, so
     * restoreScrollPosition always gets a valid index to scroll to.
     */
    private void saveScrollPosition()
    {
        if(null != layoutManager)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(RecyclerView.NO_POSITION == listIndex)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(null != prefs)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(null != editor)
                {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Means the service holds a list matching this screen's, not that audio is playing; a paused
     * or stopped player on this list also counts.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (null != playerService && null != playlist && playlist.matches(playerService.getPlaylist()));
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, returns false, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs writable media: MEDIA_MOUNTED_READ_ONLY fails here, unlike the broader storage test in
     * CacheSyncTask.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Starts the refresh progress now, or once the menu item exists
    private void showRefreshAction()
    {
        if(null != refreshMenuItem)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            // The deferred flag is cleared once the spinner is attached, so onCreateOptionsMenu
            // doesn't attach it again.
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    /**
     * Also clears progressRunning, so a spinner deferred until the menu exists is cancelled along
     * with a shown one.
     */
    private void hideRefreshAction()
    {
        if(null != refreshMenuItem)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /**
     * Publishes the current list to the manager and asks it to write the list to this screen's
     * JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garvevik.caralarm.Audio93389.PlaylistManager.action.SAVE", null, this, Audio93389_PlaylistManager.class);
        intent.putExtra("com.garvevik.caralarm.PlaylistManager.extra.FILENAME", "Audio93389_playlist.json");
        Audio93389_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    //=========================================================================
    // Public methods
    //=========================================================================

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio93389_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same array onCreate scans to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    /**
     * The framework calls this only when the activity is recreated for a configuration change, so
     * the flag lets playback survive that recreation in onDestroy.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player service unless a bind is live or pending, starts and binds the cache
     * service, and registers the four local receivers; onStop undoes all of it, so the null checks
     * on receivers only skip a registration that is already in place.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        streamingMode = PodcastPreferences.getStreamingMode(this);
        if(!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            // The first bind goes to SoundboardService with PLAYER_TYPE 1; later play intents are
            // built from whatever class playerService turns out to be.
            Intent intent = new Intent("com.garvevik.caralarm.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.garvevik.caralarm.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so a download still running outlives onStop's unbind. onStop
        // always releases the bind, so every start asks for it again.
        startService(new Intent("com.garvevik.caralarm.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garvevik.caralarm.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.caralarm.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.caralarm.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.caralarm.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.caralarm.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garvevik.caralarm.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.caralarm.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvevik.caralarm.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // This receiver hears only LOADED, which starts a new cache sync.
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.caralarm.Audio93389.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves a manager-backed list unless the manager is busy saving or expanding, cancels the sync
     * task, releases both bindings, unregisters every receiver and drops cached views; hiding the
     * refresh action also clears progressRunning.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio93389_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheSyncTask != null)
        {
            // cancel(true) makes isCancelled true, which the row loop in doInBackground checks,
            // and onPostExecute then doesn't run.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for onServiceConnected is released too.
        if(serviceBound || serviceStarted)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // onStart asked for this bind, so it is released whether or not it has connected yet.
        unbindService(cacheConnection);
        cacheBound = false;
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped views are found again on next use, since setTrackTitle and the position handler
        // look them up when null.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The request code is the sound group passed to requestPermissions; a granted first result
     * applies pendingItem for that group. A denial, an empty result from an interrupted request,
     * or any other code all end with the pending request cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 3: // Alarm
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 2: // Notification sound
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 1: // Ringtone
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItem, RingtoneManager.TYPE_RINGTONE);
                } // If got permission grant result
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroup = -1;
        pendingItem = -1;
    } // onRequestPermissionsResult()

    /**
     * Code 50 comes back from the write-settings screen opened by requestWriteSettings. The grant
     * is checked again: if given, the stored request moves on to the storage-permission step,
     * otherwise it is dropped. Other codes go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingGroup != -1 && pendingItem != -1)
                {
                    setAsSoundWithPermission(pendingGroup, pendingItem);
                }
            }
            else
            {
                pendingGroup = -1;
                pendingItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After a stop, a list the manager reports as EXPANDED is expanded again. A SAVED one is
        // reloaded with a MAX_AGE_MILLISECS of one day. The return keeps both from running.
        if(playlistExpandable)
        {
            AdManager.refresh();
            // Any status other than EXPANDED or SAVED leaves the list as it is.
            PlaylistStatus status = Audio93389_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Sets up the list view, finds this screen's index, restores dialog and spinner state, reads
     * the auto-play request, then obtains the playlist: a manager-backed list is loaded
     * asynchronously, any other is built at once from resource arrays. If the manager is already
     * busy, only the expandable flag and spinner are set up, and its broadcasts deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Use a local broadcast manager for most things
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio93389_activity_title);
        // playTrack, onClick and the receivers use recyclerView without a null check, so this
        // lookup must find the view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looks this class up in activity_000_classes, whose entries are names relative to the
        // package. With package com.garvevik.caralarm, the entry "Audio93389" matches this class.
        // The index feeds ActivityTitles for share text.
        if(RecyclerView.NO_POSITION == activityIndex)
        {
            String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int foundIndex = RecyclerView.NO_POSITION;
            int count = classNamesArray.length;
            for(int i = 0; i < count; ++i)
            {
                if(activityClassName.equals(packagePrefix + classNamesArray[i]))
                {
                    foundIndex = i;
                    break;
                }
            }
            activityIndex = foundIndex;
        }
        boolean trackInfoActive = false;
        if(null != savedInstanceState)
        {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // Keys here must match those written in onSaveInstanceState, including LastBad7Html as
            // spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup interrupted by recreation is resumed: a saved pending track marks the
            // details dialog as active.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
            {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(null != statusText)
            {
                setTrackTitle(statusText);
            }
            // A spinner pending at save time is attached once the new menu is built.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // If has bundle
        Intent intent = getIntent();
        if(null != intent)
        {
            // NO_POSITION here means nothing to auto-play; otherwise onServiceConnected or
            // refreshAdapter plays it, whichever first finds both a list and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", RecyclerView.NO_POSITION);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle, Playlist.isExpandable decides now between a manager-backed
        // list and one built from resources.
        if(!Audio93389_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start reloads a playlist older than a day; a restored one reloads always
                long ageMs = ((!showingTrackInfo && !trackInfoActive) ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(ageMs);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio93389/playlist_0";
                expander.origin = Playlist.PlaylistExpander.Origin.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(
                    resources.getStringArray(R.array.Audio93389_track_files)
                    , resources.getStringArray(R.array.Audio93389_track_titles)
                    , resources.getStringArray(R.array.Audio93389_track_descriptions)
                    , resources.getStringArray(R.array.Audio93389_track_types)
                );
                expander.source = Playlist.Source.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The built list is shown at once through refreshAdapter; if the service isn't
                // bound yet, onServiceConnected hands the list over later.
                playlist = expander.build();
                refreshAdapter();
            }
        } // If playlist manager is not busy
        else
        {
            if(null == savedInstanceState)
            {
                // On a fresh start with a busy manager the expandable flag is worked out here; a
                // restored start keeps the saved one.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // An expand already in progress keeps the spinner running until its broadcast arrives.
            if(Audio93389_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(null != display)
        {
            // onPause compares the rotation stored here with the current one.
            rotation = display.getRotation();
        }
    }

    /**
     * Writes the dialog, spinner, list-mode and status state that onCreate reads back. The scroll
     * offset is written only while the details dialog is open; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(null != view)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the soundboard menu, keeps or removes the share and refresh items, and attaches a
     * deferred spinner; needRefreshAction decides whether refreshMenuItem exists for
     * showRefreshAction and hideRefreshAction to use.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(shareOnBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(null != item)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(null != item)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressRunning)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry for the current mode each time the menu is prepared: OFF,
     * ONE_TRACK and ALL_TRACKS map to off, single and all, and any other mode leaves off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if(null != repeatMode)
        {
            SubMenu subMenu = repeatMode.getSubMenu();
            if(null != subMenu)
            {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch(currentRepeatMode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem activeItem = subMenu.findItem(menuId);
                if(null != activeItem)
                {
                    activeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play hands the list to the service and starts at the list's current index, or 0 without a
     * list. Pause and stop need only a bound service. Prev and next go to the service when it
     * holds this list; otherwise they move this list's index and redraw, so the next play starts
     * there. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if(null != view)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                if(null != playerService)
                {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.garvevik.caralarm.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvevik.caralarm.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(null != playerService)
                {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(null != playerService)
                {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(playerService.getPrevAction(), null, this, playerService.getClass()));
                }
                else if(null != playlist)
                {
                    // Moving the local index lets a later play start from the chosen row without
                    // involving the service.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                }
                else if(null != playlist)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                switch(getRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Entries carry the action as group id and the track's list position as item id. Groups 1 to 3
     * set a sound after the write-settings and storage steps, 4 shares, 11 to 13 download, queue
     * or cancel caching, 14 to 18 control playback, 19 deletes the cached file and 6 opens the
     * details dialog. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // An item id of NO_POSITION can't name a row, so it goes straight to super.
        if(position != RecyclerView.NO_POSITION)
        {
            boolean success = true;
            switch(item.getGroupId())
            {
                case 1: // Ringtone
                    if(ringtoneEnabled)
                    {
                        // Write-settings access comes first; without it the system screen opens,
                        // and the storage step follows from onActivityResult.
                        if(canWriteSettings())
                        {
                            setAsSoundWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setAsSoundWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setAsSoundWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4: // Share
                    if(shareEnabled)
                    {
                        Intent intent = null;
                        if(null != playlist)
                        {
                            AudioItem track = playlist.getItem(position);
                            if(null != track)
                            {
                                String message = formatTrackLabel(track);
                                if(message.length() == 0)
                                {
                                    String heading = ActivityTitles.getTitle(this, activityIndex);
                                    message = getString(R.string.listening_to, heading);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(
                                    this
                                    , R.string.error_could_not_get_selected_item
                                    , Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                this
                                , R.string.error_no_playlist
                                , Toast.LENGTH_LONG
                            ).show();
                        }
                        if(intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Builds a PendingIntent that starts AudioService playing this position, carrying
                // the list id, the manager's prefs name and a PendingIntent for reloading the
                // saved JSON list, and hands it to the download as its autoplay action.
                case 11: // Cache track and play it when downloaded
                {
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        // Do not cache streaming items
                        if(track != null && track.isRemote() && !track.type.isLive())
                        {
                            // Fresh request codes keep this PendingIntent apart from earlier ones,
                            // since intents differing only in extras count as equal and, with
                            // flags 0, the existing PendingIntent would be reused.
                            int requestCode = RequestCodes.next();
                            String title = track.title;
                            Intent playIntent = new Intent("com.garvevik.caralarm.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.garvevik.caralarm.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.garvevik.caralarm.extra.PLAYER_TYPE", 1);
                            if(null != playlist)
                            {
                                playIntent.putExtra("com.garvevik.caralarm.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.garvevik.caralarm.extra.PLAYLIST_MANAGER_PREFIX", Audio93389_PlaylistManager.getPrefsName());
                            if(null != title && !title.isEmpty())
                            {
                                playIntent.putExtra("com.garvevik.caralarm.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio93389_PlaylistManager.createLoadIntent(this, "Audio93389_playlist.json");
                            playIntent.putExtra("com.garvevik.caralarm.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(null != autoplayIntent)
                            {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                                // starts the download.
                                if(null != cacheService)
                                {
                                    cacheService.download(track.url, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.garvevik.caralarm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.garvevik.caralarm.extra.FROM_URI", track.url);
                                    cacheIntent.putExtra("com.garvevik.caralarm.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.garvevik.caralarm.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(
                                    this
                                    , R.string.error_unable_to_start_audio_service
                                    , Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                }
                break;

                case 12: // Cache without playing
                {
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if(track != null && track.isRemote() && !track.type.isLive())
                        {
                            if(cacheService != null)
                            {
                                cacheService.enqueueDownload(track.url);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.garvevik.caralarm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garvevik.caralarm.extra.FROM_URI", track.url);
                                cacheIntent.putExtra("com.garvevik.caralarm.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

                case 13: // Stop ongoing download
                {
                    if(playlist != null && cacheService != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if(track != null)
                        {
                            String url = track.url;
                            if(null != cacheService.cacheMap && null != url && url.length() > 0)
                            {
                                CacheItem.State state = cacheService.cacheMap.getState(url);
                                // Only QUEUED or DOWNLOADING entries are cancelled; FileDownloader
                                // receives the URL, the current time and the cache file in use.
                                if(state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
                                {
                                    Intent cancelIntent = new Intent("com.garvevik.caralarm.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.garvevik.caralarm.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.garvevik.caralarm.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.garvevik.caralarm.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        } // If got playlist item
                    }
                } // Case 13
                break;

                // Both play entries start playback the same way.
                case 14: // Play
                case 15: // Play on primary player
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                {
                    // Pause and stop act only on the current row of a list the service holds;
                    // otherwise nothing happens, though the item still counts as handled.
                    if(null != playerService && null != playlist
                        && playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        playerService.playerType = 1;
                        playerService.setAutoStart(false);
                        Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 17: // Stop
                {
                    if(null != playerService && null != playlist
                        && playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        playerService.playerType = 1;
                        playerService.setAutoStart(false);
                        Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 18: // Reset (START OVER)
                {
                    // On the current row of the service's list the player is rewound and saved
                    // progress zeroed; on any other row only progress is zeroed, which needs the
                    // cache service. Rows are redrawn only after a change.
                    if(null != playerService && null != playlist)
                    {
                        boolean changed = false;
                        if(playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            playerService.playerType = 1;
                            playerService.setAutoStart(false);
                            playerService.rewind();
                            if(null != cacheService)
                            {
                                cacheService.setProgress(playlist.getItemUrl(position), 0);
                            }
                            changed = true;
                        }
                        else if(null != cacheService)
                        {
                            cacheService.setProgress(playlist.getItemUrl(position), 0);
                            changed = true;
                        }
                        if(changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(null != adapter)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19: // Remove from cache
                {
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if(track != null)
                        {
                            // Deletion goes through the bound cache service or, without one, a
                            // DELETE intent to AudioCacheService.
                            if(cacheService != null)
                            {
                                cacheService.deleteCachedFile(track.url);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.garvevik.caralarm.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garvevik.caralarm.extra.FROM_URI", track.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

                case 6: // Show details
                {
                    AudioItem track = null != playlist ? playlist.getItem(position) : null;
                    if(null != track)
                    {
                        pendingTrackItem = track;
                        // Opens progress dialog 3, whose onPrepareDialog starts the metadata
                        // lookup for pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;

                default:
                    success = false;
                    break;
            } // Switch on menu group ID
            if(success)
            {
                return true;
            }
        } // If got position
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onPlayTrack(int position)
    {
        // Negative positions, such as NO_POSITION from a row not in the adapter, are ignored.
        if(position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onShowDetailPopup(ContextMenu contextMenu, int position)
    {
        // Builds the long-press menu with group ids 1 to 4 and the row position as item id, the
        // pair onContextItemSelected decodes; the ringtone entry is left out on devices without
        // telephony, and an invalid position adds nothing.
        if(null != playlist && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if(null != track)
            {
                contextMenu.setHeaderTitle(track.title);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony())
            {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled)
            {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        } // If got position
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout onCreate used.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Stops playback unless the instance is being retained across a configuration change,
        // cancels a running metadata lookup, and drops the service reference before the superclass
        // tears down.
        if(null != playerService && !retainingInstance && playerService.isPlaying())
        {
            startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        }
        if(null != metadataTask)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving by the user's own action, such as pressing Home, stops playback, with the same
        // retained-instance exception as onDestroy.
        if(null != playerService && !retainingInstance && playerService.isPlaying())
        {
            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
            startService(intent);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(null != playerService && playerService.isPlaying())
        {
            // Keep playing across a rotation, stop otherwise
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Example: created at ROTATION_0 and paused while still at ROTATION_0 stops playback;
            // paused after turning to ROTATION_90 keeps it going.
            if(null != display && display.getRotation() == rotation)
            {
                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        }
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Returns true for handled items and otherwise defers to super; repeat-mode items count as
     * handled only when a list exists, and both shuffle items always fall through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = true;
        switch(id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll row is saved first because the expanded list reaches refreshAdapter,
                // which scrolls back to the saved row.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                if(null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if(null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                break;

            case R.id.stop:
                if(null != playerService)
                {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
            {
                String message = "";
                // With an active player, the text is its now-playing text, unless that is the
                // no_track placeholder, plus the stream URL when shareable; otherwise the list's
                // current track goes through formatTrackLabel. An empty result falls back to this
                // screen's title.
                boolean playingShare = (null != playerService && playerService.isActive());
                if(playingShare)
                {
                    String nowPlaying = playerService.getNowPlayingText();
                    if(null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem stream = playerService.getCurrentItem();
                    if(null != stream && stream.hasShareableUrl())
                    {
                        if(message.length() > 0)
                        {
                            message = message + " ";
                        }
                        message = message + stream.url;
                    }
                }
                else
                {
                    if(null != playlist && playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
                    {
                        AudioItem current = playlist.getCurrentItem();
                        message = formatTrackLabel(current);
                    }
                }
                if(message.length() == 0)
                {
                    String heading = ActivityTitles.getTitle(this, activityIndex);
                    message = getString(R.string.listening_to, heading);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;


            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 shows track info in the inflated audio_track_info layout, and closing it with OK or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate spinner whose cancel stops the
     * metadata task and removes the dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
            }
            break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if(metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    }// DialogInterface.OnCancelListener
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For dialog 2, fills the title, or the no-title text, and shows each optional section
        // with its heading and divider only when its text is non-empty. For dialog 3, starts a
        // lookup for pendingTrackItem: a ShoutcastMetadataTask for live streams, an
        // AssetMetadataTask for bundled files, a RemoteMetadataTask otherwise; each ends in
        // showTrackInfo.
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case 2:
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null)
                    {
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if(null != scrollView)
                            {
                                // Scrolling is posted so it runs after layout, when the ScrollView
                                // knows its content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
            {
                final AudioItem track = pendingTrackItem;
                if(track != null)
                {
                    // A live stream whose URL failed before skips the query and shows the dialog
                    // with empty metadata at once; a new failure stores its URL in lastBadHtml for
                    // next time.
                    if(track.type.isLive())
                    {
                        // Query stream metadata unless this URL failed before
                        if(isNewHtml(track.url))
                        {
                            pendingTrackItem = track;
                            MetadataTask.Listener streamListener = new MetadataTask.Listener()
                            {
                                @Override
                                public void onItemStored(StreamMetadata trackInfo)
                                {
                                    showTrackInfo(track, trackInfo);
                                }

                                @Override
                                public void onError(String url)
                                {
                                    lastBadHtml = url;
                                    showTrackInfo(track, StreamMetadata.empty());
                                }

                                @Override
                                public void onProgress(int progress)
                                {
                                }
                            };
                            ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(streamListener);
                            metadataTask = streamTask;
                            streamTask.execute(track.url);
                            break;
                        }
                        showTrackInfo(track, StreamMetadata.empty());
                        break;
                    }
                    pendingTrackItem = track;
                    MetadataTask.Listener fileListener = new MetadataTask.Listener()
                    {
                        @Override
                        public void onItemStored(StreamMetadata trackInfo)
                        {
                            showTrackInfo(track, trackInfo);
                        }

                        @Override
                        public void onError(String url)
                        {
                            showTrackInfo(track, StreamMetadata.empty());
                        }

                        @Override
                        public void onProgress(int progress)
                        {
                        }
                    };
                    // Asset paths are resolved under the list's folder when it is non-empty:
                    // folder "sounds" and url "horn.mp3" open "sounds/horn.mp3".
                    if(track.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                        metadataTask = assetTask;
                        try
                        {
                            String trackPath = track.url;
                            String prefix = playlist.folder;
                            String assetPath = (prefix != null && !"".equals(prefix)) ? prefix + "/" + trackPath : trackPath;
                            // openFd throws IOException for a missing or compressed asset; the
                            // catch clears the lookup and still shows the dialog, with null
                            // metadata.
                            assetTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if(null != handler)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(track, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Tracks that are neither live nor assets are read from their URL.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(fileListener);
                    metadataTask = remoteTask;
                    remoteTask.execute(track.url);
                }
                else if(null != handler)
                {
                    // Close the progress dialog
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int textColor)
    {
        if(paletteColor != -1) this.toolbarColor = paletteColor;
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as the layout; it holds the recycler, title, time and ad views
        // looked up elsewhere in this class.
        setContentView(R.layout.audio_main);
    }

}
