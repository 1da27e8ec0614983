/*
 * Robolectric tests of the party: the party menu, the host and guest screens, and their JeroMQ
 * traffic over loopback. The speaker is handed over by disconnecting it through one side's headset
 * proxy and connecting it through the other's. speaker(), wifi() and musicService() prepare the
 * phone before each screen is built, because a binding screen gets whichever service musicService
 * last registered. Real sockets run on their own threads, so waitFor moves both the looper and the
 * wall clock. Songs from pick() last 60 s in the player shadow, so idle(60000) plays one to its
 * end.
 */
package com.lorvorio.xmini.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvorio.xmini.PhoneBluetooth;
import com.lorvorio.xmini.R;
import com.lorvorio.xmini.bean.Song;
import com.lorvorio.xmini.bean.TokenResp;
import com.lorvorio.xmini.service.MusicService;
import com.lorvorio.xmini.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.zeromq.SocketType;
import org.zeromq.ZMQ;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The party: host and guest screens in one process, talking JeroMQ over loopback;
 * the host's Wi-Fi address is 127.0.0.1, the guest's 127.0.0.2. The phone's part (speaker, Wi-Fi,
 * player, service binding) is played through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class PartyTest {

    /**
     * Every test speaker uses this address; the malformed-transfer checks build their bad variants
     * from it.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Wall-clock time of the last menu click. It is zero before any click, so the first click
     * doesn't wait.
     */
    private static long lastMenuClick;
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Replaced on each speaker() call; tests read speaker connection state from the newest proxy.
     */
    private BluetoothHeadset headset;
    /**
     * Set by musicService(); tests copy it straight after building a screen to keep that screen's
     * player.
     */
    private MusicService lastService;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(true);
        SPUtils.putObject(app, "token", new TokenResp("1", "t", "ann", "ann@example.org"));
    }

    @Test
    public void partyMenuStartNeedsSpeaker() throws Exception {
        PartyMenuActivity menu = Robolectric.buildActivity(PartyMenuActivity.class).setup().get();
        // Without a connected speaker the menu shows only a message dialog and starts no screen.
        menuClick(menu.findViewById(R.id.btn_start_party));
        assertEquals("Please connect to a device first", dialogText());
        assertNull(shadowOf(menu).getNextStartedActivity());

        speaker(true);
        menu = Robolectric.buildActivity(PartyMenuActivity.class).setup().get();
        menuClick(menu.findViewById(R.id.btn_start_party));
        assertEquals(HostActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hostScreenWithoutTokenOrLeftAtOnce() throws Exception {
        speaker(true);
        // No token, and the host screen is destroyed at once. 1100 ms later no service has been
        // started and no dialog shown.
        SPUtils.remove(app, "token");
        wifi("127.0.0.1");
        ActivityController<HostActivity> left = Robolectric.buildActivity(HostActivity.class).setup();
        left.destroy();
        idle(1100);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowDialog.getLatestDialog());

        // Still without a token, a host that stays up counts one person.
        ActivityController<HostActivity> hc = host();
        assertEquals("1", text(hc.get(), R.id.tv_people_count));
        hc.destroy();
    }

    @Test
    public void enteringAPartyThatNeverAnswersGivesUp() throws Exception {
        int deadPort;
        // Port 0 yields a free port, which is closed again at once. Nothing listens there, so the
        // first enter request goes to a dead address.
        try (ServerSocket free = new ServerSocket(0)) {
            deadPort = free.getLocalPort();
        }
        ZMQ.Context context = ZMQ.context(1);
        // A bare REP socket on loopback answers as the host would.
        ZMQ.Socket host = context.socket(SocketType.REP);
        int port = host.bindToRandomPort("tcp://127.0.0.1");
        wifi("127.0.0.2");
        PartyMenuActivity menu = Robolectric.buildActivity(PartyMenuActivity.class).setup().get();
        EditText address = menu.findViewById(R.id.et_host_ip);
        // Two enter clicks, the dead address first. menuClick spaces them 3.1 s apart.
        address.setText("127.0.0.1:" + deadPort);
        menuClick(menu.findViewById(R.id.btn_enter_party));
        address.setText("127.0.0.1:" + port);
        menuClick(menu.findViewById(R.id.btn_enter_party));
        // The first request gives up after 35 s; the second may then stall 30 s in JeroMQ.
        host.setReceiveTimeOut(100000);
        String asked = host.recvStr();
        assertEquals("client_ip:127.0.0.2-ann", asked);
        // The echoed request is the reply that makes the menu open the guest screen, with the
        // entered address in HOSTIP.
        host.send(asked);
        assertTrue(waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null));
        assertEquals("127.0.0.1:" + port, shadowOf(menu).getNextStartedActivity().getStringExtra(PartyMenuActivity.HOSTIP));
        host.close();
        context.term();
    }

    @Test
    public void handOver() throws Exception {
        BluetoothDevice speaker = speaker(true);
        ActivityController<HostActivity> hc = host();
        HostActivity host = hc.get();
        MusicService hostPlayer = lastService;
        assertTrue(text(host, R.id.tv_party_ip).matches("Party ip ->127\\.0\\.0\\.1:5\\d{4}"));
        ActivityController<ClientActivity> gc = guest(host);
        ClientActivity guest = gc.get();
        MusicService guestPlayer = lastService;
        // The count turns 2 once the guest's client_ip request reaches the host over the socket.
        assertTrue(waitFor(() -> text(host, R.id.tv_people_count).equals("2")));

        // The people icon lists the host and the guest.
        host.findViewById(R.id.iv_people).performClick();
        // The intent started by the people icon is fed to a new UserShowActivity.
        UserShowActivity people = Robolectric.buildActivity(UserShowActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        idle(100);
        RecyclerView rows = people.findViewById(R.id.rv_client);
        assertEquals(2, rows.getChildCount());
        assertEquals("ann(You)", text(rows.getChildAt(0), R.id.tv_name));
        assertEquals("127.0.0.1", text(rows.getChildAt(0), R.id.tv_ip));
        assertEquals("ann", text(rows.getChildAt(1), R.id.tv_name));
        assertEquals("127.0.0.2", text(rows.getChildAt(1), R.id.tv_ip));

        // The guest's songs wait; the host's song plays on the speaker.
        pick(guest, "guest-song");
        assertFalse(guestPlayer.isPlaying());
        pick(host, "host-song");
        assertPlaying(hostPlayer, "host-song");

        // After the host's last song the speaker goes to the guest, which connects its bonded speaker.
        idle(60000);
        // The host side has disconnected the speaker. The guest's connect arrives later over the
        // sockets, hence waitFor.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(speaker));
        assertTrue(waitFor(() -> headset.getConnectionState(speaker) == BluetoothProfile.STATE_CONNECTED));
        // The guest does not play until the adapter's connection broadcast confirms the link.
        assertFalse(guestPlayer.isPlaying());
        connected(speaker);
        assertPlaying(guestPlayer, "guest-song");

        // After the guest's song, play_over gives the speaker back to the host.
        idle(60000);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(speaker));
        assertTrue(waitFor(() -> dialogText().startsWith("All client had play music over")));
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(speaker));
        pick(host, "host-song-2");
        assertPlaying(hostPlayer, "host-song-2");

        // The guest leaves: the host counts one again.
        guest.findViewById(R.id.iv_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertTrue(guest.isFinishing());
        assertTrue(waitFor(() -> text(host, R.id.tv_people_count).equals("1")));
        gc.destroy();
        hc.destroy();
    }

    @Test
    public void guestPairsSpeakerThenHostLeaves() throws Exception {
        BluetoothDevice speaker = speaker(true);
        ActivityController<HostActivity> hc = host();
        HostActivity host = hc.get();
        // The guest's phone has never paired with the speaker.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        shadowOf(speaker).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(speaker).setCreatedBond(true);
        ActivityController<ClientActivity> gc = guest(host);
        ClientActivity guest = gc.get();
        MusicService guestPlayer = lastService;
        pick(guest, "guest-song");
        // A guest without the speaker can't play its picked song.
        guest.findViewById(R.id.iv_play).performClick();
        assertEquals("You don't has speaker play permission.", dialogText());

        // "Next" on the host's last song, confirmed, hands the speaker on.
        pick(host, "host-song");
        // Next on the host's only song asks first, and tv_sure confirms the hand-over.
        host.findViewById(R.id.iv_next).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        // The unbonded speaker makes the guest scan before connecting.
        assertTrue(waitFor(adapter::isDiscovering));
        // Finding the speaker leads to pairing and stops discovery. The bond-state broadcast then
        // leads to a connect within 2 s of looper time.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        idle(1000);
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
        assertFalse(adapter.isDiscovering());
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        idle(2000);
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(speaker));
        connected(speaker);
        assertPlaying(guestPlayer, "guest-song");

        // The host leaves: the guest is told, and its screen closes.
        host.findViewById(R.id.iv_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertTrue(waitFor(() -> dialogText().equals("The host had exit,party will over.")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
        assertTrue(guest.isFinishing());
        hc.destroy();
        gc.destroy();
    }

    @Test
    public void playControls() throws Exception {
        // With a speaker that isn't connected, every control shows the no-permission message.
        speaker(false);
        ActivityController<HostActivity> hc = host();
        for (int id : new int[]{R.id.iv_pre, R.id.iv_play, R.id.iv_next}) {
            hc.get().findViewById(id).performClick();
            assertEquals("You don't has speaker play permission.", dialogText());
        }
        hc.destroy();

        // With a connected speaker but no songs, each control asks for music first.
        speaker(true);
        hc = host();
        HostActivity host = hc.get();
        MusicService player = lastService;
        for (int id : new int[]{R.id.iv_pre, R.id.iv_play, R.id.iv_next}) {
            host.findViewById(id).performClick();
            assertEquals("You should select some local music first.", dialogText());
        }
        pick(host, "one", "two");
        // Previous on the first song reports it and starts that first song.
        host.findViewById(R.id.iv_pre).performClick();
        assertEquals("The first song.", dialogText());
        assertPlaying(player, "one");
        // Play pauses, and a second press resumes the same song.
        host.findViewById(R.id.iv_play).performClick();
        assertFalse(player.isPlaying());
        host.findViewById(R.id.iv_play).performClick();
        assertPlaying(player, "one");
        host.findViewById(R.id.iv_next).performClick();
        assertPlaying(player, "two");
        host.findViewById(R.id.iv_pre).performClick();
        assertPlaying(player, "one");
        // One next reaches the last song. The next one asks before handing the speaker over, and
        // cancel keeps that song playing.
        host.findViewById(R.id.iv_next).performClick();
        // "Next" on the last song asks first; "cancel" keeps it playing.
        host.findViewById(R.id.iv_next).performClick();
        View ask = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("The last song.Are you sure to transfer the speaker play permission?", text(ask, R.id.tv_name));
        ask.findViewById(R.id.tv_cancle).performClick();
        assertPlaying(player, "two");
        // The last song ends with nobody to hand the speaker to.
        idle(60000);
        assertEquals("The party only youself.", dialogText());
        hc.destroy();
    }

    @Test
    public void malformedMessages() throws Exception {
        speaker(false);
        ActivityController<HostActivity> hc = host();
        HostActivity host = hc.get();
        // A raw REQ socket talks to the host directly. Its 40 s receive timeout matches the
        // longest wait that waitFor allows.
        ZMQ.Context context = ZMQ.context(1);
        ZMQ.Socket req = context.socket(SocketType.REQ);
        req.setReceiveTimeOut(40000);
        req.connect("tcp://" + address(host));
        // The host echoes every request, but counts a guest only from "client_ip:<ip>-<name>".
        for (String msg : new String[]{"client_ip:127.0.0.9", "client_ip-bob", "exit", "play_over",
                "client_ip:127.0.0.9-bob"}) {
            req.send(msg);
            assertEquals(msg, req.recvStr());
        }
        // Only the last of the five is well formed, so the count reaches 2 from this one socket.
        assertTrue(waitFor(() -> text(host, R.id.tv_people_count).equals("2")));
        idle(1000);
        // The stray play_over must not produce the all-clients-finished message.
        assertFalse(dialogText().startsWith("All client had play music over"));
        req.close();
        hc.destroy();

        // The guest acts only on a transfer naming its own address and a valid speaker address.
        BluetoothDevice speaker = speaker(false);
        // An XPUB socket publishes as the host would. XPUB passes subscriptions to recv, which
        // tells the test that the guest is listening before anything is published.
        ZMQ.Socket pub = context.socket(SocketType.XPUB);
        int port = pub.bindToRandomPort("tcp://127.0.0.1");
        // HOSTIP gets port - 11, because the guest subscribes at the entered port plus 11, as
        // guest() also computes. So its subscription lands on this XPUB.
        Intent intent = new Intent(app, ClientActivity.class)
                .putExtra(PartyMenuActivity.HOSTIP, "127.0.0.1:" + (port - 11))
                .putExtra(PartyMenuActivity.LOCALIP, "127.0.0.2");
        musicService();
        ActivityController<ClientActivity> gc = Robolectric.buildActivity(ClientActivity.class, intent).setup();
        pub.setReceiveTimeOut(40000);
        assertNotNull(pub.recv()); // the guest's subscription
        for (String msg : new String[]{"transfering:127.0.0.3-" + MAC, "transfering:127.0.0.20-" + MAC,
                "transfering:127.0.0.2-zz" + MAC.substring(2),
                "transfering:127.0.0.2", "exit"}) {
            // Each message goes as two frames, topic "B" and then the body.
            pub.sendMore("B");
            pub.send(msg);
        }
        // exit shows the host-left dialog, and none of the bad transfers connected the speaker.
        assertTrue(waitFor(() -> dialogText().equals("The host had exit,party will over.")));
        idle(1000);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(speaker));
        pub.sendMore("B");
        // The valid address in lowercase must still be accepted and connect the speaker.
        pub.send("transfering:127.0.0.2-" + MAC.toLowerCase());
        assertTrue(waitFor(() -> headset.getConnectionState(speaker) == BluetoothProfile.STATE_CONNECTED));
        gc.destroy();
        pub.close();
        context.term();
    }

    // --- the phone's part ---

    /** A bonded speaker; when connected, the adapter reports a connection. A2DP and headset are offered. */
    private BluetoothDevice speaker(boolean connected) throws Exception {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(d).setConnected(connected);
        // Replaces the bonded set with this one device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(d));
        PhoneBluetooth.adapterConnected(connected);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, profile(BluetoothA2dp.class));
        // A fresh headset proxy on each call, so a test calling speaker() twice reads the newest.
        headset = profile(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        if (connected) {
            shadowOf(headset).addConnectedDevice(d);
        }
        return d;
    }

    private <T> T profile(Class<T> type) throws Exception {
        // Both profile proxies have hidden (Context, BluetoothAdapter) constructors, reached by
        // reflection.
        Constructor<T> c = type.getDeclaredConstructor(Context.class, BluetoothAdapter.class);
        c.setAccessible(true);
        return c.newInstance(app, adapter);
    }

    /** The speaker answers a connection: the adapter's connection-state broadcast. */
    private void connected(BluetoothDevice d) {
        broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // idle(0) runs only the tasks already due, which include the receivers this broadcast
        // queued.
        idle(0);
    }

    private void wifi(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Robolectric creates no service on bind: the next screen to bind gets this one. */
    private void musicService() {
        // setupService creates the service. The binder from onBind(null) is then registered for
        // MusicService's component, so a binding screen receives it.
        lastService = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), lastService.onBind(null));
    }

    // --- the screens ---

    private ActivityController<HostActivity> host() throws Exception {
        wifi("127.0.0.1");
        musicService();
        ActivityController<HostActivity> c = Robolectric.buildActivity(HostActivity.class).setup();
        // The screen gets 1100 ms of looper time before tests read it.
        idle(1100);
        return c;
    }

    /**
     * A guest enters the party from the party menu with host:port; the echo opens its screen, which
     * then subscribes to the host.
     */
    private ActivityController<ClientActivity> guest(HostActivity host) throws Exception {
        wifi("127.0.0.2");
        PartyMenuActivity menu = Robolectric.buildActivity(PartyMenuActivity.class).setup().get();
        ((EditText) menu.findViewById(R.id.et_host_ip)).setText(address(host));
        menuClick(menu.findViewById(R.id.btn_enter_party));
        assertTrue(waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), intent.getComponent().getClassName());
        // A new service is registered before the guest screen is built, so that the guest does not
        // bind the host's player.
        musicService();
        ActivityController<ClientActivity> c = Robolectric.buildActivity(ClientActivity.class, intent).setup();
        idle(1100);
        int port = Integer.parseInt(address(host).split(":")[1]) + 11;
        assertTrue(waitFor(() -> subscribed(port)));
        return c;
    }

    private static String address(HostActivity host) {
        String party = text(host, R.id.tv_party_ip);
        return party.substring(party.indexOf("->") + 2);
    }

    /** The user picks songs: iv_add opens the picker, whose answer comes back as its result. */
    private static void pick(Activity screen, String... titles) {
        ArrayList<Song> songs = new ArrayList<>();
        for (String t : titles) {
            // Each title becomes /music/<title>.mp3, registered in the player shadow as 60000 ms
            // long to match the Song's duration.
            String path = "/music/" + t + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
            songs.add(new Song(t, "artist", 60000, path, ""));
        }
        // The intent that iv_add starts is answered at once with RESULT_OK and the songs under
        // select_song.
        screen.findViewById(R.id.iv_add).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("select_song", songs));
    }

    /** The menu takes one click per 3 s of wall-clock time (NoDoubleClickUtils): wait it out. */
    private static void menuClick(View v) throws InterruptedException {
        // Sleeps until 3100 ms after the last click, 100 ms past the 3 s window; a click 1 s ago
        // means a 2.1 s sleep.
        Thread.sleep(Math.max(0, lastMenuClick + 3100 - System.currentTimeMillis()));
        v.performClick();
        lastMenuClick = System.currentTimeMillis();
    }

    private static void assertPlaying(MusicService player, String title) {
        // Reads MusicService's mMediaPlayer directly and compares its shadow's data source with
        // the picked song's path.
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource("/music/" + title + ".mp3"), shadowOf(player.mMediaPlayer).getDataSource());
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        // Needs at least one shown dialog. It returns "" when the latest dialog has no tv_msg.
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg);
        return msg == null ? "" : msg.getText().toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Idles the main looper in small steps until the condition holds, for up to 40 s: JeroMQ 0.6.0
     * can stall a fresh connection's handshake until its 30 s handshake interval reconnects it.
     */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Each round sleeps 20 ms of wall time and idles 20 ms of looper time, so both the socket
        // threads and the main looper make progress. After the deadline the condition is checked
        // once more, and that value is returned.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(20);
        }
        return condition.call();
    }

    /**
     * Whether the guest's subscription to the host's port has read the host's greeting (Linux
     * /proc/net). A PUB drops what it sends before the subscription arrives, so the host must not
     * publish while that handshake is stalled (jeromq pull request 1022: the connecting side then
     * leaves the greeting unread).
     */
    private static boolean subscribed(int port) throws IOException {
        // /proc/net lists the remote address:port in hex, so port 50011 becomes ":C35B".
        String remote = String.format(":%04X", port);
        boolean found = false;
        for (String table : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : Files.readAllLines(Paths.get(table))) {
                String[] f = line.trim().split("\\s+");
                // Field 2 is the remote address and field 3 the state, where 01 means established.
                // Field 4 is tx_queue:rx_queue, so a nonzero receive queue means bytes are still
                // unread.
                if (f[2].endsWith(remote) && f[3].equals("01")) {
                    // Any matching established socket with unread bytes fails at once. A true
                    // result needs at least one match, with every match fully read.
                    if (!f[4].endsWith(":00000000")) {
                        return false;
                    }
                    found = true;
                }
            }
        }
        return found;
    }
}
