/*
 * Keeps the Bluetooth device list shown by an IDeviceView and drives pairing, connecting and
 * disconnecting for it. A broadcast receiver turns discovery, bond and connection events into
 * updates of three collections: bonded audio/video and peripheral devices, devices found by
 * discovery, and the merged list the view shows. The merged list is ordered by connection state,
 * range and a saved default MAC. Connecting goes through A2DP and headset profile proxies, whose
 * listeners call hidden connect methods by reflection on mClickedDevice. initReceiver must run
 * first because it sets the adapter and the list, and getConnectedDevices should run before a
 * search so the merge has bonded devices.
 */
package com.lorvorio.xmini.presenter;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lorvorio.xmini.XminiApplication;
import com.lorvorio.xmini.bean.BluetoothInfo;
import com.lorvorio.xmini.common.BasePresenter;
import com.lorvorio.xmini.utils.BlueUtils;
import com.lorvorio.xmini.utils.LogUtils;
import com.lorvorio.xmini.utils.SPUtils;
import com.lorvorio.xmini.view.IDeviceView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DevicePresenter extends BasePresenter<IDeviceView> {

    /**
     * Log tag used by most of the log calls below; some calls use literal tags instead.
     */
    private static String TAG = "DevicePresenter";
    /**
     * Request code sent with ACTION_REQUEST_ENABLE by searchBluetooth and cancelDiscovery; the
     * hosting activity receives the user's answer under this code.
     */
    public final static int OPEN_BLUETOOTH = 3000;

    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothA2dp mBluetoothA2dp;
    /**
     * Set by handleConnect and read by both profile listeners when a proxy arrives, so it has to
     * be set before the proxies are requested.
     */
    private BluetoothDevice mClickedDevice;//当前点击、准备连接的设备
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Starts as the view's own list in initReceiver and is replaced by a new list on each
     * updateRv; the positions passed to handleClickEvent and handleDisconnect index into it.
     */
    private List<BluetoothInfo> mBluetoothInfoList;//当前界面显示的所有设备
    /**
     * Rebuilt from scratch by getConnectedDevices; foundAction flips inRange on its entries when a
     * bonded device is seen during discovery.
     */
    private List<BluetoothInfo> mBondDevices = new ArrayList<>();//所有已配对的设备
    /**
     * Insertion order is kept for display, and duplicates are only dropped when BluetoothInfo's
     * equals and hashCode treat two entries as the same; only clearAllDevices empties it.
     */
    private Set<BluetoothInfo> mSearchDevices = new LinkedHashSet<>();//所有被搜索到的设备
    private boolean isScanNow;//是否正在重新搜索设备
    private boolean isCancelScan;//被取消的搜索，其结束不刷新列表
    /**
     * Set by disconnectDevice, then read and reset by the next STATE_DISCONNECTED broadcast, so
     * only one disconnect event counts as manual.
     */
    private boolean isDisConnect;//是否手动断开了连接
    /**
     * Starts at construction time, so a disconnect broadcast within 1.5 s of creating the
     * presenter skips the list refresh and the lost-connection dialog.
     */
    private long lastTime = System.currentTimeMillis();
    /**
     * 外界调用连接蓝牙是提示弹窗和蓝牙断开提示弹窗逻辑冲突，需要去分别判断
     */
    private boolean mLoadingMsg = false;

    /**
     * Does no Bluetooth work; nothing below is usable until initReceiver has run.
     */
    public DevicePresenter(Activity context, IDeviceView view) {
        super(context, view);
    }

    //接收系统蓝牙连接状态信息。
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action; ACTION_STATE_CHANGED is registered in initReceiver but
            // matches no branch here, so it is only logged.
            String action = intent.getAction();
            LogUtils.d("ble123", "action:===" + action);
            // For ACTION_DISCOVERY_FINISHED this extra is absent and device is null, but that
            // branch never reads it.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                //蓝牙连接变化
                conStateChanged(intent, device);
            } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                //找到新设备
                foundAction(device);
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                //设备配对状态改变
                bondStateChanged(device);
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                LogUtils.d("omg", "蓝牙扫描完成");
                //蓝牙扫描完成，更新列表
                if (isCancelScan) {
                    // The end of the discovery that searchBluetooth cancelled; the new one follows.
                    isCancelScan = false;
                } else if (isScanNow) {
                    // Merges bonded and found devices into the displayed list; clearing isScanNow
                    // afterwards lets searchBluetooth start another scan.
                    updateRv();
                    isScanNow = false;
                }
            }

        }
    };

    /**
     * Must be called before any other method, because it assigns both mBluetoothInfoList and
     * mBluetoothAdapter.
     */
    public void initReceiver() {
        mBluetoothInfoList = mView.getDeviceList();
        //获取本地蓝牙适配器实例
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Registered on the activity; unRegisterReceiver must be called once to release it.
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Closes the proxies held now, then asks for fresh ones. The answers arrive asynchronously in
     * the two listeners, and each listener connects mClickedDevice on its profile if it is not
     * already connected there.
     */
    public void getProfileProxy() {
        try {
            //在每次调用之前手动断开
            closeProfileProxy();
            //获取A2DP代理，成功后回调mA2dpProfileListener
            mBluetoothAdapter.getProfileProxy(mContext, mA2dpProfileListener, BluetoothProfile.A2DP);
            //获取HEADSET代理，成功后回调mHeadsetProfileListener
            mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener, BluetoothProfile.HEADSET);
        } catch (Exception e) {
            // Any failure here, such as a missing adapter, is only logged, and no proxy request is
            // made.
            Log.d(TAG, "getProfileProxy: Exception - " + e.getLocalizedMessage());
        }
    }

    /**
     * Releases both proxies but leaves the fields set; the fields are cleared by the listeners'
     * onServiceDisconnected or by unRegisterReceiver.
     */
    public void closeProfileProxy() {
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
    }

    /**
     * Setting mReceiver to null makes a second call skip the unregister; the proxy references are
     * dropped without being closed here.
     */
    public void unRegisterReceiver() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mBluetoothA2dp != null) {
            mBluetoothA2dp = null;
        }
        if (mBluetoothHeadset != null) {
            mBluetoothHeadset = null;
        }
    }

    /**
     * Clears only the discovery results, so the next updateRv rebuilds the list from bonded
     * devices alone.
     */
    public void clearAllDevices() {
        mSearchDevices.clear();
    }

    /**
     * 开始搜索附近设备
     */
    public void searchBluetooth() {
        // isScanNow blocks a second search until ACTION_DISCOVERY_FINISHED clears it. It is set
        // only when a discovery starts, so a search while Bluetooth is off leaves the next free.
        if (!isScanNow) {
            // With Bluetooth off, the else branch asks the user to enable it, and isScanNow stays
            // false so the search can be retried.
            if (mBluetoothAdapter.isEnabled()) {
                isScanNow = true;
                //搜索蓝牙设备，如果正在搜索，则停止
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                    // Marks the coming ACTION_DISCOVERY_FINISHED as belonging to the cancelled
                    // scan. Trace: a scan is running, so cancel leads to FINISHED #1, which only
                    // resets this flag; startDiscovery 100 ms later leads to FINISHED #2, which
                    // runs updateRv.
                    isCancelScan = true;
                }
                //延迟100毫秒后开始搜索
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothAdapter.startDiscovery();
                    }
                }, 100);
            } else {
                Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mContext.startActivityForResult(mIntent, OPEN_BLUETOOTH);
            }
        }
    }

    /**
     * 取消搜索附近设备
     */
    public boolean cancelDiscovery() {
        // Returns true only if an active discovery was cancelled. isScanNow is left alone, so the
        // FINISHED broadcast that follows still runs updateRv when a search was active.
        boolean isDiscovering = false;
        if (mBluetoothAdapter.isEnabled()) {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
                isDiscovering = true;
            }
        } else {
            Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mContext.startActivityForResult(mIntent, OPEN_BLUETOOTH);
        }
        return isDiscovering;
    }

    /**
     * 获取已配对的音视频设备和外设
     */
    public void getConnectedDevices() {
        // A new list replaces the old one, so inRange flags set earlier by foundAction are lost
        // and any references held by others go stale.
        mBondDevices = new ArrayList<>();
        //获取已经配对的蓝牙设备
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bluetoothDevice : bondedDevices) {
            //把蓝牙设备转换成，统一逻辑的蓝牙数据对象
            int majorDeviceClass = bluetoothDevice.getBluetoothClass().getMajorDeviceClass();
            // Only audio/video and peripheral major classes are kept; every other bonded device is
            // ignored.
            if (majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO
                    || majorDeviceClass == BluetoothClass.Device.Major.PERIPHERAL) {
                BluetoothInfo bluetoothInfo = new BluetoothInfo();
                // A connected device counts as in range; an unconnected one counts as out of range
                // until foundAction sees it during discovery.
                if (BlueUtils.deviceIsConn(bluetoothDevice)) {
                    bluetoothInfo.setConnected(true);
                    bluetoothInfo.setInRange(true);
                } else {
                    bluetoothInfo.setConnected(false);
                    bluetoothInfo.setInRange(false);
                }
                bluetoothInfo.setName(bluetoothDevice.getName());
                bluetoothInfo.setAddress(bluetoothDevice.getAddress());
                bluetoothInfo.setDevice(bluetoothDevice);
                LogUtils.d(TAG, "mBondDevices: " + bluetoothInfo.getName());
                mBondDevices.add(bluetoothInfo);
            }
        }
    }

    /**
     * 蓝牙配对， 结果会通知到mReceiver中
     * 配对成功后自动连接
     */
    private void startPairBlue(BluetoothInfo bluetoothInfo) {
        // Pairing is started through the hidden createBond method; its result is ignored, and the
        // outcome arrives as ACTION_BOND_STATE_CHANGED, handled by bondStateChanged.
        BluetoothDevice bluetoothDevice = bluetoothInfo.getDevice();
        try {
            Method m = BluetoothDevice.class.getMethod("createBond");
            m.invoke(bluetoothDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消蓝牙配对
     *
     * @param bluetoothDevice
     */
    private void stopPairBlue(BluetoothDevice bluetoothDevice) {
        try {
            // Unpairing goes through the hidden removeBond method; any reflection failure is
            // printed and swallowed.
            Method m = BluetoothDevice.class.getMethod("removeBond");
            m.invoke(bluetoothDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 使蓝牙断开连接
     */
    private void disconnectDevice(BluetoothInfo bluetoothInfo) {
        //标记为手动断开
        isDisConnect = true;
        // isDisConnect is set first so the disconnect broadcast that results is treated as manual:
        // no lost-connection dialog, and the entry keeps its inRange state.
        BluetoothDevice device = bluetoothInfo.getDevice();
        // Each proxy that is present gets a disconnect call; a profile whose proxy has not arrived
        // or was cleared is skipped, and its failures are printed.
        if (mBluetoothA2dp != null) {
            try {
                disconnect(mBluetoothA2dp.getClass(), mBluetoothA2dp, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mBluetoothHeadset != null) {
            try {
                disconnect(mBluetoothHeadset.getClass(), mBluetoothHeadset, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始连接蓝牙设备
     */
    private void connectBuleDevices() {
        // Unlike getProfileProxy, this does not close the current proxies first; the listeners
        // close an older proxy when a different one arrives.
        mBluetoothAdapter.getProfileProxy(mContext, mA2dpProfileListener, BluetoothProfile.A2DP);
        mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener, BluetoothProfile.HEADSET);
    }

    /**
     * 点击设备：已连接则显示断开提示弹窗，否则开始连接
     *
     * @param position            点击的设备position
     * @param currentConnPosition 当前已连接设备的position，没有则为-1
     */
    public void handleClickEvent(int position, int currentConnPosition) {
        // position must be a valid index in the list this presenter last gave the view.
        BluetoothInfo bluetoothInfo = mBluetoothInfoList.get(position);
        if (bluetoothInfo.isConnected()) {
            //显示断开提示弹窗，点击确定后，再回调handleDisconnect()进行后续处理
            mView.showDisConnectDialog(bluetoothInfo, position);
        } else {
            //开始连接新的设备
            mView.showConnectDialog(bluetoothInfo.getName());
            // While this is true, the next disconnect that would show the lost-connection dialog
            // clears the flag instead of showing it; this keeps the dialog away during the connect
            // that starts here.
            mLoadingMsg = true;
            handleConnect(bluetoothInfo, position, currentConnPosition);
        }
    }

    /**
     * 断开连接，刷新列表
     * <p>
     *
     * @param bluetoothInfo           当前连接设备
     * @param currentConnPosition 当前连接设备在列表中的index
     */
    public void handleDisconnect(BluetoothInfo bluetoothInfo, int currentConnPosition) {
        LogUtils.d(TAG, "handleDisconnect === disConnectDevice");
        // The disconnect finishes asynchronously, so the entry is marked as not connected right
        // away but kept in range, which keeps it in the range group.
        disconnectDevice(bluetoothInfo);
        //手动更新连接状态
        bluetoothInfo.setConnected(false);
        bluetoothInfo.setInRange(true);
        //更新连接状态
        mBluetoothInfoList.set(currentConnPosition, bluetoothInfo);
        mView.updateRv(mBluetoothInfoList);
        mView.connectChange(true);
    }

    /**
     * 1、断开旧设备，2、开始配对或连接新设备
     *
     * @param bluetoothInfo       点击的设备
     * @param position            点击的设备在列表中的index
     * @param currentConnPosition 当前连接设备在列表中的index
     */
    private void handleConnect(BluetoothInfo bluetoothInfo, int position, int currentConnPosition) {
        //如果之前已经有连接的，将之前连接的断开
        LogUtils.d("DevicePresenter", "handleConnect: currentConnPosition=" + currentConnPosition);
        // -1 means no device is currently connected, so there is nothing to drop.
        if (currentConnPosition != -1) {
            BluetoothInfo currentConnDevice = mBluetoothInfoList.get(currentConnPosition);
            LogUtils.d(TAG, currentConnDevice.getAddress());
            disconnectDevice(currentConnDevice);
            currentConnDevice.setConnected(false);
            // The dropped device stays marked as bonded so it still shows as a known device.
            currentConnDevice.setBonded(true);
            mBluetoothInfoList.set(currentConnPosition, currentConnDevice);
            mView.updateOneItem(currentConnDevice, currentConnPosition);
        }
        //将点击的设备赋值给，准备开始连接
        mClickedDevice = mBluetoothInfoList.get(position).getDevice();
        // An unbonded device is paired first, and the connect follows in bondStateChanged; a
        // bonded device goes straight to the profile proxies.
        if (bluetoothInfo.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
            startPairBlue(bluetoothInfo);
        } else {
            connectBuleDevices();
        }
    }

    /**
     * Only BOND_BONDED acts: it requests the proxies, which connect mClickedDevice, and marks the
     * bonded device as connected in the list right away, before any connection broadcast.
     */
    private void bondStateChanged(BluetoothDevice device) {
        int bondState = device.getBondState();
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                LogUtils.d("ble12", "取消蓝牙配对");
                break;
            case BluetoothDevice.BOND_BONDING:
                break;
            case BluetoothDevice.BOND_BONDED:
                LogUtils.d("ble12", "蓝牙配对成功");
                connectBuleDevices();
                refreshData(device, true, false);
                break;
        }
    }

    /**
     * 为蓝牙的配对，连接，断开，操作刷新UI
     *
     * @param device    蓝牙设备
     * @param isConnect 是否连接
     */
    private void refreshData(BluetoothDevice device, boolean isConnect, boolean disConnect) {
        // The list is null until initReceiver runs; until then, events change nothing and the view
        // is not told.
        if (mBluetoothInfoList != null) {
            String tempAddress = device.getAddress();
            BluetoothInfo bluetoothInfo;
            String address;
            for (int i = 0; i < mBluetoothInfoList.size(); i++) {
                bluetoothInfo = mBluetoothInfoList.get(i);
                address = bluetoothInfo.getAddress();
                // Addresses are compared case-insensitively, and every matching entry is updated,
                // not just the first.
                if (tempAddress.equalsIgnoreCase(address)) {
                    bluetoothInfo.setConnected(isConnect);
                    if (isConnect) {
                        bluetoothInfo.setInRange(true);
                    }
                    // Outcomes: connect sets connected and in range; a manual disconnect clears
                    // connected and keeps inRange; any other disconnect also sets the entry out of
                    // range.
                    if (!isConnect && !disConnect) {
                        bluetoothInfo.setInRange(false);//历史连接在断开后，显示不在范围内
                    }
                    mBluetoothInfoList.set(i, bluetoothInfo);
                }
            }
            // The view is refreshed and told the new state even when no entry matched the address.
            mView.updateRv(mBluetoothInfoList);
            mView.connectChange(isConnect);
        }
    }

    /**
     * 搜索到新设备，
     * 1、需要去重
     * 2、需要集合到主列表
     * 3、过滤非指定设备
     */
    private void foundAction(BluetoothDevice device) {
        int majorDeviceClass = device.getBluetoothClass().getMajorDeviceClass();
        LogUtils.d(TAG, "foundAction:" + device.getName() + ": " + majorDeviceClass);
        BluetoothInfo bluetoothInfo;
        //扫描到未配对的音视频设备，或外设
        if ((device.getBondState() != BluetoothDevice.BOND_BONDED && majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO)
                || majorDeviceClass == BluetoothClass.Device.Major.PERIPHERAL) {
            bluetoothInfo = new BluetoothInfo();
            String name = device.getName();
            // A device without a name is listed under its address, which also gives updateRv a
            // non-null name to search.
            if (!TextUtils.isEmpty(name)) {
                bluetoothInfo.setName(name);
            } else {
                bluetoothInfo.setName(device.getAddress());
            }
            bluetoothInfo.setAddress(device.getAddress());
            bluetoothInfo.setConnected(false);
            bluetoothInfo.setInRange(true);
            bluetoothInfo.setDevice(device);
            bluetoothInfo.setBonded(false);
            LogUtils.d(TAG, "mSearchDevices: " + bluetoothInfo.getName());
            mSearchDevices.add(bluetoothInfo);
        }
        //扫描到已配对的设备，标记为在范围内
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            for (int i = 0; i < mBondDevices.size(); i++) {
                bluetoothInfo = mBondDevices.get(i);
                if (device.getAddress().equalsIgnoreCase(bluetoothInfo.getAddress())) {
                    bluetoothInfo.setInRange(true);
                    mBondDevices.set(i, bluetoothInfo);
                }
            }
        }
    }

    private void conStateChanged(Intent intent, BluetoothDevice device) {
        LogUtils.d("ble123", "蓝牙连接状态发生改变");
        // A missing extra defaults to STATE_DISCONNECTED, so it takes the disconnect path.
        int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
        switch (mode) {
            //已断开连接
            case BluetoothAdapter.STATE_DISCONNECTED:
                // Disconnect bursts are throttled. Example: if the last disconnect was at 10.0 s
                // and the next arrives at 10.8 s, the gap of 800 ms skips the refresh and the
                // dialog; at 11.6 s, 1600 ms after 10.0, both would run.
                long currentTime = System.currentTimeMillis();
                LogUtils.d("ble1234", "currentTime:" + currentTime);
                //连接一个设备时，可能会变动多个设备的连接状态，此处处理逻辑为1.5秒内不再刷新UI
                LogUtils.d(TAG, "STATE_DISCONNECTED--" + device.getName() + "--" + device.getAddress());
                if (currentTime - lastTime > 1500) {
                    refreshData(device, false, isDisConnect);
                }
                LogUtils.d("ble123", "isDisConnect:" + isDisConnect);
                LogUtils.d("ble1234", "lastTime:" + lastTime);
                // The lost-connection dialog needs all three conditions: the disconnect was not
                // manual, it falls outside the 1.5 s window, and no connect started by a click is
                // pending.
                if (!isDisConnect && currentTime - lastTime > 1500) {
                    if (!mLoadingMsg)
                        mView.showConnectLostDialog();
                    mLoadingMsg = false;
                }
                // Both values are updated on every disconnect, including throttled ones, so a
                // series of events less than 1.5 s apart keeps pushing the window forward.
                isDisConnect = false;
                lastTime = currentTime;
                break;
            //已连接
            case BluetoothAdapter.STATE_CONNECTED:
                // Connections to devices whose name contains this substring are reported as an
                // event through the application class.
                if (device.getName() != null && device.getName().contains("X-mini")) {
                    XminiApplication application = (XminiApplication) mContext.getApplication();
                    application.sendActionEvent("speaker", "speaker_" + device.getName());//上报音箱连接事件
                }
                LogUtils.d("ble12", "STATE_CONNECTED--" + device.getName() + "--" + device.getAddress());
                // isDisConnect only matters for disconnects; with isConnect true, refreshData
                // ignores it.
                refreshData(device, true, isDisConnect);
                break;
            //正在连接中
            case BluetoothAdapter.STATE_CONNECTING:
                break;
            //正在断开连接中
            case BluetoothAdapter.STATE_DISCONNECTING:
                break;
        }
    }

    /**
     * 更新界面, 将界面数据分门别类
     * 1、已连接的已配对设备和音视频、CLICK新设备排在前面
     * 2、未连接的已配对设备和其它新设备排在后面
     */
    private void updateRv() {
        // A new list replaces the view's original object; the view gets the new list through
        // updateRv at the end.
        mBluetoothInfoList = new ArrayList<>();
        List<BluetoothInfo> tempList = new ArrayList<>();
        BluetoothDevice device;
        // Example: bonded A connected, bonded B not, found audio C, found peripheral D without
        // CLICK in its name gives [A, C] plus [B, D], so [A, C, B, D] before setDefaultDevice
        // reorders it.
        for (BluetoothInfo bluetoothInfo : mBondDevices) {
            if (bluetoothInfo.isConnected()) {
                LogUtils.d(TAG, "updateRv:mBondDevices:mBluetoothInfoList - isConnected: " + bluetoothInfo.getName());
                mBluetoothInfoList.add(bluetoothInfo);
            } else {//已配对但没有连接，属于历史记录
                LogUtils.d(TAG, "updateRv:mBondDevices:tempList - isConnected: " + bluetoothInfo.getName());
                tempList.add(bluetoothInfo);
            }
        }

        for (BluetoothInfo bluetoothInfo : mSearchDevices) {
            device = bluetoothInfo.getDevice();
            if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                LogUtils.d(TAG, "updateRv:mSearchDevices:mBluetoothInfoList " + bluetoothInfo.getName());
                mBluetoothInfoList.add(bluetoothInfo);
            } else if (bluetoothInfo.getName().contains("CLICK")) {
                LogUtils.d(TAG, "updateRv:mSearchDevices:mBluetoothInfoList (CLICK) " + bluetoothInfo.getName());
                mBluetoothInfoList.add(bluetoothInfo);
            } else {
                //非音响设备排在后面
                LogUtils.d(TAG, "updateRv:mSearchDevices:tempList (CLICK) " + bluetoothInfo.getName());
                tempList.add(bluetoothInfo);
            }
        }

        mBluetoothInfoList.addAll(tempList);
        setDefaultDevice();
        mView.updateRv(mBluetoothInfoList);
    }

    private void setDefaultDevice() {
        // Reads the saved default MAC under "device_mac", falling back to an empty string, which
        // disables the default match.
        String defaultMac = (String) SPUtils.get(XminiApplication.getContext(), "device_mac", "");
        // Duplicates are dropped by BluetoothInfo equality; the order built by updateRv is kept
        // within each group below.
        Set<BluetoothInfo> hs = new LinkedHashSet<>(mBluetoothInfoList);
        mBluetoothInfoList.clear();
        mBluetoothInfoList.addAll(hs);
        List<BluetoothInfo> connectList = new ArrayList<>();
        BluetoothInfo defaultDevice = null;
        List<BluetoothInfo> rangeList = new ArrayList<>();
        List<BluetoothInfo> otherList = new ArrayList<>();
        BluetoothInfo bluetoothInfo;
        for (int i = 0; i < mBluetoothInfoList.size(); i++) {
            bluetoothInfo = mBluetoothInfoList.get(i);
            bluetoothInfo.setDefault(false);
            // The default is matched by address and kept out of the other groups; if several
            // entries match, only the last one stays in the result.
            if (!TextUtils.isEmpty(defaultMac) && bluetoothInfo.getAddress().equalsIgnoreCase(defaultMac)) {
                bluetoothInfo.setDefault(true);
                defaultDevice = bluetoothInfo;
            } else if (bluetoothInfo.isConnected()) {
                connectList.add(bluetoothInfo);
            } else if (bluetoothInfo.isInRange()) {
                rangeList.add(bluetoothInfo);
            } else {
                otherList.add(bluetoothInfo);
            }
        }
        // Final order: connected, then the default, then in range, then the rest. Example: [A
        // connected, C default, B out of range] becomes [A, C, B]; a default that is connected
        // still comes after the other connected entries.
        mBluetoothInfoList.clear();
        mBluetoothInfoList.addAll(connectList);
        if (defaultDevice != null)
            mBluetoothInfoList.add(defaultDevice);
        mBluetoothInfoList.addAll(rangeList);
        mBluetoothInfoList.addAll(otherList);
    }

    /**
     * Looks up the hidden connect(BluetoothDevice) declared on the given proxy class, makes it
     * accessible and returns its Boolean result; lookup and invocation exceptions reach the
     * caller.
     */
    @SuppressWarnings("unchecked")
    private boolean connect(Class btClass, BluetoothProfile proxy, BluetoothDevice btDevice) throws Exception {
        Method connectMethod = btClass.getDeclaredMethod("connect", BluetoothDevice.class);
        connectMethod.setAccessible(true);
        return (Boolean) connectMethod.invoke(proxy, btDevice);
    }

    /**
     * Mirror of connect for the hidden disconnect(BluetoothDevice); callers catch and print its
     * exceptions.
     */
    @SuppressWarnings("unchecked")
    private boolean disconnect(Class btClass, BluetoothProfile proxy, BluetoothDevice btDevice) throws Exception {
        Method disconnectMethod = btClass.getDeclaredMethod("disconnect", BluetoothDevice.class);
        disconnectMethod.setAccessible(true);
        return (Boolean) disconnectMethod.invoke(proxy, btDevice);
    }

    /**
     * Headset half of the connect flow: when the proxy arrives, it connects mClickedDevice on the
     * headset profile unless that device is already connected there.
     */
    private BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                // A proxy from an earlier connect is released before the new one replaces it.
                if (mBluetoothHeadset != null && mBluetoothHeadset != proxy)
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                // Checks the state of mClickedDevice on this profile, so a proxy request with no
                // click behind it still looks at whatever device was clicked last.
                if (mBluetoothHeadset.getConnectionState(mClickedDevice) != BluetoothProfile.STATE_CONNECTED) {
                    try {
                        connect(BluetoothHeadset.class, mBluetoothHeadset, mClickedDevice);
                    } catch (Exception e) {
                        // If the reflective connect fails, the new proxy is closed and the error
                        // printed; the field still refers to it.
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * A2DP counterpart of the headset listener, with the same replace, check and connect steps on
     * the A2DP profile.
     */
    private BluetoothProfile.ServiceListener mA2dpProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile) {
            //A2DP代理断开时会走此方法
            if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = null;
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            //获取到A2DP代理后会走此方法，若点击的设备未连接则开始连接
            if (profile == BluetoothProfile.A2DP) {
                // Closes the previous A2DP proxy when a different one arrives, as the headset
                // listener does.
                if (mBluetoothA2dp != null && mBluetoothA2dp != proxy)
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
                mBluetoothA2dp = (BluetoothA2dp) proxy;
                if (mBluetoothA2dp.getConnectionState(mClickedDevice) != BluetoothProfile.STATE_CONNECTED) {
                    try {
                        LogUtils.d("mA2dpProfileListener", "mA2dpProfileListener");
                        connect(BluetoothA2dp.class, mBluetoothA2dp, mClickedDevice);
                    } catch (Exception e) {
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
                        e.printStackTrace();
                    }
                }
            }
        }
    };
}
