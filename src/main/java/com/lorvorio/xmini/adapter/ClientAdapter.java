/*
 * Binds ClientBean entries to rows that show each client's name and IP address. setData replaces
 * the list and refreshes only for a non-null list, so passing null leaves the earlier list, or
 * none, in place. getItemCount reports 0 until a list has been set. The rows have no click
 * handling.
 */
package com.lorvorio.xmini.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.bean.ClientBean;
import com.lorvorio.xmini.bean.Song;

import java.util.List;

public class ClientAdapter extends RecyclerView.Adapter<ClientAdapter.ClientHolder> {

    private Context mContext;
    private int position;
    private OnRecyclerItemClickListener mOnRecyclerItemClickLisener;

    public interface OnRecyclerItemClickListener {
        void onRecyclerItemClick(List<Song> selectSongList);
    }
    private List<ClientBean> mClientBeanList;

    public ClientAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<ClientBean> clientBeanList) {
        if (clientBeanList != null ) {
            // Keeps the caller's list by reference, so the caller's later changes appear on the
            // next refresh.
            mClientBeanList = clientBeanList;
            notifyDataSetChanged();
        }
    }

    public void setOnRecyclerItemClickLisener(OnRecyclerItemClickListener onRecyclerItemClickLisener) {
        mOnRecyclerItemClickLisener = onRecyclerItemClickLisener;
    }

    @Override
    public ClientHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_client, parent, false);
        return new ClientHolder(inflate);
    }

    @Override
    public void onBindViewHolder(final ClientHolder holder, int position) {
        // The row holder is reused, so both texts are set on every bind to replace the previous
        // client's values.
        final ClientBean clientBean = mClientBeanList.get(position);
        holder.tvName.setText(clientBean.getName());
        holder.tvIp.setText(clientBean.getIp());
    }

    @Override
    public int getItemCount() {
        return mClientBeanList == null ? 0 : mClientBeanList.size();
    }

    class ClientHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootLayout;
        TextView tvName, tvIp;
        ImageView ivCover;

        ClientHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvName = itemView.findViewById(R.id.tv_name);
            tvIp = itemView.findViewById(R.id.tv_ip);
        }
    }
}
