package com.garvevik.caralarm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays the tracks of a playlist with MediaPlayer. Bound for its state and started with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it broadcasts its state, track and errors.
 */
public class AudioService extends Service
    implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * Running instances; touched on the main thread only.
     */
    private static final Set<AudioService> running = new HashSet<AudioService>();

    public int playerType;
    MediaPlayer player;
    private Playlist playlist;
    private State state = State.STOPPED;
    /**
     * The track loaded into the player; null while stopped.
     */
    private AudioItem track;
    private boolean streaming;
    private boolean autoStart;
    /**
     * Id of the list a PLAY asked for before the service held it, and the track to play once
     * onPlaylistLoaded hands it over.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Called by the playlist manager's worker thread with a list read from its file.
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                for(AudioService service : running)
                {
                    service.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * Called by the playlist manager with the expanded list. The held list stays until the screen
     * sets the expanded one, keeping the row being played.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    /**
     * Plays the pending track of a loaded list; a matching loaded list replaces the held one,
     * keeping the track being played current.
     */
    private void takePlaylist(Playlist list)
    {
        if(null != list.id && list.id.equals(pendingPlaylistId))
        {
            pendingPlaylistId = null;
            playlist = list;
            play(pendingIndex);
        }
        else if(list != playlist && list.matches(playlist))
        {
            // The list's own current index stands when it already names the track being played.
            boolean current = AudioItem.isSame(track, list.getItem(list.getCurrentIndex()));
            for(int i = 0; !current && null != track && i < list.size(); ++i)
            {
                if(AudioItem.isSame(track, list.getItem(i)))
                {
                    list.setCurrentIndex(i);
                    break;
                }
            }
            playlist = list;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        running.add(this);
    }

    @Override
    public void onDestroy()
    {
        running.remove(this);
        if(null != player)
        {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(null != intent)
        {
            String action = intent.getAction();
            playerType = intent.getIntExtra("com.garvevik.caralarm.extra.PLAYER_TYPE", playerType);
            if(getPlayAction().equals(action))
            {
                onPlay(intent);
            }
            else if(getPauseAction().equals(action))
            {
                if(state == State.PLAYING)
                {
                    player.pause();
                    setState(State.PAUSED);
                }
            }
            else if(getStopAction().equals(action))
            {
                stop();
            }
            else if(null != playlist && getPrevAction().equals(action))
            {
                move(playlist.previous());
            }
            else if(null != playlist && getNextAction().equals(action))
            {
                move(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a list the service does not hold sends its load intent and waits for the list.
     */
    private void onPlay(Intent intent)
    {
        int index = intent.getIntExtra("com.garvevik.caralarm.extra.TRACK_INDEX", Playlist.NO_POSITION);
        String id = intent.getStringExtra("com.garvevik.caralarm.extra.PLAYLIST_ID");
        if(null != id && (null == playlist || !id.equals(playlist.id)))
        {
            pendingPlaylistId = id;
            pendingIndex = index;
            PendingIntent load = intent.getParcelableExtra("com.garvevik.caralarm.extra.PLAYLIST_LOAD_INTENT");
            try
            {
                if(null != load)
                {
                    load.send();
                }
            }
            catch(PendingIntent.CanceledException e)
            {
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index (an invalid index means the current track, else the first). The
     * track already loaded resumes when paused and goes on when playing.
     */
    private void play(int index)
    {
        if(null == playlist || 0 == playlist.size())
        {
            return;
        }
        if(!playlist.isValidIndex(index))
        {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if(AudioItem.isSame(track, playlist.getItem(index)))
        {
            if(state == State.PAUSED)
            {
                player.start();
                setState(State.PLAYING);
            }
            return;
        }
        load(index);
    }

    /**
     * Prepares the track at index from its asset, the cached file of a remote track, or its URL.
     */
    private void load(int index)
    {
        playlist.setCurrentIndex(index);
        track = playlist.getItem(index);
        streaming = false;
        if(null == player)
        {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        else
        {
            player.reset();
        }
        try
        {
            if(track.isAsset())
            {
                AssetFileDescriptor fd = getAssets().openFd(track.getAssetPath(playlist.folder));
                try
                {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally
                {
                    fd.close();
                }
            }
            else
            {
                String cachedPath = track.type.isLive() ? null : AudioCacheService.getCachedFilePath(track.url);
                streaming = null == cachedPath;
                player.setDataSource(streaming ? track.url : cachedPath);
            }
            player.prepareAsync();
        }
        catch(IOException | IllegalArgumentException e)
        {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        send(new Intent("com.garvevik.caralarm.broadcast.TRACK_CHANGED"));
        send(new Intent("com.garvevik.caralarm.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        setState(State.PREPARING);
    }

    /**
     * Prev/next play the new track while a track is loaded, else only select it.
     */
    private void move(int index)
    {
        if(isActive())
        {
            load(index);
        }
        else
        {
            send(new Intent("com.garvevik.caralarm.broadcast.TRACK_CHANGED"));
            setState(state);
        }
    }

    private void stop()
    {
        if(null != player)
        {
            player.release();
            player = null;
        }
        track = null;
        streaming = false;
        setState(State.STOPPED);
        send(new Intent("com.garvevik.caralarm.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        stopSelf();
    }

    private void setState(State newState)
    {
        state = newState;
        Intent intent = new Intent("com.garvevik.caralarm.broadcast.STATE_CHANGED");
        intent.putExtra("com.garvevik.caralarm.extra.STATE", state.name());
        intent.putExtra("com.garvevik.caralarm.extra.PLAYER_TYPE", playerType);
        send(intent);
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(State.PLAYING);
    }

    /**
     * Moves on by the repeat mode: the same track, the next one (wrapping for ALL_TRACKS), or a
     * stop past the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        int index = playlist.next(Playlist.AdvanceMode.AUTO);
        if(Playlist.NO_POSITION == index)
        {
            stop();
        }
        else
        {
            load(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Intent intent = new Intent("com.garvevik.caralarm.broadcast.ERROR");
        intent.putExtra("com.garvevik.caralarm.extra.ERROR_MESSAGE", getString(R.string.error_playing, track.title));
        send(intent);
        stop();
        return true;
    }

    /**
     * Prefix of this class's actions; the action strings are this plus PLAY, PAUSE, STOP,
     * PREVIOUS and NEXT.
     */
    protected String getActionPrefix()
    {
        return "com.garvevik.caralarm.audio.action.";
    }

    public String getPlayAction()
    {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction()
    {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction()
    {
        return getActionPrefix() + "STOP";
    }

    public String getPrevAction()
    {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction()
    {
        return getActionPrefix() + "NEXT";
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Hands the service a list; the track being played goes on. With auto-start set, a stopped
     * service plays the list's current track.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if(autoStart && isStopped())
        {
            play(Playlist.NO_POSITION);
        }
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem()
    {
        return track;
    }

    /**
     * True while the track is prepared or playing.
     */
    public boolean isPlaying()
    {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused()
    {
        return state == State.PAUSED;
    }

    public boolean isStopped()
    {
        return state == State.STOPPED;
    }

    /**
     * True while the track comes from a network address (a live stream or an uncached remote file).
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    public boolean isActive()
    {
        return state != State.STOPPED;
    }

    /**
     * Milliseconds into the track; -1 without a track.
     */
    public int getCurrentPosition()
    {
        if(null == track)
        {
            return -1;
        }
        return (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : 0;
    }

    public String getNowPlayingText()
    {
        return null != track ? track.title : getString(R.string.no_track);
    }

    /**
     * Position to resume from, in milliseconds: the player's while a track is loaded, else the list's.
     */
    public int getResumeState()
    {
        if(null != track)
        {
            return getCurrentPosition();
        }
        return null != playlist ? playlist.resumeState : 0;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The mode is kept by the playlist, whose next() applies it when a track completes.
     */
    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if(null != playlist)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return null != playlist ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Starts the loaded track over.
     */
    public void rewind()
    {
        if(state == State.PLAYING || state == State.PAUSED)
        {
            player.seekTo(0);
        }
    }
}
