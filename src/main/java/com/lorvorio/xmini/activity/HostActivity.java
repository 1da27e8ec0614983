/*
 * Runs the host side of a party: the phone's Wi-Fi address plus a generated port are shown for
 * guests, the host is added to the presenter's member list, and the presenter opens a ZMQ endpoint
 * on that port. One second after creation a delayed task checks Bluetooth, starts and binds
 * MusicService, builds the song list and prompts the user to add music. Picked songs come back
 * from SelectMusicActivity and go to both the adapter and the presenter. The presenter then drives
 * playback through the bound service and calls back into the IHostView methods here to switch
 * tracks, update the play icon and show the member count. A Timer created in onCreate refreshes
 * the played time and seek bar until onDestroy cancels it.
 */
package com.lorvorio.xmini.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.adapter.SelectedSongAdapter;
import com.lorvorio.xmini.bean.ClientBean;
import com.lorvorio.xmini.bean.Song;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.common.BaseActivity;
import com.lorvorio.xmini.dialog.ExitDialog;
import com.lorvorio.xmini.dialog.MsgShowDialog;
import com.lorvorio.xmini.presenter.HostPresenter;
import com.lorvorio.xmini.service.MusicService;
import com.lorvorio.xmini.utils.BlueUtils;
import com.lorvorio.xmini.utils.SPUtils;
import com.lorvorio.xmini.utils.StringUtils;
import com.lorvorio.xmini.utils.TimeUtils;
import com.lorvorio.xmini.utils.WifiUtils;
import com.lorvorio.xmini.view.IHostView;

import java.io.Serializable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主机派对页面
 */
public class HostActivity extends BaseActivity<HostPresenter> implements IHostView, View.OnClickListener {

    /**
     * Extra key under which the presenter's member list is passed to UserShowActivity.
     */
    public static final String PEOPLE_COUNT = "people_count";
    public static final int CONNECTED = 1000;
    public static final int PLAY_OVER = 1001;
    /**
     * Request code for SelectMusicActivity; onActivityResult reads the picked songs only for this
     * code.
     */
    public static final int SELECT_SONG = 1002;
    public static final int EXIT = 1003;
    private TextView mTvPlayed;
    private TextView mTvDuration;
    private SeekBar mSbProgress;
    private RecyclerView mRvSelectedSong;
    private ImageView mIvExit;
    private TextView mTvPartyIp;
    private ImageView mIvPeople;
    private TextView mTvPeopleCount;
    private ImageView mIvAdd;
    private ImageView mIvControl;
    private ImageView mIvPre;
    private ImageView mIvNext;
    private String mHostIp;   //主机ip
    private SelectedSongAdapter mSelectedSongAdapter;
    /**
     * Songs in play order; updateSongUi indexes into it, and it is replaced whole either by the
     * picked list or by updateRv(List).
     */
    private List<Song> mSelectedSong;
    /**
     * Null until the service connection callback arrives, so the seek bar listener checks it
     * before seeking.
     */
    private MusicService mMusicService;
    private Intent mServiceIntent;
    private MusicServiceConn mMusicServiceConn;
    /**
     * Created in onCreate and cancelled in onDestroy; progress tasks run on its background thread.
     */
    private Timer mTimer;
    /**
     * Player taken from the bound service; the progress task skips its work while this is still
     * null.
     */
    private MediaPlayer mMediaPlayer;
    private MsgShowDialog mMsgShowDialog;
    private TokenResp mTokenResp;
    /**
     * Holds the delayed start of the speaker and the player, dropped when the screen is destroyed.
     */
    private Handler mHandler = new Handler();

    @Override
    protected int getLayout() {
        return R.layout.activity_host;
    }

    @Override
    protected void initPresenter() {
        mPresenter = new HostPresenter(this, this);
    }

    @Override
    protected void initView() {
        mTvPlayed = findViewById(R.id.tv_duration_played);
        mTvDuration = findViewById(R.id.tv_music_duration);
        mSbProgress = findViewById(R.id.seekbar);
        mRvSelectedSong = findViewById(R.id.rv_select_song);
        mIvExit = findViewById(R.id.iv_exit);
        mTvPartyIp = findViewById(R.id.tv_party_ip);
        mIvPeople = findViewById(R.id.iv_people);
        mTvPeopleCount = findViewById(R.id.tv_people_count);
        mIvAdd = findViewById(R.id.iv_add);
        mIvControl = findViewById(R.id.iv_play);
        mIvNext = findViewById(R.id.iv_next);
        mIvPre = findViewById(R.id.iv_pre);
    }

    @Override
    protected void initData() {
        //zmq port
        String ipPort = "5" + StringUtils.createCode();
        // A stored token that is missing or fails to read leaves mTokenResp null; the exception is
        // only printed.
        try {
            mTokenResp = SPUtils.getObject(this, "token", TokenResp.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //本机 wifi ip 作为主机 ip
        mHostIp = WifiUtils.getWifiIp();
        //添加自己到clientList中; without a readable account the phone's model names this member
        mPresenter.memberInit(mHostIp, mTokenResp != null ? mTokenResp.getUsername() : Build.MODEL);
        // The address and port shown here are what a guest must know to join; the port is the same
        // string handed to initZMQ below.
        mTvPartyIp.setText("Party ip ->" + mHostIp + ":" + ipPort);

        mMsgShowDialog = new MsgShowDialog(this);
        mPresenter.initZMQ(ipPort);     //初始化zmq
    }

    @Override
    protected void initEvent() {
        mIvExit.setOnClickListener(this);
        mIvAdd.setOnClickListener(this);
        mIvPeople.setOnClickListener(this);
        mIvControl.setOnClickListener(this);
        mIvNext.setOnClickListener(this);
        mIvPre.setOnClickListener(this);

        mSbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; progress set by the timer task also fires this
                // callback with fromUser false, and that must not seek the player back.
                if (fromUser && mMusicService != null) {
                    mMusicService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timer is made here, not in the delayed task, so onDestroy can cancel it even if the
        // screen closes within the first second.
        mTimer = new Timer();
        // Everything that needs the player or the list view waits 1000 ms; until this runs,
        // mMusicService, mMediaPlayer and the adapter stay null.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //监听是否已经连接蓝牙
                mPresenter.getConnectBlutooth();
                BlueUtils.getProfileProxy();
                startMusicService();
                initRv();
                showMsgDialog("Please click the upper right corner icon to add local music.",
                        "OK");
            }
        }, 1000);
    }

    private void initRv() {
        mSelectedSongAdapter = new SelectedSongAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRvSelectedSong.setAdapter(mSelectedSongAdapter);
        mRvSelectedSong.setLayoutManager(linearLayoutManager);
    }

    private void startMusicService() {
        mServiceIntent = new Intent(this, MusicService.class);
        startService(mServiceIntent);
        mMusicServiceConn = new MusicServiceConn();
        // Started and then bound: the bind delivers the service object through MusicServiceConn.
        bindService(mServiceIntent, mMusicServiceConn, Context.BIND_AUTO_CREATE);
    }

    private class MusicServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("leo", "onServiceConnected");
            // The cast holds only if the binder is a MusicService.MusicBinder; any other binder
            // throws ClassCastException here.
            MusicService.MusicBinder musicBinder = (MusicService.MusicBinder) service;
            mMusicService = musicBinder.getMusicService(); //获取服务对象
            mMediaPlayer = mMusicService.getMediaPlayer();
            mPresenter.setMusicService(mMusicService);
            // When a track finishes the presenter decides what comes next; this is the only
            // completion hook set on the player here.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mPresenter.playerCompletionListener();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("leo", "onServiceDisconnected");
        }
    }

    private void updateProgress() {
        // Runs at once and then every 500 ms on the timer thread; view updates are posted to the
        // UI thread because views may not be touched from the timer thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                HostActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaPlayer == null || mSelectedSong == null) {
                            return;
                        }
                        mTvPlayed.setText(TimeUtils.formatMills(mMediaPlayer.getCurrentPosition()));
                        // The bar's scale is the player position in milliseconds, so the max set
                        // in updateSongUi must use the same unit for the bar to fill.
                        mSbProgress.setProgress(mMediaPlayer.getCurrentPosition());
                    }
                });
            }
        }, 0, 500);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounts members on every return to this screen, for example after UserShowActivity
        // closes.
        updatePeopleCount(mPresenter.getClienList());
    }

    @Override
    protected void onDestroy() {
        // Stops the party's messaging before the rest of the teardown.
        mPresenter.cacelZMQ();
        super.onDestroy();
        // Drops the one-second start task, so a screen closed within that second never starts or
        // binds the service.
        mHandler.removeCallbacksAndMessages(null);
        // The player is started and bound only one second after the screen opens.
        if (mServiceIntent != null) {
            // mServiceIntent is set only by startMusicService, so a non-null value means the bind
            // happened and unbindService is not handed an unregistered connection.
            stopService(mServiceIntent);
            unbindService(mMusicServiceConn);
        }
        BlueUtils.closeProfileProxy();
        Log.d("leo", "HostActivity onDestroy");
        // Cancelling stops every progress task scheduled on this timer.
        mTimer.cancel();
        mTimer = null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data, for example when the user backs out of the picker, keeps the current list.
        if (SELECT_SONG == requestCode && data != null) {
            // Unchecked cast: the extra must hold a List of Song.
            mSelectedSong = (List<Song>) data.getSerializableExtra("select_song");
            mSelectedSongAdapter.setData(mSelectedSong);
            // The presenter gets the same list object the adapter shows.
            mPresenter.selectedSong(mSelectedSong);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; only the confirm button of this dialog does.
        final ExitDialog exitDialog = new ExitDialog(this);
        exitDialog.show();
        exitDialog.setOnEventClickListener(new ExitDialog.OnEventClickListener() {
            @Override
            public void onSureClick(View view) {
                // Announces the exit to the party through the presenter before finishing, and
                // finishing then runs the teardown in onDestroy.
                mPresenter.pubMsg("exit");
                exitDialog.dismiss();
                finish();
            }
        });
    }

    @Override
    public void playOrPauseUiChange(int playState) {
        // 1 shows the play image, 2 the pause image; any other value leaves the icon as it is.
        if (1 == playState) {
            mIvControl.setImageResource(R.mipmap.play_rdi_btn_play);
        } else if (2 == playState) {
            mIvControl.setImageResource(R.mipmap.play_rdi_btn_pause);
        }
    }

    @Override
    public void updatePeopleCount(List<ClientBean> clientBeanList) {
        mTvPeopleCount.setText(clientBeanList.size() + "");
    }

    @Override
    public void updateSongUi(int currentTrackIndex) {
        // The index must lie inside mSelectedSong; this call starts playback of that song and also
        // resets the duration label, bar range and highlight.
        Song song = mSelectedSong.get(currentTrackIndex);
        int songDuration = song.getDuration();
        mMusicService.play(song.getPath());
        mTvDuration.setText(TimeUtils.formatMills(songDuration));
        mSbProgress.setMax(songDuration);
        mIvControl.setImageResource(R.mipmap.play_rdi_btn_pause);
        // Schedules a progress task on the shared timer with each track change.
        updateProgress();
        updateRv(currentTrackIndex);
    }

    private void updateRv(int currentTrackIndex) {
        // Clears every flag except the one at currentTrackIndex; for example index 2 in a
        // four-song list leaves only the third song selected, and an index outside the list clears
        // them all.
        for (int i = 0; i < mSelectedSong.size(); i++) {
            Song tempSong = mSelectedSong.get(i);
            if (currentTrackIndex == i) {
                tempSong.setSelected(true);
            } else {
                tempSong.setSelected(false);
            }
            mSelectedSong.set(i, tempSong);
        }
        mSelectedSongAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateRv(List<Song> songList) {
        // Replaces the list reference, so later track indexes from the presenter refer to this
        // list.
        mSelectedSong = songList;
        mSelectedSongAdapter.setData(songList);
    }

    @Override
    public void showMsgDialog(String msg, String eventMsg) {
        mMsgShowDialog.show();
        mMsgShowDialog.setMsg(msg, eventMsg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_exit:
                // The exit icon goes through the same confirmation as the back key.
                onBackPressed();
                break;
            case R.id.iv_add:
                Intent intent = new Intent(this, SelectMusicActivity.class);
                startActivityForResult(intent, SELECT_SONG);
                break;
            case R.id.iv_people:
                //人数
                Intent clientIntent = new Intent(this, UserShowActivity.class);
                // The cast needs the presenter's list to be Serializable.
                clientIntent.putExtra(PEOPLE_COUNT, (Serializable) mPresenter.getClienList());
                startActivity(clientIntent);
                break;
            case R.id.iv_pre:
                mPresenter.playPreSong();
                break;
            case R.id.iv_play:
                mPresenter.playOrPauseSong();
                break;
            case R.id.iv_next:
                mPresenter.playNextSong();
                break;
            default:
                break;
        }
    }

}
