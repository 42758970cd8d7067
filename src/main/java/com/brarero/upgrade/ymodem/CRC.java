package com.brarero.upgrade.ymodem;

/**
 * The 16-bit CRC of YModem blocks (CRC-16/XMODEM: polynomial 0x1021, initial value 0), sent after
 * the data, high byte first.
 */
class CRC {

    int getCRCLength() {
        return 2;
    }

    long calcCRC(byte[] block) {
        int crc = 0;
        for (byte b : block) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
