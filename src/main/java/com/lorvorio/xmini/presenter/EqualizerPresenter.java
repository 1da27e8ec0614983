/*
 * Drives bass and treble through EqualizerService and keeps the slider positions in shared
 * preferences. startEqualizerService starts and binds the service. Once EqualizerConn connects, it
 * reads the level limit, restores the saved positions (50 on first run) and applies them through
 * setBassBoost and setTreble. Those two setters map a position to a signed level and persist the
 * position. An exception while applying a level shows the dialog asking to close a third-party
 * equalizer, and unbindEqualizerService ends the binding.
 */
package com.lorvorio.xmini.presenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.XminiApplication;
import com.lorvorio.xmini.common.BasePresenter;
import com.lorvorio.xmini.dialog.ThirdEqualizerTipDialog;
import com.lorvorio.xmini.service.EqualizerService;
import com.lorvorio.xmini.utils.LogUtils;
import com.lorvorio.xmini.utils.SPUtils;
import com.lorvorio.xmini.view.IEqualizerView;

public class EqualizerPresenter extends BasePresenter<IEqualizerView> {

    /**
     * Null until onServiceConnected; while it is null the setters skip the service call but still
     * save the position.
     */
    private EqualizerService mEqualizerService;
    /**
     * Level limits for the two bands, both taken from the service's getEQLevel in
     * onServiceConnected. They stay 0 until then, so every computed level is 0 before the service
     * connects.
     */
    private int maxBass;
    private int maxTreble;

    private ThirdEqualizerTipDialog mThirdEqualizerTipDialog = new ThirdEqualizerTipDialog(mContext,
            mContext.getString(R.string.close_thrid_party_equalizer),
            mContext.getString(R.string.close));

    public EqualizerPresenter(Activity activity, IEqualizerView view) {
        super(activity, view);
    }

    private EqualizerConn mEqualizerConn;

    /**
     * Starting the service as well as binding it keeps it running after unbindEqualizerService,
     * since a started Android service outlives its bindings until it is stopped.
     */
    public void startEqualizerService() {
        Intent intent = new Intent(mContext, EqualizerService.class);
        mContext.startService(intent);
        mEqualizerConn = new EqualizerConn();
        mContext.bindService(intent, mEqualizerConn, Context.BIND_AUTO_CREATE);
    }


    public void unbindEqualizerService() {
        if (mEqualizerConn != null) {
            mContext.unbindService(mEqualizerConn);
        }
    }

    /**
     * 设置低音
     *
     * @param progress
     */
    public void setBassBoost(int progress) {
        try {
            int value;
            // Maps the position so 50 is flat, above 50 boosts and below 50 cuts, with integer
            // division truncating toward zero. With maxBass 1000, progress 75 gives 25*1000/50 =
            // 500, progress 20 gives 30*-1000/50 = -600, and progress 50 gives 0.
            if (progress > 50) {
                value = (progress - 50) * maxBass / 50;
            } else {
                value = (50 - progress) * -maxBass / 50;
            }
            LogUtils.d("leo", "bass value:" + value);
            // Before the service connects the value is only kept; onServiceConnected applies it.
            if (mEqualizerService != null) {
                mEqualizerService.setBassBoost(value);
            }
            // The raw slider position, not the level, is stored, so onServiceConnected can put it
            // back into the slider.
            SPUtils.put(XminiApplication.getContext(), "bass", progress);
        } catch (Exception e) {
            mThirdEqualizerTipDialog.show();
        }
    }

    /**
     * 添加高音
     *
     * @param progress
     */

    public void setTreble(int progress) {
        try {
            int value;
            if (progress > 50) {
                value = (progress - 50) * maxTreble / 50;
            } else {
                value = (50 - progress) * -maxTreble / 50;
            }
            LogUtils.d("leo", "treble value:" + value);
            if (mEqualizerService != null) {
                mEqualizerService.setTreble(value);
            }
            SPUtils.put(XminiApplication.getContext(), "treble", progress);
        } catch (Exception e) {
            mThirdEqualizerTipDialog.show();
        }
    }

    private class EqualizerConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            EqualizerService.EqualizerBinder binder = (EqualizerService.EqualizerBinder) iBinder;
            mEqualizerService = binder.getEqualizerService();
            maxBass = mEqualizerService.getEQLevel();
            Integer bassProgress = (Integer) SPUtils.get(XminiApplication.getContext(), "bass", 0);
            maxTreble = maxBass;
            Integer trebleProgress = (Integer) SPUtils.get(XminiApplication.getContext(), "treble", 0);

            // The has_install flag marks the first run. Then both bands start at 50 (flat) instead
            // of the stored-or-0 values, and the flag is set so that later connections restore the
            // saved positions.
            boolean has_install = (boolean) SPUtils.get(mContext, "has_install", false);
            if (!has_install) {
                trebleProgress = 50;
                bassProgress = 50;
                SPUtils.put(mContext, "has_install", true);
            }
            try {
                // The setters also write the positions back to preferences, so the first-run 50
                // values become the saved ones.
                setBassBoost(bassProgress);
                mView.initBassBoost(bassProgress);
                setTreble(trebleProgress);
                mView.initEqualizer(trebleProgress);
            } catch (Exception e) {
                mThirdEqualizerTipDialog.show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtils.d("omg", "service connect failure");

        }
    }
}
