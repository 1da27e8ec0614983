/*
 * Main screen after login: a two-page pager holding a device list (DeviceFragment) and an
 * equalizer (OneEquaizerFragment), with tab icons, a title and a popup menu. Page changes and tab
 * taps keep the title, the tab selection state and the reported session name in step. Whether a
 * Bluetooth device is connected decides whether the equalizer page can be reached; the
 * noDeviceConnect flag gates tab taps and setScanScroll gates swiping. The device fragment reports
 * connection changes through onConnectChange and onConnectLost, which update that gate and choose
 * the equalizer layout. The fragments are created 100 ms after initData, so anything using them
 * depends on that delayed step having run.
 */
package com.lorvorio.xmini.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.XminiApplication;
import com.lorvorio.xmini.adapter.FragmentAdapter;
import com.lorvorio.xmini.bean.BluetoothInfo;
import com.lorvorio.xmini.common.BaseActivity;
import com.lorvorio.xmini.dialog.FirstInfoDialog;
import com.lorvorio.xmini.dialog.MenuPopup;
import com.lorvorio.xmini.dialog.MsgShowDialog;
import com.lorvorio.xmini.dialog.TermsDialog;
import com.lorvorio.xmini.fragment.DeviceFragment;
import com.lorvorio.xmini.fragment.OneEquaizerFragment;
import com.lorvorio.xmini.utils.BlueUtils;
import com.lorvorio.xmini.utils.SPUtils;
import com.lorvorio.xmini.utils.ScreenUtils;
import com.lorvorio.xmini.widget.CustomViewPager;

import java.util.ArrayList;

public class SelectActivity extends BaseActivity implements DeviceFragment.OnFragmentListener, View.OnClickListener,
        MenuPopup.OnPopListener {
    private RelativeLayout mRlBluetooth;
    private RelativeLayout mRlEqualizer;
    private ImageView mIvBluetooth;
    private ImageView mIvEqualizer;
    private View mViewBluetooth;
    private View mViewEqualizer;
    private ImageView mIvMenu;
    private CustomViewPager mViewPager;
    private MenuPopup mMenuPopup;
    private TermsDialog mTermsDialog;
    private DeviceFragment mDeviceFragment;
    private FragmentAdapter mFragmentAdapter;
    private TextView mTopTitle;
    private OneEquaizerFragment mOneEquaizerFragment;
    /**
     * True when BlueUtils reports no connected device; when true, the equalizer tab tap shows a
     * dialog instead of switching pages.
     */
    private boolean noDeviceConnect;
    /**
     * Device list passed in through the launching intent's "bluetooth" extra and forwarded
     * unchanged to DeviceFragment's arguments.
     */
    private ArrayList<BluetoothInfo> mBluetoothList;
    private FirstInfoDialog mFirstInfoDialog;
    private MsgShowDialog mMsgShowDialog;

    @Override
    protected int getLayout() {
        return R.layout.activity_select;
    }

    @Override
    protected void initPresenter() {
    }

    /**
     * Removes the toolbar navigation icon on this screen.
     */
    @Override
    protected void initToolbar() {
        super.initToolbar();
        mToolbar.setNavigationIcon(null);
    }

    @Override
    protected void initView() {
        mRlBluetooth = findViewById(R.id.rl_bluetooth);
        mRlEqualizer = findViewById(R.id.rl_equalizer);
        mIvBluetooth = findViewById(R.id.iv_bluetooth);
        mIvEqualizer = findViewById(R.id.iv_equalizer);
        mViewBluetooth = findViewById(R.id.view_bluetooth);
        mViewEqualizer = findViewById(R.id.view_equalizer);
        mIvMenu = findViewById(R.id.iv_menu);
        mTopTitle = findViewById(R.id.tv_top_title);
        mViewPager = findViewById(R.id.viewpage);
    }

    @Override
    protected void initData() {
        mTopTitle.setText(R.string.select_device);

        // Read before getConnectBlutooth and the fragment setup; it may be null if the launching
        // intent has no such extra.
        mBluetoothList = getIntent().getParcelableArrayListExtra("bluetooth");
        getConnectBlutooth();
        mMenuPopup = new MenuPopup(this);
        mTermsDialog = new TermsDialog(this);

        // A stored "has_install" flag that is missing or false means first use, and the intro
        // dialog is shown.
        boolean has_install = (boolean) SPUtils.get(this, "has_install", false);
        if (!has_install) {
            mFirstInfoDialog = new FirstInfoDialog(this);
            mFirstInfoDialog.show();
        }

        // Fragment creation is posted 100 ms later, so mDeviceFragment and mOneEquaizerFragment
        // stay null until the runnable runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initFragment();
            }
        }, 100);
    }

    /**
     * Builds both pages in order, device list at index 0 and equalizer at index 1. The indexes
     * used in onPageSelected and onClick rely on this order. It also marks the Bluetooth tab as
     * selected for the starting page.
     */
    private void initFragment() {
        mDeviceFragment = new DeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("bluetooth", mBluetoothList);
        // Forwards the launching intent's "isDiscovery" flag, defaulting to false.
        bundle.putBoolean("isDiscovery", getIntent().getBooleanExtra("isDiscovery", false));
        mDeviceFragment.setArguments(bundle);
        mOneEquaizerFragment = new OneEquaizerFragment();
        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
        mFragmentAdapter.addFragment(mDeviceFragment);
        mFragmentAdapter.addFragment(mOneEquaizerFragment);
        mViewPager.setAdapter(mFragmentAdapter);
        mIvBluetooth.setSelected(true);
        mViewBluetooth.setSelected(true);
    }

    /**
     * Sets the initial swipe lock: with no connected device, swiping is turned off so the
     * equalizer page can't be reached by gesture.
     */
    private void getConnectBlutooth() {
        BluetoothDevice connectDevice = BlueUtils.getConnectDevice();
        if (connectDevice == null) {
            noDeviceConnect = true;
            mViewPager.setScanScroll(false);
        } else {
            noDeviceConnect = false;
            mViewPager.setScanScroll(true);
        }
    }

    @Override
    protected void initEvent() {
        mRlBluetooth.setOnClickListener(this);
        mRlEqualizer.setOnClickListener(this);
        mIvMenu.setOnClickListener(this);
        mMenuPopup.setOnPopupListener(this);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Only positions 0 and 1 exist. Each sets the title, toggles the icon and underline
            // selection of both tabs, and reports the matching session name.
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        mTopTitle.setText(R.string.select_device);
                        mIvBluetooth.setSelected(true);
                        mViewBluetooth.setSelected(true);
                        mIvEqualizer.setSelected(false);
                        mViewEqualizer.setSelected(false);
                        ((XminiApplication) getApplication()).sendSession("DeviceShowPage");
                        break;
                    case 1:
                        mTopTitle.setText(R.string.equalizer);
                        mIvBluetooth.setSelected(false);
                        mViewBluetooth.setSelected(false);
                        mIvEqualizer.setSelected(true);
                        mViewEqualizer.setSelected(true);
                        ((XminiApplication) getApplication()).sendSession("EqualizerPage");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Called by CustomViewPager on a scroll attempt; it builds a fresh dialog each time,
        // asking the user to connect a device first.
        mViewPager.setOnScrollListener(new CustomViewPager.OnScrollListener() {
            @Override
            public void onScroll(MotionEvent ev) {
                mMsgShowDialog = new MsgShowDialog(SelectActivity.this, getString(R.string.please_connect_to_a_device_first));
                mMsgShowDialog.show();
            }
        });
    }

    /**
     * Reports "DeviceShowPage" here because the pager starts on page 0 and onPageSelected is not
     * called for that initial page.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((XminiApplication) getApplication()).sendSession("DeviceShowPage");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_bluetooth:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.rl_equalizer:
                // Uses the flag rather than the swipe lock, because setCurrentItem would move the
                // pager regardless of setScanScroll.
                if (noDeviceConnect) {
                    mMsgShowDialog = new MsgShowDialog(this, getString(R.string.please_connect_to_a_device_first));
                    mMsgShowDialog.show();
                    return;
                }
                mViewPager.setCurrentItem(1);
                break;
            case R.id.iv_menu:
                mMenuPopup.display(mIvMenu);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-reads the connected device on each change. With none, it locks swiping and returns
     * without touching the equalizer; otherwise it unlocks swiping and picks an equalizer layout.
     */
    @Override
    public void onConnectChange() {
        BluetoothDevice connectDevice = BlueUtils.getConnectDevice();
        if (connectDevice == null) {
            noDeviceConnect = true;
            mViewPager.setScanScroll(false);
            return;
        }
        noDeviceConnect = false;
        mViewPager.setScanScroll(true);
        String address = connectDevice.getAddress();
        String name = connectDevice.getName();

        // Layout 1 is chosen when the address starts with one of the listed prefixes, or with the
        // last prefix and a name containing the given text; every other device gets layout 0. The
        // name null check guards only that last case.
        if (address.startsWith("88:") || address.startsWith("F4:4E:FD") || address.startsWith("00:02:37") ||
                address.startsWith("BF:31:7A") || address.startsWith("00:") || (address.startsWith("20:16:05") && name != null && name.contains("X-mini"))) {
            mOneEquaizerFragment.changeUi(1);
        } else {
            mOneEquaizerFragment.changeUi(0);
        }
    }

    /**
     * Returns to the device page and resets the tab state directly, so the tabs are right even
     * when the pager was already on page 0 and fires no onPageSelected.
     */
    @Override
    public void onConnectLost() {
        mViewPager.setCurrentItem(0);
        mTopTitle.setText(R.string.select_device);
        mIvBluetooth.setSelected(true);
        mViewBluetooth.setSelected(true);
        mIvEqualizer.setSelected(false);
        mViewEqualizer.setSelected(false);
    }

    @Override
    public void onPopClick(View v) {
        switch (v.getId()) {
            case R.id.tv_terms:
                openBrowser();
                break;
            case R.id.tv_scan:
                // 扫描更新发现页蓝牙列表
                mDeviceFragment.searchBluetooth();
                break;
            case R.id.tv_party:
                gotoActivity(PartyMenuActivity.class);
                break;
            // Logout clears the stored "token", opens the login screen and finishes this activity
            // so Back does not return to it.
            case R.id.tv_logout:
                SPUtils.remove(this, "token");
                gotoActivity(LoginActivity.class);
                finish();
                break;
        }
    }

    /**
     * Same as on the registration screen: builds a page address from the version name and opens it
     * through a browser chooser.
     */
    private void openBrowser() {
        String version = ScreenUtils.getVersionName(this);
        String url = "https://vendor.example/appinfo.php?id=" + version;
        Uri uri = Uri.parse(url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(Intent.createChooser(intent, getString(R.string.please_select_the_browser)));
    }
}
