/*
 * Lists songs with a 1-based number, title, artist and formatted duration. Each text view is
 * marked selected when the song's isSelected flag is set, so the row's highlighting follows that
 * flag. setData swaps in a non-null list and refreshes the rows; a null list is ignored and
 * getItemCount then stays at its previous value, or 0.
 */
package com.lorvorio.xmini.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.bean.Song;
import com.lorvorio.xmini.utils.TimeUtils;

import java.util.List;

public class SelectedSongAdapter extends RecyclerView.Adapter<SelectedSongAdapter.MusicHolder> {

    private int position;
    private List<Song> mSongList;
    private OnRecyclerItemClickListener mOnRecyclerItemClickLisener;
    private Context mContext;

    public interface OnRecyclerItemClickListener {
        void onRecyclerItemClick(List<Song> selectSongList);
    }


    public SelectedSongAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<Song> songList) {
        if (songList != null ) {
            // Keeps the caller's list by reference; a changed isSelected flag shows once the rows
            // are refreshed.
            mSongList = songList;
            notifyDataSetChanged();
        }
    }

    public void setOnRecyclerItemClickLisener(OnRecyclerItemClickListener onRecyclerItemClickLisener) {
        mOnRecyclerItemClickLisener = onRecyclerItemClickLisener;
    }

    @Override
    public MusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_song, parent, false);
        return new MusicHolder(inflate);
    }

    @Override
    public void onBindViewHolder(MusicHolder holder, int position) {
        final Song song = mSongList.get(position);
        // The row number is position plus 1, so the first row shows "1". The number is joined to
        // "" to make a string, because setText with an int would look up a string resource by that
        // id.
        holder.music_position.setText((position + 1) + "");
        holder.music_title.setText(song.getTitle());
        holder.music_artist.setText(song.getArtistName());
        holder.music_duration.setText(TimeUtils.formatMills(song.getDuration()));

        // 按歌曲的选中状态设置各文本的选中状态
        boolean selected = song.isSelected();
        // Selection is set on every bind, selected or not, so a recycled row never keeps an
        // earlier song's highlight.
        holder.music_position.setSelected(selected);
        holder.music_artist.setSelected(selected);
        holder.music_title.setSelected(selected);
        holder.music_duration.setSelected(selected);

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSongList == null ? 0 : mSongList.size();
    }

    class MusicHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootLayout;
        TextView music_position, music_title, music_artist, music_duration;

        MusicHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root);
            music_position = itemView.findViewById(R.id.tv_position);
            music_title = itemView.findViewById(R.id.tv_title);
            music_artist = itemView.findViewById(R.id.tv_artist);
            music_duration = itemView.findViewById(R.id.tv_duration);
        }
    }
}
