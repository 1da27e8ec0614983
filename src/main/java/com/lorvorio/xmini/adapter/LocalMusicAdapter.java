/*
 * Shows local songs with title, artist, formatted duration, cover image and a checkbox, and keeps
 * track of which songs are ticked. mSelecedSong lives as long as the adapter and setData never
 * clears it, so ticks survive a list refresh. Each tick or untick updates that list and passes the
 * same object to the listener. Every bind restores the checkbox from that list, so ticks stay
 * correct as rows are recycled while scrolling.
 */
package com.lorvorio.xmini.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorvorio.xmini.R;
import com.lorvorio.xmini.bean.Song;
import com.lorvorio.xmini.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicAdapter extends RecyclerView.Adapter<LocalMusicAdapter.LocalMusicHolder> {

    private Context mContext;
    private List<Song> mSongList;
    /**
     * Songs are kept in the order they were ticked. contains and remove rely on Song's equals to
     * find a song.
     */
    private List<Song> mSelecedSong = new ArrayList<>();
    private OnRecyclerItemClickListener mOnRecyclerItemClickLisener;

    public interface OnRecyclerItemClickListener {
        void onRecyclerItemClick(List<Song> selectSongList);
    }

    public LocalMusicAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<Song> songList) {
        if (songList != null ) {
            // Keeps the caller's list by reference and ignores null, leaving the earlier list
            // shown.
            mSongList = songList;
            notifyDataSetChanged();
        }
    }

    public void setOnRecyclerItemClickLisener(OnRecyclerItemClickListener onRecyclerItemClickLisener) {
        mOnRecyclerItemClickLisener = onRecyclerItemClickLisener;
    }

    @Override
    public LocalMusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_list_item_layout, parent, false);
        return new LocalMusicHolder(inflate);
    }

    @Override
    public void onBindViewHolder(LocalMusicHolder holder, int position) {
        final Song song = mSongList.get(position);
        holder.music_title.setText(song.getTitle());
        holder.music_artist.setText(song.getArtistName());
        holder.music_duration.setText(TimeUtils.formatMills(song.getDuration()));

        Uri uri = Uri.parse(song.getCoverUrl());
        // The cover URL is parsed into a Uri that the SimpleDraweeView loads itself.
        holder.sdvCover.setImageURI(uri);

        // A recycled checkbox shows whether this song is picked; the old listener is dropped first
        // so that setting it reports nothing.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(mSelecedSong.contains(song));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The checkbox is restored from contains on each bind, so a song that is
                    // already ticked cannot be added a second time through its box.
                    mSelecedSong.add(song);
                } else {
                    mSelecedSong.remove(song);
                }

                if (mOnRecyclerItemClickLisener != null) {
                    // Passes the live selection list, not a copy, so the receiver sees every later
                    // change.
                    mOnRecyclerItemClickLisener.onRecyclerItemClick(mSelecedSong);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mSongList == null ? 0 : mSongList.size();
    }

    class LocalMusicHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootLayout;
        TextView music_title, music_artist, music_duration;
        CheckBox checkBox;
        SimpleDraweeView sdvCover;

        LocalMusicHolder(View itemView) {
            super(itemView);
            sdvCover = itemView.findViewById(R.id.iv_cover);
            checkBox = itemView.findViewById(R.id.cb_select);
            rootLayout = itemView.findViewById(R.id.root);
            music_title = itemView.findViewById(R.id.music_title);
            music_artist = itemView.findViewById(R.id.music_artist);
            music_duration = itemView.findViewById(R.id.tv_duration);
        }
    }
}
