/*
 * Declares callbacks for a view that lists Bluetooth device entries, refreshes the whole list or
 * one item, returns its current list, reports connection changes and shows connect dialogs.
 */
package com.lorvorio.xmini.view;

import com.lorvorio.xmini.bean.BluetoothInfo;

import java.util.List;

public interface IDeviceView {

    void updateRv(List<BluetoothInfo> list);

    List<BluetoothInfo> getDeviceList();

    void showDisConnectDialog(BluetoothInfo bluetoothInfo, int position);

    void showConnectDialog(String deviceName);

    void showConnectLostDialog();

    void connectChange(boolean isConnected);

    void updateOneItem(BluetoothInfo info, int position);


}
