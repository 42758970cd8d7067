/*
 * Stand-in for the classic-Bluetooth serial library cn.wandersnail.bluetooth, which is not served:
 * only the members BluetoothEngine calls. The serial link is carried over a TCP socket to
 * 127.0.0.1 (port from the system property "bt.port", default 6000).
 */
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One serial link to a device. What it reads goes to the observers' onRead on the main looper, or,
 * while setUpdateFirmware(true), to the stream getBTInputStream() returns.
 */
public class Connection {
    private final BluetoothDevice device;
    private final EventObserver observer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ByteQueue btInputStream = new ByteQueue();
    private volatile Socket socket;
    private volatile boolean released;
    private volatile boolean updateFirmware;

    Connection(BluetoothDevice device, EventObserver observer) {
        this.device = device;
        this.observer = observer;
    }

    /**
     * Opens the link off the main thread. The uuid names the serial port service, which the TCP
     * link does not need.
     */
    public void connect(UUID uuid, ConnectCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("bt.port", "6000")));
                    socket.setTcpNoDelay(true);
                    Thread reader = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            read();
                        }
                    });
                    reader.setDaemon(true);
                    reader.start();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail(String.valueOf(e.getMessage()), e);
                        }
                    });
                }
            }
        }).start();
    }

    private void read() {
        byte[] buf = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                byte[] value = Arrays.copyOf(buf, n);
                if (updateFirmware) {
                    btInputStream.put(value);
                    continue;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) return;
                        for (EventObserver o : BTManager.getInstance().observers) o.onRead(device, value);
                        if (observer != null) observer.onRead(device, value);
                    }
                });
            }
        } catch (IOException e) {
            // released here, or broken
        }
        // Closed by the far end. A link released here has reported 5 already.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) return;
                released = true;
                stateChanged(0);
            }
        });
    }

    void release() {
        if (released) return;
        released = true;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        stateChanged(5);
    }

    private void stateChanged(int state) {
        for (EventObserver o : BTManager.getInstance().observers) o.onConnectionStateChanged(device, state);
        if (observer != null) observer.onConnectionStateChanged(device, state);
    }

    /**
     * Writes go out at once here, so write and writeImmediately do the same.
     */
    public void write(String tag, byte[] value, WriteCallback callback) {
        writeImmediately(tag, value, callback);
    }

    public void writeImmediately(String tag, byte[] value, WriteCallback callback) {
        boolean result = false;
        if (socket != null && !released) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(value);
                out.flush();
                result = true;
            } catch (IOException e) {
                // reported as a failed write
            }
        }
        if (callback != null) callback.onWrite(device, tag, value, result);
    }

    public void setUpdateFirmware(boolean updateFirmware) {
        this.updateFirmware = updateFirmware;
    }

    public InputStream getBTInputStream() {
        return btInputStream;
    }

    public OutputStream getBTOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                socket.getOutputStream().write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                socket.getOutputStream().write(b, off, len);
            }
        };
    }

    /**
     * Blocking byte stream; read(byte[]) returns what has arrived, available() counts it.
     */
    private static class ByteQueue extends InputStream {
        private final LinkedBlockingQueue<Integer> queue = new LinkedBlockingQueue<>();

        void put(byte[] value) {
            for (byte b : value) queue.add(b & 0xff);
        }

        @Override
        public int read() throws IOException {
            try {
                return queue.take();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            b[off] = (byte) read();
            int n = 1;
            Integer next;
            while (n < len && (next = queue.poll()) != null) b[off + n++] = (byte) (int) next;
            return n;
        }

        @Override
        public int available() {
            return queue.size();
        }
    }
}
