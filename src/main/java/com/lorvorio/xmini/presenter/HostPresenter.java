/*
 * Runs the host side of a party in which one device at a time plays to a Bluetooth speaker. A REP
 * socket thread receives join, play_over and exit requests, echoes each back and hands it to
 * mHandler, which updates the member list or passes the turn on. A PUB socket on the request port
 * plus 11 announces "transfering:<client ip>-<speaker address>" to clients. Local playback steps
 * through mSelectedSong by mPosition and is allowed only while hasSpeaker is true. memberInit must
 * run before client messages arrive, and initZMQ before pubMsg, since each relies on state those
 * calls create.
 */
package com.lorvorio.xmini.presenter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.lorvorio.xmini.activity.HostActivity;
import com.lorvorio.xmini.bean.ClientBean;
import com.lorvorio.xmini.bean.Song;
import com.lorvorio.xmini.common.BasePresenter;
import com.lorvorio.xmini.dialog.SelectMsgDialog;
import com.lorvorio.xmini.service.MusicService;
import com.lorvorio.xmini.utils.BlueUtils;
import com.lorvorio.xmini.utils.LogUtils;
import com.lorvorio.xmini.view.IHostView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class HostPresenter extends BasePresenter<IHostView> {
    /**
     * Party members in join order. Index 0 is the host entry added by memberInit, so index 1 is
     * the first client to join.
     */
    private List<ClientBean> mClients;

    private ZMQ.Context mZMQContext;
    private ZMQ.Socket mRepSocket;
    private ZMQ.Socket mPublisher;
    /**
     * The one thread that makes, uses and closes the publisher, in the order asked.
     */
    private ExecutorService mPubExecutor = Executors.newSingleThreadExecutor();
    private MusicService mMusicService;
    private BluetoothDevice mConnectBluetooth;

    public List<ClientBean> getClienList() {
        return mClients;
    }


    public void setMusicService(MusicService musicService) {
        mMusicService = musicService;
    }

    public void memberInit(String ip, String username) {
        mClients = new ArrayList<>();
        mClients.add(new ClientBean(ip, username + "(You)", 1, false));
    }

    private List<Song> mSelectedSong;
    private int mPosition;

    /**
     * Keeps the given list object itself, not a copy, so transferPermission clearing it also
     * empties the caller's list. Playback restarts at the first song only when this device holds
     * the speaker.
     */
    public void selectedSong(List<Song> songList) {
        mSelectedSong = songList;
        Log.d("leo", "transfer select song is:" + mSelectedSong.size());
        mPosition = 0;
        if (hasSpeaker) {
            playMusic(mPosition);
        }
    }

    /**
     * Playback itself is requested through the view's updateSongUi. An empty list or an
     * out-of-range position does nothing.
     */
    private void playMusic(int position) {
        if (mSelectedSong.size() > 0) {
            if (position < mSelectedSong.size()) {
                mView.updateSongUi(position);
            }
        }
    }

    public void playPreSong() {
        if (!hasSpeaker) {
            mView.showMsgDialog("You don't has speaker play permission.", "OK");
        } else {
            if (mSelectedSong == null || mSelectedSong.size() == 0) {
                mView.showMsgDialog("You should select some local music first.", "OK");
            } else {
                //设置播放按钮可见
                mView.playOrPauseUiChange(1);
                if (mPosition > 0) {
                    mPosition--;
                    playMusic(mPosition);
                } else {
                    // At the first song the UI is set to state 2, the value playOrPauseSong uses
                    // after resuming, and a message is shown instead of moving back.
                    mView.playOrPauseUiChange(2);
                    mView.showMsgDialog("The first song.", "OK");
                }
            }
        }
    }

    /**
     * Called when a song ends: it moves to the next song, or after the last one hands the speaker
     * on. With 3 songs and mPosition 2, the test 2 < 2 fails and transferPermission runs; an empty
     * list gives size - 1 = -1 and also transfers.
     */
    public void playerCompletionListener() {
        //设置播放按钮可见
        mView.playOrPauseUiChange(1);
        if (mSelectedSong != null && (mPosition < mSelectedSong.size() - 1)) {
            mPosition++;
            playMusic(mPosition);
        } else {
            if (mSelectedSong != null) {
                transferPermission();
            }
        }
    }

    public void playOrPauseSong() {
        if (!hasSpeaker) {
            mView.showMsgDialog("You don't has speaker play permission.", "OK");
        } else {
            if (mSelectedSong == null || mSelectedSong.size() == 0) {
                mView.showMsgDialog("You should select some local music first.", "OK");
            } else {
                // UI state 1 follows a pause and state 2 a resume; the other playback methods use
                // the same two values.
                if (mMusicService.isPlaying()) {
                    mMusicService.pause();
                    mView.playOrPauseUiChange(1);
                } else {
                    mMusicService.continueMusic();
                    mView.playOrPauseUiChange(2);
                }
            }
        }
    }

    public void playNextSong() {
        if (!hasSpeaker) {
            mView.showMsgDialog("You don't has speaker play permission.", "OK");
        } else {
            if (mSelectedSong == null || mSelectedSong.size() == 0) {
                mView.showMsgDialog("You should select some local music first.", "OK");
            } else {
                if (mPosition < mSelectedSong.size() - 1) {
                    mPosition++;
                    playMusic(mPosition);
                } else {
                    // At the last song the turn passes only after confirmation. Cancelling
                    // restores UI state 2 and leaves the song playing.
                    SelectMsgDialog selectMsgDialog = new SelectMsgDialog(mContext);
                    selectMsgDialog.show();
                    selectMsgDialog.setMsg("The last song." +
                            "Are you sure to transfer the speaker play permission?");
                    selectMsgDialog.setOnEventClickListener(new SelectMsgDialog.OnEventClickListener() {
                        @Override
                        public void onSureClick(View v) {
                            mView.playOrPauseUiChange(1);
                            mMusicService.mMediaPlayer.pause();
                            transferPermission();
                        }

                        @Override
                        public void onCancleClick(View v) {
                            mView.playOrPauseUiChange(2);
                        }
                    });
                }
            }
        }
    }

    /**
     * Hands the speaker to mClients index 1 when there is at least one client and a connected
     * speaker; otherwise it only shows a message. This device gives up hasSpeaker, empties its
     * song list and drops its own Bluetooth link if the A2DP proxy is available. It then publishes
     * the transfer, so that client can connect to the same speaker address.
     */
    private void transferPermission() {
        if (mClients.size() > 1 && mConnectBluetooth != null) {
            mView.showMsgDialog("All music had play over,you can add some new song wait for " +
                    "next play.", "OK");
            hasSpeaker = false;
            mSelectedSong.clear();
            mView.updateRv(mSelectedSong);
            if (BlueUtils.mBluetoothA2dp != null) {
                BlueUtils.disconnectDevice(mConnectBluetooth);
                Log.d("leo", "host# get bluetoothA2dp ,disconnect bluetooth:");
            }
            pubMsg("transfering:" + mClients.get(1).getIp() + "-" + mConnectBluetooth.getAddress());
        } else {
            mView.showMsgDialog("The party only youself.", "OK");
        }

    }

    /**
     * Gate for all playback controls. It is true only after getConnectBlutooth found a connected
     * Bluetooth device, or after the turn returns in givePerToNextClient.
     */
    private boolean hasSpeaker;

    public void getConnectBlutooth() {
        mConnectBluetooth = BlueUtils.getConnectDevice();
        if (mConnectBluetooth != null) {
            //供权限
            hasSpeaker = true;
        } else {
            hasSpeaker = false;
        }
    }

    public HostPresenter(Activity activity, IHostView view) {
        super(activity, view);
    }

    /**
     * The REP loop runs on its own thread because recv blocks. The publisher is created on the
     * executor, so later pubMsg tasks queued behind it on the same single thread find it bound.
     */
    public void initZMQ(String portValue) {
        mZMQContext = ZMQ.context(1);
        new Thread(new ZMQRep(portValue)).start();
        mPubExecutor.execute(new ZMQPubInit(portValue));
    }


    /**
     * Queued behind any pending publishes, so those go out first. After shutdown the executor runs
     * what is already queued but rejects new tasks, so pubMsg then throws
     * RejectedExecutionException. Terminating the context also makes the REP thread's blocking
     * recv fail, which ends its loop.
     */
    public void cacelZMQ() {
        mPubExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mPublisher.close();
                mZMQContext.term();
            }
        });
        mPubExecutor.shutdown();
    }

    public void pubMsg(String msg) {
        mPubExecutor.execute(new ZMQPub(msg));
    }

    /**
     * 接收client请求线程
     */
    private class ZMQRep implements Runnable {
        String ipPort;

        ZMQRep(String ipPort) {
            this.ipPort = ipPort;
        }

        @Override
        public void run() {
            // Binds on all interfaces at the given port; nothing runs if initZMQ has not created
            // the context.
            if (mZMQContext != null) {
                mRepSocket = mZMQContext.socket(ZMQ.REP);
                mRepSocket.bind("tcp://*:" + ipPort);
                while (!Thread.currentThread().isInterrupted()) {
                    if (mRepSocket != null) {
                        byte[] bytes;
                        try {
                            // A ZMQException, as when the context is being terminated, ends the
                            // loop so that the socket is closed below.
                            bytes = mRepSocket.recv(0);
                        } catch (ZMQException e) {
                            LogUtils.d("interrupted run .....");
                            break;
                        }
                        if (bytes == null) {
                            return;
                        }
                        // Messages are matched by substring in this order, so one containing
                        // "client_ip" is treated as a join whatever else it holds. Each match is
                        // echoed unchanged as the REP reply, which is what a joining client
                        // compares against its request. The handling itself is posted to
                        // mHandler's thread.
                        String sendMsg = new String(bytes);
                        if (sendMsg.contains("client_ip")) {
                            mHandler.obtainMessage(HostActivity.CONNECTED, sendMsg).sendToTarget();
                            mRepSocket.send(sendMsg, 0);
                        } else if (sendMsg.contains("play_over")) {
                            mHandler.obtainMessage(HostActivity.PLAY_OVER, sendMsg).sendToTarget();
                            mRepSocket.send(sendMsg, 0);
                        } else if (sendMsg.contains("exit")) {
                            mHandler.obtainMessage(HostActivity.EXIT, sendMsg).sendToTarget();
                            mRepSocket.send(sendMsg, 0);
                        }
                    }
                }
                LogUtils.d("repSocket close...");
                mRepSocket.close();
                if (mZMQContext != null) {
                    mZMQContext.term();
                }
            }
        }
    }

    /**
     * publish消息到client
     */
    private class ZMQPub implements Runnable {
        String msg;

        ZMQPub(String msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            // The first frame "B" is the topic, so only subscribers whose subscription prefix
            // matches it receive the message in the second frame.
            mPublisher.sendMore("B");
            mPublisher.send(msg);
        }
    }

    /**
     * 初始化publisher,端口为请求端口加11
     */
    private class ZMQPubInit implements Runnable {
        String ipPort;

        ZMQPubInit(String ipPort) {
            this.ipPort = ipPort;
        }

        @Override
        public void run() {
            mPublisher = mZMQContext.socket(ZMQ.PUB);
            // The publish port is the request port plus 11; for example "5555" gives 5566. A
            // non-numeric port throws here on the executor thread and leaves mPublisher unset.
            int pubPort = Integer.parseInt(ipPort) + 11;
            mPublisher.bind("tcp://*:" + pubPort);
        }
    }

    /**
     * Built in a field initializer, so it delivers on the looper of the thread that constructs the
     * presenter. This moves member-list and view updates off the REP thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HostActivity.CONNECTED:
                    clientEnterParty((String) msg.obj);
                    break;
                case HostActivity.PLAY_OVER:
                    givePerToNextClient((String) msg.obj);
                    break;
                case HostActivity.EXIT:
                    clientExitParty((String) msg.obj);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * 当有人加入时,加入成员列表
     *
     * @param msg client发送的信息格式为：client_ip:ip-用户名
     */
    private void clientEnterParty(String msg) {
        // Expects "client_ip:<ip>-<name>". Splitting on "-" gives the name in parts[1], only up to
        // any further "-", and splitting parts[0] on ":" gives the ip. Malformed messages are
        // dropped, and a client that joins twice is listed twice.
        String[] parts = msg.split("-");
        if (parts.length < 2) {
            return;
        }
        String username = parts[1];
        String[] ipParts = parts[0].split(":");
        if (ipParts.length < 2) {
            return;
        }
        String ip = ipParts[1];

        ClientBean clientBean = new ClientBean(ip, username, 0, false);
        mClients.add(clientBean);
        mView.updatePeopleCount(mClients);
    }

    /**
     * 当有人播放完毕,转让给下一个人,最后一个人时,转给发起人
     *
     * @param msg
     */
    private void givePerToNextClient(String msg) {
        // Expects "play_over:<ip>"; the loop keeps the last entry whose ip matches, ignoring case.
        String[] split = msg.split(":");
        if (split.length < 2) {
            return;
        }
        int position = -1;
        for (int i = 0; i < mClients.size(); i++) {
            ClientBean clientBean = mClients.get(i);
            if (split[1].equalsIgnoreCase(clientBean.getIp())) {
                position = i;
            }
        }
        // If a member follows the one who finished, the turn goes to that member with this host's
        // speaker address. Otherwise (last member, or ip not found), after one second the host
        // takes the speaker back and reconnects its device. It also restarts from the first song
        // if the list, which transferPermission empties, has gained songs meanwhile.
        if (position != -1 && position + 1 < mClients.size()) {
            String nextIp = mClients.get(position + 1).getIp();
            pubMsg("transfering:" + nextIp + "-" + mConnectBluetooth.getAddress());
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //供权限
                    hasSpeaker = true;
                    //连接最初蓝牙设备
                    BlueUtils.connectDecive(mConnectBluetooth);
                    mView.showMsgDialog("All client had play music over," +
                            "you can start a new party now.", "OK");
                    if (mSelectedSong != null && mSelectedSong.size() > 0) {
                        mPosition = 0;
                        playMusic(mPosition);
                    }
                }
            }, 1000);
        }
    }

    /**
     * 当有人退出,从成员列表移除
     *
     * @param msg
     */
    private void clientExitParty(String msg) {
        String[] parts = msg.split(":");
        if (parts.length < 2) {
            return;
        }
        String ip = parts[1];
        // The i-- after each removal rechecks the index that now holds the next entry, so every
        // entry with that ip is removed, including two adjacent duplicates. The view is updated
        // after each removal.
        for (int i = 0; i < mClients.size(); i++) {
            if (ip.equalsIgnoreCase(mClients.get(i).getIp())) {
                Log.d("leo", "host#remove one client");
                mClients.remove(i);
                i--;
                mView.updatePeopleCount(mClients);
            }
        }
    }
}
