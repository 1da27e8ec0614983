/*
 * Wraps Bluetooth connection handling for A2DP audio and headset devices. getProfileProxy requests
 * both profile proxies, and the listeners store them in static fields once the system delivers
 * them. Connecting and disconnecting then call the profiles' hidden connect and disconnect methods
 * through reflection. Other helpers find the connected bonded device, check whether a given device
 * is connected, and release the proxies. Every reflective call catches all exceptions, prints
 * them, and returns null or false.
 */
package com.lorvorio.xmini.utils;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.lorvorio.xmini.XminiApplication;

import java.lang.reflect.Method;
import java.util.Set;

public class BlueUtils {

    /**
     * Set only by getProfileProxy; it stays null until that runs, or if the device has no adapter.
     */
    public static BluetoothAdapter mDefaultAdapter;
    /**
     * Filled in and cleared only by the A2DP listener, so it is null until the system service
     * connects.
     */
    public static BluetoothA2dp mBluetoothA2dp;         // 蓝牙音频处理类
    public static BluetoothHeadset mBluetoothHeadset;   // 蓝牙手机通讯处理类

    /**
     * 获取连接设备
     *
     * @return BluetoothDevice
     */
    public static BluetoothDevice getConnectDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Class<BluetoothAdapter> claz = BluetoothAdapter.class;
        try {
            // getConnectionState is not public, so it is looked up by name and made accessible
            // before it is invoked.
            Method getConnectionState = claz.getDeclaredMethod("getConnectionState", (Class<?>[]) null);
            getConnectionState.setAccessible(true);
            int state = (int) getConnectionState.invoke(adapter, (Object[]) null);
            // Only when the adapter reports a connected state are bonded devices scanned; it
            // returns the first one whose hidden isConnected is true, and null if none is or the
            // reflection throws.
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> devices = adapter.getBondedDevices();
                for (BluetoothDevice device : devices) {
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class<?>[]) null);
                    getConnectionState.setAccessible(true);
                    boolean isConnected = (boolean) isConnectedMethod.invoke(device, (Object[]) null);
                    if (isConnected) {
                        return device;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 判断指定的设备是否连接
     *
     * @param bluetoothDevice
     * @return
     */
    public static boolean deviceIsConn(BluetoothDevice bluetoothDevice) {
        boolean isConnected = false;
        Class<BluetoothAdapter> claz = BluetoothAdapter.class;
        try {
            Method getConnectionState = claz.getDeclaredMethod("getConnectionState", (Class<?>[]) null);
            Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class<?>[]) null);
            getConnectionState.setAccessible(true);
            // The result comes only from the device's isConnected; any exception, including a null
            // device, leaves it false.
            isConnected = (boolean) isConnectedMethod.invoke(bluetoothDevice, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isConnected;
    }

    /**
     * 断开连接
     *
     * @param mDevice
     */
    public static void disconnectDevice(BluetoothDevice mDevice) {
        // Disconnects both profiles in turn; if a proxy has not arrived yet, its call throws
        // inside disconnect, which is caught, so the other profile is still tried.
        disconnect(mBluetoothA2dp, mDevice);
        disconnect(mBluetoothHeadset, mDevice);
    }

    /**
     * 连接蓝牙设备
     *
     * @param mDevice
     */
    public static void connectDecive(BluetoothDevice mDevice) {
        connect(mBluetoothA2dp, mDevice);
        connect(mBluetoothHeadset, mDevice);
    }

    /**
     * 断开连接
     *
     * @param service
     * @param device
     * @return
     */
    public static boolean disconnect(BluetoothProfile service, BluetoothDevice device) {
        boolean isDisconnect = false;
        try {
            // The method is looked up on the proxy's runtime class, so it must be declared by that
            // class itself.
            Method disconnect = service.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
            disconnect.setAccessible(true);
            isDisconnect = (Boolean) disconnect.invoke(service, device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDisconnect;

    }

    /**
     * 连接
     *
     * @param service
     * @param device
     * @return
     */
    public static boolean connect(BluetoothProfile service, BluetoothDevice device) {
        boolean isConnect = false;
        try {
            // Same pattern as disconnect: a hidden method taking a BluetoothDevice, with false
            // returned when lookup or invocation fails.
            Method connect = service.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
            connect.setAccessible(true);
            isConnect = (Boolean) connect.invoke(service, device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConnect;

    }

    /**
     * 获取BluetoothA2dp和BluetoothHeadset对象
     */
    public static void getProfileProxy() {
        mDefaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mDefaultAdapter != null) {
            // Binding is asynchronous: this returns at once, and the proxies appear later through
            // the listeners below.
            mDefaultAdapter.getProfileProxy(
                    XminiApplication.getContext(), mA2dpProfileListener, BluetoothProfile.A2DP);
            mDefaultAdapter.getProfileProxy(
                    XminiApplication.getContext(), mHeadsetProfileListener, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Each listener checks the profile id so it writes only its own field, and nulls that field
     * when the service goes away.
     */
    private static BluetoothProfile.ServiceListener mA2dpProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = (BluetoothA2dp) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = null;
            }
        }
    };

    private static BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    };

    /**
     * 关闭BluetoothA2dp和BluetoothHeadset连接
     */
    public static void closeProfileProxy() {
        if (mDefaultAdapter != null) {
            // Uses the adapter kept by getProfileProxy; if that never ran or found no adapter,
            // nothing is closed.
            mDefaultAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
            mDefaultAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
    }
}
