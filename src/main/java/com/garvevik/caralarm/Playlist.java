/*
 * Holds an ordered track list with a current index, and moves that index with next and previous
 * according to the repeat mode and whether the move is manual or automatic. PlaylistExpander
 * builds a list from parallel string arrays of track data and can be cancelled part way.
 * PlaylistFile writes a list to app-private storage as JSON with a save time and reads it back
 * into a new Playlist, which the Playlist(PlaylistFile, Context) constructor then copies field by
 * field. The state fields of both helpers are volatile so that a cancel set on another thread
 * stops their loops.
 */
package com.garvevik.caralarm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes that advance it.
 */
public class Playlist
{
    /**
     * Read only by next, and only for AUTO moves: ONE_TRACK repeats the current track, and
     * ALL_TRACKS wraps from the last track to the first.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Source { MANUAL }

    /**
     * MANUAL is a user's next; AUTO is the move after a track completes, which honours the repeat mode.
     */
    public enum AdvanceMode { MANUAL, AUTO }

    /**
     * Marks that no track is current, and is what next and previous return when they cannot move.
     */
    public static final int NO_POSITION = -1;

    public String id;
    public String name;
    public String path;
    public String folder;
    public int type;
    public String title;
    public String description;
    public String category;
    public int options;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Source source = Source.MANUAL;
    public PlaylistExpander.Origin origin = PlaylistExpander.Origin.UNKNOWN;
    public String ownerClassName;
    /**
     * The same list that callers read and change through this public field; getItem and size read
     * it directly.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Playback position, in milliseconds, to resume the current track from.
     */
    public int resumeState;
    /**
     * Starts at NO_POSITION, so the first next() lands on 0, because -1 + 1 is 0.
     */
    private int currentIndex = NO_POSITION;

    public Playlist()
    {
    }

    /**
     * A list read back from its file.
     */
    public Playlist(PlaylistFile file, Context context)
    {
        // The fields are taken from the playlist that load stored in the file object, so load must
        // have completed first.
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        path = loaded.path;
        folder = loaded.folder;
        type = loaded.type;
        title = loaded.title;
        description = loaded.description;
        category = loaded.category;
        options = loaded.options;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        source = loaded.source;
        origin = loaded.origin;
        ownerClassName = loaded.ownerClassName;
        // The item list is shared with the loaded playlist, not copied, so adding or removing
        // tracks in either one shows in both.
        items = loaded.items;
        resumeState = loaded.resumeState;
        currentIndex = loaded.currentIndex;
    }

    public static boolean isDebugging()
    {
        return false;
    }

    /**
     * A list holding a remote file or a live stream is expandable: it is kept in a file for a day
     * and can be refreshed. Decided from the screen's track types.
     */
    public static boolean isExpandable(Context context)
    {
        // Returns true at the first type that parses to anything other than ASSET. An array made
        // only of asset types, or an empty array, gives false.
        for(String type : context.getResources().getStringArray(R.array.Audio93389_track_types))
        {
            if(AudioItem.Type.fromString(type) != AudioItem.Type.ASSET)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Two lists match when they have the same id, whatever their items.
     */
    public boolean matches(Playlist other)
    {
        // A list without an id matches nothing, not even itself.
        return null != other && null != id && id.equals(other.id);
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        // Out-of-range indexes, NO_POSITION included, return null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index)
    {
        AudioItem item = getItem(index);
        // Null both for an invalid index and for a valid item whose url is null.
        return null != item ? item.url : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // The value is not range-checked; getCurrentItem returns null for an index outside the
        // list.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        // NO_POSITION never counts as current, even while currentIndex holds it.
        return index != NO_POSITION && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track and returns its index. After a completion (AUTO) ONE_TRACK stays on
     * the track, and past the end only ALL_TRACKS wraps: otherwise NO_POSITION is returned and the
     * index stays. A MANUAL move always wraps.
     */
    public int next(AdvanceMode mode)
    {
        if(items.isEmpty())
        {
            return NO_POSITION;
        }
        // ONE_TRACK repeats only while the index is valid. From NO_POSITION it falls through and
        // starts at track 0.
        if(mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return currentIndex;
        }
        int index = currentIndex + 1;
        if(index >= items.size())
        {
            // With 3 tracks, current index 2 and repeat OFF, an AUTO move gives index 3, so
            // NO_POSITION is returned and the index stays 2. Under ALL_TRACKS, or on a MANUAL
            // move, the result is 0.
            if(mode == AdvanceMode.AUTO && repeatMode != RepeatMode.ALL_TRACKS)
            {
                return NO_POSITION;
            }
            index = 0;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous track, wrapping from the first to the last, and returns its index.
     */
    public int previous()
    {
        if(items.isEmpty())
        {
            return NO_POSITION;
        }
        // First, NO_POSITION and indexes past the end all go to the last track. With 3 tracks, 0
        // becomes 2, -1 becomes 2 and 2 becomes 1. An index equal to the size also becomes 2.
        currentIndex = (currentIndex <= 0 || currentIndex > items.size()) ? items.size() - 1 : currentIndex - 1;
        return currentIndex;
    }

    /**
     * A playlist kept as JSON under the app's files, with the time it was saved.
     */
    public static class PlaylistFile
    {
        public enum PlaylistFileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written from another thread is seen by the read loops that poll
         * isCancelled.
         */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /**
         * Milliseconds since the epoch, set by save and read back by load.
         */
        public long timestamp;
        /**
         * Package-private; filled by load and read by the Playlist constructor.
         */
        Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it cannot be
         * read or parsed. A cancel while reading leaves the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = PlaylistFileState.READING;
            try
            {
                // Throws FileNotFoundException, an IOException, when there is no such file in the
                // app's private files; the handler below sets FAILED.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    // Stops at end of file or as soon as a cancel is seen. The whole file is
                    // buffered in memory before parsing.
                    for(int count; !isCancelled() && (count = in.read(buffer)) > 0; )
                    {
                        bytes.write(buffer, 0, count);
                    }
                }
                finally
                {
                    in.close();
                }
                // Returns without parsing or touching playlist, leaving the state CANCELLED.
                if(isCancelled())
                {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp, enum name or items array throws JSONException and fails the
                // whole load.
                timestamp = json.getLong("timestamp");
                Playlist list = new Playlist();
                // Keys that save left out because their value was null read back as null through
                // the fallback.
                list.id = json.optString("id", null);
                list.name = json.optString("name", null);
                list.path = json.optString("path", null);
                list.folder = json.optString("folder", null);
                list.type = json.optInt("type");
                list.title = json.optString("title", null);
                list.description = json.optString("description", null);
                list.category = json.optString("category", null);
                list.options = json.optInt("options");
                // An unknown enum name throws IllegalArgumentException, which is caught below and
                // reported as a bad file.
                list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                list.source = Source.valueOf(json.getString("source"));
                list.origin = PlaylistExpander.Origin.valueOf(json.getString("origin"));
                list.ownerClassName = json.optString("ownerClassName", null);
                list.resumeState = json.optInt("resumeState");
                // Files without an index restart with no current track.
                list.currentIndex = json.optInt("currentIndex", NO_POSITION);
                JSONArray array = json.getJSONArray("items");
                // A cancel stops parsing items part way.
                for(int i = 0; i < array.length() && !isCancelled(); ++i)
                {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    list.items.add(item);
                }
                // The list is stored even after a cancel during the item loop; only the state
                // shows that it may be incomplete.
                playlist = list;
                if(!isCancelled())
                {
                    state = PlaylistFileState.DONE;
                }
            }
            catch(JSONException | IllegalArgumentException e)
            {
                // Parse errors are wrapped, so callers need to handle only IOException.
                state = PlaylistFileState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch(IOException e)
            {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = PlaylistFileState.WRITING;
            try
            {
                // The save time is taken before writing, so it is set even when the write then
                // fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // org.json's put with a null value stores nothing under the key, so null fields
                // are left out of the file and read back as null by load.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("path", playlist.path);
                json.put("folder", playlist.folder);
                json.put("type", playlist.type);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("options", playlist.options);
                // Enums are stored by name, so renaming a constant makes older files fail to load.
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("source", playlist.source.name());
                json.put("origin", playlist.origin.name());
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("resumeState", playlist.resumeState);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for(AudioItem item : playlist.items)
                {
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any previous file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                // DONE is set only after the stream is closed without error.
                state = PlaylistFileState.DONE;
            }
            catch(JSONException e)
            {
                state = PlaylistFileState.FAILED;
                throw new IOException("Cannot write playlist file " + filename, e);
            }
            catch(IOException e)
            {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays: file names or addresses, titles, descriptions
     * and track types. The path doubles as the id and as the asset folder of the tracks.
     */
    public static class PlaylistExpander
    {
        public enum Origin { UNKNOWN, RESOURCES }

        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so cancel from another thread stops addTracks between items.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String path;
        public Source source = Source.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public Origin origin = Origin.UNKNOWN;
        public String ownerClassName;
        public String title;
        public String description;
        public String category;
        public int options;
        private int type;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The context is not used here. Path and type stay unset, null and 0, until the fields are
         * assigned.
         */
        public PlaylistExpander(Context context)
        {
        }

        /**
         * An expander for the list with this id, which is also its path.
         */
        public PlaylistExpander(String id, int type)
        {
            // The id is kept only as path; build copies it into id, path and folder.
            this.path = id;
            this.type = type;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Earlier tracks are dropped before the new arrays are appended.
            items.clear();
            addTracks(files, titles, descriptions, trackTypes);
        }

        /**
         * Appends one track per file; a missing title, description or type reads as empty.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Only a PENDING expander moves to RUNNING, so a cancelled one stays cancelled.
            if(state == ExpanderState.PENDING)
            {
                state = ExpanderState.RUNNING;
            }
            // files decides the count. A cancel stops appending at once and keeps the tracks
            // already added.
            for(int i = 0; i < files.length && !isCancelled(); ++i)
            {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromString(at(trackTypes, i))));
            }
            return this;
        }

        private static String at(String[] values, int index)
        {
            // A null or shorter array reads as "". With 3 files and 2 titles, the third track's
            // title is "".
            return (null != values && index < values.length) ? values[index] : "";
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            // The expander's path becomes the list's id, path and folder alike.
            playlist.id = path;
            playlist.path = path;
            playlist.folder = path;
            playlist.type = type;
            playlist.title = title;
            // The title doubles as the name.
            playlist.name = title;
            playlist.description = description;
            playlist.category = category;
            playlist.options = options;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.origin = origin;
            playlist.ownerClassName = ownerClassName;
            // The playlist gets its own list holding the same AudioItem objects, so later
            // setTracks calls leave it unchanged.
            playlist.items.addAll(items);
            // A cancelled expander still returns the built list, but its state stays CANCELLED
            // instead of DONE.
            if(!isCancelled())
            {
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        public void cancel()
        {
            // Also stops a running addTracks loop at its next check.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }
    }
}
