/*
 * Runs a bound service that owns an Equalizer and a BassBoost attached to audio session 0, both
 * enabled in onCreate and released in onDestroy. Clients bind, take the service from
 * EqualizerBinder, and call the setters and getters directly. Bass sets the first equalizer band
 * and, for non-negative values, also scales the BassBoost strength. Treble sets the last band. The
 * level range and band count read at creation are kept in fields and reused by those methods.
 */
package com.lorvorio.xmini.service;

import android.app.Service;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lorvorio.xmini.utils.LogUtils;

public class EqualizerService extends Service {

    private Equalizer mEqualizer;
    private BassBoost mBassBoost;
    private short minEQLevel;
    private short maxEQLevel;
    private short bands;

    public EqualizerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind; it only hands back this service instance, so
        // clients must share its process.
        return new EqualizerBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initBassBoost();
        initEqualizer();
    }

    @Override
    public void onDestroy() {
        // The effects act on the global output mix until they are released.
        mEqualizer.release();
        mBassBoost.release();
        super.onDestroy();
    }

    private void initBassBoost() {
        // Session 0 with priority 0 attaches the effect to the global output mix rather than to
        // one player.
        mBassBoost = new BassBoost(0, 0);
        mBassBoost.setEnabled(true);
    }

    private void initEqualizer() {
        mEqualizer = new Equalizer(0, 0);
        mEqualizer.setEnabled(true);
        // The equalizer reports its range in millibels; the maximum is what setBassBoost divides
        // by.
        minEQLevel = mEqualizer.getBandLevelRange()[0];
        maxEQLevel = mEqualizer.getBandLevelRange()[1];
        // Band 0 is used as bass and the last band, bands-1, as treble.
        bands = mEqualizer.getNumberOfBands();
    }

    public void setBassBoost(int val) throws Exception {
        LogUtils.d("leo1", "低音的强度："+val);
        // The value goes to band 0 as millibels, unscaled, so callers must stay within the range
        // reported by getBandLevelRange.
        mEqualizer.setBandLevel((short) 0, (short) val);
        if (val >= 0) {
            // Maps the band level onto BassBoost's 0 to 1000 strength scale; for example, with
            // maxEQLevel 1500 and val 750, the strength is 750*1000/1500 = 500. Negative values
            // lower band 0 but leave the strength as it was.
            int value = (val * 1000) / maxEQLevel;
            LogUtils.d("leo1", "重音的强度："+value);
            mBassBoost.setStrength((short)value);
        }
    }

    public int getBassBoost(){
        // Returns the strength the effect actually applies, which can differ from the value last
        // passed in.
        return mBassBoost.getRoundedStrength();
    }

    public void setTreble(int val) throws Exception{
        LogUtils.d("leo1", "高音的强度："+val);
        // Treble writes to the highest band index, bands-1, using the count read in initEqualizer.
        mEqualizer.setBandLevel((short) (bands-1), (short) val);
    }

    public short getTreble(){
        int level = mEqualizer.getBandLevel((short) (bands-1));
        Log.d("xmini", "current treble:"+level);
        return mEqualizer.getBandLevel((short) (bands-1));
    }

    public short getEQLevel(){
        Log.d("xmini", "level:"+maxEQLevel);
        // Returns only the top of the range; callers get no minimum from this method.
        return maxEQLevel;
    }

    public class EqualizerBinder extends Binder{

        public EqualizerService getEqualizerService(){
            return EqualizerService.this;
        }
    }
}
