/*
 * Stand-in for the classic-Bluetooth serial library cn.wandersnail.bluetooth, which is not served:
 * only the members BluetoothEngine calls. The serial link is carried over a TCP socket to
 * 127.0.0.1 (port from the system property "bt.port", default 6000).
 */
package cn.wandersnail.bluetooth;

/**
 * Outcome of Connection.connect, reported on the main looper.
 */
public interface ConnectCallback {
    void onSuccess();

    void onFail(String errMsg, Throwable throwable);
}
