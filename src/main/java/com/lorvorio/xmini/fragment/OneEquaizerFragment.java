/*
 * Equalizer screen with two copies of the volume, bass and treble controls, of which one layout is
 * shown depending on the connected Bluetooth device's name. The volume bars both mirror and set
 * the system music stream volume, and a volume-change broadcast receiver keeps them in step with
 * outside changes. The bass and treble dials send their values to EqualizerPresenter, which
 * reports starting values back through initEqualizer and initBassBoost. The receiver is registered
 * while the view is created and unregistered in onDestroy, together with unbinding the equalizer
 * service.
 */
package com.lorvorio.xmini.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.common.BaseFragment;
import com.lorvorio.xmini.presenter.EqualizerPresenter;
import com.lorvorio.xmini.utils.BlueUtils;
import com.lorvorio.xmini.utils.LogUtils;
import com.lorvorio.xmini.view.IEqualizerView;
import com.lorvorio.xmini.widget.circleSeekbar.CirSeekbar;

public class OneEquaizerFragment extends BaseFragment<EqualizerPresenter> implements IEqualizerView, SeekBar.OnSeekBarChangeListener, CirSeekbar.OnSeekChangeListener {

    /**
     * The 01 controls are restyled by changeUi type 1 and the 02 controls by type 0; both copies
     * stay in step.
     */
    private SeekBar mSbVolume01;
    private CirSeekbar mSbBass01;
    private CirSeekbar mSbTreble01;

    private SeekBar mSbVolume02;
    private CirSeekbar mSbBass02;
    private CirSeekbar mSbTreble02;

    private RelativeLayout mLayoutDevice;
    private RelativeLayout mLayoutOtherDevice;

    private AudioManager mAudioManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initPresenter() {
        mPresenter = new EqualizerPresenter(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_equaizer, container, false);
        initView(view);
        initData();
        initEvent();
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so changeUi finds its views; the equalizer service is started
        // only after the layout has been chosen.
        getConnectBlutooth();
        mPresenter.startEqualizerService();
    }

    private void initView(View view) {
        mLayoutDevice = view.findViewById(R.id.layout_device);
        mLayoutOtherDevice = view.findViewById(R.id.layout_other_device);

        mSbVolume01 = view.findViewById(R.id.sb_volume01);
        mSbBass01 = view.findViewById(R.id.sb_bass01);
        mSbTreble01 = view.findViewById(R.id.sb_treble01);

        mSbVolume02 = view.findViewById(R.id.sb_volume02);
        mSbBass02 = view.findViewById(R.id.sb_bass02);
        mSbTreble02 = view.findViewById(R.id.sb_treble02);
    }

    private void initData() {
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The bar's max is the stream's max index, so progress maps one to one to volume: with max
        // 15, progress 7 is volume index 7.
        mSbVolume01.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mSbVolume01.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mSbVolume02.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mSbVolume02.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        IntentFilter intentFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        getActivity().registerReceiver(mVolumeReceiver, intentFilter);

    }

    private void initEvent() {
        mSbVolume01.setOnSeekBarChangeListener(this);
        mSbBass01.setOnSeekBarChangeListener(this);
        mSbTreble01.setOnSeekBarChangeListener(this);

        mSbVolume02.setOnSeekBarChangeListener(this);
        mSbBass02.setOnSeekBarChangeListener(this);
        mSbTreble02.setOnSeekBarChangeListener(this);
    }

    /**
     * Re-reads the stream volume on every volume broadcast; the onProgressChanged call that
     * follows writes back the value the stream already has.
     */
    private BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSbVolume01.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            mSbVolume02.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    };

    private void getConnectBlutooth() {
        BluetoothDevice bluetoothDevice = BlueUtils.getConnectDevice();
        // With no connected device, changeUi is not called and the layout keeps its inflated
        // visibility.
        if (bluetoothDevice != null) {
            // A name containing "X-mini" selects type 1; any other name, or a null name, selects
            // type 0.
            if (bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("X-mini"))
                changeUi(1);
            else changeUi(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mVolumeReceiver);
        mPresenter.unbindEqualizerService();
    }

    @Override
    public void initEqualizer(final int progress) {
        LogUtils.d("omgsz", "treble progress:" + progress);
        // Applies the treble value to both dials 300 ms later, through a Handler bound to the
        // calling thread's Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSbTreble01.setProgressPercent(true, progress);
                mSbTreble02.setProgressPercent(true, progress);
            }
        }, 300);
    }

    @Override
    public void initBassBoost(final int progress) {
        LogUtils.d("omgsz", "bass progress:" + progress);
        // Applies the bass value to both dials in the same delayed way as initEqualizer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSbBass01.setProgressPercent(true, progress);
                mSbBass02.setProgressPercent(true, progress);
            }
        }, 300);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so updates made from code also set the stream volume.
        switch (seekBar.getId()) {
            case R.id.sb_volume01:
            case R.id.sb_volume02:
                // FLAG_REMOVE_SOUND_AND_VIBRATE stops the system from playing feedback sound or
                // vibration for each change.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                break;

            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChange(CirSeekbar view, int newProgress) {
        // Both copies of a dial make the same presenter call, so either layout controls the same
        // effect.
        switch (view.getId()) {
            case R.id.sb_treble01:
            case R.id.sb_treble02:
                mPresenter.setTreble(newProgress);
                LogUtils.d("omgsz", "treble:" + newProgress);
                break;
            case R.id.sb_bass01:
            case R.id.sb_bass02:
                mPresenter.setBassBoost(newProgress);
                LogUtils.d("omgsz", "bass:" + newProgress);
                break;

            default:
                break;
        }
    }

    public void changeUi(int type) {
        // Returns without doing anything if any view is still null, for example when called before
        // onCreateView has run.
        if (mLayoutDevice == null || mLayoutOtherDevice == null || mSbTreble01 == null || mSbBass01 == null || mSbTreble02 == null || mSbBass02 == null)
            return;

        // Type 0 shows the other-device layout and type 1 the device layout; any other value
        // changes nothing.
        switch (type) {
            case 0:
                mLayoutDevice.setVisibility(View.INVISIBLE);
                mLayoutOtherDevice.setVisibility(View.VISIBLE);
                mSbTreble02.setBgColor(mContext.getResources().getColor(R.color.grey03), mContext.getResources().getColor(R.color.main_black), mContext.getResources().getColor(R.color.grey03));
                mSbBass02.setBgColor(mContext.getResources().getColor(R.color.grey03), mContext.getResources().getColor(R.color.main_black), mContext.getResources().getColor(R.color.grey03));
                break;
            case 1:
                mLayoutDevice.setVisibility(View.VISIBLE);
                mLayoutOtherDevice.setVisibility(View.INVISIBLE);
                mSbTreble01.setBgColor(mContext.getResources().getColor(R.color.grey01), mContext.getResources().getColor(R.color.grey01), mContext.getResources().getColor(R.color.grey02));
                mSbBass01.setBgColor(mContext.getResources().getColor(R.color.grey01), mContext.getResources().getColor(R.color.grey01), mContext.getResources().getColor(R.color.grey02));
                break;

            default:
                break;
        }
    }
}
