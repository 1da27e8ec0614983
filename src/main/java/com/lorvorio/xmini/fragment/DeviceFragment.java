/*
 * Shows Bluetooth devices in a two-column grid, starting from the list passed in the fragment
 * arguments, and hands scanning, connecting and disconnecting to DevicePresenter. The presenter
 * reports back through the IDeviceView methods: updateRv replaces the list, updateOneItem
 * refreshes one row, and connectChange and the show...Dialog methods drive the dialogs.
 * mBluetoothList is shared state that the presenter reads through getDeviceList. The host activity
 * must implement OnFragmentListener, which is checked in onAttach, and it is told of connection
 * changes and lost connections.
 */
package com.lorvorio.xmini.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.adapter.BluetoothListAdapter;
import com.lorvorio.xmini.bean.BluetoothInfo;
import com.lorvorio.xmini.common.BaseFragment;
import com.lorvorio.xmini.dialog.ConnectDialog;
import com.lorvorio.xmini.dialog.DisconnectDialog;
import com.lorvorio.xmini.dialog.MsgShowDialog;
import com.lorvorio.xmini.dialog.SetDefaultDialog;
import com.lorvorio.xmini.presenter.DevicePresenter;
import com.lorvorio.xmini.view.IDeviceView;

import java.util.List;

public class DeviceFragment extends BaseFragment<DevicePresenter> implements IDeviceView, View.OnClickListener,
        BluetoothListAdapter.OnRecyclerItemClickListener {

    private LinearLayout mLlTip;
    private TextView mTvScan;
    /**
     * Its spinner is started by searchBluetooth and stopped again in updateRv.
     */
    public SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRvBluetooth;
    private BluetoothListAdapter mBluetoothListAdapter;
    /**
     * The list being shown, replaced by updateRv and by setting a default device; the presenter
     * reads it through getDeviceList.
     */
    public List<BluetoothInfo> mBluetoothList;
    /**
     * Kept in a field so connectChange can dismiss it once a connection succeeds.
     */
    private ConnectDialog mConnectDialog;
    private DisconnectDialog mDisconnectDialog;
    private OnFragmentListener mListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails at once with a RuntimeException unless the host implements
        // OnFragmentListener, so mListener is set whenever attach succeeds.
        if (context instanceof OnFragmentListener) {
            mListener = (OnFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; the list itself may be null, and setData then
        // shows the tip view.
        mBluetoothList = getArguments().getParcelableArrayList("bluetooth");
    }

    @Override
    protected void initPresenter() {
        mPresenter = new DevicePresenter(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: initData uses the views found by initView, and initEvent registers a
        // listener on the adapter that initData creates.
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        initView(view);
        initData();
        initEvent();
        mPresenter.getProfileProxy();
        return view;
    }

    private void initView(View view) {
        mLlTip = view.findViewById(R.id.ll_tip);
        mTvScan = view.findViewById(R.id.tv_scan);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mRvBluetooth = view.findViewById(R.id.Rv_devices);
    }

    private void initData() {
        mSwipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.main_black));
        mPresenter.initReceiver();
        initRecyclerView();
        setData();
        // A missing "isDiscovery" flag reads as false, so the device list is cleared and a fresh
        // scan starts; when the flag is true, the passed list is shown as it is.
        if (!getArguments().getBoolean("isDiscovery")) {
            mBluetoothListAdapter.setDiscovery(false);
            mPresenter.clearAllDevices();
            mPresenter.getConnectedDevices();
            mPresenter.searchBluetooth();
        }

    }

    private void initEvent() {
        mLlTip.setOnClickListener(this);
        mTvScan.setOnClickListener(this);
        mBluetoothListAdapter.setOnRecyclerItemClickLisener(this);
        // Pull-to-refresh clears all devices before rescanning, unlike searchBluetooth, which
        // keeps the current entries.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPresenter.clearAllDevices();
                mPresenter.getConnectedDevices();
                mPresenter.searchBluetooth();
            }
        });
    }

    private void initRecyclerView() {
        RecyclerView.ItemDecoration mSpaceItemDecoration = new SpaceItemDecoration();
        mBluetoothListAdapter = new BluetoothListAdapter(getActivity());
        mRvBluetooth.setAdapter(mBluetoothListAdapter);
        mRvBluetooth.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mRvBluetooth.addItemDecoration(mSpaceItemDecoration);

    }

    private void setData() {
        // A null or empty list shows the tip view instead of the grid.
        if (mBluetoothList != null && mBluetoothList.size() != 0) {
            mLlTip.setVisibility(View.GONE);
            mRvBluetooth.setVisibility(View.VISIBLE);

            mBluetoothListAdapter.setDatas(mBluetoothList);
        } else {
            mLlTip.setVisibility(View.VISIBLE);
            mRvBluetooth.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that initData registered through the presenter.
        mPresenter.unRegisterReceiver();
    }

    @Override
    public void onClick(View v) {
        // Both the tip layout and the scan text use this listener, but only the scan text starts a
        // scan; tip clicks fall to default.
        switch (v.getId()) {
            case R.id.tv_scan:
                searchBluetooth();
                break;
            default:
                break;
        }
    }

    /**
     * Hides the tip and shows the spinner until the presenter delivers results through updateRv.
     */
    public void searchBluetooth() {
        mLlTip.setVisibility(View.GONE);
        mPresenter.getConnectedDevices();
        mPresenter.searchBluetooth();
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onRecyclerItemClick(View v, int position, int currentConnPosition) {
        // Forwards both the clicked position and the currently connected position, so the
        // presenter can choose between connecting and disconnecting.
        mPresenter.handleClickEvent(position, currentConnPosition);
    }

    @Override
    public void onItemDefaultClick(View v, final int position) {
        final BluetoothInfo bluetoothInfo = mBluetoothList.get(position);
        final SetDefaultDialog setDefaultDialog = new SetDefaultDialog(getActivity());
        setDefaultDialog.show();
        setDefaultDialog.setDeviceName("Set " + bluetoothInfo.getName() + " as default device?");
        setDefaultDialog.setOnEventClickListener(new SetDefaultDialog.OnEventClickListener() {
            @Override
            public void onEventClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_sure:
                        setDefaultDialog.dismiss();
                        // The adapter returns the updated list, which replaces the fragment's copy
                        // so that getDeviceList reflects the new default.
                        mBluetoothList = mBluetoothListAdapter.setDefaultDevice(position);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void updateRv(List<BluetoothInfo> list) {
        // Any list delivered by the presenter puts the adapter in discovery mode, stops the
        // refresh spinner, and lets setData choose between the grid and the tip.
        mBluetoothListAdapter.setDiscovery(true);
        mBluetoothList = list;
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        setData();
    }

    @Override
    public void updateOneItem(BluetoothInfo bluetoothInfo, int position) {
        // Passing bluetoothInfo as the payload lets the adapter rebind just that row.
        mBluetoothListAdapter.notifyItemChanged(position, bluetoothInfo);
    }

    @Override
    public List<BluetoothInfo> getDeviceList() {
        return mBluetoothList;
    }

    @Override
    public void connectChange(boolean isConnect) {
        // The connecting dialog is dismissed only when a connection is made, but the host is
        // notified in both cases.
        if (isConnect && mConnectDialog != null && mConnectDialog.isShowing()) {
            mConnectDialog.dismiss();
        }
        if (mListener != null) {
            mListener.onConnectChange();
        }
    }

    @Override
    public void showDisConnectDialog(final BluetoothInfo bluetoothInfo, final int position) {
        // A new dialog is made on each call, and the field always refers to the latest one, which
        // the sure-button handler dismisses.
        mDisconnectDialog = new DisconnectDialog(getActivity());
        mDisconnectDialog.show();
        mDisconnectDialog.setDeviceName(getString(R.string.disconnect_from) + " " + bluetoothInfo.getName() + "?");
        mDisconnectDialog.setOnEventClickListener(new DisconnectDialog.OnEventClickListener() {
            @Override
            public void onEventClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_sure:
                        mPresenter.handleDisconnect(bluetoothInfo, position);
                        mDisconnectDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void showConnectDialog(String deviceName) {
        mConnectDialog = new ConnectDialog(getActivity(), deviceName);
        mConnectDialog.show();
    }

    @Override
    public void showConnectLostDialog() {
        MsgShowDialog msgShowDialog = new MsgShowDialog(getContext(), getString(R.string.connection_lost), getString(R.string.close));
        msgShowDialog.show();
        msgShowDialog.setOnEventClickListenner(new MsgShowDialog.OnEventClickListener() {
            @Override
            public void onEventClick(View v) {
                // A click event from the lost-connection dialog notifies the host; this handler
                // does not dismiss the dialog.
                if (mListener != null) {
                    mListener.onConnectLost();
                }
            }
        });
    }


    public interface OnFragmentListener {
        void onConnectChange();

        void onConnectLost();
    }

    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        public SpaceItemDecoration() {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
        }
    }
}
