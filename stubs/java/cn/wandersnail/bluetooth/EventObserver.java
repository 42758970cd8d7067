/*
 * Stand-in for the classic-Bluetooth serial library cn.wandersnail.bluetooth, which is not served:
 * only the members BluetoothEngine calls. The serial link is carried over a TCP socket to
 * 127.0.0.1 (port from the system property "bt.port", default 6000).
 */
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Receives what the link reads and its state changes (0: closed by the far end, 5: released), on
 * the main looper.
 */
public interface EventObserver {
    void onRead(BluetoothDevice device, byte[] value);

    void onConnectionStateChanged(BluetoothDevice device, int state);
}
