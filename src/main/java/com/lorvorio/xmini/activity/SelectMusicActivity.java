/*
 * Lets the user tick songs from the device's local music and returns them to the calling screen.
 * initData attaches a LocalMusicAdapter to the list and then checks the storage read permission.
 * Once the permission is granted, either at once or through onRequestPermissionsResult,
 * getLocalMusic loads every song after a 200 ms delay and hands them to the adapter. The adapter
 * reports the current selection through its listener into mSelectSongs. The confirm button returns
 * that list as the "select_song" extra with RESULT_OK. A denied permission finishes the activity
 * without calling setResult.
 */
package com.lorvorio.xmini.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.XminiApplication;
import com.lorvorio.xmini.adapter.LocalMusicAdapter;
import com.lorvorio.xmini.bean.Song;
import com.lorvorio.xmini.common.BaseActivity;
import com.lorvorio.xmini.utils.LocalMusicLibrary;

import java.io.Serializable;
import java.util.List;

public class SelectMusicActivity extends BaseActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the reply to the storage
     * permission request.
     */
    private static final int PERMISSIONS_REQUEST = 3000;
    private Button mBtnSure;
    private RecyclerView mRvSong;
    private LocalMusicAdapter mLocalMusicAdapter;
    private List<Song> mAllSongs;
    /**
     * Null until the first checkbox change; after that it is the adapter's own selection list, so
     * it stays current as further boxes are ticked.
     */
    private List<Song> mSelectSongs;

    @Override
    protected int getLayout() {
        return R.layout.activity_select_music;
    }

    @Override
    protected void initPresenter() {

    }

    @Override
    protected void initView() {
        mBtnSure = findViewById(R.id.btn_sure);
        mRvSong = findViewById(R.id.rv_song);
    }

    @Override
    protected void initData() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRvSong.setLayoutManager(linearLayoutManager);

        mLocalMusicAdapter = new LocalMusicAdapter(this);
        mRvSong.setAdapter(mLocalMusicAdapter);

        // The permission check runs last so that the adapter already exists when getLocalMusic may
        // set data into it.
        initPermission();
    }

    /**
     * The Handler is created on the calling thread's looper, which is the main thread for both
     * callers, so the song query itself runs on the UI thread 200 ms later.
     */
    public void getLocalMusic() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mAllSongs = LocalMusicLibrary.getAllSongs(SelectMusicActivity.this);
                Log.d("leo", "all local music size" + mAllSongs.size());

                // setData ignores a null list; otherwise it replaces the adapter's list and
                // redraws it.
                mLocalMusicAdapter.setData(mAllSongs);
            }
        }, 200);
    }

    private void initPermission() {
        if (ContextCompat.checkSelfPermission(XminiApplication.getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    }, PERMISSIONS_REQUEST);
        } else {
            getLocalMusic();
        }
    }

    @Override
    protected void initEvent() {
        mBtnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selection that was never made, or whose every box was unticked again, shows a
                // toast and keeps the screen open.
                if (mSelectSongs == null || mSelectSongs.size() == 0) {
                    Toast.makeText(SelectMusicActivity.this, "Please select some music", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    // The adapter hands over an ArrayList, so the cast holds; each Song must also
                    // be serializable for the extra to be written.
                    intent.putExtra("select_song", (Serializable) mSelectSongs);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        mLocalMusicAdapter.setOnRecyclerItemClickLisener(new LocalMusicAdapter.OnRecyclerItemClickListener() {
            @Override
            public void onRecyclerItemClick(List<Song> list) {
                Log.d("leo", "select song list--" + list.size() + "--" + list);
                // Stores the reference, not a copy, so later ticks change this list in place.
                mSelectSongs = list;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial and closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocalMusic();
                } else {
                    finish();
                }
                break;
            }
        }
    }
}
