/*
 * Listens on a loopback server socket with a system-chosen port, published as the bt.port
 * property, and accepts connections on a daemon thread. Each connection gets a daemon reader, and
 * the newest one becomes the client that rawOut writes to. In line mode the reader collects bytes
 * up to each newline, records the trimmed command and answers from the fixed table, falling back
 * to the reply function. The raw flag, set by the test or from inside a reply function, sends each
 * following byte to the blocking queue behind rawIn. Static helpers pair a device, connect the
 * engine and poll conditions while running the main looper.
 */
package com.dalrevex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dalrevex.sdk.bluetooth.BluetoothEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import cn.wandersnail.bluetooth.BTManager;

/**
 * Plays the meter for tests on the Bluetooth stand-in's TCP port: it takes the command lines the
 * app sends and writes back the replies a test gave it. After switchToRaw() the bytes go to
 * rawIn() for a YModem receiver instead.
 */
public class FakeMeter {
    private final ServerSocket server;
    /**
     * Synchronized because reader threads append while the test thread copies it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> replies = new ConcurrentHashMap<>();
    /**
     * Volatile fields are set on the test thread and read on reader threads for every byte or
     * line.
     */
    private volatile Function<String, byte[]> replyFunc;
    private volatile boolean raw;
    private volatile Socket client;
    private final ByteQueue rawIn = new ByteQueue();

    public FakeMeter() {
        try {
            server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.setProperty("bt.port", String.valueOf(server.getLocalPort()));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    socket.setTcpNoDelay(true);
                    // A later connection replaces client, so rawOut writes to the newest socket
                    // while older readers run until their socket closes.
                    client = socket;
                    Thread reader = new Thread(() -> serve(socket));
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException closed) {
                // close() ends the loop
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) {
        StringBuilder line = new StringBuilder();
        byte[] buf = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            int n;
            // The loop ends when the peer closes and read returns -1.
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    // raw is checked for each byte, so a reply function that switches to raw sends
                    // the rest of the same buffer to rawIn.
                    if (raw) {
                        rawIn.put(buf[i]);
                    } else if (buf[i] == '\n') {
                        // trim drops the \r of a \r\n ending and any spaces around it, so "at
                        // ver\r\n" matches the key "at ver".
                        String command = line.toString().trim();
                        line.setLength(0);
                        received.add(command);
                        byte[] reply = replies.get(command);
                        // A fixed reply wins, and the function is read once into a local so a
                        // change on another thread cannot fall between the check and the call.
                        Function<String, byte[]> func = replyFunc;
                        // When both give null the command is still recorded but gets no answer.
                        if (reply == null && func != null) reply = func.apply(command);
                        if (reply != null) {
                            socket.getOutputStream().write(reply);
                            socket.getOutputStream().flush();
                        }
                    } else {
                        // Each byte becomes one char from 0 to 255, so only single-byte characters
                        // in a command match a key written the same way.
                        line.append((char) (buf[i] & 0xff));
                    }
                }
            }
        } catch (IOException closed) {
            // the app or close() ended the link
        }
    }

    public void reply(String command, String reply) {
        // getBytes() encodes with the platform's default charset.
        replies.put(command, reply.getBytes());
    }

    public void reply(String command, byte[] reply) {
        replies.put(command, reply);
    }

    public void replyFunc(Function<String, byte[]> func) {
        replyFunc = func;
    }

    public List<String> received() {
        synchronized (received) {
            // Copies under the list's own lock, since iterating a synchronized list needs it held.
            return new ArrayList<>(received);
        }
    }

    public void switchToRaw() {
        raw = true;
    }

    public void switchToLines() {
        raw = false;
    }

    public InputStream rawIn() {
        return rawIn;
    }

    public OutputStream rawOut() {
        // client is read at each write, so bytes go to the newest connection, and a connection
        // must exist before writing.
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                client.getOutputStream().write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                client.getOutputStream().write(b, off, len);
            }
        };
    }

    public void close() {
        try {
            // Closing the server makes accept throw, which ends the accept thread, and closing the
            // client ends its reader.
            server.close();
            if (client != null) client.close();
        } catch (IOException ignored) {
        }
    }

    /** Bluetooth on and one bonded device named "CWDM-1", on the engine's adapter as well. */
    public static BluetoothDevice pair() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("CWDM-1");
        // The engine is process-wide and may hold the adapter of an earlier test.
        for (BluetoothAdapter adapter : new BluetoothAdapter[]{BluetoothAdapter.getDefaultAdapter(),
                BluetoothEngine.getBluetoothEngine().getBluetoothAdapter()}) {
            shadowOf(adapter).setEnabled(true);
            shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        }
        return device;
    }

    /** Pairs, drops any link of an earlier test, connects through autoConnectBluetooth and waits. */
    public static void connect() {
        pair();
        // BTManager is a singleton, so the link of an earlier test is dropped before connecting
        // again.
        BTManager.getInstance().disconnectAllConnections();
        BluetoothEngine.getBluetoothEngine().autoConnectBluetooth();
        await(() -> BluetoothEngine.getBluetoothEngine().getConnectStatus());
    }

    /**
     * Runs the main looper on each turn so posted callbacks have run before the condition is
     * checked, and fails after 10 seconds.
     */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met within 10 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Blocking byte stream whose read(byte[]) returns what is there, for the YModem receiver. */
    private static class ByteQueue extends InputStream {
        private final LinkedBlockingQueue<Integer> queue = new LinkedBlockingQueue<>();

        void put(byte b) {
            // Masked to 0 to 255 so read() gives the unsigned value InputStream requires and never
            // -1 for a data byte.
            queue.add(b & 0xff);
        }

        @Override
        public int read() throws IOException {
            try {
                // take() blocks until a byte arrives, so this stream has no end and read never
                // returns -1; an interrupt becomes InterruptedIOException.
                return queue.take();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Blocks only for the first byte, then takes what is already queued without waiting,
            // so a partial count can return and DataInputStream.readFully loops until its block is
            // full.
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
