/*
 * Runs the client-side music screen. It reads the host and local addresses from the launching
 * intent and passes them to ClientPresenter. It also starts and binds MusicService so that
 * playback goes through that service's MediaPlayer. Button taps go to the presenter, which calls
 * back through IClientView methods such as updateSongUi and playOrPauseUiChange to play a song and
 * update the controls. Songs picked in SelectMusicActivity return through onActivityResult, and
 * the same list object goes to the presenter, the adapter and this activity. A Timer polls the
 * player to move the seek bar, and onDestroy shuts down the presenter's links, the service, the
 * timer and the Bluetooth proxy.
 */
package com.lorvorio.xmini.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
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
import com.lorvorio.xmini.bean.Song;
import com.lorvorio.xmini.common.BaseActivity;
import com.lorvorio.xmini.dialog.ExitDialog;
import com.lorvorio.xmini.dialog.MsgShowDialog;
import com.lorvorio.xmini.presenter.ClientPresenter;
import com.lorvorio.xmini.service.MusicService;
import com.lorvorio.xmini.utils.BlueUtils;
import com.lorvorio.xmini.utils.LogUtils;
import com.lorvorio.xmini.utils.TimeUtils;
import com.lorvorio.xmini.view.IClientView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/****************************************
 * 功能说明: 客户端Activity，负责和服务端进行通信
 ******************************************/
public class ClientActivity extends BaseActivity<ClientPresenter> implements IClientView , View.OnClickListener {
    /**
     * Read from the "clientIp" extra, and also used to build the exit message sent to the host.
     */
    private String mLocalIp;
    private String mHostIp;
    private ImageView mIvExit;
    private ImageView mIvAdd;
    private TextView mTvDuration;
    private ImageView mIvNext;
    private ImageView mIvControl;
    private ImageView mIvPre;
    //显示对话框
    private MsgShowDialog mMsgShowDialog;
    /**
     * Null until a selection returns or the presenter supplies a list through updateRv(List);
     * updateSongUi and updateRv(int) index into it.
     */
    private List<Song> mSelectedSong ;
    /**
     * Created in onCreate, then cancelled and nulled in onDestroy; each updateSongUi call
     * schedules another repeating task on it.
     */
    private Timer mTimer;
    private SeekBar mSbProgress;
    /**
     * Taken from the bound service in onServiceConnected and null before then, which is why the
     * progress task checks it.
     */
    private MediaPlayer mMediaPlayer;
    private TextView mTvPlayed;
    /**
     * Stays null until the binding completes, so the seek bar listener guards against it.
     */
    private MusicService mMusicService;
    private MusicServiceConn mMusicServiceConn;
    private Intent mServiceIntent;
    /**
     * Built with the main thread's looper because fields are initialised on the thread that
     * creates the activity; onDestroy clears its pending callbacks.
     */
    private Handler mHandler = new Handler();
    private RecyclerView mRvSelectedSong;
    private SelectedSongAdapter mSelectedSongAdapter;
    //接收的标识符
    public static final int TRANSFERED = 2000;
    //播放结束标识符
    public static final int PLAY_OVER = 2001;
    //选中歌曲标识符
    public static final int SELECT_SONGS = 2002 ;
    public static final int EXIT = 2003;

    @Override
    protected int getLayout() {
        return R.layout.activity_client;
    }

    @Override
    protected void initPresenter() {
        mPresenter = new ClientPresenter(this,this);
    }

    @Override
    protected void initView() {
        mTvPlayed = findViewById(R.id.tv_duration_played);
        mTvDuration = findViewById(R.id.tv_music_duration);
        mSbProgress = findViewById(R.id.seekbar);

        mRvSelectedSong = findViewById(R.id.rv_select_song);

        mIvExit = findViewById(R.id.iv_exit);
        mIvAdd = findViewById(R.id.iv_add);
        mIvControl = findViewById(R.id.iv_play);
        mIvNext = findViewById(R.id.iv_next);
        mIvPre = findViewById(R.id.iv_pre);

    }

    /**
     * The service is started last, and its binding completes later through MusicServiceConn, so
     * mMusicService is still null when this method returns.
     */
    @Override
    protected void initData() {
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and such nulls go to the presenter
        // unchanged.
        mHostIp = intent.getStringExtra( "hostIp");
        mLocalIp = intent.getStringExtra("clientIp");
        mPresenter.init(mHostIp,mLocalIp);
        //获取蓝牙代理
        BlueUtils.getProfileProxy();

        //初始化RV
        initRv();

        startMusicService();
    }

    @Override
    protected void initEvent() {
        mIvAdd.setOnClickListener(this);
        mIvExit.setOnClickListener(this);
        mIvControl.setOnClickListener(this);
        mIvNext.setOnClickListener(this);
        mIvPre.setOnClickListener(this);
        /**
         * 拖动播放
         */
        mSbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The polling task's setProgress calls also trigger this callback with fromUser
                // false, so without this check the player would seek to its own position every 500
                // ms. Progress is in milliseconds because the max is set to the song duration.
                if(fromUser&&mMusicService!=null){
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

    /**
     * 初始化RV
     */
    private void initRv(){
        // The adapter has no data until a selection arrives through onActivityResult or
        // updateRv(List).
        mSelectedSongAdapter = new SelectedSongAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRvSelectedSong.setAdapter(mSelectedSongAdapter);
        mRvSelectedSong.setLayoutManager(linearLayoutManager);
    }

    /**
     * 开启service
     */
    private void startMusicService() {
        // The service is both started and bound, so it outlives the binding alone; this is why
        // onDestroy both stops and unbinds it.
        mServiceIntent = new Intent(this,MusicService.class);
        startService(mServiceIntent);
        mMusicServiceConn = new MusicServiceConn();
        bindService(mServiceIntent, mMusicServiceConn, BIND_AUTO_CREATE);

    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before any updateSongUi call schedules progress tasks on it.
        mTimer = new Timer();
        mMsgShowDialog = new MsgShowDialog(this);
        // Shows the hint one second after creation, on the main thread's looper, unless the
        // screen is gone by then.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showMsgDialog("Please click the upper right corner icon to add local music." , "OK");
            }
        } , 1000);
    }

    /**
     * 每500毫秒手动更新播放进度
     */
    private void updateProgress() {
        // Runs on the Timer's background thread, starting at once and repeating every 500 ms.
        // Views may only be touched on the main thread, so the update is posted through
        // runOnUiThread. For example, at 83500 ms played, the label shows the formatted time and
        // the bar moves to 83500 out of a max equal to the duration.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mMediaPlayer!=null&&mSelectedSong!=null) {
                            mTvPlayed.setText(TimeUtils.formatMills(mMediaPlayer.getCurrentPosition()));
                            mSbProgress.setProgress(mMediaPlayer.getCurrentPosition());
                        }
                    }
                });
            }
        } , 0 , 500);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the song picker's result is handled, and resultCode is not checked. A null data
        // intent leaves the current list as it was.
        if(SELECT_SONGS == requestCode && null != data){
            //将选中歌曲交给SelectedSongAdapter
            mSelectedSong = (List<Song>) data.getSerializableExtra("select_song");
            mPresenter.selectedSong(mSelectedSong);
            mSelectedSongAdapter.setData(mSelectedSong);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the delayed hint runnable so it cannot open a dialog after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        mPresenter.cancelZMQ();
        mPresenter.unRegisterReceiver();
        stopService(mServiceIntent);
        unbindService(mMusicServiceConn);
        // Cancelling stops every progress task scheduled by updateProgress.
        mTimer.cancel();
        mTimer = null;
        BlueUtils.closeProfileProxy();
    }


    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; only confirming in ExitDialog sends the exit
        // message and finishes.
        ExitDialog exitDialog = new ExitDialog(this);
        exitDialog.show();
        exitDialog.setOnEventClickListener(new ExitDialog.OnEventClickListener() {
            @Override
            public void onSureClick(View view) {
                // Produces "exit:" followed by the local address, or "exit:null" when the extra
                // was missing.
                String msg = "exit:" + mLocalIp;
                mPresenter.sendMsgToHost(msg);
                exitDialog.dismiss();
                finish();
            }
        });
    }

    @Override
    public void showMsgDialog(String msg, String eventMsg) {
        mMsgShowDialog.show();
        mMsgShowDialog.setMsg(msg, eventMsg);
    }

    @Override
    public void updateSongUi(int index) {
        Song song = mSelectedSong.get(index);
        int duration = song.getDuration();
        mMusicService.play(song.getPath());
        mTvDuration.setText(TimeUtils.formatMills(duration));
        mSbProgress.setMax(duration);
        mIvControl.setImageResource(R.mipmap.play_rdi_btn_pause);
        // Adds another repeating task on each call, on top of any already scheduled.
        updateProgress();
        updateRv(index);

    }

    @Override
    public void playOrPauseUiChange(int playState) {
         //1: 暂停, 2: 播放
         if(1 == playState){
            mIvControl.setImageResource(R.mipmap.play_rdi_btn_play);
        }else if(2 == playState){
            mIvControl.setImageResource(R.mipmap.play_rdi_btn_pause);
        }
    }

    /**
     * 根据position更新RV
     * @param position 当前播放歌曲的位置
     */
    private void updateRv(int position){
        for(int i = 0 ; i < mSelectedSong.size() ; i++){
            Song tempSong = mSelectedSong.get(i);
            if(position == i){
                tempSong.setSelected(true);
            }else{
                tempSong.setSelected(false);
            }
            mSelectedSong.set(i,tempSong);
        }
        mSelectedSongAdapter.notifyDataSetChanged();
    }

    /**
     * 更新RV
     * @param songList
     */
    @Override
    public void updateRv(List<Song> songList){
        this.mSelectedSong = songList;
        mSelectedSongAdapter.setData(songList);
    }

    @Override
    public void onClick(View view) {
        // Previous, play/pause and next go to the presenter. Exit goes through the back-press
        // confirmation, and add opens the picker, whose result comes back under SELECT_SONGS.
        switch (view.getId()){
            case R.id.iv_exit:
                onBackPressed();

                break;
            case R.id.iv_add:
                Intent intent = new Intent(this,SelectMusicActivity.class);
                startActivityForResult(intent,SELECT_SONGS);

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
        }
    }

    /**
     * 服务连接
     */
    private class MusicServiceConn implements ServiceConnection{

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("devlog", "onServiceConnected");

            // The cast works only because MusicService returns its own MusicBinder, which means it
            // is a local, in-process binding.
            MusicService.MusicBinder musicBinder = (MusicService.MusicBinder) iBinder;
            mMusicService = musicBinder.getMusicService();
            mMediaPlayer = mMusicService.getMediaPlayer();
            mPresenter.setMusicService(mMusicService);
            // The completion listener sits on the service's player, and the presenter decides what
            // plays next.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mPresenter.playerCompletionListener();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logs; mMusicService and mMediaPlayer keep their last values.
            LogUtils.d("devlog","onServiceDisconnected");
        }
    }
}
