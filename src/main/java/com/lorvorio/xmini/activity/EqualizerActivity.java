/*
 * Lets the user set music volume, bass boost and treble through two matching rows of seek bars.
 * Volume goes straight to the AudioManager music stream and is refreshed from the system volume
 * broadcast. Bass and treble go to EqualizerPresenter, which reports levels back through
 * initBassBoost and initEqualizer. The presenter's service is started in onCreate and unbound in
 * onDestroy, where the receiver registered in initData is also removed.
 */
package com.lorvorio.xmini.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.common.BaseActivity;
import com.lorvorio.xmini.presenter.EqualizerPresenter;
import com.lorvorio.xmini.utils.ToastUtils;
import com.lorvorio.xmini.view.IEqualizerView;

public class EqualizerActivity extends BaseActivity<EqualizerPresenter> implements IEqualizerView, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private ImageView mIvLeft;
    private ImageView mIvRight;
    private TextView mTvTitle;
    private SeekBar mSbVolume01;
    private SeekBar mSbBass01;
    private SeekBar mSbTreble01;
    private SeekBar mSbVolume02;
    private SeekBar mSbBass02;
    private SeekBar mSbTreble02;
    private AudioManager mAudioManager;

    @Override
    protected int getLayout() {
        return R.layout.activity_equalizer;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        // Clears the navigation icon set by the base toolbar setup.
        mToolbar.setNavigationIcon(null);
    }

    @Override
    protected void initPresenter() {
        mPresenter = new EqualizerPresenter(this, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter.startEqualizerService();
    }

    @Override
    protected void initView() {
        mIvLeft = findViewById(R.id.iv_left);
        mIvRight = findViewById(R.id.iv_right);
        mTvTitle = findViewById(R.id.tv_top_title);
        mSbVolume01 = findViewById(R.id.sb_volume01);
        mSbBass01 = findViewById(R.id.sb_bass01);
        mSbTreble01 = findViewById(R.id.sb_treble01);
        mSbVolume02 = findViewById(R.id.sb_volume02);
        mSbBass02 = findViewById(R.id.sb_bass02);
        mSbTreble02 = findViewById(R.id.sb_treble02);
    }

    @Override
    protected void initData() {
        mTvTitle.setText("Equalizer");
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Both volume bars take the music stream's own range, so progress maps one to one onto
        // volume steps; a max of 15 gives positions 0 to 15.
        mSbVolume01.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mSbVolume01.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mSbVolume02.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mSbVolume02.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // This action is not a public SDK constant. The receiver ignores the extras and re-reads
        // the music stream.
        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(mVolumeReceiver, filter);
    }

    @Override
    protected void initEvent() {
        mIvLeft.setOnClickListener(this);
        mIvRight.setOnClickListener(this);
        mSbVolume01.setOnSeekBarChangeListener(this);
        mSbBass01.setOnSeekBarChangeListener(this);
        mSbTreble01.setOnSeekBarChangeListener(this);
        mSbVolume02.setOnSeekBarChangeListener(this);
        mSbBass02.setOnSeekBarChangeListener(this);
        mSbTreble02.setOnSeekBarChangeListener(this);
    }

    private BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both rows are reset together, so they follow volume changes made by the keys or
            // elsewhere.
            int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mSbVolume01.setProgress(currentVolume);
            mSbVolume02.setProgress(currentVolume);
        }
    };

    @Override
    public void initEqualizer(int progress) {
        // The same level goes to both treble bars; setProgress clamps it to each bar's range.
        mSbTreble01.setProgress(progress);
        mSbTreble02.setProgress(progress);
    }

    @Override
    public void initBassBoost(int progress) {
        mSbBass01.setProgress(progress);
        mSbBass02.setProgress(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Each pair of bars shares one case, so either row drives the same setting. No show-UI
        // flag is passed, so no system volume panel appears.
        int progress = seekBar.getProgress();
        switch (seekBar.getId()) {
            case R.id.sb_volume01:
            case R.id.sb_volume02:
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                break;
            case R.id.sb_bass01:
            case R.id.sb_bass02:
                ToastUtils.showShort(progress + "");
                mPresenter.setBassBoost(progress);
                break;
            case R.id.sb_treble01:
            case R.id.sb_treble02:
                ToastUtils.showShort(progress + "");
                mPresenter.setTreble(progress);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left:
                ToastUtils.showShort("LEFT");
                break;
            case R.id.iv_right:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The teardown undoes initData and onCreate before the base class's own onDestroy runs.
        unregisterReceiver(mVolumeReceiver);
        mPresenter.unbindEqualizerService();
        super.onDestroy();
    }
}
