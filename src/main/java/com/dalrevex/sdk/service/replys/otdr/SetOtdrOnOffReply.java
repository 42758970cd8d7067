package com.dalrevex.sdk.service.replys.otdr;

import com.dalrevex.sdk.service.replys.blue.BlueReplyBase;

/**
 * 0xF5, the answer to "at set otdr[1]". Data area, 1 byte: the OTDR's state after the command,
 * 1 on (the test has run and its result can be read), 0 off.
 */
public class SetOtdrOnOffReply extends BlueReplyBase {
    public int onOff;

    @Override
    public void paseData(byte[] data) {
        onOff = data[9];
    }
}
