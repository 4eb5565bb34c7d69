package com.garvevik.caralarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON (issue 5 makes it real).
 */
public class AudioService extends Service
{
    public int playerType;

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<AudioService>(this); }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setAutoStart(boolean autoStart) { }
    public String getPlayAction() { return "com.garvevik.caralarm.audio.action.PLAY"; }
    public String getPauseAction() { return "com.garvevik.caralarm.audio.action.PAUSE"; }
    public String getStopAction() { return "com.garvevik.caralarm.audio.action.STOP"; }
    public String getPrevAction() { return "com.garvevik.caralarm.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.garvevik.caralarm.audio.action.NEXT"; }
    public AudioItem getCurrentItem() { return null; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean isActive() { return false; }
    public int getCurrentPosition() { return -1; }
    public String getNowPlayingText() { return ""; }
    public int getResumeState() { return 0; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public void rewind() { }
}
