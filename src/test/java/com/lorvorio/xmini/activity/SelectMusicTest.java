/*
 * Robolectric tests of the local music picker. setUp puts songs into the media store. Each test
 * builds the screen, either answers its storage request or grants storage first, and waits for the
 * list through shown. It then clicks row checkboxes and the confirm button, and reads the Song
 * list from the result intent's "select_song" extra. The list only appears after the permission is
 * held and the main looper has idled past the load delay, so shown must be called before any row
 * is touched.
 */
package com.lorvorio.xmini.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.bean.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking local music: the media store's songs, ticked and returned to the party screen. */
@RunWith(RobolectricTestRunner.class)
public class SelectMusicTest {

    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The durations are in milliseconds and the rows must show them as minutes and seconds:
        // 61000 ms is 61 s, or "01:01", and 125000 ms is 2 min 5 s, or "02:05".
        song("Alpha", "Ann", 61000);
        song("Beta", "Bob", 125000);
    }

    @Test
    public void pickMusic() {
        SelectMusicActivity screen = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Storage is not granted yet, so setting up the screen makes it ask for that permission
        // first.
        assertEquals(STORAGE, asked.requestedPermissions[0]);
        // The permission is granted before the answer is delivered, so anything the screen checks
        // after the callback sees it as held.
        shadowOf(app).grantPermissions(STORAGE);
        // The user's answer is fed back through the same request code and permission array the
        // screen asked with.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView list = shown(screen);
        // Both songs from setUp are shown, in the order Alpha then Beta.
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Alpha", text(first, R.id.music_title));
        assertEquals("Ann", text(first, R.id.music_artist));
        assertEquals("01:01", text(first, R.id.tv_duration));
        assertEquals("02:05", text(list.getChildAt(1), R.id.tv_duration));

        // Only the second row is ticked, so the result must hold Beta alone.
        list.getChildAt(1).findViewById(R.id.cb_select).performClick();
        screen.findViewById(R.id.btn_sure).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The extra is a serialized list of Song, cast back here.
        List<Song> picked = (List<Song>) shadowOf(screen).getResultIntent().getSerializableExtra("select_song");
        assertEquals(1, picked.size());
        assertEquals("Beta", picked.get(0).getTitle());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pickListRules() {
        // Refused storage: the screen closes.
        SelectMusicActivity screen = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());

        // Nothing ticked: a toast, the screen stays; a tick taken back leaves only the other song.
        shadowOf(app).grantPermissions(STORAGE);
        // Storage is already granted, so this second screen loads without waiting for a permission
        // answer.
        screen = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
        RecyclerView list = shown(screen);
        // Confirming with nothing ticked must raise a toast rather than finish.
        screen.findViewById(R.id.btn_sure).performClick();
        assertEquals("Please select some music", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The clicks tick Alpha, tick Beta, then untick Alpha, which leaves only Beta.
        list.getChildAt(0).findViewById(R.id.cb_select).performClick();
        list.getChildAt(1).findViewById(R.id.cb_select).performClick();
        list.getChildAt(0).findViewById(R.id.cb_select).performClick();
        screen.findViewById(R.id.btn_sure).performClick();
        List<Song> picked = (List<Song>) shadowOf(screen).getResultIntent().getSerializableExtra("select_song");
        assertEquals(1, picked.size());
        assertEquals("Beta", picked.get(0).getTitle());
    }

    @Test
    public void tickStaysWithItsSongWhenRowsAreReused() {
        // With these 30 songs the list holds 32, more than fit on screen, so row views get
        // recycled as it scrolls.
        for (int i = 0; i < 30; i++) {
            song("Song " + i, "Ann", 60000);
        }
        shadowOf(app).grantPermissions(STORAGE);
        SelectMusicActivity screen = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
        RecyclerView list = shown(screen);
        list.getChildAt(0).findViewById(R.id.cb_select).performClick();
        // Position 31 is the last of the 32 songs, so the ticked first row leaves the screen and
        // its view can be reused.
        list.scrollToPosition(31);
        // Idling the looper lets the layout run after the scroll.
        shadowOf(Looper.getMainLooper()).idle();
        // Every row now visible belongs to another song, so a tick left on a reused checkbox would
        // fail here.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(((CheckBox) list.getChildAt(i).findViewById(R.id.cb_select)).isChecked());
        }
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Back at the top the first row is ticked again, so the tick is kept per song and not per
        // view.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.cb_select)).isChecked());
        screen.findViewById(R.id.btn_sure).performClick();
        List<Song> picked = (List<Song>) shadowOf(screen).getResultIntent().getSerializableExtra("select_song");
        assertEquals(1, picked.size());
        assertEquals("Alpha", picked.get(0).getTitle());
    }

    /** A song in the phone's media store. */
    private void song(String title, String artist, int durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The song list once the screen has loaded it (200 ms after the permission). */
    private static RecyclerView shown(Activity screen) {
        // Idling 300 ms covers the 200 ms load delay with some margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return screen.findViewById(R.id.rv_song);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
