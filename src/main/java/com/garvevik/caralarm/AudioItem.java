/*
 * Holds one track's URL, tags and type, tells tracks apart and carries them between components as
 * a Parcelable. isSame is a loose match on the URL alone while equals compares every field; the
 * parcel form writes the fields in a fixed order that CREATOR reads back.
 */
package com.garvevik.caralarm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a sound asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
    public enum Type
    {
        ASSET, REMOTE, LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }

        /**
         * Reads a track type word of the Audio93389_track_types array; an unknown word is an asset.
         */
        public static Type fromString(String value)
        {
            for(Type type : values())
            {
                // Example: " live " gives LIVE, while "stream" or null matches no name and falls
                // to ASSET.
                if(type.name().equalsIgnoreCase(null != value ? value.trim() : ""))
                {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String url;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String url, String title, String description, Type type)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    public boolean isRemote()
    {
        // Goes by the URL scheme, not the type, so any item with an http or https URL counts.
        String lower = null != url ? url.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean hasShareableUrl()
    {
        return isRemote();
    }

    /**
     * Trims the address and drops trailing slashes, so "http://host/a/" and " http://host/a" are one.
     */
    public static String normalizeUrl(String url)
    {
        String result = null != url ? url.trim() : "";
        while(result.endsWith("/"))
        {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Two items are the same track when both exist and their normalized URLs match, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b)
    {
        // Unlike equals, titles and tags are ignored and the URL case does not matter.
        return null != a && null != b && null != a.url && null != b.url
            && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object other)
    {
        if(this == other)
        {
            return true;
        }
        if(!(other instanceof AudioItem))
        {
            return false;
        }
        AudioItem item = (AudioItem)other;
        return EqualsUtil.equal(url, item.url) && EqualsUtil.equal(title, item.title)
            && EqualsUtil.equal(artist, item.artist) && EqualsUtil.equal(album, item.album)
            && EqualsUtil.equal(year, item.year) && EqualsUtil.equal(description, item.description)
            && type == item.type;
    }

    /**
     * Path of an asset track: the playlist folder, when there is one, then the URL.
     */
    public String getAssetPath(String folder)
    {
        // Example: folder "tracks" and URL "a.mp3" give "tracks/a.mp3"; a null or empty folder
        // gives "a.mp3".
        return null == folder || folder.length() == 0 ? url : folder + "/" + url;
    }

    @Override
    public int hashCode()
    {
        // Hashes the URL only, which fits equals since equal items share a URL.
        return null != url ? url.hashCode() : 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order here must match the reads in CREATOR.
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // type must not be null here; its name is read back with Type.valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The constructor's first two arguments are url and title, the first two strings
            // written; description is read four lines below, so the constructor gets null for it.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, Type.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
