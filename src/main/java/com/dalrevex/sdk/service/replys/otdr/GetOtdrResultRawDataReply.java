package com.dalrevex.sdk.service.replys.otdr;

import com.dalrevex.sdk.service.replys.blue.BlueReplyBase;

/**
 * 0xF7, one curve of the last test. Data area: the samples in order, each 2 bytes unsigned, high
 * byte first (so a frame, whose length is under 32768, holds at most 16379 samples).
 */
public class GetOtdrResultRawDataReply extends BlueReplyBase {
    public int[] rawData;

    @Override
    public void paseData(byte[] data) {
        rawData = new int[(data.length - 11) / 2];
        for (int i = 0; i < rawData.length; i++) {
            rawData[i] = u16(data, 9 + 2 * i);
        }
    }
}
