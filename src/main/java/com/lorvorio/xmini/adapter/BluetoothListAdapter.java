/*
 * Binds Bluetooth speakers to rows that show an icon chosen by name, the name with a superscript
 * TM mark, a status text and a default-device marker. setDatas replaces the list and forgets the
 * connected position. onBindViewHolder records the row of a connected device as rows are bound and
 * passes that position with every row click. The isDiscovery flag chooses between range-and-bond
 * statuses and a fixed "paired" status. Tapping a marker that is not yet default stores the device
 * address under "device_mac" through SPUtils before telling the listener. setDefaultDevice moves a
 * chosen device to the front as the only default.
 */
package com.lorvorio.xmini.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.bean.BluetoothInfo;
import com.lorvorio.xmini.utils.LogUtils;
import com.lorvorio.xmini.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class BluetoothListAdapter extends RecyclerView.Adapter<BluetoothListAdapter.BlutoothListHolder> {

    private List<BluetoothInfo> mBluetoothInfoList = new ArrayList<>();
    private OnRecyclerItemClickListener mOnRecyclerItemClickLisener;
    /**
     * A value of -1 means no connected row has been bound since the last setDatas. The field is
     * only written when a connected row binds, so it keeps that position until setDatas resets it.
     */
    private int mCurrentConnectPosition = -1;
    /**
     * When true, the status follows range and bond state. When false, every marked row reads
     * "paired" at reduced alpha.
     */
    private boolean isDiscovery = true;
    private Context mContext;
    private String TAG = "BluetoothListAdapter";
    /**
     * This field is reused across binds; each bind of a marked name replaces it.
     */
    private SpannableString mSpannableString;

    public BluetoothListAdapter(Context context) {
        mContext = context;
    }

    public void setDiscovery(boolean isDiscovery) {
        this.isDiscovery = isDiscovery;
    }

    public void setOnRecyclerItemClickLisener(OnRecyclerItemClickListener onRecyclerItemClickLisener) {
        mOnRecyclerItemClickLisener = onRecyclerItemClickLisener;
    }

    public interface OnRecyclerItemClickListener {
        /**
         * connectPosition is -1 if no connected row has been bound yet.
         */
        void onRecyclerItemClick(View v, int position, int connectPosition);

        void onItemDefaultClick(View v, int position);
    }

    public void setDatas(List<BluetoothInfo> bluetoothInfoList) {
        // Keeps the caller's list object rather than a copy. setDefaultDevice later clears and
        // refills this same object, so the caller's list is reordered too.
        mBluetoothInfoList = bluetoothInfoList;
        mCurrentConnectPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public BlutoothListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth, parent, false);
        return new BlutoothListHolder(inflate);
    }

    @Override
    public void onBindViewHolder(final BlutoothListHolder holder, final int position) {
        final BluetoothInfo bluetoothInfo = mBluetoothInfoList.get(position);
        setDeviceBg(holder, bluetoothInfo);

        if (bluetoothInfo.isDefault()) {
            holder.ivDefault.setSelected(true);
        } else {
            holder.ivDefault.setSelected(false);
        }

        // This runs after setDeviceBg, so a connected row overrides its status and alpha with full
        // opacity and white "connected" text. Rows that are not connected keep what setDeviceBg
        // set.
        if (bluetoothInfo.isConnected()) {
            mCurrentConnectPosition = position;
            holder.ivDevice.setSelected(true);
            holder.rlRoot.setAlpha(1f);
            holder.tvStatus.setText("connected");
            holder.tvStatus.setTextColor(Color.WHITE);
        } else {
            holder.ivDevice.setSelected(false);
        }

        holder.rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "rlRoot.setOnClickListener: " + mCurrentConnectPosition);
                if (mOnRecyclerItemClickLisener != null) {
                    // position is the index captured at bind time, not looked up at click time.
                    mOnRecyclerItemClickLisener.onRecyclerItemClick(v, position, mCurrentConnectPosition);
                }
            }
        });

        holder.ivDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnRecyclerItemClickLisener != null) {
                    // The marker's selected state mirrors isDefault from the last bind, so tapping
                    // the current default does nothing.
                    if (!holder.ivDefault.isSelected()) {
                        SPUtils.put(mContext, "device_mac", bluetoothInfo.getAddress());
                        mOnRecyclerItemClickLisener.onItemDefaultClick(v, position);
                    }
                }
            }
        });
    }

    /**
     * Puts the chosen device first and flags it as default, clears the flag on every other device
     * and keeps their relative order. For example, [A, B, C] with position 2 becomes [C, A, B],
     * with only C default. It returns the same list object it refilled.
     */
    public List<BluetoothInfo> setDefaultDevice(int position) {
        List<BluetoothInfo> tempList = new ArrayList<>();

        BluetoothInfo defaultDevice = mBluetoothInfoList.get(position);
        defaultDevice.setDefault(true);
        tempList.add(defaultDevice);

        for (int i = 0; i < mBluetoothInfoList.size(); i++) {
            BluetoothInfo bluetoothInfo = mBluetoothInfoList.get(i);
            LogUtils.d(TAG, "setDefaultDevice " + bluetoothInfo.getName());

            if (i != position) {
                bluetoothInfo.setDefault(false);
                tempList.add(bluetoothInfo);
            }
        }

        // tempList holds the new order; clearing the list first would have lost the entries still
        // to be copied.
        mBluetoothInfoList.clear();
        mBluetoothInfoList.addAll(tempList);
        notifyDataSetChanged();

        return mBluetoothInfoList;
    }

    private void setDeviceBg(BlutoothListHolder holder, BluetoothInfo bluetoothInfo) {
        String name = bluetoothInfo.getName();
        // These boxed Booleans are unboxed in the status conditions below.
        Boolean isInRange = bluetoothInfo.isInRange();
        Boolean isBonded = bluetoothInfo.isBonded();
        // A recycled row may still show another device's name.
        holder.tvBlueName.setText(name);

        // Names are matched by substring and the first match wins. Longer names are therefore
        // tested before the shorter names they contain, for example "EXPLORE PLUS" before
        // "EXPLORE", "CLICK 2" before "CLICK" and "EVOLVE 2" before "EVOLVE".
        if (name.contains("EXPLORE PLUS")) {
            holder.ivDevice.setImageResource(R.mipmap.explore_plus);
        } else if (name.contains("EXPLORE")) {
            holder.ivDevice.setImageResource(R.mipmap.explore);
        } else if (name.contains("KAI X1")) {
            holder.ivDevice.setImageResource(R.mipmap.kai_x1);
        } else if (name.contains("KAI X2")) {
            holder.ivDevice.setImageResource(R.mipmap.kai_x2);
        } else if (name.contains("KAI X3")) {
            holder.ivDevice.setImageResource(R.mipmap.kai_x3);
        } else if (name.contains("CLICK 2")) {
            holder.ivDevice.setImageResource(R.mipmap.click_2);
        } else if (name.contains("CLICK")) {
            holder.ivDevice.setImageResource(R.mipmap.click);
        } else if (name.contains("SUPA")) {
            holder.ivDevice.setImageResource(R.mipmap.supa);
        } else if (name.contains("INIFINITI")) {
            holder.ivDevice.setImageResource(R.mipmap.infiniti);
        } else if (name.contains("EVOLVE 2")) {
            holder.ivDevice.setImageResource(R.mipmap.evolve_2);
        } else if (name.contains("EVOLVE")) {
            holder.ivDevice.setImageResource(R.mipmap.evolve);
        } else if (name.contains("XOUNDBAR")) {
            holder.ivDevice.setImageResource(R.mipmap.xoundbar);
        } else if (name.contains("ESCAPE")) {
            holder.ivDevice.setImageResource(R.mipmap.escape);
        } else {
            // unknown device: its plain name with the generic icon
            holder.ivDevice.setImageResource(R.mipmap.generic_speaker);
        }

        // Only names containing "i " get the TM mark and the status and alpha update below. Other
        // names leave those views as they were. Only the first "i " is marked.
        String[] splitStr = name.split("i ", 2);

        // A split with limit 2 gives two parts only when "i " occurs in the name.
        if (splitStr.length >= 2) {
            // For example, "Maxi BOX" splits into "Max" and "BOX" and becomes "Maxi TM BOX".
            // markStart is then 4, and the spans cover " TM" at 4 to 7.
            name = splitStr[ 0 ] + "i " + "TM " + splitStr[ 1 ];

            mSpannableString = new SpannableString(name);
            // " TM" starts right after the first part's "i", e.g. at 6 to 9 for a five-character
            // first part; it is shrunk to 8 dp and raised as superscript.
            int markStart = splitStr[ 0 ].length() + 1;
            mSpannableString.setSpan(new AbsoluteSizeSpan(8, true), markStart, markStart + 3,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSpannableString.setSpan(new SuperscriptSpan(), markStart, markStart + 3,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.tvBlueName.setText(mSpannableString);

            LogUtils.d(TAG, "setDeviceBg " + isInRange + " " + name);
            // Resets the colour to black, because a recycled row may still carry white text from a
            // connected binding.
            holder.tvStatus.setTextColor(Color.BLACK);
            if (isDiscovery) {
                // In range and not bonded shows no status, in range and bonded shows "available",
                // and out of range is dimmed to 0.6 and shows "unavailable".
                if (isInRange && !isBonded) {
                    holder.rlRoot.setAlpha(1f);
                    holder.tvStatus.setText("");
                } else if (isInRange && isBonded) {
                    holder.rlRoot.setAlpha(1f);
                    holder.tvStatus.setText("available");
                } else {
                    holder.rlRoot.setAlpha(0.6f);
                    holder.tvStatus.setText("unavailable");
                }
            } else {
                holder.rlRoot.setAlpha(0.6f);
                holder.tvStatus.setText("paired");
            }
        }
    }

    @Override
    public int getItemCount() {
        // Guards against a null list passed to setDatas.
        return mBluetoothInfoList == null ? 0 : mBluetoothInfoList.size();
    }

    class BlutoothListHolder extends RecyclerView.ViewHolder {

        TextView tvBlueName, tvStatus;
        RelativeLayout rlRoot;
        private ImageView ivDefault, ivDevice;

        BlutoothListHolder(View itemView) {
            super(itemView);
            ivDefault = itemView.findViewById(R.id.iv_default);
            ivDevice = itemView.findViewById(R.id.iv_device_icon);
            rlRoot = itemView.findViewById(R.id.rl_root);
            tvBlueName = itemView.findViewById(R.id.tv_bluetooth_name);
            tvStatus = itemView.findViewById(R.id.tv_status);
        }
    }
}
