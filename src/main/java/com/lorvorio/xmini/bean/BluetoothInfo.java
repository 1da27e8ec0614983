/*
 * Holds one Bluetooth device with its display name, address and four state flags, and carries them
 * through a Parcel so the data survives the trip between screens. The Parcel constructor and
 * writeToParcel must list the fields in the same order, and equals and hashCode must both use only
 * the address.
 */
package com.lorvorio.xmini.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Bluetooth device as the device list shows it, with its state flags. Parcelable so lists can
 * pass between screens. Two entries are equal when their addresses are, so a set keeps one entry
 * per device.
 */
public class BluetoothInfo implements Parcelable {
    private BluetoothDevice device;
    private String name;
    private String address;
    private boolean connected;
    private boolean inRange;
    private boolean bonded;
    private boolean isDefault;

    public BluetoothInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: device, name, address, then the four flags.
     * A field added to one side but not the other shifts every later read onto the wrong bytes.
     */
    protected BluetoothInfo(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        name = in.readString();
        address = in.readString();
        // Each flag travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        connected = in.readByte() != 0;
        inRange = in.readByte() != 0;
        bonded = in.readByte() != 0;
        isDefault = in.readByte() != 0;
    }

    /**
     * The platform uses this to rebuild single entries and arrays of them from a Parcel.
     */
    public static final Creator<BluetoothInfo> CREATOR = new Creator<BluetoothInfo>() {
        @Override
        public BluetoothInfo createFromParcel(Parcel in) {
            return new BluetoothInfo(in);
        }

        @Override
        public BluetoothInfo[] newArray(int size) {
            return new BluetoothInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 says the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null device or null strings are written as nulls and read back as nulls.
        dest.writeParcelable(device, flags);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeByte((byte) (inRange ? 1 : 0));
        dest.writeByte((byte) (bonded ? 1 : 0));
        dest.writeByte((byte) (isDefault ? 1 : 0));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isInRange() {
        return inRange;
    }

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    public boolean isBonded() {
        return bonded;
    }

    public void setBonded(boolean bonded) {
        this.bonded = bonded;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * Only the address counts, so the state flags may change while the entry sits in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BluetoothInfo)) return false;
        BluetoothInfo that = (BluetoothInfo) o;
        // Two entries whose addresses are both null count as equal, so a set keeps at most one
        // entry without an address.
        return address != null ? address.equals(that.address) : that.address == null;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: the same address gives the same hash, and a null address hashes to
        // 0.
        return address != null ? address.hashCode() : 0;
    }
}
