/*
 * Lets the user either host a party or join one. Hosting opens HostActivity only when BlueUtils
 * reports a connected Bluetooth device, checked again on each tap; otherwise a dialog asks the
 * user to connect first. Joining passes the typed host IP, this phone's Wi-Fi IP read in initData
 * and a display name to the presenter, and does nothing when the field is empty. Taps that
 * NoDoubleClickUtils flags as repeats are ignored.
 */
package com.lorvorio.xmini.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.common.BaseActivity;
import com.lorvorio.xmini.dialog.MsgShowDialog;
import com.lorvorio.xmini.presenter.PartyMenuPresenter;
import com.lorvorio.xmini.utils.BlueUtils;
import com.lorvorio.xmini.utils.LogUtils;
import com.lorvorio.xmini.utils.NoDoubleClickUtils;
import com.lorvorio.xmini.utils.SPUtils;
import com.lorvorio.xmini.utils.WifiUtils;
import com.lorvorio.xmini.view.IPartyMenuView;

/**
 * The page to start or enter a party
 * 选择派对（主机或者房客）
 */

public class PartyMenuActivity extends BaseActivity<PartyMenuPresenter> implements IPartyMenuView, View.OnClickListener {

    public static final String HOSTIP = "hostIp";
    public static final String LOCALIP = "clientIp";

    private String mLocalIp;
    private EditText mEtHostIp;
    private Button mBtnStartParty;
    private Button mBtnEnterParty;
    /**
     * Whether a Bluetooth device was connected at the last check; refreshed in onCreate and on
     * each start-party tap.
     */
    private boolean hasDeviceConnect;
    /**
     * Read in onCreate; null when no token is stored or it fails to read, in which case the
     * phone's model is used as the name.
     */
    private TokenResp mTokenResp;


    @Override
    protected int getLayout() {
        return R.layout.activity_party_menu;
    }

    @Override
    protected void initPresenter() {
        mPresenter = new PartyMenuPresenter(this, this);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
    }

    @Override
    protected void initView() {
        mBtnStartParty = findViewById(R.id.btn_start_party);
        mBtnEnterParty = findViewById(R.id.btn_enter_party);
        mEtHostIp = findViewById(R.id.et_host_ip);
    }

    @Override
    protected void initData() {
        // Read once when the screen is set up; a network change afterwards is not picked up.
        mLocalIp = WifiUtils.getWifiIp();
        LogUtils.d("local host ip :" + mLocalIp);
    }

    @Override
    protected void initEvent() {
        mBtnStartParty.setOnClickListener(this);
        mBtnEnterParty.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getConnectBlutooth();
        try {
            mTokenResp = SPUtils.getObject(this, "token", TokenResp.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getConnectBlutooth() {
        //检查是否已经连接蓝牙设备
        BluetoothDevice connectDevice = BlueUtils.getConnectDevice();
        if (connectDevice != null) {
            hasDeviceConnect = true;
        } else {
            hasDeviceConnect = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Repeat taps are dropped before any button is handled, so HostActivity or the join
        // request is not started twice.
        if (NoDoubleClickUtils.isDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_start_party:
                // A speaker may have been connected since this screen was made.
                getConnectBlutooth();
                if (hasDeviceConnect) {
                    Intent intent = new Intent(this, HostActivity.class);
                    startActivity(intent);
                } else {
                    MsgShowDialog msgShowDialog = new MsgShowDialog(this, getString(R.string.please_connect_to_a_device_first));
                    msgShowDialog.show();
                }
                break;
            case R.id.btn_enter_party:
                //输入IP地址
                String hostIp = mEtHostIp.getText().toString().trim();
                // An empty field is ignored without any message; no format check is done here.
                if (!TextUtils.isEmpty(hostIp)) {
                    // Without a readable account the phone's model names this guest.
                    mPresenter.enterParty(hostIp, mLocalIp,
                            mTokenResp != null ? mTokenResp.getUsername() : Build.MODEL);
                }
                break;
            default:
                break;
        }
    }
}
