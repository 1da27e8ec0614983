package com.lorvorio.xmini.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.lorvorio.xmini.utils.LogUtils;

import java.io.IOException;

/**
 * Plays the party's songs from local files with one MediaPlayer. Started and bound by the host and
 * guest screens, which reach it through MusicBinder.
 */
public class MusicService extends Service {

    public MediaPlayer mMediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaPlayer = new MediaPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MusicBinder();
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Stops whatever plays and starts the file at path from its beginning. A file that cannot be
     * opened is logged and nothing plays.
     */
    public void play(String path) {
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            LogUtils.d("MusicService", "cannot play " + path + ": " + e.getMessage());
        }
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    /**
     * Resumes from where pause stopped.
     */
    public void continueMusic() {
        mMediaPlayer.start();
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public void seekTo(int ms) {
        mMediaPlayer.seekTo(ms);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    public class MusicBinder extends Binder {

        public MusicService getMusicService() {
            return MusicService.this;
        }
    }
}
