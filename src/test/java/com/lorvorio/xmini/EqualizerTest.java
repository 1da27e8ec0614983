/*
 * Drives the app's equalizer page and screen under Robolectric, then checks the audio effects,
 * preferences and music volume they leave behind. The two shadows put every Equalizer and
 * BassBoost whose enabled state the app sets into the shared static list made. clearMade empties
 * that list before each test, and effect() searches it for the newest effect of a kind. openPage
 * builds a bonded, connected speaker and opens SelectActivity on it; turn and dragToEnd then send
 * raw touch events to the dials and bars. The expected band levels follow a straight map onto the
 * shadowed range: progress 75 gives (75 - 50) / 50 × 1500 = 750 millibels, 25 gives -750, and 100
 * gives 1500.
 */
package com.lorvorio.xmini;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvorio.xmini.activity.EqualizerActivity;
import com.lorvorio.xmini.activity.SelectActivity;
import com.lorvorio.xmini.bean.BluetoothInfo;
import com.lorvorio.xmini.dialog.ThirdEqualizerTipDialog;
import com.lorvorio.xmini.service.EqualizerService;
import com.lorvorio.xmini.utils.SPUtils;
import com.lorvorio.xmini.widget.circleSeekbar.CirSeekbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The equalizer page (SelectActivity's second tab, a speaker connected) and the equalizer screen,
 * through EqualizerPresenter and EqualizerService to the device's audio effects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EqualizerTest.RealRangeEqualizer.class, EqualizerTest.KeptBassBoost.class})
public class EqualizerTest {

    /** The device's equalizer: band levels range over -1500..1500 millibels. */
    @Implements(Equalizer.class)
    public static class RealRangeEqualizer extends ShadowEqualizer {
        /**
         * The app's own Equalizer behind this shadow, so native_setEnabled can record the real
         * object rather than the shadow.
         */
        @RealObject Equalizer real;

        @Implementation
        protected short[] getBandLevelRange() {
            // A fixed range lets each expected level be worked out by hand: a dial at 100% must
            // reach the top, 1500.
            return new short[]{-1500, 1500};
        }

        @Override
        protected int native_setEnabled(boolean enabled) {
            // Recorded on every enable and disable call, so one effect can appear more than once;
            // effect() takes the last match, so the repeats do no harm.
            made.add(real);
            return super.native_setEnabled(enabled);
        }
    }

    /** The device's bass boost; Robolectric keeps no list of effects on this SDK, so it is kept here. */
    @Implements(BassBoost.class)
    public static class KeptBassBoost extends ShadowAudioEffect {
        @RealObject BassBoost real;

        @Override
        protected int native_setEnabled(boolean enabled) {
            made.add(real);
            return super.native_setEnabled(enabled);
        }
    }

    // Static because Robolectric creates the shadow instances itself, and they need one place to
    // report to; it outlives each test, hence clearMade.
    private static final List<AudioEffect> made = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void clearMade() {
        // Without this, effect() could return an effect from an earlier test whenever the current
        // test enables none of that kind.
        made.clear();
    }

    @Test
    public void pageSetsDialsBandsAndVolume() throws Exception {
        SelectActivity activity = openPage("X-mini CLEAR", "20:16:05:00:00:01").get();
        // The service test below shows that creating this service alone enables both effects,
        // which are the ones the later asserts read.
        assertEquals(EqualizerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue((Boolean) SPUtils.get(app, "has_install", false));
        // A fresh page shows both dials at 50%, which the straight map turns into a level of 0.
        assertEquals(50, dial(activity, R.id.sb_bass01).getProgressPercent());
        assertEquals(50, dial(activity, R.id.sb_treble02).getProgressPercent());

        activity.findViewById(R.id.rl_equalizer).performClick();
        assertEquals("Equalizer", ((TextView) activity.findViewById(R.id.tv_top_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_device).getVisibility());

        // A quarter turn to 75% sets band 0 to 750 mB and the bass boost to 500 of its 1000, since
        // 75 lies 25 of 50 steps above the middle; 75 is also kept under "bass".
        turn(dial(activity, R.id.sb_bass01), 1);
        assertEquals(750, effect(Equalizer.class).getBandLevel((short) 0));
        assertEquals(500, effect(BassBoost.class).getRoundedStrength());
        assertEquals(75, SPUtils.get(app, "bass", 0));

        ((SeekBar) activity.findViewById(R.id.sb_volume01)).setProgress(4);
        assertEquals(4, streamVolume());

        // A dial set from code, with no drag going on.
        dial(activity, R.id.sb_treble01).setProgress(30);
        assertEquals(30, dial(activity, R.id.sb_treble01).getProgressPercent());
        assertEquals(30, SPUtils.get(app, "treble", 0));
    }

    @Test
    public void serviceReleasesItsEffectsWhenDestroyed() {
        ServiceController<EqualizerService> service = Robolectric.buildService(EqualizerService.class).create();
        // Both effects come from the service's creation, so effect() finds them before anything
        // touches a dial.
        AudioEffect[] effects = {effect(Equalizer.class), effect(BassBoost.class)};
        service.destroy();
        for (AudioEffect e : effects) {
            // A released AudioEffect throws IllegalStateException on any use, so the throw shows
            // that destroy released each of them.
            assertThrows(IllegalStateException.class, e::getEnabled);
        }
    }

    @Test
    public void screenShowsKeptValuesAndAppliesWhenDragEnds() {
        // Written before the activity is built, so the screen starts from 80 and 30 rather than
        // from its defaults.
        keep(80, 30);
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class,
                new Intent(app, EqualizerActivity.class)).setup().get();
        // Runs the work posted to the main looper during start-up before the bars are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(80, ((SeekBar) activity.findViewById(R.id.sb_bass02)).getProgress());
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.sb_treble01)).getProgress());

        // The value is applied only when the touch ends: 100% gives 1500 mB, the full 1000 of bass
        // boost, and 100 kept.
        dragToEnd(activity.findViewById(R.id.sb_bass01));
        assertEquals(1500, effect(Equalizer.class).getBandLevel((short) 0));
        assertEquals(1000, effect(BassBoost.class).getRoundedStrength());
        assertEquals(100, SPUtils.get(app, "bass", 0));

        SeekBar volume = activity.findViewById(R.id.sb_volume02);
        dragToEnd(volume);
        // The bar's end, getMax, becomes the music stream's volume once the drag ends.
        assertEquals(volume.getMax(), streamVolume());
    }

    @Test
    public void progressMapsToLevelsEitherSideOf50() throws Exception {
        SelectActivity activity = openPage("Speaker", "11:22:33:44:00:66").get();
        // The speaker's connection, as the phone reports it: the layout follows its maker's address.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next())
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        // The broadcast's receiver runs on the main looper, so idling lets it switch the layout
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_other_device).getVisibility());
        Equalizer equalizer = effect(Equalizer.class);

        // Turning to 75% and then to 25% shows that the level comes from the last position and
        // does not add up: (25 - 50) / 50 × 1500 = -750, while the expected bass boost is back at
        // 500, as it depends only on the distance from 50.
        turn(dial(activity, R.id.sb_bass02), 1);
        turn(dial(activity, R.id.sb_bass02), -1);
        assertEquals(-750, equalizer.getBandLevel((short) 0));
        assertEquals(500, effect(BassBoost.class).getRoundedStrength());
        assertEquals(25, SPUtils.get(app, "bass", 0));

        turn(dial(activity, R.id.sb_treble02), 1);
        // Treble sits on the last band, found through getNumberOfBands, so the test does not
        // depend on how many bands there are.
        assertEquals(750, equalizer.getBandLevel((short) (equalizer.getNumberOfBands() - 1)));
        assertEquals(75, SPUtils.get(app, "treble", 0));
    }

    @Test
    public void keptValuesAreReadBackAtNextStart() throws Exception {
        ActivityController<SelectActivity> first = openPage("X-mini KAI", "20:16:05:00:00:02");
        turn(dial(first.get(), R.id.sb_bass01), 1);
        turn(dial(first.get(), R.id.sb_treble01), -1);
        // The first activity is fully torn down, so the second can only get its values from what
        // was kept.
        first.pause().stop().destroy();

        SelectActivity activity = openPage("X-mini KAI", "20:16:05:00:00:02").get();
        assertEquals(75, dial(activity, R.id.sb_bass01).getProgressPercent());
        // Treble was turned on treble01 and is read back on treble02, so both dials show the same
        // kept value.
        assertEquals(25, dial(activity, R.id.sb_treble02).getProgressPercent());
        Equalizer equalizer = effect(Equalizer.class);
        assertEquals(750, equalizer.getBandLevel((short) 0));
        assertEquals(-750, equalizer.getBandLevel((short) (equalizer.getNumberOfBands() - 1)));
    }

    @Test
    public void refusingEffectShowsTheTip() throws Exception {
        SelectActivity activity = openPage("X-mini WE", "20:16:05:00:00:03").get();
        ShadowAudioEffect equalizer = Shadow.extract(effect(Equalizer.class));
        // From here on, the calls this shadow answers return this error code, as an effect the
        // device refuses would.
        equalizer.setErrorCode(AudioEffect.ERROR_INVALID_OPERATION);

        turn(dial(activity, R.id.sb_bass01), 1);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof ThirdEqualizerTipDialog && tip.isShowing());
        // The kept bass stays at the 50 the page started with, so a refused change is not saved.
        assertEquals(50, SPUtils.get(app, "bass", 0));
    }

    /** A bonded speaker connected, as the Bluetooth stack reports it; SelectActivity opened on it. */
    private ActivityController<SelectActivity> openPage(String name, String mac) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setConnected(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Replaces the adapter's service, so that asking for the adapter's connection state
        // answers connected for the page.
        PhoneBluetooth.adapterConnected(true);

        BluetoothInfo info = new BluetoothInfo();
        info.setDevice(device);
        info.setName(name);
        info.setAddress(mac);
        info.setConnected(true);
        // The same speaker travels in the intent as a BluetoothInfo in the "bluetooth" list, next
        // to the device the adapter reports.
        Intent intent = new Intent(app, SelectActivity.class)
                .putParcelableArrayListExtra("bluetooth", new ArrayList<>(Collections.singletonList(info)))
                .putExtra("isDiscovery", true);
        ActivityController<SelectActivity> controller = Robolectric.buildActivity(SelectActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The controller is returned rather than the activity, so a test can pause, stop and
        // destroy the page.
        return controller;
    }

    private void keep(int bass, int treble) {
        SPUtils.put(app, "has_install", true);
        SPUtils.put(app, "bass", bass);
        SPUtils.put(app, "treble", treble);
    }

    private int streamVolume() {
        return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private static CirSeekbar dial(SelectActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Drags the dial's marker a quarter turn from the bottom: to 75% (side 1) or 25% (side -1). */
    private static void turn(CirSeekbar dial, int side) {
        // Only the horizontal position changes: on a dial 200 wide, side 1 gives x = 100 + 50 =
        // 150 and side -1 gives 50, both at mid height; the dial gets a single ACTION_MOVE with no
        // DOWN before it.
        float x = dial.getWidth() / 2f + side * dial.getWidth() / 4f;
        touch(dial, MotionEvent.ACTION_MOVE, x, dial.getHeight() / 2f);
    }

    /** A finger put down on the bar's right end and lifted there. */
    private static void dragToEnd(SeekBar bar) {
        // Both events land at x = getWidth(); the UP ends the drag, and the screen applies the
        // value when the drag ends.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth(), bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth(), bar.getHeight() / 2f);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now, with no pointer or meta state flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The newest audio effect of that kind the app has enabled. */
    private static <T extends AudioEffect> T effect(Class<T> kind) {
        // Each match overwrites the last, so the result is the newest matching entry in made, or
        // null when the app enabled none of that kind.
        T found = null;
        for (AudioEffect e : made) {
            if (kind.isInstance(e)) {
                found = kind.cast(e);
            }
        }
        return found;
    }
}
