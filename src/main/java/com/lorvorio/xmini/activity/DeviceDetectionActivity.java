/*
 * Scans for Bluetooth audio and peripheral devices and hands a ranked list to the selection
 * screen. onCreate sets up the animators and the receiver, then asks for fine location. Once it is
 * granted, searchBluetooth checks the adapter and asks the user to turn it on if needed. Bonded
 * devices of those classes are gathered first; if any exist, discovery is skipped and the screen
 * moves on at once. Otherwise mReceiver collects scan results until the adapter reports the scan
 * finished, and gotoActivity with initDefaultDevice merges and orders both sets for the next
 * screen.
 */
package com.lorvorio.xmini.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.XminiApplication;
import com.lorvorio.xmini.bean.BluetoothInfo;
import com.lorvorio.xmini.common.BaseActivity;
import com.lorvorio.xmini.utils.BlueUtils;
import com.lorvorio.xmini.utils.LogUtils;
import com.lorvorio.xmini.utils.SPUtils;
import com.lorvorio.xmini.utils.ToastUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DeviceDetectionActivity extends BaseActivity {
    private String TAG = "DeviceDetectionActivity";
    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult tell their callbacks
     * apart.
     */
    private static final int PERMISSIONS_REQUEST = 2000;
    private static final int OPEN_BLUETOOTH = 2001;
    private View mViewAlphaBg;
    private ImageView mIvDottedLine;
    private RelativeLayout mLlFlag;
    private TextView mTvFlag;
    private ImageView mIvLogo;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Gate for mReceiver. While true it handles found and finished broadcasts; searchBluetooth
     * sets it false once bonded devices exist, and after that every broadcast is ignored,
     * including the end of a discovery.
     */
    private Boolean ifSearchInRange = true;
    /**
     * Bonded audio/video or peripheral devices, filled by getConnectedDevices with no address
     * repeated.
     */
    private List<BluetoothInfo> mBondDevices = new ArrayList<>();
    /**
     * Scan results in arrival order. Whether repeated reports of one device collapse here depends
     * on BluetoothInfo's equality.
     */
    private Set<BluetoothInfo> mSearchDevices = new LinkedHashSet<>();
    /**
     * Holds the delayed start of the search, dropped when the screen is destroyed.
     */
    private Handler mHandler = new Handler();

    @Override
    protected int getLayout() {
        return R.layout.activity_device_detection;
    }

    @Override
    protected void initView() {
        mViewAlphaBg = findViewById(R.id.view_alpha_bg);
        mIvDottedLine = findViewById(R.id.iv_dotted_line);
        mLlFlag = findViewById(R.id.ll_flag);
        mTvFlag = findViewById(R.id.tv_flag);
        mIvLogo = findViewById(R.id.iv_logo);
    }

    @Override
    protected void initData() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means no Bluetooth; searchBluetooth reports that later. Any discovery
        // already running is cancelled.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void initPresenter() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initAnim targets the view fields as they stand, so those fields must already be filled.
        // The receiver is registered before initPermission can lead to startDiscovery, so no
        // result arrives unheard.
        initAnim();
        initReceiver();
        initPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((XminiApplication) getApplication()).sendSession("DevieDetectPage");
    }

    private Animator mBgAlplaAnimator;
    private Animator mTextAlphaAnimator;
    private Animator mDottedRotateAnimator;
    private Animator mLogoAlplaAnimator;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ifSearchInRange) {
                String action = intent.getAction();
                // Only two of the four registered actions are handled; connection and bond changes
                // fall through with no effect.
                if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    //获取蓝牙设备
                    BluetoothDevice reDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // which type the device belongs to.
                    int major = reDevice.getBluetoothClass().getMajorDeviceClass();
                    LogUtils.d(TAG, "Major:" + reDevice.getName() + ": " + major);
                    if (major == BluetoothClass.Device.Major.AUDIO_VIDEO || major == BluetoothClass.Device.Major.PERIPHERAL) {
                        BluetoothInfo bluetoothInfo = new BluetoothInfo();
                        String name = reDevice.getName();
                        // A device with no cached name is labelled with its address, so later code
                        // can call getName without a null check.
                        if (!TextUtils.isEmpty(name)) {
                            bluetoothInfo.setName(name);
                        } else {
                            bluetoothInfo.setName(reDevice.getAddress());
                        }
                        bluetoothInfo.setAddress(reDevice.getAddress());
                        // Scan results start as in range, not connected and not bonded;
                        // gotoActivity skips any whose address matches a bonded device.
                        bluetoothInfo.setConnected(false);
                        bluetoothInfo.setDevice(reDevice);
                        bluetoothInfo.setInRange(true);
                        bluetoothInfo.setBonded(false);
                        LogUtils.d(TAG, "mReceiver: " + bluetoothInfo.getName() + ":" + bluetoothInfo.getAddress() + " " + bluetoothInfo.isInRange());
                        mSearchDevices.add(bluetoothInfo);
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    // Passes isDiscovery true, unlike the bonded-only path in searchBluetooth,
                    // then closes this screen.
                    gotoActivity(SelectActivity.class, true);
                    finish();
                }
            }
        }
    };

    private void initAnim() {
        // The background, text and logo fades start together from searchBluetooth. The rotation is
        // chained to the end of the logo fade.
        mBgAlplaAnimator = AnimatorInflater.loadAnimator(this, R.animator.anim_track_alpha);
        mBgAlplaAnimator.setTarget(mViewAlphaBg);

        mTextAlphaAnimator = AnimatorInflater.loadAnimator(this, R.animator.anim_tip_alpha);
        mTextAlphaAnimator.setTarget(mTvFlag);

        mDottedRotateAnimator = AnimatorInflater.loadAnimator(this, R.animator.anim_line_rotate);
        mDottedRotateAnimator.setInterpolator(new LinearInterpolator());
        mDottedRotateAnimator.setTarget(mIvDottedLine);

        mLogoAlplaAnimator = AnimatorInflater.loadAnimator(this, R.animator.anim_info_alpha);
        mLogoAlplaAnimator.setTarget(mIvLogo);
        mLogoAlplaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mDottedRotateAnimator.start();
                mIvDottedLine.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Keeps bonded devices of the two accepted classes. One that BlueUtils reports as connected is
     * flagged connected and in range; the others only get connected false. The case-insensitive
     * address check against mBondDevices means a second call adds nothing twice.
     */
    private void getConnectedDevices() {
        LogUtils.d(TAG, "getConnectedDevices()");
        Boolean isNewDevice = true;
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            int major = device.getBluetoothClass().getMajorDeviceClass();
            if (major == BluetoothClass.Device.Major.AUDIO_VIDEO || major == BluetoothClass.Device.Major.PERIPHERAL) {
                BluetoothInfo bluetoothInfo = new BluetoothInfo();
                //判断设备是否已连接
                if (BlueUtils.deviceIsConn(device)) {
                    bluetoothInfo.setConnected(true);
                    bluetoothInfo.setInRange(true);
                } else {
                    bluetoothInfo.setConnected(false);
                }
                isNewDevice = true;
                for (BluetoothInfo bi : mBondDevices) {
                    if (bi.getAddress().equalsIgnoreCase(device.getAddress())) {
                        isNewDevice = false;
                        break;
                    }
                }
                // For an address already stored, the fresh BluetoothInfo is discarded, so the
                // stored entry keeps its earlier connected flag.
                if (isNewDevice) {
                    bluetoothInfo.setName(device.getName());
                    bluetoothInfo.setAddress(device.getAddress());
                    bluetoothInfo.setDevice(device);
                    mBondDevices.add(bluetoothInfo);
                }
            }
        }
    }

    /**
     * Unpairs through BluetoothDevice's hidden removeBond, found by reflection. Any failure is
     * printed and swallowed, so callers get no signal.
     */
    private void stopPairBlue(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPermission() {
        if (ContextCompat.checkSelfPermission(XminiApplication.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(DeviceDetectionActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST);
        } else {
            searchBluetooth();
        }
    }

    /**
     * No adapter shows a toast and leaves the screen open. A disabled adapter opens the system
     * enable dialog and comes back through onActivityResult. An enabled one collects bonded
     * devices and, 500 ms later, either goes straight to selection or starts discovery.
     */
    private void searchBluetooth() {
        LogUtils.d(TAG, "searchBluetooth() " + mBondDevices.size());
        if (mBluetoothAdapter == null) {
            ToastUtils.showShort("The phone haven't bluetooth function!");
            return;
        }
        if (mBluetoothAdapter.isEnabled()) {
            getConnectedDevices();
            // Bonded devices mean no scan will run, so the receiver is told to ignore broadcasts.
            if (mBondDevices.size() != 0)
                ifSearchInRange = false;
            // 找设备
            mLlFlag.setVisibility(View.VISIBLE);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mBgAlplaAnimator.start();
                    mTextAlphaAnimator.start();
                    mLogoAlplaAnimator.start();
                    // finish() only schedules the close, so gotoActivity still runs and starts the
                    // next screen.
                    if (mBondDevices.size() != 0) {
                        finish();
                        gotoActivity(SelectActivity.class, false);
                    } else {
                        // Results come through mReceiver, and ACTION_DISCOVERY_FINISHED moves on
                        // to selection.
                        mBluetoothAdapter.startDiscovery();
                    }
                }
            }, 500);
        } else {
            // The flag is hidden while the enable dialog is up; the retry through searchBluetooth
            // shows it again.
            mLlFlag.setVisibility(View.GONE);
            Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(mIntent, OPEN_BLUETOOTH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPEN_BLUETOOTH) {
            // Any other code leaves the screen open.
            if (resultCode == RESULT_OK) {
                searchBluetooth();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only PERMISSIONS_REQUEST is handled; a grant starts the search and a denial closes the
        // screen.
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    searchBluetooth();
                } else {
                    finish();
                }
                return;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending 500 ms start keeps discovery or navigation from beginning after the
        // screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        // Stops the running animators so the rotation does not keep driving the destroyed view.
        // The logo fade ends first, because its end starts the rotation.
        mBgAlplaAnimator.end();
        mTextAlphaAnimator.end();
        mLogoAlplaAnimator.end();
        mDottedRotateAnimator.end();
        // This matches the single registration in initReceiver; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // 扫描结束
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED); // 连接建立到断开
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.setPriority(Integer.MAX_VALUE);
        // register broadcast.
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Builds two tiers before initDefaultDevice regroups them. Bonded devices seen in the scan, or
     * connected, are marked in range and bonded; connected ones go in front. Unbonded scan results
     * go in front if audio/video or if the name contains CLICK, else behind. Example: scanned
     * mouse D, speaker C and peripheral CLICK-2 E, in that order, give [C, E, D].
     */
    public void gotoActivity(Class activity, boolean isDiscovery) {
        ArrayList<BluetoothInfo> list = new ArrayList<>();
        ArrayList<BluetoothInfo> tempList = new ArrayList<>();
        for (BluetoothInfo bi : mBondDevices) {
            for (BluetoothInfo si : mSearchDevices) {
                if (si.getAddress().equalsIgnoreCase(bi.getAddress())) {
                    bi.setInRange(true);
                    bi.setBonded(true);
                    break;
                }
            }
            LogUtils.d(TAG, "gotoActivity:mBondDevices: " + bi.isInRange() + " " + bi.isConnected() + " " + bi.isDefault() + " " + bi.getName());
            if (bi.isConnected()) {
                bi.setInRange(true);
                bi.setBonded(true);
                list.add(bi);
            } else {
                tempList.add(bi);
            }
        }
        for (BluetoothInfo si : mSearchDevices) {
            Boolean isBondDevice = false;
            for (BluetoothInfo bi : mBondDevices) {
                if (bi.getAddress().equalsIgnoreCase(si.getAddress())) {
                    isBondDevice = true;
                    break;
                }
            }
            if (isBondDevice) {
                continue;
            } else {
                int major = si.getDevice().getBluetoothClass().getMajorDeviceClass();
                LogUtils.d(TAG, "gotoActivity:mSearchDevices: " + si.isInRange() + " " + si.isConnected() + " " + si.isDefault() + " " + si.getName());
                if (major == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                    list.add(si);
                } else {
                    // The match is case-sensitive, so a name with "click" in lowercase stays in
                    // the back tier.
                    if (si.getName().contains("CLICK")) {
                        list.add(si);
                    } else {
                        tempList.add(si);
                    }
                }
            }
        }
        list.addAll(tempList);
        list = initDefaultDevice(list);
        Intent intent = new Intent(this, activity);
        // The receiving screen must read these two keys.
        intent.putParcelableArrayListExtra("bluetooth", list);
        intent.putExtra("isDiscovery", isDiscovery);
        startActivity(intent);
    }

    /**
     * Regroups the list as connected devices, then the saved default (the address stored under
     * device_mac), then in-range devices, then the rest, keeping order within each group. The
     * default check comes first, so a connected default sits after the other connected devices. If
     * several entries share the saved address, only the last one survives. An empty saved address
     * matches nothing.
     */
    private ArrayList<BluetoothInfo> initDefaultDevice(ArrayList<BluetoothInfo> list) {
        String defaultMac = (String) SPUtils.get(XminiApplication.getContext(), "device_mac", "");
        // Copying through a LinkedHashSet drops equal entries and keeps the order built by the
        // caller within each group below.
        Set<BluetoothInfo> hs = new LinkedHashSet<>(list);
        list.clear();
        list.addAll(hs);

        List<BluetoothInfo> connectList = new ArrayList<>();
        BluetoothInfo defaultDevice = null;
        List<BluetoothInfo> rangeList = new ArrayList<>();
        List<BluetoothInfo> otherList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            BluetoothInfo info = list.get(i);
            info.setDefault(false);
            // Example: with B's address saved, [B connected, A connected, C in range] becomes [A,
            // B, C].
            if (!TextUtils.isEmpty(defaultMac) && info.getAddress().equalsIgnoreCase(defaultMac)) {
                info.setDefault(true);
                defaultDevice = info;
            } else if (info.isConnected()) {
                connectList.add(info);
            } else if (info.isInRange()) {
                rangeList.add(info);
            } else {
                otherList.add(info);
            }
        }
        // 清空列表
        list.clear();
        // 将已连接的设备添加到列表的最前面
        list.addAll(connectList);
        // 将默认的设备添加到已连接的设备之后
        if (null != defaultDevice) {
            list.add(defaultDevice);
        }
        // 然后添加可搜索到的设备
        list.addAll(rangeList);
        // 添加其他的设备到列表最后
        list.addAll(otherList);
        return list;
    }
}
