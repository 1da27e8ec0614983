/*
 * Robolectric tests drive the device-detection screen, the speaker list and the list's popup menu
 * as a user would, while Robolectric shadows play the phone's Bluetooth: bonded devices, bond and
 * connection state, a headset profile proxy, and broadcasts sent through the application. Each
 * test makes speakers with speaker(), stores preferences through SPUtils, launches screens, and
 * moves the main looper on with idle(). It then reads grid rows, started intents and shown
 * dialogs. openList runs detection first and hands the intent it starts to the list screen, so the
 * list gets the extras detection builds. phone() runs before each test and sets the headset field
 * that the tests query for connection state.
 */
package com.lorvorio.xmini;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvorio.xmini.activity.DeviceDetectionActivity;
import com.lorvorio.xmini.activity.LoginActivity;
import com.lorvorio.xmini.activity.PartyMenuActivity;
import com.lorvorio.xmini.activity.SelectActivity;
import com.lorvorio.xmini.bean.BluetoothInfo;
import com.lorvorio.xmini.dialog.ConnectDialog;
import com.lorvorio.xmini.dialog.DisconnectDialog;
import com.lorvorio.xmini.dialog.MsgShowDialog;
import com.lorvorio.xmini.dialog.SetDefaultDialog;
import com.lorvorio.xmini.utils.SPUtils;
import com.lorvorio.xmini.widget.CustomViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.bluetooth.BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED;
import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device detection, the device list and its menu. Robolectric is the phone's
 * Bluetooth; the tests play the speakers through its shadows and the broadcasts a phone sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The headset proxy built in phone(). Tests read connection state from it to see whether the
     * screens asked the profile to connect or disconnect a speaker.
     */
    private BluetoothHeadset headset;

    /**
     * Location is granted and Bluetooth is enabled so that detection goes ahead without prompting.
     * The headset proxy is then registered on the adapter's shadow as the HEADSET profile.
     */
    @Before
    public void phone() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        // BluetoothHeadset has no public constructor, so reflection reaches its (Context,
        // BluetoothAdapter) constructor.
        Constructor<BluetoothHeadset> c = BluetoothHeadset.class.getDeclaredConstructor(Context.class, BluetoothAdapter.class);
        c.setAccessible(true);
        headset = c.newInstance(app, adapter);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /**
     * Speaker a is connected and c is stored as default under device_mac. Detection must pass them
     * on as a, then c, then b, and finish itself.
     */
    @Test
    public void detectionOpensTheListConnectedThenDefault() throws Exception {
        BluetoothDevice a = speaker(1, "Boxi CLICK", BOND_BONDED), b = speaker(2, "Boxi SUPA", BOND_BONDED),
                c = speaker(3, "Boxi EXPLORE", BOND_BONDED);
        connected(a, true);
        SPUtils.put(app, "device_mac", c.getAddress());
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(a, b, c)));
        ShadowChoreographer.setPaused(true); // animation frames keep to the looper's clock
        ActivityController<DeviceDetectionActivity> controller = Robolectric.buildActivity(DeviceDetectionActivity.class).setup();
        DeviceDetectionActivity detection = controller.get();
        // 600 ms of looper time is enough for detection to start the next screen, as the following
        // assertions require.
        idle(600);
        Intent next = shadowOf(detection).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
        // names() flattens the bluetooth extra in list order. Connected comes first, then default,
        // then the rest, whatever order the bonded set gives.
        assertEquals("Boxi CLICK connected, Boxi EXPLORE default, Boxi SUPA", names(next));
        assertTrue(detection.isFinishing());

        // Closed while the logo still fades in: no animation goes on driving the closed screen.
        controller.destroy();
        // Zero tolerance: once the screen is destroyed, the logo must sit at exactly alpha 1, not
        // part way through its fade.
        assertEquals(1f, detection.findViewById(R.id.iv_logo).getAlpha(), 0f);
        View line = detection.findViewById(R.id.iv_dotted_line);
        // The dotted line's rotation is sampled after 1500 ms and again 500 ms later. Equal values
        // show that no rotation animation keeps advancing on the looper after destroy.
        idle(1500);
        float turned = line.getRotation();
        idle(500);
        assertEquals(turned, line.getRotation(), 0f);
    }

    /**
     * With location denied, answering the permission request with a denial finishes the screen.
     * With the permission granted, two more screens get the enable-Bluetooth request: CANCELED
     * must finish detection and OK must let it continue.
     */
    @Test
    public void detectionClosesWithoutLocationOrBluetooth() throws Exception {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        shadowOf(adapter).setEnabled(false);
        String[] asked = {ACCESS_FINE_LOCATION};
        DeviceDetectionActivity refused = Robolectric.buildActivity(DeviceDetectionActivity.class).setup().get();
        // The later screens reuse this first request's code, so every detection screen must ask
        // with the same code.
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        refused.onRequestPermissionsResult(request.requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        for (int answer : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            DeviceDetectionActivity detection = Robolectric.buildActivity(DeviceDetectionActivity.class).setup().get();
            detection.onRequestPermissionsResult(request.requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
            Intent ask = shadowOf(detection).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
            // The adapter is switched on or off before the result is delivered, so an OK answer
            // meets an adapter that is really enabled.
            shadowOf(adapter).setEnabled(answer == Activity.RESULT_OK);
            shadowOf(detection).receiveResult(ask, answer, null);
            idle(600);
            // isFinishing must be true for CANCELED and false for OK.
            assertEquals(answer == Activity.RESULT_CANCELED, detection.isFinishing());
        }
        // OK went on: nothing is bonded, so discovery runs.
        assertTrue(adapter.isDiscovering());
    }

    /**
     * Five found events cover three devices: x three times, y once and a phone-class device. The
     * started list must hold x and y once each, with y (stored as default) first, and no phone.
     */
    @Test
    public void discoveryListsEachFoundSpeakerOnceDefaultFirst() throws Exception {
        BluetoothDevice x = speaker(1, "Boxi CLICK", BOND_NONE), y = speaker(2, "Boxi SUPA", BOND_NONE),
                phone = speaker(3, "Phone", BOND_NONE);
        // A smartphone class, unlike the loudspeaker class that speaker() gives, so this device
        // has to be left out of the list.
        shadowOf(phone).setBluetoothClass(bluetoothClass(BluetoothClass.Device.PHONE_SMART));
        SPUtils.put(app, "device_mac", y.getAddress());
        DeviceDetectionActivity detection = Robolectric.buildActivity(DeviceDetectionActivity.class).setup().get();
        idle(600);
        // No bonded devices were set, so detection starts discovery within the 600 ms.
        assertTrue(adapter.isDiscovering());
        for (BluetoothDevice d : new BluetoothDevice[]{x, y, x, phone, x}) {
            send(BluetoothDevice.ACTION_FOUND, d, 0);
        }
        // Found events alone don't end detection; the list opens only after the discovery-finished
        // broadcast.
        assertFalse(detection.isFinishing());
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
        Intent next = shadowOf(detection).getNextStartedActivity();
        assertEquals("Boxi SUPA default, Boxi CLICK", names(next));
        // The list is told through the isDiscovery extra that it came from a scan.
        assertTrue(next.getBooleanExtra("isDiscovery", false));
        assertTrue(detection.isFinishing());
    }

    @Test
    public void tappedSpeakerConnectsAndOpensTheEqualizerTab() throws Exception {
        BluetoothDevice a = speaker(1, "Boxi CLICK", BOND_BONDED);
        SelectActivity list = openList(a);
        // Each row reads name, space, status. A " TM" part follows the name's first word, and a
        // bonded speaker that is not connected reads unavailable.
        assertEquals("Boxi TM CLICK unavailable", rows(list));
        // The row icon is checked by resource id: this name must select R.mipmap.click.
        assertEquals(R.mipmap.click, shadowOf(((ImageView) row(list, 0).findViewById(R.id.iv_device_icon))
                .getDrawable()).getCreatedFromResId());
        CustomViewPager pager = list.findViewById(R.id.viewpage);
        // Before any speaker is connected, the equalizer tab only shows the connect-first message.
        list.findViewById(R.id.rl_equalizer).performClick();
        MsgShowDialog tip = shown(MsgShowDialog.class);
        assertEquals(list.getString(R.string.please_connect_to_a_device_first), text(tip, R.id.tv_msg));
        tip.dismiss();
        // A horizontal drag on the pager from x 200 to x 20 in 10 ms. The pager must refuse the
        // swipe, show a new message dialog rather than reuse the dismissed one, and stay on page
        // 0.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20, 200, 0));
        assertNotSame(tip, shown(MsgShowDialog.class));
        assertTrue(shown(MsgShowDialog.class).isShowing());
        assertEquals(0, pager.getCurrentItem());

        // Tapping the row asks the headset profile to connect, so the proxy already reads
        // connected. The connect dialog stays up until the connection-state broadcast.
        row(list, 0).performClick();
        ConnectDialog connecting = shown(ConnectDialog.class);
        assertTrue(connecting.isShowing());
        assertEquals(STATE_CONNECTED, headset.getConnectionState(a));
        // Both the device and the adapter report the link before the broadcast is sent.
        connected(a, true);
        send(ACTION_CONNECTION_STATE_CHANGED, a, STATE_CONNECTED);
        assertEquals("Boxi TM CLICK connected", rows(list));
        assertFalse(connecting.isShowing());
        list.findViewById(R.id.rl_equalizer).performClick();
        // 500 ms lets the page change settle. Page 1 is the equalizer, and the title follows it.
        idle(500);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(list.getString(R.string.equalizer), text(list, R.id.tv_top_title));
    }

    @Test
    public void newSpeakerIsPairedBeforeConnectingAndTheStarMakesADefault() throws Exception {
        BluetoothDevice a = speaker(1, "Boxi CLICK", BOND_BONDED), n = speaker(2, "Boxi SUPA", BOND_NONE);
        // setCreatedBond(true) makes createBond report success for n.
        shadowOf(n).setCreatedBond(true);
        SelectActivity list = openList(a, n);
        // The found but unbonded n has an empty status and comes before the bonded a.
        assertEquals("Boxi TM SUPA , Boxi TM CLICK unavailable", rows(list));
        row(list, 0).performClick();
        assertTrue(shown(ConnectDialog.class).isShowing());
        assertEquals(BOND_BONDED, n.getBondState());
        // Pairing alone does not connect. Only after the bond-state broadcast does the list ask
        // the headset to connect n.
        assertEquals(STATE_DISCONNECTED, headset.getConnectionState(n));
        send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, n, 0);
        assertEquals(STATE_CONNECTED, headset.getConnectionState(n));
        assertEquals("Boxi TM SUPA connected, Boxi TM CLICK unavailable", rows(list));
        assertFalse(shown(ConnectDialog.class).isShowing());

        // The star on row 1, speaker a, asks before making it the default.
        row(list, 1).findViewById(R.id.iv_default).performClick();
        SetDefaultDialog ask = shown(SetDefaultDialog.class);
        assertEquals("Set Boxi CLICK as default device?", text(ask, R.id.tv_name));
        ask.findViewById(R.id.tv_sure).performClick();
        idle(100);
        // Confirming stores a's address under device_mac. It moves a to the top with its star
        // selected, ahead of the connected n.
        assertEquals(a.getAddress(), SPUtils.get(app, "device_mac", ""));
        assertEquals("Boxi TM CLICK unavailable, Boxi TM SUPA connected", rows(list));
        assertTrue(row(list, 0).findViewById(R.id.iv_default).isSelected());
    }

    @Test
    public void manualDisconnectAsksAndOnlyARemoteDropShowsConnectionLost() throws Exception {
        BluetoothDevice a = speaker(1, "Boxi CLICK", BOND_BONDED);
        connected(a, true);
        // The headset proxy lists a as connected before the list opens, so the list starts with a
        // connected speaker.
        shadowOf(headset).addConnectedDevice(a);
        SelectActivity list = openList(a);
        // The list times disconnects by the wall clock (app classes run on the JVM's own clock).
        Thread.sleep(1600);
        // Tapping a connected row asks whether to disconnect rather than starting a connect.
        row(list, 0).performClick();
        DisconnectDialog ask = shown(DisconnectDialog.class);
        assertEquals("Disconnect from Boxi CLICK?", text(ask, R.id.tv_name));
        ask.findViewById(R.id.tv_sure).performClick();
        // Confirming disconnects through the headset proxy and closes the dialog.
        assertEquals(STATE_DISCONNECTED, headset.getConnectionState(a));
        assertFalse(ask.isShowing());
        connected(a, false);
        send(ACTION_CONNECTION_STATE_CHANGED, a, STATE_DISCONNECTED);
        // A disconnect the user asked for leaves an empty status, not unavailable, and shows no
        // connection-lost message.
        assertEquals("Boxi TM CLICK ", rows(list));
        assertNull(shown(MsgShowDialog.class));

        // The speaker comes back by itself, then drops.
        connected(a, true);
        send(ACTION_CONNECTION_STATE_CHANGED, a, STATE_CONNECTED);
        // The equalizer tab is opened before the drop, so the pager can be seen returning to page
        // 0 when the message closes.
        list.findViewById(R.id.rl_equalizer).performClick();
        // Again 1.6 s of wall-clock time passes between the connect and the drop.
        Thread.sleep(1600);
        connected(a, false);
        send(ACTION_CONNECTION_STATE_CHANGED, a, STATE_DISCONNECTED);
        // A drop the user did not ask for reads unavailable and shows the connection-lost message.
        assertEquals("Boxi TM CLICK unavailable", rows(list));
        MsgShowDialog lost = shown(MsgShowDialog.class);
        assertEquals(list.getString(R.string.connection_lost), text(lost, R.id.tv_msg));
        CustomViewPager pager = list.findViewById(R.id.viewpage);
        assertEquals(1, pager.getCurrentItem());
        // Closing that message returns the pager to page 0 and the title to select-device.
        lost.findViewById(R.id.btn_close).performClick();
        idle(500);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(list.getString(R.string.select_device), text(list, R.id.tv_top_title));
    }

    @Test
    public void pullAndMenuScanRediscoverTheList() throws Exception {
        BluetoothDevice a = speaker(1, "Boxi CLICK", BOND_BONDED), n = speaker(2, "Boxi SUPA", BOND_NONE),
                m = speaker(3, "Boxi EXPLORE", BOND_NONE);
        SelectActivity list = openList(a, n);
        ViewGroup swipe = list.findViewById(R.id.swipe_container);
        // A downward drag from y 10 to y 400, finished by ACTION_UP, is far enough to make the
        // swipe layout start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 400, 0));
        // The spinner's animation runs as the screen is drawn; its end starts the refresh.
        Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
        drawChild.setAccessible(true);
        // Child 1 is drawn three times with the current uptime, with 1000 ms of looper time after
        // each draw so that its animation can reach its end. drawChild is protected, hence the
        // reflection.
        for (int i = 0; i < 3; i++) {
            drawChild.invoke(swipe, new Canvas(), swipe.getChildAt(1), SystemClock.uptimeMillis());
            idle(1000);
        }
        assertTrue(adapter.isDiscovering());
        send(BluetoothDevice.ACTION_FOUND, m, 0);
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
        // The refreshed list shows the newly found m before the bonded a. The earlier found n is
        // gone because this scan did not report it.
        assertEquals("Boxi TM EXPLORE , Boxi TM CLICK unavailable", rows(list));

        // The menu's scan item runs a new discovery. The found n is added, and m from the previous
        // scan stays.
        menu(list, R.id.tv_scan);
        idle(200);
        assertTrue(adapter.isDiscovering());
        send(BluetoothDevice.ACTION_FOUND, n, 0);
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
        assertEquals("Boxi TM EXPLORE , Boxi TM SUPA , Boxi TM CLICK unavailable", rows(list));
    }

    @Test
    public void scanWithBluetoothOffAsksFirstThenScans() throws Exception {
        SelectActivity list = openList(speaker(1, "Boxi CLICK", BOND_BONDED));
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, scan only starts the enable request and does not start discovery.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, menu(list, R.id.tv_scan).getAction());
        assertFalse(adapter.isDiscovering());
        shadowOf(adapter).setEnabled(true);
        menu(list, R.id.tv_scan);
        idle(200);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void shortSpeakerNameGetsItsMark() throws Exception {
        // A name of only two short words still gets the " TM" part after its first word.
        SelectActivity list = openList(speaker(1, "Hi X", BOND_BONDED));
        assertEquals("Hi TM X unavailable", rows(list));
        Spanned name = (Spanned) ((TextView) row(list, 0).findViewById(R.id.tv_bluetooth_name)).getText();
        // The mark is one SuperscriptSpan that covers exactly " TM", leading space included.
        SuperscriptSpan mark = name.getSpans(0, name.length(), SuperscriptSpan.class)[0];
        assertEquals(" TM", name.subSequence(name.getSpanStart(mark), name.getSpanEnd(mark)).toString());
    }

    @Test
    public void menuOpensTermsPartyAndLogsOut() throws Exception {
        // A token is stored so that logout has something to remove.
        SPUtils.put(app, "token", "{}");
        SelectActivity list = openList(speaker(1, "Boxi CLICK", BOND_BONDED));
        Intent terms = menu(list, R.id.tv_terms);
        // Terms opens a chooser that wraps a VIEW intent with an https address.
        assertEquals(Intent.ACTION_CHOOSER, terms.getAction());
        Intent browse = terms.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https", browse.getData().getScheme());
        assertEquals(PartyMenuActivity.class.getName(), menu(list, R.id.tv_party).getComponent().getClassName());
        // Logout starts the login screen, removes token from the xmini_sp preferences and finishes
        // the list.
        assertEquals(LoginActivity.class.getName(), menu(list, R.id.tv_logout).getComponent().getClassName());
        assertFalse(app.getSharedPreferences("xmini_sp", 0).contains("token"));
        assertTrue(list.isFinishing());
    }

    /**
     * Detection with these bonded speakers opens the list as the app does; the list's own rescan
     * then finds the given speakers in range.
     */
    private SelectActivity openList(BluetoothDevice bonded, BluetoothDevice... found) throws Exception {
        // Only the given speaker is bonded, replacing any bonded set from earlier in the test.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        ActivityController<DeviceDetectionActivity> controller = Robolectric.buildActivity(DeviceDetectionActivity.class).setup();
        idle(600);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        // Detection is destroyed before the list is built, so only the list screen stays live.
        controller.destroy();
        SelectActivity list = Robolectric.buildActivity(SelectActivity.class, next).setup().get();
        // 300 ms lets the list start its own scan. Each found device is broadcast, and
        // discovery-finished then ends the scan.
        idle(300);
        for (BluetoothDevice d : found) {
            send(BluetoothDevice.ACTION_FOUND, d, 0);
        }
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
        return list;
    }

    /**
     * Opens the popup from iv_menu and clicks the item in the latest popup window. It returns the
     * next started activity, or null if the item started none.
     */
    private Intent menu(SelectActivity list, int item) {
        list.findViewById(R.id.iv_menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        idle(100);
        return shadowOf(list).getNextStartedActivity();
    }

    private BluetoothDevice speaker(int n, String name, int bond) throws Exception {
        // The address ends in the digit n, so n is one digit: speaker(3, …) gives
        // 11:22:33:44:55:03. Every speaker gets the loudspeaker class and the given bond state.
        BluetoothDevice d = ShadowBluetoothDevice.newInstance("11:22:33:44:55:0" + n);
        shadowOf(d).setName(name);
        shadowOf(d).setBluetoothClass(bluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER));
        shadowOf(d).setBondState(bond);
        return d;
    }

    /**
     * BluetoothClass's int constructor is hidden, so reflection builds one from a device class
     * constant.
     */
    private static BluetoothClass bluetoothClass(int device) throws Exception {
        Constructor<BluetoothClass> c = BluetoothClass.class.getDeclaredConstructor(int.class);
        c.setAccessible(true);
        return c.newInstance(device);
    }

    /** The speaker's link, and the adapter's connection state as the phone's Bluetooth reports it. */
    private void connected(BluetoothDevice d, boolean on) throws Exception {
        shadowOf(d).setConnected(on);
        PhoneBluetooth.adapterConnected(on);
    }

    private void send(String action, BluetoothDevice d, int state) {
        // Discovery-finished is preceded by cancelDiscovery, so the adapter stops reporting
        // discovery, as a phone's does when a scan ends.
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            adapter.cancelDiscovery();
        }
        // Every broadcast carries the device and connection-state extras. Tests pass 0 where the
        // state doesn't matter, and the 100 ms of looper time lets receivers run.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state));
        idle(100);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock on by ms, running the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each BluetoothInfo becomes its name, plus " connected" and/or " default", joined by ", ".
     * For example, "a connected, c default, b".
     */
    private static String names(Intent list) {
        List<String> out = new ArrayList<>();
        for (BluetoothInfo i : list.<BluetoothInfo>getParcelableArrayListExtra("bluetooth")) {
            out.add(i.getName() + (i.isConnected() ? " connected" : "") + (i.isDefault() ? " default" : ""));
        }
        return String.join(", ", out);
    }

    /** Each grid cell's name and status, in order. */
    private static String rows(SelectActivity list) {
        // The 100 ms idle lets pending adapter updates be laid out before the rows are read. An
        // empty status leaves a trailing space after the name.
        idle(100);
        RecyclerView grid = list.findViewById(R.id.Rv_devices);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            out.add(text(row(list, i), R.id.tv_bluetooth_name) + " " + text(row(list, i), R.id.tv_status));
        }
        return String.join(", ", out);
    }

    private static View row(SelectActivity list, int i) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers pick rows that are on screen.
        return ((RecyclerView) list.findViewById(R.id.Rv_devices)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(Object root, int id) {
        // Takes a View, a Dialog or an Activity as the root; any other object is cast to Activity.
        View v = root instanceof View ? ((View) root).findViewById(id)
                : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((Activity) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The last dialog of this type the app showed, or null. */
    private static <T extends Dialog> T shown(Class<T> type) {
        // Shown dialogs are scanned newest first. Dismissed dialogs stay in the list, so callers
        // check isShowing where that matters.
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (type.isInstance(all.get(i))) {
                return type.cast(all.get(i));
            }
        }
        return null;
    }
}
