package com.dalrevex.sdk.service.replys.blue;

/**
 * A reply frame decoded by ByteManager2, which creates it by reflection (public no-argument
 * constructor) and hands paseData the whole frame: 9 header bytes, the data area, the 2 CRC bytes.
 * The data area thus runs from index 9 to length - 2.
 */
public abstract class BlueReplyBase {

    public abstract void paseData(byte[] data);

    /**
     * Unsigned 16 bits, high byte first.
     */
    protected static int u16(byte[] data, int index) {
        return (data[index] & 0xFF) << 8 | (data[index + 1] & 0xFF);
    }
}
