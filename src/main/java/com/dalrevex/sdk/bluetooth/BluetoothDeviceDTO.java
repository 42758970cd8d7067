/*
 * Carries one BluetoothDevice in a public field set by the constructor.
 */
package com.dalrevex.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A bonded device handed to BluetoothEngine.connectBluetooth.
 */
public class BluetoothDeviceDTO {
    public BluetoothDevice bluetoothDevice;

    public BluetoothDeviceDTO(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }
}
