/*
 * Stand-in for the classic-Bluetooth serial library cn.wandersnail.bluetooth, which is not served:
 * only the members BluetoothEngine calls. The serial link is carried over a TCP socket to
 * 127.0.0.1 (port from the system property "bt.port", default 6000).
 */
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Outcome of a write: result is false when the bytes could not be written.
 */
public interface WriteCallback {
    void onWrite(BluetoothDevice device, String tag, byte[] value, boolean result);
}
