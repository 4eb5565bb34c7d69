/*
 * Unit checks of the playlist and track model: playlist matching and index bounds, how next and
 * previous move under each repeat and advance mode, how track types are read and compared, and
 * that a track comes back equal from a Parcel.
 */
package com.garvevik.caralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of Playlist and AudioItem that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest
{
    /**
     * Builds a list with the given id and repeat mode from bare URLs, passing null for the other
     * track arguments.
     */
    private static Playlist list(String id, Playlist.RepeatMode repeat, String... urls)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, 0);
        expander.repeatMode = repeat;
        return expander.addTracks(urls, null, null, null).build();
    }

    @Test
    public void listsMatchByIdAndIndexesStayInRange()
    {
        Playlist playlist = list("a", Playlist.RepeatMode.OFF, "x.wav", "y.wav");
        // Matching looks at the id only: a different repeat mode and different tracks still match.
        assertTrue(playlist.matches(list("a", Playlist.RepeatMode.ALL_TRACKS, "z.wav")));
        assertFalse(playlist.matches(list("b", Playlist.RepeatMode.OFF, "x.wav", "y.wav")));
        assertFalse(playlist.matches(null));
        // The folder comes out equal to the id.
        assertEquals("a", playlist.folder);
        // An index past the end gives null instead of throwing; with no index set there is no
        // current item either.
        assertNull(playlist.getItem(2));
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isCurrentIndex(Playlist.NO_POSITION));
        playlist.setCurrentIndex(1);
        assertEquals("y.wav", playlist.getCurrentItem().url);
        assertTrue(playlist.isCurrentIndex(1));
    }

    @Test
    public void nextFollowsTheRepeatModeAndPreviousWraps()
    {
        Playlist off = list("a", Playlist.RepeatMode.OFF, "x", "y");
        off.setCurrentIndex(1);
        // With repeat off, an automatic advance from the last track returns NO_POSITION and leaves
        // the index at 1, while a manual advance wraps to 0.
        assertEquals(Playlist.NO_POSITION, off.next(Playlist.AdvanceMode.AUTO));
        assertEquals(1, off.getCurrentIndex());
        assertEquals(0, off.next(Playlist.AdvanceMode.MANUAL));
        Playlist all = list("a", Playlist.RepeatMode.ALL_TRACKS, "x", "y");
        all.setCurrentIndex(1);
        assertEquals(0, all.next(Playlist.AdvanceMode.AUTO));
        Playlist one = list("a", Playlist.RepeatMode.ONE_TRACK, "x", "y");
        one.setCurrentIndex(0);
        // ONE_TRACK holds the index on an automatic advance only; a manual one moves on to 1.
        assertEquals(0, one.next(Playlist.AdvanceMode.AUTO));
        assertEquals(1, one.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, one.previous());
        // From index 0, previous wraps to the last index, 1.
        assertEquals(1, one.previous());
        // An empty list has nowhere to go, whatever the repeat mode.
        assertEquals(Playlist.NO_POSITION, list("e", Playlist.RepeatMode.ALL_TRACKS).next(Playlist.AdvanceMode.AUTO));
    }

    @Test
    public void urlKindsAndSameness()
    {
        // fromString reads type names regardless of case.
        AudioItem asset = new AudioItem("siren.wav", "Siren", "", AudioItem.Type.fromString("asset"));
        AudioItem remote = new AudioItem("HTTP://host/a.mp3/", "A", "", AudioItem.Type.fromString("remote"));
        AudioItem live = new AudioItem("https://host:8000/", "Radio", "", AudioItem.Type.fromString("LIVE"));
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.hasShareableUrl());
        assertTrue(remote.isRemote() && remote.hasShareableUrl() && !remote.type.isLive());
        // A live track also counts as remote.
        assertTrue(live.isRemote() && live.type.isLive());
        // isSame ignores the case of scheme and host, leading whitespace and a trailing slash;
        // equals is stricter and rejects the same pair.
        assertTrue(AudioItem.isSame(remote, new AudioItem(" http://HOST/a.mp3", "B", "", AudioItem.Type.REMOTE)));
        assertFalse(AudioItem.isSame(remote, live));
        assertFalse(AudioItem.isSame(remote, null));
        assertFalse(remote.equals(new AudioItem(" http://HOST/a.mp3", "B", "", AudioItem.Type.REMOTE)));
    }

    @Test
    public void itemSurvivesAParcel()
    {
        AudioItem item = new AudioItem("http://host/a.mp3", "A", "About A", AudioItem.Type.REMOTE);
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds so reading starts where writing began.
        parcel.setDataPosition(0);
        // Equality covers artist and year, which were set after construction.
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
