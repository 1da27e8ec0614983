/*
 * Runs the client side of a shared-speaker session: it waits for the host to hand this device a
 * Bluetooth speaker over ZeroMQ, pairs with and connects to that speaker, and steps through a
 * chosen song list. A subscriber thread passes "transfering" and "exit" messages through mHandler
 * to the main thread, which calls connectHandle and getPermission. From there the broadcast
 * receiver drives discovery, bonding and profile connection until a connected broadcast sets
 * hasSpeaker. The song list, mPosition, hasSpeaker and mConDevice are shared by the UI callbacks
 * and the receiver. init must run before the network and Bluetooth calls because it creates the
 * ZeroMQ context and the adapter. When the last song ends, transferPermission disconnects the
 * speaker and reports "play_over" to the host over a request socket.
 */
package com.lorvorio.xmini.presenter;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lorvorio.xmini.activity.ClientActivity;
import com.lorvorio.xmini.bean.Song;
import com.lorvorio.xmini.common.BasePresenter;
import com.lorvorio.xmini.dialog.MsgShowDialog;
import com.lorvorio.xmini.dialog.SelectMsgDialog;
import com.lorvorio.xmini.service.MusicService;
import com.lorvorio.xmini.utils.BlueUtils;
import com.lorvorio.xmini.utils.LogUtils;
import com.lorvorio.xmini.view.IClientView;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public class ClientPresenter extends BasePresenter<IClientView>{

    /**
     * Set by getBondedDevices, so it stays null until init has run.
     */
    private BluetoothAdapter mBluetoothAdapter;

    private String mLocalIp;
    /**
     * Holds the host endpoint as "address:port". Request sockets connect to it as given, and the
     * subscriber uses the same address with the port raised by 11.
     */
    private String mHostIp;
    /**
     * The speaker being connected or held. getPermission resets it to null, then it is filled from
     * the bonded set or from ACTION_FOUND, and the profile listeners and canclePermission read it.
     */
    private BluetoothDevice mConDevice;
    /**
     * The latest address given to getPermission. ACTION_FOUND compares it ignoring case, and the
     * 90 s retry reuses it.
     */
    private String targetMacAddress;

    private List<Song> mSelectedSong;
    /**
     * Index of the current song. The next and previous checks keep it within 0 to size-1.
     */
    private int mPosition;
    private MusicService mMusicService;
    /**
     * Becomes true only on a connected broadcast and false in transferPermission. It gates the
     * play buttons and decides whether selectedSong starts playback at once.
     */
    private boolean hasSpeaker;

    public ClientPresenter(Activity context, IClientView view) {
        super(context, view);
    }

    public void setMusicService(MusicService musicService) {
        this.mMusicService = musicService;
    }
    /**
     * Bonded snapshot taken in init and again after each connection, so getPermission can connect
     * a known speaker without a scan.
     */
    private Set<BluetoothDevice> mBondedDevices;
    /**
     * Replaces the list and resets to the first song. Without the speaker the list only waits; the
     * connected broadcast later loads song 0.
     */
    public void selectedSong(List<Song> selectedSong) {
        mSelectedSong = selectedSong;
        Log.d("leo", "transfer select song is:" + mSelectedSong.size());
        //开始播放
        mPosition = 0;
        if (hasSpeaker){
            playMusic(mPosition);
        }
    }
    public void unRegisterReceiver(){
        // Removing mConnectRunable keeps a pending 90 s retry from running after teardown. The
        // unregister call only works after init registered mReceiver.
        mContext.unregisterReceiver(mReceiver);
        //关闭服务后移除对接Handle
        mConnectHandler.removeCallbacks(mConnectRunable);
    }
    //播放完毕后回调，可以使用接口方式
    public void playerCompletionListener() {
        // Shows the paused icon (state 1) first. With three songs at position 1 it moves to 2 and
        // loads that song; at position 2 the speaker is handed back.
        mView.playOrPauseUiChange(1);
        if (mSelectedSong != null && mPosition < mSelectedSong.size()-1){
            mPosition++;
            playMusic(mPosition);
        } else if (mSelectedSong != null){
            //说明自己是最后一个
            transferPermission();
        }
    }

    /**
     * Disconnects the speaker, drops hasSpeaker and empties the list, then sends "play_over:" plus
     * the local IP so the host can move the speaker on. clear() empties the caller's own list
     * object because the field holds that same reference.
     */
    private void transferPermission() {
        //释放扬声器占用权
        canclePermission();
        mView.showMsgDialog("All music had play over,you can add some new song wait for next play.", "OK");
        hasSpeaker = false;
        //清空所有选取
        mSelectedSong.clear();
        mView.updateRv(mSelectedSong);
        String msg = "play_over:" + mLocalIp;
        sendMsgToHost(msg);
    }

    public void sendMsgToHost(String msg) {
        // Each message gets its own thread and REQ socket, so network waits stay off the caller's
        // thread. It needs the context that init creates.
        new Thread(new ZMQReq(msg.getBytes())).start();
    }

    private void canclePermission() {
        BlueUtils.disconnectDevice(mConDevice);
    }

    /**
     * Touches only the view, which loads the song at that index. An out-of-range index does
     * nothing.
     */
    private void playMusic(int position){
        if (mSelectedSong.size() > 0 && position < mSelectedSong.size()){
            mView.updateSongUi(position);
        }
    }
    /**
     * ZMQ.context(1) gives the context one I/O thread. For a host port of 5555 the subscriber
     * connects to 5566, and request sockets use 5555 itself.
     */
    public void init(String hostIp, String localIp){
        this.mHostIp = hostIp;
        mLocalIp = localIp;
        //1.连接主机，等待消息
        mZMQContext = ZMQ.context(1);
        new Thread(new ZMQSub(hostIp)).start();
        //蓝牙信息监听
        getBondedDevices();
        // Any scan already running is stopped, so that later scans are the ones getPermission
        // starts.
        if (mBluetoothAdapter.isDiscovering()) {
            //取消蓝牙扫描
            mBluetoothAdapter.cancelDiscovery();
        }
        initReceiver();
    }

    private void initReceiver() {
        //注册广播
        final IntentFilter intentFilter = new IntentFilter();
        // ACTION_FOUND and ACTION_BOND_STATE_CHANGED carry the device extra the receiver reads.
        // The other three actions are adapter-wide.
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    private void getBondedDevices() {
        // Replaces both the adapter and the bonded set on each call. The receiver calls it again
        // after a connection, so a newly paired speaker is found directly next time.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBondedDevices = mBluetoothAdapter.getBondedDevices();
        LogUtils.d("leo", "client# bond device number:" + mBondedDevices.size() );
    }

    /**
     * Checks the speaker permission before the list, so the permission message comes first.
     */
    public void playPreSong(){
        if(!hasSpeaker){
            mView.showMsgDialog("You don't has speaker play permission.", "OK");
            return;
        }
        if (mSelectedSong == null || mSelectedSong.size() == 0){
            mView.showMsgDialog("You should select some local music first.", "OK");
            return;
        }
        // At the first song the icon is set back to playing (2) right after being set to paused,
        // and mPosition stays at 0.
        mView.playOrPauseUiChange(1);
        if (mPosition > 0){
            mPosition--;
            playMusic(mPosition);
        } else {
            mView.playOrPauseUiChange(2);
            mView.showMsgDialog("The first song.", "OK");
        }
    }
    public void playOrPauseSong(){
        if(!hasSpeaker){
            mView.showMsgDialog("You don't has speaker play permission.", "OK");
            return;
        }
        if (mSelectedSong == null || mSelectedSong.size() == 0){
            mView.showMsgDialog("You should select some local music first.", "OK");
            return;
        }
        // Follows the service's own playing state rather than a stored flag, so the icon always
        // shows the state after the toggle.
        if (mMusicService.isPlaying()){
            mMusicService.pause();
            mView.playOrPauseUiChange(1);
        } else {
            mMusicService.continueMusic();
            mView.playOrPauseUiChange(2);
        }
    }

    public void playNextSong(){
        if(!hasSpeaker){
            mView.showMsgDialog("You don't has speaker play permission.", "OK");
            return;
        }
        if (mSelectedSong == null || mSelectedSong.size() == 0){
            mView.showMsgDialog("You should select some local music first.", "OK");
            return;
        }
        // Before the last index it just advances. At the last one the user must confirm before the
        // speaker is given up.
        if (mPosition < mSelectedSong.size()-1){
            mPosition++;
            playMusic(mPosition);
        } else {
            //到达最后一首，询问时候切换扬声器
            SelectMsgDialog selectMsgDialog = new SelectMsgDialog(mContext);
            selectMsgDialog.show();
            selectMsgDialog.setMsg("The last song.Are you sure to transfer the speaker play permission?");
            selectMsgDialog.setOnEventClickListener(new SelectMsgDialog.OnEventClickListener() {
                @Override
                public void onSureClick(View view) {
                    //释放扬声器
                    mView.playOrPauseUiChange(1);
                    // The player is paused directly through the service's player field before the
                    // permission is released.
                    mMusicService.mMediaPlayer.pause();
                    transferPermission();
                }

                @Override
                public void onCancleClick(View view) {
                    // Cancelling keeps the song going and puts the playing icon back.
                    mView.playOrPauseUiChange(2);
                }
            });
        }
    }

    public void cancelZMQ() {
        // ZeroMQ term blocks until every socket is closed, so it runs on its own thread. It also
        // makes the subscriber's blocking receive throw ZMQException, which ends that loop and
        // closes the socket.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mZMQContext.term();
            }
        }).start();
    }

    /**
     * One context shared by the subscriber thread and every request thread.
     */
    private ZMQ.Context mZMQContext;
    /**
     * Written and used only on the ZMQSub thread.
     */
    private ZMQ.Socket mSubscriber;

    /**
     * Runs ZeroMQ results on the thread that built the presenter. TRANSFERED is a speaker
     * transfer, EXIT means the host exited, and PLAY_OVER is ignored.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ClientActivity.TRANSFERED:
                    String contents = (String) msg.obj;
                    // Only messages naming exactly this device's IP are acted on. The Bluetooth
                    // address is the second "-" separated field, and it must be valid once
                    // uppercased. For example "...-aa:bb:cc:dd:ee:ff" passes. The original case is
                    // kept because getPermission compares ignoring case.
                    if (contents.contains("transfering:" + mLocalIp + "-")) {
                        Log.d("leo", "client#permission:" + contents);
                        final String[] parts = contents.split("-");
                        if (parts.length < 2
                                || !BluetoothAdapter.checkBluetoothAddress(parts[1].toUpperCase(Locale.ROOT))) {
                            break;
                        }
                        final String btAddr = parts[1];
                        Log.d("leo", "client#blutooth address:" + btAddr);
                        //延时连接蓝牙防止连接出现太快问题
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectHandle(btAddr);
                            }
                        }, 800);
                    }
                    break;
                case ClientActivity.PLAY_OVER:
                    break;
                case ClientActivity.EXIT:
                    // The dialog is shown only while the activity is alive, and pressing OK
                    // finishes the activity.
                    if (!mContext.isFinishing()) {
                        MsgShowDialog msgShowDialog = new MsgShowDialog(mContext, "The host had exit,party will over.");
                        msgShowDialog.show();
                        msgShowDialog.setOnEventClickListenner(new MsgShowDialog.OnEventClickListener() {
                            @Override
                            public void onEventClick(View v) {
                                mContext.finish();
                            }
                        });
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing
            // because it is not overridden.
            return false;
        }
    });

    private Handler mConnectHandler = new Handler();
    private Runnable mConnectRunable;

    /**
     * Tries to connect now and once more after 90 s. The retry runnable is built only on the first
     * call and retries the latest target address. A STATE_CONNECTED broadcast or
     * unRegisterReceiver cancels the pending retry.
     */
    private void connectHandle(final String btAddress){

        getPermission(btAddress);
        if (mConnectRunable == null) {
            mConnectRunable = new Runnable() {
                @Override
                public void run() {
                    LogUtils.d("getPermission again...");
                    getPermission(targetMacAddress);
                }
            };
        }
        // Each call posts the single shared runnable again, and one removeCallbacks clears every
        // copy. Two transfers 10 s apart give retries at 90 s and 100 s, both for the latest
        // address.
        mConnectHandler.postDelayed(mConnectRunable, 90000);
    }

    private class ZMQSub implements Runnable {

        String hostIp;

        ZMQSub(String hostIp) {
            this.hostIp = hostIp;
        }

        @Override
        public void run() {
            // The socket is created on this thread, and only this thread touches it.
            mSubscriber = mZMQContext.socket(ZMQ.SUB);
            //初始化订阅，订阅端口为主机端口加11
            final String[] split = hostIp.split(":");
            // A host string without ":" or with a non-numeric port throws here, and the thread
            // ends before connecting.
            int subPort = Integer.parseInt(split[1]) + 11;
            final String subIp = split[0] + ":" + subPort;
            Log.d("leo", "client#pub-->sub ip:" + subIp);
            mSubscriber.connect("tcp://" + subIp);
            // The prefix filter passes only messages that begin with "B". The checks below then
            // look for keywords anywhere in the text.
            mSubscriber.subscribe("B".getBytes());

            while (!Thread.currentThread ().isInterrupted ()) {
                final String strR;
                try {
                    strR = mSubscriber.recvStr(0);
                } catch (ZMQException zmqException) {
                    LogUtils.d("interrupted run .....");
                    break;
                }

                if (strR == null) {
                    return;
                }
                // "transfering" is tested first, so a message holding both words counts as a
                // transfer.
                if (strR.contains("transfering")) {
                    mHandler.obtainMessage(ClientActivity.TRANSFERED, strR).sendToTarget();
                } else if (strR.contains("exit")) {
                    mHandler.obtainMessage(ClientActivity.EXIT, strR).sendToTarget();
                }
            }
            mSubscriber.close();
        }
    }

    /**
     * Records the target so ACTION_FOUND can recognise it, and forgets the previous speaker and
     * its pairing steps. A bonded device with the same address is connected directly. If
     * mConDevice is still null, no known device matched, and a discovery scan is started instead.
     */
    private void getPermission(String btAddress){
        targetMacAddress = btAddress;
        mConDevice = null;
        isBondStarted = false;
        isBondHandled = false;
        // Every bonded entry whose address matches is connected, not only the first one.
        for (BluetoothDevice bluetoothDevice : mBondedDevices) {
            if (btAddress.equalsIgnoreCase(bluetoothDevice.getAddress())) {
                mConDevice = bluetoothDevice;
                BlueUtils.connectDecive(mConDevice);
            }
        }
        if (mConDevice == null) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Reset by getPermission for each new target. They are set only inside the delayed runnables,
     * not when those runnables are posted.
     */
    private boolean isBondStarted;
    private boolean isBondHandled;
    /**
     * Drives pairing and connecting. A discovered target is bonded after 1 s, then the profiles
     * are connected 2 s after BOND_BONDED. The isBondStarted and isBondHandled flags make each
     * step happen at most once for each target that getPermission sets.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d("leo", "client#action:===" + action);
            // Null for the adapter-wide actions, which is why only the found and bond branches
            // read it.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // Before any transfer targetMacAddress is null, and equalsIgnoreCase then returns
                // false, so no found device matches.
                if (device.getAddress().equalsIgnoreCase(targetMacAddress)) {
                    Toast.makeText(mContext ,"find the target speaker.", Toast.LENGTH_SHORT).show();
                    mConDevice = device;
                    // An already bonded target is not paired again; it waits for a connect through
                    // another path.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED && !isBondStarted) {
                        Toast.makeText(mContext, "one bond", Toast.LENGTH_SHORT).show();
                        //延时1s后开始配对
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startPariBlue(mConDevice);
                                mBluetoothAdapter.cancelDiscovery();
                                isBondStarted = true;
                                mBluetoothAdapter.cancelDiscovery();
                            }
                        }, 1000);
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                if (!isBondHandled) {//配对完成后只处理一次
                    final int conState = device.getBondState();
                    //根据状态将数返回，判断连接名称的状态
                    switch (conState) {
                        case BluetoothDevice.BOND_NONE:
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            //延时两秒再连接，等待配对完成
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("leo", "client#bond state change");
                                    connectBuleDevices();
                                    isBondHandled = true;
                                }
                            }, 2000);
                            break;
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                if (mConDevice == null) {
                }
            } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing extra reads as STATE_DISCONNECTED and is ignored.
                int blueconState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                //根据状态将数返回，判断连接名称的状态
                switch (blueconState) {
                    case BluetoothA2dp.STATE_DISCONNECTED:
                        break;
                    // BluetoothA2dp and BluetoothAdapter share the connection-state values, so
                    // these labels match the adapter extra.
                    case BluetoothA2dp.STATE_CONNECTED:
                        //获取权限成功 开始播放音乐

                        //取消连接超时监听任务
                        mConnectHandler.removeCallbacks(mConnectRunable);

                        // Refreshing the bonded set lets the next getPermission for this speaker
                        // skip discovery.
                        getBondedDevices();
                        hasSpeaker = true;
                        //加载第一首歌等待播放
                        if (mSelectedSong != null && mSelectedSong.size() > 0) {
                            mPosition = 0;
                            playMusic(mPosition);
                        } else {
                            mView.showMsgDialog("You get the permission,please add some music to play.", "OK");
                        }
                        break;
                }
            }

        }
    };

    private void startPariBlue(BluetoothDevice device) {
        // Pairing is asynchronous, and its result comes back as ACTION_BOND_STATE_CHANGED to the
        // receiver.
        device.createBond();//创建配对方法
    }

    private void connectBuleDevices() {
        //获取与手机具体相关的两个协议类接口
        mBluetoothAdapter.getProfileProxy(mContext, mA2dpProfileListener, BluetoothProfile.A2DP);
        mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener, BluetoothProfile.HEADSET);
    }

    private BluetoothProfile.ServiceListener mA2dpProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                // The proxy is kept in a BlueUtils field, where canclePermission's disconnect can
                // reach it. The connect is attempted only if mConDevice is not already connected.
                BlueUtils.mBluetoothA2dp = (BluetoothA2dp) proxy;
                if (BlueUtils.mBluetoothA2dp.getConnectionState(mConDevice) != BluetoothA2dp.STATE_CONNECTED) {
                    try {
                        BlueUtils.connect(BlueUtils.mBluetoothA2dp, mConDevice);
                    } catch (Exception e) {
                        // If the connect throws, the proxy is released, and the field is left as
                        // it was.
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, BlueUtils.mBluetoothA2dp);
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            //蓝牙服务提供销毁
            if (profile == BluetoothProfile.A2DP) {
                BlueUtils.mBluetoothA2dp = null;
            }
        }
    };

    private BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                // Mirrors the A2DP listener for the headset profile, with its own field in
                // BlueUtils.
                BlueUtils.mBluetoothHeadset = (BluetoothHeadset) proxy;
                if (BlueUtils.mBluetoothHeadset.getConnectionState(mConDevice) != BluetoothHeadset.STATE_CONNECTED) {
                    try {
                        BlueUtils.connect(BlueUtils.mBluetoothHeadset, mConDevice);
                    } catch (Exception e) {
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, BlueUtils.mBluetoothHeadset);
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            //蓝牙服务提供销毁
            if (profile == BluetoothProfile.HEADSET) {
                BlueUtils.mBluetoothHeadset = null;
            }
        }
    };

    private class ZMQReq implements Runnable {

        /**
         * Sent as a single frame, using the platform default charset from getBytes.
         */
        byte[] bytes;

        ZMQReq(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public void run() {
            // A REQ socket must send before it receives, so one short-lived socket is used per
            // message. A "play_over" reply is posted as PLAY_OVER, which the handler does not act
            // on.
            ZMQ.Socket req = mZMQContext.socket(ZMQ.REQ);
            req.connect("tcp://" + mHostIp);
            req.send(this.bytes, 0);

            byte[] recv;
            try {
                recv = req.recv(0);
                if (recv == null) {
                    return;
                }
            } catch (ZMQException e) {
                req.close();
                return;
            }
            // Decoded with the platform default charset. The raw bytes, not this string, go into
            // the PLAY_OVER message.
            String strRep = new String(recv);
            if (strRep.contains("play_over")) {
                mHandler.obtainMessage(ClientActivity.PLAY_OVER, recv).sendToTarget();
            }
            req.close();
        }
    }

}
