/*
 * Runs as a daemon thread that reads the bytes FakeMeter queues in raw mode and writes its answers
 * straight to the app's socket. The state carried from block to block (current name, declared
 * size, next expected block number, whether an EOT was already seen) lives in run()'s locals.
 * names, files and headers are published to the test thread through copy-on-write lists and a
 * volatile counter.
 */
package com.brarero.cwdm.module.upgrade;

import com.dalrevex.sdk.FakeMeter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The meter's boot loader for tests, on the fake meter's raw streams: each '1' (the boot key) gets
 * a 'C'; blocks are checked (number, CRC-16/XMODEM) and ACKed, the first EOT NAKed, and a finished
 * batch leaves the file's name and bytes (cut to the size of block 0). With cancel, every block 0
 * is answered with CAN.
 */
class YModemReceiver extends Thread {
    final List<String> names = new CopyOnWriteArrayList<>();
    final List<byte[]> files = new CopyOnWriteArrayList<>();
    /**
     * Counts each valid block 0 that opened a file, cancelled or not, and never the closing empty
     * block 0.
     */
    volatile int headers;
    private final DataInputStream in;
    private final OutputStream out;
    private final boolean cancel;

    YModemReceiver(FakeMeter meter, boolean cancel) {
        in = new DataInputStream(meter.rawIn());
        out = meter.rawOut();
        this.cancel = cancel;
        // A daemon, so a receiver still blocked on read does not keep the JVM alive after the
        // tests.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            String name = null;
            long size = 0;
            int expected = 0;
            boolean eotSeen = false;
            while (true) {
                // Bytes other than the ones handled below are ignored.
                int b = in.read();
                if (b == '1') {
                    out.write('C');
                } else if (b == 0x04) {
                    // The first EOT gets NAK and the second gets ACK plus 'C' to ask for the
                    // closing block 0, and the toggle makes a further file's EOT pair start with
                    // NAK again.
                    out.write(eotSeen ? new byte[]{0x06, 'C'} : new byte[]{0x15});
                    eotSeen = !eotSeen;
                } else if (b == 0x01 || b == 0x02) {
                    // SOH (0x01) carries 128 payload bytes and STX (0x02) carries 1024; the 4
                    // extra are the block number, its complement and two CRC bytes, since the
                    // start byte was already read.
                    byte[] block = new byte[(b == 0x01 ? 128 : 1024) + 4];
                    in.readFully(block);
                    byte[] payload = Arrays.copyOfRange(block, 2, block.length - 2);
                    int crc = (block[block.length - 2] & 0xff) << 8 | block[block.length - 1] & 0xff;
                    // Number and complement must XOR to 0xff, as with 1 and 0xfe, and the CRC
                    // arrives high byte first.
                    if ((block[0] ^ block[1]) != (byte) 0xff || crc != crc16(payload)) {
                        out.write(0x15);
                    } else if (block[0] == 0 && name != null) {
                        // the empty block 0 closes the batch
                        names.add(name);
                        // Cutting to the declared size drops the padding of the last block, so
                        // 2900 bytes sent in three 1024-byte blocks keep 2900 of the 3072
                        // received.
                        files.add(Arrays.copyOf(data.toByteArray(), (int) size));
                        name = null;
                        out.write(0x06);
                    } else if (block[0] == 0) {
                        headers++;
                        if (cancel) {
                            out.write(0x18);
                            // Skipping the header parse leaves name null, so the next block 0 is
                            // again taken as a header and counted.
                            continue;
                        }
                        // The payload is split at NULs: the first field is the file name, and the
                        // second must hold only the size as decimal digits for parseLong.
                        String[] header = new String(payload).split("\0");
                        name = header[0];
                        size = Long.parseLong(header[1]);
                        data.reset();
                        // Data blocks are numbered from 1 after the header.
                        expected = 1;
                        out.write(new byte[]{0x06, 'C'});
                    } else {
                        // A block with another number, such as a repeat after a lost ACK, is ACKed
                        // again without its payload being appended.
                        if ((block[0] & 0xff) == expected) {
                            data.write(payload);
                            expected = (expected + 1) & 0xff;
                        }
                        out.write(0x06);
                    }
                }
            }
        } catch (IOException e) {
            // the test ended the link
        }
    }

    /**
     * CRC-16/XMODEM: polynomial 0x1021, start value 0, most significant bit first, no final XOR;
     * the mask keeps 16 bits, since the int shifts grow past them.
     */
    private static int crc16(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
