/*
 * Builds byte frames in the layout the reply parsers expect, so tests can feed them to
 * ByteManager2. frame wraps a payload in header, length and CRC, while onOff, rawData and result
 * pick the operation and message types. event builds the records that result appends after a
 * count, and badCrc alters a finished frame's last CRC byte. Values in dB and metres are sent as
 * integers in hundredths, high byte first.
 */
package com.dalrevex.sdk;

import com.dalrevex.sdk.util.CrcUtil;

import java.io.ByteArrayOutputStream;

/**
 * Builds the meter's OTDR reply frames for tests (layouts in the reply classes' comments).
 */
public class OtdrFrames {

    /**
     * 0x30 0x01, operation, message type, flags 0 0 0 + length high byte, length low byte, data,
     * CRC-16 high byte first over header and data.
     */
    public static byte[] frame(int operationType, int messageType, byte[] data) {
        // The length counts the 9 header bytes and the data but not the 2 CRC bytes, so 1 data
        // byte gives length 10 and a 12-byte frame.
        int length = 9 + data.length;
        byte[] f = new byte[length + 2];
        f[0] = 0x30;
        f[1] = 0x01;
        f[2] = (byte) operationType;
        f[3] = (byte) messageType;
        // Bytes 4 to 6 stay 0, and only byte 7 holds the high byte of the length.
        f[7] = (byte) (length >> 8);
        f[8] = (byte) length;
        System.arraycopy(data, 0, f, 9, data.length);
        int crc = CrcUtil.CRC16_Table(f, length);
        f[length] = (byte) (crc >> 8);
        f[length + 1] = (byte) crc;
        return f;
    }

    public static byte[] onOff(boolean on) {
        return frame(0x01, 0xF5, new byte[]{(byte) (on ? 1 : 0)});
    }

    public static byte[] rawData(int[] samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each sample is written as 16 bits, so only values up to 65535 come back unchanged.
        for (int s : samples) put16(out, s);
        return frame(0x02, 0xF7, out.toByteArray());
    }

    public static byte[] event(char type, int index, double lossDb, double totalLossDb, double hightDb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        put16(out, index);
        // Hundredths, so 0.35 dB becomes 35 and -45.5 dB becomes -4550, written as its low 16 bits
        // in two's complement.
        put16(out, (int) Math.round(lossDb * 100));
        put16(out, (int) Math.round(totalLossDb * 100));
        put16(out, (int) Math.round(hightDb * 100));
        return out.toByteArray();
    }

    public static byte[] result(int state, double distanceM, double lossDb, byte[]... events) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(state);
        // 70000.01 m becomes 7000001 cm, split into two 16-bit halves with the high half first.
        long cm = Math.round(distanceM * 100);
        put16(out, (int) (cm >> 16));
        put16(out, (int) cm);
        put16(out, (int) Math.round(lossDb * 100));
        // The count is one byte, so more than 255 events would wrap.
        out.write(events.length);
        for (byte[] e : events) out.write(e, 0, e.length);
        return frame(0x02, 0xF9, out.toByteArray());
    }

    public static byte[] badCrc(byte[] frame) {
        byte[] f = frame.clone();
        // XOR with a non-zero value always changes the byte, so the CRC no longer matches.
        f[f.length - 1] ^= 0x5A;
        return f;
    }

    private static void put16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }
}
