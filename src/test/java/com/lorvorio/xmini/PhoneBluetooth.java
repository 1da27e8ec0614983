package com.lorvorio.xmini;

import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * The phone's Bluetooth service as the tests play it: Robolectric's adapter always reports no
 * connection (BlueUtils.getConnectDevice asks it), so a stand-in of the service answers the
 * adapter's connection state.
 */
public class PhoneBluetooth {

    public static void adapterConnected(boolean connected) throws Exception {
        Class<?> service = Class.forName("android.bluetooth.IBluetooth");
        Object proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (p, m, args) -> m.getName().equals("getAdapterConnectionState")
                        ? (connected ? BluetoothAdapter.STATE_CONNECTED : BluetoothAdapter.STATE_DISCONNECTED)
                        : m.getName().equals("hashCode") ? System.identityHashCode(p)
                        : m.getName().equals("equals") ? p == args[0] : null);
        Field field = BluetoothAdapter.class.getDeclaredField("mService");
        field.setAccessible(true);
        field.set(BluetoothAdapter.getDefaultAdapter(), proxy);
    }
}
