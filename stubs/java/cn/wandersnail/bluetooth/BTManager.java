/*
 * Stand-in for the classic-Bluetooth serial library cn.wandersnail.bluetooth, which is not served:
 * only the members BluetoothEngine calls. The serial link is carried over a TCP socket to
 * 127.0.0.1 (port from the system property "bt.port", default 6000).
 */
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the registered observers and the open connections.
 */
public class BTManager {
    private static BTManager instance;
    final List<EventObserver> observers = new ArrayList<>();
    private final List<Connection> connections = new ArrayList<>();

    public static synchronized BTManager getInstance() {
        if (instance == null) {
            instance = new BTManager();
        }
        return instance;
    }

    public void registerObserver(EventObserver observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    /**
     * The observer, when not null, gets this connection's events besides the registered ones.
     */
    public synchronized Connection createConnection(BluetoothDevice device, EventObserver observer) {
        Connection connection = new Connection(device, observer);
        connections.add(connection);
        return connection;
    }

    /**
     * Closes every connection; each reports state 5 (released) at once.
     */
    public synchronized void disconnectAllConnections() {
        for (Connection connection : connections) {
            connection.release();
        }
        connections.clear();
    }
}
