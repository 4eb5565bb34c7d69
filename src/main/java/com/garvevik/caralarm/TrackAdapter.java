/*
 * Shows a Playlist in a RecyclerView. Each row is inflated from audio_track_row and gets its
 * track's title and description, and it is marked selected when the playlist reports its position
 * as current. Each holder forwards a tap and a context-menu request to the two listeners, along
 * with the row's adapter position. setPlaylist swaps the data and redraws every row.
 */
package com.garvevik.caralarm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: a tap plays it, a long-press opens its popup, and the current track is marked.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder>
{
    public interface OnPlayTrackListener
    {
        void onPlayTrack(int position);
    }

    public interface OnShowDetailPopupListener
    {
        void onShowDetailPopup(ContextMenu contextMenu, int position);
    }

    /**
     * Listeners are attached once per holder rather than on each bind, so every event reads the
     * row's position at the moment it happens.
     */
    class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        TrackHolder(View view)
        {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // getAdapterPosition gives the row's current place, not its place when bound.
                    // It can be NO_POSITION (-1) while the list is changing, and that value is
                    // passed on unchanged.
                    playListener.onPlayTrack(getAdapterPosition());
                }
            });
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
                {
                    // The listener fills the context menu that Android builds for this row's
                    // long-press.
                    popupListener.onShowDetailPopup(menu, getAdapterPosition());
                }
            });
        }
    }

    private final LayoutInflater inflater;
    private final OnPlayTrackListener playListener;
    private final OnShowDetailPopupListener popupListener;
    /**
     * May be null: getItem then returns null and the count is 0, so onBindViewHolder, which does
     * not check, is never called without a playlist.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, OnPlayTrackListener playListener, OnShowDetailPopupListener popupListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.playListener = playListener;
        this.popupListener = popupListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds all rows, since the new playlist may differ in size, order
        // and current track.
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        return null != playlist ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return null != playlist ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        AudioItem track = playlist.getItem(position);
        holder.title.setText(track.title);
        holder.description.setText(track.description);
        // Setting the row view as selected lets its drawable state show the current track.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }
}
