package com.dalrevex.sdk.util;

/**
 * CRC-16/CCITT-FALSE（多项式 0x1021，初值 0xFFFF，不反转，无异或输出），查表计算。
 * "123456789" gives 0x29B1. The frame carries it high byte first.
 */
public class CrcUtil {
    private static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            TABLE[i] = crc & 0xFFFF;
        }
    }

    /**
     * CRC over the first length bytes, 0..0xFFFF.
     */
    public static int CRC16_Table(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc = ((crc << 8) ^ TABLE[((crc >> 8) ^ bytes[i]) & 0xFF]) & 0xFFFF;
        }
        return crc;
    }
}
